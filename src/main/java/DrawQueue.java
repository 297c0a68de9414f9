/*
 * Collects 2D draw requests for a MIDP Graphics canvas into a fixed pool of 350 slots, held as
 * parallel static arrays, and renders any single slot on demand. Each add method fills the fields
 * of the slot at writeIndex and then calls commitEntry. During statePlaying, commitEntry shifts
 * the stored coordinates from map space to screen space by GameMap's offsets. It then appends the
 * slot number to drawOrder and advances writeIndex, wrapping to 0. drawQueued reads a slot back
 * and dispatches on its kind to Graphics shape, text or region calls, while images are loaded
 * lazily by id and ids of 200 and above select map tiles.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every member is static, so the whole program shares one draw queue, one image cache and one set
 * of map tile groups.
 */
public class DrawQueue
{
	// Target device model
	public static final String deviceModel       = "Nokia_N73";

	public static final boolean debugMode        = true;
	public static final boolean logEnabled       = true;

	// Shape type codes
	public static final byte KIND_ROUND_RECT = 0;
	public static final byte KIND_RECT = 1;
	public static final byte KIND_ARC = 2;
	public static final byte KIND_LINE = 3;
	public static final byte KIND_TEXT = 4;
	public static final byte KIND_IMAGE = 5;
	public static final byte KIND_FRAME = 6;
	public static final byte[] metrics =
	{
		20, 20, 24, 10, 10, 22, 10,
	};

