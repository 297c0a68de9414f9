import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Trial play and the rules of play. Each rule is driven inside one Game.serially block, with the
 * game's own frames (paint: tick, render), so the running game thread does not step in between.
 */
@RunWith(EmulatorRunner.class)
public class PlayTest {

    static final int FIRE = -5, LEFT_SOFT = -6, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * One off-screen 240x320 image takes every frame painted by these tests.
     */
    private static final Graphics screen = Image.createImage(240, 320).getGraphics();

    private int bestStage, lastStage;

    @Before
    public void atMainMenu() {
        Game.started();
        // another test may have queued drawing without painting it
        DrawQueue.drawCount = 0;
        Game.enter(2);
        bestStage = GameEngine.bestStage;
        lastStage = GameEngine.lastStage;
    }

    @After
    public void backToMainMenu() {
        Game.serially(new Runnable() {
            public void run() {
                // Lives, score, duel flags, stages and unlock are put back, so each test starts
                // from the same values.
                PlayerUnit.lives = 3;
                GameMap.score = 0;
                GameEngine.duelActive = false;
                GameEngine.duelPlayed = false;
                GameEngine.bestStage = bestStage;
                GameEngine.lastStage = lastStage;
                BrickBreakerCanvas.storyUnlocked = false;
                BrickBreakerCanvas.changeState(2);
            }
        });
    }

    static GameEngine game() {
        return BrickBreakerCanvas.gameData;
    }

    /** Paints n game frames; for use inside a serially block. */
    static void frame(int n) {
        for (int i = 0; i < n; i++) {
            // Each paint is a whole game frame, tick then render, run on the caller's thread.
            Game.canvas().paint(screen);
        }
    }

    /** Presses and releases a key with one frame between, as Game.press does; for use inside a serially block. */
    static void press(int key) {
        // One frame is painted while the key is down, so the game sees it held before the release.
        Game.canvas().keyPressed(key);
        frame(1);
        Game.canvas().keyReleased(key);
    }

    /** Starts story level n (0 = world 1 level 1) as the level select does, and waits until the paddle is in play. */
    static void play(final int n) {
        Game.serially(new Runnable() {
            public void run() {
                // Sets up what the level select would: story mode, no boss, no duel played, 3
                // lives. The caller then waits up to 80 frames for the paddle to become idle.
                BrickBreakerCanvas.storyUnlocked = false;
                GameEngine.gameMode = 21;
                GameEngine.bossMode = false;
                GameEngine.duelPlayed = false;
                PlayerUnit.lives = 3;
                game().level.setLevel(n);
                BrickBreakerCanvas.changeState(11);
            }
        });
        assertTrue(Game.waitState(7, 80));
        for (int i = 0; i < 80 && GameEngine.player.mode != PlayerUnit.PHASE_IDLE; i++) {
            Game.frames(1);
        }
        assertEquals(PlayerUnit.PHASE_IDLE, GameEngine.player.mode);
    }

    /** Empties the level but for one plain tile in the top left corner (so it is not clear), paddle in the middle, ball in play but held still. */
    static void emptyField() {
        GameMap map = game().level;
        for (int k = 0; k < map.totalTiles; k++) {
            // A tile takes one slot in tiles and three in tileState; all four are set to -1.
            map.tiles[k] = -1;
            map.tileState[k * 3] = map.tileState[k * 3 + 1] = map.tileState[k * 3 + 2] = -1;
        }
        // One tile at cell 0 keeps isClear() false, so the level does not end while a test runs.
        map.placeTile(11, 0, 0);
        GameEngine.fallingItems.removeAllElements();
        game().enemies.removeAllElements();
        // The clock starts from 0, so time does not run out during a test.
        GameEngine.frameCount = 0;
        GameEngine.player.baseX = 120;
        game().ball.halted = true;
        game().ball.arrived = true;
    }

    static int cell(int row, int col) {
        return row * game().level.cols + col;
    }

    static int tileX(int k) {
        // Cell k to pixels, 16 by 8; e.g. cell(10, 4) is at originX + 64, originY + 80.
        return game().level.originX + 16 * (k % game().level.cols);
    }

    static int tileY(int k) {
        return game().level.originY + 8 * (k / game().level.cols);
    }

    /** Sets the main ball moving from (x, y): signs dx, dy, direction index dir, speed 2. */
    static Puck serve(int dx, int dy, int dir, int x, int y) {
        Puck b = game().ball;
        b.reset(dx, dy, dir, (byte) 0, (byte) 2, x, y, true);
        return b;
    }

