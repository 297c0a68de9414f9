/**
 * Holds fixed pixel regions of sprite sheets and draws sprites built from several parts by
 * queueing those regions. Each rectangle table is a list of byte rows read as x, y, width, height,
 * and each draw method picks a small byte script for the requested frame, five bytes per part:
 * region index, x offset, y offset, x offset when mirrored, and a transform flag. A shared loop
 * shape adds the offsets to x and y, takes the mirrored column and flips the low transform bit
 * when mirror is set, and then hands each part to DrawQueue.addRegionSprite. The size setters
 * write a frame's size into static fields that all bosses share, and the draw methods never set
 * them, so a caller must call the setter that matches the frame it draws.
 */
public class SpriteLayout {
  /**
   * Three rows of sixteen ints, each read as eight x, y pairs, and every pair lies close to 100
   * units from the origin: 70, -70 gives about 99, and 96, 25 gives about 99.2.
   */
  static int[][] POLY_POINTS = {
      {
      100, 0, 70, -70, 0, -100, -70, -70,
      -100, 0, -70, 70, 0, 100, 70, 70},
      {
      96, 25, 86, -49, 25, -96, -50, -86,
      -96, -25, -86, 50, -25, 96, 49, 86},
      {
      86, 50, 96, -25, 49, -86, -25, -96,
      -86, -50, -96, 25, -49, 86, 25, 96}
      
  };
    
  /**
   * These byte constants rise in steps from 5 to 120, and each must stay between -128 and 127,
   * because a larger int literal no longer converts to byte without a cast.
   */
  public static final byte OFFSET_C =   5; 
  public static final byte OFFSET_I =  10; 
  public static final byte OFFSET_E =  20; 
  public static final byte OFFSET_D =  45; 
  public static final byte OFFSET_U =  50; 
  public static final byte OFFSET_O =  60; 
  public static final byte OFFSET_M =  75; 
  public static final byte OFFSET_G =  80; 
  public static final byte OFFSET_R =  95; 
  public static final byte OFFSET_X = 100; 
  public static final byte OFFSET_V = 105; 
  public static final byte OFFSET_N = 110;
  public static final byte OFFSET_K = 115;
  public static final byte OFFSET_AC = 120;

  static final byte[][] BADGE_RECTS = {
    {   0,   0,  20,  20},
    {  29,   0,  32,  32},
    {  31,  33,  30,  28},
    {   0,  31,  30,  30},
  };
  
  static final byte  SPACING           = 8;
  /**
   * Eighteen regions, most of them about 15 to 17 pixels on a side, packed in four columns of
   * rows.
   */
  static final byte[][] CARD_RECTS = {
    {   0,   0,  20,  15},
    {   0,  15,  21,  15},
    {  21,   0,  21,  14},
    {  21,  14,  21,  14},
    {  43,   0,  15,  14},
    {  42,  14,  17,  15},
    {  59,   0,  17,  15},
    {  59,  15,  17,  15},
    {   0,  30,  17,  15},
    {   0,  45,  17,  15},
    {  18,  30,  16,  15},
    {  17,  45,  18,  16},
    {  35,  30,  15,  15},
    {  35,  45,  15,  15},
    {  50,  30,  17,  17},
    {  50,  47,  17,  17},
    {  67,  30,  16,  16},
    {  67,  46,  16,  16},
  };

  /**
   * Ten regions, all 9 high, laid out in a single strip, where each x is mostly the previous x
   * plus its width (0 + 6 = 6). Row 2 starts at 11, one column after the 4-wide row at 6.
   */
  static final byte[][] DIGIT_RECTS = {
    {   0,   0,   6,   9},
    {   6,   0,   4,   9},
    {  11,   0,   5,   9},
    {  16,   0,   6,   9},
    {  22,   0,   7,   9},
    {  29,   0,   6,   9},
    {  35,   0,   6,   9},
    {  41,   0,   6,   9},
    {  47,   0,   6,   9},
    {  53,   0,   6,   9},
  };

  static final byte[][] BUTTON_RECTS = {
    {   0,   0,  16,   8},
    {  16,   0,  16,   8},
    {  32,   0,  16,   8},
    {   0,   8,  16,   8},
    {  16,   8,  16,   8},
    {  32,   8,  16,   8},
    {  48,   0,  16,   8},
    {  48,   8,  16,   8},
    {  48,  16,  16,   8},
    {  48,  24,  16,   8},
    {   0,  16,  16,  16},
    {  16,  16,  16,  16},
    {  32,  16,  16,  16},
    {   0,  32,  16,  16},
    {  16,  32,  16,  16},
    {  32,  32,  16,  16},
    {  48,  32,  10,   9},
    {  48,  42,  12,  11},
  };
  
  static final byte FACE_INDEX = 3;
  public static final byte[][] HEADER_RECTS = {
    {   0,   0,   7,   7},
    {   7,   0,  29,  29},
    {  37,   0,  31,  31},
    {   0,  32,   7,   7},
    {   7,  32,  29,  29},
    {  37,  32,  31,  31},
  };
  
  public static final byte[][] ICON_RECTS = {
    {   0,   0,  12,  12},
    {  12,   0,  12,  12},
    {  24,   0,  12,  12},
    {  36,   1,  10,  10},
    {  46,   2,   8,   8},
    {  54,   3,   6,   6},
    {  60,   4,   4,   4},
  };
  
  public static final byte[][] SYMBOL_RECTS = {
    {   0,   0,  13,  15},
    {  13,   0,  13,  15},
    {  26,   0,  15,  15},
    {  41,   0,  15,  15},
  };
  
  public static final byte[][] PANEL_RECTS = {
    {  82,  61,  39,  18},
    {   0,  58,  41,  27},
    {  41,  61,  41,  27},
    {  98,  29,  18,  17},
    {  60,  29,  38,  32},
    {  90,   0,  12,  19},
    {   0,   0,  30,  29},
    {  30,   0,  30,  29},
    {   0,  29,  30,  29},
    {  30,  29,  30,  29},
    {  60,   0,  30,  29},
  };
  
  public static final byte[][] TITLE_RECTS = {
    {   0,   0,  18,  17},
    {  18,   0,  37,  35},
    {  55,   0,  39,  38},
  };
  