	public final static int ITEM_WIDTH=36,ITEM_HEIGHT=40;
	/**
	 * drawQueued compares a shape's stored anchor to this exact value; any other anchor makes it
	 * treat the stored y as the shape's bottom edge instead of its top.
	 */
	public static final int ANCHOR_TOP = Graphics.TOP | Graphics.LEFT;
	public static final int MARGIN = 24;
	public static final int LINE_SPACING = 17;
	public static final int PANEL_HEIGHT = 33;
	public static final int MAX_LEVEL = 6, MIN_LEVEL = 10, STEP_COUNT = 3;
	// Image resource names
	public static final String[] imageNames =
	{
		"arrawDir",
		"bag23",
		"bagEffect2",
		"bagEffect3",
		"ball",
		"ball_NenLian",
		"ballMan",
		"bgRank001",
		"bgRank002", 
		"bgRank003", 
		"bgRank004",
		"bgSideWall", 
		"block_COL_0",
		"block_COL_1", 
		"block_COL_3", 
		"block_COL_4", 
		"block_COL_5", 
		"blockbullet",
		"blocks", 
		"blockShow", 
		"blockShowStart", 
		"bomb", 
		"bossChicken",
		"bossChickenBullet", 
		"bossChristmasBeer", 
		"bossDeadEffect", 
		"br_afreet004", 
		"br_afreetBullet",
		"br_afreetBulletSmoke", 
		"br_afreetEffect", 
		"br_bossMonkey003", 
		"br_Bullet", 
		"br_BulletEffect",
		"br_ChristmasMan001", 
		"br_ShowEffect", 
		"br_toad002", 
		"brk_octopus", 
		"brk_octopusBg",
		"bulletStartEffect", 
		"clock", 
		"command", 
		"command_ext",
		"command_ext_ask", 
		"command_help", 
		"diaBox", 
		"diaBoxEff001", 
		"diaBoxEff002", 
		"diaBoxEff003", 
		"diamond001", 
		"eatEffect", 
		"eatEffect001", 
		"eatEffect002", 
		"eatEffect003", 
		"energyBall", 
		"gameFail", 
		"interface", 
		"magicBt", 
		"magicBullet", 
		"magicShow", 
		"menu_Arrow", 
		"menu_Bounds", 
		"menu_Game_Items_Txt", 
		"menu_Game_ItemsAll", 
		"menu_Map_Items", 
		"menu_SelProp_Bg", 
		"menu_SelProp_Bounds", 
		"menu_txt", 
		"num001_time", 
		"num002_score", 
		"num003_rank", 
		"num004_win", 
		"num005_rankOver", 
		"pigBullet", 
		"propBall_XuQi", 
		"propBalls", 
		"rankBoss_Info", 
		"rankBossBoard", 
		"rankNameBg", 
		"roleBoard001", 
		"roleBoard002", 
		"roleBoard003", 
		"roleBoardRBHit", 
		"roleDead", 
		"roleHead", 
		"scoreBoard", 
		"starBt", 
		"switchBt", 
		"switchBtHitEff", 
		"switchBtShow",
		"sp",
		"cp",
		"gameLogo",
		"monternet",
	};
	// Image ids (indices into imageNames)
	public static final byte IMG_ARRAWDIR = 0, IMG_BAG23 = 1, IMG_BAGEFFECT2 = 2, IMG_BAGEFFECT3 = 3, IMG_BALL = 4,
		   IMG_BALL_NENLIAN = 5, IMG_BALLMAN = 6, IMG_BGRANK001 = 7, IMG_BGRANK002 = 8, IMG_BGRANK003 = 9, IMG_BGRANK004 = 10,
		   IMG_BGSIDEWALL = 11, IMG_BLOCK_COL_0 = 12, IMG_BLOCK_COL_1 = 13, IMG_BLOCK_COL_3 = 14, IMG_BLOCK_COL_4 = 15, IMG_BLOCK_COL_5 = 16,
		   IMG_BLOCKBULLET = 17, IMG_BLOCKS = 18, IMG_BLOCKSHOW = 19, IMG_BLOCKSHOWSTART = 20, IMG_BOMB = 21, IMG_BOSSCHICKEN = 22,
		   IMG_BOSSCHICKENBULLET = 23, IMG_BOSSCHRISTMASBEER = 24, IMG_BOSSDEADEFFECT = 25, IMG_BR_AFREET004 = 26, IMG_BR_AFREETBULLET = 27,
		   IMG_BR_AFREETBULLETSMOKE = 28, IMG_BR_AFREETEFFECT = 29, IMG_BR_BOSSMONKEY003 = 30, IMG_BR_BULLET = 31, IMG_BR_BULLETEFFECT = 32,
		   IMG_BR_CHRISTMASMAN001 = 33, IMG_BR_SHOWEFFECT = 34, IMG_BR_TOAD002 = 35, IMG_BRK_OCTOPUS = 36, IMG_BRK_OCTOPUSBG = 37,
		   IMG_BULLETSTARTEFFECT = 38, IMG_CLOCK = 39, IMG_COMMAND = 40, IMG_COMMAND_EXT = 41, IMG_COMMAND_EXT_ASK = 42,
		   IMG_COMMAND_HELP = 43, IMG_DIABOX = 44, IMG_DIABOXEFF001 = 45, IMG_DIABOXEFF002 = 46, IMG_DIABOXEFF003 = 47,
		   IMG_DIAMOND001 = 48, IMG_EATEFFECT = 49, IMG_EATEFFECT001 = 50, IMG_EATEFFECT002 = 51, IMG_EATEFFECT003 = 52,
		   IMG_ENERGYBALL = 53, IMG_GAMEFAIL = 54, IMG_INTERFACE = 55, IMG_MAGICBT = 56, IMG_MAGICBULLET = 57,
		   IMG_MAGICSHOW = 58, IMG_MENU_ARROW = 59, IMG_MENU_BOUNDS = 60, IMG_MENU_GAME_ITEMS_TXT = 61, IMG_MENU_GAME_ITEMSALL = 62,
		   IMG_MENU_MAP_ITEMS = 63, IMG_MENU_SELPROP_BG = 64, IMG_MENU_SELPROP_BOUNDS = 65, IMG_MENU_TXT = 66,
		   IMG_NUM001_TIME = 67, IMG_NUM002_SCORE = 68, IMG_NUM003_RANK = 69, IMG_NUM004_WIN = 70, IMG_NUM005_RANKOVER = 71,
		   IMG_PIGBULLET = 72, IMG_PROPBALL_XUQI = 73, IMG_PROPBALLS = 74, IMG_RANKBOSS_INFO = 75, IMG_RANKBOSSBOARD = 76,
		   IMG_RANKNAMEBG = 77, IMG_ROLEBOARD001 = 78, IMG_ROLEBOARD002 = 79, IMG_ROLEBOARD003 = 80, IMG_ROLEBOARDRBHIT = 81,
		   IMG_ROLEDEAD = 82, IMG_ROLEHEAD = 83, IMG_SCOREBOARD = 84, IMG_STARBT = 85, IMG_SWITCHBT = 86,
		   IMG_SWITCHBTHITEFF = 87, IMG_SWITCHBTSHOW = 88,IMG_SP = 89,IMG_CP = 90,IMG_GAMELOGO = 91,IMG_MONTERNET = 92;
	/**
	 * Must match the number of entries in imageNames, ids 0 to 92, because imageCache is sized by
	 * it and getCachedImage uses the same id to index both imageCache and imageNames.
	 */
	private static final int IMAGE_COUNT = 93;
	// Number of queued entries
	public static short drawCount = 0; 
	