    /** Points scored since the fallingItems list had n entries, less the 100 of each attack that a break set off. */
    static int tilePoints(int score, int n) {
        int points = GameMap.score - score;
        for (int i = n; i < GameEngine.fallingItems.size(); i++) {
            // Each item is {x, y, kind, …}; an item of kind 10 or less takes 100 off the count.
            // E.g. score +140 with one such item gives 40.
            if (((int[]) GameEngine.fallingItems.elementAt(i))[2] <= 10) {
                points -= 100;
            }
        }
        return points;
    }

    /** One ball hit on tile k, as Puck.resolveMove gives it; returns the points of the tile. */
    static int hit(int k, boolean fireball) {
        int score = GameMap.score;
        int n = GameEngine.fallingItems.size();
        game().level.updateTile(k, true, tileX(k), tileY(k), 16, 8, fireball);
        return tilePoints(score, n);
    }

    /** Drops item kind on the paddle and paints the frame that catches it. */
    static void catchItem(int kind) {
        // The item is placed at the paddle centre, 4 px under baseY, so the next frame catches it.
        int[] item = {GameEngine.player.baseX, GameEngine.player.baseY + 4, kind, 0};
        GameEngine.fallingItems.addElement(item);
        frame(1);
        // contains() compares with equals, which for arrays is identity, so only this item is
        // checked.
        assertFalse("item " + kind + " caught", GameEngine.fallingItems.contains(item));
    }

    @Test
    public void trialPlaysWorldOneLevelOneThenAsksToBuy() {
        if (BrickBreakerCanvas.stepIndex != 0) {
            // a saved game puts the cursor on 继续游戏
            Game.press(LEFT);
            Game.frames(8);
        }
        Game.press(FIRE);
        assertEquals(20, BrickBreakerCanvas.currentState);
        // DOWN then UP returns to entry 0 (试玩) before fire.
        Game.press(DOWN, UP, FIRE);
        assertEquals(25, BrickBreakerCanvas.currentState);
        Game.press(RIGHT, DOWN, FIRE);
        assertEquals(11, BrickBreakerCanvas.currentState);
        assertTrue(Game.waitState(7, 80));
        assertEquals(0, GameMap.worldNo);
        assertEquals(0, GameMap.levelNo);
        // Trial play uses paddle sprite SPRITE_IDS[1] and 3 lives.
        assertEquals(PlayerUnit.SPRITE_IDS[1], GameEngine.player.spriteId);
        assertEquals(3, PlayerUnit.lives);
        for (int i = 0; i < 80 && GameEngine.player.mode != PlayerUnit.PHASE_IDLE; i++) {
            Game.frames(1);
        }
        int x = GameEngine.player.baseX;
        Game.press(RIGHT);
        assertTrue(GameEngine.player.baseX > x);
        // Each round breaks every unbroken tile and paints 4 frames, for at most 50 rounds, until
        // the clear bonus starts.
        for (int round = 0; round < 50 && !GameEngine.bonusActive; round++) {
            Game.serially(new Runnable() {
                public void run() {
                    GameMap map = game().level;
                    for (int k = 0; k < map.totalTiles; k++) {
                        if (map.tiles[k] >= 0 && map.tileState[k * 3] != 2) {
                            hit(k, false);
                        }
                    }
                    frame(4);
                }
            });
        }
        assertTrue(Game.waitState(7, 1) && GameEngine.bonusActive);
        int bonus = GameEngine.bonusScore;
        int score = GameMap.score;
        // The bonus is added to the score by the time the game reaches state 102; the left soft
        // key there leads to the mode select (20).
        assertTrue(Game.waitState(102, 300));
        assertTrue(bonus > 0);
        assertEquals(score + bonus, GameMap.score);
        Game.press(LEFT_SOFT);
        assertEquals(20, BrickBreakerCanvas.currentState);
    }

