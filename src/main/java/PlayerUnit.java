/*
 * Models one paddle that can sit on any of four sides, facing 0 to 3. It is steered by key
 * commands, or by senseTargets following the ball when kind is ALT_LAYOUT. Commands and events
 * only record a pending mode through setNextState, and update commits it with applyPendingState
 * before running timed slot effects and the per-mode movement, so a mode change takes hold on the
 * next update. render draws the paddle as two mirrored halves, duplicated while the widening slot
 * runs, and during the intro it also advances the static tick that update reads. Static lives,
 * tick and paddle anchor coordinates are shared by every instance, and saveState and loadState
 * must keep one field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Uses inherited fields game, mode, pendingMode, baseX, baseY, moveX and moveY. baseX/baseY is the
 * centre of the paddle at normal size; the paddle reaches halfWidth before it and spread after it
 * along its axis.
 */
public class PlayerUnit extends Entity {
  static final byte MODE_IDLE = 0;
  static final byte MODE_RUN = 1;
  static final byte MODE_JUMP = 2;
  static final byte MODE_FALL = 3;
  public byte facing;
  /**
   * Doubles as the number of effect slots and as the base speed: DEFAULT_LAYOUT paddles move 20
   * units per update and ALT_LAYOUT ones 10.
   */
  static final byte ACTION_LENGTH = 10;
  static final byte MODE_STUCK = 3;

  static final byte BODY_HEIGHT = 20;
  public byte speed;

  byte halfWidth;
  int width;
  byte halfHeight;
  /**
   * Both sizes come from the width and height columns of the first sprite rectangle, so the two
   * layouts get the same halfWidth and halfHeight.
   */
  public static final byte SMALL_WIDTH = SpriteLayout.SPRITE_RECTS[0][2];
  public static final byte SMALL_HEIGHT = SpriteLayout.SPRITE_RECTS[0][3];
  public static final byte LARGE_WIDTH = SMALL_WIDTH;
  public static final byte LARGE_HEIGHT = SMALL_HEIGHT;

  static final byte INTRO_TICKS = 24;
  /**
   * Intro counter shared by all instances: resetLevel zeroes it, render increments it once per
   * call while in PHASE_INIT, and update reads it to serve the ball at 4 and to leave the intro at
   * INTRO_TICKS.
   */
  static int tick;

  public static final byte PHASE_INIT = 0;
  public static final byte PHASE_IDLE = 1;
  public static final byte PHASE_MOVE = 2;
  public static final byte PHASE_STRIKE = 3;
  public static final byte PHASE_DEAD = 4;
  /**
   * Length of the paddle past baseX. resetLevel sets it to halfWidth and slot 1 widens it up to
   * three halfWidths, which also moves the far wall clamp and the second drawn copy.
   */
  int spread;
  /**
   * Command last pressed by senseTargets, released before the next one is pressed so presses and
   * releases pair up; it starts at -1, the value of CMD_UP.
   */
  int heldCommand = -1;

  byte kind;

  public static final byte DEFAULT_LAYOUT = 0;
  public static final byte ALT_LAYOUT = 1;

  private int variant;
  private int lane;
  /**
   * Indexed by variant / 3 in setVariant, so a DEFAULT_LAYOUT paddle needs a variant from 0 to 8.
   */
  public static final byte[] SPRITE_IDS = { 78, 79, 80 };
  public byte spriteId;

  static final byte HIT_FRAMES = 7;
  static final byte BONUS_SLOT = HIT_FRAMES + 2;
  public static final byte INIT_CODE = 0;
  static final byte FIRST_INDEX = 0;
  static final byte DEATH_FRAMES = 4;
  public int step;
  public static final byte STEP_ZERO = 0;
  public static final byte WEIGHT_ZERO = 0;
  public static final byte CMD_UP = -1;
  public static final byte CMD_DOWN = -2;
  public static final byte CMD_LEFT = -3;
  public static final byte CMD_ACCEPT = 1;
  public static final byte SCREEN_HALF = 120;
  public static final int CHARGE_BAR_WIDTH = 74;

  public static final int BONUS_CHARGES = 3;
  public static final int ORIGIN_X = SCREEN_HALF;
  public static final int ORIGIN_Y = 302;

  /**
   * Ten parallel arrays, one entry per effect slot. slotState is FLAG_ON while the slot runs, and
   * slotCount is its tick counter, except that slot 6 keeps a marker value there and BONUS_SLOT
   * keeps its charge count.
   */
  public byte[] slotState;
  public int[] slotCount;
  public boolean[] slotActive;
  byte prevState;
  int stateTicks;
  boolean reverse;

  public static final byte SLOT_TIMER = BONUS_SLOT;
  public static final byte GROUP_THREE = 3;
  public static final byte MAX_HITS = 3;

  /**
   * Tick count at which each slot expires in updateSlots; slot 6 and BONUS_SLOT skip that
   * countdown, so their entries never end them.
   */
  public static final int[] slotLimit = { 40, 120, 120, 120, 120, 120, 120, 60, 60, 120 };