	// Queue capacity
	public static final int QUEUE_SIZE = 350; 
	// Draw order index (indices into sequential arrays below)
	public static int[] drawOrder = new int[QUEUE_SIZE]; 
	// Image params
	public static final int MAP_IMAGE_BASE    = 200;
	/**
	 * Slots stay null until getCachedImage loads them on first request; releaseImage and
	 * releaseAllImages empty them again, so the next request reads the resource once more.
	 */
	public static Image[] imageCache = new Image[IMAGE_COUNT]; 
	public static Image[] spareImages = new Image[IMAGE_COUNT];
	// Map Image params
	public static final byte MAP_GROUP_COUNT = 5; 
	/**
	 * Each row holds the tiles of one group, filled by loadTileGroup or loadMapGroup; getMapImage
	 * reaches tile t of group g through the id g*200+t, so 403 means group 2, tile 3.
	 */
	public static Image[][] mapImageGroups = new Image[MAP_GROUP_COUNT][];
	// Transform codes (values of transforms[])
	public static final byte TRANSFORM_NONE = 0;
	/**
	 * Only TRANSFORM_MIRROR, TRANSFORM_MIRROR_ROT180 and TRANSFORM_ROT180 are translated by
	 * drawImageRegion; TRANSFORM_NONE and any other byte, MODE_4 and MODE_5 included, draw the
	 * image untransformed.
	 */
	public static final byte TRANSFORM_MIRROR = 1;
	public static final byte TRANSFORM_MIRROR_ROT180 = 2;
	public static final byte TRANSFORM_ROT180 = 3;
	public static final byte MODE_4 = 4;
	public static final byte MODE_5 = 5;
	public static final byte TILE_15 = 15;
	public static final byte TILE_14 = 14;
	public static final byte TILE_13 = 13;
	public static final byte TILE_12 = 12;
	public static final byte TILE_11 = 11;
	public static final byte TILE_10 = 10;
	public static final byte TILE_9 = 9;
	public static final byte TILE_8 = 8;
	public static final byte TILE_7 = 7;
	public static final byte TILE_6 = 6;
	public static final byte TILE_5 = 5;
	public static final byte TILE_4 = 4;
	public static final byte TILE_3 = 3;
	public static final byte TILE_2 = 2;
	public static final byte TILE_1 = 1;
	public static final byte TILE_0 = 0;
	public static final byte ORDER_0 = 0;
	public static final byte ORDER_1 = 1;
	public static final byte ORDER_2 = 2;
	public static final byte ORDER_3 = 3;
	public static final byte ORDER_4 = 4;
	public static final byte ORDER_5 = 5;
	// Sequential storage arrays — indexed by writeIndex
	static int[] anchors = new int[QUEUE_SIZE]; 
	/**
	 * Source rectangle inside the image for KIND_IMAGE entries; drawImageRegion clips it to the
	 * image bounds before drawing.
	 */
	static short[] srcHeights = new short[QUEUE_SIZE], srcWidths = new short[QUEUE_SIZE], srcXs = new short[QUEUE_SIZE];
	static short[] srcYs = new short[QUEUE_SIZE]; 
	static int[] colors = new int[QUEUE_SIZE];
	// 队列扫描指针
	static int writeIndex = 0; 
	// 层
	static short[] layers = new short[QUEUE_SIZE];
	// 图形高度
	static short[] heights = new short[QUEUE_SIZE]; 
	// 图片索引
	static short[] imageIds = new short[QUEUE_SIZE]; 
	// 是否实心填充
	static boolean[] filled = new boolean[QUEUE_SIZE]; 
	// 圆角高度或弧形角度
	static short[] arcHeights = new short[QUEUE_SIZE]; 
	// 圆角宽度或弧形起始角度
	static short[] arcWidths = new short[QUEUE_SIZE]; 
	// text
	static String[] texts = new String[QUEUE_SIZE];
	// 变换方式
	static byte[] transforms = new byte[QUEUE_SIZE]; 
	// 绘制图形类型
	static byte[] kinds = new byte[QUEUE_SIZE]; 
	// 图形宽度, 绘制绝对位置x,y
	static short[] widths = new short[QUEUE_SIZE], xs = new short[QUEUE_SIZE], ys = new short[QUEUE_SIZE];