    @Test
    public void paddleStaysInsideAndBallBouncesOffWallsPaddleAndTiles() {
        play(0);
        Game.serially(new Runnable() {
            public void run() {
                emptyField();
            }
        });
        Game.press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        // Six LEFT presses pin the paddle at leftWallX + halfWidth; key 54 ('6') moves it right
        // until rightWallX − spread.
        assertEquals(GameMap.leftWallX + GameEngine.player.halfWidth, GameEngine.player.baseX);
        Game.press(54, 54, 54, 54, 54, 54, 54, 54, 54, 54);
        assertEquals(GameMap.rightWallX - GameEngine.player.spread, GameEngine.player.baseX);
        Game.serially(new Runnable() {
            public void run() {
                GameMap map = game().level;
                PlayerUnit p = GameEngine.player;
                p.baseX = 120;
                // walls: left, right, top
                Puck b = serve(-1, -1, 3, GameMap.leftWallX + 8, 240);
                b.update();
                // After a side wall, the ball sits 4 px inside the wall with its x speed reversed:
                // 6 off the left wall, −6 off the right.
                assertEquals(GameMap.leftWallX + 4, b.posX);
                assertEquals(6, b.velX);
                b = serve(1, -1, 3, GameMap.rightWallX - 8, 240);
                b.update();
                assertEquals(GameMap.rightWallX - 4, b.posX);
                assertEquals(-6, b.velX);
                b = serve(1, -1, 0, 120, GameMap.playTop + 4);
                b.update();
                assertEquals(6, b.velY);
                // paddle: the ball goes back up, to the side of the paddle it hit, flatter the farther out
                b = serve(1, 1, 1, p.baseX + 12, p.baseY - 3);
                b.update();
                // The ball hit 12 px right of centre goes right at 6 and up at −4, flatter than
                // the −6 it takes at the centre.
                assertEquals(6, b.velX);
                assertEquals(-4, b.velY);
                b = serve(1, 1, 1, p.baseX - 12, p.baseY - 3);
                b.update();
                assertEquals(-6, b.velX);
                assertEquals(-4, b.velY);
                b = serve(1, 1, 1, p.baseX, p.baseY - 3);
                b.update();
                assertEquals(-6, b.velY);
                // key 5 swings the paddle: the ball it meets is pushed away fast
                press(53);
                b = serve(1, 1, 1, p.baseX, p.baseY - 3);
                b.update();
                assertTrue(b.pushing);
                assertEquals(-12, b.velY);
                frame(4);
                // a tile hit from below breaks it and sends the ball down
                int k = cell(10, 4);
                map.placeTile(11, k, 0);
                int score = GameMap.score;
                int n = GameEngine.fallingItems.size();
                // Served 17 px below the tile top and moving up, the ball reaches the tile in one
                // update.
                b = serve(1, -1, 0, tileX(k) + 8, tileY(k) + 17);
                b.update();
                assertEquals(-1, map.tiles[k]);
                assertEquals(10, tilePoints(score, n));
                assertEquals(6, b.velY);
                // two tiles side by side hit in one move: both break, the ball turns once
                map.placeTile(11, k, 0);
                map.placeTile(11, k + 1, 0);
                b = serve(1, -1, 0, tileX(k) + 14, tileY(k) + 14);
                b.update();
                assertEquals(-1, map.tiles[k]);
                assertEquals(-1, map.tiles[k + 1]);
                assertEquals(6, b.velY);
                // a tile hit beside an empty cell: the hard tile above it is hit too
                int low = cell(12, 6);
                map.placeTile(11, low, 0);
                map.placeTile(map.sizeOfKind(3), low - map.cols, 3);
                b = serve(1, -1, 0, tileX(low) + 8, tileY(low) + 17);
                b.update();
                assertEquals(-1, map.tiles[low]);
                // The hard tile above is cracked (state 1), not broken.
                assertEquals(1, map.tileState[(low - map.cols) * 3]);
                // two tiles one above the other hit on their left faces in one move: the ball turns once
                int top = cell(8, 4);
                map.placeTile(11, top, 0);
                map.placeTile(11, top + map.cols, 0);
                b = serve(1, 1, 0, tileX(top) - 4, tileY(top) + 4);
                b.update();
                assertEquals(-1, map.tiles[top + map.cols]);
                // Both tiles are hit on their left faces, but velX reverses only once, to −2.
                assertEquals(-2, b.velX);
                // The ball is held still so it does nothing in later tests' frames.
                b.halted = true;
            }
        });
    }