  /**
   * Shared life counter. Entering PHASE_DEAD decrements it, and a paddle stays dead once it drops
   * below zero.
   */
  public static int lives;
  public static final byte MAX_LIVES = 8;
  public static final byte WALL_OFFSET = 5;
  public static final byte TILE_SIZE = 8;

  public static final byte ANIM_STEPS = 3;
  public static final byte ANIM_GAP = 4;
  public byte bonusPhase;
  public int hits;
  public int catchCount;
  public static final byte FLAG_ON = 1;
  public static final byte NONE = -1;
  public static final byte MODE_NULL = 0;
  public int hold;
  public static final byte GROUP_TWO = 2;
  public boolean slowed;
  public byte slowCounter;

  /**
   * update waits this many ticks, 8 * 10 = 80, before ending the slow effect.
   */
  private byte slowLimit = TILE_SIZE * 10;
  public boolean stunned;
  /**
   * Anchor coordinates resetLevel uses to place paddles: left and right X for facings 0 and 1, top
   * and bottom Y for facings 2 and 3.
   */
  public static int topPaddleY;
  public static int bottomPaddleY;
  public static int leftPaddleX;
  public static int rightPaddleX;

  /**
   * Leaves kind at 0, so this paddle uses DEFAULT_LAYOUT.
   */
  public PlayerUnit(GameEngine engine) {
    setup(engine);
  }

  public PlayerUnit(GameEngine engine, byte id, byte direction) {
    // kind must be set before setup, because setup picks the size from it.
    kind = id;
    facing = direction;
    setup(engine);
  }

  private void setup(GameEngine engine) {
    this.game = engine;

    slotState = new byte[ACTION_LENGTH];
    slotCount = new int[ACTION_LENGTH];
    slotActive = new boolean[ACTION_LENGTH];

    switch (kind) {
      case DEFAULT_LAYOUT:
        halfWidth = SMALL_WIDTH;
        halfHeight = SMALL_HEIGHT;
        break;
      case ALT_LAYOUT:
        halfWidth = LARGE_WIDTH;
        halfHeight = LARGE_HEIGHT;
        break;
    }

    width = halfWidth * 2;
  }

  /**
   * Only records the requested mode; applyPendingState commits it on the next update, so of
   * several calls in one tick only the last counts. Entering PHASE_DEAD acts at once: a life is
   * lost, a death effect spawns at the paddle, and every enemy is removed with its own effect.
   */
  public void setNextState(byte nextState) {
    prevState = mode;
    pendingMode = nextState;
    stateTicks = 0;

    switch (pendingMode) {
      case PHASE_DEAD:
        lives--;
        GameEngine.spawnEffect(false, 0, baseX, baseY, 82, -1);

        for (int i = 0; i < game.enemies.size(); i++) {
          Bullet monster = (Bullet) game.enemies.elementAt(i);

          GameEngine.spawnEffect(false, 0, monster.baseX + monster.width / 2, monster.baseY - monster.height / 2, 25, -1);
          // Step the index back because removeElementAt shifts later enemies down one place;
          // without it every other enemy would survive.
          game.enemies.removeElementAt(i--);
        }
        break;
    }
  }

  private void applyPendingState() {
    // Commits a pending mode only when it differs from the current one, clearing step so strike
    // frames restart; entering PHASE_INIT also resets the paddle's level state.
    if (pendingMode != mode) {

      step = STEP_ZERO;
      mode = pendingMode;

      switch (mode) {
        case PHASE_INIT:
          resetLevel();
          break;
      }
    }
  }

  /**
   * Starts a slot with the given counter value. Slots 6 and 3 are not restarted while running, but
   * any other slot restarts from value. Every accepted call also clears bonusPhase, catchCount and
   * hold, whatever the slot.
   */
  public void setSlot(byte slot, int value) {
    if (slot == 6 || slot == GROUP_THREE) {
      if (slotState[slot] == FLAG_ON) {
        return;
      }
    }

    slotState[slot] = FLAG_ON;
    slotCount[slot] = value;
    slotActive[slot] = true;
    bonusPhase = MODE_IDLE;
    catchCount = 0;
    hold = 0;
  }