	// Tests whether bit pos of value is set
	public static boolean isBitSet(short value,byte pos)
	{
		// Shifts the wanted bit down to position 0 and masks it: value 6 (binary 110) with pos 1
		// gives 3 & 1 = 1, true; with pos 0 it gives 0, false.
		return ((value>>pos)&0x0001)==0x0001;
	}
	// 将byte类型数字转为无符号数字
	public static int toUnsigned(byte value)
	{ 
		if(value<0)
		{ 
			// Java bytes are signed, so adding 256 maps -1 to 255 and -128 to 128; values 0 to 127
			// are returned unchanged.
			return value+256; 
		} 
		return value;
	}
	// ============================== Shape ==================================
	public static void addShape(byte kind,int x,int y,int width,int height,int anchor,int color,int order)
	{ 
		// A shape that isOnScreen rejects takes no slot, so writeIndex and drawCount stay as they
		// were.
		if(isOnScreen(x,y,width,height,anchor))
		{ 
			kinds[writeIndex]=kind;
			xs[writeIndex]=(short)x;
			ys[writeIndex]=(short)y; 
			DrawQueue.widths[writeIndex]=(short)width;
			heights[writeIndex]=(short)height;
			anchors[writeIndex]=anchor;
			colors[writeIndex]=color;
			layers[writeIndex]=(short)order;
			// commitEntry has to come after every field write, because it adjusts the coordinates
			// just stored and only then moves writeIndex on; anything written after it would land
			// in the next slot.
			commitEntry(order);
		} 
	}
	/**
	 * Unlike addShape, no visibility test is made, so the entry is queued even when it lies wholly
	 * off screen.
	 */
	public static void addFilledShape(byte kind,int x,int y,int width,int height,boolean isFilled,int anchor,int color,int order)
	{ 
		kinds[writeIndex]=kind;
		xs[writeIndex]=(short)x;
		ys[writeIndex]=(short)y; 
		DrawQueue.widths[writeIndex]=(short)width;
		heights[writeIndex]=(short)height;
		anchors[writeIndex]=anchor;
		colors[writeIndex]=color;
		filled[writeIndex]=isFilled;
		layers[writeIndex]=(short)order;
		commitEntry(order);
	}
	public static void addRoundShape(byte kind,int x,int y,int width,int height,int arcW,int arcH,boolean isFilled,int anchor,int color,int order)
	{ 
		if(isOnScreen(x,y,width,height,anchor))
		{ 
			kinds[writeIndex]=kind;
			xs[writeIndex]=(short)x;
			ys[writeIndex]=(short)y; 
			DrawQueue.widths[writeIndex]=(short)width;
			heights[writeIndex]=(short)height;
			// For KIND_ROUND_RECT these are the corner arc sizes; for KIND_ARC drawQueued passes
			// them to fillArc or drawArc as the start angle and the arc angle.
			arcWidths[writeIndex]=(short)arcW;
			arcHeights[writeIndex]=(short)arcH;
			filled[writeIndex]=isFilled;
			anchors[writeIndex]=anchor;
			colors[writeIndex]=color;
			layers[writeIndex]=(short)order;
			commitEntry(order);
		} 
	}
	public static void addText(byte kind,String text,int x,int y,int anchor,int color,int order)
	{ 
		// Text is never culled, since no width or height is known here; the slot keeps the string
		// reference until drawQueued draws it and sets the slot back to null.
		texts[writeIndex]=text;
		kinds[writeIndex]=kind;
		xs[writeIndex]=(short)x;
		ys[writeIndex]=(short)y; 
		anchors[writeIndex]=anchor;
		colors[writeIndex]=color;
		layers[writeIndex]=(short)order;
		commitEntry(order);
	}
	// ============================== Image ==================================
	public static void addRegionSprite(int imageId,int x,int y,byte[] region,int anchor,byte transform,int order)
	{ 
		// The region array is laid out as source x, source y, width, height, and the visibility
		// test uses the source width and height as the on-screen size.
		if(isOnScreen(x,y,region[2],region[3],anchor))
		{ 
			DrawQueue.imageIds[writeIndex]=(short)imageId;
			DrawQueue.xs[writeIndex]=(short)x;
			DrawQueue.ys[writeIndex]=(short)y;
			DrawQueue.srcXs[writeIndex]=region[0];
			DrawQueue.srcYs[writeIndex]=region[1];
			DrawQueue.srcWidths[writeIndex]=region[2];
			DrawQueue.srcHeights[writeIndex]=region[3];
			DrawQueue.anchors[writeIndex]=anchor;
			DrawQueue.transforms[writeIndex]=transform;
			DrawQueue.layers[writeIndex]=(short)order;
			DrawQueue.kinds[writeIndex]=KIND_IMAGE;
			commitEntry(order);
		} 
	}
	/**
	 * Same as the byte[] overload except that each int is cast to short, so source values outside
	 * the short range wrap.
	 */
	public static void addRegionSprite(int imageId,int x,int y,int[] region,int anchor,byte transform,int order)
	{ 
		if(isOnScreen(x,y,region[2],region[3],anchor))
		{ 
			DrawQueue.imageIds[writeIndex]=(short)imageId;
			DrawQueue.xs[writeIndex]=(short)x;
			DrawQueue.ys[writeIndex]=(short)y;
			DrawQueue.srcXs[writeIndex]=(short)region[0];
			DrawQueue.srcYs[writeIndex]=(short)region[1];
			DrawQueue.srcWidths[writeIndex]=(short)region[2];
			DrawQueue.srcHeights[writeIndex]=(short)region[3];
			DrawQueue.anchors[writeIndex]=anchor;
			DrawQueue.transforms[writeIndex]=transform;
			DrawQueue.layers[writeIndex]=(short)order;
			DrawQueue.kinds[writeIndex]=KIND_IMAGE;
			commitEntry(order);
		} 
	}
	public static void addRegionSprite(int imageId,int x,int y,short[] region,int anchor,byte transform,int order)
	{ 
		if(isOnScreen(x,y,region[2],region[3],anchor))
		{ 
			DrawQueue.imageIds[writeIndex]=(short)imageId;
			DrawQueue.xs[writeIndex]=(short)x;
			DrawQueue.ys[writeIndex]=(short)y;
			DrawQueue.srcXs[writeIndex]=region[0];
			DrawQueue.srcYs[writeIndex]=region[1];
			DrawQueue.srcWidths[writeIndex]=region[2];
			DrawQueue.srcHeights[writeIndex]=region[3];
			DrawQueue.anchors[writeIndex]=anchor;
			DrawQueue.transforms[writeIndex]=transform;
			DrawQueue.layers[writeIndex]=(short)order;
			DrawQueue.kinds[writeIndex]=KIND_IMAGE;
			commitEntry(order);
		} 
	}
	public static void addSprite(int imageId,int x,int y,int anchor,byte transform,int order)
	{ 
		// Uses the whole image as the source; getCachedImage may load it from resources here on
		// first use, and if loading fails it returns null and getWidth throws
		// NullPointerException.
		if(isOnScreen(x,y,getCachedImage(imageId).getWidth(), getCachedImage(imageId).getHeight(),anchor))
		{ 
			DrawQueue.imageIds[writeIndex]=(short)imageId;
			DrawQueue.xs[writeIndex]=(short)x;
			DrawQueue.ys[writeIndex]=(short)y;
			DrawQueue.srcXs[writeIndex]=0;
			DrawQueue.srcYs[writeIndex]=0;
			DrawQueue.srcWidths[writeIndex]=(short)getCachedImage(imageId).getWidth();
			DrawQueue.srcHeights[writeIndex]=(short)getCachedImage(imageId).getHeight();
			DrawQueue.anchors[writeIndex]=anchor;
			DrawQueue.transforms[writeIndex]=transform;
			DrawQueue.layers[writeIndex]=(short)order;
			DrawQueue.kinds[writeIndex]=KIND_IMAGE;
			commitEntry(order);
		} 
	}
	/**
	 * Same layout as addRegionSprite, with the source rectangle given as separate ints and cast to
	 * short.
	 */
	public static void addSpriteRegion(int imageId,int x,int y,int regionX,int regionY,int regionWidth,int regionHeight,int anchor,byte transform,int order)
	{ 
		if(isOnScreen(x,y,regionWidth,regionHeight,anchor))
		{ 
			DrawQueue.imageIds[writeIndex]=(short)imageId;
			DrawQueue.xs[writeIndex]=(short)x;
			DrawQueue.ys[writeIndex]=(short)y;
			DrawQueue.srcXs[writeIndex]=(short)regionX;
			DrawQueue.srcYs[writeIndex]=(short)regionY;
			DrawQueue.srcWidths[writeIndex]=(short)regionWidth;
			DrawQueue.srcHeights[writeIndex]=(short)regionHeight;
			DrawQueue.anchors[writeIndex]=anchor;
			DrawQueue.transforms[writeIndex]=transform;
			DrawQueue.layers[writeIndex]=(short)order;
			DrawQueue.kinds[writeIndex]=KIND_IMAGE;
			commitEntry(order);
		} 
	}