    @Test
    public void tilesCrackBreakSplitDropAndMultiplyByKind() {
        play(0);
        Game.serially(new Runnable() {
            public void run() {
                emptyField();
                GameMap map = game().level;
                int[] kinds = {0, 1, 3, 4, 6, 7, 8, 10, 13, 15, 20};
                int[] at = new int[kinds.length];
                for (int i = 0; i < kinds.length; i++) {
                    // Eight tiles to a row, in rows 2 and 4, columns 1 to 8; e.g. i = 9 sits at
                    // row 4, column 2.
                    at[i] = cell(2 * (i / 8) + 2, i % 8 + 1);
                    // the clock tile takes 2x3 cells, as in the level files
                    map.placeTile(kinds[i] == 20 ? 23 : map.sizeOfKind(kinds[i]), at[i], kinds[i]);
                }
                // plain tiles break at the first hit: 10 and 20 points
                assertEquals(10, hit(at[0], false));
                assertEquals(20, hit(at[1], false));
                assertEquals(-1, map.tiles[at[0]]);
                assertEquals(-1, map.tiles[at[1]]);
                // hard tiles crack at the first hit and break at the second: 40 points
                assertEquals(0, hit(at[2], false));
                assertEquals(3, map.tiles[at[2]]);
                assertEquals(1, map.tileState[at[2] * 3]);
                // A hard tile gives 0 points when it cracks and 40 when it breaks.
                assertEquals(40, hit(at[2], false));
                assertEquals(-1, map.tiles[at[2]]);
                // the stone tile (6) shakes and stays; a cracked kind-4 tile mends after 80 frames
                hit(at[4], false);
                hit(at[3], false);
                assertEquals(1, map.tileState[at[4] * 3]);
                // Dropped items are cleared so none lands on the paddle during the 81 frames.
                GameEngine.fallingItems.removeAllElements();
                frame(81);
                assertEquals(6, map.tiles[at[4]]);
                assertEquals(0, map.tileState[at[4] * 3]);
                assertEquals(0, map.tileState[at[3] * 3]);
                // a tall tile cracks, then splits into two kind-4 tiles: 50 points
                assertEquals(0, hit(at[5], false));
                assertEquals(50, hit(at[5], false));
                // The split leaves a kind-4 tile in both cells the tall tile took, at and one row
                // below.
                assertEquals(4, map.tiles[at[5]]);
                assertEquals(4, map.tiles[at[5] + map.cols]);
                // a fireball breaks a tall tile at once, without split
                assertEquals(50, hit(at[6], true));
                assertEquals(-1, map.tiles[at[6]]);
                assertEquals(-1, map.tiles[at[6] + map.cols]);
                // the loose tile (10) cracks, then falls as a block
                hit(at[7], false);
                assertEquals(10, map.tiles[at[7]]);
                hit(at[7], false);
                assertEquals(-1, map.tiles[at[7]]);
                // The block is the newest falling item, kind 15, dropped from the tile's centre x;
                // caught on the paddle it costs a life.
                int[] block = (int[]) GameEngine.fallingItems.lastElement();
                assertEquals(15, block[2]);
                assertEquals(tileX(at[7]) + 8, block[0]);
                // the score tile (13) gives 100 and stays
                assertEquals(100, hit(at[8], false));
                assertEquals(13, map.tiles[at[8]]);
                // the multiplier tile (15) doubles the points of the next tiles
                hit(at[9], false);
                assertEquals(-1, map.tiles[at[9]]);
                map.placeTile(11, at[0], 1);
                // The plain kind-1 tile worth 20 gives 40 after the multiplier.
                assertEquals(40, hit(at[0], false));
                // the clock tile (20) gives back 30 seconds
                GameEngine.frameCount = 500;
                hit(at[10], false);
                GameEngine.fallingItems.removeAllElements();
                frame(8);
                assertEquals(-1, map.tiles[at[10]]);
                // 500 + 8 frames − 300 = 208: 30 seconds at 10 frames a second.
                assertEquals(500 + 8 - 300, GameEngine.frameCount);
                GameEngine.fallingItems.removeAllElements();
            }
        });
    }