  /**
   * Rows 0 and 1 are identical, so both indices select the same 24 × 14 region.
   */
  public static final byte[][] CORNER_RECTS = {
    {   0,   0,  24,  14},
    {   0,   0,  24,  14},
    {  24,   0,  24,  22},
  };
  
  public static final byte[][] BOARD_RECTS = {
    {   0,   0,  31,  32},
    {   0,  32,  32,  25},
    {   0,  57,  31,  23},
    {  32,   0,  31,  31},
    {  32,  31,  32,  26},
    {  32,  57,  31,  27},
  };

  public static final byte[][] BAR_RECTS = {
    {   0,   0,  18,  24},
    {  18,   0,  18,  24},
  };
  
  public static final byte[][] LABEL_RECTS = {
    {   0,   0,  25,  26},
    {  25,   0,  23,  27},
    {  48,   0,  28,  27},
    {  76,   0,  25,  26},
  };
  
  public static final byte[][] HINT_RECTS = {
    {   0,   0,  28,  29},
    {  29,   0,  28,  30},
    {  58,   0,  28,  26},
  };
  
  public static final byte[][] MARKER_RECTS = {
    {   0,   0,   5,  15},
    {   5,   0,   5,  15},
    {  10,   0,  11,  10},
    {  21,   0,  11,  10},
    {  10,  10,  15,   5},
  };
  
  static final byte SHADOW_INDEX = 2;
  static final byte SPRITE_GAP   = 3;

  public static final byte[][] TRAY_RECTS = {
    {   0,  16,  16,  16},
    {  16,  16,  16,  16},
    {   0,   0,  16,  15},
    {  16,   0,  16,  15},
  };
  
  public static final byte[][] GRIP_RECTS = {
    {   0,   0,  31,  27},
    {  31,   0,  31,  28},
    {  62,   0,  31,  29},
    {   0,  29,  30,  29},
    {  31,  30,  31,  28},
    {  62,  29,  31,  30},
  };
  
  public static final byte[][] TOKEN_RECTS = {
    {   0,   0,  25,  19},
    {  26,   0,  28,  25},
    {  55,   0,  32,  30},
    {   0,  26,  31,  30},
    {  32,  30,  29,  30},
    {  61,  30,  27,  27},
  };

  public static final byte[][] STAMP_RECTS = {
    {   0,   0,  24,  24},
    {  25,   0,  26,  26},
    {   0,  24,  24,  24},
    {  31,  27,  20,  20},
  };
  
  public static final byte[][] ARROW_RECTS = {
    {   0,  30,  13,  13},
    {  13,  30,  25,  25},
    {   0,   0,  31,  30},
    {  32,   0,  27,  29},
  };
  
  public static final byte[][] PIP_RECTS = {
    {   0,   0,  25,  29},
    {  26,   0,  37,  39},
    {   0,  30,  32,  35},
  };
  
  public static final byte[][] BORDER_RECTS = {
    {   0,  34,  34,  20},
    {  34,  28,  28,  38},
    {   0,   0,  20,  34},
    {  20,   0,  38,  28},
    {  62,  37,  37,  38},
    {  62,   0,  38,  37},
  };
  
  /**
   * Equals the rightmost edge reached in SPRITE_RECTS: the rows at x 65 are 9 wide, and 65 + 9 =
   * 74.
   */
  private static final int SPRITE_SHEET_WIDTH  = 74;
  private static final int SPRITE_SHEET_OFFSET = 0;

  /**
   * Twenty-one regions in three bands of seven, and none reaches past x 74, the SPRITE_SHEET_WIDTH
   * value.
   */
  public static final byte[][] SPRITE_RECTS = {
    { 0,   17, 19, 9     },
    { 0,    0, 12, 16    },
    { 19,   0,  9, 19    },
    { 29,   0, 16, 12    },
    { 45,   0,  9, 9     },
    { 55,   0,  9, 9     },
    { 65,   0,  9, 9     },
    { 0,   44, 19, 9     },
    { 0,   27, 16, 16    },
    { 19,  19,  9, 19    },
    { 29,  19, 16, 16    },
    { 45,   9,  9, 9     },
    { 55,   9,  9, 9     },
    { 65,   9,  9, 9     },
    { 45,  44, 19, 9     },
    { 45,  27, 16, 16    },
    { 19,  38,  9, 19    },
    { 29,  38, 16, 16    },
    { 45,  18,  9, 9     },
    { 55,  18,  9, 9     },
    { 65,  18,  9, 9     },
  };

  public static final byte[][] SEAL_RECTS = {
    {   0,   0,  22,  31},
    {  28,   0,  37,  40},
    {  65,   0,  36,  35},
  };
  
  public static final byte[][] RIBBON_RECTS = {
    {   0,   0,  22,  18},
    {  23,   0,  24,  23},
    {  48,   0,  21,  21},
  };
  
  public static final byte[][] CREST_RECTS = {
    {   0,   0,  12,  11},
    {  12,   0,  25,  19},
    {   0,  19,  24,  19},
  };
  
  /**
   * Rows 1 and 2 are identical, so both indices give the same 34 × 11 region.
   */
  public static final byte[][] SHELF_RECTS = {
    {   0,  11,  28,  16},
    {   0,   0,  34,  11},
    {   0,   0,  34,  11},
  };
 
  public static final byte[][] PLAQUE_RECTS = {
    {   0,   0,  15,  19},
    {  15,   0,  20,  29},
    {  35,   0,  28,  39},
    {   0,  29,  27,  16},
  };

  public static final byte[][] GLYPH_RECTS = {
    {   0,  18,  16,  16},
    {  16,  18,  16,  16},
    {  32,  17,  16,  17},
    {   0,   1,  16,  16},
    {  16,   1,  16,  16},
    {  32,   0,  16,  17},
  };
  
  /**
   * Five regions, each 14 wide, which is the step drawStrip uses to set the second copy beside the
   * first.
   */
  public static final byte[][] SPLASH_RECTS = {
    {   0,   0,  14,  28},
    {  14,   0,  14,  27},
    {  28,   0,  14,  28},
    {  42,   0,  14,  28},
    {  56,   0,  14,  27},
  };    

