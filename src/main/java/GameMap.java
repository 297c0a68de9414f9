/*
 * Keeps a brick board as two parallel arrays: tiles holds one byte per cell and tileState holds
 * three bytes per cell (state, frame, stage), and most methods read or rewrite both. A level is
 * built by initLevel, either from a map resource (loadMap) or a saved record, or by reset plus
 * spawnRandomTile for the small random boards. Each frame, update advances timers and runs
 * animateTile on every occupied cell, and render queues background, HUD and tiles through
 * DrawQueue. checkHit tests a rectangle against a tile, updateTile applies a hit, and clearTile
 * frees cells, adjusts remaining and adds score. saveGame/loadGame and writeMap/readMap must keep
 * the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameMap {

	/**
	 * Owning engine, set only by the constructor; used for spawnAt, the enemy list, selectedMaps
	 * and loadRecord.
	 */
	protected GameEngine game;

	/**
	 * Zero-based; setLevel writes it and drawHud shows worldNo+1 (or 0 in challenge mode).
	 */
	public static int worldNo = 0;

	public static int levelNo = 0;

	/**
	 * Capped at 999999 by addScore, the only method here that raises it.
	 */
	public static int score = 0;

	/**
	 * Indexed by a tile's action byte (0..9) in clearTile and multiplied by scoreMultiplier while
	 * a multiplier is running.
	 */
	public static final byte[] kindPoints = new byte[] 
	                                                 {10,20,30,40,50,60,0,50,50,50};

	public static final byte tickLimit = 50;

	public static final byte phaseMax = 100;

	public static final short timeLimit = 2000;

	public static final short scoreStep = 100;

	/**
	 * drawClock shows timeBonus minus frameCount/10 seconds, floored at zero.
	 */
	public static int timeBonus;

	public static int offsetX;

	public static int playTop, leftWallX, rightWallX;

	public static int focusX, focusY;

	public static int gaugeH = 16;

	public static int offsetY;

	public static int lastRow;

	public static int lastCol;

	public static final short[] worldTimeLimits = {210,240,270,300};

	public static final byte cycleLength = 12;

	public static int panelX = 176;
	public static int panelY = 208;

	static int groupCount;

	/**
	 * drawCursor picks entries 0..4, 7 and 8; drawTiles picks stage/40-1+5, so group stage 40
	 * gives entry 5 and 80 gives entry 6, and entries 7/8 mark idle versus non-idle tiles.
	 */
	private static final int[] palette = {0xffff00,0x00ff00,0x000000,
		0x00ff00,0x0000ff,0xff7777,0xff00ff,0xffaaaa,0xff77ff};

	public static final byte kindEmpty = 1;

	public static final byte spawnDelay = 4;

	/**
	 * Three bytes per cell at i*3: state, frame, stage. reset and clearTile set all three to -1
	 * for an empty cell.
	 */
	public byte[] tileState;

	public static final byte blockPx = 16;

	public static final byte rowHeight = 8;

	public static int visibleCols;

	public static final byte kindBlock = 3;

	public static final byte tileStride = 3;

	/**
	 * Three bytes per kind at kind*3: base animation frame, sprite group (read as tex), action.
	 * Row n describes kind n, and in every row the action byte equals n. For example, kind 7 has
	 * base frame 10, group 18 and action 7.
	 */
	public static final byte[] tileInfo = new byte[]{
		0, 18, 0, 
		3, 18, 1, 
		1, 18, 2, 
		4, 18, 3, 
		2, 18, 4, 
		5, 18, 5, 
		6, 18, 6, 
		10, 18, 7, 
		11, 18, 8, 
		12, 18, 9,
		13, 18, 10,
		4, 0, 11,
		0, 0, 12,
		0, 44, 13,
		3, 44, 14,
		0, 1, 15, 
		3, 1, 16,
		1, 86, 17, 
		1, 88, 18,
		0, 85, 19,
		0, 39, 20,
		0, 11, 21
	};

	/**
	 * Kind ids index rows of tileInfo; kindSwitch, kindPipeA and kindPipeB below reuse the values
	 * 13, 11 and 12.
	 */
	public static final byte kindPlain = 0;
	public static final byte kindHard = 1;
	public static final byte kindDamaged = 2;
	public static final byte kindCracked = 3;
	public static final byte kindAdvanced = 4;
	public static final byte kindStrong = 5;
	public static final byte kindSpecial = 6;
	public static final byte kindTallA = 7;
	public static final byte kindTallB = 8;
	public static final byte kindTallC = 9;
	public static final byte kindItem = 10;
	public static final byte kindPortalA = 11;
	public static final byte kindPortalB = 12;
	public static final byte kindLamp = 13;
	public static final byte kindAmplify = 14;
	public static final byte kindScoreX2 = 15;
	public static final byte kindScoreX3 = 16;
	public static final byte kindSelection = 17;
	public final static byte kindExitMarker1 = 18;
	public final static byte kindExitMarker2 = 19;
	public final static byte kindExtraTime = 20;
	public static final byte kindHazard = 21;

	private static final byte sizeFive = 5;

	private static final byte sizeSeven = 7;

	private static final byte sizeA = 10;

	private static final byte blockPxAlt = 16;

	private static final byte sizeC = 4;

	private static final byte sizeD = 6;

	public static final short fastStep = 100;

	public static final short stepMax = 50;

	/**
	 * cols*rows for the playfield proper; loadMap appends visibleCols extra cells after this
	 * index.
	 */
	public int totalTiles;

	public int cols;

	public int rows;

	/**
	 * Row-major cells, index = row*cols + col. A value of 0 or more is the kind at a tile's
	 * top-left (anchor) cell, -1 (noTile) is empty, and -50 or lower marks a cell covered by a
	 * larger tile.
	 */
	public byte[] tiles;

	public static int mapPxW;
	public static int mapPxH;

	public static final byte kindSwitch = 13;

	public static final byte noneKind = -1;

	/**
	 * Background image id that render passes to drawBackground; stored by writeMap and readMap.
	 */
	public static byte bgType;

	public static final byte[] spriteIds = new byte[] {12, 14, 13, 15, 12, 16};

	public static final byte[] worldBgImages = {7,8,9,10};

	/**
	 * Column of the wall frame in sprite strip 11, scaled by cellW when drawing.
	 */
	public static int wallFrame;

	public static final byte dropDelay = 30;

	public static final byte dropSpeed = 30;

	public static final byte noTile = -1;

	/**
	 * A covered cell j columns right and i rows below its anchor stores offsetCode-(10*j+i), for
	 * example -61 for one right and one down; anchorOf reverses this.
	 */
	public final static byte offsetCode = -50;

	public static final byte stateIdle = 0;

	public static final byte stateRun = 1;

	public static final byte stateHidden = 2;

	public static final byte stateFall = 3;

	public static final byte hudScore = 0;

	public static final byte hudTime = 1;

	public static final byte hudWorld = 2;

	public static final byte hudLevel = 3;

	public static final byte pathIdle = 0;

	public static final byte pathRun = 1;

	public static final byte pathWait = 2;

	public static final byte pathDone = 3;

	public static final byte pieceDelay = 80;

	public static final byte lastScoreKind = 9;

	/**
	 * Size of one wall cell in sprite strip 11, used by drawBackground and drawTileSprite.
	 */
	public static int cellW;

	public static int cellH;

	/**
	 * Offsets from hudX+offsetX, hudY+offsetY for score, clock, world, level and the lives icon,
	 * in that order; the lives count is drawn 15 px right and 4 px below the icon.
	 */
	private static short[][] hudLayout = new short[][] {
		{75,8},
		{88,10},
		{138,11},
		{153,11},
		{177,4}
	};

	public static int hudX;

	public static int hudY;
	public static int playHeight;

	private static final byte halfScreenW = 120;

	static int spawnTimer;

	static int dropTimer;

	static int mapCounter;

	static final int bottomY = 304;

	static int screenH;

	static int screenCenterY;

	/**
	 * Returns the source rectangle {x, y, w, h} for a frame of the given sprite group, or null for
	 * groups not listed.
	 */
	private byte[] spriteBytes (int frameIndex, int spriteId) {
		byte[] rect = null;
		switch (spriteId) {
		case 39:
			rect = SpriteLayout.BAR_RECTS[frameIndex%2];
			break;
		case 18:
			// placeTile stores 40+base for kind 6 while dragging, so the extra 40 is removed
			// before indexing BUTTON_RECTS.
			if (frameIndex>40) {
				frameIndex -= 40;
			}
			rect = SpriteLayout.BUTTON_RECTS[frameIndex];
			break;
		case 0:
			// While not paused, adds frameCount%4 so the frame cycles through four cells. Paused
			// with index 5, the rect is x=16, y=16 on a sheet four 16 px cells wide.
			if (!GameEngine.paused) {
				frameIndex += GameEngine.frameCount%4;
			}
			rect = new byte[] {(byte)((frameIndex%4)*16),(byte)((frameIndex/4)*16),16,16};
			break;
		case 36:
			rect = SpriteLayout.GRIP_RECTS[frameIndex];
			break;
		case 86:
			rect = SpriteLayout.TRAY_RECTS[frameIndex];
			break;
		case 44:
			rect = SpriteLayout.GLYPH_RECTS[frameIndex];
			break;
		}
		return rect;
	}

	/**
	 * Queues the HUD panel and its fields at layer 110, each shifted by offsetX/offsetY so the HUD
	 * moves with the view. In challenge mode, world and level are shown as 0, and the lives count
	 * is clamped at 0.
	 */
	public static void drawHud () {
		int x = hudX+offsetX;
		int y = hudY+offsetY;
		DrawQueue.addSprite(55, x+0,y+0,20,(byte)0, 110);
		drawNumber((byte)1,score,x+hudLayout[0][0],y+hudLayout[0][1],24,110);
		drawClock(x+hudLayout[1][0],y+hudLayout[1][1],110);
		drawNumber((byte)2,GameEngine.gameMode==GameEngine.MODE_CHALLENGE?0:worldNo+1,x+hudLayout[2][0],y+hudLayout[2][1],20,110);
		drawNumber((byte)2,GameEngine.gameMode==GameEngine.MODE_CHALLENGE?0:levelNo+1,x+hudLayout[3][0],y+hudLayout[3][1],20,110);
		DrawQueue.addSpriteRegion(83,x+hudLayout[4][0],y+hudLayout[4][1],GameEngine.player.kind*14,0,14,15,20, (byte)0, 110);
		drawNumber((byte)1,Math.max(0, PlayerUnit.lives),x+hudLayout[4][0]+15,y+hudLayout[4][1]+4,20,110);
	}

	/**
	 * Draws three digits as m:ss, counting one second per ten frames. In state 103, z/10 is shown
	 * instead, and in challenge mode elapsed time counts up.
	 */
	public static void drawClock (int x, int y, int z) {
		// Cell 10 of the digit strip stays in all three positions when no time is left outside the
		// two special modes, because the digit split below runs only for a positive count.
		int[] digits = {10, 10, 10};
		int seconds = Math.max(timeBonus-GameEngine.frameCount/10, 0);
		if (BrickBreakerCanvas.currentState==103) {
			seconds = z/10;
			digits = new int[] {0, 0, 0};
		} else if (GameEngine.gameMode==GameEngine.MODE_CHALLENGE) {
			seconds = GameEngine.frameCount/10;
			digits = new int[] {0, 0, 0};
		}
		// Capped at 599 (9:59) because only one minute digit exists. Example: 125 s gives digits
		// 2, 0, 5.
		int shown = Math.min(seconds, 599);
		if (shown>0) {
			digits[0] = shown/60;
			int rest = shown%60;
			digits[1] = rest/10;
			digits[2] = rest%10;
		}
		// Digit i sits at x+7*i+gaps[i], i.e. 0, 13 and 22, leaving room for the colon drawn at
		// x+9.
		byte[] gaps = {0, 6, 8};
		for (int i=0;i<3;i++) {
			DrawQueue.addSpriteRegion(67, x+gaps[i]+7*i, y, 7*digits[i], 0, 7, 10, 20, (byte)0, z);
		}
		DrawQueue.addSpriteRegion(67, x+9, y+2, 77, 0, 2, 6, 20, (byte)0, z);
	}

	// draws the digits from right to left, starting at x
	public static void drawNumber (byte type, int value, int x, int y, int anchor, int z) {
		byte[] groups = {70, 68, 69, 67};
		byte[] sizes = {12, 12, 6, 9, 5, 8, 7, 10};
		byte[] gaps = {0, 0, 0, 3};
		int rest = value;
		int n = 0;
		// do-while so a value of 0 still draws one "0" digit.
		do {
			int digit = rest%10;
			byte[] rect;
			if (type==1) {
				rect = SpriteLayout.DIGIT_RECTS[digit];
			} else {
				// sizes holds a (width, height) pair per type, so type 2 uses 6x9 cells. Value 37
				// puts "7" at x and "3" at x-6, since each digit steps left by width plus
				// gaps[type].
				rect = new byte[] {(byte)(sizes[type*2+0]*digit), 0, sizes[type*2+0], sizes[type*2+1]};
			}
			DrawQueue.addRegionSprite(groups[type], x-n*(sizes[type*2+0]+gaps[type]), y, rect, anchor, (byte)0, z);
			n++;
			rest /= 10;
		} while (rest>0);
	}

	/**
	 * Draws two copies of the background centred at x=120 and anchored at maxY, the second with
	 * flip flag 1. It then stacks wall cells upward at x=0 and x=240 until a cell would reach minY
	 * or 50 cells are drawn.
	 */
	public static void drawBackground (int minY, int maxY, int imageId, int frame) {
		int x;
		for (int i=0;i<2;i++) {
			DrawQueue.addSprite(imageId,120,maxY,i==0?40:36,i==0?(byte)0:(byte)1, 5);
		}
		for (int j=0;j<2;j++) {
			x = j==0?0:240;
			for (int c=0;c<50;c++) {
				int y = maxY-cellH*c;
				if (y<=minY) {
					break;
				}
				DrawQueue.addSpriteRegion(11, x+offsetX, y+offsetY, frame*cellW, 0, cellW, cellH, j==0?36:40, (byte)0, 110);
			}
		}
	}

	public static void reserved (int i, int temp) {
	}

	/**
	 * -1 when no multiplier is running; clearTile sets it to 0 and update counts it up to 300
	 * before resetting it to -1.
	 */
	public static int multiplierTimer;

	public static int scoreMultiplier;

	private static final short[] buttonPos = new short[]{
		120, 
		160, 
	};

	/**
	 * Outlines the cursor footprint. The tens digit of pieceSize gives the width in blocks and the
	 * ones digit the height in rows, so 24 is 32x32 px. Colour priority follows the mode flags:
	 * cancelling, moving (fixed 32x32 box at the anchor), selecting (blinking), dragging, placing,
	 * then the default.
	 */
	private void drawCursor (){
		int posX;
		int posY;
		int w;
		int h;
		posX = originX + blockPx*(cursorTile%cols);
		posY = originY + rowHeight*(cursorTile/cols);
		int color;
		color = 0xffff00;
		w = blockPx*(pieceSize/10);
		h = rowHeight*(pieceSize%10);
		if (cancelling) {
			color = palette[0];
		} else if (moving) {
			color = palette[1];
			posX = anchorX;
			posY = anchorY;
			w = 32;
			h = 32;
		} else if (selecting) {
			// blinkTimer advances only while an even number of linked tiles is placed; it switches
			// colour every 10 ticks.
			if (placedCount%2==0) {
				blinkTimer++;
			}
			if (blinkTimer%20<10) {
				color = palette[7];
			} else {
				color = palette[8];
			}
		} else if (dragging) {
			color = palette[2];
		} else if (placing) {
			color = palette[3];
		} else {
			color = palette[4];
		}
		DrawQueue.addFilledShape((byte)1,posX,posY,w,h, false, 20, color, 50);
	}

	private static int anchorX;

	private static int anchorY;

	public static final byte tileSize = 8;

	/**
	 * Eight ints per path row: pixel x,y pairs relative to originX/originY for up to four pieces.
	 */
	public static int[] pieceXY;

	private static final byte rowCount = 2;

	/**
	 * Draws a grey 32x32 box with a black border at the anchor, then the selected kind's sprite
	 * offset by kind so it sits inside the box.
	 */
	private void drawSelection (){
		DrawQueue.addFilledShape((byte)1,anchorX,anchorY,32,32, true, 20, 0xaaaaaa, 20);
		DrawQueue.addFilledShape((byte)1,anchorX,anchorY,32,32, false, 20, 0x000000, 20);
		int x=0,  y=0;
		int kind = selectedKind;
		switch (kind) {
		case 19:
			x = anchorX;
			y = anchorY+32;
			break;
		case 20:
			x = anchorX+8;
			y = anchorY+32-4;
			break;
		case 18:
			x = anchorX+4;
			y = anchorY+32-4;
			break;
		default:
			if (tileInfo[kind*3+1]==18&&tileInfo[kind*3+0]<10) {
				x = anchorX+8;
				y = anchorY+16+4;
			} else {
				x = anchorX+8;
				y = anchorY+16+8;
			}
			break;
		}		
		drawTileSprite(x,y,selectedKind,tileInfo[kind*3+0],(byte)20);
	}

	/**
	 * Puts every piece of a path row back on its own cell's pixel position, resets that cell to
	 * state 0 with its base frame, and spawns an effect on each. A row whose direction is negative
	 * is left alone.
	 */
	private void resetPieceRow (int row) {
		if (pathData[row*9+8]>=0) {
			for (int i=0;i<4;i++) {
				int k = pathData[row*9+2+i];
				if (k<0) {
					continue;
				}
				int px = blockPx*(k%cols);
				int py = rowHeight*(k/cols);
				pieceXY[8*row+2*i+0] = px;
				pieceXY[8*row+2*i+1] = py;
				int frame = tileInfo[tiles[k]*3+0];
				tileState[k*3+0] = 0;
				tileState[k*3+1] = (byte)frame;
				tileState[k*3+2] = 0;
				GameEngine.spawnEffect(false, 0, originX+px+8, originY+py+8, 45,-1);
			}
		}
	}

	/**
	 * Finds the path row containing the anchor of cell i. If the row is already hidden it returns;
	 * otherwise it hides the row, restarts its timer and resets each piece cell's state.
	 */
	private void hidePieceRow (int i) {
		int k = anchorOf(i);
		int row = -1;
		for (int j=0;j<3;j++) {
			for (int c=0;c<4;c++) {
				if (k==pathData[j*9+2+c]) {
					row = j;
					if (pathData[j*9+6]==stateHidden) {
						return;
					} else {
						break;
					}
				}
			}
		}
		pathData[row*9+6] = stateHidden;
		pathData[row*9+7] = 0;

		for (int c=0;c<4;c++) {
			int piece = pathData[row*9+2+c];
			if (piece<0) {
				continue;
			}
			byte frame = tileInfo[tiles[piece]*3+0];

			tileState[piece*3+0] = 0;
			tileState[piece*3+1] = frame;
			tileState[piece*3+2] = 0;
			int px = pieceXY[8*row+2*c+0];
			int py = pieceXY[8*row+2*c+1];
			GameEngine.spawnEffect(false, 0, px+8, py+8, 47,-1);
		}
	}

	public static final byte kindPipeA = 11;

	public static final byte kindPipeB = 12;

	public static final byte kindFlag = 23;

	public static final byte kindEnd = 24;

	/**
	 * Advances each active path row once. A hidden row counts its timer on even frames only, so
	 * pieceDelay 80 means 160 frames before resetPieceRow brings it back. An idle row moves each
	 * piece 2 px around the rectangle between its start and end cells.
	 */
	private void updatePieces (){
		for (int row=0;row<3;row++) {
			int dir = pathData[row*9+8];
			if (dir<0) {
				continue;
			}
			int state = pathData[row*9+6];
			int timer = pathData[row*9+7];
			switch (state) {
			case stateHidden:
				if (GameEngine.frameCount%2!=0) {
					break;
				}
				timer++;
				if (timer>=pieceDelay) {
					state = stateIdle;
					resetPieceRow(row);
				}
				pathData[row*9+6] = (short)state;
				pathData[row*9+7] = (short)timer;
				break;
			case stateIdle:
				int startK = pathData[row*9+0];
				int startX = GameMap.blockPx*(startK%cols);
				int startY = GameMap.rowHeight*(startK/cols);
				int endK = pathData[row*9+1];
				int endX = GameMap.blockPx*(endK%cols);
				int endY = GameMap.rowHeight*(endK/cols);
				for (int c=0;c<4;c++) {
					if (pathData[row*9+2+c]<0) {
						continue;
					}
					int x = pieceXY[8*row+2*c+0];
					int y = pieceXY[8*row+2*c+1];
					// Corners are tested first because a corner lies on two edges. With dir 1,
					// pieces go right along the top, down the right side, left along the bottom
					// and up the left side; dir 0 reverses this.
					if (x==startX&&y==startY&&dir==1) {
						x = startX+2;
					} else if (x==endX&&y==endY&&dir==1) {
						x = endX-2;
					} else if (x==startX&&y==endY&&dir==0) {
						x = startX+2;
					} else if (x==endX&&y==startY&&dir==0) {
						x = endX-2;		
					} else {
						if (x==startX) {
							y+=2*(dir==0?1:-1);
						} else if (x==endX) {
							y-=2*(dir==0?1:-1);
						} else if (y==startY) {
							x-=2*(dir==0?1:-1);
						} else if (y==endY) {
							x+=2*(dir==0?1:-1);
						}
						// Cell corners are multiples of 16 and 8 px, so 2 px steps land exactly on
						// them; the clamp keeps a piece inside the rectangle.
						x = Math.min(Math.max(x, startX), endX);
						y = Math.min(Math.max(y, startY), endY);
					}
					pieceXY[8*row+2*c+0] = x;
					pieceXY[8*row+2*c+1] = y;
				}
				break;
			}
		}
	}

	/**
	 * Draws the pieces of idle path rows at their moving positions, 16 px lower, using each piece
	 * cell's kind and current frame.
	 */
	private void drawPieceLabels (){
		for (int row=0;row<3;row++) {
			int dir = pathData[row*9+8];
			if (dir<0) {
				continue;
			}
			int state = pathData[row*9+6];
			switch (state) {
			case stateIdle:
				for (int i=0;i<4;i++) {
					int k = pathData[row*9+2+i];
					if (k<0) {
						continue;
					}
					drawTileSprite(originX+pieceXY[8*row+2*i+0], originY+pieceXY[8*row+2*i+1]+16, tiles[k], tileState[k*3+1],(byte) 20);
				}
				break;
			}
		}
	}

	/**
	 * Writes a tile of the given kind at anchor k, or returns if k is already occupied; only the
	 * anchor cell is checked. size 12 (one wide, two high) puts kind at k and -51 at k+cols, and
	 * adds w*h to remaining.
	 */
	protected void placeTile (int size, int k, int kind) {
		if (tiles[k]!=noTile) {
			return;
		}
		int frame = tileInfo[kind*3+0];
		// While placing and dragging, the tile is hidden and tagged with the current group stage
		// groupCount*40, which replaceTiles and findTile later match.
		if (placing&&dragging) {
			tileState[k*3+0] = stateHidden;
			tileState[k*3+1] = (byte)(kind==6?40+frame:frame);
			tileState[k*3+2] = (byte)(GameMap.groupCount*40+0);
		} else {
			switch (kind) {
			case 11:
			case 12:
				tileState[k*3+0] = blinkTimer%20<10?stateIdle:stateHidden;
				tileState[k*3+1] = (byte)frame;
				tileState[k*3+2] = 0;
				// Kinds 11/12 are recorded in spawnList so consecutive entries form a linked pair;
				// their starting state follows blinkTimer.
				spawnList[placedCount++] = (short) k;
				break;
			case 13:
			case 14:
				tileState[k*3+0] = stateHidden;
				tileState[k*3+1] = (byte)frame;
				tileState[k*3+2] = 0;
				break;
			case 17:
			case 18:
				tileState[k*3+0] = 0;
				tileState[k*3+1] = (byte)frame;
				tileState[k*3+2] = (byte)(GameMap.groupCount*40+0);
				break;
			default:
				tileState[k*3+0] = 0;
				tileState[k*3+1] = (byte)frame;
				tileState[k*3+2] = 0;
			}
		}
		int w = size/10;
		int h = size%10;
		remaining += w*h;
		for (int i=0;i<h;i++) {
			for (int j=0;j<w;j++) {
				int m = k+i*cols+j;
				if (i==0&&j==0) {
					tiles[k] = (byte)kind;
				} else {
					tiles[m] = (byte)(offsetCode-(10*j+i));
				}
			}
		}
	}

	/**
	 * Runs animateTile on every anchor cell, passing its pixel position from the given origin.
	 */
	private void animateTiles (int ox,int oy) {

		for (int i=0;i<tiles.length;i++) {
			if (tiles[i]>-1) {
				int posX = ox + blockPx*(i%cols);
				int posY = oy + rowHeight*(i/cols);
				animateTile(i, posX, posY);
			}
		}
	}
	
	/**
	 * Queues every anchor cell's sprite. force also draws outlines and includes tiles that are
	 * normally skipped.
	 */
	protected void drawTiles (int x,int y,boolean force,byte priority) {
		int mw = blockPx;
		int mh = rowHeight;
		// During the intro each call lowers introCountdown, and introDone is set once it goes
		// below zero. With countdown 10, the map is raised by 150 px and each cell by a further
		// 700/(1+row), so row 0 starts highest.
		if (!introDone) {
			introCountdown--;
			if (introCountdown<0) {
				introDone = true;
				introCountdown = 0;
			}
			y -= introCountdown*introCountdown*3/2;
		}
		for (int i=0;i<tiles.length;i++) {
			if (tiles[i]>-1) {
				int posX = x + mw*(i%cols);
				int posY = y + mh*(i/cols);
				if (!introDone) {
					posY -= introCountdown*introCountdown*7/(1+i/cols);
				}
				int tex = tileInfo[tiles[i]*3+1];
				int action = tileInfo[tiles[i]*3+2];
				int state = tileState[i*3+0];
				int frame = tileState[i*3+1];
				int stage = tileState[i*3+2];
				switch (tex) {
				case 18:
					if (force&&action<=6&&state!=stateIdle&&(cursorTile!=i||!placing)) {
						int colorIndex = stage/40-1+5;
						DrawQueue.addFilledShape((byte)1,posX,posY, mw,mh, false, 20, palette[colorIndex], 45);
					}
					if (action>=7) {
						posY += 16;
					} else {
						posY += 8;
					} 
					break;
				case 11:
					// Cells past totalTiles are the extra row loadMap appends; they are placed
					// every 2*cellW starting at cellW, so extra cell 2 sits at 5*cellW.
					int extraCol = i-totalTiles;
					posX =cellW+2*cellW*extraCol;
					break;
				case 1:
				case 44:
					posY += 16;
					break;
				case 86:
					if (force&&cursorTile!=i) {
						int colorIndex = stage/40-1+5;
						DrawQueue.addFilledShape((byte)1,posX,posY, 16,16, false, 20, palette[colorIndex], 45);
					}
					posY += 16;
					break;
				case 85:
					posY += 32;
					break;
				case 88:
					if (force&&cursorTile!=i) {
						int colorIndex = stage/40-1+5;
						DrawQueue.addFilledShape((byte)1,posX,posY,32,32, false, 20, palette[colorIndex], 45);
					}
					posX += 4;
					posY += 28;
					break;
				case 36:
					posX += 2;
					posY += 32;
					break;
				case 0:
					if (force) {
						DrawQueue.addFilledShape((byte)1,posX,posY, 16,16, false, 20, palette[state==stateIdle?7:8], 45);
					}
					posY += 16;
					break;
				case 39:
					posX += 8;
					posY += 24;
					break;
				}
				// Hidden tiles, and group-44 tiles when a path exists (drawPieceLabels draws
				// those), are drawn only when force is set.
				if (state ==stateHidden||(hasPath&&tex==44)) {
					if (!force) {
						continue;
					}
				}
				drawTileSprite(posX,posY,tiles[i],frame,priority);
			}
		}
	}
	
	/**
	 * Chooses the drawing call by the kind's sprite group. Group 11 ignores posY and draws two
	 * half-height wall cells at offsetY+320. Group 85 applies per-frame shifts that expect
	 * spriteIndex 0..5.
	 */
	protected void drawTileSprite (int posX, int posY, int kind, int spriteIndex,byte priority) {
		byte spriteGroup = tileInfo[kind*3+1];
		switch (spriteGroup) {
		case 11:
			for (int i=0;i<2;i++) {
				DrawQueue.addSpriteRegion(11, posX+offsetX+i*cellW, offsetY+320, wallFrame*cellW, cellH/2, cellW, cellH/2, 36, (byte)0,110);
			}
			break;
		case 88:
			DrawQueue.addRegionSprite(spriteGroup, posX, posY, SpriteLayout.SLOT_RECTS[spriteIndex], 36, (byte)0,priority);
			break;
		case 85:
			byte[] shiftX = new byte[] {-4,-2,-2,-1,-1,0};
			byte[] shiftY = new byte[] {-3,-1,-1,0,0,1};
			SpriteLayout.drawSymbol(posX-shiftX[spriteIndex], posY+shiftY[spriteIndex], spriteIndex, priority);
			break;
		case 1:
			SpriteLayout.drawButton(posX,posY,spriteIndex,(byte) 0,priority);
			break;
		default:
			byte[] frame = spriteBytes(spriteIndex, spriteGroup);
			DrawQueue.addRegionSprite(spriteGroup, posX, posY, frame, 36, (byte)0, priority);
			break;
		}
	}

	/**
	 * visibleCols is (240-2*cellW)/cellW/2+1, for example 7 with cellW 16. World 0, level 4 opens
	 * /mapData/Tmap0105.dat, with the level number padded to two digits.
	 */
	private void loadMap (int world, int level) {
		visibleCols = (240-cellW*2)/cellW/2+1;
		int n = level+1;
		String suffix = ""+(world+1)+(n<10?"0"+n:""+n);
		try {
			InputStream in = "".getClass().getResourceAsStream("/mapData/Tmap0"+suffix+".dat");
			DataInputStream dis = new DataInputStream(in);
			// Uses the cols and rows already set by initLevel.
			totalTiles = cols*rows;
			tiles = new byte[totalTiles+1*visibleCols];
			tileState = new byte[(totalTiles+1*visibleCols)*3];

			// The cells after totalTiles are filled with hidden kind-21 tiles before the file is
			// read, because the file covers only the first totalTiles cells.
			for (int i=0;i<1*visibleCols;i++) {
				byte frame = tileInfo[21*3+0];
				tiles[totalTiles+i] = 21;
				tileState[(totalTiles+i)*3+0] = stateHidden;
				tileState[(totalTiles+i)*3+1] = frame;
				tileState[(totalTiles+i)*3+2] = 0;
			}

			// File layout: three state bytes per cell, one kind byte per cell, a path flag with 27
			// shorts, then an optional bonus block.
			dis.readFully(tileState, 0, totalTiles*3);
			dis.readFully(tiles, 0, totalTiles);

			hasPath = dis.readBoolean();
			if (hasPath) {
				pathData = new short[27];
				for (int i=0;i<pathData.length;i++) {
					pathData[i] = dis.readShort();
				}
				pieceXY = new int[24];
			}
			// The bonus block has its own try, so a file ending after the path data leaves
			// hasBonus false while keeping the rest.
			try {
				hasBonus = dis.readBoolean();
				if (hasBonus) {
					bonusCount = dis.readByte();
					bonusData = new byte[bonusCount*2];
					dis.readFully(bonusData);
				}
			} catch (IOException e) {
				hasBonus = false;
				e.printStackTrace();
			}
			
			in.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("read file error:"+suffix);
		}
		// The bonus is kept only for world index 1, levels other than 0 and 2.
		if (world!=1||(world==1&&(level==0||level==2))) {
			hasBonus = false;
		}
	}

	final byte bonusBase = 40;

	static byte[] bonusData;

	static byte bonusCount;

	static boolean hasBonus;

	/**
	 * Returns a size code, tens digit = width and ones digit = height in cells. Default 12, 24 for
	 * 18 and 19, and 23 or 13 for 20 depending on pause. Kind 21 and group-18 kinds with base
	 * frame below 8 are 11, which with tileInfo covers kinds 0..6.
	 */
	public int sizeOfKind (int kind) {
		int size = 12;
		switch (kind) {
		case 18:
			size = 24;
			break;
		case 19:
			size = 24;
			break;
		case 20:
			if (GameEngine.paused) {
				size = 23;
			} else {
				size = 13;
			}
			break;
		default:
			if (kind==21||(tileInfo[kind*3+1]==18&&tileInfo[kind*3+0]<8)) {
				size = 11;
			}
			break;
		}
		return size;
	}

	// cells covered by a larger tile hold -50 minus their offset from the tile's top-left cell
	public int anchorOf (int i) {
		int k = i;
		// Java % and / keep the sign: -60 gives offset -10, depth 0, width -1, so k=i-1. -61 gives
		// depth -1, width -1, so k=i-cols-1.
		if (tiles[i]<-1) {
			int offset = tiles[i]-offsetCode;
			int depth = offset%10;
			int width = offset/10;
			k = i+depth*cols+width;
		}
		return k;
	}

	/**
	 * With adjacentOnly, checks only i+offset. It returns that cell if it is empty, or if it is a
	 * hidden anchor of the current group (stage groupCount*40); otherwise it returns -1. Without
	 * it, steps by offset from i+offset until leaving the array and returns the first cell where
	 * isFreeArea passes for pieceSize. Steps of ±1 run across row ends.
	 */
	protected int findTile (boolean adjacentOnly, int i, int offset) {
		int groupStage=0;
		groupStage += groupCount*40;
		if (adjacentOnly) {
			if (i+offset>=0&&i+offset<tiles.length&&tiles[i+offset]>=-1) {
				int k = i+offset;
				if (tiles[k]==noTile) {
					return k;
				}
				if (tileState[k*3+2]!=groupStage||tileState[k*3+0]!=stateHidden) {
					k = -1;
					return k;
				}
				return k;
			} else {
				return -1;
			}
		} else {
			for (int c = i+offset;c>=0&&c<tiles.length;c+=offset) {
				if (isFreeArea(c)) {
					return c;
				}
			}
			return -1;
		}
	}

	/**
	 * True when the whole pieceSize footprint starting at i lies inside tiles and is empty; a
	 * two-wide piece is refused in the last column so it cannot wrap to the next row.
	 */
	protected boolean isFreeArea (int i) {
		if (i%cols==cols-1) {
			if (pieceSize/10 ==2) {
				return false;	
			}
		}
		for (int dy=0;dy<pieceSize%10;dy++) {
			for (int dx=0;dx<pieceSize/10;dx++) {
				int k = i+dy*cols+dx;
				if (k>=tiles.length) {
					return false;
				}
				if (tiles[k]!=noTile) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Nine shorts per path row, three rows: [0] start cell, [1] end cell, [2..5] piece cells
	 * (negative = none), [6] state, [7] timer, [8] direction (negative = row unused).
	 */
	public static short[] pathData;

	/**
	 * Starts at 10 in initLevel; drawTiles counts it down to end the drop-in intro.
	 */
	public static byte introCountdown;

	public boolean hasPath;

	public static boolean sinkDone;

	/**
	 * -1 while updateSink waits for the bottom rows to clear, then 0..4 as the map lowers.
	 */
	public static byte sinkStep;

	/**
	 * Applies one confirm press according to the cursor mode flags.
	 */
	private void handleSelect (){
		if (cancelling) {
			for (int i=0;i<spawnList.length;i++) {
				if (cursorTile==spawnList[i]) {
					// Entries pair up as (0,1), (2,3), (4,5), so index 3 finds partner 2 and index
					// 2 finds 3. Removing a pair shifts later pairs down and lowers placedCount by
					// 2.
					int other = i/2*2+(1-i%2);
					clearTile(spawnList[other], true);
					placedCount-=2;
					System.arraycopy(spawnList, i/2*2+2, spawnList, i/2*2, spawnList.length-i/2*2-2);
					break;
				}
			}
			clearTile(cursorTile, true);
			cursorTile = lastTile;
			pieceSize = 11;
			return;
		}
		// Places the tile, then moves the cursor to the next matching cell to the right, or
		// failing that to the left. After an even number of placements the pair is complete and
		// the mode switches to moving.
		if (!moving&&selecting) {
			placeTile(pieceSize, cursorTile, selectedKind);
			int targetK = findTile(dragging,cursorTile,1);
			if (targetK==-1) {
				targetK = findTile(dragging,cursorTile,-1);
			}
			cursorTile = targetK;
			if (placedCount%2==0) {
				selecting = false;
				moving = true;
			}
		} else if (!moving&&placing) {
			// The first press on an empty cell starts a drag; the next press ends the placing
			// step.
			if (!dragging) {
				if (tiles[cursorTile]==noTile) {
					dragging = true;
					placeTile(pieceSize, cursorTile, selectedKind);
				}
			} else {
				selectedKind = 0;
				dragging = false;
				placing = false;
				moving = true;
			}
		} else if (!(moving||placing)) {
			placeTile(pieceSize, cursorTile, selectedKind);
			// Kinds 17 and 18 enter placing mode and remember the cell in lastTile for a later
			// cancel.
			if (selectedKind==17||selectedKind==18) {
				placing = true;
				lastTile = cursorTile;
			}
		}
	}

	/**
	 * Advances the score multiplier timer (300 updates), moves path pieces once the intro is over,
	 * and runs the per-tile animation pass.
	 */
	public void update () {
		if (multiplierTimer!=-1) {
			multiplierTimer++;
			if (multiplierTimer>=300) {
				multiplierTimer=-1;
			}
		}
		if (hasPath&&introDone) {
			updatePieces();
		}
		animateTiles(originX, originY);
	}

	/**
	 * Applies one hit to cell i. It copies the three state bytes, changes them by kind and writes
	 * them back at the end; branches that return skip that write-back.
	 */
	public void updateTile (int i,boolean directHit, int px, int py, int tileW, int tileH,boolean fireball) {
		byte state = tileState[i*3+0];
		byte frame = tileState[i*3+1];
		byte stage = tileState[i*3+2];
		byte kind = tiles[i];
		switch (kind) {
		case 0:
		case 1:
			// Kinds 0 and 1 break on any hit and call spawnAt at the tile centre.
			GameEngine.spawnEffect(false, 0, px+tileW/2,py+tileH/2, spriteIds[kind],-1);
			clearTile(i, false);
			game.spawnAt(px+tileW/2, py+tileH/2);
			return;
		case 2:
		case 3:
		case 4:
		case 5:
			// Kinds 2..5: a normal hit on an idle tile starts its wobble, and a later direct or
			// fireball hit breaks it.
			if (!fireball&&state==stateIdle) {
				state = 1;
				stage = 0;
			} else if ((directHit||fireball)) {
				GameEngine.spawnEffect(false, 0, px+tileW/2,py+tileH/2, spriteIds[kind],-1);
				clearTile(i, false);
				game.spawnAt(px+tileW/2, py+tileH/2);
			}
			break;
		case 6:
			if (state==stateIdle) {
				state = 1;
			}
			break;
		case 7:
		case 8:
		case 9:
			// Tall kinds 7, 8 and 9 split into two stacked one-cell tiles of kinds 4, 1 and 2
			// respectively on their second hit. kindPipeA is passed as the size code 11, meaning
			// one cell wide and one high.
			int next = (new byte[] {4, 1, 2})[kind-7];
			if (fireball) {
				clearTile(i,false);
				for (int j=0;j<2;j++) {
					GameEngine.spawnEffect(false, 0, px+tileW/2, py+tileH/4+tileH/2*j, spriteIds[next],-1);
				}
				break;
			} else if (state==stateIdle) {
				state = 1;
			} else if (state==1) {
				clearTile(i, false);
				for (int j=0;j<2;j++) {
					placeTile(kindPipeA, i+j*cols, next);
				}
				return;
			}
			break;
		case 10:
			if (!fireball&&state==stateIdle) {
				state = 1;
				frame++;
			} else if (fireball||state==1) {
				clearTile(i, false);
				int x = px+tileW/2;
				int y = py+tileH/2;
				// Kind 10 releases a falling item at the tile centre as {x, y, 15, 0}.
				GameEngine.fallingItems.addElement(new int[] {x,y,15,0});
				return;
			}
			break;
		// Kinds 13/14 react only when idle; stage counts hits. Kind 13 scores (stage+1)*100, so
		// 100, then 200. Kind 14 adds one Bullet when no enemies are left and a path exists.
		case 13:
		case 14:
			if (state==stateIdle) {
				switch (kind) {
				case 13:
					addScore((stage+1)*scoreStep);
					break;
				case 14:
					if (game.enemies.size()==0&&hasPath) {
						Bullet bullet = new Bullet(game);
						bullet.init((byte)0,px-6, py+24, GameEngine.enemyKinds[worldNo],GameEngine.frameCount%3==0);
						bullet.delay = 10;
						game.enemies.addElement(bullet);
					}
					break;
				}
				state = 1;
				stage++;
				GameEngine.spawnEffect(false, 0, px+tileW/2, py+tileH/2, 46, GameEngine.duelActive?2:0);
			}
			break;
		case 15:
			clearTile(i, false);
			GameEngine.spawnEffect(false, 0, px+tileW/2,py+tileH/2, 2,-1);
			break;
		case 16:
			clearTile(i, false);
			GameEngine.spawnEffect(false, 0, px+tileW/2,py+tileH/2, 3,-1);
			break;
		// Kind 17 toggles its group: the first hit sets linked blocks to frame 6, which
		// animateTile's state-2 branch grows in; the next sets frame 40, which shrinks them away.
		case 17:
			if (state==stateIdle) {
				state = 1;
				frame = 0;
				replaceTiles(stage, (byte)-128, stateHidden, (byte)6, (byte)-128);
				GameEngine.spawnEffect(true, 0, px+tileW/2,py+tileH, 86,2);
			} else if (state==1) {
				state = stateIdle;
				frame = 1;
				replaceTiles(stage, (byte)-128, stateHidden, (byte)40, (byte)-128);
				GameEngine.spawnEffect(false, 0, px+tileW/2,py+tileH, 86,3);
			}
			GameEngine.spawnEffect(false, 0, px+tileW/2,py+tileH/2, 87,-1);
			break;
		// Kind 18 reveals every hidden block of its group by setting their state to 0.
		case 18:
			if (state==stateIdle) {
				state = 1;
				frame = 0;
				replaceTiles(stage, (byte)-128, (byte)0, (byte)-128, (byte)-128);
			}
			break;
		case 19:
			if (state==stateIdle) {
				state = 1;
				frame = 0;
			}
			break;
		case 20:
			if (state!=1) {
				state = 1;
				frame = 0;
			}
			break;
		}
		tileState[i*3+0] = state;
		tileState[i*3+1] = frame;
		tileState[i*3+2] = stage;
	}
	
	/**
	 * Advances the per-frame animation of anchor cell i at pixel (px, py) and queues its overlays.
	 */
	public void animateTile (int i,int px, int py) {
		byte state = tileState[i*3+0];
		byte frame = tileState[i*3+1];
		byte stage = tileState[i*3+2];
		byte kind = tiles[i];
		switch (kind) {
		case 4:
		case 5:
			// Kinds 4/5 fall through into the wobble below but stop after stage 80; kinds 2/3 keep
			// wobbling. stage wraps at 100, and its parity shifts the overlay by one pixel.
			if (state==1&&stage>=80) {
				state = stateIdle;
				stage = 0;
			}
		case 2:
		case 3:
			if (state==1) {
				stage = (byte)((byte)(stage+1)%100);
				DrawQueue.addRegionSprite(18, px+4-1-stage%2, py+8-1+stage%2, SpriteLayout.BUTTON_RECTS[16+stage%2], 36, (byte)0,45);
			}
			break;
		case 6:
			if (state==1) {
				frame++;
				// After the hit frames reach 10, kind 6 goes back to idle on frame 6, or in a duel
				// is replaced by a random tile.
				if (frame>=10) {
					if (GameEngine.duelActive) {
						clearTile(i, false);
						spawnRandomTile();
					} else {
						frame = 6;
						state = stateIdle;
					}
				}
			}
			if (state==stateHidden) {
				// Insets pair up by r*2: r=0 uses (4,3), giving an 8x2 rect of the 16x8 cell; r=2
				// uses (1,1), giving 14x6. Frames 6..11 grow r from 0 to 2, and frames 40..45
				// shrink it from 2 to 0.
				byte[] insets = {4,3,3,2,1,1};
				int r = -128;
				if (frame<40) {
					r = (frame-6)/2;
					frame++;
					if (frame>=12) {
						state = stateIdle;
						frame = 6;
					}
				} else if (frame>=40&&frame<=45) {
					r = (45-frame)/2;
					frame++;
				}
				if (r!=-128) {
					DrawQueue.addSpriteRegion(18, px+8, py+4,48+insets[r*2+0],0+insets[r*2+1],16-insets[r*2+0]*2,8-insets[r*2+1]*2,3, (byte)0,45);
				}
			}
			break;
		case 7:
		case 8:
		case 9:
			if (state == 1) {
				stage = (byte)((byte)(stage+1)%100);
				DrawQueue.addRegionSprite(18, px+4-1-stage%2, py+16-5+stage%2, SpriteLayout.BUTTON_RECTS[16+stage%2], 36, (byte)0,45);
			}
			break;
		case 12:
		case 11:
			// Kinds 11/12 stay idle for 30 updates and hidden for 60, on a repeating cycle.
			stage++;
			if (state==stateHidden&&stage>=60) {
				state = stateIdle;
				stage = 0;
			} else if ((state==stateIdle&&stage>=30)){
				state = stateHidden;
				stage = 0;
			}
			// In a duel, when a hidden linked tile reaches stage 30, the tile and its spawnList
			// partner are removed and a random tile is spawned.
			if (GameEngine.duelActive&&state==stateHidden&&stage==30) {
				clearTile(i, false);
				for (int j=0;j<spawnList.length;j++) {
					if (i==spawnList[j]) {
						int other = j/2*2+(1-j%2);
						clearTile(spawnList[other], true);
						placedCount-=2;
						System.arraycopy(spawnList, j/2*2+2, spawnList, j/2*2, spawnList.length-j/2*2-2);
						break;
					}
				}
				spawnRandomTile();
			}
			// Opening and closing frames: k=stage/2 gives 0..2 for stages 0..5, and (60-stage)/2
			// gives 2..0 for stages 55..59.
			if (introDone&&state==stateHidden&&(stage<6||stage>=55)) {
				int k = stage/2;
				if (stage>=55) {
					k = (60-stage)/2;
				}
				byte[] widths = new byte[] {6,5,3};
				for (int c=0;c<2;c++) {
					DrawQueue.addSpriteRegion(0, px+8, py, (k+0)%4*16,(k+0)/4*16,widths[k],16,c==0?24:20, (byte)(c==0?0:1), 45);
				}
			}
			break;
		case 14:
		case 13:
			// Without a path, hidden kind 13/14 tiles become idle at once.
			if (!hasPath&&state==stateHidden) {
				state = stateIdle;
				break;
			}
			if (state==1) {
				frame++;
				byte baseFrame = tileInfo[kind*3+0];
				if (frame>=baseFrame+3) {
					frame = baseFrame;
					if (stage==1&&GameEngine.duelActive) {
						clearTile(i, false);
						spawnRandomTile();
						break;
					}
					// On the third hit's last frame, the tile is removed if there is no path.
					// Otherwise its state is saved with stage 0 and its path row is hidden,
					// returning so the stored stage is not overwritten.
					if (stage==3) {
						if (!hasPath) {
							clearTile(i, false);
							break;
						}
						tileState[i*3+0] = state;
						tileState[i*3+1] = frame;
						tileState[i*3+2] = 0;
						hidePieceRow(i);
						return;
					}
					state = stateIdle;
				}
			} 
			break;
		case 16:
		case 15:
			// Advances one frame every other update through three frames from the base frame.
			frame += GameEngine.frameCount%2;
			if (frame>=3+tileInfo[kind*3+0]) {
				frame = tileInfo[kind*3+0];
			}
			break;
		case 18:
			if (state==1) {
				clearTile(i, false);
			}
			break;
		case 19:
			if (state==1) {
				frame++;
				if (frame>=6) {
					frame = 0;
					state = stateIdle;
					if (GameEngine.duelActive) {
						clearTile(i, false);
						spawnRandomTile();
					}
				}
			}
			break;
		case 20:
			if (state==1) {
				frame++;
				if (frame>=8) {
					clearTile(i, false);
				}
			}
			break;
		}
		// Skips the write-back when the tile was cleared above, so the cell keeps the -1 values
		// clearTile set.
		if (tiles[i]!=noTile) {
			tileState[i*3+0] = state;
			tileState[i*3+1] = frame;
			tileState[i*3+2] = stage;
		}
	}

	/**
	 * Runs one animateTile pass over the map; it queues only the overlays that pass produces.
	 */
	public void drawAll () {
		animateTiles(originX, originY);
	}

	/**
	 * Queues path pieces after the tiles so they are drawn over them.
	 */
	public void renderWithPieces(){
		render();
		if (hasPath&&introDone) {
			drawPieceLabels();
		}
	}

	/**
	 * True when no anchor cell has action 0..5, 7..9 or 10; kind 6 and kinds 11 and above do not
	 * keep the level open.
	 */
	public boolean isClear () {
		if (GameEngine.frameCount>=tickLimit) {
		}
		for (int i=0;i<tiles.length;i++) {
			if (tiles[i]>-1) {
				byte action = tileInfo[tiles[i]*3+2];
				if (action>=0&&action<=5||action>=7&&action<=9||action==10) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Tiles are not drawn while a duel banner is visible.
	 */
	public void render (){
		drawBackground(0, 320, bgType, wallFrame);
		drawHud();
		if (!GameEngine.duelActive||!GameEngine.bannerVisible) {
			drawTiles(originX, originY, false, (byte)20);
		}
	}

	public int originX;

	public int originY;

	public static void addScore (int k) {
		score = Math.min(score+k, 999999);
	}

	public static final byte dropLimit = 90;

	/**
	 * Moves the cursor one step and returns the anchor of the cell it lands on. If the last step
	 * landed on a larger tile (jumped), r first moves to that tile's edge on the side of the move,
	 * using lastTile and pieceSize, so the step leaves the tile. A step past either end of tiles
	 * returns k unchanged.
	 */
	private int moveCursor (int k,int offset) {
		int r = k;
		if (jumped) {
			int width = pieceSize/10;
			int height = pieceSize%10;
			if (offset==-1) {
				r = k%cols+lastTile/cols*cols;
			} else if (offset==1) {
				r = k%cols+lastTile/cols*cols+(width-1);
			} else if (offset==-cols) {
				r = lastTile%cols+k/cols*cols;
			} else if (offset==cols) {
				r = lastTile%cols+k/cols*cols+(height-1)*cols;
			}
		}
		jumped = false;
		int t = r+offset;
		System.out.println(cols+"  map del ..........."+tiles);
		if (r+offset<0||r+offset>tiles.length-1) {
			return k;
		}
		lastTile = t;
		pieceSize = 11;
		// Landing on an occupied cell snaps to its anchor and sets pieceSize to that tile's size,
		// so the next move starts from its edge.
		t = anchorOf(lastTile);
		if (tiles[t]!=noTile) {
			jumped = true;
			int action = tileInfo[tiles[t]*3+2];
			pieceSize = sizeOfKind(action);
		}
		return t;
	}

	/**
	 * The mode flags moving, placing, dragging, cancelling and selecting are read by drawCursor
	 * and handleSelect; handleSelect switches between them.
	 */
	static boolean moving;

	static boolean placing;

	static boolean dragging;

	static boolean cancelling;

	/**
	 * Next free slot in spawnList, kept even once a linked pair is complete.
	 */
	static int placedCount;

	/**
	 * Removes the tile at anchor k and its covered cells. Group-18 tiles that are hidden are left
	 * in place. Extra-time tiles use size 23 whatever the pause state.
	 */
	protected void clearTile (int k,boolean force) {
		short kind = tiles[k];
		if (kind == noTile) {
			return;
		}
		byte state = tileState[k*3+0];
		byte frame = tileState[k*3+1];
		byte stage = tileState[k*3+2];
		byte tex = tileInfo[kind*3+1];
		byte action = tileInfo[kind*3+2];
		int size = sizeOfKind(action);
		if (action==kindExtraTime) {
			size = 23;
		}
		if (tex==18&&state==stateHidden) {
			return;
		}
		int w = size/10;
		int h = size%10;
		remaining -= w*h;
		for (int i=0;i<h;i++) {
			for (int j=0;j<w;j++) {
				if (i==0&&j==0) {
					tiles[k] = noTile;
					tileState[k*3+0] = -1;
					tileState[k*3+1] = -1;
					tileState[k*3+2] = -1;
				} else {
					tiles[k+i*cols+j] = noTile;
				}
			}
		}
		// With force, removing a group-86/88 tile also wipes every linked block of its group,
		// since kind -1 is noTile. groupCount drops and remaining loses the number removed.
		if (force&&(tex==86||tex==88)) {
			groupCount--;
			w = replaceTiles(stage, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
			remaining -= w;
		}
		if (GameEngine.duelActive) {
			if (action<7||action>9) {
				remaining--;
			}
			if (action<7) {
				spawnRandomTile();
			}
		}
		// Scoring happens only while not paused. Actions 0..9 add kindPoints times the multiplier,
		// so action 2 under x3 gives 90. Extra time winds frameCount back 300, i.e. 30 clock
		// seconds. Actions 15/16 start an x2/x3 multiplier.
		if (!GameEngine.paused) {
			if (action<=9) {
				int multiplier = 1;
				if (multiplierTimer!=-1) {
					multiplier = scoreMultiplier;
				}
				addScore(multiplier*kindPoints[action]);
			} else if (action==kindExtraTime) {
				GameEngine.frameCount = Math.max(GameEngine.frameCount-300, 0);
			} else if (action==kindScoreX2||action==kindScoreX3){
				scoreMultiplier = action-kindScoreX2+2;
				multiplierTimer = 0;
			}
		}
	}

	// applies the given values to every linked block of the group; -128 leaves that value unchanged
	private int replaceTiles (int group, byte newKind, byte newState, byte newFrame, byte newStage) {
		// Matches anchor cells in group 18 whose stage equals group and that are either hidden
		// with action below 6, or of action 6 in any state. It returns the number matched; -128
		// itself can never be written as a new value.
		int count = 0;
		for (int i=0;i<tiles.length;i++) {
			short kind = tiles[i];
			if (kind>-1) {
				byte state = tileState[i*3+0];
				byte stage = tileState[i*3+2];
				byte tex = tileInfo[kind*3+1];
				byte action = tileInfo[kind*3+2];
				if (tex==18&&(state==stateHidden&&action<6||action==6)&&group==stage) {
					count++;
					if (newKind!=-128) {
						tiles[i] = newKind;
					}
					if (newState!=-128) {
						tileState[i*3+0] = newState;
					}
					if (newFrame!=-128) {
						tileState[i*3+1] = newFrame;
					}
					if (newStage!=-128) {
						tileState[i*3+2] = newStage;
					}
				}
			}
		}
		return count;
	}

	static boolean selecting;

	static boolean jumped;

	public boolean introDone;

	public static int blinkTimer;

	/**
	 * Outlines every cell of the playfield in white.
	 */
	private void drawGrid () {
		for (int i=0;i<rows;i++) {
			for (int j=0;j<cols;j++) {
				DrawQueue.addFilledShape((byte)1,originX+j*blockPx,originY+i*rowHeight,blockPx,rowHeight, false, 20, 0xffffff, 20);
			}
		}
	}

	/**
	 * Six cell indices forming three linked pairs (0,1), (2,3), (4,5) of kind 11/12 tiles.
	 */
	public static short[] spawnList;

	final byte initialLives = 4;

	/**
	 * Raised by placeTile (by footprint cells) and by spawnRandomTile, lowered by clearTile.
	 * spawnRandomTile adds nothing once it reaches 5.
	 */
	int remaining;

	/**
	 * Cell index of the cursor, usually an anchor returned by moveCursor; lastTile keeps the raw
	 * cell stepped onto.
	 */
	public static int cursorTile;

	public static int lastTile;

	/**
	 * Size code of the current footprint, in the same form as sizeOfKind: tens = width, ones =
	 * height.
	 */
	public static int pieceSize;

	public static int selectedKind;

	/**
	 * Finds an empty cell from which the column below is open, for spawning. Columns are tried
	 * from the middle outward, rotated by a random start of 0..3 so the search does not always
	 * begin in the centre. Rows run from rows/3 to rows-2.
	 */
	public int findSpawnSlot () {
		int midCol = cols/2;
		final int[] order = new int[] {
				midCol,
				midCol-1,
				midCol+1,
				midCol-2,
				midCol+2,
				midCol-3,
				midCol+3,
		};
		for (int row=rows/3;row<rows-1;row++) {
			int offset = Math.abs(GameEngine.random.nextInt()>>>2)%(order.length-3);
			for (int i=offset;i<order.length+offset;i++) {
				int col = order[i%order.length];
				int startK = cols*row+col;
				if (tiles[startK]!=noTile) {
					continue;
				}
				int count = 0;
				// A cell below counts as open if it is empty or belongs to a tile whose anchor
				// kind is below 6. At most one cell may fail: with 16 rows and row 10, at least 5
				// of the 6 cells must count.
				for (int belowRow=row;belowRow<rows;belowRow++) {
					int k = cols*belowRow+col;
					if (tiles[k]!=noTile) { 
						startK = anchorOf(k);
						if (tiles[startK]>=6) {
							break;
						}
					}
					count++;
				}
				if (count>=rows-1-row) {
					return cols*row+col;
				}
			}
		}
		return -1;
	}

	public GameMap (GameEngine owner) {
		game = owner;
	}

	/**
	 * Tests whether a tile's hit rectangle overlaps the target rectangle, adjusting the tile's
	 * rectangle by its sprite group first.
	 */
	public boolean checkHit (int index,byte triggerType, int triggerX, int triggerY, int triggerW, int triggerH, int targetX, int targetY, int targetW, int targetH) {
		int posX = triggerX;
		int posY = triggerY;
		int posW = triggerW;
		int posH = triggerH;
		switch (triggerType) {
		case 44:
			// A group-44 tile on a path uses its piece's moving position. If the piece is not in
			// any visible row, the rectangle is moved to -1000, -1000 so it cannot overlap.
			if (hasPath) {
				posX = -1000;
				posY = -1000;
				for (int i=0;i<3;i++) {
					int dir = pathData[i*9+8];
					int state = pathData[i*9+6];
					if (dir<0||state==stateHidden) {
						continue;
					}
					for (int j=0;j<4;j++) {
						if (pathData[i*9+2+j]==index) {
							posX = originX+pieceXY[8*i+2*j+0];
							posY = originY+pieceXY[8*i+2*j+1];
							break;
						}
					}
				}
			}
			break;
		case 85:
		case 88:
			// Groups 85/88 shrink by 4 px on each side, so 32x32 becomes 24x24.
			posX += 4;
			posY += 4;
			posW -= 8;
			posH -= 8;
			break;
		case 39:
			posX += 8;
			break;
		}
		if (DrawQueue.rectsOverlap(posX, posY, posW, posH, targetX, targetY, targetW, targetH)) {
			return true;
		}
		return false;
	}

	/**
	 * Twelve levels per world: n=26 gives world 2, level 2. n of 48 or 49 gives world 3, level 12
	 * or 13.
	 */
	public void setLevel (int n) {
		if (n!=48&&n!=49) {
			worldNo = n/12;
			levelNo = n%12;
		} else {
			worldNo = 3;
			levelNo = n-36;
		}
	}

	/**
	 * Builds an empty random board. flag gives 13 columns by 6 rows; otherwise 4 columns and
	 * screenH/8-2 rows, for example 38 rows with screenH 320. The grid is centred in the 240 px
	 * width and on screenCenterY, then two random tiles are spawned.
	 */
	public void reset(boolean flag) {
		cols = 4; rows = 6;
		if (flag) {
			cols = 13;
		} else {
			rows = screenH / 8 - 2;
		}
		totalTiles = cols * rows;
		tiles = new byte[totalTiles];
		tileState = new byte[totalTiles * 3];
		int i;
		for (i = 0; i < tiles.length; i++) {
			tiles[i] = noTile;
		}
		for (i = 0; i < tileState.length; i++) {
			tileState[i] = -1;
		}
		blinkTimer = 0;
		spawnList = new short[6];

		originX = (240 - blockPx * cols) / 2;
		originY = screenCenterY - rowHeight * rows / 2;

		hasPath = false;

		remaining = 0;

		spawnRandomTile();
		spawnRandomTile();
	}

	/**
	 * Picks a random kind and a random start cell, then searches backward and then forward for a
	 * free footprint. It places the tile only while remaining is below 5, and kinds 11/12 get a
	 * second tile so they come in pairs when room allows.
	 */
	public void spawnRandomTile () {
		byte[] kinds = {0, 1, 2,3,4,5,6,7,8,9,11,12,13, 19};
		byte kind = kinds[Math.abs(GameEngine.random.nextInt())%kinds.length];
		// pieceSize is set first because isFreeArea reads it, and it keeps this value afterwards.
		pieceSize = sizeOfKind(kind);
		int size = sizeOfKind(kind);
		int i = Math.abs(GameEngine.random.nextInt())%tiles.length;
		int k = findTile(false,i,-1);
		if (k==-1) {
			k = findTile(false,i,1);
		}
		int m = k;
		if (m!=-1&&remaining<5) {
			remaining++;
			placeTile(size, m, kind);
			if (kind==kindPipeA||kind==kindPipeB) {
				i = Math.abs(GameEngine.random.nextInt())%tiles.length;
				k = findTile(false,i,-1);
				if (k==-1) {
					k = findTile(false,i,1);
				}
				int n = k;
				if (n!=-1) {
					remaining++;
					placeTile(size, n, kind);
				}
			}
		}
	}

	/**
	 * Sets up a 10x16 board and loads its content. Custom mode uses the first selectedMaps slot
	 * equal to 1, marks it -1 and loads record 3+slot into this map; other modes read the level
	 * file. It then places the map and resets the intro, sink and multiplier state.
	 */
	public void initLevel () {
		cols = 10;
		rows = 16;
		hasPath = false;
		switch (GameEngine.gameMode) {
		case GameEngine.MODE_CUSTOM:
			totalTiles = cols*rows;
			tiles = new byte[cols*rows];
			tileState = new byte[cols*rows*3];
			for (int i=0;i<3;i++) {
				if (game.selectedMaps[i]==1) {
					GameEngine.dateSlot = i;
					game.selectedMaps[i] = -1;
					break;
				}
			}
			game.loadRecord(3+GameEngine.dateSlot, this);
			break;
		default:
			loadMap(worldNo, levelNo);
			break;
		}
		mapPxW = cols*blockPx;
		mapPxH = rows*rowHeight;
		originX = (240-blockPx*cols)/2;
		originY = 320-playHeight-16+85;
		introDone = false;
		introCountdown = 10;
		sinkDone = false;
		sinkStep = -1;
		multiplierTimer = -1;
	}

	// waits until the two bottom rows hold no regular blocks, then lowers the map in four steps
	public void updateSink () {
		// A cell in the last 2*cols entries of tiles counts as clear if it is empty or its anchor
		// is a group-18 tile on frame 6..9. The scan stops at the first blocking cell, so
		// clearCount reaches cols*2 only when none blocks.
		if (!sinkDone) {
			if (sinkStep==-1) {
				int clearCount = 0;
				for (int i=tiles.length-cols*2;i<tiles.length;i++) {
					if (tiles[i]!=noTile) {
						int k = anchorOf(i);
						byte tex = tileInfo[tiles[k]*3+1];
						byte frame = tileState[k*3+1];
						if (tex==18&&(frame<6||frame>9)) {
							break;
						}
					}
					clearCount++;
				}
				if (clearCount==cols*2) {
					sinkStep = 0;
				}
				return;
			}
			// originY = 320-playHeight-4*(4-step), so step 1 is 12 px above the final position and
			// step 4 reaches it. Active balls above the map's bottom move down 4 px with it.
			sinkStep++;
			originY = 320-playHeight-4*(4-sinkStep);
			for (int i=0;i<GameEngine.balls.size();i++) {
				Puck ball = (Puck) GameEngine.balls.elementAt(i);
				if (ball.active&&ball.posY<=originY+mapPxH) {
					ball.posY += 4;
				}
			}
			if (sinkStep>=4) {
				sinkDone = true;
			}
		}
	}

	/**
	 * Writes groupCount, tileState, tiles, bgType, wallFrame, six spawnList shorts and
	 * placedCount, the order readMap reads.
	 */
	public void writeMap (DataOutputStream dos) {
		try {
			dos.writeInt(groupCount);
			dos.write(tileState);
			System.out.println("map.mapData = "+tiles.length);
			dos.write(tiles);
			dos.writeByte(bgType);
			System.out.println("map.write bg type  :"+bgType);
			dos.writeInt(wallFrame);
			for (int i=0;i<spawnList.length;i++) {
				dos.writeShort(spawnList[i]);
			}
			dos.writeInt(placedCount);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("write map file error");
		}
	}

	/**
	 * Writes intro and sink progress, grid dimensions, both arrays with length prefixes, optional
	 * bonus and path blocks, then positions, multiplier and flags; loadGame reads the same order.
	 */
	public void saveGame (DataOutputStream dos) {
		try {
			dos.write(new byte[] {introCountdown,sinkStep}); 
			dos.writeInt(cols);
			dos.writeInt(rows);
			dos.writeInt(totalTiles);
			dos.writeInt(visibleCols);
			dos.writeInt(tiles.length);
			dos.write(tiles);
			dos.writeInt(tileState.length);
			dos.write(tileState);
			dos.writeBoolean(hasBonus);
			if (hasBonus) {
				dos.writeByte(bonusCount);
				dos.write(bonusData);
			}
			dos.writeBoolean(hasPath);
			if (hasPath) {
				for (int i=0;i<pathData.length;i++) {
					dos.writeShort(pathData[i]);
				}
				for (int i=0;i<pieceXY.length;i++) {
					dos.writeInt(pieceXY[i]);
				}
			}
			dos.writeInt(remaining);
			
			dos.writeInt(originX);
			dos.writeInt(originY);
			dos.writeInt(multiplierTimer);
			dos.writeInt(scoreMultiplier);
			dos.writeInt(mapPxW);
			dos.writeInt(mapPxH);
			dos.writeBoolean(introDone);
			dos.writeBoolean(sinkDone);
			
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("error: saveGame");
		}
	}

	/**
	 * Reads the order saveGame writes and reallocates tiles and tileState from the stored lengths.
	 * The path arrays are always 27 shorts and 24 ints.
	 */
	public void loadGame (DataInputStream dis) {
		try {
			byte[] data = new byte[2];
			dis.read(data);
			introCountdown = data[0];
			sinkStep = data[1];
			cols = dis.readInt();
			rows = dis.readInt();
			totalTiles = dis.readInt();
			visibleCols =  dis.readInt();
			tiles = new byte[dis.readInt()];
			dis.read(tiles);
			tileState = new byte[dis.readInt()];
			dis.read(tileState);
			hasBonus = dis.readBoolean();
			if (hasBonus) {
				bonusCount = dis.readByte();
				bonusData = new byte[bonusCount*2];
				dis.read(bonusData);
			}
			hasPath = dis.readBoolean();
			if (hasPath) {
				pathData = new short[27];
				pieceXY = new int[24];
				for (int i=0;i<pathData.length;i++) {
					pathData[i] = dis.readShort();
				}
				for (int i=0;i<pieceXY.length;i++) {
					pieceXY[i] = dis.readInt();
				}
			}
			remaining = dis.readInt();
			
			originX = dis.readInt();
			originY = dis.readInt();
			multiplierTimer = dis.readInt();
			scoreMultiplier = dis.readInt();
			mapPxW = dis.readInt();
			mapPxH = dis.readInt();
			introDone = dis.readBoolean();
			sinkDone = dis.readBoolean();
			
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("error: readGame");
		}
	}

	/**
	 * Reads the order writeMap writes. tileState and tiles are filled in place, so they must
	 * already have the saved lengths; spawnList is reallocated.
	 */
	public void readMap (DataInputStream dis) {
		try {
			groupCount = dis.readInt();
			dis.read(tileState);
			dis.read(tiles);
			bgType = dis.readByte();
			System.out.println("read bg type"+bgType);
			wallFrame = dis.readInt();
			spawnList = new short[6];
			for (int i=0;i<spawnList.length;i++) {
				spawnList[i] = dis.readShort();
			}
			placedCount = dis.readInt();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("read map file error");
		}
	}

}