    @Test
    public void caughtItemsApplyTheirEffects() {
        play(0);
        Game.serially(new Runnable() {
            public void run() {
                emptyField();
                GameEngine g = game();
                GameMap map = g.level;
                PlayerUnit p = GameEngine.player;
                // 10: one more life
                catchItem(10);
                assertEquals(4, PlayerUnit.lives);
                // 9: the gauge fills up to 3; then key 0 raises the barrier, which sends the ball back up
                p.slotCount[9] = 0;
                for (int i = 0; i < 4; i++) {
                    catchItem(9);
                }
                assertEquals(3, p.slotCount[9]);
                // Key 48 is '0'.
                press(48);
                frame(7);
                for (int i = 0; i < GameMap.visibleCols; i++) {
                    // The barrier lies just past the map in tileState: visibleCols entries after
                    // totalTiles, each set to 0 when raised.
                    assertEquals(0, map.tileState[(map.totalTiles + i) * 3]);
                }
                Puck b = serve(1, 1, 1, 60, 290);
                frame(3);
                assertTrue(b.active && b.velY < 0);
                assertEquals(4, PlayerUnit.lives);
                // 5: the ball turns round
                serve(1, -1, 0, 120, 150);
                catchItem(5);
                // Both speeds reverse: 2, −6 becomes −2, 6.
                assertEquals(-2, b.velX);
                assertEquals(6, b.velY);
                // 4: the ball speeds up
                serve(1, -1, 0, 120, 150);
                catchItem(4);
                assertEquals(6, b.velX);
                // From the served 2, −6 the speeds become 6, −10.
                assertEquals(-10, b.velY);
                // 0: the rope makes the ball follow the paddle, for 40 frames
                serve(1, -1, 0, 120, 150);
                catchItem(0);
                p.baseX += 10;
                frame(1);
                // On the rope, the ball's x speed follows the paddle: +5 with the paddle 10 px
                // right of it, −5 with the paddle 10 px left.
                assertEquals(5, b.velX);
                p.baseX -= 10;
                frame(1);
                assertEquals(-5, b.velX);
                b.halted = true;
                frame(40);
                assertEquals(0, p.slotState[0]);
                // 2: three extra balls
                b.halted = false;
                serve(1, -1, 0, 120, 150);
                catchItem(2);
                // The main ball plus three of kind 1; they are removed from the end so the
                // remaining indices stay valid, and extraBalls is set to match.
                assertEquals(4, GameEngine.balls.size());
                assertEquals(3, Puck.extraBalls);
                for (int i = 1; i < 4; i++) {
                    Puck extra = (Puck) GameEngine.balls.elementAt(i);
                    assertTrue(extra.kind == 1 && extra.active);
                }
                GameEngine.balls.removeElementAt(3);
                GameEngine.balls.removeElementAt(2);
                GameEngine.balls.removeElementAt(1);
                Puck.extraBalls = 0;
                // 8: the fireball breaks a hard tile at once and goes on, until it meets a wall
                int k = cell(10, 4);
                map.placeTile(11, k, 2);
                serve(1, -1, 0, tileX(k) + 8, tileY(k) + 17);
                catchItem(8);
                assertEquals(-1, map.tiles[k]);
                // The fireball breaks the hard tile (kind 2) at once and keeps rising at −6; the
                // item ends once hitSide shows a wall, within 40 frames.
                assertEquals(-6, b.velY);
                for (int i = 0; i < 40 && b.hitSide == -1; i++) {
                    frame(1);
                }
                assertFalse(p.slotActive[8]);
                // 7: the paddle shoots at the tiles above both its ends
                b.halted = true;
                // Row-15 cells under the paddle's ends, 6 px in from each end; e.g. originX 0,
                // baseX 120, halfWidth 24 gives (120 − 24 + 6) / 16 = 6 and (120 + 24 − 6) / 16 =
                // 8.
                int left = cell(15, (p.baseX - p.halfWidth + 6 - map.originX) / 16);
                int right = cell(15, (p.baseX + p.halfWidth - 6 - map.originX) / 16);
                map.placeTile(11, left, 0);
                map.placeTile(11, right, 0);
                catchItem(7);
                frame(12);
                assertEquals(-1, map.tiles[left]);
                assertEquals(-1, map.tiles[right]);
                // 6: the paddle holds the ball until fire
                b.halted = false;
                catchItem(6);
                serve(1, 1, 1, p.baseX, p.baseY - 3);
                frame(1);
                // A ball held by the paddle is inactive until fire, which launches it upward from
                // above the paddle.
                assertFalse(b.active);
                press(FIRE);
                assertTrue(b.active);
                assertTrue(b.velY < 0 && b.posY < p.baseY - 4);
                // 1: a second paddle grows beside the first and sends the ball back too
                catchItem(1);
                frame(5);
                // The second paddle makes spread three halfWidths, so a ball two halfWidths right
                // of centre is still sent back.
                assertEquals(3 * p.halfWidth, p.spread);
                serve(1, 1, 1, p.baseX + 2 * p.halfWidth, p.baseY - 3);
                frame(1);
                assertTrue(b.velY < 0);
                // 3: the heavy ball falls back before it rises far from the paddle
                serve(1, -1, 0, 120, 200);
                catchItem(3);
                frame(1);
                assertTrue(b.velY > 0);
                b.halted = true;
                GameEngine.fallingItems.removeAllElements();
            }
        });
    }