  /**
   * Runs once per update. Each running slot first applies its effect using the counter from before
   * this tick. Then, apart from slots 6 and BONUS_SLOT, it either expires at its slotLimit or
   * counts up. sign is scratch space reused by several cases.
   */
  private void updateSlots() {
    Puck ball = game.ball;
    int sign = -1;

    for (int i = 0; i < slotState.length; i++) {
      byte state = slotState[i];
      int value = slotCount[i];
      int limit = slotLimit[i];

      if (state == FLAG_ON) {
        switch (i) {
          case 0:
            // Slot 0 steers the ball by the paddle's motion since the last tick. follow is 40 * 5
            // / 8 = 5, so a paddle that moved right sends the ball at (+5, +5), one that moved
            // left at (-5, +5), and a still paddle leaves the velocity alone.
            int follow = ((TILE_SIZE * 5) / 8);
            int deltaPos = baseX - moveX;

            if (deltaPos > 0) {
              ball.velX = Math.abs(follow);
              ball.velY = Math.abs(follow);
            } else if (deltaPos < 0) {
              ball.velX = -Math.abs(follow);
              ball.velY = Math.abs(follow);
            }

            moveX = baseX;
            moveY = baseY;
            break;
          case 1:
            sign = 0;
            // Slot 1 widens the paddle over its first five ticks and narrows it over its last five
            // with the same steps. Counts 0..4 give sign 1, 2, 4, 5, 7; spread grows by twice that
            // and baseX shifts back by it, so both ends move. With limit 120, counts 116..120
            // index 4..0 and undo it, 38 units each way.
            byte[] pattern = new byte[] { 1, 2, 4, 5, 7 };

            if (value < 5) {
              sign = pattern[value];
            } else if (value > limit - 5) {
              sign = -pattern[limit - value];
            }

            if (sign != 0) {
              spread += sign * 2;
              baseX -= sign;

              // Keep the width between one and three halfWidths, and keep the shifted paddle
              // between the walls.
              spread = Math.max(spread, halfWidth);
              spread = Math.min(spread, halfWidth * 3);

              baseX = Math.max(baseX, GameMap.leftWallX + halfWidth);
              baseX = Math.min(baseX, GameMap.rightWallX - spread);
            }
            break;
          // Slot 3 holds the ball near the paddle. While hold is zero, the ball gets an extra move
          // by its own velocity each tick and is eased down while above baseY - 30.
          case 3:
            if (ball.velY > 0) {
              ball.pushing = true;
            }

            int ballVelX = ball.velX;
            int ballVelY = ball.velY;

            // Pre-decrement then clamp, so hold counts 2, 1, 0 and then stays at 0.
            hold = Math.max(--hold, 0);

            if (hold == 0) {
              ball.posX += ballVelX;
              ball.posY += ballVelY;
            } else {
              ball.pushing = false;
            }

            int minBallY = baseY - 55;
            int maxBallY = baseY - 30;

            if (ball.posY < maxBallY && hold == 0) {
              // The downward nudge is a quarter of the vertical speed when pushing and half
              // otherwise; velY -8 gives 2 or 4. Pushing also moves the turn-back line from baseY
              // - 55 up to baseY - 70.
              int assist = ball.pushing ? Math.abs(ball.velY / 4) : Math.abs(ball.velY / 2);

              if (ball.pushing) {
                minBallY = baseY - 70;
              }

              ball.posY += assist;
            }

            if (ball.velY < 0) {
              // rng lies in 0..999, so rng % 5 raises the line by 0 to 16 in steps of ANIM_GAP.
              // With baseY 300 and rng % 5 == 3, a rising ball turns down once posY <= 257 and is
              // then held for 2 ticks.
              int rng = Math.abs((GameEngine.random.nextInt() / 1000) % 1000);

              if (ball.posY <= minBallY + (rng % 5) * ANIM_GAP) {
                ball.velY = Math.abs(ball.velY);
                hold = 2;
              }
            }
            break;
          // Slot 7 drops a pair of bombs every eighth tick: counts 0, 8, ..., 56 within its limit
          // of 60, so eight pairs. They fall 6 units inside each end of the paddle and 2 below
          // baseY; the second X reduces to baseX + spread - 6.
          case 7:
            if (value % TILE_SIZE == 0) {
              int bombX1 = baseX - halfWidth + 6;
              int bombY1 = baseY + 2;
              game.addBomb(bombX1, bombY1, 0);

              int bombX2 = (baseX + halfWidth) + (spread - halfWidth) * 1 - 6;
              game.addBomb(bombX2, bombY1, 1);
            }
            break;
          // BONUS_SLOT edits map tiles only while active with a non-zero bonusPhase. Phase 1,
          // started by command 48, sweeps with the counter writing 0 and drops to phase 0 after
          // visibleCols ticks. Phase -1 sweeps down from visibleCols writing 2 and switches the
          // slot off after visibleCols + 10 ticks.
          case BONUS_SLOT:
            if (slotActive[i] && bonusPhase != MODE_IDLE) {
              int visibleCols = GameMap.visibleCols;
              int mapLen = game.level.totalTiles;
              int mapVal = 2;

              switch (bonusPhase) {
                case -1:
                  sign = Math.max(visibleCols - value, 0);

                  if (slotCount[i] >= visibleCols + 10) {
                    slotActive[i] = false;
                    slotCount[i] = 0;
                  }
                  break;
                case 1:
                  sign = value;
                  mapVal = 0;

                  if (slotCount[i] >= visibleCols) {
                    bonusPhase = 0;
                  }
                  break;
              }

              // the same tile change is applied at both ends of the row
              if (value % 2 == 1) {
                // Only odd counts write, and halving turns 1, 3, 5 into columns 0, 1, 2. With
                // visibleCols 20 and value 7, the first entry of tiles mapLen + 3 and mapLen + 16
                // is set, each tile taking three tileState entries.
                sign /= 2;
                game.level.tileState[(mapLen + sign) * 3 + 0] = (byte) mapVal;
                game.level.tileState[(mapLen + GameMap.visibleCols - sign - 1) * 3 + 0] = (byte) mapVal;
              }

              if (slotActive[i]) {
                slotCount[i]++;
              }
            }
            break;
        }

        // A slot expires on the tick its old counter equals the limit, after its effect has run
        // once with that value.
        if (i != 6 && i != BONUS_SLOT) {
          if (value >= limit) {
            slotState[i] = 0;
            slotActive[i] = false;
            slotCount[i] = 0;
          } else {
            slotCount[i]++;
          }
        }
      }
    }
  }