  /**
   * Rows 0, 1, 3, 4 and 5 are squares that drawPip uses as quadrants. Row 2 is 52 × 26, exactly
   * twice as wide as it is tall.
   */
  public static final byte[][] ROUND_RECTS = {
    {   0,  12,  14,  14},
    {  14,   6,  20,  20},
    {  34,   0,  52,  26},
    {   0,  27,  31,  31},
    {  31,  26,  32,  32},
    {  63,  26,  32,  32},
  };
  
  /**
   * Squares of side 9, 15, 17 and 19, and drawArrow draws each one four times to form a square
   * twice that size.
   */
  public static final byte[][] POINTER_RECTS = {
    {   0,   0,   9,   9},
    {   9,   0,  15,  15},
    {  24,   0,  17,  17},
    {  41,   0,  19,  19},
  };
  
  /**
   * Row 0 is the 11 × 15 side piece that drawBadge doubles, and rows 1 to 8 are the 12 × 12 centre
   * pieces it selects with index + 1.
   */
  public static final byte[][] BADGE_FRAME_RECTS = {
    {   0,   0,  11,  15},
    {  11,   0,  12,  12},
    {  23,   0,  12,  12},
    {  35,   0,  12,  12},
    {  47,   0,  12,  12},
    {  11,  12,  12,  12},
    {  23,  12,  12,  12},
    {  35,  12,  12,  12},
    {  47,  12,  12,  12},
  };
  
  public static final byte[][] SLOT_RECTS = {
    {   0,   0,  27,  27},
    {  28,   0,  24,  24},
  };
  
  /**
   * Six regions whose heights 25, 29, 29, 31, 31 and 33 match the widths setFrameWidth gives for
   * the same index.
   */
  public static final byte[][] SYMBOL_FRAME_RECTS = {
    {   0,   0,  13,  25},
    {  13,   0,  15,  29},
    {  28,   0,  15,  29},
    {  43,   0,  16,  31},
    {  59,   0,  16,  31},
    {  75,   0,  17,  33},
  };

  /**
   * Rows 0 and 1 are the 16 × 16 bases, and rows 2 to 7 are the 12 × 7 tops that drawButton
   * selects with index + 2.
   */
  public static final byte[][] BUTTON_FRAME_RECTS = {
    { 0, 0, 16, 16},
    { 16, 0, 16, 16},
    { 2, 16, 12, 7},
    { 2, 23, 12, 7},
    { 2, 30, 12, 7},
    { 18, 16, 12, 7},
    { 18, 23, 12, 7},
    { 18, 30, 12, 7},
  };
 
  /**
   * Four groups by height: four 10 × 10 regions at y 0, three 12 × 11 at y 10, four 10 × 10 at y
   * 21, and at y 31 one 12 × 11 followed by four 8 × 13.
   */
  public static final byte[][] NUMBER_RECTS = {
    {   0,   0,  10,  10},
    {  10,   0,  10,  10},
    {  20,   0,  10,  10},
    {  30,   0,  10,  10},
    {   0,  10,  12, 11},
    {  12,  10,  12, 11},
    {  24,  10,  12, 11},
    
    {   0,  21,  10,  10},
    {  10,  21,  10,  10},
    {  20,  21,  10,  10},
    {  30,  21,  10,  10},

    {  32,  31,  12, 11},
    {   0,  31,  8,  13},
    {   8,  31,  8,  13},
    {  16,  31,  8,  13},
    {  24,  31, 8,  13},
  };

  public static final byte[][] DIAL_RECTS = {
    {   0,   0,  34,  29},
    {  34,   0,  34,  36},
    {   0,  54, 34, 32},
    {   0,  29, 33,    25},
    {  41,  37, 27, 28},
    {  34,  66, 20, 20},
  };
  
  public static final byte[][] GAUGE_RECTS = {
    {   0,   0,  24,  48},
    {  24,   0,  27,  48},
    {  51,   0,  5,  48},
  };
  
  /**
   * Coordinates here reach y 105. Any sheet position above 127 cannot be stored in these byte
   * rows, so regions further down a sheet would need a wider element type.
   */
  public static final byte[][] TEXT_RECTS = {
    {   0,   0, 31,  44},
    {  31,   0, 33,  46},
    {  65,   0, 25, 46},
    
    {   0, 46, 24, 52},
    
    {  24, 46, 23, 53},
    {  47, 46, 25, 54},
    
    {  72, 46, 19, 22},
    
    {  73, 68, 15,  19},
   
    {  79, 87, 12,  18},
    
    {   0,100, 20,  13},
    {  20,100, 25,  10},
    {  45,100, 18,  13},
    {  64,103,  8,  10},
    {  73,105, 12,   8},
  };
  
  public static final byte[][] CHIP_RECTS = {
    {   0,   0,  21,  21},
    {  22,   0,  19,  20},
    {  41,   0,  19,  20},
    {   0,  21,  19,  19},
    {  20,  22,  18,  18},
    {  39,  22,  21,  18},
  };

  /**
   * Seven frame regions. drawChickenBoss doubles rows 0 to 3 as a left half and a mirrored right
   * half, and draws rows 4 to 6 whole.
   */
  public static final byte[][] BOSS_CHICKEN_RECTS = {
    {   0,   0,  23,  53},
    {  23,   0,  23,  49},
    {  46,   0,  33,  45},
    {   0,  60,  32,  43},
    {  35,  54,  44,  49},
    {  81,  47,  46,  56},
    {  79,   0,  48,  46},
  };
  
  public static final byte[][] FLAG_RECTS = {
    {   0,   0,  20,  52},
    {  21,   0,  20,  46},
    {  42,   0,  23,  30},
    {  67,   0,  56,  24},
    {  45,  31,  16,  20},
    {  62,  34,  20,  16},
    {  83,  28,  17,  23},
    { 100,  25,  23,  18},
    {   0,  52,  30,  21},
    {  31,  52,  32,  21},
    {  63,  54,  32,  19},
    {  95,  51,  28,  18},
    {   0,  73,  21,  16},
    {  22,  73,  29,  16},
    {  51,  73,  25,  16},
  };
  