    @Test
    public void lostBallFallingBlockOrTimeUpCostsOneLife() {
        play(0);
        Game.serially(new Runnable() {
            public void run() {
                emptyField();
                PlayerUnit p = GameEngine.player;
                // an extra ball that drops out costs nothing
                Puck extra = new Puck(game(), (byte) 1);
                extra.reset(1, 1, 1, (byte) 1, (byte) 2, 60, 300, true);
                GameEngine.balls.addElement(extra);
                Puck.extraBalls = 1;
                frame(4);
                assertFalse(GameEngine.balls.contains(extra));
                assertEquals(0, Puck.extraBalls);
                assertEquals(3, PlayerUnit.lives);
                // a falling block on the paddle costs one life
                catchItem(15);
                assertEquals(2, PlayerUnit.lives);
                frame(1);
                assertEquals(PlayerUnit.PHASE_DEAD, p.mode);
                for (int i = 0; i < 60 && p.mode != PlayerUnit.PHASE_IDLE; i++) {
                    frame(1);
                }
                // the main ball dropping out costs one life and the enemies, then a new ball is served
                Bullet enemy = new Bullet(game());
                // An enemy in play shows that losing the main ball also clears the enemies.
                enemy.init((byte) 0, 100, 150, (byte) 0, false);
                game().enemies.addElement(enemy);
                Puck b = serve(1, 1, 1, 60, 300);
                for (int i = 0; i < 10 && p.mode != PlayerUnit.PHASE_DEAD; i++) {
                    frame(1);
                }
                assertFalse(b.active);
                assertEquals(1, PlayerUnit.lives);
                assertEquals(0, game().enemies.size());
                // Twelve frames after the loss, a new ball is in play and the paddle is in
                // PHASE_INIT.
                frame(12);
                assertEquals(PlayerUnit.PHASE_INIT, p.mode);
                assertTrue(b.active);
                assertEquals(1, PlayerUnit.lives);
                // the clock runs down by a second each 10 frames
                GameEngine.frameCount = 0;
                frame(10);
                assertEquals(1, GameEngine.frameCount / 10);
                // when it has run out, the level is played again with a life less
                GameEngine.frameCount = GameMap.timeBonus * 10 - 1;
                frame(2);
                assertEquals(0, PlayerUnit.lives);
            }
        });
        assertTrue(Game.waitState(11, 60));
        assertTrue(Game.waitState(7, 80));
        assertEquals(0, GameMap.levelNo);
        assertTrue(GameEngine.frameCount / 10 < GameMap.timeBonus);
        assertEquals(0, PlayerUnit.lives);
    }

    @Test
    public void clearLevelGivesBonusForLivesAndTimeThenTheNextLevel() {
        play(0);
        final int[] bonus = new int[2];
        Game.serially(new Runnable() {
            public void run() {
                emptyField();
                GameMap map = game().level;
                // only stone (6) and score (13) tiles left besides a cracked hard tile: not clear yet
                map.tiles[0] = -1;
                map.placeTile(11, 0, 6);
                map.placeTile(11, cell(3, 3), 13);
                map.placeTile(11, cell(5, 5), 2);
                hit(cell(5, 5), false);
                GameEngine.fallingItems.removeAllElements();
                frame(2);
                assertFalse(GameEngine.bonusActive);
                hit(cell(5, 5), false);
                GameEngine.fallingItems.removeAllElements();
                assertTrue(map.isClear());
                // The clock is set to 400 frames, i.e. 40 seconds. The bonus is (lives + 1) * 100
                // + (timeBonus − 40) * 10; e.g. timeBonus 90 gives 400 + 500 = 900.
                GameEngine.frameCount = 400;
                frame(1);
                assertTrue(GameEngine.bonusActive);
                assertFalse(game().ball.active);
                assertEquals((3 + 1) * 100 + (GameMap.timeBonus - 40) * 10, GameEngine.bonusScore);
                bonus[0] = GameEngine.bonusScore;
                bonus[1] = GameMap.score;
            }
        });
        assertTrue(Game.waitState(11, 300));
        assertEquals(bonus[1] + bonus[0], GameMap.score);
        assertTrue(Game.waitState(7, 80));
        assertEquals(0, GameMap.worldNo);
        assertEquals(1, GameMap.levelNo);
        assertFalse(GameEngine.bonusActive);
    }