  /**
   * Draws per-slot overlays: a marker sprite at the paddle while slot 6 holds -2, and the bonus
   * charge bar while the bonus is charging outside duel and boss modes.
   */
  private void drawTimers() {

    for (int i = 0; i < slotState.length; i++) {
      byte state = slotState[i];
      int value = slotCount[i];

      if (state == FLAG_ON) {
        switch (i) {
          case 6:
            if (value == -2) {
              DrawQueue.addSpriteRegion(4, baseX, baseY + 2, 0, 0, TILE_SIZE,
                  TILE_SIZE, 33, (byte) 0, 60);
            }
            break;
          case BONUS_SLOT:
            if (GameEngine.duelActive == false && GameEngine.bossMode == false && slotActive[i] == false) {
              int barWidth = CHARGE_BAR_WIDTH;
              int barFill = CHARGE_BAR_WIDTH;

              // Full bar at BONUS_CHARGES, otherwise proportional: 2 charges give 74 * 2 / 3 = 49
              // pixels.
              if (BONUS_CHARGES != value) {
                barFill = barWidth * value / BONUS_CHARGES;
              }

              for (int j = 0; j < 2; j++) {
                DrawQueue.addSprite(73, ORIGIN_X + GameMap.offsetX, ORIGIN_Y + GameMap.offsetY, j == 0 ? 24 : 20,
                    j == 0 ? (byte) 0 : (byte) 1, 10 + 100);
              }

              // Starting 37 units (half of 74) left of ORIGIN_X centres the bar there.
              DrawQueue.addFilledShape((byte) 1, ORIGIN_X + GameMap.offsetX - 37,
                  ORIGIN_Y + GameMap.offsetY + BONUS_CHARGES, barFill, BONUS_CHARGES, true, 20,
                  65535, 10 + 100);
            }
            break;
        }
      }
    }
  }

  /**
   * Clamps the paddle, commits any pending mode, lets an ALT_LAYOUT paddle choose commands, runs
   * slot effects and the slow timer, then acts on the committed mode. The commit comes first so
   * that commands given since the last update act this tick.
   */
  public void update() {
    baseX = Math.max(baseX, GameMap.leftWallX + halfWidth + GameMap.offsetX);
    baseX = Math.min(baseX, GameMap.rightWallX - spread + GameMap.offsetX);

    applyPendingState();

    if (kind == ALT_LAYOUT) {
      senseTargets();
    }

    updateSlots();

    if (slowed) {
      slowCounter++;

      if (slowCounter >= slowLimit) {
        // Ending the slow effect restores the DEFAULT_LAYOUT speed of 20, whatever the kind.
        speed = ACTION_LENGTH * 2;
        slowCounter = 0;
        slowed = false;
      }
    }

    switch (mode) {
      case PHASE_INIT:
        reverse = true;

        if (tick >= INTRO_TICKS) {
          setNextState(PHASE_IDLE);
        }

        if (kind != ALT_LAYOUT) {
          // At tick 4 a non-ALT paddle serves from the screen centre. facing indexes pairs in
          // randomVector, so 0 serves toward (-1, 0), 1 toward (1, 0), 2 toward (0, -1) and 3
          // toward (0, 1); boss mode passes 4 instead of 2.
          if (tick == 4) {
            byte[] randomVector = new byte[] { -1, 0, 1, 0, 0, -1, 0, 1 };
            Puck ball = game.ball;

            byte randX = randomVector[facing * 2];
            byte randY = randomVector[facing * 2 + 1];

            ball.reset(randX, randY, 1, (byte) 0, GameEngine.bossMode ? (byte) 4 : (byte) 2, SCREEN_HALF,
                GameMap.screenCenterY, false);
          }
        }
        break;
      case PHASE_MOVE:
        switch (facing) {
          case 0:
          case 1:
            // reverse moves toward smaller Y. Vertical paddles stay within playTop + halfWidth and
            // 320 - halfWidth, and unlike horizontal ones they still move while stunned.
            baseY += reverse ? -speed : speed;
            baseY = Math.max(baseY, GameMap.playTop + halfWidth);
            baseY = Math.min(baseY, 320 - halfWidth);
            break;
          case 2:
          case 3:
            if (!stunned) {
              baseX += reverse ? -speed : speed;
              baseX = Math.max(baseX, GameMap.leftWallX + halfWidth + GameMap.offsetX);
              baseX = Math.min(baseX, GameMap.rightWallX - spread + GameMap.offsetX);
            }
            break;
        }
        break;
      case PHASE_STRIKE:
        reverse = true;
        // render shows frame min(step, 1), and after four strike ticks the paddle idles again.
        step++;

        if (step >= 4) {
          step = STEP_ZERO;
          setNextState(PHASE_IDLE);
        }
        break;
      case PHASE_DEAD:
        stateTicks++;
        // step -1 hides the paddle, since render's loop needs step >= 0.
        step = -1;

        // After one tick per DIAL_RECTS entry, a paddle with lives left re-enters the intro. In a
        // duel it is instead parked in mode -1, which no case handles, so it stays hidden. With
        // lives below zero it stays dead.
        if (stateTicks >= SpriteLayout.DIAL_RECTS.length && lives >= 0) {
          if (GameEngine.duelActive) {
            mode = -1;
            pendingMode = -1;
          } else {
            setNextState(PHASE_INIT);
          }
        }
        break;
    }
  }