	private static Image getImage(int imageId)
	{ 
		// Ids at or above MAP_IMAGE_BASE select a map tile, so 201 is group 1, tile 1; lower ids
		// go to the lazily loaded imageCache.
		return (imageId>=MAP_IMAGE_BASE)?getMapImage(imageId):getCachedImage(imageId);
	}
	public static void drawImageRegion(Graphics g,int imageId,int x,int y,int regionX,int regionY,int regionWidth,int regionHeight,int anchor,int transform,int order)
	{ 
		Image image=getImage(imageId); 
		// 绘制设置
		int spriteTransform=0;
		// spriteTransform starts at 0, which is Sprite.TRANS_NONE, so any transform code not
		// listed below draws unchanged.
		switch(transform)
		{ 
		    case TRANSFORM_MIRROR: 
			spriteTransform=Sprite.TRANS_MIRROR; 
			break; 
		    case TRANSFORM_MIRROR_ROT180: 
			spriteTransform=Sprite.TRANS_MIRROR_ROT180; 
			break; 
		    case TRANSFORM_ROT180: 
			spriteTransform=Sprite.TRANS_ROT180; 
			break; 
		}
		// 暂存计算值
		int temp=regionX+regionWidth;
		// 处理绘制区域边界问题
		if(temp>=image.getWidth())
		{ 
			// Clips the source width at the image's right edge: for an image 100 wide with regionX
			// 80 and regionWidth 30, 80+30 = 110 ≥ 100, so the width becomes 20.
			regionWidth=image.getWidth()-regionX; 
		}
		temp=regionY+regionHeight;
		if(temp>=image.getHeight())
		{ 
			// Same clipping at the bottom edge; a regionY past the image height turns regionHeight
			// zero or negative, and the check below then skips drawing.
			regionHeight=image.getHeight()-regionY; 
		}
		// 如果剪裁区域有效则执行绘制
		if(regionWidth>0&&regionHeight>0&&regionX>=0&&regionY>=0)
		{ 
			// Graphics.drawRegion throws IllegalArgumentException when the source rectangle leaves
			// the image, which the clipping and the check above keep from happening.
			g.drawRegion(image,regionX,regionY,regionWidth,regionHeight,spriteTransform,x,y,anchor); 
		}
	}
	private static void drawText(Graphics g,String text,int x,int y,int anchor,int color)
	{ 
		// Font and color are set again on every call, since other entries drawn on the same
		// Graphics change them.
		g.setFont(BrickBreakerCanvas.currentFont);
		// 设置绘制颜色
		g.setColor(color);
		// 绘制文字
		g.drawString(text,x,y,anchor);
	}