  /**
   * Twenty-two part regions that drawChristmasBeerBoss assembles by index. Reordering these rows
   * changes every frame script that refers to them.
   */
  public static final byte[][] BOSS_CHRISTMAS_BEER_RECTS = {
    {   52,56,      25,34},
    {   78,56,      17,30},
    {   96,55,      17,37},
    {   0,  83,     13,16},
    {   14,86,      14,13},
    {   29,84,      15,15},
    {   45,90,      10, 9},
    {   77,89,      10, 10},
    {   56,90,      9,9},
    {   88,89,      8,10},
    {   66,93,      6,6},
    {   97,93,      4,6},
    {   102,93,     6,6},
    {   0  ,0,      58,22},
    {   59,  0,     54,32},
    {   0 ,  22,    49,20},
    {   0,   43,    13,40},
    {   14,  43,    17,40},
    {   32,  44,    20,34},
    {   54,  32,    22,24},
    {   77,  33,    20,22},
    {   99,  33,    14,21},
  };
  
  public static final byte[][] CURSOR_RECTS = {
    {   0,   0,  23,  25},
    {  23,   0,  25,  25},
    {  48,   0,  19,  22},
    {   0,  25,  18,  27},
    {  18,  25,  18,  27},
    {  36,  25,  23,  27},
  };
  
  /**
   * Size of the most recently chosen boss frame. Three setters write these two fields, so
   * whichever setter ran last wins, regardless of which boss it was for.
   */
  static int BOSS_WIDTH;
  static int BOSS_HEIGHT;

  /**
   * Holds the same six rows as CHIP_RECTS, and drawTile reads this copy.
   */
  public static final byte[][] TILE_RECTS = {
    {   0,   0,  21,  21},
    {  22,   0,  19,  20},
    {  41,   0,  19,  20},
    {   0,  21,  19,  19},
    {  20,  22,  18,  18},
    {  39,  22,  21,  18},
  };
  
    /**
     * Writes the width covered by the parts drawChristmasBeerBoss places for the same index. In
     * frame 0 the outermost pair is region 5, 15 wide, at offsets 0 and 35, so the width is 35 +
     * 15 = 50. Indices outside 0 to 5 leave both fields as they were.
     */
    public static void setChristmasBeerBossSize(int index) {
      switch (index) {
        case (0): {
          BOSS_WIDTH = 50;
          BOSS_HEIGHT = 46; 
        } break; 
        
        case (1): {
          BOSS_WIDTH = 49;
          BOSS_HEIGHT = 47; 
        } break; 
        
        case (2): {
          BOSS_WIDTH = 49;
          BOSS_HEIGHT = 47; 
        } break; 
        
        case (3): {
          BOSS_WIDTH = 71;
          BOSS_HEIGHT = 71; 
        } break; 
        
        case (4): {
          BOSS_WIDTH = 86;
          BOSS_HEIGHT = 72; 
        } break; 
        
        case (5): {
          BOSS_WIDTH = 67;
          BOSS_HEIGHT = 75; 
        } break; 
      }
    }

  /**
   * Each entry places one region of BOSS_CHRISTMAS_BEER_RECTS relative to x, y. The fourth byte
   * equals the frame width minus the x offset minus the region width, so a mirrored frame covers
   * the same span: in frame 3, which is 71 wide, region 10 is 6 wide at offset 53, and 71 − 53 − 6
   * = 12 is its mirrored offset. Negative y offsets place parts above y. Entries are queued in
   * array order, and an index outside 0 to 5 leaves segment null so the loop throws
   * NullPointerException.
   */
  public static void drawChristmasBeerBoss(int x, int y, int index, boolean mirror) {
    byte[] segment = null;
    switch (index) { 
      case (0): {
        segment = new byte[] {
              3,  12, -4,  25,  0,
              3,  25, -4,  12,  1, 
              
              1,   8,-16,  25,  0,
              1,  25,-16,   8,  1, 
          
              4,   2,  0,  34,  0,
              4,  34,  0,   2,  1,
          
              5,   0,-12,  35,  0, 
              5,  35,-12,   0,  1
        };
      }break;
        
      case (1): {
        segment = new byte[] {
              3,  12, -5,  24,  0,
              3,  25, -5,  11, 1,
              
              1,   7,-17,  25, 0,
              1,  24,-17,   8,  1,
              
              5,   0,-12,  34, 0,
              5,  34,-13,   0, 1,
          
              4,  33,  0,   2,  1,
              4,   2, -2,  33,  0,
        };
      }break;
        
      case (2): {
        segment = new byte[] {
              4,  33, -2,   2,  1,
              1,   8,-17,  24,  0,
          
              3,  24, -5,  12,  1,
              1,  25,-17,   7,  1,
          
              5,   0,-13,  34,  0,
              4,   2,  0,  33,  0,
          
              3,  11, -5, 25,  0,
              5,  34,-12,   0,  1,
          };
       
      }break;
      
      // Transforms 2 and 3 appear here alongside 0 and 1. Flipping the low bit swaps 2 with 3,
      // just as it swaps 0 with 1.
      case (3): {
        segment = new byte[] {
              10,   53, -34,      12,    1,
              7, 5, -36,     56,  0, 
              7,   55,-36,     6, 0, 
              8, 0, -42,    62,  2,
              8, 61,-42, 1, 3, 
              6, 23,  0,  38,    0,
              6, 37,   0, 24, 1,
              0, 10, -7,  36,  0, 
              10, 11,  -34,54,  0, 
              0, 35,  -7, 11, 1, 
              
              2,  18, -23, 36,  0, 
              2, 35,  -23, 19, 1, 
              14,  13, -39,   4,  0, 
              16,  0, -19,  58,  0, 
              21,  57,-20,   0,  0, 
        };
      }break;
      
      // Frame 4 is 86 wide: region 9 is 8 wide and sits at offsets 0 and 78, and 78 + 8 = 86.
      case (4): {
        segment = new byte[] {
              13,  14, -50,   14,  0,
              20,  8, -28,   58, 0,
              19,  58,-27,     6, 0,
              6, 30,0, 46, 0,
              6, 46,0,   30,  1,
              
              0, 43,  -7,  18,   1,
              0, 18, -7, 43,  0,
              2,  26, -24, 43,  0,
              2,  43, -24,  26,  1,
              11, 15, -21,  67,  0,
              
              11, 67, -21, 15, 1,
              7  ,  6, -19, 70, 0  ,
              7 ,70 ,-19,  6, 0 ,
              9 ,0, -19, 78, 0, 
              9, 78,-19,   0, 1,  
        };
      }break; 
      
      // Frame 5 is 67 wide: region 8 is 9 wide at offset 3, so its mirrored offset is 67 − 3 − 9 =
      // 55.
      case (5): {
        segment =new byte[] {
              15 ,9 ,-55,9,  0,
              18 ,  0,-22, 47,  0,  
              17 , 50,-17, 0,   0,
              0,   10, -11, 32,  0,
              0, 35,-11, 7,    1,
              
              6, 21, -4,  36,   0,
              6,  39, -4,  18,   1,
              2, 18,  -29,32, 0,  
              2, 35,-29, 15,1,   
              12,  14, -12,  47, 0, 
              
              12,50, -12, 11,1,   
              7 ,  8, -5,49,0,
              7, 52, -5,   5,  0,
              8, 3, 0,  55,  0,   
              8, 58, 0,    0,1, 
        };
      }break; 
    }
     
    // Entry i is read as region, x, y, mirrored x, transform. With mirror set, x comes from byte
    // i+3 and the transform's lowest bit is flipped, so 0 becomes 1, 1 becomes 0, 2 becomes 3 and
    // 3 becomes 2. The cast to byte is needed because ^ widens to int. The values 36 and 80 are
    // passed on unchanged, and the script length must be a multiple of 5 or reading i+4 runs past
    // the array.
    for(int i=0; i < segment.length; i+=5) {
      DrawQueue.addRegionSprite(
        DrawQueue.IMG_BOSSCHRISTMASBEER, 
        x+segment[i+(mirror ? 3 : 1)], y+segment[i+2], BOSS_CHRISTMAS_BEER_RECTS[segment[i]], 
        36, (mirror ? (byte)(segment[i+4]^1) : segment[i+4]), 
        80);
    }
  }