  /**
   * Plays the paddle by pressing and releasing the same commands a player would. Speed is reset to
   * 10 every call and cut to 10 / 3 = 3 when the ball is within 15 units along the paddle's axis.
   * While the ball is level with the paddle's span, the previous command stays held.
   */
  public void senseTargets() {
    speed = ACTION_LENGTH;
    int ballX = game.ball.posX;
    int ballY = game.ball.posY;

    switch (facing) {
      case 0:
      case 1:
        if (ballY < baseY - halfWidth) {
          // Releasing first lets the new press overwrite the release's idle request within the
          // same tick.
          handleRelease(heldCommand);
          heldCommand = CMD_UP;
          handleCommand(heldCommand);
        } else if (ballY > baseY + spread) {
          handleRelease(heldCommand);
          heldCommand = CMD_DOWN;
          handleCommand(heldCommand);
        }

        if (Math.abs(ballY - baseY) <= 15) {
          speed /= GROUP_THREE;
        }
        break;
      case 2:
      case 3:
        // A horizontal paddle strikes (-5) only when the ball is not pushing and lies within 10
        // across and 15 deep of baseX, baseY; otherwise it chases.
        if (game.ball.pushing || Math.abs(ballX - baseX) > 10
            || Math.abs(ballY - baseY) > 15) {
          if (ballX < baseX - halfWidth) {
            handleRelease(heldCommand);
            heldCommand = CMD_LEFT;
            handleCommand(heldCommand);
          } else if (ballX > baseX + spread) {
            handleRelease(heldCommand);
            heldCommand = -4;
            handleCommand(heldCommand);
          }

          if (Math.abs(ballX - baseX) <= 15) {
            speed /= GROUP_THREE;
          }
        } else {
          handleRelease(heldCommand);
          heldCommand = -5;
          handleCommand(heldCommand);
        }
        break;
    }
  }

  /**
   * Ticks 10..16 show stamp frames 0..3, two ticks each. From tick 7, eight sprites fly out along
   * POLY_POINTS, scaled by (tick + 5 + tick / 2) / 100: at tick 10 the scale is 20, so a point
   * value of 50 gives an offset of 10. From tick 10 the point set cycles with tick % 3.
   */
  public void drawIntro() {
    if (tick >= 10 && tick <= 16) {
      DrawQueue.addRegionSprite(19, ORIGIN_X, GameMap.screenCenterY, SpriteLayout.STAMP_RECTS[(tick - 10) / 2], 3,
          (byte) 0, 95);
    }

    if (tick >= 7) {
      for (int i = 0; i < TILE_SIZE; i++) {
        int tf = tick / 2;
        int factor = tick >= 10 ? tick % GROUP_THREE : 0;
        int dx = (tick + 5 + tf) * SpriteLayout.POLY_POINTS[factor][i * 2 + 0] / 100;
        int dy = (tick + 5 + tf) * SpriteLayout.POLY_POINTS[factor][i * 2 + 1] / 100;
        DrawQueue.addSprite(20, ORIGIN_X + dx, GameMap.screenCenterY + dy, 3, (byte) 0, 75 + 20);
      }
    }
  }

