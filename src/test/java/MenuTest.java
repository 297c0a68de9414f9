/*
 * Drives the main menu in the emulator with key presses and frame waits, then reads
 * BrickBreakerCanvas.currentState and stepIndex. Each test starts from state 2, which atMainMenu
 * enters. It picks an entry with choose, then checks where the keys lead and that a soft key
 * brings the game back to state 2. Other checks cover record 1 of the "BallGame" store, the
 * Sound.volume set in settings, and the pause that follows hideNotify.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MenuTest {

    /**
     * These are key codes as the canvas receives them: negative values for fire, the soft keys and
     * the arrows. Digit keys come as their character codes, so 53 is '5'.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @Before
    public void atMainMenu() {
        Game.started();
        Game.enter(2);
    }

    /** Moves right along the main menu to its entry at position (0 = 开始游戏) and chooses it with fire. */
    static void choose(int position) {
        // The cursor can jump over an entry, as 继续游戏 is skipped without a save, so the loop stops
        // on the position instead of counting presses. Eight presses is the limit, and eight
        // frames let each move settle.
        for (int i = 0; i < 8 && BrickBreakerCanvas.stepIndex < position; i++) {
            Game.press(RIGHT);
            Game.frames(8);
        }
        // This fails when the cursor overshot the entry or could not reach it within eight
        // presses.
        assertEquals(position, BrickBreakerCanvas.stepIndex);
        Game.press(FIRE);
    }

    @Test
    public void startPassesSplashAndLoadingToTheMainMenu() throws Exception {
        assertEquals(2, BrickBreakerCanvas.currentState);
        assertTrue(BrickBreakerCanvas.gameData != null);
        // Opening without create throws if the store was never written, so the start-up path must
        // already have saved record 1.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("BallGame", false);
        assertTrue(store.getRecord(1).length > 0);
        store.closeRecordStore();
    }

    @Test
    public void menuSkipsContinueUntilAGameIsSaved() {
        // With firstRun set, entry 1 is passed over both ways: one RIGHT goes from 0 to 2, and one
        // LEFT comes back to 0.
        GameEngine.firstRun = true;
        Game.enter(2);
        assertEquals(0, BrickBreakerCanvas.stepIndex);
        Game.press(RIGHT);
        Game.frames(8);
        assertEquals(2, BrickBreakerCanvas.stepIndex);
        Game.press(LEFT);
        Game.frames(8);
        assertEquals(0, BrickBreakerCanvas.stepIndex);
        Game.press(FIRE);
        assertEquals(20, BrickBreakerCanvas.currentState);
    }

    @Test
    public void settingsTurnSoundOffAndOnAndReturn() {
        choose(2);
        assertEquals(4, BrickBreakerCanvas.currentState);
        // In settings, DOWN then FIRE sets volume 1 and returns to the menu. On the next visit the
        // cursor starts at 1, and UP with the left soft key sets volume 0.
        Game.press(DOWN, FIRE);
        assertEquals(1, Sound.volume);
        assertEquals(2, BrickBreakerCanvas.currentState);
        choose(2);
        assertEquals(1, BrickBreakerCanvas.stepIndex);
        Game.press(UP, LEFT_SOFT);
        assertEquals(0, Sound.volume);
        assertEquals(2, BrickBreakerCanvas.currentState);
    }

    @Test
    public void helpPagesThenItemDescriptionsThenBack() {
        choose(3);
        assertEquals(5, BrickBreakerCanvas.currentState);
        Game.frames(1);
        Game.press(DOWN);
        assertEquals(1, BrickBreakerCanvas.stepIndex);
        Game.press(LEFT_SOFT);
        assertEquals(16, BrickBreakerCanvas.currentState);
        // Forty RIGHT presses go past the last description page without leaving state 16.
        for (int i = 0; i < 40; i++) {
            Game.press(RIGHT);
        }
        Game.press(LEFT);
        assertEquals(16, BrickBreakerCanvas.currentState);
        Game.press(RIGHT_SOFT);
        assertEquals(2, BrickBreakerCanvas.currentState);
    }

    @Test
    public void aboutAndExitConfirmGoBack() {
        choose(4);
        assertEquals(6, BrickBreakerCanvas.currentState);
        Game.frames(20);
        Game.press(RIGHT_SOFT);
        assertEquals(2, BrickBreakerCanvas.currentState);
        choose(5);
        assertEquals(14, BrickBreakerCanvas.currentState);
        Game.frames(1);
        Game.press(RIGHT_SOFT);
        assertEquals(2, BrickBreakerCanvas.currentState);
    }

    @Test
    public void portalShowsThreeEntriesAndSaysItIsNotAvailable() {
        choose(6);
        assertEquals(115, BrickBreakerCanvas.currentState);
        Game.press(RIGHT, RIGHT, RIGHT);
        assertEquals(2, BrickBreakerCanvas.stepIndex);
        Game.press(FIRE);
        assertEquals(115, BrickBreakerCanvas.currentState);
        Game.press(RIGHT_SOFT);
        assertEquals(2, BrickBreakerCanvas.currentState);
    }

    @Test
    public void hiddenGamePausesAndAnyKeyResumes() {
        choose(2);
        Game.serially(new Runnable() {
            public void run() {
                // hideNotify is called on the event thread, as the platform calls it when the app
                // is hidden. One frame later the state is 15, and key 53 returns to settings
                // (state 4).
                Game.canvas().hideNotify();
            }
        });
        Game.frames(1);
        assertEquals(15, BrickBreakerCanvas.currentState);
        Game.press(53);
        assertEquals(4, BrickBreakerCanvas.currentState);
    }
}