  /**
   * Draws one whole region of TILE_RECTS from the bullet image at x, y. Index 4 takes region 5,
   * and indices 5 to 7 reuse regions 4, 3 and 2 with transform 1, which mirroring turns back to 0.
   * Every offset is zero, so mirror changes only the transform. Indices outside 0 to 7 leave
   * segment null and the loop throws NullPointerException.
   */
  public static void drawTile(int x, int y, int index, boolean mirror) {
    byte[] segment = null;
    switch (index) {
      case (0): {
        segment = new byte[] {
              0, 0, 0, 0, 0,
        };
      }break;

      case (1): {
        segment = new byte[] {
              1, 0, 0, 0, 0,
        };
      }break;

      case (2): {
        segment = new byte[] {
              2, 0, 0, 0, 0,
        };
      }break;

      case (3): {
        segment = new byte[] {
              3, 0, 0, 0, 0,
        };
      }break;

      case (4): {
        segment = new byte[] {
              5, 0, 0, 0, 0,
        };
      }break;

      case (5): {
        segment = new byte[] {
              4, 0, 0, 0, 1,
        };
      }break;

      case (6): {
        segment = new byte[] {
              3, 0, 0, 0, 1,
        };
      }break;

      case (7): {
        segment = new byte[] {
              2, 0, 0, 0, 1,
        };
      }break;
    }

    for(int i=0; i < segment.length; i+=5) {
      DrawQueue.addRegionSprite(
        DrawQueue.IMG_BOSSCHICKENBULLET, x+segment[i+(mirror ? 3 : 1)], y+segment[i+2], TILE_RECTS[segment[i]],
        36, mirror ? (byte)(segment[i+4]^1) : segment[i+4],
        80);
    }
  }

  /**
   * Frames 0, 1, 2 and 6 draw one region twice side by side, with the second copy at an x equal to
   * the region's width and with transform 1: frame 2 uses region 2, 33 wide, at offsets 0 and 33.
   * With mirror set the two copies swap both x and transform, so the same pair results. Frames 3
   * to 5 draw regions 6, 5 and 4 with transform 1, and frames 7 to 9 draw regions 4, 5 and 6 with
   * transform 0.
   */
  public static void drawChickenBoss(int x, int y, int index, boolean mirror) {
    byte[] segment = null;
    switch (index) {
      case (0): {
        segment = new byte[] {
              0, 0, 0, 23, 0,
              0, 23, 0, 0, 1,
        };
      }break;

      case (1): {
        segment = new byte[] {
              1, 0, 0, 23, 0,
              1, 23, 0, 0, 1,
        };
      }break;

      case (2): {
        segment = new byte[] {
              2, 0, 0, 33, 0,
              2, 33, 0, 0, 1,
        };
      }break;

      case (3): {
        segment = new byte[] {
              6, 0, 0, 0, 1,
        };
      }break;

      case (4): {
        segment = new byte[] {
              5, 0, 0, 0, 1,
        };
      }break;

      case (5): {
        segment = new byte[] {
              4, 0, 0, 0, 1,
        };
      }break;

      case (6): {
        segment = new byte[] {
              3, 0, 0, 32, 0,
              3, 32, 0, 0, 1,
        };
      }break;

      case (7): {
        segment = new byte[] {
              4, 0, 0, 0, 0,
        };
      }break;

      case (8): {
        segment = new byte[] {
              5, 0, 0, 0, 0,
        };
      }break;

      case (9): {
        segment = new byte[] {
              6, 0, 0, 0, 0,
        };
      }break;
    }

    for(int i=0; i < segment.length; i+=5) {
      DrawQueue.addRegionSprite(
        DrawQueue.IMG_BOSSCHICKEN, x+segment[i+(mirror ? 3 : 1)], y+segment[i+2], BOSS_CHICKEN_RECTS[segment[i]],
        36, mirror ? (byte)(segment[i+4]^1) : segment[i+4],
        80);
    }
  }
  