  /**
   * Skipped while a duel banner shows. Draws one copy of the paddle, or two while slot 1 widens
   * it, each as two mirrored halves q = 0 and q = 1. Nothing is drawn while step is negative, and
   * tick advances only once the level intro is done or in boss mode.
   */
  public void render() {
    if (GameEngine.duelActive && GameEngine.bannerVisible) {
      return;
    }

    drawTimers();

    int drawX = -1;
    int drawY = -1;
    int anchor = -1;
    int transform = -1;
    int spriteId = this.spriteId;

    for (int k = 0; k < (slotState[1] == FLAG_ON ? 2 : 1) && step >= 0; k++) {
      for (int q = 0; q < 2; q++) {

        if (mode == PHASE_INIT) {
          int introLag = 0;

          switch (facing) {
            case 0:
            case 1:
              // During the intro render places the halves itself. Vertical halves start (15 -
              // tick)^2 above and below the centre and meet at tick 15; tick 12 gives 9.
              // Horizontal halves slide in from both screen edges by tick^2, meeting at 120 from
              // tick 11. The coordinate ends at the q = 1 value.
              int introFrame = Math.max(introLag, 15 - tick);
              baseY = (q == 0 ? GameMap.screenCenterY - introFrame * introFrame
                  : GameMap.screenCenterY + introFrame * introFrame);

              break;
            case 2:
            case 3:
              int slide = Math.min(tick * tick, SCREEN_HALF);
              baseX = q == 0 ? introLag + slide : ORIGIN_X * 2 - slide;
              break;
          }
        }

        byte[] srcRect = null;
        int idx = 0;
        // Each lane owns seven rectangles: +0/+1 for facings 2 and 3, +2/+3 for facings 0 and 1,
        // and +4..+6 the glow frames used by DEFAULT_LAYOUT.
        int laneStart = 7 * lane;
        byte[][] srcRects = null;

        int halfOffset = -1;
        int halfDim = -1;
        int halfMax = -1;

        switch (kind) {
          case DEFAULT_LAYOUT:
            idx = laneStart;
            srcRects = SpriteLayout.SPRITE_RECTS;
            halfMax = halfWidth;

            halfOffset = q == 0 ? -halfMax : halfMax;
            break;
          case ALT_LAYOUT:
            idx = laneStart;
            srcRects = SpriteLayout.BORDER_RECTS;
            // ALT_LAYOUT halves sit apart by the width of its first border rectangle rather than
            // by halfWidth.
            halfDim = SpriteLayout.BORDER_RECTS[0][2];
            halfOffset = q == 0 ? -halfDim : halfDim;

            break;
        }

        switch (facing) {
          case 0:
            srcRect = srcRects[idx + 2 + Math.min(step, 1)];

            drawX = baseX;
            // (spread - halfWidth) * k shifts the second copy to the far end of the widened
            // paddle; it is zero for k = 0.
            drawY = baseY + halfOffset + (spread - halfWidth) * k;

            anchor = q == 0 ? 20 : 36;
            transform = q == 0 ? 0 : 2;
            break;
          case 1:
            srcRect = srcRects[idx + 2 + Math.min(step, 1)];

            drawX = baseX + halfHeight;
            drawY = baseY + halfOffset + (spread - halfWidth) * k;

            anchor = q == 0 ? 24 : 40;
            transform = q == 0 ? 1 : 3;
            break;
          case 2:
            srcRect = srcRects[idx + Math.min(step, 1)];

            drawX = baseX + halfOffset + (spread - halfWidth) * k;
            drawY = baseY;

            anchor = q == 0 ? 20 : 24;
            transform = q == 0 ? 2 : 3;
            break;
          case 3:
            srcRect = srcRects[idx + Math.min(step, 1)];
            
            drawX = baseX + halfOffset + (spread - halfWidth) * k;
            drawY = baseY + halfHeight;

            anchor = q == 0 ? 36 : 40;
            transform = q == 0 ? 0 : 1;
            break;
        }

        switch (kind) {
          case DEFAULT_LAYOUT:
            if (stunned) {
              spriteId = 81;
              // A stunned DEFAULT_LAYOUT paddle draws sprite 81 with a 19 x 9 rectangle whose row
              // is picked by variant / 3.
              srcRect = new byte[] { 0,
                  (byte) (9 * (variant / 3)), 19, 9 };
            }

            DrawQueue.addRegionSprite(spriteId, drawX, drawY, srcRect, anchor, (byte) transform, 80);

            // The glow overlay switches halves every three frames and cycles through three frames
            // of the lane.
            if (!stunned && (GameEngine.frameCount / 3) % 2 == q) {
              srcRect = srcRects[idx + 4 + (GameEngine.frameCount % 3)];
              switch (facing) {
                case 0:
                case 1:
                  DrawQueue.addRegionSprite(spriteId, baseX,
                      baseY + halfOffset + (spread - halfWidth) * k,
                      srcRect, q == 0 ? 20 : 36, (byte) 0, 80);
                  break;
                case 2:
                case 3:
                  DrawQueue.addRegionSprite(spriteId,
                      baseX + halfOffset + (spread - halfWidth) * k, baseY, srcRect,
                      q == 0 ? 20 : 24, (byte) 0, 80);
                  break;
              }
            }
            break;
          case ALT_LAYOUT:
            byte[] shadowRect = null;
            int shadowX = drawX;
            int shadowY = drawY;

            // The ALT_LAYOUT paddle draws a fixed shadow rectangle, offset by facing, at layer 80
            // beneath its main sprite at layer 110.
            switch (facing) {
              case 0:
                shadowRect = srcRects[5];
                shadowX -= 5;
                break;
              case 1:
                shadowRect = srcRects[5];
                break;
              case 2:
                shadowRect = srcRects[4];
                shadowY -= TILE_SIZE + 2;
                break;
              case 3:
                shadowRect = srcRects[4];
                shadowY += TILE_SIZE + 2;
                break;
            }

            DrawQueue.addRegionSprite(spriteId, shadowX, shadowY, shadowRect, anchor, (byte) transform,
                80);
            DrawQueue.addRegionSprite(spriteId, drawX, drawY, srcRect, anchor, (byte) transform, 110);
            break;
        }
      }

      if (slowed) {
        DrawQueue.addSprite(29, baseX + (spread - halfWidth) * k, baseY, 3, (byte) 0, 80);
      }
    }

    if (game.level.introDone || GameEngine.bossMode) {
      if (mode == PHASE_INIT) {
        if (kind != ALT_LAYOUT) {
          drawIntro();
        }

        tick++;
      }
    }
  }

