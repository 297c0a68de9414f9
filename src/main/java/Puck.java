import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Puck {
   public static byte extraFlag;
   public boolean halted;

// ── Flags
   public boolean active;
   public int posX;
   public int posY;
// upper bound for a direction index chosen by aimToward
   public static final byte HALF       = 4;
// wall side hit on the last move, or -1
   public int hitSide;

// movement deltas (in pixels per frame)
   public int velX;
   public int velY;
// index of the (horizontal, vertical) step pair in DIR_STEPS
   public int dirIndex;
   public static final byte[] DIR_STEPS = {1, 3, 2, 3, 3, 3, 3, 2, 3, 1, 1, 5 }; // horizontal and vertical step per direction index
   public static final byte MODE_IDLE  = 0;
   public static final byte MODE_ACTIVE = 1;
   public static final byte MODE_HELD  = 2;
// type of puck; kind 2 disappears on the first tile it hits
   public byte kind;
   public static final byte MODE_STUCK        = 2;
// half of the puck's size (pixels)
   public static final byte UNIT = 4;
// pixels of offset per direction index step when aiming
   public static final byte STEP = 4;
// movement speed multiplier
   public byte speed;
// reference to the game engine instance
   private static GameEngine game;
// terrain being collision-tested against
   public static GameMap level;
// set once tile collisions are enabled for this puck
   public boolean arrived;
// true while the puck moves at the boosted speed after a paddle hit
   public boolean pushing;
// per wall side: 1 if a player guards that side, else -1
   private static byte[] slotUsed;
   static final byte LIMIT = 6;

//==============================================================================
// Constructors /Initializers
   public Puck(GameEngine eng) {
      this.game = eng;
   }

//==============================================================================
   public Puck(GameEngine eng, byte id) {
      this.game = eng;
      active = false;
      this.kind = id;
   }

//==============================================================================
   public static void bindLevel(GameMap t) {
      level = t;
      slotUsed = new byte[]{-1, -1, -1, -1};
      for (int i = 0; i < GameEngine.players.size(); i++) {
         PlayerUnit pl = (PlayerUnit) GameEngine.players.elementAt(i);
         slotUsed[pl.facing] = 1;
      }
   }

//==============================================================================
   public void reset(int dx, int dy, int dir, byte id, byte spd, int x, int y, boolean holding) {
      this.halted = false;
      this.active = true;
      this.posX = x;
      this.posY = y;
      this.kind = id;
      this.speed = spd;
      this.dirIndex = dir;
      this.arrived = holding;
      this.velX = dx * spd * DIR_STEPS[dir * 2];
      this.velY = dy * spd * DIR_STEPS[dir * 2 + 1];
      pushing = false;
   }

//==============================================================================
   private int bounceOffWalls() {
      int ret = -1;
      int lo = GameMap.pendingIdx + 4 + GameMap.offsetX;
      int hi = GameMap.scrollY - 4 + GameMap.offsetX;
      int lo2 = GameMap.spawnIdx + GameMap.offsetY;
      int hi2 = 316 + GameMap.offsetY;
      if (posX <= lo) {
         posX = lo;
         velX = -velX;
         if (velY == 0) {
            dirIndex = 3;
            velY = speed * DIR_STEPS[dirIndex * 2 + 1];
         }
         ret = 0;
      } else if (posX >= hi) {
         posX = hi;
         velX = -velX;
         if (velY == 0) {
            dirIndex = 3;
            velY = speed * DIR_STEPS[dirIndex * 2 + 1];
         }
         ret = 1;
      } else if (posY <= lo2 ) {
         posY = lo2 ;
         velY = -velY;
         if (velX == 0) {
            dirIndex = 3;
            velX = speed * DIR_STEPS[dirIndex * 2];
         }
         ret = 2;
      } else if (posY >= hi2) {
         posY = hi2 - 4;
         velY = -velY;
         if (velX == 0) {
            dirIndex = 3;
            velX = speed * DIR_STEPS[dirIndex * 2];
         }
         ret = 3;
      }
      return ret;
   }

//==============================================================================
//  Player collision handling
   public boolean collideWithTrigger() {
      for (int i = 0; i < GameEngine.players.size(); i++) {
         PlayerUnit cr = (PlayerUnit) GameEngine.players.elementAt(i);
         if (cr.mode == 0 ||  cr.mode == 4 ) {
            continue;
         }
         boolean hitH = true;
         int rx2 = cr.halfWidth + cr.spread;
         int rx = -1, ry = -1, rw = -1, rh = -1;
         boolean expand = cr.step != 0;
         int bigr2 = 10;
         switch (cr.facing) {
            case 0: hitH = false;
               rx = cr.baseX;
               ry = cr.baseY - cr.halfWidth;
               rw = cr.halfHeight;
               rh = cr.width;
               if (expand) {
                  rw += bigr2;
               }
               break;
            case 1: hitH = false;
               ry = cr.baseY - cr.halfWidth;
               rw = cr.halfHeight;
               rh = cr.width;
               if (expand) {
                  rw += bigr2;
               }
               rx = cr.baseX + cr.halfHeight - rw;
               break;
            case 2:
               rx = cr.baseX - cr.halfWidth;
               ry = cr.baseY;
               rw = cr.width;
               rh = cr.halfHeight;
               if (expand) {
                  rh += bigr2;
               }
               break;
            case 3:
               rx = cr.baseX - cr.halfWidth;
               rw = cr.width;
               rh = cr.halfHeight;
               if (expand) {
                  rh += bigr2;
               }
               ry = cr.baseY + cr.halfHeight - rh;
               break;
         }
         int times = 1;
         if (cr.spread == cr.halfWidth || cr.spread == cr.halfWidth * 3) {
            times = rx2 / cr.width;
         } else {
            rw = cr.spread + cr.halfWidth;
         }
         for (int j = 0; j < times; j++) {
            rx += j * rw;
            if (!DrawQueue.rectsOverlap(rx, ry, rw, rh, this.posX - 4, this.posY - 4, 8, 8)) {
               continue;
            }
            this.pushing = false;
            if (this.kind == MODE_IDLE && cr.slotState[6] == 1) {
               if (cr.slotCount[6] == -1) {
                  cr.idleTicks++;
                  if (cr.idleTicks >= 4) {
                     cr.slotState[6] = 0;
                  } else {
                     cr.slotCount[6] = -3;
                  }
                  this.pushing = true;
                  return true;
               } else if (cr.slotCount[6] == 0) {
                  this.active = false;
                  cr.slotCount[6] = -2;
                  this.pushing = true;
               }
            } else if (cr.step != 0 && (this.kind == MODE_IDLE || this.kind == 1)) {
               this.pushing = true;
            } else {
               aimToward(cr.baseX, cr.baseY, hitH);
            }
            if (this.pushing) {
               this.speed = 4;
               switch (cr.facing) {
                  case 0:
                  case 1:
                     this.dirIndex = 4;
                     this.velX = this.speed * DIR_STEPS[this.dirIndex * 2];
                     this.velY = (this.posY < cr.baseY ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2 + 1];
                     break;
                  case 2:
                  case 3:
                     this.dirIndex = 0;
                     this.velX = (this.posX < cr.baseX ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2];
                     this.velY = this.speed * DIR_STEPS[this.dirIndex * 2 + 1];
                     break;
               }
            }
            if (cr.facing == 3) {
               this.velY = -this.velY;
            } else if (cr.facing == 1) {
               this.velX = -this.velX;
            }
            arrived = true;
            return true;
         }
      }
      return false;
   }

//==============================================================================
// Picks a direction index from the offset to (x, y) and sends the puck
// away from that point
   public void aimToward(int x, int y, boolean facing) {
      int dir = -1;
      if (facing) {
         dirIndex = (byte) Math.min(Math.abs(posX - x) / STEP, HALF);
         if (posX < x) {
            velX = -speed * DIR_STEPS[dirIndex * 2];
         } else {
            velX = speed * DIR_STEPS[dirIndex * 2];
         }
         velY = speed * DIR_STEPS[dirIndex * 2 + 1];
      } else {
         dirIndex = (byte) Math.min(Math.abs(posY - y) / STEP, HALF);
         if (posY < y) {
            velY = -speed * DIR_STEPS[dirIndex * 2 + 1];
         } else {
            velY = speed * DIR_STEPS[dirIndex * 2 + 1];
         }
         velX = speed * DIR_STEPS[dirIndex * 2];
      }
   }

//==============================================================================
   public void update() {
      if (!active || halted) {
         return;
      }
      if (this.kind == MODE_IDLE && GameEngine.player.mode == 0) {
         return;
      }
      if (this.kind == MODE_IDLE && GameEngine.player.slotState[6] == 1 && GameEngine.player.slotCount[6] == -3
              && GameEngine.player.baseY - posY >= 30) {
         GameEngine.player.slotCount[6] = 0;
      }
      int rebound = 0;
      boolean keep = collideWithTrigger();
      if (keep && GameEngine.player.slotActive[8]) {
         GameEngine.player.slotActive[8] = false;
      }
      if (!arrived) {
         int lo = this.game.level.originY + GameMap.mapPxH + 8 + 4;
         if (GameEngine.player.facing == 3 && posY >= lo) {
            this.arrived = true;
         }
      }
      if (this.arrived && !keep && checkHits()) {
         if (this.kind == MODE_STUCK) {
            this.active = false;
         } else if (this.pushing) {
            this.pushing = false;
            this.speed = 2;
            this.velX = (this.velX < MODE_IDLE ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2];
            this.velY = (this.velY < MODE_IDLE ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2 + 1];
         }
      }
      if (this.kind != MODE_IDLE || GameEngine.player.slotState[3] != 1) {
         posX += velX;
         posY += velY;
      }
      this.hitSide = bounceOffWalls();
      if (this.hitSide != -1) {
         if ((this.kind != MODE_IDLE && this.kind != 1) || slotUsed[this.hitSide] != -1) {
            this.active = false;
            if (this.kind == MODE_IDLE) {
               if (GameEngine.playerDead) {
                  for (int i = 0; i < GameEngine.players.size(); i++) {
                     PlayerUnit pl = (PlayerUnit) GameEngine.players.elementAt(i);
                     if (pl.facing == hitSide) {
                        pl.setNextState((byte) 4);
                        GameEngine.hasVictory = false;
                        if (pl.kind == 0) {
                           GameEngine.hasVictory = true;
                        }
                     }
                  }
               } else {
                  GameEngine.player.setNextState((byte) 4);
               }
            }
         }
         if (this.pushing) {
            this.pushing = false;
            this.speed = 2;
            this.velX = (this.velX < MODE_IDLE ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2];
            this.velY = (this.velY < MODE_IDLE ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2 + 1];
         }
      }
      if (this.hitSide != -1 && GameEngine.player.slotActive[8]) {
         GameEngine.player.slotActive[8] = false;
      }
   }

//==============================================================================
   public void draw() {
      if (!active || halted || (GameEngine.playerDead && GameEngine.bannerVisible)) {
         return;
      }
      switch (this.kind) {
         case MODE_IDLE:
         case 1:
// The player's puck shows a long trail while the player's power 8 is on
            if (this.kind == MODE_IDLE && GameEngine.player.slotActive[8]) {
               for (int i = 6; i >= 0; i--) {
                  DrawQueue.addRegionSprite(5, posX - this.velX / this.speed * i, posY - this.velY / this.speed * i, SpriteLayout.ICON_RECTS[i], 3, (byte) 0, 105);
               }
               break;
            }
// Draw the motion blur trail and the puck itself
            if (this.pushing) {
               int pbx = this.velX;
               int bby = this.velY;
               if (this.kind == MODE_IDLE && GameEngine.player.slotState[3] == 1) {
                  pbx += (pbx > 0 ? 1 : -1) * 2;
                  bby += (bby > 0 ? 1 : -1) * 2;
               }
               for (int i = 4; i >= 1; i--) {
                  DrawQueue.addSpriteRegion(4, posX - pbx / this.speed * i, posY - bby / this.speed * i, i * 4 * 2, this.kind * 4 * 2, 8, 8, 3, (byte) 0, 105);
               }
            }
            DrawQueue.addSpriteRegion(4, posX, posY, 0, kind * 4 * 2, 8, 8, 3, (byte) 0, 105);
            break;
         case MODE_STUCK:
            DrawQueue.addSprite(31, posX, posY, 3, (byte) 0, 105);
            break;
      }
   }

//==============================================================================
   public void resolveMove(int cell, int tx, int ty, int tw, int th, int yourDir, boolean b) {
      byte currentCellState = level.tiles[cell];
// Bounce off the tile; with power 8 on, the player's puck only bounces off some tile kinds
      if (b && this.kind != MODE_STUCK) {
         if (this.kind == MODE_IDLE) {
            if (!GameEngine.player.slotActive[8] || (currentCellState > 5 && (currentCellState < 7 || currentCellState > 9) && currentCellState != 10)) {
               turn(yourDir);
            }
         } else {
            turn(yourDir);
         }
      }
// Tile kind 21 starts the player's bonus phase instead of being hit
      if (this.kind == MODE_IDLE && currentCellState == 21 && GameEngine.player.bonusPhase == 0) {
         GameEngine.player.slotCount[9] = 0;
         GameEngine.player.bonusPhase = -1;
         GameEngine.player.hits = cell - game.level.totalTiles;
         GameEngine.player.hits = (GameEngine.player.hits / 2) * 2;
         return;
      }
      level.updateTile(cell, true, tx, ty, tw, th,  (this.kind == MODE_IDLE &&  GameEngine.player.slotActive[8]));
      int drPointer = 0;
      int[] diag = new int[5];
// Neighbouring tiles of kinds 2..5 are hit as well, at most two of them
      if (currentCellState >= 0 && currentCellState <= 5) {
         int cat1final = 0;
         int cat2final = 0;
         for (int fl = 0; fl < 2; fl++) {
            if ((fl != 0 || cell % level.cols != 0) && (fl != 1 || cell % level.cols != level.cols - 1)) {
               int t = cell + (fl == 0 ? -1 : 1);
               if (t >= 0 && t < level.tiles.length && level.tiles[t] != -1) {
                  int destc = level.anchorOf(t);
                  byte ntype = level.tiles[destc];
                  if (ntype >= 2 && ntype <= 5) {
                     diag[drPointer++] = destc;
                  }
               }
            }
            int t = cell + (fl == 0 ? -1 : 1) * level.cols;
            if (t >= 0 && t < level.tiles.length) {
               if (level.tiles[t] == -1) {
                  continue;
               }
               int destc = level.anchorOf(t);
               byte ntype = level.tiles[destc];
               if (ntype >= 2 && ntype <= 5) {
                  diag[drPointer++] = destc;
               }
            }
         }
      }
      if (drPointer > 2) {
         diag[GameEngine.frameCount % 2] = diag[drPointer - 1];
         drPointer = 2;
      }
      for (int i = 0; i < drPointer; i++) {
         level.updateTile(diag[i], false, -1, -1, -1, -1, false);
      }
   }

//==============================================================================
   public void log(String str) {
      System.out.println(str);
   }

//==============================================================================
   public boolean checkHits() {
      if (level == null) {
         return false;
      }
      int mx = this.posX;
      int my = this.posY;
// Hits collected over the sub-steps, six ints each: cell, x, y, width, height, zone
      int[] hdy = new int[5 * 6];
      int hpc = 0;
      for (int a = 0; a < this.speed; a++) {
         mx = this.posX + (a + 1) * ((this.velX < 0 ? -1 : 1) * DIR_STEPS[this.dirIndex * 2]);
         my = this.posY + (a + 1) * ((this.velY < 0 ? -1 : 1) * DIR_STEPS[this.dirIndex * 2 + 1]);
         for (int b = 0; b < level.tiles.length; b++) {
            if (level.tiles[b] == -1) {
               continue;
            }
            int c = level.anchorOf(b);
            byte cellState = level.tileState[c * 3 + 0];
            if (cellState == 2) {
               continue;
            }
            int tx = level.originX + 16 * (c % level.cols);
            int ty = level.originY + 8 * (c / level.cols);
            byte itemIndex = level.tiles[c];
            byte skt = GameMap.tileInfo[itemIndex * 3 + 1];
            int spr = level.spriteForKind(itemIndex);
            int tsprx = spr / 10;
            int tileW = tsprx * 16;
            int tspry = spr % 10;
            int tileH = tspry * 8;
            if (itemIndex == 21) {
               int spirit = b - level.totalTiles;
               tx = GameMap.cellW + GameMap.cellW * 2 * spirit;
               ty = 320 - GameMap.cellH / 2;
            }
// Some tile kinds are offset or have a smaller hit area
            if (level.checkHit(c, skt, tx, ty, tileW, tileH, mx - 4, my - 4, 8, 8)) {
               switch (skt) {
                  case 39:
                     tx += 8;
                     break;
                  case 44:
                     if (level.hasPath) {
                        tx = -1000;
                        ty = -1000;
                        for (int i = 0; i < 3; i++) {
                           short flag = GameMap.pathData[i * 9 + (9 - 1)];
                           short flag2 = GameMap.pathData[i * 9 + (9 - 3)];
                           if (flag < 0 || flag2 == 2) {
                              continue;
                           }
                           for (int j = 0; j < 4; j++) {
                              if (GameMap.pathData[i * 9 + 2 + j] == c) {
                                 tx = level.originX + GameMap.pieceXY[8 * i + 2 * j + 0];
                                 ty = level.originY + GameMap.pieceXY[8 * i + 2 * j + 1];
                                 break;
                              }
                           }
                        }
                     }
                     break;
                  case 85:
                  case 88:
                     tx += 4;
                     ty += 4;
                     tileW -= 8;
                     tileH -= 8;
               }
               if (skt == 0 && cellState == 0) {
                  dirIndex = 5;
                  this.velX = DIR_STEPS[dirIndex * 2];
                  this.velY = this.speed * DIR_STEPS[dirIndex * 2 + 1];
                  if (itemIndex == 11) {
                     this.velY = -this.velY;
                  }
                  this.posX = tx + tileW / 2 - this.velX;
                  if (this.kind == MODE_STUCK) {
                     active = false;
                  }
                  return false;
               }
               if (this.velX == 0 && !isSlotFree(c, spr, 3, null, 0)) {
                  resolveMove(c, tx, ty, tileW, tileH, 3, true);
                  return true;
               }
               int dir = zoneOf(mx, my, UNIT, tx + tileW / 2, ty + tileH / 2, tileW, tileH);
               if (dir == 0 || !isSlotFree(c, spr, dir, hdy, hpc)) {
                  continue;
               }
               hdy[hpc * 6 + 0] = c;
               hdy[hpc * 6 + 1] = tx;
               hdy[hpc * 6 + 2] = ty;
               hdy[hpc * 6 + 3] = tileW;
               hdy[hpc * 6 + 4] = tileH;
               hdy[hpc * 6 + 5] = dir;
               hpc++;
            }
         }
      }
// Resolve the collected hits; only the preferred ones turn the puck
      if (hpc > 0) {
         for (int i = 0; i < hpc; i++) {
            boolean pref = true;
            for (int j = 0; j < i; j++) {
               if (hdy[j * 6 + 5] == hdy[i * 6 + 5]) {
                  pref = false;
                  break;
               }
            }
            resolveMove(hdy[i * 6 + 0], hdy[i * 6 + 1], hdy[i * 6 + 2], hdy[i * 6 + 3], hdy[i * 6 + 4], hdy[i * 6 + 5], pref);
         }
         return true;
      }
      int[] mv = game.checkHit(mx - 4, my - 4, 8, 8, level, true);
      if (mv != null) {
         resolveMove(mv[0], mv[1], mv[2], mv[3], mv[4], 11, true);
         return true;
      }
      return false;
   }

//==============================================================================
// Returns false if the cell is already in the hit list or the puck cannot
// bounce off it in the given zone with its current heading; otherwise true
   public boolean isSlotFree(int cell, int sprIdMul10, int dir, int[] hit, int hitNum) {
      for (int h = 0; h < hitNum; h++) {
         if (hit[h * 6 + 0] == cell) {
            return false;
         }
      }
      switch (dir) {
         case 2:
            if (velX <= 0) {
               return false;
            }
            break;
         case 3:
            int odir = (velY > 0) ? 3 : 2;
            if (this.hasBlockedNeighbor(cell, sprIdMul10, odir)) {
               return false;
            }
            break;
         case 4:
            if (velX >= 0) {
               return false;
            }
            break;
         case 11:
         case 12:
         case 13:
         case 14:
            int dirA = (dir == 11 || dir == 12) ? 1 : 0;
            int dirB = (dir == 11 || dir == 13) ? 3 : 2;
            if (hasBlockedNeighbor(cell, sprIdMul10, dirA) || hasBlockedNeighbor(cell, sprIdMul10, dirB)) {
               return false;
            }
            break;
      }
      return true;
   }

//==============================================================================
// Returns true if the neighbouring cell in the given direction holds a tile
   public boolean hasBlockedNeighbor(int cell, int sprMul10, int dir) {
      int dw = sprMul10 / 10;
      int dh = sprMul10 % 10;
      int t = -1;
      switch (dir) {
         case 0: // right
            t = cell + dw;
            if (cell % level.cols >= level.cols - dw || t >= level.tiles.length) {
               return false;
            }
            if (level.tiles[t] != -1) {
               return true;
            }
            break;
         case 1: // left
            t = cell - 1;
            if (cell % level.cols <= 0 || t < 0) {
               return false;
            }
            if (level.tiles[t] != -1) {
               return true;
            }
            break;
         case 2: // down
            t = cell + level.cols * (dh);
            if (cell / level.cols >= level.rows - 1 || t >= level.tiles.length) {
               return false;
            }
            if (level.tiles[t] != -1) {
               return true;
            }
            break;
         case 3: // up
            t = cell - level.cols;
            if (cell / level.cols <= 0 || t < 0) {
               return false;
            }
            if (level.tiles[t] != -1) {
               return true;
            }
            break;
      }
      return false;
   }

//==============================================================================
// Changes the puck's heading after it hit a tile in the given zone
   public void turn(int dir) {
      int ox = 0;
      int oy = 0;
// Corner hits take one of the first five direction indices, chosen by frame count
      if (dir >= 11) {
         dirIndex = GameEngine.frameCount % 5;
         ox = this.speed * DIR_STEPS[dirIndex * 2];
         oy = this.speed * DIR_STEPS[dirIndex * 2 + 1];
      }
      if (dirIndex == 5) {// backstep
         this.posX -= this.velX;
         this.posY -= this.velY;
         dirIndex = 0;
         ox = this.speed * DIR_STEPS[dirIndex * 2];
         oy = this.speed * DIR_STEPS[dirIndex * 2 + 1];
         this.velX = (this.velX < 0 ? -1 : 1) * ox;
         this.velY = (this.velY < 0 ? -1 : 1) * oy;
      }
      switch (dir) {
         case 2: // mirror left-right
            this.velX = -this.velX;
            break;
         case 3: // mirror up-down
            this.velY = -this.velY;
            break;
         case 4: // mirror left-right
            this.velX = -this.velX;
            break;
         case 11: // top-left corner
            this.velX = -ox;
            this.velY = -oy;
            break;
         case 12: // bottom-left corner
            this.velX = -ox;
            this.velY = oy;
            break;
         case 13: // top-right corner
            this.velX = ox;
            this.velY = -oy;
            break;
         case 14: // bottom-right corner
            this.velX = ox;
            this.velY = oy;
            break;
      }
// Small jitter of the position after each bounce
      int rnd = 3 + Math.abs(GameEngine.random.nextInt() / 1000 % 1000) % 2;
      posX += (2 - GameEngine.frameCount % rnd);
      posY += (2 - GameEngine.frameCount % rnd);
   }

//==============================================================================
// Finds the zone of the point (x, y) around a rectangle centred at (cx, cy)
// of size (w, h), with a margin of offs:
//   2 = left face, 3 = between the left and right edges, 4 = right face
//  11 = top-left corner, 12 = bottom-left corner,
//  13 = top-right corner, 14 = bottom-right corner
// Returns 0 if the point is outside the margin or too far from a corner
   public int zoneOf(int x, int y, int offs, int cx, int cy, int w, int h) {
// Add a margin to create detection zone around the bounds
      if (x <= cx - w / 2 - offs || x >= cx + w / 2 + offs
              || y <= cy - h / 2 - offs || y >= cy + h / 2 + offs) {
         return 0;
      }
      if (x < cx - w / 2) { // left of the rectangle
         if (y < cy - h / 2) { // top corner zone?
            if (DrawQueue.isWithinRadius(x, y, cx - w / 2, cy - h / 2, 4)) {
               return 11;
            }
         } else if (y < cy + h / 2) { // plain left face
            return 2;
         } else { // bottom corner zone
            if (DrawQueue.isWithinRadius(x, y, cx - w / 2, cy + h / 2, 4)) {
               return 12;
            }
         }
      } else if (x < cx + w / 2) { // between the left and right edges
         return 3;
      } else { // right of the rectangle
         if (y < cy - h / 2) { // top corner zone?
            if (DrawQueue.isWithinRadius(x, y, cx + w / 2, cy - h / 2, 4)) {
               return 13;
            }
         } else if (y < cy + h / 2) { // plain right face
            return 4;
         } else {
            if (DrawQueue.isWithinRadius(x, y, cx + w / 2, cy + h / 2, 4)) {
               return 14;
            }
         }
      }
      return 0;
   }

   public void save(DataOutputStream dos) {
      try {
         dos.write(new byte[]{kind, speed});
         dos.write(slotUsed);
         dos.writeInt(posX);
         dos.writeInt(posY);
         dos.writeInt(hitSide);
         dos.writeInt(velX);
         dos.writeInt(velY);
         dos.writeInt(dirIndex);
         dos.writeBoolean(halted);
         dos.writeBoolean(active);
         dos.writeBoolean(arrived);
         dos.writeBoolean(pushing);
      } catch (java.io.IOException ecx) {
         ecx.printStackTrace();
         System.out.println("error: saveGame");
      }
   }

   public void load(DataInputStream dis) {
      try {
         byte[] temp = new byte[2];
         dis.read(temp);
         this.kind = temp[0];
         this.speed = temp[1];
         slotUsed = new byte[4];
         dis.read(slotUsed);
         posX = dis.readInt();
         posY = dis.readInt();
         hitSide = dis.readInt();
         velX = dis.readInt();
         velY = dis.readInt();
         dirIndex = dis.readInt();
         halted = dis.readBoolean();
         active = dis.readBoolean();
         arrived = dis.readBoolean();
         pushing = dis.readBoolean();
      } catch (java.io.IOException ecx) {
         ecx.printStackTrace();
         System.out.println("error: readGame");
      }
   }
}
