import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameMap {

	protected GameEngine game;

	public static int worldNo = 0;

	public static int levelNo = 0;

	public static int score = 0;

	public static final byte[] actionCost = new byte[] 
	                                                 {10,20,30,40,50,60,0,50,50,50};

	public static final byte tickLimit = 50;

	public static final byte phaseMax = 100;

	public static final short timeLimit = 2000;

	public static final short baseSpeed = 100;

	public static int timeBonus;

	public static int offsetX;

	public static int spawnIdx, pendingIdx, scrollY;

	public static int focusX, focusY;

	public static int gaugeH = 16;

	public static int offsetY;

	public static int lastRow;

	public static int lastCol;

	public static final short[] columnX = {210,240,270,300};

	public static final byte cycleLength = 12;

	public static int panelX = 176;
	public static int panelY = 208;

	static int mapTheme;

	private static final int[] palette = {0xffff00,0x00ff00,0x000000,
		0x00ff00,0x0000ff,0xff7777,0xff00ff,0xffaaaa,0xff77ff};

	public static final byte kindEmpty = 1;

	public static final byte spawnDelay = 4;

	public byte[] tileState;

	public static final byte blockPx = 16;

	public static final byte rowHeight = 8;

	public static int visibleCols;

	public static final byte kindBlock = 3;

	public static final byte tileStride = 3;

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
	public static final byte kindTimeBonus1 = 15;
	public static final byte kindTimeBonus2 = 16;
	public static final byte kindSelection = 17;
	public final static byte kindExitMarker1 = 18;
	public final static byte kindExitMarker2 = 19;
	public final static byte kindCollectible = 20;
	public static final byte kindHazard = 21;

	private static final byte sizeFive = 5;

	private static final byte sizeSeven = 7;

	private static final byte sizeA = 10;

	private static final byte blockPxAlt = 16;

	private static final byte sizeC = 4;

	private static final byte sizeD = 6;

	public static final short fastStep = 100;

	public static final short stepMax = 50;

	public int totalTiles;

	public int cols;

	public int rows;

	public byte[] tiles;

	public static int mapPxW;
	public static int mapPxH;

	public static final byte kindSwitch = 13;

	public static final byte noneKind = -1;

	public static byte bgType;

	public static final byte[] spriteIds = new byte[] {12, 14, 13, 15, 12, 16};

	public static final byte[] moveSprites = {7,8,9,10};

	public static int mapFlags;

	public static final byte dropDelay = 30;

	public static final byte dropSpeed = 30;

	public static final byte noTile = -1;

	public final static byte offsetCode = -50;

	public static final byte stateIdle = 0;

	public static final byte stateRun = 1;

	public static final byte stateJump = 2;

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

	public static int cellW;

	public static int cellH;

	private static short[][] hudLayout = new short[][] {
		{75,8},
		{88,10},
		{138,11},
		{153,11},
		{177,4}
	};

	public static int hudX;

	public static int hudY;
	public static int hudH;

	private static final byte halfScreenW = 120;

	static int spawnTimer;

	static int dropTimer;

	static int mapCounter;

	static final int bottomY = 304;

	static int screenH;

	static int screenCenterY;

	private byte[] spriteBytes (int count, int spriteId) {
		byte[] frame = null;
		switch (spriteId) {
		case 39:
			frame = SpriteLayout.BAR_RECTS[count%2];
			break;
		case 18:
			if (count>40) {
				count -= 40;
			}
			frame = SpriteLayout.BUTTON_RECTS[count];
			break;
		case 0:
			if (!GameEngine.paused) {
				count += GameEngine.frameCount%4;
			}
			frame = new byte[] {(byte)((count%4)*16),(byte)((count/4)*16),16,16};
			break;
		case 36:
			frame = SpriteLayout.GRIP_RECTS[count];
			break;
		case 86:
			frame = SpriteLayout.TRAY_RECTS[count];
			break;
		case 44:
			frame = SpriteLayout.GLYPH_RECTS[count];
			break;
		}
		return frame;
	}

	public static void drawHud () {
		int x = hudX+offsetX;
		int y = hudY+offsetY;
		DrawQueue.addSprite(55, x+0,y+0,20,(byte)0, 110);
		drawNumber((byte)1,score,x+hudLayout[0][0],y+hudLayout[0][1],24,110);
		drawClock(x+hudLayout[1][0],y+hudLayout[1][1],110);
		drawNumber((byte)2,GameEngine.gameMode==22?0:worldNo+1,x+hudLayout[2][0],y+hudLayout[2][1],20,110);
		drawNumber((byte)2,GameEngine.gameMode==22?0:levelNo+1,x+hudLayout[3][0],y+hudLayout[3][1],20,110);
		DrawQueue.addSpriteRegion(83,x+hudLayout[4][0],y+hudLayout[4][1],GameEngine.player.kind*14,0,14,15,20, (byte)0, 110);
		drawNumber((byte)1,Math.max(0, PlayerUnit.lives),x+hudLayout[4][0]+15,y+hudLayout[4][1]+4,20,110);
	}

	public static void drawClock (int x, int y, int z) {
		int[] digits = {10, 10, 10};
		int seconds = Math.max(timeBonus-GameEngine.frameCount/10, 0);
		if (BrickBreakerCanvas.currentState==103) {
			seconds = z/10;
			digits = new int[] {0, 0, 0};
		} else if (GameEngine.gameMode==22) {
			seconds = GameEngine.frameCount/10;
			digits = new int[] {0, 0, 0};
		}
		int shown = Math.min(seconds, 599);
		if (shown>0) {
			digits[0] = shown/60;
			int rest = shown%60;
			digits[1] = rest/10;
			digits[2] = rest%10;
		}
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
		do {
			int digit = rest%10;
			byte[] rect;
			if (type==1) {
				rect = SpriteLayout.DIGIT_RECTS[digit];
			} else {
				rect = new byte[] {(byte)(sizes[type*2+0]*digit), 0, sizes[type*2+0], sizes[type*2+1]};
			}
			DrawQueue.addRegionSprite(groups[type], x-n*(sizes[type*2+0]+gaps[type]), y, rect, anchor, (byte)0, z);
			n++;
			rest /= 10;
		} while (rest>0);
	}

	public static void drawGauge (int minY, int maxY, int f, int k) {
		int x;
		for (int i=0;i<2;i++) {
			DrawQueue.addSprite(f,120,maxY,i==0?40:36,i==0?(byte)0:(byte)1, 5);
		}
		for (int j=0;j<2;j++) {
			x = j==0?0:240;
			for (int c=0;c<50;c++) {
				int y = maxY-cellH*c;
				if (y<=minY) {
					break;
				}
				DrawQueue.addSpriteRegion(11, x+offsetX, y+offsetY, k*cellW, 0, cellW, cellH, j==0?36:40, (byte)0, 110);
			}
		}
	}

	public static void reserved (int i, int temp) {
	}

	public static int blinkTimer2;

	public static int blinkCount;

	private static final short[] buttonPos = new short[]{
		120, 
		160, 
	};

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

	public static int[] pieceXY;

	private static final byte rowCount = 2;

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

	private void drawPieceRow (int row) {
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
				int kind = tiles[k];
				int frame = tileInfo[kind*3+0];
				tileState[k*3+0] = 0;
				tileState[k*3+1] = (byte)frame;
				tileState[k*3+2] = 0;
				GameEngine.spawnEffect(false, 0, originX+px+8, originY+py+8, 45,-1);
			}
		}
	}

	private void startPieceMove (int i) {
		int k = anchorOf(i);
		int row = -1;
		for (int j=0;j<3;j++) {
			for (int c=0;c<4;c++) {
				if (k==pathData[j*9+2+c]) {
					row = j;
					if (pathData[j*9+6]==2) {
						return;
					} else {
						break;
					}
				}
			}
		}
		pathData[row*9+6] = stateJump;
		pathData[row*9+7] = 0;

		for (int c=0;c<4;c++) {
			int v = pathData[row*9+2+c];
			if (v<0) {
				continue;
			}
			byte kind = tiles[v];
			byte frame = tileInfo[kind*3+0];

			tileState[v*3+0] = 0;
			tileState[v*3+1] = frame;
			tileState[v*3+2] = 0;
			int px = pieceXY[8*row+2*c+0];
			int py = pieceXY[8*row+2*c+1];
			GameEngine.spawnEffect(false, 0, px+8, py+8, 47,-1);
		}
	}

	public static final byte kindPipeA = 11;

	public static final byte kindPipeB = 12;

	public static final byte kindFlag = 23;

	public static final byte kindEnd = 24;

	private void updatePieces (){
		for (int row=0;row<3;row++) {
			int v = pathData[row*9+8];
			if (v<0) {
				continue;
			}
			int state = pathData[row*9+6];
			int data = pathData[row*9+7];
			switch (state) {
			case 2:
				if (GameEngine.frameCount%2!=0) {
					break;
				}
				data++;
				if (data>=80) {
					state = 0;
					drawPieceRow(row);
				}
				pathData[row*9+6] = (short)state;
				pathData[row*9+7] = (short)data;
				break;
			case 0:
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
					if (x==startX&&y==startY&&v==1) {
						x = startX+2;
					} else if (x==endX&&y==endY&&v==1) {
						x = endX-2;
					} else if (x==startX&&y==endY&&v==0) {
						x = startX+2;
					} else if (x==endX&&y==startY&&v==0) {
						x = endX-2;		
					} else {
						if (x==startX) {
							y+=2*(v==0?1:-1);
						} else if (x==endX) {
							y-=2*(v==0?1:-1);
						} else if (y==startY) {
							x-=2*(v==0?1:-1);
						} else if (y==endY) {
							x+=2*(v==0?1:-1);
						}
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

	private void drawPieceLabels (){
		for (int row=0;row<3;row++) {
			int v = pathData[row*9+8];
			if (v<0) {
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
					int frame = tileState[k*3+1];
					drawTileSprite(originX+pieceXY[8*row+2*i+0], originY+pieceXY[8*row+2*i+1]+16, tiles[k], frame,(byte) 20);
				}
				break;
			}
		}
	}

	protected void placeTile (int pieceSize, int k, int c) {
		if (tiles[k]!=-1) {
			return;
		}
		int frame = tileInfo[c*3+0];
		if (placing&&dragging) {
			tileState[k*3+0] = stateJump;
			tileState[k*3+1] = (byte)(c==6?40+frame:frame);
			tileState[k*3+2] = (byte)(GameMap.mapTheme*40+0);
		} else {
			switch (c) {
			case 11:
			case 12:
				tileState[k*3+0] = blinkTimer%20<10?(byte)stateIdle:(byte)stateJump;
				tileState[k*3+1] = (byte)frame;
				tileState[k*3+2] = 0;
				spawnList[placedCount++] = (short) k;
				break;
			case 13:
			case 14:
				tileState[k*3+0] = stateJump;
				tileState[k*3+1] = (byte)frame;
				tileState[k*3+2] = (byte)0;
				break;
			case 17:
			case 18:
				tileState[k*3+0] = 0;
				tileState[k*3+1] = (byte)frame;
				tileState[k*3+2] = (byte)(GameMap.mapTheme*40+0);
				break;
			default:
				tileState[k*3+0] = 0;
				tileState[k*3+1] = (byte)frame;
				tileState[k*3+2] = 0;
			}
		}
		int w = pieceSize/10;
		int h = pieceSize%10;
		remaining += w*h;
		for (int i=0;i<h;i++) {
			for (int j=0;j<w;j++) {
				int m = k+i*cols+j;
				if (i==0&&j==0) {
					tiles[k] = (byte)c;
				} else {
					tiles[m] = (byte)(-50-(10*j+i));
				}
			}
		}
	}

	private void drawAllTiles (int ox,int oy) {

		for (int i=0;i<tiles.length;i++) {
			if (tiles[i]>-1) {
				int posX = ox + blockPx*(i%cols);
				int posY = oy + rowHeight*(i/cols);
				animateTile(i, posX, posY);
			}
		}
	}
	
	protected void drawTiles (int x,int y,boolean force,byte priority) {
		int mw = 16;
		int mh = 8;
		if (!autoDone) {
			scrollSpeed--;
			if (scrollSpeed<0) {
				autoDone = true;
				scrollSpeed = 0;
			}
			y -= scrollSpeed*scrollSpeed*3/2;
		}
		for (int i=0;i<tiles.length;i++) {
			if (tiles[i]>-1) {
				int posX = x + mw*(i%cols);
				int posY = y + mh*(i/cols);
				if (!autoDone) {
					posY -= scrollSpeed*scrollSpeed*7/(1+i/cols);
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
					int dir = i-totalTiles;
					posX =cellW+2*cellW*dir;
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
				if (state ==stateJump||(hasPath&&tex==44)) {
					if (!force) {
						continue;
					}
				}
				drawTileSprite(posX,posY,tiles[i],frame,priority);
			}
		}
	}
	
	protected void drawTileSprite (int posX, int posY, int kind, int spriteIndex,byte priority) {
		byte spriteGroup = tileInfo[kind*3+1];
		switch (spriteGroup) {
		case 11:
			for (int i=0;i<2;i++) {
				DrawQueue.addSpriteRegion(11, posX+offsetX+i*cellW, offsetY+320, mapFlags*cellW, cellH/2, cellW, cellH/2, 36, (byte)0,110);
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

	private void loadMap (int world, int level) {
		visibleCols = (240-cellW*2)/cellW/2+1;
		int n = level+1;
		String suffix = ""+(world+1)+(n<10?"0"+n:""+n);
		try {
			InputStream in = "".getClass().getResourceAsStream("/mapData/Tmap0"+suffix+".dat");
			DataInputStream dis = new DataInputStream(in);
			totalTiles = cols*rows;
			tiles = new byte[totalTiles+1*visibleCols];
			tileState = new byte[(totalTiles+1*visibleCols)*3];

			for (int i=0;i<1*visibleCols;i++) {
				byte frame = tileInfo[21*3+0];
				tiles[totalTiles+i] = 21;
				tileState[(totalTiles+i)*3+0] = stateJump;
				tileState[(totalTiles+i)*3+1] = frame;
				tileState[(totalTiles+i)*3+2] = 0;
			}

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
		if (world!=1||(world==1&&(level==0||level==2))) {
			hasBonus = false;
		}
	}

	final byte bonusBase = 40;

	static byte[] bonusData;

	static byte bonusCount;

	static boolean hasBonus;

	public int spriteForKind (int kind) {
		int id = 12;
		switch (kind) {
		case 18:
			id = 24;
			break;
		case 19:
			id = 24;
			break;
		case 20:
			if (GameEngine.paused) {
				id = 23;
			} else {
				id = 13;
			}
			break;
		default:
			if (kind==21||(tileInfo[kind*3+1]==18&&tileInfo[kind*3+0]<8)) {
				id = 11;
			}
			break;
		}
		return id;
	}

	// cells covered by a larger tile hold -50 minus their offset from the tile's top-left cell
	public int anchorOf (int i) {
		int k = i;
		if (tiles[i]<-1) {
			int offset = tiles[i]- -50;
			int depth = offset%10;
			int width = offset/10;
			k = i+depth*cols+width;
		}
		return k;
	}

	protected int findTile (boolean collectOnly, int i, int offset) {
		int dir=0;
		dir += mapTheme*40;
		if (collectOnly) {
			if (i+offset>=0&&i+offset<tiles.length&&tiles[i+offset]>=-1) {
				int k = i+offset;
				if (tiles[k]==-1) {
					return k;
				}
				if (tileState[k*3+2]!=dir||tileState[k*3+0]!=stateJump) {
					k = -1;
					return k;
				}
				return k;
			} else {
				int k = -1;
				return k;
			}
		} else {
			for (int c = i+offset;c>=0&&c<tiles.length;c+=offset) {
				if (isFreeArea(c)) {
					return c;
				}
			}
			int k = -1;
			return k;
		}
	}

	protected boolean isFreeArea (int i) {
		if (i%cols==cols-1) {
			if (pieceSize/10 ==2) {
				return false;	
			}
		}
		for (int c=0;c<pieceSize%10;c++) {
			for (int r=0;r<pieceSize/10;r++) {
				int k = i+c*cols+r;
				if (k>=tiles.length) {
					return false;
				}
				if (tiles[k]!=-1) {
					return false;
				}
			}
		}
		return true;
	}

	public static short[] pathData;

	public static byte scrollSpeed;

	public boolean hasPath;

	public static boolean finished;

	public static byte stage;

	private void handleSelect (){
		if (cancelling) {
			for (int i=0;i<spawnList.length;i++) {
				if (cursorTile==spawnList[i]) {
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
			if (!dragging) {
				if (tiles[cursorTile]==-1) {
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
			if (selectedKind==17||selectedKind==18) {
				placing = true;
				lastTile = cursorTile;
			}
		}
	}

	public void update () {
		if (blinkTimer2!=-1) {
			blinkTimer2++;
			if (blinkTimer2>=300) {
				blinkTimer2=-1;
			}
		}
		if (hasPath&&autoDone) {
			updatePieces();
		}
		drawAllTiles(originX, originY);
	}

	public void updateTile (int i,boolean collected, int px, int py, int cellW, int cellH,boolean landed) {
		byte state = tileState[i*3+0];
		byte frame = tileState[i*3+1];
		byte stage = tileState[i*3+2];
		byte kind = tiles[i];
		byte tex = tileInfo[kind*3+1];
		switch (kind) {
		case 0:
		case 1:
			GameEngine.spawnEffect(false, 0, px+cellW/2,py+cellH/2, spriteIds[kind],-1);
			clearTile(i, false);
			game.spawnAt(px+cellW/2, py+cellH/2);
			return;
		case 2:
		case 3:
		case 4:
		case 5:
			if (!landed&&state==stateIdle) {
				state = 1;
				stage = 0;
			} else if ((collected||landed)) {
				GameEngine.spawnEffect(false, 0, px+cellW/2,py+cellH/2, spriteIds[kind],-1);
				clearTile(i, false);
				game.spawnAt(px+cellW/2, py+cellH/2);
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
			int next = (new byte[] {4, 1, 2})[kind-7];
			if (landed) {
				clearTile(i,false);
				for (int j=0;j<2;j++) {
					GameEngine.spawnEffect(false, 0, px+cellW/2, py+cellH/4+cellH/2*j, spriteIds[next],-1);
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
			if (!landed&&state==stateIdle) {
				state = 1;
				frame++;
			} else if (landed||state==1) {
				clearTile(i, false);
				int x = px+cellW/2;
				int y = py+cellH/2;
				int[] data = new int[] {x,y,15,0};
				GameEngine.effects.addElement(data);
				return;
			}
			break;
		case 13:
		case 14:
			if (state==stateIdle) {
				switch (kind) {
				case 13:
					addScore((stage+1)*baseSpeed);
					break;
				case 14:
					if (game.enemies.size()==0&&hasPath) {
						Bullet bullet = new Bullet(game);
						byte type = GameEngine.palette[worldNo];
						bullet.init((byte)0,px-6, py+24, type,GameEngine.frameCount%3==0);
						bullet.delay = 10;
						game.enemies.addElement(bullet);
					}
					break;
				}
				state = 1;
				stage++;
				GameEngine.spawnEffect(false, 0, px+cellW/2, py+cellH/2, 46, GameEngine.playerDead?2:0);
			}
			break;
		case 15:
			clearTile(i, false);
			GameEngine.spawnEffect(false, 0, px+cellW/2,py+cellH/2, 2,-1);
			break;
		case 16:
			clearTile(i, false);
			GameEngine.spawnEffect(false, 0, px+cellW/2,py+cellH/2, 3,-1);
			break;
		case 17:
			if (state==stateIdle) {
				state = 1;
				frame = 0;
				replaceTiles(stage, (byte)-128, (byte)2, (byte)6, (byte)-128);
				GameEngine.spawnEffect(true, 0, px+cellW/2,py+cellH, 86,2);
			} else if (state==1) {
				state = 0;
				frame = 1;
				replaceTiles(stage, (byte)-128, (byte)2, (byte)40, (byte)-128);
				GameEngine.spawnEffect(false, 0, px+cellW/2,py+cellH, 86,3);
			}
			GameEngine.spawnEffect(false, 0, px+cellW/2,py+cellH/2, 87,-1);
			break;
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
	
	public void animateTile (int i,int px, int py) {
		byte state = tileState[i*3+0];
		byte frame = tileState[i*3+1];
		byte stage = tileState[i*3+2];
		byte kind = tiles[i];
		switch (kind) {
		case 4:
		case 5:
			if (state==1&&stage>=80) {
				state = 0;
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
				if (frame>=10) {
					if (GameEngine.playerDead) {
						clearTile(i, false);
						spawnRandomTile();
					} else {
						frame = 6;
						state = 0;
					}
				}
			}
			if (state==stateJump) {
				byte[] frames = {4,3,3,2,1,1};
				int r = -128;
				if (frame<40) {
					r = (frame-6)/2;
					frame++;
					if (frame>=12) {
						state = 0;
						frame = 6;
					}
				} else if (frame>=40&&frame<=45) {
					r = (45-frame)/2;
					frame++;
				}
				if (r!=-128) {
					DrawQueue.addSpriteRegion(18, px+8, py+4,48+frames[r*2+0],0+frames[r*2+1],16-frames[r*2+0]*2,8-frames[r*2+1]*2,3, (byte)0,45);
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
			stage++;
			if (state==stateJump&&stage>=60) {
				state = stateIdle;
				stage = 0;
			} else if ((state==stateIdle&&stage>=30)){
				state = stateJump;
				stage = 0;
			}
			if (GameEngine.playerDead&&state==stateJump&&stage==30) {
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
			if (autoDone&&state==stateJump&&(stage<6||stage>=55)) {
				int k = stage/2;
				if (stage>=55) {
					k = (60-stage)/2;
				}
				byte[] data = new byte[] {6,5,3};
				for (int c=0;c<2;c++) {
					DrawQueue.addSpriteRegion(0, px+8, py, (k+0)%4*16,(k+0)/4*16,data[k],16,c==0?24:20, (byte)(c==0?0:1), 45);
				}
			}
			break;
		case 14:
		case 13:
			if (!hasPath&&state==stateJump) {
				state = stateIdle;
				break;
			}
			if (state==1) {
				frame++;
				byte next = tileInfo[kind*3+0];
				if (frame>=next+3) {
					frame = next;
					if (stage==1&&GameEngine.playerDead) {
						clearTile(i, false);
						spawnRandomTile();
						break;
					}
					if (stage==3) {
						if (!hasPath) {
							clearTile(i, false);
							break;
						}
						tileState[i*3+0] = state;
						tileState[i*3+1] = frame;
						tileState[i*3+2] = 0;
						startPieceMove(i);
						return;
					}
					state = 0;
				}
			} 
			break;
		case 16:
		case 15:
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
					state = 0;
					if (GameEngine.playerDead) {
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
		if (tiles[i]!=-1) {
			tileState[i*3+0] = state;
			tileState[i*3+1] = frame;
			tileState[i*3+2] = stage;
		}
	}

	public void drawAll () {
		drawAllTiles(originX, originY);
	}

	public void renderWithPieces(){
		render();
		if (hasPath&&autoDone) {
			drawPieceLabels();
		}
	}

	public boolean isClear () {
		if (GameEngine.frameCount>=tickLimit) {
		}
		for (int i=0;i<tiles.length;i++) {
			if (tiles[i]>-1) {
				byte tex = tileInfo[tiles[i]*3+1];
				byte action = tileInfo[tiles[i]*3+2];
				if (action>=0&&action<=5||action>=7&&action<=9||action==10) {
					return false;
				}
			}
		}
		return true;
	}

	public void render (){
		drawGauge(0, 320, bgType, mapFlags);
		drawHud();
		if (!GameEngine.playerDead||!GameEngine.bannerVisible) {
			drawTiles(originX, originY, false, (byte)20);
		}
	}

	public int originX;

	public int originY;

	public static void addScore (int k) {
		score = Math.min(score+k, 999999);
	}

	public static final byte dropLimit = 90;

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
		t = anchorOf(lastTile);
		if (tiles[t]!=noTile) {
			jumped = true;
			int kind = tiles[t];
			int action = tileInfo[kind*3+2];
			pieceSize = spriteForKind(action);
		}
		return t;
	}

	static boolean moving;

	static boolean placing;

	static boolean dragging;

	static boolean cancelling;

	static int placedCount;

	protected void clearTile (int k,boolean force) {
		short kind = (short) tiles[k];
		if (kind == -1) {
			return;
		}
		byte state = tileState[k*3+0];
		byte frame = tileState[k*3+1];
		byte stage = tileState[k*3+2];
		byte tex = tileInfo[kind*3+1];
		byte action = tileInfo[kind*3+2];
		int pieceSize = spriteForKind(action);
		if (action==kindCollectible) {
			pieceSize = 23;
		}
		if (tex==18&&state==stateJump) {
			return;
		}
		int w = pieceSize/10;
		int h = pieceSize%10;
		remaining -= w*h;
		for (int i=0;i<h;i++) {
			for (int j=0;j<w;j++) {
				if (i==0&&j==0) {
					tiles[k] = -1;
					tileState[k*3+0] = -1;
					tileState[k*3+1] = -1;
					tileState[k*3+2] = -1;
				} else {
					tiles[k+i*cols+j] = -1;
				}
			}
		}
		if (force&&(tex==86||tex==88)) {
			mapTheme--;
			w = replaceTiles(stage, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
			remaining -= w;
		}
		if (GameEngine.playerDead) {
			if (action<7||action>9) {
				remaining--;
			}
			if (action<7) {
				spawnRandomTile();
			}
		}
		if (!GameEngine.paused) {
			if (action<=9) {
				int multiplier = 1;
				if (blinkTimer2!=-1) {
					multiplier = blinkCount;
				}
				addScore(multiplier*actionCost[action]);
			} else if (action==kindCollectible) {
				GameEngine.frameCount = Math.max(GameEngine.frameCount-300, 0);
			} else if (action==kindTimeBonus1||action==kindTimeBonus2){
				blinkCount = action-kindTimeBonus1+2;
				blinkTimer2 = 0;
			}
		}
	}

	// applies the given values to every linked block of the group; -128 leaves that value unchanged
	private int replaceTiles (int group, byte newKind, byte newState, byte newFrame, byte newStage) {
		int count = 0;
		for (int i=0;i<tiles.length;i++) {
			short kind = (short) tiles[i];
			if (kind>-1) {
				byte state = tileState[i*3+0];
				byte stage = tileState[i*3+2];
				byte tex = tileInfo[kind*3+1];
				byte action = tileInfo[kind*3+2];
				if (tex==18&&(state==stateJump&&action<6||action==6)&&group==stage) {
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

	public boolean autoDone;

	public static int blinkTimer;

	private void drawGrid () {
		for (int i=0;i<rows;i++) {
			for (int j=0;j<cols;j++) {
				DrawQueue.addFilledShape((byte)1,originX+j*blockPx,originY+i*rowHeight,blockPx,rowHeight, false, 20, 0xffffff, 20);
			}
		}
	}

	public static short[] spawnList;

	final byte initialLives = 4;

	int remaining;

	public static int cursorTile;

	public static int lastTile;

	public static int pieceSize;

	public static int selectedKind;

	public int findSpawnSlot () {
		int somecol = cols/2;
		final int[] order = new int[] {
				somecol,
				somecol-1,
				somecol+1,
				somecol-2,
				somecol+2,
				somecol-3,
				somecol+3,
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
				for (int index=row;index<rows;index++) {
					int k = cols*index+col;
					if (tiles[k]!=noTile) { 
						startK = anchorOf(k);
						if (tiles[startK]>=6) {
							break;
						}
					}
					count++;
				}
				if (count>=rows-1-row) {
					int k = cols*row+col;
					return k;
				}
			}
		}
		return -1;
	}

	public GameMap (GameEngine owner) {
		game = owner;
	}

	public boolean checkHit (int index,byte triggerType, int triggerX, int triggerY, int triggerW, int triggerH, int targetX, int targetY, int targetW, int targetH) {
		int posX = triggerX;
		int posY = triggerY;
		int posW = triggerW;
		int posH = triggerH;
		switch (triggerType) {
		case 44:
			if (hasPath) {
				posX = -1000;
				posY = -1000;
				for (int i=0;i<3;i++) {
					int v = pathData[i*9+8];
					int state = pathData[i*9+6];
					if (v<0||state==stateJump) {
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

	public void setLevel (int n) {
		if (n!=48&&n!=49) {
			worldNo = n/12;
			levelNo = n%12;
		} else {
			worldNo = 3;
			levelNo = n-36;
		}
	}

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
			tiles[i] = -1;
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

	public void spawnRandomTile () {
		byte[] kinds = {0, 1, 2,3,4,5,6,7,8,9,11,12,13, 19};
		byte kind = kinds[Math.abs(GameEngine.random.nextInt())%kinds.length];
		pieceSize = spriteForKind(kind);
		int size = spriteForKind(kind);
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

	public void initLevel () {
		cols = 10;
		rows = 16;
		hasPath = false;
		switch (GameEngine.gameMode) {
		case 23:
			totalTiles = cols*rows;
			tiles = new byte[cols*rows];
			tileState = new byte[cols*rows*3];
			for (int i=0;i<3;i++) {
				if (game.counters[i]==1) {
					GameEngine.dateSlot = i;
					game.counters[i] = -1;
					break;
				}
			}
			game.loadRecord(3+GameEngine.dateSlot, this);
			break;
		default:
			loadMap(worldNo, levelNo);
			break;
		}
		mapPxW = cols*16;
		mapPxH = rows*8;
		originX = (240-16*cols)/2;
		originY = 320-hudH-16+85;
		autoDone = false;
		scrollSpeed = 10;
		finished = false;
		stage = -1;
		blinkTimer2 = -1;
	}

	// waits until the two bottom rows hold no regular blocks, then lowers the map in four steps
	public void updateSink () {
		if (!finished) {
			if (stage==-1) {
				int clearCount = 0;
				for (int i=tiles.length-cols*2;i<tiles.length;i++) {
					if (tiles[i]!=-1) {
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
					stage = 0;
				}
				return;
			}
			stage++;
			originY = 320-hudH-4*(4-stage);
			for (int i=0;i<GameEngine.balls.size();i++) {
				Puck obj = (Puck) GameEngine.balls.elementAt(i);
				if (obj.active&&obj.posY<=originY+mapPxH) {
					obj.posY += 4;
				}
			}
			if (stage>=4) {
				finished = true;
			}
		}
	}

	public void writeMap (DataOutputStream dos) {
		try {
			dos.writeInt(mapTheme);
			dos.write(tileState);
			System.out.println("map.mapData = "+tiles.length);
			dos.write(tiles);
			dos.writeByte(bgType);
			System.out.println("map.write bg type  :"+bgType);
			dos.writeInt(mapFlags);
			for (int i=0;i<spawnList.length;i++) {
				dos.writeShort(spawnList[i]);
			}
			dos.writeInt(placedCount);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("write map file error");
		}
	}

	public void saveGame (DataOutputStream dos) {
		try {
			dos.write(new byte[] {scrollSpeed,stage}); 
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
			dos.writeInt(blinkTimer2);
			dos.writeInt(blinkCount);
			dos.writeInt(mapPxW);
			dos.writeInt(mapPxH);
			dos.writeBoolean(autoDone);
			dos.writeBoolean(finished);
			
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("error: saveGame");
		}
	}

	public void loadGame (DataInputStream dis) {
		try {
			byte[] data = new byte[2];
			dis.read(data);
			scrollSpeed = data[0];
			stage = data[1];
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
			blinkTimer2 = dis.readInt();
			blinkCount = dis.readInt();
			mapPxW = dis.readInt();
			mapPxH = dis.readInt();
			autoDone = dis.readBoolean();
			finished = dis.readBoolean();
			
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("error: readGame");
		}
	}

	public void readMap (DataInputStream dis) {
		try {
			mapTheme = dis.readInt();
			dis.read(tileState);
			dis.read(tiles);
			bgType = dis.readByte();
			System.out.println("read bg type"+bgType);
			mapFlags = dis.readInt();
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