  /**
   * lane (v % 3) selects the rectangle group in render, and v / 3 selects the sprite sheet; v = 5
   * gives lane 2 and SPRITE_IDS[1].
   */
  public void setVariant(int v) {
    variant = v;
    lane = v % GROUP_THREE;

    switch (kind) {
      case DEFAULT_LAYOUT:
        spriteId = SPRITE_IDS[variant / 3];
        break;
      case ALT_LAYOUT:
        spriteId = 76;
        break;
    }
  }

  /**
   * Requests PHASE_INIT and resets at once; if the mode was not already PHASE_INIT, the next
   * update's commit runs resetLevel a second time.
   */
  public void reset() {
    setNextState(PHASE_INIT);
    resetLevel();
  }

  /**
   * Outside a duel it clears every slot except BONUS_SLOT, which is marked running so its stored
   * charge survives. It also drops kind 1 balls, rewinds path parts and, except in challenge mode,
   * the frame counter. In a duel, slots are kept and top and bottom paddles start 16 units nearer
   * the centre.
   */
  public void resetLevel() {
    heldCommand = -1;

    int yOffset = 16;

    if (!GameEngine.duelActive) {
      yOffset = 0;
      slowed = false;
      slowCounter = 0;
      stunned = false;

      for (int i = 0; i < slotState.length; i++) {
        if (i == BONUS_SLOT) {
          slotState[i] = FLAG_ON;
        } else {
          slotState[i] = 0;
          slotActive[i] = false;
        }
      }

      Puck.extraBalls = 0;

      for (int i = 0; i < GameEngine.balls.size(); i++) {
        if (((Puck) GameEngine.balls.elementAt(i)).kind == 1) {
          // i-- revisits the index after removal shifts the vector.
          GameEngine.balls.removeElementAt(i--);
        }
      }

      if (GameMap.hasBonus) {
        for (int j = 0; j < game.pathParts.length; j++) {
          game.pathParts[j].currentFrame = -1;
        }
      }

      if (GameEngine.gameMode != GameEngine.MODE_CHALLENGE) {
        GameEngine.frameCount = 0;
      }
    }

    switch (facing) {
      case 0:
      case 1:
        baseX = facing == 0 ? leftPaddleX : rightPaddleX;
        baseY = GameMap.screenCenterY;
        break;
      case 2:
      case 3:
        baseX = SCREEN_HALF;
        baseY = facing == 2 ? topPaddleY + yOffset : bottomPaddleY - yOffset; 
        break;
    }

    switch (kind) {
      case DEFAULT_LAYOUT:
        speed = ACTION_LENGTH * 2;
        break;
      case ALT_LAYOUT:
        speed = ACTION_LENGTH;
        break;
    }

    tick = 0;
    spread = halfWidth;
  }

