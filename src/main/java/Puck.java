/*
 * Simulates one puck bouncing through a tile level between player paddles. Each frame, update()
 * checks paddle contact through collideWithPlayers, then tile contact through checkHits, moves the
 * puck, and clamps it against the walls with bounceOffWalls. checkHits probes ahead in sub-steps,
 * sorts each contact into a face or corner with zoneOf and canBounceOff, and hands it to
 * resolveMove, which turns the puck and damages tiles. Velocities are built from speed times a
 * DIR_STEPS pair with a sign. The static level and guardedSides are shared by all pucks and set by
 * bindLevel, which must run before update.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Puck {
   public static byte extraBalls;
   /**
    * Stops update and draw while leaving active unchanged.
    */
   public boolean halted;

// ── Flags
   public boolean active;
   /**
    * Centre of the puck in screen pixels; hit tests use the 8x8 box from posX-4, posY-4.
    */
   public int posX;
   public int posY;
// upper bound for a direction index chosen by aimToward
   public static final byte MAX_AIM_DIR       = 4;
// wall side hit on the last move, or -1
   public int hitSide;

// movement deltas (in pixels per frame)
   public int velX;
   public int velY;
// index of the (horizontal, vertical) step pair in DIR_STEPS
   public int dirIndex;
   /**
    * Six direction indices 0..5; index d reads its horizontal step at 2d and its vertical step at
    * 2d+1. For example, index 0 gives (1,3), a steep heading; index 4 gives (3,1), a shallow one;
    * index 5 gives (1,5).
    */
   public static final byte[] DIR_STEPS = {1, 3, 2, 3, 3, 3, 3, 2, 3, 1, 1, 5 }; // horizontal and vertical step per direction index
   /**
    * Kind 0 is the player's own puck and the only kind tied to the player's powers. Kind 1 shares
    * its paddle and wall handling.
    */
   public static final byte KIND_PLAYER  = 0;
   public static final byte MODE_ACTIVE = 1;
   public static final byte MODE_HELD  = 2;
// type of puck; kind 2 disappears on the first tile it hits
   public byte kind;
   public static final byte KIND_SHOT        = 2;
// half of the puck's size (pixels)
   public static final byte HALF_SIZE = 4;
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
   private static byte[] guardedSides;
   static final byte LIMIT = 6;

//==============================================================================
// Constructors /Initializers
   public Puck(GameEngine eng) {
      // game is static, so every construction rebinds the engine that all pucks use.
      this.game = eng;
   }

//==============================================================================
   public Puck(GameEngine eng, byte id) {
      // Stays inactive, so update and draw ignore it until reset is called.
      this.game = eng;
      active = false;
      this.kind = id;
   }

//==============================================================================
   public static void bindLevel(GameMap t) {
      // Must run after GameEngine.players is filled and before any update, because update indexes
      // guardedSides by wall side. Each player's facing (0..3) marks its wall as guarded; sides
      // with no player stay -1.
      level = t;
      guardedSides = new byte[]{-1, -1, -1, -1};
      for (int i = 0; i < GameEngine.players.size(); i++) {
         PlayerUnit pl = (PlayerUnit) GameEngine.players.elementAt(i);
         guardedSides[pl.facing] = 1;
      }
   }

//==============================================================================
   public void reset(int dx, int dy, int dir, byte id, byte spd, int x, int y, boolean holding) {
      // dx and dy only choose signs; magnitudes come from spd and the step pair. For example, dir
      // 1, spd 2, dx -1, dy 1 gives velX = -1*2*2 = -4 and velY = 1*2*3 = 6.
      this.halted = false;
      this.active = true;
      this.posX = x;
      this.posY = y;
      this.kind = id;
      this.speed = spd;
      this.dirIndex = dir;
      // With holding true the puck collides with tiles at once; otherwise tile hits wait for a
      // paddle contact or the facing-3 check in update.
      this.arrived = holding;
      this.velX = dx * spd * DIR_STEPS[dir * 2];
      this.velY = dy * spd * DIR_STEPS[dir * 2 + 1];
      pushing = false;
   }