	// ============================== Display ==================================
	public static void drawQueued(Graphics g,int queueIdx)
	{ 
		// 获取节点对应控件类型
		int top;
		// Draws one slot, chosen by the caller; only kinds 0 to 5 have a case here, so KIND_FRAME
		// or any other kind draws nothing.
		switch(DrawQueue.kinds[queueIdx])
		{ 
		    case KIND_ROUND_RECT:
			// 非TOP|LEFT锚点时以y为底边
			if(DrawQueue.anchors[queueIdx]==ANCHOR_TOP)
			{ 
				top = DrawQueue.ys[queueIdx];
			}
			else
			{ 
				// With an anchor other than ANCHOR_TOP the stored y is the bottom edge: y 100 and
				// height 20 give top 80. The anchor itself is never passed to Graphics for shapes.
				top = DrawQueue.ys[queueIdx]-DrawQueue.heights[queueIdx];
			}
			// 设置颜色
			g.setColor(DrawQueue.colors[queueIdx]);
			// 绘制
			if(DrawQueue.filled[queueIdx])
			{ 
				g.fillRoundRect(DrawQueue.xs[queueIdx],top,widths[queueIdx],DrawQueue.heights[queueIdx],DrawQueue.arcWidths[queueIdx],DrawQueue.arcHeights[queueIdx]); 
			}
			else
			{ 
				g.drawRoundRect(DrawQueue.xs[queueIdx],top,widths[queueIdx],DrawQueue.heights[queueIdx],DrawQueue.arcWidths[queueIdx],DrawQueue.arcHeights[queueIdx]); 
			}
			break;
			// 普通方形
		    case KIND_RECT:
			// 非TOP|LEFT锚点时以y为底边
			if(DrawQueue.anchors[queueIdx]==ANCHOR_TOP)
			{ 
				top = DrawQueue.ys[queueIdx];
			}
			else
			{ 
				top = ys[queueIdx]-DrawQueue.heights[queueIdx];
			}
			// 设置颜色
			g.setColor(DrawQueue.colors[queueIdx]);
			// 绘制
			if(DrawQueue.filled[queueIdx])
			{ 
				g.fillRect(DrawQueue.xs[queueIdx],top,widths[queueIdx],DrawQueue.heights[queueIdx]); 
			}
			else
			{ 
				g.drawRect(DrawQueue.xs[queueIdx],top,widths[queueIdx],DrawQueue.heights[queueIdx]); 
			}
			break;
			// 弧形
		    case KIND_ARC:
			// 非TOP|LEFT锚点时以y为底边
			if(DrawQueue.anchors[queueIdx]==ANCHOR_TOP)
			{ 
				top = DrawQueue.ys[queueIdx];
			}
			else
			{ 
				top = ys[queueIdx]-DrawQueue.heights[queueIdx];
			}
			// 设置颜色
			g.setColor(DrawQueue.colors[queueIdx]);
			// 绘制
			if(DrawQueue.filled[queueIdx])
			{ 
				// arcWidths holds the start angle and arcHeights the arc angle, both in degrees,
				// as Graphics.fillArc and drawArc expect.
				g.fillArc(DrawQueue.xs[queueIdx],top,DrawQueue.widths[queueIdx],DrawQueue.heights[queueIdx],DrawQueue.arcWidths[queueIdx],DrawQueue.arcHeights[queueIdx]); 
			}
			else
			{ 
				g.drawArc(DrawQueue.xs[queueIdx],top,DrawQueue.widths[queueIdx],DrawQueue.heights[queueIdx],DrawQueue.arcWidths[queueIdx],DrawQueue.arcHeights[queueIdx]); 
			}
			break;
			// 线形
		    case KIND_LINE:
			// 设置颜色
			g.setColor(DrawQueue.colors[queueIdx]);
			// 绘制
			g.drawLine(DrawQueue.xs[queueIdx],DrawQueue.ys[queueIdx],DrawQueue.widths[queueIdx],DrawQueue.heights[queueIdx]);
			break;
			// 文本
		    case KIND_TEXT:
			// 执行文本绘制
			drawText(g,DrawQueue.texts[queueIdx],DrawQueue.xs[queueIdx],DrawQueue.ys[queueIdx],DrawQueue.anchors[queueIdx],DrawQueue.colors[queueIdx]);
			// 回收文本实例
			DrawQueue.texts[queueIdx]=null;
			break;
			// 图片
		    case KIND_IMAGE:
			// The stored byte transform code goes through unchanged; drawImageRegion turns it into
			// a Sprite constant.
			drawImageRegion(g,DrawQueue.imageIds[queueIdx],DrawQueue.xs[queueIdx],DrawQueue.ys[queueIdx],DrawQueue.srcXs[queueIdx],DrawQueue.srcYs[queueIdx],DrawQueue.srcWidths[queueIdx],DrawQueue.srcHeights[queueIdx],DrawQueue.anchors[queueIdx],DrawQueue.transforms[queueIdx],DrawQueue.layers[queueIdx]);
			break;
		}
	}
	public static boolean isOnScreen(int x,int y,int width,int height,int anchor)
	{ 
		// 过滤不在屏幕范围内对象
		switch(BrickBreakerCanvas.currentState)
		{ 
		    // Culling applies only while playing; in every other state the switch falls through
		    // and everything is accepted.
		    case BrickBreakerCanvas.statePlaying:
			switch(anchor)
			{ 
			    // 该锚点不做剪裁
			    case 3:
				// Entries with anchor value 3 are never culled, whatever their position.
				return true;
			    default:
				// 如果在屏幕显示范围内
				if(x-GameMap.offsetX>-width&&x-GameMap.offsetX<BrickBreakerCanvas.screenWidth+width&&y-GameMap.offsetY>-height&&y-GameMap.offsetY<BrickBreakerCanvas.screenHeight+height)
				{ 
					// Allows one full width or height of margin past each screen edge: with width
					// 20 and offsetX 100, x 85 gives -15 > -20 and is kept, while x 79 gives -21
					// and is culled.
					return true; 
				} 
			}
			return false;
		    default:
		}
		return true;
	}

	