    @Test
    public void enemiesComeInPairsMoveAndDieByBallOrShotForFifty() {
        play(0);
        Game.serially(new Runnable() {
            public void run() {
                emptyField();
                GameEngine g = game();
                // From a clock of 105, the first pair of enemies is expected within 15 frames.
                GameEngine.frameCount = 105;
                for (int i = 0; i < 15 && g.enemies.size() == 0; i++) {
                    frame(1);
                }
                assertEquals(2, g.enemies.size());
                Bullet first = (Bullet) g.enemies.elementAt(0);
                Bullet second = (Bullet) g.enemies.elementAt(1);
                // The enemy kind follows the world through enemyKinds; the two of a pair face
                // opposite ways.
                assertEquals(GameEngine.enemyKinds[GameMap.worldNo], first.kind);
                assertTrue(first.flipped != second.flipped);
                int x1 = first.baseX;
                int x2 = second.baseX;
                frame(2);
                assertTrue(first.baseX != x1 && second.baseX != x2);
                // the ball kills the first
                int score = GameMap.score;
                serve(1, -1, 0, first.centerX, first.centerY);
                frame(1);
                assertFalse(g.enemies.contains(first));
                assertEquals(score + 50, GameMap.score);
                // a shot of the paddle kills the second
                g.ball.halted = true;
                // A shot placed 6 px under the enemy's centre kills it for another 50, 100 in all.
                g.addBomb(second.centerX, second.centerY + 6, 0);
                frame(1);
                assertEquals(0, g.enemies.size());
                assertEquals(score + 100, GameMap.score);
            }
        });
        // world 2 level 6: a lamp tile, when lit, calls one enemy, which waits a moment before it moves
        play(17);
        Game.serially(new Runnable() {
            public void run() {
                GameEngine g = game();
                GameMap map = g.level;
                g.enemies.removeAllElements();
                g.ball.halted = true;
                int k = 0;
                // The level is expected to hold a kind-14 tile; the first one found is used.
                while (map.tiles[k] != 14) {
                    k++;
                }
                // State 0 before the hit, so that hit lights the tile.
                map.tileState[k * 3] = 0;
                hit(k, false);
                assertEquals(1, g.enemies.size());
                Bullet enemy = (Bullet) g.enemies.elementAt(0);
                int x = enemy.baseX;
                frame(5);
                // The enemy stays put for 5 frames and has moved by frame 15.
                assertEquals(x, enemy.baseX);
                frame(10);
                assertTrue(enemy.baseX != x);
            }
        });
    }

    @Test
    public void lastLifeLostShowsGameOverOffersContinueThenMainMenu() {
        play(0);
        Game.serially(new Runnable() {
            public void run() {
                emptyField();
                // With 0 lives, losing the ball makes lives −1: game over. A score of 1234 shows
                // that the score is reset afterwards.
                PlayerUnit.lives = 0;
                GameMap.score = 1234;
                serve(1, 1, 1, 60, 300);
                frame(12);
                assertEquals(-1, PlayerUnit.lives);
                assertEquals(PlayerUnit.PHASE_DEAD, GameEngine.player.mode);
                assertTrue(GameEngine.showMessage);
                // the game-over picture
                DrawQueue.drawCount = 0;
                GameEngine.paused = false;
                game().render();
                boolean picture = false;
                for (int i = 0; i < DrawQueue.drawCount; i++) {
                    picture |= DrawQueue.imageIds[DrawQueue.drawOrder[i]] == 54;
                }
                DrawQueue.drawCount = 0;
                assertTrue(picture);
            }
        });
        // The game-over screen (99) resets lives to 3 and score to 0; fire leads to the main menu,
        // which holds for 30 frames.
        assertTrue(Game.waitState(99, 40));
        assertEquals(3, PlayerUnit.lives);
        assertEquals(0, GameMap.score);
        Game.press(FIRE);
        assertEquals(2, BrickBreakerCanvas.currentState);
        Game.frames(30);
        assertEquals(2, BrickBreakerCanvas.currentState);
        assertFalse(GameEngine.showMessage);
    }

    /** Plays world 1 level 4 until the duel has begun and the duel ball is served. */
    static PlayerUnit duel() {
        play(3);
        final PlayerUnit[] partner = new PlayerUnit[1];
        Game.serially(new Runnable() {
            public void run() {
                emptyField();
                // On world 1 level 4, a clock of 200 starts the duel in one frame: the partner
                // faces 2 (top), the player faces 3.
                GameEngine.frameCount = 200;
                frame(1);
                assertTrue(GameEngine.duelActive);
                assertEquals(2, GameEngine.players.size());
                partner[0] = (PlayerUnit) GameEngine.players.elementAt(1);
                assertEquals(2, partner[0].facing);
                assertEquals(3, GameEngine.player.facing);
                for (int i = 0; i < 80 && GameEngine.player.mode != PlayerUnit.PHASE_IDLE; i++) {
                    frame(1);
                }
                assertEquals(PlayerUnit.PHASE_IDLE, GameEngine.player.mode);
                assertTrue(game().ball.active);
            }
        });
        return partner[0];
    }