  /**
   * Acts only after the level intro or in boss mode, and never while PHASE_INIT or PHASE_DEAD is
   * current or pending. Each positive key code shares a branch with a negative command code used
   * by senseTargets.
   */
  public void handleCommand(int command) {
    if (!GameEngine.bossMode && !game.level.introDone) {
      return;
    }

    if (mode == PHASE_INIT || pendingMode == PHASE_INIT) {
      return;
    }

    if (mode == PHASE_DEAD || pendingMode == PHASE_DEAD) {
      return;
    }

    switch (command) {
      case 53:
      case -5:
        if (GameEngine.bonusActive) {
          if (GameEngine.bonusScore > 0) {
            GameMap.addScore(GameEngine.bonusScore);
            GameEngine.bonusScore = 0;
            GameEngine.bonusTimer = 0;
          }
        } else {
          // A strike needs the paddle neither slowed nor stunned, and spread to be a whole
          // multiple of halfWidth, so it is refused mid-resize; halfWidth 10 and spread 14 give 24
          // % 10 = 4.
          if (slowed || stunned || (halfWidth + spread) % halfWidth != 0) {
            break;
          }

          // With slot 6 at its -2 marker and the ball inactive, the strike launches the ball from
          // just above the paddle and moves the marker to -1, which also hides drawTimers' marker.
          if ((!GameEngine.bonusActive && !GameEngine.lockFlag)
              && slotState[6] == FLAG_ON && slotCount[6] == -2) {
            if (game.ball.active == false) {
              game.ball.active = true;
              slotCount[6] = -1;
              game.ball.posX = baseX;
              game.ball.posY = baseY - 4;
            }
          }

          setNextState(PHASE_STRIKE);
        }
        break;
      case 52:
      case CMD_LEFT:
        if (facing == 2 || facing == 3) {
          reverse = true;
          setNextState(PHASE_MOVE);
        }
        break;
      case 54:
      case -4:
        if (facing == 2 || facing == 3) {
          reverse = false;
          setNextState(PHASE_MOVE);
        }
        break;
      case 50:
      case CMD_UP:
        if (facing == 0 || facing == 1) {
          reverse = true;
          setNextState(PHASE_MOVE);
        }
        break;
      case 56:
      case CMD_DOWN:
        if (facing == 0 || facing == 1) {
          reverse = false;
          setNextState(PHASE_MOVE);
        }
        break;
      case 48:
        // Starts the bonus sweep once at least BONUS_CHARGES charges are stored and the sweep is
        // not already running.
        if (!slotActive[BONUS_SLOT] && slotCount[BONUS_SLOT] >= BONUS_CHARGES) {
          slotCount[BONUS_SLOT] = 0;
          bonusPhase = 1;
          slotActive[BONUS_SLOT] = true;
        }
        break;
    }
  }

  /**
   * Returns to idle only when the released command belongs to the paddle's axis: horizontal
   * commands for facings 2 and 3, vertical ones for 0 and 1.
   */
  public void handleRelease(int command) {
    if (!GameEngine.bossMode && !game.level.introDone) {
      return;
    }

    if (mode == PHASE_INIT || pendingMode == PHASE_INIT) {
      return;
    }

    if (mode == PHASE_DEAD || pendingMode == PHASE_DEAD) {
      return;
    }

    switch (command) {
      case -4:
      case CMD_LEFT:
      case 52:
      case 54:
        if (facing > 1) {
          setNextState(PHASE_IDLE);
        }
        break;
      case CMD_DOWN:
      case CMD_UP:
      case 50:
      case 56:
        if (facing <= 1) {
          setNextState(PHASE_IDLE);
        }
        break;
    }
  }

  /**
   * Writes after the Entity data in this exact order: five bytes, seven ints, two booleans, then
   * the ten slot states, ten counts, ten flags and hold. loadState reads the same order, so both
   * must change together. An IOException is printed, not rethrown.
   */
  public void saveState(DataOutputStream dos) {
    super.saveState(dos);

    try {
      byte[] t = new byte[] { kind, facing, speed, bonusPhase, slowCounter };

      dos.write(t);

      dos.writeInt(tick);
      dos.writeInt(spread);
      dos.writeInt(variant);
      dos.writeInt(heldCommand);
      dos.writeInt(step);
      dos.writeInt(hits);
      dos.writeInt(catchCount);

      dos.writeBoolean(slowed);
      dos.writeBoolean(stunned);
      dos.write(slotState);
      for (int i = 0; i < slotCount.length; i++) {
        dos.writeInt(slotCount[i]);
      }

      for (int i = 0; i < slotActive.length; i++) {
        dos.writeBoolean(slotActive[i]);
      }

      dos.writeInt(hold);
    } catch (IOException ex) {
      ex.printStackTrace();
      System.out.println("error: saveGame");
    }
  }

  /**
   * Reads the layout written by saveState. kind is restored before the variant because setVariant
   * uses it to recompute lane and spriteId.
   */
  public void loadState(DataInputStream dis) {
    super.loadState(dis);

    try {
      byte[] t = new byte[5];

      dis.read(t);

      kind = t[0];
      facing = t[1];
      speed = t[2];
      bonusPhase = t[3];
      slowCounter = t[4];

      tick = dis.readInt();
      spread = dis.readInt();
      setVariant(dis.readInt());
      heldCommand = dis.readInt();
      step = dis.readInt();
      hits = dis.readInt();
      catchCount = dis.readInt();

      slowed = dis.readBoolean();
      stunned = dis.readBoolean();
      dis.read(slotState);

      for (int i = 0; i < slotCount.length; i++) {
        slotCount[i] = dis.readInt();
      }

      for (int i = 0; i < slotActive.length; i++) {
        slotActive[i] = dis.readBoolean();
      }

      hold = dis.readInt();
    } catch (IOException ex) {
      ex.printStackTrace();
      System.out.println("error: readGame");
    }
  }
}
