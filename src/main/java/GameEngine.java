/*
 * Runs the play loop of a ball-and-paddle game on a 240 by 320 screen. tick advances the state
 * once per frame, render queues sprites for that state, and sendKey and releaseKey pass input to
 * the map editor while paused or to the player otherwise. Shared static flags choose among three
 * modes: a normal level, a boss fight, and a duel that swaps in a second map and a partner unit.
 * Falling items, sparks, bombs and effects are kept as small int arrays in Vectors and are written
 * field by field to one RecordStore, so readGame and writeGame must keep the same order.
 * resetLevel or readGame must run first, because they create the Vectors that tick walks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class GameEngine {
    /**
     * Shared by spawning, drops and roll. nextInt can return negatives, so callers either take
     * Math.abs, shift right unsigned, or accept a negative remainder, as spawnEnemies does.
     */
    public static Random random;
    /**
     * Advances in tick only during live play. It stops while the bonus is counting, a message is
     * shown, the duel runs or the level has ended. Its remainders open the enemy and carrier spawn
     * windows, and a tenth of it is taken off the time bonus.
     */
    public static int frameCount;
    public static final byte NONE = -1;
    /**
     * MODE_CHALLENGE lengthens the wait before the bonus counts and makes resetLevel use the third
     * world's time limit. MODE_CUSTOM switches off every duel check in updateProgress.
     */
    public static int gameMode;
    public static final byte MODE_STORY = 21;
    public static final byte MODE_CHALLENGE = 22;
    public static final byte MODE_CUSTOM = 23;
    public static final byte CODE_24 = 24;
    /**
     * startLevel acts only on ACTION_NEW_MAP and ACTION_EDIT_MAP. Any other value leaves the
     * freshly created editor without a layout.
     */
    public static byte slotAction;
    public static final byte ACTION_NEW_MAP = 31;
    public static final byte ACTION_EDIT_MAP = 32;
    public static final byte ACTION_DELETE_MAP = 33;
    public static final byte ACTION_PLAY_MAPS = 34;
    /**
     * Read from and written to record 1; loadRecord copies it into lastStage once the record has
     * been read.
     */
    public static int bestStage;
    public static int lastStage;
    public Vector enemies;
    public Puck ball;
    /**
     * One reusable Bullet. dropItems re-initialises it only when it is not alive, so at most one
     * carrier is in play at a time.
     */
    public Bullet carrier;
    /**
     * Two Bullets that run along the bonus path when GameMap.hasBonus is set. bounceOff stores a
     * caught ball's index in currentFrame, and -1 there means the part is empty.
     */
    public Bullet[] pathParts;
    public static PlayerUnit player;
    /**
     * While set, tick runs updateDuel instead of the normal world and frameCount is frozen;
     * duelPlayed stops a second duel from starting.
     */
    public static boolean duelActive;
    public static boolean duelPlayed;
    /**
     * Read when the duel closes: if set, the stage ends with a fade instead of returning to the
     * main level.
     */
    public static boolean duelLost;
    /**
     * While the banner shows during a duel, tick only counts bannerTimer and canAct blocks input;
     * renderDuel clears this once the timer passes 20.
     */
    public static boolean bannerVisible;
    public static int bannerTimer;
    private static final byte CODE_20 = 20;
    /**
     * Separate map used only while the duel runs; created fresh in updateProgress, or read back by
     * readGame when a saved game was mid-duel.
     */
    private GameMap duelLevel;
    /**
     * Counts render calls during the duel; its remainder by 5 drives the sliding tiles, and it is
     * saved only when duelActive.
     */
    private int animTick;
    public static boolean bossMode;
    public EnemySprite bossSprite;
    /**
     * Element 0 is the main ball of kind 0. The item of kind 2 inserts extra balls right after the
     * main ball and any existing extras, and Puck.extraBalls counts them.
     */
    public static Vector balls;
    /**
     * Element 0 is always the player. During a duel the partner sits at index 1, which
     * updateProgress removes when the duel ends.
     */
    public static Vector players;
    public GameMap level;
    public static boolean intro;
    public static String title;
    public static boolean paused;
    public static boolean loadingSave, confirming, lockFlag;
    /**
     * Created by startLevel and cleared by resetLevel; while paused, tick, render and both key
     * handlers go to it instead of the game.
     */
    public static MapEditor screen;
    private boolean enemiesSpawned;
    /**
     * Indexed by GameMap.worldNo; the value is passed to Bullet.init for each spawned enemy and
     * picks the enemy image in preloadImage.
     */
    public static final byte[] enemyKinds;
    private static final short BONUS_LIMIT = 200;
    /**
     * Set once the level is clear or the boss has finished dying. tick then counts bonusScore into
     * the score, and falling items can no longer be collected.
     */
    public static boolean bonusActive;
    /**
     * Ends the level: tick stops all counters and render draws the fade over fadeSteps, which must
     * be allocated whenever this is set.
     */
    public static boolean levelEnded;
    public static boolean stageDone;
    public static boolean showMessage;
    public static boolean spareFlag;
    /**
     * Points still to be moved into the score while the bonus box is shown; tick drains it in
     * steps of at most 200.
     */
    public static int bonusScore;
    public static final short TIMER_LIMIT = 200;
    /**
     * Starts at -5 when the bonus begins so the box slides in first; tick also advances it while
     * showMessage is set.
     */
    public static int bonusTimer;
    public static final byte SPARE_CODE = 5;
    /**
     * Size of the bonus box, used to centre it on the play area in render.
     */
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Pairs of offsets inside the bonus box for the clock, the lives icon, the lives bonus and the
     * total bonus, in that order.
     */
    private static final int[][] labelOffsets;
    /**
     * Indexed by worldNo / 2, so worlds 0 and 1 share the first boss and worlds 2 and 3 share the
     * second; bossImages follows the same indexing.
     */
    private final byte[] bossKinds = {EnemySprite.KIND_FLOAT, EnemySprite.KIND_FLY};
    /**
     * Indexed by an enemyKinds value, not by worldNo directly, when preloadImage builds its list.
     */
    private final byte[] enemyImages = {33, 35, 30, 26};
    private final byte[] bossImages = {24, 22};
    public int moveIndex;
    public boolean keyHeld;
    /**
     * Each entry is int[6], as described at spawnEffect; render advances and draws these, so they
     * move only as fast as frames are drawn.
     */
    private static Vector animations;
    private static final byte KIND_NONE = 0;
    private static final byte KIND_ONE = 1;
    /**
     * Each entry is {x, y, kind, counter}. Boss balls of kind 2 also turn into kind-17 entries
     * here when they expire.
     */
    public static Vector fallingItems;
    public static final byte CODE_10 = 10;
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_A = 1;
    public static final byte KIND_B = 2;
    public static final byte KIND_C = 3;
    public static final byte KIND_D = 4;
    public static final byte KIND_E = 5;
    public static final byte KIND_F = 6;
    public static final byte KIND_G = 7;
    public static final byte KIND_H = 8;
    public static final byte KIND_I = 9;
    public static final byte KIND_J = 10;
    public static final byte KIND_K = 11;
    /**
     * Sprite frame from 0 to 15 chosen when a kind-11 item drops. It is one value shared by every
     * kind-11 item in flight, and it sets both the drawn rectangle and the collision size.
     */
    private int scoreItemFrame;
    public static final byte KIND_L = 12;
    public static final byte KIND_M = 13;
    public static final byte KIND_N = 14;
    public static final byte KIND_O = 15;
    public static final byte KIND_P = 16;
    public static final byte KIND_Q = 17;
    public static final byte KIND_R = 18;
    /**
     * Last kind drawn by spawnAt. lastDropKind changes only on a successful drop, so the same kind
     * never drops twice in a row.
     */
    private int dropKind;
    private int lastDropKind = -1;
    /**
     * Ticks since the last drop; spawnAt needs at least 45 before another item can fall.
     */
    private int dropCooldown;
    private static final byte KIND_PLAQUE = 45;
    public static final byte KIND_TWELVE = 12;
    /**
     * These five values fill the weights table; each is the percent chance later passed to roll.
     */
    final byte spawnRate;
    final byte countMid;
    final byte countMax;
    final byte countB;
    final byte countC;
    /**
     * Rows are drop kinds 0 to 11 and columns are worlds 0 to 3. For example, kind 10 drops with
     * an 80 percent roll in every world, and kind 0 cannot drop in world 0 because that entry is
     * NONE.
     */
    private final byte[][] weights;
    /**
     * Each entry is {originX, originY, direction 0 to 7, time}. Position is not stored; it is
     * recomputed from time wherever a spark is moved, drawn or hit-tested.
     */
    private Vector sparks;
    /**
     * Maps a spark direction to its marker frame; sparkOffsets holds the x,y pair per direction
     * added before the tile hit test.
     */
    private final byte[] sparkFrames;
    private final byte[] sparkOffsets;
    private Vector bombs;
    public static final byte CODE_6 = 6;
    /**
     * Left edges of the bomb frames on the sheet. Each width is the next entry minus this one,
     * giving 13, 13, 15 and 15, so a frame index may be at most 3.
     */
    private final byte[] bombFrameX;
    public static final byte KIND_13 = 13;
    public static final byte KIND_15 = 15;
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_4 = 4;
    public static final byte MODE_8 = 8;
    public static final byte CODE_1 = 1;
    public static final int FADE_CELL = 30;
    public static final int FADE_ROWS = 11;
    /**
     * One grow counter per row of the fade grid. It is allocated when the level ends, and
     * drawFadeOut advances it.
     */
    public static int[] fadeSteps;
    public static final int FADE_FRAMES = 28;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4B = 4;
    /**
     * Three save slots of {slot number, month, day, flag}. loadRecord counts a slot as filled when
     * the fourth value is non-zero, and dateToday writes only the first three.
     */
    public static int[][] dates;
    public static final byte DATE_COUNT = 3;
    /**
     * Three map choices saved and restored with the current game.
     */
    public int[] selectedMaps;
    public static int filledSlots;
    /**
     * Selected save slot; startLevel loads map record 3 + dateSlot, and dateToday stamps this row
     * of dates.
     */
    public static int dateSlot;
    public static final byte SLOT_ONE = 1;
    public static final byte SLOT_TWO = 2;
    public static final byte SLOT_THREE = 3;
    private static final String STORE_NAME = "BallGame";
    /**
     * A findSpawnSlot result equal to this means there is no free cell, so no carrier is launched.
     */
    private static final byte NO_SLOT = -1;
    /**
     * Written to record 1. saveRecord sets it to true when writing an empty game record and to
     * false when writing a real one.
     */
    public static boolean firstRun;
    private static final byte CODE_2 = 2;
    private static final byte CODE_6B = 6;
    private static final byte CODE_4 = 4;

    static {
        // Fixes the screen layout for a 240 by 320 display before any instance exists. Items sit
        // 23 pixels in from each side, and hudX is (240 - 208) / 2 = 16.
        int itemInset = 23;
        BrickBreakerCanvas.itemXs = new int[2];
        BrickBreakerCanvas.itemXs[0] = itemInset;
        BrickBreakerCanvas.itemXs[1] = 240 - itemInset;
        GameMap.hudX = (240 - 208) / 2;
        GameMap.hudY = 0;
        // Cells are 16 pixels wide, and the walls sit one cell in from each edge: leftWallX 16,
        // rightWallX 224. screenCenterY works out to 24 + 148 = 172, and screenH to 296.
        GameMap.cellW = 64 / 4;
        GameMap.cellH = 32;
        GameMap.leftWallX = GameMap.cellW;
        GameMap.rightWallX = 240 - GameMap.cellW;
        GameMap.playTop = 24;
        GameMap.playHeight = 296;
        GameMap.screenCenterY = GameMap.playTop + (GameMap.playHeight >>> 1);
        GameMap.screenH = 320 - GameMap.playTop;

        // Paddle rails lie 30 pixels inside the play area, for example topPaddleY = 24 + 30 = 54.
        int margin = 30;
        PlayerUnit.topPaddleY = GameMap.playTop + margin;
        PlayerUnit.bottomPaddleY = 320 - PlayerUnit.SMALL_HEIGHT - margin;

        // Side paddles keep a 5 pixel gap from the walls.
        int carryGap = 5;
        PlayerUnit.leftPaddleX = GameMap.leftWallX + carryGap;
        PlayerUnit.rightPaddleX = GameMap.rightWallX - PlayerUnit.SMALL_HEIGHT - carryGap;

        boxWidth = 98;
        boxHeight = 147;
        random = new Random();
        enemyKinds = new byte[]{0, 1, 2, 3};
        labelOffsets = new int[][]{{49, 57}, {65, 80}, {75, 100}, {72, 123}};
        dates = new int[DATE_COUNT][4];
        filledSlots = 0;
        dateSlot = 0;
    }

    /**
     * Builds the drop table and the per-instance lookup arrays, and creates the shared player and
     * the main map.
     */
    public GameEngine() {
        spawnRate = 20;
        countMid = 25;
        countMax = 35;
        countB = 30;
        countC = 80;
        weights = new byte[][]{
                {NONE, countMid, countMid, countMid},
                {countMid, countMid, countMid, countMax},
                {countMid, countMid, countMid, countMid},
                {NONE, countMid, countMid, countMid},
                {countMax, countMax, countMax, countMax},
                {NONE, countMid, countMid, countMid},
                {countMid, countMid, countMid, countMid},
                {NONE, spawnRate, spawnRate, spawnRate},
                {countMid, countMid, spawnRate, spawnRate},
                {countB, countB, countB, countB},
                {countC, countC, countC, countC},
                {countMid, countMid, countMid, countMid}
        };
        sparkFrames = new byte[]{4, 2, 1, 2, 4, 3, 0, 3};
        sparkOffsets = new byte[]{0, -2, 0, -10, -2, -15, -10, -10, -15, -2, -15, 0, -2, 0, 0, 0};
        bombFrameX = new byte[]{0, 13, 26, 41, 56};
        selectedMaps = new int[3];
        // player is static, so each new engine replaces the unit every other method reaches
        // through GameEngine.player.
        player = new PlayerUnit(this, (byte) 0, (byte) 3);
        level = new GameMap(this);
    }

    /**
     * Starts a map-editor session. A new map takes its background and wall frame from worldNo; an
     * edited map is read from record 3 + dateSlot into the editor itself, which is passed where
     * loadRecord expects a GameMap.
     */
    public void startLevel() {
        frameCount = 0;
        screen = new MapEditor(this);
        switch (slotAction) {
            case ACTION_NEW_MAP:
                screen.initLayout();
                GameMap.bgType = GameMap.worldBgImages[GameMap.worldNo];
                GameMap.wallFrame = 0 + GameMap.worldNo;
                screen.activate();
                break;
            case ACTION_EDIT_MAP:
                screen.initLayout();
                loadRecord(3 + dateSlot, screen);
                screen.activate();
                break;
            default:
                break;
        }
    }

    /**
     * Two enemies can appear only during frames 106 to 119 of each 150. enemiesSpawned stops a
     * second pair in the same window but stays false after a failed roll, so each frame of the
     * window retries the 70 percent roll.
     */
    private void spawnEnemies() {
        // Enemies come in pairs during a short window of every 150 frames
        if (frameCount % 150 > 105 && frameCount % 150 < 120) {
            if (!enemiesSpawned && roll(70)) {
                enemiesSpawned = true;
                int[] offsetX = {65, 155};
                // The remainder keeps the sign of nextInt, so offset % 10 shifts x by -9 to 9 and
                // offset % 2 + 1 picks 0, 1 or 2 quarter spans of vertical drop.
                int offset = random.nextInt() % (GameMap.mapPxH / 4);
                for (int i = 0; i < 2; i++) {
                    int x = offsetX[i] + offset % 10;
                    // The spawn band is three quarters of the play height, (320 - 24) / 4 * 3 =
                    // 222, or the map height if that is smaller.
                    int span = Math.min((320 - GameMap.playTop) / 4 * 3, GameMap.mapPxH);
                    int y = GameMap.playTop + span / 3 + span / 4 * (offset % 2 + 1);
                    Bullet enemy = new Bullet(this);
                    // The first enemy of the pair gets true as its last init argument, and the
                    // second gets false.
                    enemy.init((byte) 0, x, y, enemyKinds[GameMap.worldNo], i == 0);
                    enemies.addElement(enemy);
                }
                return;
            }
        } else {
            enemiesSpawned = false;
        }
    }

    /**
     * Launches the carrier from a free map cell. This happens only during frames 129 to 137 of
     * each 200, only when no carrier is alive, and only on a roughly one in ten chance:
     * dropInterval % 500 of at most 50.
     */
    public void dropItems() {
        int dropInterval = Math.abs(random.nextInt() / 1000 % 1000);
        if (!carrier.alive && frameCount % 200 > 128 && frameCount % 200 < 138 && dropInterval % 500 <= 50) {
            int slot = level.findSpawnSlot();
            if (slot != NO_SLOT) {
                // Cells are 16 by 8 pixels, so slot 13 in a 10-column map gives column 3 and row
                // 1: x = originX + 48 and y = originY + 8; the carrier starts at the cell's
                // horizontal centre.
                int x = level.originX + 16 * (slot % level.cols);
                int y = level.originY + 8 * (slot / level.cols);
                carrier.mode = -1;
                carrier.init((byte) 0, x + 8, y, Bullet.KIND_CARRIER, false);
            }
        }
    }

    /**
     * Opens a duel once per game from level 3 onwards, and later closes it when both units are
     * settled. It does nothing in boss fights or custom mode.
     */
    public void updateProgress() {
        if (!bossMode && gameMode != MODE_CUSTOM) {
            // The duel starts only when the ball has arrived, at least 200 frames have passed,
            // player slots 1 and 6 are not in state 1, and the player is idle, not slowed and not
            // stunned.
            if (GameMap.levelNo >= 3 && !duelActive && !duelPlayed && ball.arrived && frameCount >= 200
                    && player.slotState[1] != 1 && player.slotState[6] != 1 && !player.slowed && !player.stunned
                    && player.mode == PlayerUnit.PHASE_IDLE) {
                duelActive = true;
                duelPlayed = true;
                bannerVisible = true;
                bannerTimer = 0;
                ball.active = false;
                ball.arrived = false;
                // The partner faces facings[worldNo] and the player faces the entry two places on;
                // for world 0 that is 2 for the partner and 3 for the player.
                byte[] facings = {2, 0, 3, 1};
                PlayerUnit partner = new PlayerUnit(this, (byte) 1, facings[GameMap.worldNo]);
                partner.setVariant(0);
                partner.reset();
                players.addElement(partner);
                player.facing = facings[(GameMap.worldNo + 2) % facings.length];
                player.setNextState(PlayerUnit.PHASE_INIT);
                duelLevel = new GameMap(this);
                boolean vertical = false;
                // Facing 2 or 3 asks the duel map for its vertical layout.
                if (player.facing == 2 || player.facing == 3) {
                    vertical = true;
                }
                duelLevel.reset(vertical);
                Puck.bindLevel(duelLevel);
                animTick = 0;
                return;
            }
            if (duelActive) {
                // While the ball is out and the player is still entering or about to enter
                // PHASE_INIT, closing is postponed.
                if (!ball.arrived) {
                    if (player.mode == PlayerUnit.PHASE_INIT) {
                        return;
                    }
                    if (player.pendingMode == PlayerUnit.PHASE_INIT) {
                        return;
                    }
                }
                // The duel closes only when no unit is dead or about to die and the ball is
                // inactive.
                boolean removePlayers = true;
                for (int i = 0; i < players.size(); i++) {
                    Entity actor = (PlayerUnit) players.elementAt(i);
                    if (actor.mode == PlayerUnit.PHASE_DEAD || actor.pendingMode == PlayerUnit.PHASE_DEAD) {
                        removePlayers = false;
                        break;
                    }
                }
                if (removePlayers && !ball.active) {
                    // Drops every effect added outside the duel, that is, those whose sixth field
                    // is 0, before normal play resumes.
                    for (int i = 0; i < animations.size(); i++) {
                        if (((int[]) animations.elementAt(i))[5] == 0) {
                            animations.removeElementAt(i--);
                        }
                    }
                    duelActive = false;
                    player.facing = 3;
                    players.removeElementAt(1);
                    if (duelLost) {
                        stageDone = true;
                        levelEnded = true;
                        fadeSteps = new int[FADE_ROWS];
                        return;
                    }
                    player.setNextState(PlayerUnit.PHASE_INIT);
                    Puck.bindLevel(level);
                }
            }
        }
    }

    /**
     * Moves every ball, then falling items, then the boss. A kind-2 ball that goes inactive is
     * replaced by a kind-17 falling item at its last position.
     */
    private void updateBossFight() {
        for (int i = 0; i < balls.size(); i++) {
            Puck b = (Puck) balls.elementAt(i);
            b.update();
            switch (b.kind) {
                case 2:
                    if (!b.active) {
                        fallingItems.addElement(new int[]{b.posX, b.posY, 17, 0});
                        balls.removeElementAt(i--);
                    }
                    break;
                default:
                    break;
            }
        }
        updateEffects();
        bossSprite.update();
    }

    private void updateDuel() {
        duelLevel.update();
        ball.update();
    }

    /**
     * Order matters: spawning and drops come first, then items, map, carrier, sparks and bombs
     * move, so the enemy and ball checks below see this frame's sparks and bombs.
     */
    private void updateWorld() {
        spawnEnemies();
        dropItems();
        updateEffects();
        level.update();
        carrier.update();
        updateSparks();
        updateBombs();
        if (GameMap.hasBonus) {
            for (int i = 0; i < pathParts.length; i++) {
                pathParts[i].update();
                // A path part can catch a ball only while it is in mode 1, is empty, and its
                // half-step lies at least 6 from either end of the path.
                if (pathParts[i].mode == 1 && pathParts[i].currentFrame == -1 && pathParts[i].step / 2 >= 6
                        && pathParts[i].step / 2 <= Bullet.path[0].length - 6) {
                    bounceOff(i);
                }
            }
        }
        for (int i = 0; i < enemies.size(); i++) {
            Bullet enemy = (Bullet) enemies.elementAt(i);
            enemy.update();
            // Any hit from a ball, spark or bomb removes the enemy and adds 50 points. An enemy
            // that just stops being alive is removed without points.
            boolean enemyDead = hitTest(enemy.baseX, enemy.baseY, enemy.width, enemy.height);
            if (enemyDead || !enemy.alive) {
                enemies.removeElementAt(i--);
                if (enemyDead) {
                    GameMap.addScore(50);
                }
            }
        }
        for (int i = 0; i < balls.size(); i++) {
            Puck b = (Puck) balls.elementAt(i);
            b.update();
            // The main ball, kind 0, stays in the list when it goes inactive. Extra balls, kind 1,
            // lower the extra count, and kind-2 balls leave a kind-17 falling item.
            if (b.kind != 0 && !b.active) {
                switch (b.kind) {
                    case 1:
                        Puck.extraBalls--;
                        break;
                    case 2: {
                        fallingItems.addElement(new int[]{b.posX, b.posY, 17, 0});
                        break;
                    }
                    default:
                        break;
                }
                balls.removeElementAt(i--);
            }
        }
    }

    /**
     * Advances one frame. A duel banner freezes everything else; the level counters and the bonus
     * count run next; then, unless paused, the camera, the bonus check, duel progress, the units
     * and the active mode are updated in that order.
     */
    public void tick() {
        if (duelActive && bannerVisible) {
            bannerTimer++;
            return;
        }
        if (!levelEnded) {
            if (bonusActive) {
                bonusTimer++;
                // The timer starts at -5, so counting begins after 15 ticks normally and after 105
                // in challenge mode.
                if (bonusTimer >= (gameMode == MODE_CHALLENGE ? 100 : 10)) {
                    // Once bonusScore is empty, bonusTimer restarts from 0 and the threshold must
                    // be reached again before the level ends. For example, 450 is paid out as 200,
                    // 200 and 50 on alternate ticks.
                    if (bonusScore == 0) {
                        levelEnded = true;
                        fadeSteps = new int[FADE_ROWS];
                    } else if (bonusTimer % 2 == 0) {
                        // Count the bonus into the score in steps of at most 200
                        int step = 200;
                        if (bonusScore < step) {
                            step = bonusScore;
                        }
                        bonusScore -= step;
                        GameMap.addScore(step);
                        if (bonusScore == 0) {
                            bonusTimer = 0;
                        }
                    }
                }
            } else if (showMessage) {
                bonusTimer++;
            } else if (!duelActive) {
                frameCount++;
                dropCooldown++;
            }
        }
        if (!paused) {
            // The camera follows the ball only while it is active; otherwise the last focus is
            // kept.
            if (ball.active) {
                GameMap.focusX = ball.posX;
                GameMap.focusY = ball.posY;
            }
            if (!bonusActive && !levelEnded && !stageDone && !showMessage) {
                GameMap.reserved(GameMap.focusX, GameMap.focusY);
            } else {
                GameMap.offsetX = 0;
                GameMap.offsetY = 0;
            }
            // Checked only once the ball has arrived and the intro is done, or during a boss
            // fight. The boss bonus also waits 30 death frames after health reaches zero.
            if (!bonusActive && ball.arrived && (level.introDone || bossMode)) {
                if (bossMode) {
                    if (bossSprite.health <= 0 && bossSprite.defeated && bossSprite.deathFrames >= 30) {
                        bonusActive = true;
                    }
                } else {
                    bonusActive = level.isClear();
                }
                if (bonusActive) {
                    ball.active = false;
                    bonusScore = 0;
                    // Example: with 2 lives the bonus is 300. With timeBonus 120 and frameCount
                    // 500, (120 - 50) * 10 = 700 is added, for 1000 in all. A boss adds a flat
                    // 2000 instead of the time part.
                    bonusScore += (PlayerUnit.lives + 1) * 100;
                    if (!bossMode) {
                        bonusScore += Math.max(GameMap.timeBonus - frameCount / 10, 0) * 10;
                    }
                    bonusScore += bossMode ? 2000 : 0;
                    // Negative countdown before the bonus box starts counting
                    bonusTimer = -5;
                }
            }
            updateProgress();
            for (int i = 0; i < players.size(); i++) {
                ((PlayerUnit) players.elementAt(i)).update();
            }
            if (bossMode) {
                updateBossFight();
                return;
            }
            if (duelActive) {
                updateDuel();
                return;
            }
            updateWorld();
            return;
        }
        // While paused, only the editor is updated.
        screen.update();
    }

    /**
     * Draws the background and HUD itself, because the boss fight has no GameMap to render them.
     */
    private void renderBossFight() {
        GameMap.drawBackground(0, 320, GameMap.bgType, GameMap.wallFrame);
        GameMap.drawHud();
        for (int i = balls.size() - 1; i >= 0; i--) {
            ((Puck) balls.elementAt(i)).draw();
        }
        drawEffects();
        bossSprite.render();
    }

    /**
     * Draws the duel: the ball, the duel map, then four quadrants of 40 by 40 tiles sliding out
     * from the centre, with the banner on top while it is visible.
     */
    private void renderDuel() {
        ball.draw();
        duelLevel.render();
        int half = GameMap.playTop + (GameMap.playHeight >>> 1);
        byte[] dirs = {1, -1, -1, -1, -1, 1, 1, 1};
        byte[] flips = {1, 0, 2, 3};
        int[] config = {7, 40};
        // time runs 0, 8, 16, 24, 32 and wraps, so each tile moves 8 pixels a frame and the
        // pattern repeats every 5 frames.
        int time = animTick % 5 * 8;
        // Four quadrants of 40x40 tiles sliding out from the screen centre
        for (int o = 0; o < config[1]; o++) {
            for (int n = 0; n < 4; n++) {
                // Each quadrant has 40 tiles laid 7 to a row, so 6 rows; dirs holds an x,y sign
                // pair per quadrant.
                int px = o % config[0];
                int py = o / config[0];
                byte dirX = dirs[n * 2 + 0];
                byte dirY = dirs[n * 2 + 1];
                int x = 120 + dirX * 40 * px - dirX * (40 - time) - (n != 1 && n != 2 ? 0 : 40);
                int y = half + dirY * 40 * py - dirY * (40 - time) - (n != 0 && n != 1 ? 0 : 40);
                if (x >= -40 && x <= 240 && y >= GameMap.playTop - 40 && y <= 320) {
                    int tileW = 40;
                    int tileH = 40;
                    // Tiles in the first column or row are cut to time pixels and pinned to the
                    // centre line, so no gap opens at the middle.
                    if (px == 0) {
                        tileW = time;
                        if (n == 0 || n == 3) {
                            x = 120;
                        }
                    }
                    if (py == 0) {
                        tileH = time;
                        if (n == 2 || n == 3) {
                            y = half;
                        }
                    }
                    DrawQueue.addSpriteRegion(77, x, y, 0, 0, tileW, tileH, 20, flips[n], 10 + n);
                }
            }
        }
        animTick++;
        if (bannerVisible) {
            if (bannerTimer > 20) {
                bannerVisible = false;
            }
            // The banner alternates between two 18-pixel rows of its sheet every 2 ticks.
            DrawQueue.addSpriteRegion(75, 120, 160, 0, 18 * (bannerTimer / 2 % 2), 110, 18, 3, (byte) 0, 110);
        }
    }

    /**
     * Balls are drawn from last to first, then enemies, carrier, path parts, the map, falling
     * items, sparks and bombs.
     */
    private void renderGame() {
        for (int i = balls.size() - 1; i >= 0; i--) {
            ((Puck) balls.elementAt(i)).draw();
        }
        for (int i = 0; i < enemies.size(); i++) {
            ((Bullet) enemies.elementAt(i)).render();
        }
        carrier.render();
        if (GameMap.hasBonus) {
            for (int i = 0; i < pathParts.length; i++) {
                pathParts[i].render();
            }
        }
        level.renderWithPieces();
        drawEffects();
        drawSparks();
        drawBombs();
    }

    /**
     * Players are drawn and effects advanced here, not in tick, so effect timing follows the frame
     * rate of drawing.
     */
    public void render() {
        if (!paused) {
            for (int i = 0; i < players.size(); i++) {
                ((PlayerUnit) players.elementAt(i)).render();
            }
            updateAnimations();
            if (bossMode) {
                renderBossFight();
            } else if (duelActive) {
                renderDuel();
            } else {
                renderGame();
            }
            if (bonusActive) {
                int dx = 0;
                // The box slides in from the right: at bonusTimer -5 it sits 150 pixels off
                // centre, at -1 30 pixels off, and from 0 it stays centred at x 71, y 99.
                if (bonusTimer < 0) {
                    dx = -bonusTimer * 30;
                }
                int boxX = 120 - boxWidth / 2 + dx;
                int boxY = GameMap.playTop + (320 - GameMap.playTop) / 2 - boxHeight / 2;
                DrawQueue.addSprite(84, boxX, boxY, 20, (byte) 0, 115);
                GameMap.drawClock(boxX + labelOffsets[0][0], boxY + labelOffsets[0][1], 115);
                DrawQueue.addSpriteRegion(67, boxX + labelOffsets[1][0], boxY + labelOffsets[1][1], 7 * (PlayerUnit.lives + 1), 0, 7,
                        10, 20, (byte) 0, 115);
                GameMap.drawNumber((byte) 3, 100 * (PlayerUnit.lives + 1), boxX + labelOffsets[2][0], boxY + labelOffsets[2][1], 20, 115);
                GameMap.drawNumber((byte) 3, bonusScore, boxX + labelOffsets[3][0], boxY + labelOffsets[3][1], 20, 115);
            } else if (showMessage) {
                DrawQueue.addSprite(54, 120, GameMap.playTop + (320 - GameMap.playTop >>> 1), 3, (byte) 0, 115);
            }
        } else {
            BrickBreakerCanvas.clearScreen(0);
            screen.render2();
        }
        // The fade draws over whatever mode is shown, even the editor.
        if (levelEnded) {
            drawFadeOut();
        }
    }

    /**
     * Prepares a level: it clears the end flags, builds new Vectors and the main ball, and resets
     * the player. A boss fight returns early, before the carrier, map and path parts are set up.
     */
    public void resetLevel() {
        GameMap.focusX = 120;
        GameMap.focusY = GameMap.screenCenterY;
        Puck.level = null;
        screen = null;
        bonusActive = false;
        levelEnded = false;
        showMessage = false;
        stageDone = false;
        fallingItems = new Vector();
        sparks = new Vector();
        bombs = new Vector();
        enemies = new Vector();
        animations = new Vector();
        balls = new Vector();
        ball = new Puck(this, (byte) 0);
        balls.addElement(ball);
        player.reset();
        player.facing = 3;
        players = new Vector();
        players.addElement(player);
        // In challenge mode the time limit of world 2 replaces the current world's limit.
        GameMap.timeBonus = GameMap.worldTimeLimits[GameMap.worldNo];
        if (gameMode == MODE_CHALLENGE) {
            GameMap.timeBonus = GameMap.worldTimeLimits[2];
        }
        if (bossMode) {
            bossSprite = new EnemySprite(this);
            // Nothing is bound through Puck.bindLevel in a boss fight, so balls have no tile map.
            bossSprite.setKind(bossKinds[GameMap.worldNo / 2]);
            Puck.bindLevel(null);
            return;
        }
        frameCount = 0;
        carrier = new Bullet(this);
        level.initLevel();
        Puck.bindLevel(level);
        if (GameMap.hasBonus) {
            // The two path parts start at steps -25 and -50, so they enter one after the other;
            // pathIndex picks one of GameMap.bonusCount paths.
            pathParts = new Bullet[2];
            Bullet.pathIndex = Math.abs(random.nextInt()) % GameMap.bonusCount;
            for (int i = 0; i < pathParts.length; i++) {
                pathParts[i] = new Bullet(this);
                pathParts[i].init((byte) 0, -1, -1, Bullet.KIND_PART, false);
                pathParts[i].alive = true;
                pathParts[i].currentFrame = -1;
                pathParts[i].step = -25 * (i + 1);
            }
        }
        enemiesSpawned = false;
        duelActive = false;
    }

    /**
     * Loads one image per call into the DrawQueue cache, so the images are spread over several
     * loading frames. Steps 0 to 5 load nothing, and step 6 loads the first id.
     */
    public void preloadImage(int step) {
        step -= 6;
        byte[] imageIds;
        if (!bossMode) {
            // The trailing ten -1 spares must hold the two bonus images plus every
            // GameMap.spriteIds entry; any spare left at -1 is skipped below.
            imageIds = new byte[]{55, 67, 68, 69, 83, GameMap.bgType, 11, player.spriteId, 4, 19, 6, 58, 56, 57, 50,
                    51, 52, enemyImages[enemyKinds[GameMap.worldNo]], 31, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
            int count = -1;
            for (int i = 0; i < imageIds.length; i++) {
                if (imageIds[i] == -1) {
                    count = i;
                    break;
                }
            }
            if (GameMap.hasBonus) {
                imageIds[count++] = 36;
                imageIds[count++] = 37;
            }
            for (int i = 0; i < GameMap.spriteIds.length; i++) {
                imageIds[count++] = GameMap.spriteIds[i];
            }
        } else {
            imageIds = new byte[]{55, 67, 68, 69, 83, GameMap.bgType, 11, player.spriteId, 4, 19,
                    bossImages[GameMap.worldNo / 2], 25};
        }
        if (step >= 0 && step < imageIds.length && imageIds[step] != -1) {
            DrawQueue.getCachedImage(imageIds[step]);
        }
    }

    /**
     * canAct gates gameplay input, while the editor takes every key during a pause.
     */
    public void sendKey(int key) {
        if (paused) {
            screen.handleKey(key);
        } else if (canAct()) {
            player.handleCommand(key);
        }
    }

    /**
     * Input is refused while the duel banner shows, while a message is up, before a non-boss level
     * has finished its intro, or while any unit is dead or dying.
     */
    private boolean canAct() {
        return !(duelActive && bannerVisible || showMessage || !bossMode && !level.introDone) && allPlayersAlive();
    }

    private boolean allPlayersAlive() {
        for (int i = 0; i < players.size(); i++) {
            Entity actor = (PlayerUnit) players.elementAt(i);
            if (actor.mode == PlayerUnit.PHASE_DEAD || actor.pendingMode == PlayerUnit.PHASE_DEAD) {
                return false;
            }
        }
        return true;
    }

    /**
     * While paused, a release just clears keyHeld, and the editor is not told.
     */
    public void releaseKey(int key) {
        if (paused) {
            keyHeld = false;
        } else if (canAct()) {
            player.handleRelease(key);
        }
    }

    // Each entry: x, y, kind, frame, variant, added during the duel
    public static void spawnEffect(boolean replace, int frame, int x, int y, int kind, int variant) {
        // With replace set, any effect at exactly the same x and y is removed first, so repeated
        // calls at one spot keep only the newest.
        if (replace) {
            for (int i = 0; i < animations.size(); i++) {
                int[] anim = (int[]) animations.elementAt(i);
                if (anim[0] == x && anim[1] == y) {
                    animations.removeElementAt(i--);
                }
            }
        }
        int inDuel = 0;
        if (duelActive) {
            inDuel = 1;
        }
        animations.addElement(new int[]{x, y, kind, frame, variant, inDuel});
    }

    /**
     * Advances and draws each effect. During a duel only entries flagged as added in the duel
     * move, and the rest stay frozen until updateProgress drops them.
     */
    private void updateAnimations() {
        for (int i = 0; i < animations.size(); i++) {
            int[] anim = (int[]) animations.elementAt(i);
            byte kind = (byte) anim[2];
            int variant = anim[4];
            if (!duelActive || anim[5] != 0) {
                // animFrame has already advanced the counter: null means the effect is finished,
                // and an empty array means a kind drawn from its own counter, such as 2, 3 and 86.
                byte[] frame = animFrame(kind, anim, variant);
                if (frame == null) {
                    animations.removeElementAt(i--);
                } else {
                    switch (kind) {
                        case 2:
                        case 3: {
                            byte[] fix = {10, 4, 2, 0};
                            // Kinds 2 and 3 end when the counter reaches 4, so step is 1 to 3 here
                            // and fix[step - 1] eases the arrow in.
                            int step = anim[3];
                            SpriteLayout.drawArrow(anim[0] + fix[step - 1] - 19, anim[1] - fix[step - 1] + 19, step - 1,
                                    true, kind);
                            break;
                        }
                        case KIND_PLAQUE:
                        case 47:
                            DrawQueue.addRegionSprite(kind, anim[0], anim[1], frame, 33, (byte) 0, 75);
                            break;
                        case 46:
                            for (int side = 0; side < 2; side++) {
                                int x = anim[0] + (side == 0 ? -6 : 6);
                                int y = anim[1];
                                // Kind 46 is drawn twice, 6 pixels either side of its point, with
                                // the right copy flipped.
                                DrawQueue.addRegionSprite(kind, x, y + 8 / 2 - 2, frame, 3, side == 0 ? (byte) 0 : (byte) 1, 75);
                            }
                            break;
                        case 86: {
                            int pulse = anim[4];
                            int step = anim[3];
                            // Kind 86 rises 2 pixels per step over its 12 steps; the variant field
                            // picks the tray rectangle.
                            DrawQueue.addRegionSprite(kind, anim[0], anim[1] - step * 2, SpriteLayout.TRAY_RECTS[pulse], 33,
                                    (byte) 0, 75);
                            break;
                        }
                        default: {
                            int x = anim[0];
                            int y = anim[1];
                            switch (kind) {
                                case 50:
                                case 51:
                                case 52: {
                                    // Follows the player's left or right edge
                                    int shift = variant == 0 ? -player.halfWidth : player.halfWidth;
                                    // Variant 0 gives baseX - halfWidth and variant 1 gives baseX
                                    // + spread, so the two effects track the paddle's edges while
                                    // y keeps its spawn value.
                                    x = (player.spread - player.halfWidth) * variant + player.baseX + shift;
                                    break;
                                }
                                default:
                                    break;
                            }
                            DrawQueue.addRegionSprite(kind, x, y, frame, 3, (byte) 0, 75);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the rectangle for the current step, advancing the counter first for every kind
     * except 32. Kinds 2, 3 and 86 are checked against the advanced value, and all others against
     * the value before advancing.
     */
    private byte[] animFrame(int kind, int[] anim, int variant) {
        int step = anim[3];
        // Kind 32 is driven by falling kind-17 items, whose counter updateEffects advances only
        // while the item touches the player.
        if (kind != 32) {
            anim[3]++;
        }
        byte[] frame = new byte[0];
        switch (kind) {
            case 2:
            case 3:
                if (anim[3] >= 4) {
                    frame = null;
                }
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                // Eight steps map to badge frames 0 to 3, with the later frames held longer; at
                // step 8 the effect ends.
                byte[] values = {0, 1, 1, 2, 2, 2, 3, 3};
                if (step == values.length) {
                    frame = null;
                    break;
                }
                frame = SpriteLayout.BADGE_RECTS[values[step]];
                break;
            }
            case 25: {
                byte[] values = {0, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5};
                if (step == values.length) {
                    frame = null;
                    break;
                }
                frame = SpriteLayout.TOKEN_RECTS[values[step]];
                break;
            }
            case 32: {
                byte[] amount = {0, 1, 3, 2, 1, 0};
                if (step == amount.length) {
                    frame = null;
                    break;
                }
                frame = SpriteLayout.ARROW_RECTS[amount[step]];
                break;
            }
            case 38:
                if (step == 6) {
                    frame = null;
                    break;
                }
                // Two steps per header frame over 6 steps; the variant chooses which set of three
                // frames is used.
                frame = SpriteLayout.HEADER_RECTS[step / 2 + variant * 3];
                break;
            case KIND_PLAQUE:
                if (step == SpriteLayout.PLAQUE_RECTS.length) {
                    frame = null;
                    break;
                }
                frame = SpriteLayout.PLAQUE_RECTS[step];
                break;
            case 46:
                if (step == SpriteLayout.SYMBOL_RECTS.length) {
                    frame = null;
                    break;
                }
                frame = SpriteLayout.SYMBOL_RECTS[step];
                break;
            case 47:
                if (step == SpriteLayout.SHELF_RECTS.length) {
                    frame = null;
                    break;
                }
                frame = SpriteLayout.SHELF_RECTS[step];
                break;
            case 50:
            case 51:
            case 52:
                if (step == SpriteLayout.GAUGE_RECTS.length * 2) {
                    frame = null;
                    break;
                }
                // Gauge and crest frames each last two steps, so the effect runs twice as many
                // steps as there are rectangles.
                frame = SpriteLayout.GAUGE_RECTS[step / 2];
                break;
            case 82:
                if (step >= SpriteLayout.DIAL_RECTS.length) {
                    frame = null;
                    break;
                }
                frame = SpriteLayout.DIAL_RECTS[step];
                break;
            case 86:
                if (anim[3] >= 12) {
                    frame = null;
                }
                break;
            case 87:
                if (step == SpriteLayout.CREST_RECTS.length * 2) {
                    frame = null;
                    break;
                }
                frame = SpriteLayout.CREST_RECTS[step / 2];
                break;
            default:
                break;
        }
        return frame;
    }

    /**
     * Tries to drop an item at a broken tile's position. The kind is drawn from 0 to 11 until it
     * differs from the last kind dropped, and a drop needs a 45-tick cooldown and a roll against
     * that kind's weight for the current world.
     */
    public void spawnAt(int x, int y) {
        do {
            dropKind = Math.abs(random.nextInt() / 1000) % 12;
        } while (dropKind == lastDropKind);
        if (dropCooldown >= 45 && weights[dropKind][GameMap.worldNo] != NONE && roll(weights[dropKind][GameMap.worldNo])) {
            fallingItems.addElement(new int[]{x, y, dropKind, 0});
            dropCooldown = 0;
            lastDropKind = dropKind;
            // Kind 11 picks one of 16 number frames and pays 100 only when collected; any other
            // kind pays 100 as it drops.
            if (dropKind == 11) {
                scoreItemFrame = Math.abs(random.nextInt() / 1000 % 16);
            } else {
                GameMap.addScore(100);
            }
        }
    }

    /**
     * Returns true with about odds percent chance, clamped so 100 or more acts as 99 and anything
     * below 1 never succeeds. The unsigned shift keeps the remainder from going negative.
     */
    public static boolean roll(int odds) {
        if (odds > 99) {
            odds = 99;
        }
        if (odds < 1) {
            odds = 0;
        }
        return (random.nextInt() >>> 1) % 100 < odds;
    }

    /**
     * Moves items against the player. stunned is cleared first and set again only while a kind-17
     * item overlaps the paddle.
     */
    private void updateEffects() {
        player.stunned = false;
        for (int i = 0; i < fallingItems.size(); i++) {
            int[] item = (int[]) fallingItems.elementAt(i);
            byte kind = (byte) item[2];
            byte fWidth;
            int fHeight;
            switch (kind) {
                case 8:
                case 9:
                    fWidth = 22;
                    fHeight = 10;
                    break;
                case 10:
                    fWidth = SpriteLayout.CARD_RECTS[8][2];
                    fHeight = SpriteLayout.CARD_RECTS[8][3] - 5;
                    break;
                case 11:
                    fWidth = SpriteLayout.NUMBER_RECTS[scoreItemFrame][2];
                    fHeight = SpriteLayout.NUMBER_RECTS[scoreItemFrame][3];
                    break;
                case 12:
                case 13:
                case 14:
                    fWidth = 17;
                    fHeight = 20;
                    break;
                case 15:
                    fWidth = SpriteLayout.BUTTON_RECTS[15][2];
                    fHeight = SpriteLayout.BUTTON_RECTS[15][3];
                    break;
                case 16:
                    fWidth = SpriteLayout.TITLE_RECTS[2][2];
                    fHeight = SpriteLayout.TITLE_RECTS[2][3];
                    break;
                case 17: {
                    byte[] index = {0, 0, 1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 1, 1, 2, 2, 3, 3};
                    byte frame = index[item[3] % index.length];
                    fWidth = SpriteLayout.ARROW_RECTS[frame][2];
                    fHeight = SpriteLayout.ARROW_RECTS[frame][3];
                    break;
                }
                case 18:
                    fWidth = 14;
                    fHeight = 12;
                    break;
                default:
                    // Kinds 0 to 7 use the first card rectangle of their pair, and the height is
                    // trimmed by 5 to make collision tighter than the sprite.
                    fWidth = SpriteLayout.CARD_RECTS[kind * 2][2];
                    fHeight = SpriteLayout.CARD_RECTS[kind * 2][3] - 5;
                    break;
            }
            int value = 0;
            boolean doHit = true;
            // Nothing can be picked up once the boss is out of health, the bonus is counting, or a
            // message shows.
            if (bossMode && bossSprite.health <= 0 || bonusActive || showMessage) {
                doHit = false;
            }
            if (doHit) {
                if (player.mode != PlayerUnit.PHASE_INIT && DrawQueue.rectsOverlap(player.baseX - player.halfWidth, player.baseY,
                        player.halfWidth + player.spread, player.halfHeight, item[0] - fWidth / 2,
                        item[1] - fHeight / 2, fWidth, fHeight)) {
                    // Kinds above 10, except 17, are collected at any time; the rest only once the
                    // ball has arrived. An overlapping item that cannot be taken yet stays and
                    // does not count up.
                    if (kind > 10 && kind != 17 || ball.arrived) {
                        switch (kind) {
                            case 0:
                                player.setSlot(kind, value);
                                player.moveX = player.baseX;
                                player.moveY = player.baseY;
                                break;
                            case 1:
                                if (player.slotState[kind] == 1) {
                                    if (value < PlayerUnit.slotLimit[kind]) {
                                        value = player.slotCount[kind];
                                        // value starts at 0 and is replaced by the slot count only
                                        // when 0 is below the slot limit. The count is then
                                        // folded: 60 becomes 5 and 118 becomes 2, while exactly
                                        // 115 is kept.
                                        if (value > 5 && value < 115) {
                                            value = 5;
                                        } else if (value > 115) {
                                            value = 120 - value;
                                        }
                                    }
                                }
                                player.setSlot(kind, value);
                                break;
                            case 2: {
                                // No extra balls are made while the bonus path is holding the
                                // ball.
                                if (GameMap.hasBonus && ball.halted) {
                                    break;
                                }
                                int x = ball.posX;
                                int y = ball.posY;
                                int dirIndex = ball.dirIndex;
                                byte[] vec = {1, -1, -1, -1, 1, 1};
                                // Fills up to three extras: with one extra already out, n runs 1
                                // and 2, adding two balls that head in directions (dirIndex + 2) %
                                // 4 and (dirIndex + 3) % 4.
                                for (int n = Puck.extraBalls; n < 3; n++) {
                                    Puck extra = new Puck(this, (byte) 1);
                                    extra.reset(vec[2 * n + 0], vec[2 * n + 1], (dirIndex + 1 + n) % 4, (byte) 1, (byte) 2, x, y,
                                            true);
                                    balls.insertElementAt(extra, Puck.extraBalls + 1);
                                    Puck.extraBalls++;
                                }
                                break;
                            }
                            case 3:
                            case 7:
                            case 8:
                                player.setSlot(kind, value);
                                break;
                            case 4:
                                // Applied once until ball.pushing is cleared. Each axis becomes at
                                // least 2, plus 4, keeping its sign: velX -3 becomes -7 and velY 1
                                // becomes 6. speed rises by one, up to 6.
                                if (!ball.pushing) {
                                    int speedX = Math.abs(ball.velX);
                                    int speedY = Math.abs(ball.velY);
                                    int newX = Math.max(speedX, 2) + 4;
                                    int newY = Math.max(speedY, 2) + 4;
                                    ball.velX = (ball.velX < 0 ? -1 : 1) * newX;
                                    ball.velY = (ball.velY < 0 ? -1 : 1) * newY;
                                    ball.pushing = true;
                                    ball.speed++;
                                    ball.speed = (byte) Math.min(ball.speed, 6);
                                }
                                break;
                            case 5:
                                ball.velX = -ball.velX;
                                ball.velY = -ball.velY;
                                break;
                            case 6:
                                if (player.slotState[kind] != 1) {
                                    player.setSlot(kind, value);
                                }
                                break;
                            case 9:
                                if (!player.slotActive[kind]) {
                                    player.slotCount[kind] = Math.min(player.slotCount[kind] + 1, 3);
                                }
                                break;
                            case 10:
                                PlayerUnit.lives = Math.min(++PlayerUnit.lives, 8);
                                break;
                            case 11:
                                GameMap.addScore(100);
                                break;
                            case 12:
                            case 13:
                            case 14: {
                                byte[] codes = {50, 51, 52};
                                spawnSparks(kind);
                                for (int side = 0; side < 2; side++) {
                                    // x is passed as -1 because updateAnimations places kinds 50
                                    // to 52 from the player's position; the two sides are variants
                                    // 0 and 1.
                                    spawnEffect(false, 0, -1, player.baseY, codes[kind - 12], side);
                                }
                                break;
                            }
                            case 15:
                                ball.active = false;
                                player.setNextState(PlayerUnit.PHASE_DEAD);
                                break;
                            case 16:
                                player.slowed = true;
                                player.slowCounter = 0;
                                player.speed = 3;
                                break;
                            case 17:
                                // Touching a kind-17 item stuns the player and returns at once, so
                                // items later in the list are not moved or checked this tick.
                                item[3]++;
                                player.stunned = true;
                                return;
                            case 18:
                                ball.active = false;
                                player.setNextState(PlayerUnit.PHASE_DEAD);
                                break;
                            default:
                                break;
                        }
                        fallingItems.removeElementAt(i--);
                    }
                    continue;
                }
            }
            item[3]++;
        }
    }

    /**
     * Draws each item and also moves it, so items fall only as fast as frames are drawn. Anything
     * more than 50 pixels below the 320-pixel screen is removed.
     */
    private void drawEffects() {
        for (int i = 0; i < fallingItems.size(); i++) {
            int[] item = (int[]) fallingItems.elementAt(i);
            int kind = item[2];
            switch (kind) {
                case 8:
                case 9: {
                    // Kinds 8, 9 and the card kinds fall 4 pixels on even frames, about 2 per
                    // frame on average.
                    drawSprite(kind, item[0], item[1], frameCount / 2 % 4);
                    if (frameCount % 2 == 0) {
                        item[1] += 4;
                    }
                    break;
                }
                case 11:
                    DrawQueue.addRegionSprite(48, item[0], item[1], SpriteLayout.NUMBER_RECTS[scoreItemFrame], 3, (byte) 0, 75);
                    item[1] += 2;
                    break;
                case 12:
                case 13:
                case 14: {
                    DrawQueue.addSpriteRegion(56, item[0], item[1], 17 * (kind - 12), 0, 17, 17, 3, (byte) 0, 75);
                    // Kinds 12 to 14 fall 4 pixels a frame until findTile reports a tile just
                    // below, then rest 8 pixels above its top.
                    int floorY = findTile(item[0], item[1] + 4);
                    if (floorY == -1) {
                        item[1] += 4;
                        break;
                    }
                    item[1] = floorY - 8;
                    break;
                }
                case 15:
                    DrawQueue.addRegionSprite(18, item[0], item[1], SpriteLayout.BUTTON_RECTS[15], 3, (byte) 0, 75);
                    item[1] += 4;
                    break;
                case 16:
                    DrawQueue.addRegionSprite(27, item[0], item[1], SpriteLayout.TITLE_RECTS[Math.min(item[3], 2)], 3,
                            (byte) 0, 80);
                    item[1] += 4;
                    break;
                case 17: {
                    // A kind-17 item plays the six arrow frames from its counter. Once they are
                    // done it is pushed to y 640, so the check below removes it.
                    byte[] frame = animFrame(32, item, -1);
                    if (frame == null) {
                        item[1] = 640;
                        break;
                    }
                    DrawQueue.addRegionSprite(32, item[0], item[1], frame, 3, (byte) 0, 75);
                    break;
                }
                case 18:
                    item[3]++;
                    DrawQueue.addSpriteRegion(21, item[0], item[1], 16 * (frameCount / 2 % 2), 0, 16, 24, 3, (byte) 0,
                            105);
                    // Kind 18 hangs for 5 frames, then drops 7 pixels a frame.
                    if (item[3] >= 5) {
                        item[1] += 7;
                    }
                    break;
                default:
                    drawSprite(kind, item[0], item[1], frameCount / 2 % 2);
                    if (frameCount % 2 == 0) {
                        item[1] += 4;
                    }
                    break;
            }
            if (item[1] > 370) {
                fallingItems.removeElementAt(i--);
            }
        }
    }

    /**
     * Kinds 8 and 9 draw a badge, four frames each. Every other kind draws card rectangle kind * 2
     * + frameId, with kind 10 using row 8.
     */
    public void drawSprite(int kind, int x, int y, int frameId) {
        switch (kind) {
            case 8:
            case 9:
                SpriteLayout.drawBadge(x - 13, y + 6, (kind - 8) * 4 + frameId, true);
                break;
            default: {
                int index = kind;
                switch (kind) {
                    case 10:
                        index = 8;
                        break;
                    default:
                        break;
                }
                DrawQueue.addRegionSprite(74, x, y, SpriteLayout.CARD_RECTS[index * 2 + frameId], 3, (byte) 0, 75);
                break;
            }
        }
    }

    /**
     * Returns the top y of the tile occupying the cell under x, y, or -1 for no solid tile. Cells
     * are 16 by 8 and y is lifted 8 pixels before the row is taken, so a multi-cell tile is
     * resolved to its anchor cell.
     */
    public int findTile(int x, int y) {
        int col = (x - level.originX) / 16;
        int row = (y + 8 - level.originY) / 8;
        int idx = col + level.cols * row;
        if (idx >= 0 && idx < level.tiles.length) {
            int linkIdx = level.anchorOf(idx);
            if (level.tiles[linkIdx] != -1) {
                // Tiles whose third tileInfo entry is 21, and cells in state 2, do not count as a
                // floor.
                if (GameMap.tileInfo[level.tiles[linkIdx] * 3 + 2] != 21 && level.tileState[linkIdx * 3 + 0] != 2) {
                    return level.originY + 8 * (linkIdx / level.cols);
                }
            }
        }
        return -1;
    }

    /**
     * Spawns sparks for item kinds 12 to 14. Each starts at time -1, so its first update places it
     * exactly at its origin.
     */
    public void spawnSparks(int kind) {
        switch (kind) {
            case 12: {
                int[] xs = {60, 120, 180};
                for (int i = 0; i < 3; i++) {
                    // Precedence applies the sign before the remainder, so the jitter is
                    // (±frameCount) % 16, from -15 to 15. At frameCount 37 the sign is +1 and the
                    // sparks start at x 65, 125 and 185.
                    sparks.addElement(new int[]{xs[i] + (frameCount % 50 < 20 ? -1 : 1) * frameCount % 16, 320, 2, -1});
                }
                break;
            }
            case 13: {
                // Rows sit at one quarter, one half and three quarters of the play height;
                // right-wall sparks are 7 pixels lower and use direction 4, left-wall sparks
                // direction 0.
                int[] ys = {GameMap.playTop + GameMap.screenH / 4, GameMap.playTop + GameMap.screenH / 2,
                        GameMap.playTop + GameMap.screenH / 4 * 3};
                for (int side = 0; side < 2; side++) {
                    for (int row = 0; row < 3; row++) {
                        int[] spark = new int[4];
                        spark[0] = side == 0 ? GameMap.leftWallX : GameMap.rightWallX;
                        int baseY = ys[row] + 7 * side;
                        int sign = frameCount % 50 < 20 ? -1 : 1;
                        spark[1] = baseY + sign * (frameCount % ((GameMap.playTop + GameMap.mapPxH) / 15));
                        spark[2] = side == 0 ? 0 : 4;
                        spark[3] = -1;
                        sparks.addElement(spark);
                    }
                }
                break;
            }
            case 14:
                // Sends one spark in each of the eight directions from the ball, but only while it
                // is active and not held by a path part.
                if (ball.active && !ball.halted) {
                    int x = ball.posX;
                    int y = ball.posY;
                    for (int i = 0; i < 8; i++) {
                        sparks.addElement(new int[]{x, y, i, -1});
                    }
                }
                break;
            default:
                break;
        }
    }

    private void updateSparks() {
        for (int i = 0; i < sparks.size(); i++) {
            int[] s = (int[]) sparks.elementAt(i);
            s[3]++;
            int dir = s[2];
            // Distance grows as time squared over 2, scaled by the direction's POLY_POINTS pair in
            // hundredths; at time 4 the spark is 8 * p / 100 from its origin.
            int x = s[0] + s[3] * s[3] / 2 * SpriteLayout.POLY_POINTS[0][dir * 2 + 0] / 100;
            int y = s[1] + s[3] * s[3] / 2 * SpriteLayout.POLY_POINTS[0][dir * 2 + 1] / 100;
            byte width = SpriteLayout.MARKER_RECTS[sparkFrames[dir]][2];
            byte height = SpriteLayout.MARKER_RECTS[sparkFrames[dir]][3];
            int[] hit = checkHit(x + sparkOffsets[2 * dir + 0], y + sparkOffsets[2 * dir + 1], width, height, level, false);
            if (hit != null) {
                level.updateTile(hit[0], true, hit[1], hit[2], hit[3], hit[4], false);
            }
            // A spark is removed once it leaves the screen by more than 50 pixels or breaks a
            // tile.
            if (x <= -50 || x >= 290 || y <= -50 || y >= 370 || hit != null) {
                sparks.removeElementAt(i--);
            }
        }
    }

    private void drawSparks() {
        byte[] anchors = {6, 36, 33, 40, 10, 24, 17, 20};
        byte[] flips = {1, 1, 1, 0, 0, 0, 1, 1};
        for (int i = 0; i < sparks.size(); i++) {
            int[] s = (int[]) sparks.elementAt(i);
            int dir = s[2];
            DrawQueue.addRegionSprite(57, s[0] + s[3] * s[3] / 2 * SpriteLayout.POLY_POINTS[0][dir * 2 + 0] / 100,
                    s[1] + s[3] * s[3] / 2 * SpriteLayout.POLY_POINTS[0][dir * 2 + 1] / 100,
                    SpriteLayout.MARKER_RECTS[sparkFrames[dir]], anchors[dir], flips[dir], 80);
        }
    }

    /**
     * Lets path part index catch any main or extra ball that is free and has arrived, testing a 16
     * by 16 box against the ball's 8 by 8 box.
     */
    public void bounceOff(int index) {
        int x = pathParts[index].centerX - 8;
        int y = pathParts[index].centerY + 8;
        for (byte k = 0; k < balls.size(); k++) {
            Puck b = (Puck) balls.elementAt(k);
            if (!b.halted && b.arrived && (b.kind == 1 || b.kind == 0)
                    && DrawQueue.rectsOverlap(x, y, 16, 16, b.posX - 4, b.posY - 4, 8, 8)) {
                b.halted = true;
                // Rounds the step to an even value of at least 26: step 21 becomes 10, then 13,
                // then 26. currentFrame then holds the ball's list index.
                pathParts[index].step = Math.max(13, pathParts[index].step / 2) * 2;
                pathParts[index].currentFrame = k;
                int pair = (index + 1) % 2;
                // An idle, empty partner part is restarted from step 0.
                if (pathParts[pair].mode == 0 && pathParts[pair].currentFrame == -1) {
                    pathParts[pair].step = 0;
                }
            }
        }
    }

    /**
     * Reports whether a ball, spark or bomb overlaps an object whose bottom edge is y. The target
     * box is inset 4 on the sides and 5 at top and bottom. The first hit spawns effect 25 at the
     * object's centre and returns.
     */
    public boolean hitTest(int x, int y, int width, int height) {
        Vector[] groups = {balls, sparks, bombs};
        int hitX = -1;
        int hitY = -1;
        int hitW = -1;
        byte hitH = -1;
        for (int g = 0; g < groups.length; g++) {
            for (byte k = 0; k < groups[g].size(); k++) {
                switch (g) {
                    case 0: {
                        Puck b = (Puck) groups[g].elementAt(k);
                        if (!b.halted && b.arrived) {
                            hitX = b.posX - 4;
                            hitY = b.posY - 4;
                            hitW = 8;
                            hitH = 8;
                            break;
                        }
                        // A ball that is held or has not arrived is skipped before the overlap
                        // test.
                        continue;
                    }
                    case 1: {
                        int[] point = (int[]) groups[g].elementAt(k);
                        int dir = point[2];
                        hitX = point[0] + point[3] * point[3] / 2 * SpriteLayout.POLY_POINTS[0][dir * 2 + 0] / 100;
                        hitY = point[1] + point[3] * point[3] / 2 * SpriteLayout.POLY_POINTS[0][dir * 2 + 1] / 100;
                        hitW = SpriteLayout.MARKER_RECTS[sparkFrames[dir]][2];
                        hitH = SpriteLayout.MARKER_RECTS[sparkFrames[dir]][3];
                        break;
                    }
                    case 2: {
                        int[] point = (int[]) groups[g].elementAt(k);
                        int frame = point[2] % 4;
                        int bombWidth = bombFrameX[frame + 1] - bombFrameX[frame];
                        hitX = point[0] - bombWidth / 2;
                        hitY = point[1] - 7;
                        hitW = bombWidth;
                        hitH = 15;
                        break;
                    }
                    default:
                        break;
                }
                if (DrawQueue.rectsOverlap(x + 4, y - height + 5, width - 8, height - 10, hitX, hitY, hitW, hitH)) {
                    spawnEffect(false, 0, x + width / 2, y - height / 2, 25, -1);
                    // Sparks and bombs are used up by the hit; balls keep going.
                    if (g >= 1) {
                        groups[g].removeElementAt(k);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void addBomb(int x, int y, int bombIdx) {
        // Entry is {x, y, frame counter, variant}; drawBombs uses the variant to pick the sheet
        // column and updateBombs passes it to the impact effect.
        bombs.addElement(new int[]{x, y, 0, bombIdx});
    }

    private void updateBombs() {
        for (int i = 0; i < bombs.size(); i++) {
            int[] point = (int[]) bombs.elementAt(i);
            int frame = point[2] % 4;
            // The hit box is 6 pixels narrower than the frame and 30 tall, starting 3 pixels above
            // y; for frame 2 the width is 41 - 26 - 6 = 9.
            int width = bombFrameX[frame + 1] - bombFrameX[frame] - 6;
            int[] hit = checkHit(point[0] - width / 2, point[1] - 7 + 4, width, 30, level, false);
            if (hit != null) {
                level.updateTile(hit[0], true, hit[1], hit[2], hit[3], hit[4], false);
            }
            // A bomb rises 6 pixels a tick until it would pass playTop or it hits a tile. A hit
            // leaves effect 38 and either way the bomb is removed.
            if (point[1] - 6 > GameMap.playTop && hit == null) {
                point[1] -= 6;
                point[2]++;
            } else {
                if (hit != null) {
                    spawnEffect(false, 0, point[0], point[1], 38, point[3]);
                }
                bombs.removeElementAt(i--);
            }
        }
    }

    private void drawBombs() {
        for (int i = 0; i < bombs.size(); i++) {
            int[] point = (int[]) bombs.elementAt(i);
            int frame = point[2] % 4;
            int variant = point[3];
            int dir = 0;
            if (frame >= 2) {
                dir = 1;
            }
            // Even frames use column variant and odd frames column 2 + variant, so variant must be
            // 0 or 1 to stay inside bombFrameX. Frames 2 and 3 are drawn flipped.
            int index = frame % 2 * 2 + variant;
            DrawQueue.addSpriteRegion(17, point[0], point[1], bombFrameX[index], 0, bombFrameX[index + 1] - bombFrameX[index], 15, 3,
                    (byte) dir, 80);
            // From the third frame on, one of three corner flames is picked at random each draw.
            if (point[2] >= 3) {
                int choose = Math.abs(random.nextInt() / 1000 % 1000) % 3;
                DrawQueue.addRegionSprite(49, point[0], point[1] + 10, SpriteLayout.CORNER_RECTS[choose], 3, (byte) dir, 80);
            }
        }
    }

    /**
     * Returns {cell, x, y, width, height} for the first tile that GameMap.checkHit reports
     * touching the given box, or null. Only the first totalTiles cells are scanned unless
     * checkOffscreen also asks for the cells past the map.
     */
    public int[] checkHit(int x, int y, int width, int height, GameMap lvl, boolean checkOffscreen) {
        int cellNum = lvl.totalTiles;
        if (checkOffscreen) {
            cellNum = lvl.tiles.length;
        }
        for (int i = 0; i < cellNum; i++) {
            if (lvl.tiles[i] != -1) {
                int cell = lvl.anchorOf(i);
                if (lvl.tileState[cell * 3 + 0] != 2) {
                    int tx = lvl.originX + 16 * (cell % lvl.cols);
                    int ty = lvl.originY + 8 * (cell / lvl.cols);
                    byte tileKind = lvl.tiles[cell];
                    byte triggerType = GameMap.tileInfo[tileKind * 3 + 1];
                    int sizeCode = lvl.sizeOfKind(tileKind);
                    // The size code packs width in 16-pixel cells as tens and height in 8-pixel
                    // rows as units: 21 gives 32 by 8.
                    int tileW = sizeCode / 10 * 16;
                    int tileH = sizeCode % 10 * 8;
                    // Cells beyond the map are drawn along the bottom edge
                    if (tileKind == 21) {
                        int bonusIndex = i - lvl.totalTiles;
                        // Extra cell 0 sits at x 16 and extra cell 1 at x 48, both centred 16
                        // pixels above the bottom edge.
                        tx = GameMap.cellW + GameMap.cellW * 2 * bonusIndex;
                        ty = 320 - GameMap.cellH / 2;
                    }
                    if (lvl.checkHit(cell, triggerType, tx, ty, tileW, tileH, x, y, width, height)) {
                        return new int[]{cell, tx, ty, tileW, tileH};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Covers the screen with an 8 by 11 grid of 30-pixel squares that grow from each cell's
     * centre, 2 pixels per step, and reach full size at step 15.
     */
    private void drawFadeOut() {
        if (fadeSteps[0] < FADE_FRAMES) {
            for (int j = 0; j < FADE_ROWS; j++) {
                for (int i = 0; i < 8; i++) {
                    DrawQueue.addFilledShape((byte) 1, 15 + i * FADE_CELL - (fadeSteps[j] > 15 ? 15 : fadeSteps[j]),
                            15 + j * FADE_CELL - (fadeSteps[j] > 15 ? 15 : fadeSteps[j]), fadeSteps[j] * 2 > FADE_CELL ? FADE_CELL : fadeSteps[j] * 2,
                            fadeSteps[j] * 2 > FADE_CELL ? FADE_CELL : fadeSteps[j] * 2, true, 20, 0, 500);
                }
            }
        }
        // Row j starts one call after row j - 1, because each row moves once the row above has
        // passed 1. When row 0 reaches 28 drawing stops, and the last row is already full at 18.
        fadeSteps[0]++;
        for (int i = 0; i < fadeSteps.length - 1; i++) {
            if (fadeSteps[i] > 1) {
                fadeSteps[i + 1]++;
            }
        }
    }

    /**
     * Stamps the current slot with its 1-based number, the month (Calendar months start at 0, so 1
     * is added) and the day, then formats it.
     */
    public static String dateToday() {
        int j = dateSlot;
        Calendar cal = Calendar.getInstance();
        int i = 0;
        dates[j][i++] = dateSlot + 1;
        dates[j][i++] = cal.get(Calendar.MONTH) + 1;
        dates[j][i++] = cal.get(Calendar.DAY_OF_MONTH);
        return formatDate(j);
    }

    public static String formatDate(int j) {
        int i = 0;
        String d = "0";
        // Prefixes 0 and pads month and day to two digits, so dates[j] of {1, 3, 5} gives
        // 01-03-05.
        d += "" + (dates[j][i++]) + "-" + (dates[j][i] / 10 < 1 ? "0" : "") + (dates[j][i++]) + "-"
                + (dates[j][i] / 10 < 1 ? "0" : "") + (dates[j][i++]);
        return d;
    }

    /**
     * Reads record num of the store. Record 1 holds progress and settings, record 2 the current
     * game, and any higher number a map read into lvl. An empty store triggers defaults for record
     * 1 and then writes records 1 and 2. Any exception is printed and the rest is skipped.
     */
    public void loadRecord(int num, GameMap lvl) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(STORE_NAME, true);
            int numRecords = recordStore.getNumRecords();
            ByteArrayInputStream bais = null;
            DataInputStream in = null;
            if (numRecords != 0) {
                bais = new ByteArrayInputStream(recordStore.getRecord(num));
                in = new DataInputStream(bais);
            }
            switch (num) {
                case 1:
                    if (numRecords == 0) {
                        firstRun = true;
                        duelPlayed = false;
                        bestStage = 0;
                        GameMap.score = 0;
                        filledSlots = 0;
                        for (int i = 0; i < BrickBreakerCanvas.bestTimes.length; i++) {
                            // Default best times are 2000, 2150, 2300 and so on.
                            BrickBreakerCanvas.bestTimes[i] = 2000 + 150 * i;
                        }
                    } else {
                        firstRun = in.readBoolean();
                        duelPlayed = in.readBoolean();
                        bestStage = in.readInt();
                        GameMap.score = in.readInt();
                        filledSlots = 0;
                        for (int i = 0; i < dates.length; i++) {
                            for (int j = 0; j < dates[i].length; j++) {
                                dates[i][j] = in.readInt();
                            }
                            if (dates[i][3] != 0) {
                                filledSlots++;
                            }
                        }
                        for (int i = 0; i < BrickBreakerCanvas.bestTimes.length; i++) {
                            BrickBreakerCanvas.bestTimes[i] = in.readInt();
                        }
                        // Reads as many setting bytes as Settings.choices holds, matching the
                        // out.write in saveRecord.
                        in.read(Settings.choices);
                    }
                    lastStage = bestStage;
                    break;
                case 2:
                    readGame(in);
                    break;
                default:
                    lvl.readMap(in);
                    break;
            }
            if (numRecords != 0) {
                in.close();
                bais.close();
            }
            recordStore.closeRecordStore();
            // Record 1 must be added before record 2 so the ids handed out by addRecord match the
            // numbers saveRecord expects.
            if (numRecords == 0) {
                saveRecord(1, false);
                saveRecord(2, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error: GameEngine.readRecordStore-->IOException");
        }
    }

    /**
     * Serialises record num into memory first, then stores it. It overwrites the record when the
     * store already has that many records and appends otherwise, which relies on records being
     * added in numeric order.
     */
    public void saveRecord(int num, boolean fresh) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            switch (num) {
                case 1:
                    out.writeBoolean(firstRun);
                    out.writeBoolean(duelPlayed);
                    out.writeInt(bestStage);
                    out.writeInt(GameMap.score);
                    for (int i = 0; i < dates.length; i++) {
                        for (int j = 0; j < dates[i].length; j++) {
                            out.writeInt(dates[i][j]);
                        }
                    }
                    for (int i = 0; i < BrickBreakerCanvas.bestTimes.length; i++) {
                        out.writeInt(BrickBreakerCanvas.bestTimes[i]);
                    }
                    out.write(Settings.choices);
                    break;
                case 2:
                    if (fresh) {
                        firstRun = true;
                        // An empty game record is a single -1 byte, marking that there is no game
                        // to resume.
                        out.writeByte(-1);
                        break;
                    }
                    firstRun = false;
                    writeGame(out);
                    break;
                default:
                    System.out.println("GameEngine.saveRecordStore---->map edit  " + num);
                    // Numbers from 3 up write the editor's map, so screen must be set.
                    screen.writeMap(out);
                    break;
            }
            byte[] data = baos.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(STORE_NAME, true);
            if (recordStore.getNumRecords() >= num) {
                recordStore.setRecord(num, data, 0, data.length);
            } else {
                System.out.println("GameEngine.saveRecordStore-------->add");
                recordStore.addRecord(data, 0, data.length);
            }
            System.out.println("GameEngine.saveRecordStore" + " type:  " + num + " num:  " + recordStore.getNumRecords() + " len:  "
                    + data.length + " isFirst  " + firstRun);
            baos.close();
            out.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error: GameEngine.saveRecordStore-->IOException");
        }
    }

    /**
     * Restores a game written by writeGame, reading the same fields in the same order. The first
     * unit and first ball become player and ball again. An IOException stops reading partway and
     * leaves whatever was already set.
     */
    private void readGame(DataInputStream in) {
        keyHeld = false;
        System.out.println("GameEngine.readCurrentGame------------------>start");
        try {
            GameMap.timeBonus = in.readInt();
            PlayerUnit.lives = in.readInt();
            frameCount = in.readInt();
            gameMode = in.readInt();
            scoreItemFrame = in.readInt();
            dateSlot = in.readInt();
            for (int i = 0; i < selectedMaps.length; i++) {
                selectedMaps[i] = in.readInt();
            }
            duelPlayed = in.readBoolean();
            GameMap.worldNo = in.readInt();
            GameMap.levelNo = in.readInt();
            Puck.extraBalls = in.readByte();

            players = new Vector();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                PlayerUnit p = new PlayerUnit(this);
                p.loadState(in);
                players.addElement(p);
                if (i == 0) {
                    player = p;
                }
            }

            animations = new Vector();
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                int[] entry = new int[6];
                for (int j = 0; j < entry.length; j++) {
                    entry[j] = in.readInt();
                }
                animations.addElement(entry);
            }

            balls = new Vector();
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                Puck b = new Puck(this);
                b.load(in);
                balls.addElement(b);
                if (i == 0) {
                    ball = b;
                }
            }
            bossMode = in.readBoolean();
            duelActive = in.readBoolean();
            enemiesSpawned = in.readBoolean();
            bannerVisible = in.readBoolean();
            bannerTimer = in.readInt();

            fallingItems = new Vector();
            sparks = new Vector();
            bombs = new Vector();
            Vector[] groupList = {fallingItems, sparks, bombs};
            for (int i = 0; i < groupList.length; i++) {
                size = in.readInt();
                System.out.println(i + " GameEngine.readCurrentGame----->set misc_Vec " + size);
                for (int j = 0; j < size; j++) {
                    int[] entry = new int[4];
                    for (int k = 0; k < entry.length; k++) {
                        entry[k] = in.readInt();
                    }
                    groupList[i].addElement(entry);
                }
            }

            // The boss branch stores only the boss sprite, and a normal game stores enemies,
            // carrier, map, path parts and, during a duel, the duel map and animTick.
            if (!bossMode) {
                System.out.println("GameEngine.readCurrentGame---->no boss");
                enemies = new Vector();
                size = in.readInt();
                for (int i = 0; i < size; i++) {
                    Bullet enemy = new Bullet(this);
                    enemy.loadState(in);
                    enemies.addElement(enemy);
                }
                carrier = new Bullet(this);
                carrier.loadState(in);
                level = new GameMap(this);
                level.loadGame(in);
                if (GameMap.hasBonus) {
                    pathParts = new Bullet[2];
                    for (int i = 0; i < pathParts.length; i++) {
                        pathParts[i] = new Bullet(this);
                        pathParts[i].loadState(in);
                    }
                }
                System.out.println("GameEngine.readCurrentGame----->bef misc_Vec");
                if (duelActive) {
                    duelLevel = new GameMap(this);
                    duelLevel.loadGame(in);
                    Puck.bindLevel(duelLevel);
                    animTick = in.readInt();
                } else {
                    Puck.bindLevel(level);
                }
            } else {
                bossSprite = new EnemySprite(this);
                bossSprite.loadState(in);
            }
            // Background and wall frame are not saved; they are derived again from the restored
            // world number.
            GameMap.bgType = GameMap.worldBgImages[GameMap.worldNo];
            GameMap.wallFrame = 0 + GameMap.worldNo;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("error: readGame");
        }
    }

    /**
     * Writes the current game in the exact order readGame reads it; any change here needs the same
     * change there, or saved games will be misread.
     */
    private void writeGame(DataOutputStream out) {
        try {
            out.writeInt(GameMap.timeBonus);
            out.writeInt(PlayerUnit.lives);
            out.writeInt(frameCount);
            out.writeInt(gameMode);
            out.writeInt(scoreItemFrame);
            out.writeInt(dateSlot);
            for (int i = 0; i < selectedMaps.length; i++) {
                out.writeInt(selectedMaps[i]);
            }
            out.writeBoolean(duelPlayed);
            out.writeInt(GameMap.worldNo);
            out.writeInt(GameMap.levelNo);
            out.writeByte(Puck.extraBalls);

            out.writeInt(players.size());
            for (int i = 0; i < players.size(); i++) {
                ((PlayerUnit) players.elementAt(i)).saveState(out);
            }

            out.writeInt(animations.size());
            for (int i = 0; i < animations.size(); i++) {
                int[] entry = (int[]) animations.elementAt(i);
                for (int j = 0; j < entry.length; j++) {
                    out.writeInt(entry[j]);
                }
            }

            out.writeInt(balls.size());
            for (int i = 0; i < balls.size(); i++) {
                ((Puck) balls.elementAt(i)).save(out);
            }

            out.writeBoolean(bossMode);
            out.writeBoolean(duelActive);
            out.writeBoolean(enemiesSpawned);
            out.writeBoolean(bannerVisible);
            out.writeInt(bannerTimer);

            Vector[] groupList = {fallingItems, sparks, bombs};
            for (int i = 0; i < groupList.length; i++) {
                out.writeInt(groupList[i].size());
                for (int j = 0; j < groupList[i].size(); j++) {
                    int[] entry = (int[]) groupList[i].elementAt(j);
                    for (int k = 0; k < entry.length; k++) {
                        out.writeInt(entry[k]);
                    }
                }
            }

            // A boss game ends after the boss sprite, since there are no enemies, carrier or map
            // to save.
            if (bossMode) {
                bossSprite.saveState(out);
                return;
            }
            out.writeInt(enemies.size());
            for (int i = 0; i < enemies.size(); i++) {
                ((Bullet) enemies.elementAt(i)).saveState(out);
            }
            carrier.saveState(out);
            level.saveGame(out);
            if (GameMap.hasBonus) {
                for (int i = 0; i < pathParts.length; i++) {
                    pathParts[i].saveState(out);
                }
            }
            if (duelActive) {
                duelLevel.saveGame(out);
                out.writeInt(animTick);
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("error: saveGame");
        }
    }
}