	// ==================================== Image ===================================
	public static void releaseImage(int imageId){ imageCache[imageId]=null; }
	public static void releaseAllImages()
	{ 
		// Replacing the whole array drops every cached image at once, and later getCachedImage
		// calls reload each one on demand.
		imageCache=null; 
		imageCache=new Image[IMAGE_COUNT];
	}
    public static void loadTileGroup(int imageId,short[][] tiles,int groupIdx,boolean donorMode)
	{ 
		// Each tiles row gives x, y, width and height inside the source image; the source is
		// released from the cache once all tiles are cut, so a later request for imageId reads the
		// file again. groupIdx must lie in 0 to 4.
		mapImageGroups[groupIdx]=new Image[tiles.length];
		for(int i=0;i<tiles.length;i++)
		{ 
			mapImageGroups[groupIdx][i]=Image.createImage(getCachedImage(imageId),tiles[i][0],tiles[i][1],tiles[i][2],tiles[i][3],Sprite.TRANS_NONE); 
		}
		// 释放地图原始图片
		releaseImage(imageId);
	}
	public static void loadTileGroup(int imageId,byte[][] tiles,int groupIdx,boolean donorMode)
	{ 
		// Byte coordinates are signed, so each tile's x, y, width and height must lie within -128
		// to 127 as stored.
		mapImageGroups[groupIdx]=new Image[tiles.length];
		for(int i=0;i<tiles.length;i++)
		{ 
			mapImageGroups[groupIdx][i]=Image.createImage(getCachedImage(imageId),tiles[i][0],tiles[i][1],tiles[i][2],tiles[i][3],Sprite.TRANS_NONE); 
		}
		// 释放地图原始图片
		releaseImage(imageId);
	}