  /**
   * Sets the size of drawChickenBoss's frame with the same index. A doubled frame gets twice the
   * region width and the region's height: frame 6 uses region 3 (32 × 43) twice, giving 64 × 43. A
   * single-region frame gets that region's size: frame 8 uses region 5, giving 46 × 56. Unlisted
   * indices leave the fields unchanged.
   */
  public static void setChickenBossSize(int index) {
    switch (index) {
      case (0): {
        BOSS_WIDTH = 46;
        BOSS_HEIGHT = 53; 
      } break; 
      
      case (1): {
        BOSS_WIDTH = 46;
        BOSS_HEIGHT = 49; 
      } break; 
      
      case (2): {
        BOSS_WIDTH = 66;
        BOSS_HEIGHT = 45; 
      } break; 
      
      case (3): {
        BOSS_WIDTH = 48;
        BOSS_HEIGHT = 46; 
      } break; 
      
      case (4): {
        BOSS_WIDTH = 46;
        BOSS_HEIGHT = 56; 
      } break; 
      
      case (5): {
        BOSS_WIDTH = 44;
        BOSS_HEIGHT = 49; 
      } break; 
      
      case (6): {
        BOSS_WIDTH = 64;
        BOSS_HEIGHT = 43; 
      } break; 
      
      case (7): {
        BOSS_WIDTH = 44;
        BOSS_HEIGHT = 49; 
      } break; 
    
      case (8): {
        BOSS_WIDTH = 46;
        BOSS_HEIGHT = 56; 
      } break; 
      
      case (9): {
        BOSS_WIDTH = 48;
        BOSS_HEIGHT = 46; 
      } break; 
    }
  }
    
  /**
   * Writes the same two fields as the boss size setters, with a fixed pair for each index from 0
   * to 8. The int fields store values such as -107 and 127 exactly as given, and any other index
   * leaves them unchanged.
   */
  public static void setSpriteOffsetAlt(int index) {
    switch (index) {
      case (0): {
        BOSS_WIDTH = 45;
        BOSS_HEIGHT = 59; 
      } break; 
      
      case (1): {
        BOSS_WIDTH = 45;
        BOSS_HEIGHT = 65; 
      } break; 
      
      case (2): {
        BOSS_WIDTH = 55;
        BOSS_HEIGHT = 75; 
      } break; 
      
      case (3): {
        BOSS_WIDTH = 55;
        BOSS_HEIGHT = 88; 
      } break; 
      
      case (4): {
        BOSS_WIDTH = 55;
        BOSS_HEIGHT = 101; 
      } break; 
      
      case (5): {
        BOSS_WIDTH = -107;
        BOSS_HEIGHT = 65; 
      } break; 
      
      case (6): {
        BOSS_WIDTH = -123;
        BOSS_HEIGHT = 74; 
      } break; 
      
      case (7): {
        BOSS_WIDTH = 127;
        BOSS_HEIGHT = 59; 
      } break; 
      
      case (8): {
        BOSS_WIDTH = 83;
        BOSS_HEIGHT = 92; 
      } break; 
    }
  }
      
  /**
   * Draws one region of SYMBOL_FRAME_RECTS from IMG_STARBT twice, placing the second copy with
   * transform 1 at an offset one less than the region width. Index 0 uses region 0, 13 wide, at
   * offsets 0 and 12, so the two copies share one column and cover 25 pixels. The last argument is
   * 20, and indices outside 0 to 5 leave segment null so the loop throws NullPointerException.
   */
  public static void drawSymbol(int x, int y, int index, byte order) {
    byte[] segment = null;
    switch (index) {
      case (0): { 
        segment = new byte[] {
              0, 0, 0,  12, 0,
              0, 12, 0, 0, 1,
        };
      }break; 
      
      case (1): { 
        segment = new byte[] {
              1, 0, 0,  14, 0,
              1, 14, 0, 0, 1,
        }; 
      }break; 
      
      case (2): { 
        segment = new byte[] {
              2, 0, 0,  14, 0,
              2, 14, 0, 0, 1,
        };
      }break;    
      
      case (3): { 
        segment = new byte[] {
              3, 0, 0,  15, 0,
              3, 15, 0, 0, 1,
        };
      }break;      
      
      case (4): { 
        segment = new byte[] {
              4, 0, 0,  15, 0,
              4, 15, 0, 0, 1,
        }; 
      }break;   
      
      case (5): { 
        segment = new byte[] {
              5, 0, 0,  16, 0,
              5, 16, 0, 0, 1,
        }; 
      }break;  
    }
     
    // the order argument is not applied; segments are always drawn unmirrored
    for(int i=0; i < segment.length; i+=5) {
      DrawQueue.addRegionSprite(
        DrawQueue.IMG_STARBT, 
        x+segment[i+(false ? 3 : 1)], y+segment[i+2], SYMBOL_FRAME_RECTS[segment[i]], 
        36, (false ? (byte)(segment[i+4]^1) : segment[i+4]), 
        20);
    }
  }

  /**
   * Size fields written in pairs by setFrameWidth, setBorderSize and setMarginSize, each setter
   * giving both members of its pair the same value.
   */
  static int WIDTH_A;
  static int WIDTH_B;
  static int HEIGHT_A;
  static int HEIGHT_B;

  /**
   * Gives the width drawSymbol covers for the same index, which is the second copy's offset plus
   * the region width: index 3 gives 15 + 16 = 31. WIDTH_A and WIDTH_B always receive the same
   * value, and an index outside 0 to 5 leaves both unchanged.
   */
  public static void setFrameWidth(int index) {
    switch (index) {
      case (0): {
        WIDTH_A = 25;
        WIDTH_B = 25; 
      } break; 
      
      case (1): {
        WIDTH_A = 29;
        WIDTH_B = 29; 
      } break; 
      
      case (2): {
        WIDTH_A = 29;
        WIDTH_B = 29; 
      } break; 
      
      case (3): {
        WIDTH_A = 31;
        WIDTH_B = 31; 
      } break;
      
      case (4): {
        WIDTH_A = 31;
        WIDTH_B = 31; 
      } break; 
      
      case (5): {
        WIDTH_A = 33;
        WIDTH_B = 33; 
      } break; 
    }
  }