    @Test
    public void duelFromTheFourthLevelReturnsToTheLevelOrReplaysItWhenLost() {
        final PlayerUnit partner = duel();
        Game.serially(new Runnable() {
            public void run() {
                // the ball gets past the partner at the top: back in the level
                partner.baseX = 180;
                serve(1, -1, 0, 40, GameMap.playTop + 6);
                frame(20);
                assertFalse(GameEngine.duelActive);
                assertEquals(1, GameEngine.players.size());
                assertEquals(3, GameEngine.player.facing);
                assertTrue(Puck.level == game().level);
            }
        });
        assertEquals(7, BrickBreakerCanvas.currentState);
        duel();
        Game.serially(new Runnable() {
            public void run() {
                // the ball gets past the player at the bottom: the level is played again, a life less
                GameEngine.player.baseX = 180;
                serve(1, 1, 1, 60, 300);
                frame(20);
                assertTrue(GameEngine.duelLost);
            }
        });
        assertTrue(Game.waitState(11, 60));
        assertTrue(Game.waitState(7, 80));
        assertEquals(3, GameMap.levelNo);
        assertEquals(2, PlayerUnit.lives);
        assertFalse(GameEngine.duelActive);
    }

    @Test
    public void itemCarrierDropsItsItemAndBonusPartCarriesTheBall() {
        // world 2 level 2 has bonus path data
        play(13);
        Game.serially(new Runnable() {
            public void run() {
                emptyField();
                GameEngine g = game();
                GameMap map = g.level;
                // the carrier sinks down a free column and drops a magic item under the tiles
                g.carrier.mode = -1;
                g.carrier.init((byte) 0, tileX(cell(2, 4)) + 8, tileY(cell(2, 4)), Bullet.KIND_CARRIER, false);
                int y = g.carrier.baseY;
                for (int i = 0; i < 150 && GameEngine.fallingItems.size() == 0; i++) {
                    frame(1);
                }
                assertEquals(1, GameEngine.fallingItems.size());
                int[] item = (int[]) GameEngine.fallingItems.elementAt(0);
                assertTrue(item[2] >= 12 && item[2] <= 14);
                // The item has kind 12 to 14 and is dropped below the map; the carrier has sunk
                // from where it started and is in mode 2 the frame after.
                assertTrue(item[1] > map.originY + GameMap.mapPxH && g.carrier.baseY > y);
                frame(1);
                assertEquals(2, g.carrier.mode);
                // hit by the ball on its way, it drops the item at once, for 50 points
                GameEngine.fallingItems.removeAllElements();
                g.carrier.mode = -1;
                g.carrier.init((byte) 0, tileX(cell(2, 4)) + 8, tileY(cell(2, 4)), Bullet.KIND_CARRIER, false);
                frame(8);
                int score = GameMap.score;
                // After 8 frames, the ball is served 2 px under the carrier's centre, moving up.
                serve(1, -1, 0, g.carrier.centerX, g.carrier.centerY + 2);
                frame(1);
                assertFalse(g.carrier.alive);
                assertEquals(score + 50, GameMap.score);
                assertEquals(1, GameEngine.fallingItems.size());
                GameEngine.fallingItems.removeAllElements();
                // a bonus part on its path catches the ball, carries it and lets it go downwards at the end
                Bullet part = g.pathParts[0];
                Puck b = g.ball;
                b.halted = true;
                // Waits for the part to be on the stretch of its path where it catches the ball:
                // mode 1, step / 2 from 8 to 20, step even.
                for (int i = 0; i < 200 && !(part.mode == 1 && part.step / 2 >= 8 && part.step / 2 <= 20 && part.step % 2 == 0); i++) {
                    // the clock held at 0: no carrier and no enemies meanwhile
                    GameEngine.frameCount = 0;
                    frame(1);
                }
                b.halted = false;
                b.posX = part.centerX;
                // The ball is put 16 px under the part; caught, it is halted with frame 0 and
                // stays at that offset as the part moves.
                b.posY = part.centerY + 16;
                frame(1);
                assertTrue(b.halted);
                assertEquals(0, part.currentFrame);
                frame(4);
                assertEquals(part.centerX, b.posX);
                assertEquals(part.centerY + 16, b.posY);
                for (int i = 0; i < 100 && b.halted; i++) {
                    frame(1);
                }
                // Within 100 frames the ball is let go moving down; the part's step is then
                // negative and its frame −1.
                assertFalse(b.halted);
                assertTrue(b.active && b.velY > 0);
                assertTrue(part.step < 0);
                assertEquals(-1, part.currentFrame);
                b.halted = true;
                GameEngine.fallingItems.removeAllElements();
            }
        });
    }
}