	/** 记录队列项并推进环形写索引。 */
	public static void commitEntry(int order)
	{ 
		// During play, entries are queued in map coordinates and are shifted here into screen
		// coordinates by subtracting GameMap's offsets.
		switch(BrickBreakerCanvas.currentState)
		{ 
		    case BrickBreakerCanvas.statePlaying:
			// 调整地图控件坐标
			DrawQueue.xs[DrawQueue.writeIndex]-=GameMap.offsetX;
			DrawQueue.ys[DrawQueue.writeIndex]-=GameMap.offsetY;
			// For lines, widths and heights hold the second endpoint rather than a size, so they
			// need the same shift as the first endpoint.
			if(DrawQueue.kinds[DrawQueue.writeIndex]==KIND_LINE)
			{ 
				DrawQueue.widths[DrawQueue.writeIndex]-=GameMap.offsetX;
				DrawQueue.heights[DrawQueue.writeIndex]-=GameMap.offsetY;
			}
			break;
		    default:
		}
		try
		{ 
			// Once drawCount reaches QUEUE_SIZE, this store throws ArrayIndexOutOfBoundsException
			// before either counter moves; the catch prints it, the entry is not queued, and its
			// slot is overwritten by the next add.
			drawOrder[drawCount]=writeIndex;
			drawCount++;
			// Wraps from the last slot, 349, back to 0, so slots are reused in a ring.
			writeIndex=writeIndex+1==QUEUE_SIZE?0:writeIndex+1;
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
			System.out.println("max draw error  "+drawCount); 
		}
	}

	public static boolean rectsOverlap(int ax,int ay,int aw,int ah,int bx,int by,int bw,int bh)
	{ 
		// Edges are inclusive, so rectangles that only touch count as overlapping: a at x 0 width
		// 10 and b at x 10 pass both x tests.
		return ax<=bx+bw&&bx<=ax+aw&&ay<=by+bh&&by<=ay+ah;
	}
	// 以y为底边的矩形相交判断
	public static boolean rectsOverlapShifted(int ax,int ay,int aw,int ah,int bx,int by,int bw,int bh)
	{
		// Turns bottom-edge y values into top-edge values, so that the same inclusive test as
		// rectsOverlap can be applied.
		ay-=ah; by-=bh;
		return ax<=bx+bw&&bx<=ax+aw&&ay<=by+bh&&by<=ay+ah;
	}
	public static boolean isWithinRadius(int x1,int y1,int x2,int y2,int radius)
	{ 
		// Compares squared distances to avoid a square root; the test is strict, so (0,0) and
		// (3,4) with radius 5 give 25 < 25, false. Coordinate differences near 46341 or beyond
		// overflow int when squared.
		if((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2)<radius*radius)
		{ 
			return true; 
		} 
		return false;
	}
	// ==================================== Image ===================================
	public static Image loadImage(String imgName)
	{ 
		try
		{ 
			// Names map to PNG resources under /images, and on an IOException the method prints
			// the name and returns null.
			return Image.createImage("/images/"+imgName+".png"); 
		}
		catch(IOException e)
		{ 
			e.printStackTrace();
			System.out.println("imgName:"+imgName);
			return null; 
		} 
	}
	public static Image[] loadMapGroup(String[] imgNames,int groupIdx)
	{ 
		mapImageGroups[groupIdx]=null;
		// Any old group at this index is replaced; a tile that fails to load stays null and
		// loading goes on with the next name. Results are reached through mapImageGroups, as the
		// method itself returns null.
		mapImageGroups[groupIdx]=new Image[imgNames.length];
		for(int i=0;i<imgNames.length;i++)
		{ 
			try
			{ 
				mapImageGroups[groupIdx][i]=Image.createImage("/images/map/"+imgNames[i]+".png"); 
			}
			catch(IOException e)
			{ 
				e.printStackTrace();
				System.out.println("map group error:"+groupIdx); 
			} 
		}
		return null;
	}
	public static Image getCachedImage(int imageId)
	{ 
		// Loads on first request and keeps the image; if loading fails, the slot stays null and
		// the next call tries again.
		Image cached=imageCache[imageId];
		if(cached==null)
		{ 
			imageCache[imageId]=loadImage(imageNames[imageId]);
			cached=imageCache[imageId];
		}
		return cached;
	}
	public static Image getMapImage(int imageId)
	{ 
		// Splits the id by MAP_IMAGE_BASE: 403 gives group 403/200 = 2 and tile 403%200 = 3.
		int groupIdx=imageId/MAP_IMAGE_BASE,tileIdx=imageId%MAP_IMAGE_BASE;
		return mapImageGroups[groupIdx][tileIdx];
	}

}