  /**
   * Queues two parts from IMG_BAG23. The first is a 16 × 16 base at x, y, using region 0 for
   * indices 0 to 2 and region 1 for 3 to 5. The second is a 12 × 7 top (region index + 2) at x +
   * 2, y − 3, which rises three pixels above the base and sits inside its width, since 2 + 12 = 14
   * ≤ 16. The caller's transform applies to both parts. The order argument is not read, and
   * indices outside 0 to 5 leave segment null so the loop throws NullPointerException.
   */
  public static void drawButton(int x, int y, int index, byte transform, byte order) {
    byte[] segment = null;
    switch (index) {
      case (0): { 
        segment = new byte[] {
              0, 0, 0, 0, 0,  
              2, 2,-3, 2, 0,
        }; 
      }break; 
      
      case (1): { 
        segment = new byte[] {
              0, 0, 0, 0, 0,  
              3, 2,-3, 2, 0,
        }; 
      }break; 
      
      case (2): { 
        segment = new byte[] {
              0, 0, 0, 0, 0,  
              4, 2,-3, 2, 0,
        };
      }break;    
      
      case (3): { 
        segment = new byte[] {
              1, 0, 0, 0, 0,  
              5, 2,-3, 2, 0,
        };
      }break;      
      
      case (4): { 
        segment = new byte[] {
              1, 0, 0, 0, 0,  
              6, 2,-3, 2, 0,
        }; 
      }break;   
      
      case (5): { 
        segment = new byte[] {
              1, 0, 0, 0, 0,  
              7, 2,-3, 2, 0,
        };
      }break;  
    }
    
    // The constant false always selects byte i+1 for x, and the caller's transform replaces byte
    // i+4, so the last two bytes of each entry have no effect here.
    for(int i=0; i < segment.length; i+=5) {
      DrawQueue.addRegionSprite(
        DrawQueue.IMG_BAG23, x+segment[i+(false ? 3 : 1)], y+segment[i+2],
         BUTTON_FRAME_RECTS[segment[i]], 36, transform, 
        20);
    }
  }

  /**
   * Every index from 0 to 5 sets both heights to 16, which equals the height of the 16 × 16 base
   * region drawButton draws for those indices. Other indices leave both fields unchanged.
   */
  public static void setBorderSize(int index) {
    switch (index) {
      case (0): {
        HEIGHT_A = 16;
        HEIGHT_B = 16; 
      } break; 
      
      case (1): {
        HEIGHT_A = 16;
        HEIGHT_B = 16; 
      } break; 
      
      case (2): {
        HEIGHT_A = 16;
        HEIGHT_B = 16; 
      } break; 
      
      case (3): {
        HEIGHT_A = 16;
        HEIGHT_B = 16; 
      } break;
      
      case (4): {
        HEIGHT_A = 16;
        HEIGHT_B = 16; 
      } break; 
      
      case (5): {
        HEIGHT_A = 16;
        HEIGHT_B = 16; 
      } break; 
    }
  }
  
  /**
   * Draws region 0 (11 × 15) from IMG_ENERGYBALL twice, at offsets 0 and 15 with transforms 0 and
   * 1, covering 26 pixels. It then draws region index + 1 (12 × 12) at x + 7, y − 1, centred in
   * that span, since 7 + 12 + 7 = 26. The centre part has the same x in both columns, so mirroring
   * only flips its transform. Indices outside 0 to 7 leave segment null and the loop throws
   * NullPointerException.
   */
  public static void drawBadge(int x, int y, int index, boolean mirror) {
    byte[] segment = null;
    switch (index) {
      case (0): { 
        segment = new byte[] {
              0,0, 0,15, 0,
              0,15, 0,   0,        1,
              
              1,7,  -1,7,0,
        };
      }break;
        
      case (1): { 
        segment = new byte[] {
              0,0, 0,15, 0,
              0,15, 0,   0,        1,
              
              2,7,  -1,7,0,
        };
      }break;
        
      case (2): { 
        segment = new byte[] {
              0,0, 0,15, 0,
              0,15, 0,   0,        1,
              
              3,7,  -1,7,0,
        };
      }break;
      
      case (3): { 
        segment = new byte[] {
              0,0, 0,15, 0,
              0,15, 0,   0,        1,
              
              4,7,  -1,7,0,
        };
      }break;
        
      case (4): { 
        segment = new byte[] {
              0,0, 0,15, 0,
              0,15, 0,   0,        1,
              
              5,7,  -1,7,0,
        };
      }break;
        
      case (5): { 
        segment = new byte[] {
              0,0, 0,15, 0,
              0,15, 0,   0,        1,
              
              6,7,  -1,7,0,
        };
      }break;
        
      case (6): { 
        segment = new byte[] {
              0,0, 0,15, 0,
              0,15, 0,   0,        1,
              
              7,7,  -1,7,0,
        };
      }break;
        
      case (7): { 
        segment = new byte[] {
              0,0, 0,15, 0,
              0,15, 0,   0,        1,
              
              8,7,  -1,7,0,
        };
      }break;
    }
     
    for(int i=0; i < segment.length; i+=5) {
      DrawQueue.addRegionSprite(
        DrawQueue.IMG_ENERGYBALL, x+segment[i+(mirror ? 3 : 1)], y+segment[i+2], BADGE_FRAME_RECTS[segment[i]], 
        36, mirror ? (byte)(segment[i+4]^1) : segment[i+4], 
        75);
    }
  }

