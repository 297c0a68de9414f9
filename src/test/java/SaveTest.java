/*
 * Drives the game through an emulator runner to check that pausing, the in-game menu, saving on
 * return to the main menu and the profile record keep or restore the game's state. Tests reach
 * play through playTrial, then compare text snapshots built by describe before and after each
 * round trip. key, snapshot and the loading loop run through Game.serially, so a description is
 * taken before the next frame can change the game. restart re-enters the startup loading screen to
 * read the records, and forget clears the profile arrays in memory so that only the record store
 * can refill them. Static game state carries over between tests, which noBonusLeftOver and the
 * finally block guard against.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class SaveTest {

    /**
     * Key codes fed to the canvas: FIRE chooses, RIGHT_SOFT pauses and resumes, LEFT_SOFT opens
     * the in-game menu, LEFT and RIGHT move a menu's selection.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, LEFT = -3, RIGHT = -4;

    /** Other test classes leave a bonus level's static flag set; a newly started game has none. */
    @Before
    public void noBonusLeftOver() {
        GameMap.hasBonus = false;
    }

    /** Main menu -> 开始游戏 -> 试玩 -> first paddle -> loading -> play, then launches the ball and plays until enemies are out. */
    static void playTrial() {
        Game.started();
        Game.enter(2);
        Game.frames(1); // the menu's entries are set when it is painted
        // Moves the selection back to the first entry with at most 8 presses, so a stuck menu
        // fails the asserts below instead of looping, and gives each press 8 frames to take
        // effect.
        for (int i = 0; i < 8 && BrickBreakerCanvas.stepIndex > 0; i++) {
            Game.press(LEFT);
            Game.frames(8);
        }
        // Each FIRE advances one screen: from the main menu to state 20, then to 25, then to 11,
        // the loading screen.
        Game.press(FIRE);
        assertEquals(20, BrickBreakerCanvas.currentState);
        Game.press(FIRE);
        assertEquals(25, BrickBreakerCanvas.currentState);
        Game.press(FIRE);
        assertEquals(11, BrickBreakerCanvas.currentState);
        assertTrue(Game.waitState(7, 200));
        GameEngine game = BrickBreakerCanvas.gameData;
        // Presses FIRE every tenth frame to launch the ball, stepping at most 1500 frames until
        // enemies exist, the score is above zero, over 60 frames have run, the ball is active, the
        // level has not ended and play is still on.
        for (int i = 0; i < 1500 && !(game.enemies.size() > 0 && GameMap.score > 0 && GameEngine.frameCount > 60 && game.ball.active && !GameEngine.levelEnded
                && BrickBreakerCanvas.currentState == 7); i++) {
            if (i % 10 == 0) {
                Game.press(FIRE);
            }
            Game.frames(1);
        }
        assertTrue("enemies out while playing", game.enemies.size() > 0 && game.ball.active);
    }

    /** Presses and releases a key; when that leads to play, describes the game before the next frame can tick it. */
    static String key(final int key) {
        // A one-element array carries the result out of the anonymous Runnable, which can only
        // capture final locals.
        final String[] s = new String[1];
        Game.serially(new Runnable() {
            public void run() {
                Game.canvas().keyPressed(key);
                Game.canvas().keyReleased(key);
                // Only in play is the full description taken; in any other state the text is just
                // the state number, so a comparison with a snapshot fails visibly when the state
                // is wrong.
                s[0] = BrickBreakerCanvas.currentState == 7 ? describe() : "state " + BrickBreakerCanvas.currentState;
            }
        });
        return s[0];
    }

    /** Moves along the in-game menu to its entry at position (0 = 继续游戏 ... 3 = 返回主菜单) and chooses it. */
    static String choose(int position) {
        // Steps toward position, RIGHT when below it and LEFT when above, with at most 8 presses
        // before the assert checks that the selection arrived.
        for (int i = 0; i < 8 && BrickBreakerCanvas.stepIndex != position; i++) {
            Game.press(BrickBreakerCanvas.stepIndex < position ? RIGHT : LEFT);
            Game.frames(8);
        }
        assertEquals(position, BrickBreakerCanvas.stepIndex);
        return key(FIRE);
    }

    /**
     * Describes the game on the event thread without pressing a key, as the reference that key's
     * result is compared with after resuming.
     */
    static String snapshot() {
        final String[] s = new String[1];
        Game.serially(new Runnable() {
            public void run() {
                s[0] = describe();
            }
        });
        return s[0];
    }

    /** What a resumed game must find again (on the event thread). */
    static String describe() {
        // Lists level, mode, lives, score, frame count and limit, then every ball, enemy, the
        // paddle with its slots, the falling items and the level's tiles and tile states; equal
        // strings mean a resumed game found all of these again.
        StringBuffer s = new StringBuffer();
        GameEngine game = BrickBreakerCanvas.gameData;
        s.append("world ").append(GameMap.worldNo).append(" level ").append(GameMap.levelNo).append(" mode ")
                .append(GameEngine.gameMode).append(" lives ").append(PlayerUnit.lives).append(" score ")
                .append(GameMap.score).append(" time ").append(GameEngine.frameCount).append(" limit ")
                .append(GameMap.timeBonus).append("\nballs");
        for (int i = 0; i < GameEngine.balls.size(); i++) {
            Puck b = (Puck) GameEngine.balls.elementAt(i);
            s.append(" (").append(b.kind).append(' ').append(b.posX).append(',').append(b.posY).append(' ')
                    .append(b.velX).append(',').append(b.velY).append(' ').append(b.active).append(')');
        }
        // The index of the engine's current ball in the shared list; -1 would mean the current
        // ball is not among the balls.
        s.append(" first ").append(GameEngine.balls.indexOf(game.ball)).append("\nenemies");
        for (int i = 0; i < game.enemies.size(); i++) {
            Bullet e = (Bullet) game.enemies.elementAt(i);
            s.append(" (").append(e.baseX).append(',').append(e.baseY).append(' ').append(e.alive).append(')');
        }
        // Like first, same is the paddle's index in players, so a paddle object that is not in the
        // list changes the text.
        s.append("\npaddle ").append(GameEngine.player.baseX).append(',').append(GameEngine.player.baseY).append(" sprite ")
                .append(GameEngine.player.spriteId).append(" same ").append(GameEngine.players.indexOf(GameEngine.player))
                .append(" slots ").append(java.util.Arrays.toString(GameEngine.player.slotState))
                .append(java.util.Arrays.toString(GameEngine.player.slotCount)).append("\neffects");
        for (int i = 0; i < GameEngine.fallingItems.size(); i++) {
            s.append(' ').append(java.util.Arrays.toString((int[]) GameEngine.fallingItems.elementAt(i)));
        }
        s.append("\ntiles ").append(game.level.originX).append(',').append(game.level.originY).append(' ')
                .append(java.util.Arrays.toString(game.level.tiles)).append("\nstates ")
                .append(java.util.Arrays.toString(game.level.tileState));
        return s.toString();
    }

    @Test
    public void rightSoftKeyPausesAndResumesAndTheInGameMenuComesBackToPlay() {
        // While paused (state 9), LEFT_SOFT and FIRE must leave the state and the game unchanged,
        // and RIGHT_SOFT must resume with exactly the paused description.
        playTrial();
        Game.press(RIGHT_SOFT);
        assertEquals(9, BrickBreakerCanvas.currentState);
        String paused = snapshot();
        // Ten frames during the pause must not move anything the snapshot holds.
        Game.frames(10);
        key(LEFT_SOFT);
        key(FIRE);
        assertEquals(9, BrickBreakerCanvas.currentState);
        assertEquals(paused, key(RIGHT_SOFT));
        assertEquals(7, BrickBreakerCanvas.currentState);
        // After resuming, a single frame must advance the frame count again.
        int time = GameEngine.frameCount;
        Game.frames(1);
        assertTrue(GameEngine.frameCount > time);

        // In the in-game menu (state 3), entry 1 leads to state 4 and FIRE comes back; entry 2
        // leads to state 5 and RIGHT_SOFT comes back; entry 0 resumes play with the menu-time
        // snapshot.
        key(LEFT_SOFT);
        assertEquals(3, BrickBreakerCanvas.currentState);
        String menu = snapshot();
        Game.frames(10);
        choose(1);
        assertEquals(4, BrickBreakerCanvas.currentState);
        key(FIRE);
        assertEquals(3, BrickBreakerCanvas.currentState);
        choose(2);
        assertEquals(5, BrickBreakerCanvas.currentState);
        Game.frames(1);
        key(RIGHT_SOFT);
        assertEquals(3, BrickBreakerCanvas.currentState);
        assertEquals(menu, choose(0));
        assertEquals(7, BrickBreakerCanvas.currentState);
        time = GameEngine.frameCount;
        Game.frames(1);
        assertTrue(GameEngine.frameCount > time);
    }

    @Test
    public void backToMainMenuSavesTheGameAndContinueResumesItAfterARestart() {
        playTrial();
        key(LEFT_SOFT);
        assertEquals(3, BrickBreakerCanvas.currentState);
        Game.serially(new Runnable() {
            public void run() {
                // an item falling and one life lost, so that they have to come back too
                GameEngine.fallingItems.addElement(new int[] {60, 100, 10, 2});
                PlayerUnit.lives = 2;
                // as a story game: a trial game (storyUnlocked) is not saved
                BrickBreakerCanvas.storyUnlocked = false;
            }
        });
        // The description and frame count from before saving; entry 3 returns to the main menu,
        // state 2, which saves the game.
        String saved = snapshot();
        int time = GameEngine.frameCount;
        choose(3);
        assertEquals(2, BrickBreakerCanvas.currentState);

        // restart: lose what is in memory, then load as GameMIDlet starts
        Game.serially(new Runnable() {
            public void run() {
                // Values unlike the saved game's, so a load that fails to overwrite any of them
                // shows up in the comparison.
                GameMap.worldNo = 3;
                GameMap.levelNo = 9;
                PlayerUnit.lives = 7;
                GameMap.score = 0;
                GameEngine.frameCount = 0;
                GameEngine.firstRun = true;
                GameEngine.fallingItems = new Vector();
                GameEngine.balls = new Vector();
                GameEngine.players = new Vector();
            }
        });
        restart();
        assertFalse(GameEngine.firstRun);
        assertEquals("the main menu offers 继续游戏", 1, BrickBreakerCanvas.stepIndex);
        key(FIRE);
        assertEquals(11, BrickBreakerCanvas.currentState);
        // Choosing 继续游戏 enters the loading screen with loadingSave set.
        assertTrue(GameEngine.loadingSave);
        final String[] loaded = new String[1];
        Game.serially(new Runnable() {
            public void run() {
                // the loading screen reads record 2 at its third frame; play starts at its 41st
                javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
                // Paints the loading screen by hand until stepIndex reaches 4, after record 2 is
                // read but before play starts, so describe sees the loaded game before any frame
                // of play changes it.
                while (BrickBreakerCanvas.currentState == 11 && BrickBreakerCanvas.stepIndex < 4) {
                    Game.canvas().paint(g);
                }
                loaded[0] = BrickBreakerCanvas.currentState + " " + describe();
            }
        });
        assertEquals("11 " + saved, loaded[0]);
        assertTrue(Game.waitState(7, 100));
        Game.frames(5);
        assertEquals(7, BrickBreakerCanvas.currentState);
        // Play continues from the saved frame count, so it must lie beyond the count taken before
        // saving.
        assertTrue(GameEngine.frameCount > time);
    }

    @Test
    public void profileRecordSurvivesARestartAndAMissingStoreStartsANewOne() throws Exception {
        Game.started();
        Game.enter(2);
        // Profile values to write: three date rows, the second all zero, five best times and three
        // setting choices.
        final int[][] dates = {{1, 3, 14, 1}, {0, 0, 0, 0}, {3, 12, 1, 1}};
        final int[] times = {120, 345, 678, 901, 1999};
        final byte[] choices = {1, 0, 1};
        Game.serially(new Runnable() {
            public void run() {
                GameEngine.firstRun = false;
                GameEngine.bestStage = 27;
                GameMap.score = 4321;
                set(GameEngine.dates, dates);
                System.arraycopy(times, 0, BrickBreakerCanvas.bestTimes, 0, times.length);
                System.arraycopy(choices, 0, Settings.choices, 0, choices.length);
                // Writes these values to record 1, then resets them in memory so that only the
                // record can bring them back.
                BrickBreakerCanvas.gameData.saveRecord(1, false);
                GameEngine.firstRun = true;
                GameEngine.bestStage = 0;
                GameMap.score = 0;
                forget();
            }
        });
        try {
            restart();
            assertFalse(GameEngine.firstRun);
            assertEquals(27, GameEngine.bestStage);
            // After loading, lastStage equals the stored bestStage.
            assertEquals(27, GameEngine.lastStage);
            assertEquals(4321, GameMap.score);
            for (int i = 0; i < dates.length; i++) {
                assertArrayEquals(dates[i], GameEngine.dates[i]);
            }
            // Two of the three date rows are non-zero, and filledSlots is expected to be 2.
            assertEquals(2, GameEngine.filledSlots);
            assertArrayEquals(times, BrickBreakerCanvas.bestTimes);
            assertArrayEquals(choices, Settings.choices);

            // Without the store, the next restart must begin as a first run with defaults.
            javax.microedition.rms.RecordStore.deleteRecordStore("BallGame");
            Game.serially(new Runnable() {
                public void run() {
                    forget();
                }
            });
            restart();
            assertTrue(GameEngine.firstRun);
            assertEquals(0, GameEngine.bestStage);
            assertEquals(0, GameMap.score);
            assertEquals(0, GameEngine.filledSlots);
            // Default best times, from 2000 rising by 150 per place.
            assertArrayEquals(new int[] {2000, 2150, 2300, 2450, 2600}, BrickBreakerCanvas.bestTimes);
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("BallGame", false);
            // The new store holds two records, and record 2, the one the saved game is read from,
            // holds the single byte -1.
            assertEquals(2, store.getNumRecords());
            assertArrayEquals(new byte[] {-1}, store.getRecord(2));
            store.closeRecordStore();
        } finally {
            // nothing bought may stay behind for the other tests
            Game.serially(new Runnable() {
                public void run() {
                    // Writes the emptied profile back to record 1 so that later tests start
                    // without these values.
                    forget();
                    BrickBreakerCanvas.gameData.saveRecord(1, false);
                }
            });
        }
    }

    /** Clears the profile's arrays in memory, as a new start of the emulator finds them. */
    static void forget() {
        set(GameEngine.dates, new int[3][4]);
        // Zeroes bestTimes and choices in place, so the arrays the game holds are the ones
        // cleared.
        System.arraycopy(new int[5], 0, BrickBreakerCanvas.bestTimes, 0, 5);
        System.arraycopy(new byte[3], 0, Settings.choices, 0, 3);
    }

    /** Loads as GameMIDlet starts: the loading screen makes a new GameEngine and reads record 1. */
    static void restart() {
        // State 17 starts the loading screen, which must reach the main menu, state 2, within 100
        // frames.
        Game.enter(17);
        assertTrue(Game.waitState(2, 100));
    }

    /**
     * Copies row by row into the existing arrays so that references the game holds stay valid;
     * each row of to must be at least as long as the matching row of from.
     */
    static void set(int[][] to, int[][] from) {
        for (int i = 0; i < from.length; i++) {
            System.arraycopy(from[i], 0, to[i], 0, from[i].length);
        }
    }
}