//==============================================================================
   private int bounceOffWalls() {
      // Returns 0 for the left wall, 1 for the right, 2 for the top, 3 for the bottom, or -1 for
      // none. The else-if chain reports only one side per call, and left/right are tested first.
      int side = -1;
      // Side limits sit 4 px (HALF_SIZE) inside the walls, so the puck's edge, not its centre,
      // touches the wall.
      int minX = GameMap.leftWallX + 4 + GameMap.offsetX;
      int maxX = GameMap.rightWallX - 4 + GameMap.offsetX;
      int minY = GameMap.playTop + GameMap.offsetY;
      int maxY = 316 + GameMap.offsetY;
      if (posX <= minX) {
         posX = minX;
         velX = -velX;
         // Mirroring velX leaves a zero velY at zero, so the puck is given direction 3's vertical
         // step. For example, speed 2 gives velY = 2*2 = 4, moving down.
         if (velY == 0) {
            dirIndex = 3;
            velY = speed * DIR_STEPS[dirIndex * 2 + 1];
         }
         side = 0;
      } else if (posX >= maxX) {
         posX = maxX;
         velX = -velX;
         if (velY == 0) {
            dirIndex = 3;
            velY = speed * DIR_STEPS[dirIndex * 2 + 1];
         }
         side = 1;
      } else if (posY <= minY ) {
         posY = minY ;
         velY = -velY;
         // Likewise, a purely vertical puck gets direction 3's horizontal step so it does not keep
         // bouncing on one line.
         if (velX == 0) {
            dirIndex = 3;
            velX = speed * DIR_STEPS[dirIndex * 2];
         }
         side = 2;
      } else if (posY >= maxY) {
         posY = maxY - 4;
         velY = -velY;
         if (velX == 0) {
            dirIndex = 3;
            velX = speed * DIR_STEPS[dirIndex * 2];
         }
         side = 3;
      }
      return side;
   }

//==============================================================================
//  Player collision handling
   public boolean collideWithPlayers() {
      // Tests each player not in PHASE_INIT or PHASE_DEAD. It returns true on the first paddle hit
      // after setting a new heading, and false if no paddle was hit.
      for (int i = 0; i < GameEngine.players.size(); i++) {
         PlayerUnit pl = (PlayerUnit) GameEngine.players.elementAt(i);
         if (pl.mode == PlayerUnit.PHASE_INIT ||  pl.mode == PlayerUnit.PHASE_DEAD ) {
            continue;
         }
         boolean horizontal = true;
         int length = pl.halfWidth + pl.spread;
         int rx = -1, ry = -1, rw = -1, rh = -1;
         // While the paddle's step is nonzero, its rectangle reaches 10 px further toward the
         // field.
         boolean expand = pl.step != 0;
         int strikeReach = 10;
         // Facing 0 and 1 are upright paddles on the left and right walls; facing 2 and 3 lie flat
         // on the top and bottom.
         switch (pl.facing) {
            case 0: horizontal = false;
               rx = pl.baseX;
               ry = pl.baseY - pl.halfWidth;
               rw = pl.halfHeight;
               rh = pl.width;
               if (expand) {
                  rw += strikeReach;
               }
               break;
            case 1: horizontal = false;
               ry = pl.baseY - pl.halfWidth;
               rw = pl.halfHeight;
               rh = pl.width;
               if (expand) {
                  rw += strikeReach;
               }
               // rx is placed after rw is final, so the right-hand paddle's outer edge stays at
               // baseX + halfHeight and any reach grows leftward.
               rx = pl.baseX + pl.halfHeight - rw;
               break;
            case 2:
               rx = pl.baseX - pl.halfWidth;
               ry = pl.baseY;
               rw = pl.width;
               rh = pl.halfHeight;
               if (expand) {
                  rh += strikeReach;
               }
               break;
            case 3:
               rx = pl.baseX - pl.halfWidth;
               rw = pl.width;
               rh = pl.halfHeight;
               if (expand) {
                  rh += strikeReach;
               }
               // Same for the bottom paddle: its outer edge stays fixed and the reach grows
               // upward.
               ry = pl.baseY + pl.halfHeight - rh;
               break;
         }
         int times = 1;
         // At these two spreads the paddle is tested as length/width pieces. For example,
         // halfWidth 8, width 16 and spread 24 give length 32 and two pieces. Any other spread
         // gives one rectangle of width spread + halfWidth.
         if (pl.spread == pl.halfWidth || pl.spread == pl.halfWidth * 3) {
            times = length / pl.width;
         } else {
            rw = pl.spread + pl.halfWidth;
         }
         for (int j = 0; j < times; j++) {
            rx += j * rw;
            if (!DrawQueue.rectsOverlap(rx, ry, rw, rh, this.posX - 4, this.posY - 4, 8, 8)) {
               continue;
            }
            this.pushing = false;
            // Catching with power slot 6. A count of -1 records a catch; the fourth catch ends the
            // power, and earlier catches set -3, which update clears to 0 once the puck is 30 px
            // above the paddle. That early return leaves the velocity unchanged. A count of 0
            // deactivates the puck, marks -2, and still sets the push velocity below.
            if (this.kind == KIND_PLAYER && pl.slotState[6] == 1) {
               if (pl.slotCount[6] == -1) {
                  pl.catchCount++;
                  if (pl.catchCount >= 4) {
                     pl.slotState[6] = 0;
                  } else {
                     pl.slotCount[6] = -3;
                  }
                  this.pushing = true;
                  return true;
               } else if (pl.slotCount[6] == 0) {
                  this.active = false;
                  pl.slotCount[6] = -2;
                  this.pushing = true;
               }
            } else if (pl.step != 0 && (this.kind == KIND_PLAYER || this.kind == 1)) {
               this.pushing = true;
            } else {
               aimToward(pl.baseX, pl.baseY, horizontal);
            }
            if (this.pushing) {
               // A push uses speed 4 with a fixed heading. Side paddles use index 4, so velX is 12
               // and velY is ±4 by which half was hit. Top and bottom paddles use index 0, so velX
               // is ±4 and velY is 12.
               this.speed = 4;
               switch (pl.facing) {
                  case 0:
                  case 1:
                     this.dirIndex = 4;
                     this.velX = this.speed * DIR_STEPS[this.dirIndex * 2];
                     this.velY = (this.posY < pl.baseY ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2 + 1];
                     break;
                  case 2:
                  case 3:
                     this.dirIndex = 0;
                     this.velX = (this.posX < pl.baseX ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2];
                     this.velY = this.speed * DIR_STEPS[this.dirIndex * 2 + 1];
                     break;
               }
            }
            // The pushed and aimed velocities above point right or down. Flipping them for facing
            // 1 and 3 sends the puck away from those paddles too.
            if (pl.facing == 3) {
               this.velY = -this.velY;
            } else if (pl.facing == 1) {
               this.velX = -this.velX;
            }
            // Paddle contact always enables tile collisions from here on.
            arrived = true;
            return true;
         }
      }
      return false;
   }