  /**
   * Builds a square around x, y from four copies of one POINTER_RECTS region with transforms 0 to
   * 3. Index 0 places the 9 × 9 region at (0, −9), (9, −9), (0, 0) and (9, 0), covering x to x +
   * 18 and y − 9 to y + 9. Mirroring swaps the x of each pair and flips 0 with 1 and 2 with 3, so
   * the same four quadrants result. imageId is passed straight through, so the caller chooses
   * which sheet the regions are cut from.
   */
  public static void drawArrow(int x, int y, int index, boolean mirror, byte imageId) {
    byte[] segment = null;
    switch (index) {
      case (0): { 
        segment = new byte[] {
               0, 0, -9,  9,  0,
               0, 9, -9,  0,  1, 
               
               0,  0, 0,  9,  2, 
               0,  9,  0, 0,  3,
        };
      }break;
        
      case (1): { 
        segment = new byte[] {
               1, 0, -15,  15,  0,
               1, 15, -15,  0,  1, 
             
                1,  15,  0, 0,  3,
                1,  0, 0,  15,  2, 
        };
      }break;
        
      case (2): { 
        segment = new byte[] {
               2, 0, -17,  17,  0,
               2, 17, -17,  0,  1, 
            
                2,  0, 0,  17,  2, 
                2,  17,  0, 0,  3,
        };
      }break;
          
      case (3): { 
        segment = new byte[] {
               3, 0, -19,  19,  0,
               3, 19, -19,  0,  1, 
               
                3,  0, 0,  19,  2, 
                3,  19,  0, 0,  3,
        };
      }break;
    }
     
    for(int i=0; i < segment.length; i+=5) {
      DrawQueue.addRegionSprite(
        imageId, x+segment[i+(mirror ? 3 : 1)], y+segment[i+2], POINTER_RECTS[segment[i]], 
        36, mirror ? (byte)(segment[i+4]^1) : segment[i+4], 
        75);
    }
  }
  
  /**
   * Written together by setMarginSize, always to the same value.
   */
  static int WIDTH_C;
  static int MARGIN;
  
  /**
   * Gives the side of drawArrow's square for the same index, which is twice the region size: index
   * 1 uses the 15 × 15 region, giving 30. Other indices leave both fields unchanged.
   */
  public static void setMarginSize(int index) {
    switch (index) {
      case (0): {
        WIDTH_C = 18;
        MARGIN = 18; 
      } break; 
      
      case (1): {
        WIDTH_C = 30;
        MARGIN = 30; 
      } break; 
      
      case (2): {
        WIDTH_C = 34;
        MARGIN = 34; 
      } break; 
      
      case (3): {
        WIDTH_C = 38;
        MARGIN = 38; 
      } break; 
    }
  }

  /**
   * Uses the same four-quadrant layout as drawArrow, with ROUND_RECTS on IMG_BRK_OCTOPUSBG and a
   * last argument of 100: index 3 places the 31 × 31 region at offsets 0 and 31, above and below
   * y. Index 2 instead draws its 52 × 26 region twice at x offset 0, above y with transform 0 and
   * at y with transform 2. Both x columns are 0 there, so mirror only turns the transforms into 1
   * and 3. Indices outside 0 to 5 leave segment null and the loop throws NullPointerException.
   */
  public static void drawPip(int x, int y, int index, boolean mirror) {
    byte[] segment = null;
    switch (index) {
      case (0): { 
        segment = new byte[] {
               0, 0, -14,  14,  0,
               0, 14, -14,  0,  1, 
               
               0,  0, 0,  14,  2, 
               0,  14,  0, 0,  3,
        };
      }break;
        
      case (1): { 
        segment = new byte[] {
               1, 0, -20,  20,  0,
               1, 20, -20,  0,  1, 
        
                1,  0, 0,  20,  2, 
                1,  20,  0, 0,  3,
        };
      }break;
        
      case (2): { 
        segment = new byte[] {
               2, 0, -26,  0,  0,
               2, 0,  0, 0,  2,
        };
      }break;
      
      case (3): { 
        segment = new byte[] {
               3, 0, -31,  31,  0,
               3, 31, -31, 0,  1, 
               
                3,  0, 0,  31,  2, 
                3,  31,  0, 0,  3,
        };
      }break;
        
      case (4): { 
        segment = new byte[] {
               4, 0, -32,  32,  0,
               4, 32, -32, 0,  1, 
              
                4,  0, 0,  32,  2, 
                4,  32,  0, 0,  3,
        };
      }break;
        
      case (5): { 
        segment = new byte[] {
               5, 0, -32,  32,  0,
               5, 32, -32, 0,  1, 
              
                5,  0, 0,  32,  2, 
                5,  32,  0, 0,  3,
        };
      }break;
    }
     
    for(int i=0; i < segment.length; i+=5) {
      DrawQueue.addRegionSprite(
        DrawQueue.IMG_BRK_OCTOPUSBG, x+segment[i+(mirror ? 3 : 1)], y+segment[i+2], ROUND_RECTS[segment[i]], 
        36, mirror ? (byte)(segment[i+4]^1) : segment[i+4], 
        100);
    }
  }

  /**
   * Draws one SPLASH_RECTS region twice from IMG_BR_TOAD002, at x and x + 14 with transforms 0 and
   * 1. Every region is 14 wide, so the two copies meet edge to edge over 28 pixels, and mirroring
   * swaps their x and transform. Indices outside 0 to 4 leave segment null and the loop throws
   * NullPointerException.
   */
  public static void drawStrip(int x, int y, int index, boolean mirror) {
    byte[] segment = null;
    switch (index) {
      case (0): { 
        segment = new byte[] {
              0, 0, 0,  14, 0,
              0, 14, 0, 0, 1,
        };
      }break;
        
      case (1): { 
        segment = new byte[] {
              1, 0, 0,  14, 0,
              1, 14, 0, 0, 1,
        };
      }break;
        
      case (2): { 
        segment = new byte[] {
              2, 0, 0,  14, 0,
              2, 14, 0, 0, 1,
        };
      }break;
      
      case (3): { 
        segment = new byte[] {
              3, 0, 0,  14, 0,
              3, 14, 0, 0, 1,
        };
      }break;
        
      case (4): { 
        segment = new byte[] {
              4, 0, 0,  14, 0,
              4, 14, 0, 0, 1,
        };
      }break;
    }
     
    for(int i=0; i < segment.length; i+=5) {
      DrawQueue.addRegionSprite(
        DrawQueue.IMG_BR_TOAD002, x+segment[i+(mirror ? 3 : 1)], y+segment[i+2], SPLASH_RECTS[segment[i]], 
        36, mirror ? (byte)(segment[i+4]^1) : segment[i+4], 
        80);
    }
  }

}