//==============================================================================
// Picks a direction index from the offset to (x, y) and sends the puck
// away from that point
   public void aimToward(int x, int y, boolean horizontal) {
      if (horizontal) {
         // Offset over STEP picks the index, capped at 4. For example, an offset of 10 px gives
         // index 2 (3,3); an offset of 2 gives index 0 (1,3), steep; 16 or more gives index 4
         // (3,1), shallow. So the further from the paddle centre the puck strikes, the flatter it
         // leaves.
         dirIndex = (byte) Math.min(Math.abs(posX - x) / STEP, MAX_AIM_DIR);
         if (posX < x) {
            velX = -speed * DIR_STEPS[dirIndex * 2];
         } else {
            velX = speed * DIR_STEPS[dirIndex * 2];
         }
         // The other component is always positive here; collideWithPlayers flips it for paddles
         // that face the other way.
         velY = speed * DIR_STEPS[dirIndex * 2 + 1];
      } else {
         dirIndex = (byte) Math.min(Math.abs(posY - y) / STEP, MAX_AIM_DIR);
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
      // Order matters: paddle contact runs first, and tile hits are skipped in a frame where a
      // paddle was hit, so a fresh push is not undone in the same step.
      if (!active || halted) {
         return;
      }
      if (this.kind == KIND_PLAYER && GameEngine.player.mode == PlayerUnit.PHASE_INIT) {
         return;
      }
      // Releases a caught puck (count -3) by resetting the catch count to 0 once it is 30 px above
      // the paddle, so the next contact counts again.
      if (this.kind == KIND_PLAYER && GameEngine.player.slotState[6] == 1 && GameEngine.player.slotCount[6] == -3
              && GameEngine.player.baseY - posY >= 30) {
         GameEngine.player.slotCount[6] = 0;
      }
      boolean hitPlayer = collideWithPlayers();
      // Paddle contact, and later any wall contact, switch off power slot 8.
      if (hitPlayer && GameEngine.player.slotActive[8]) {
         GameEngine.player.slotActive[8] = false;
      }
      if (!arrived) {
         // For a bottom-facing player, a puck that has not yet arrived starts tile collisions once
         // it passes 12 px below the map's pixel height.
         int belowMapY = this.game.level.originY + GameMap.mapPxH + 8 + 4;
         if (GameEngine.player.facing == 3 && posY >= belowMapY) {
            this.arrived = true;
         }
      }
      // A shot vanishes on its first tile hit. A pushed puck drops back to speed 2 but keeps its
      // signs; for example, velX -12 at index 4 becomes -1*2*3 = -6.
      if (this.arrived && !hitPlayer && checkHits()) {
         if (this.kind == KIND_SHOT) {
            this.active = false;
         } else if (this.pushing) {
            this.pushing = false;
            this.speed = 2;
            this.velX = (this.velX < 0 ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2];
            this.velY = (this.velY < 0 ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2 + 1];
         }
      }
      // While power slot 3 is on, the player's puck does not move, but wall checks still run.
      if (this.kind != KIND_PLAYER || GameEngine.player.slotState[3] != 1) {
         posX += velX;
         posY += velY;
      }
      this.hitSide = bounceOffWalls();
      if (this.hitSide != -1) {
         // Other kinds leave play at any wall. Kinds 0 and 1 leave only at a guarded wall and
         // bounce off empty ones.
         if ((this.kind != KIND_PLAYER && this.kind != 1) || guardedSides[this.hitSide] != -1) {
            this.active = false;
            if (this.kind == KIND_PLAYER) {
               // In a duel, the player whose facing matches the wall loses. duelLost ends true
               // only if that player's kind is 0.
               if (GameEngine.duelActive) {
                  for (int i = 0; i < GameEngine.players.size(); i++) {
                     PlayerUnit pl = (PlayerUnit) GameEngine.players.elementAt(i);
                     if (pl.facing == hitSide) {
                        pl.setNextState(PlayerUnit.PHASE_DEAD);
                        GameEngine.duelLost = false;
                        if (pl.kind == 0) {
                           GameEngine.duelLost = true;
                        }
                     }
                  }
               } else {
                  GameEngine.player.setNextState(PlayerUnit.PHASE_DEAD);
               }
            }
         }
         // Wall bounces also end a push, with the same slowdown to speed 2.
         if (this.pushing) {
            this.pushing = false;
            this.speed = 2;
            this.velX = (this.velX < 0 ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2];
            this.velY = (this.velY < 0 ? -1 : 1) * this.speed * DIR_STEPS[this.dirIndex * 2 + 1];
         }
      }
      if (this.hitSide != -1 && GameEngine.player.slotActive[8]) {
         GameEngine.player.slotActive[8] = false;
      }
   }

//==============================================================================
   public void draw() {
      // Nothing is drawn while a duel banner is showing.
      if (!active || halted || (GameEngine.duelActive && GameEngine.bannerVisible)) {
         return;
      }
      switch (this.kind) {
         case KIND_PLAYER:
         case 1:
// The player's puck shows a long trail while the player's power 8 is on
            if (this.kind == KIND_PLAYER && GameEngine.player.slotActive[8]) {
               // Seven icons are drawn from farthest to nearest, each offset by i steps of
               // velocity/speed. For example, velX 6 at speed 2 spaces them 3 px apart, the last
               // one 18 px behind.
               for (int i = 6; i >= 0; i--) {
                  DrawQueue.addRegionSprite(5, posX - this.velX / this.speed * i, posY - this.velY / this.speed * i, SpriteLayout.ICON_RECTS[i], 3, (byte) 0, 105);
               }
               break;
            }
// Draw the motion blur trail and the puck itself
            if (this.pushing) {
               // Four ghosts at 1..4 steps behind. The source x (i*8) picks the frame column and
               // kind*8 picks the row.
               int trailDx = this.velX;
               int trailDy = this.velY;
               if (this.kind == KIND_PLAYER && GameEngine.player.slotState[3] == 1) {
                  // While slot 3 holds the puck, each component gains 2 px before the division by
                  // speed. For example, 12 becomes 14, and 14/4 = 3.
                  trailDx += (trailDx > 0 ? 1 : -1) * 2;
                  trailDy += (trailDy > 0 ? 1 : -1) * 2;
               }
               for (int i = 4; i >= 1; i--) {
                  DrawQueue.addSpriteRegion(4, posX - trailDx / this.speed * i, posY - trailDy / this.speed * i, i * 4 * 2, this.kind * 4 * 2, 8, 8, 3, (byte) 0, 105);
               }
            }
            // Column 0 of the kind's row is the puck itself.
            DrawQueue.addSpriteRegion(4, posX, posY, 0, kind * 4 * 2, 8, 8, 3, (byte) 0, 105);
            break;
         case KIND_SHOT:
            DrawQueue.addSprite(31, posX, posY, 3, (byte) 0, 105);
            break;
      }
   }

//==============================================================================
   public void resolveMove(int cell, int tx, int ty, int tw, int th, int zone, boolean bounce) {
      // cell is a tile's anchor index. tx, ty, tw and th are the hit area checkHits used. zone is
      // a value from zoneOf, or 11 for the fallback hit.
      byte tileKind = level.tiles[cell];
// Bounce off the tile; with power 8 on, the player's puck only bounces off some tile kinds
      if (bounce && this.kind != KIND_SHOT) {
         if (this.kind == KIND_PLAYER) {
            // With slot 8 on, the player's puck turns only on kind 6 or kinds 11 and up, so it
            // passes straight through kinds 0..5 and 7..10.
            if (!GameEngine.player.slotActive[8] || (tileKind > 5 && (tileKind < 7 || tileKind > 9) && tileKind != 10)) {
               turn(zone);
            }
         } else {
            turn(zone);
         }
      }
// Tile kind 21 starts the player's bonus phase instead of being hit
      if (this.kind == KIND_PLAYER && tileKind == 21 && GameEngine.player.bonusPhase == 0) {
         GameEngine.player.slotCount[9] = 0;
         GameEngine.player.bonusPhase = -1;
         // The bonus index is counted past totalTiles and rounded down to even. For example, 7
         // becomes 6. The tile itself is not updated.
         GameEngine.player.hits = cell - game.level.totalTiles;
         GameEngine.player.hits = (GameEngine.player.hits / 2) * 2;
         return;
      }
      // The last argument tells updateTile whether the player's slot-8 power is on.
      level.updateTile(cell, true, tx, ty, tw, th,  (this.kind == KIND_PLAYER &&  GameEngine.player.slotActive[8]));
      int neighbourCount = 0;
      int[] neighbours = new int[5];
// Neighbouring tiles of kinds 2..5 are hit as well, at most two of them
      if (tileKind >= 0 && tileKind <= 5) {
         for (int side = 0; side < 2; side++) {
            // The column test keeps the left and right neighbours from wrapping to the previous or
            // next row.
            if ((side != 0 || cell % level.cols != 0) && (side != 1 || cell % level.cols != level.cols - 1)) {
               int t = cell + (side == 0 ? -1 : 1);
               if (t >= 0 && t < level.tiles.length && level.tiles[t] != -1) {
                  int anchor = level.anchorOf(t);
                  byte neighbourKind = level.tiles[anchor];
                  if (neighbourKind >= 2 && neighbourKind <= 5) {
                     neighbours[neighbourCount++] = anchor;
                  }
               }
            }
            // Vertical neighbours are a whole row away; the bounds check covers the top and bottom
            // rows.
            int t = cell + (side == 0 ? -1 : 1) * level.cols;
            if (t >= 0 && t < level.tiles.length) {
               if (level.tiles[t] == -1) {
                  continue;
               }
               int anchor = level.anchorOf(t);
               byte neighbourKind = level.tiles[anchor];
               if (neighbourKind >= 2 && neighbourKind <= 5) {
                  neighbours[neighbourCount++] = anchor;
               }
            }
         }
      }
      // Only two neighbours are kept, and the frame parity picks which slot the last one
      // overwrites. For example, four found [a,b,c,d] on an even frame become [d,b].
      if (neighbourCount > 2) {
         neighbours[GameEngine.frameCount % 2] = neighbours[neighbourCount - 1];
         neighbourCount = 2;
      }
      for (int i = 0; i < neighbourCount; i++) {
         // Splashed tiles are updated without hit coordinates and with the power flag off.
         level.updateTile(neighbours[i], false, -1, -1, -1, -1, false);
      }
   }

//==============================================================================
   public void log(String str) {
      System.out.println(str);
   }

//==============================================================================
   public boolean checkHits() {
      // Returns true when a tile hit changed the puck, which makes update end a push. It returns
      // false when there is no hit or after the trigger redirect below.
      if (level == null) {
         return false;
      }
      int mx = this.posX;
      int my = this.posY;
// Hits collected over the sub-steps, six ints each: cell, x, y, width, height, zone
      int[] hitList = new int[5 * 6];
      int hitCount = 0;
      // Probes speed points along the unit heading, the a-th one at a+1 steps. For example, speed
      // 2 at index 2 moving right and up probes (+3,-3) and then (+6,-6).
      for (int a = 0; a < this.speed; a++) {
         mx = this.posX + (a + 1) * ((this.velX < 0 ? -1 : 1) * DIR_STEPS[this.dirIndex * 2]);
         my = this.posY + (a + 1) * ((this.velY < 0 ? -1 : 1) * DIR_STEPS[this.dirIndex * 2 + 1]);
         // Every non-empty cell is mapped to its tile's anchor, so a multi-cell tile is tested by
         // its anchor's data. Anchors in state 2 are skipped.
         for (int b = 0; b < level.tiles.length; b++) {
            if (level.tiles[b] == -1) {
               continue;
            }
            int cell = level.anchorOf(b);
            byte cellState = level.tileState[cell * 3 + 0];
            if (cellState == 2) {
               continue;
            }
            int tx = level.originX + 16 * (cell % level.cols);
            int ty = level.originY + 8 * (cell / level.cols);
            byte tileKind = level.tiles[cell];
            byte triggerType = GameMap.tileInfo[tileKind * 3 + 1];
            // Tens digit is the width in 16 px cells and the units digit the height in 8 px cells.
            // For example, 21 gives a 32x8 tile.
            int sizeCode = level.sizeOfKind(tileKind);
            int tileW = sizeCode / 10 * 16;
            int tileH = sizeCode % 10 * 8;
            // Bonus tiles (kind 21) sit in a row near y 320, spaced by their index past
            // totalTiles.
            if (tileKind == 21) {
               int bonusIndex = b - level.totalTiles;
               tx = GameMap.cellW + GameMap.cellW * 2 * bonusIndex;
               ty = 320 - GameMap.cellH / 2;
            }
// Some tile kinds are offset or have a smaller hit area
            if (level.checkHit(cell, triggerType, tx, ty, tileW, tileH, mx - 4, my - 4, 8, 8)) {
               switch (triggerType) {
                  case 39:
                     tx += 8;
                     break;
                  case 44:
                     // This trigger starts off-screen. Each of three 9-value path records whose
                     // last value is not negative and whose seventh is not 2 lists cells at
                     // offsets 2..5; a matching cell takes its position from pieceXY.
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
                              if (GameMap.pathData[i * 9 + 2 + j] == cell) {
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
               // Trigger 0 in state 0 redirects the puck to index 5: velX 1 and velY speed*5,
               // upward for kind 11. The puck is centred on the tile, shots end, and false is
               // returned.
               if (triggerType == 0 && cellState == 0) {
                  dirIndex = 5;
                  this.velX = DIR_STEPS[dirIndex * 2];
                  this.velY = this.speed * DIR_STEPS[dirIndex * 2 + 1];
                  if (tileKind == 11) {
                     this.velY = -this.velY;
                  }
                  this.posX = tx + tileW / 2 - this.velX;
                  if (this.kind == KIND_SHOT) {
                     active = false;
                  }
                  return false;
               }
               // A vertically moving puck counts as a zone-3 hit at once unless a neighbour
               // shields the face it would strike.
               if (this.velX == 0 && !canBounceOff(cell, sizeCode, 3, null, 0)) {
                  resolveMove(cell, tx, ty, tileW, tileH, 3, true);
                  return true;
               }
               // Zones are measured around the tile centre with a HALF_SIZE margin, so the puck's
               // edge counts.
               int zone = zoneOf(mx, my, HALF_SIZE, tx + tileW / 2, ty + tileH / 2, tileW, tileH);
               if (zone == 0 || !canBounceOff(cell, sizeCode, zone, hitList, hitCount)) {
                  continue;
               }
               hitList[hitCount * 6 + 0] = cell;
               hitList[hitCount * 6 + 1] = tx;
               hitList[hitCount * 6 + 2] = ty;
               hitList[hitCount * 6 + 3] = tileW;
               hitList[hitCount * 6 + 4] = tileH;
               hitList[hitCount * 6 + 5] = zone;
               hitCount++;
            }
         }
      }
// Resolve the collected hits; only the preferred ones turn the puck
      if (hitCount > 0) {
         // Only the first hit in each zone turns the puck; a second mirror in the same zone would
         // cancel the first. Every hit still updates its tile.
         for (int i = 0; i < hitCount; i++) {
            boolean pref = true;
            for (int j = 0; j < i; j++) {
               if (hitList[j * 6 + 5] == hitList[i * 6 + 5]) {
                  pref = false;
                  break;
               }
            }
            resolveMove(hitList[i * 6 + 0], hitList[i * 6 + 1], hitList[i * 6 + 2], hitList[i * 6 + 3], hitList[i * 6 + 4], hitList[i * 6 + 5], pref);
         }
         return true;
      }
      // If no tile matched, the engine's own test is used. Its hit is treated as zone 11, so turn
      // picks a corner heading.
      int[] tileHit = game.checkHit(mx - 4, my - 4, 8, 8, level, true);
      if (tileHit != null) {
         resolveMove(tileHit[0], tileHit[1], tileHit[2], tileHit[3], tileHit[4], 11, true);
         return true;
      }
      return false;
   }

//==============================================================================
// Returns false if the cell is already in the hit list or the puck cannot
// bounce off it in the given zone with its current heading; otherwise true
   public boolean canBounceOff(int cell, int sizeCode, int zone, int[] hitList, int hitCount) {
      // Rejects a cell already recorded; hitCount 0 skips this loop, so a null list is allowed.
      for (int h = 0; h < hitCount; h++) {
         if (hitList[h * 6 + 0] == cell) {
            return false;
         }
      }
      switch (zone) {
         // The left face counts only when the puck moves right, and the right face (zone 4) only
         // when it moves left.
         case 2:
            if (velX <= 0) {
               return false;
            }
            break;
         case 3:
            // Moving down strikes the top face, so the tile above (direction 3) would shield it;
            // moving up checks the tile below.
            int odir = (velY > 0) ? 3 : 2;
            if (this.hasBlockedNeighbor(cell, sizeCode, odir)) {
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
            // Each corner is shielded by either neighbour beside it. For example, zone 11
            // (top-left) checks left and up, and zone 14 checks right and down.
            int dirA = (zone == 11 || zone == 12) ? 1 : 0;
            int dirB = (zone == 11 || zone == 13) ? 3 : 2;
            if (hasBlockedNeighbor(cell, sizeCode, dirA) || hasBlockedNeighbor(cell, sizeCode, dirB)) {
               return false;
            }
            break;
      }
      return true;
   }

//==============================================================================
// Returns true if the neighbouring cell in the given direction holds a tile
   public boolean hasBlockedNeighbor(int cell, int sizeCode, int dir) {
      // Right and down look past the tile's full width or height in cells; left and up look one
      // cell away. Any non -1 tile blocks, and edges of the grid never do.
      int dw = sizeCode / 10;
      int dh = sizeCode % 10;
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
   public void turn(int zone) {
      int ox = 0;
      int oy = 0;
// Corner hits take one of the first five direction indices, chosen by frame count
      if (zone >= 11) {
         dirIndex = GameEngine.frameCount % 5;
         ox = this.speed * DIR_STEPS[dirIndex * 2];
         oy = this.speed * DIR_STEPS[dirIndex * 2 + 1];
      }
      // After the trigger redirect (index 5), the puck steps back one move and is converted to
      // index 0 with the same signs. For example, speed 2 and velocity (1,10) become (2,6).
      if (dirIndex == 5) {// backstep
         this.posX -= this.velX;
         this.posY -= this.velY;
         dirIndex = 0;
         ox = this.speed * DIR_STEPS[dirIndex * 2];
         oy = this.speed * DIR_STEPS[dirIndex * 2 + 1];
         this.velX = (this.velX < 0 ? -1 : 1) * ox;
         this.velY = (this.velY < 0 ? -1 : 1) * oy;
      }
      switch (zone) {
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
         // The margin test is strict, so a point exactly offs beyond an edge is outside.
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
         // Zone 3 covers both the top and bottom faces; callers use velY to decide which one was
         // struck.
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

   /**
    * Writes kind and speed as 2 bytes, the 4 guardedSides bytes, six ints and four booleans; load
    * reads them back in this order. Errors are printed, not thrown.
    */
   public void save(DataOutputStream dos) {
      try {
         dos.write(new byte[]{kind, speed});
         dos.write(guardedSides);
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
         // guardedSides is static, so loading any puck replaces the array every puck uses.
         guardedSides = new byte[4];
         dis.read(guardedSides);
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
