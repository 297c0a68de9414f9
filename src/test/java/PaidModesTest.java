/*
 * Plays the three paid modes, which are entries 1 to 3 of the mode select, after pay() sets every
 * Settings.choices to 1; without it they only reach the purchase screen (state 99). Play runs a
 * whole game on the event thread with a seeded Random, steering the paddle and breaking tiles, and
 * passes each frame to frame() until that returns true. Screen records what paint draws, so tests
 * can read texts and the boss bar width, and savedInt reads ints back from record 1. atMainMenu
 * keeps the stages, best times and Random. unpaidAtMainMenu puts them back, zeroes choices, saves
 * record 1 and enters the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** 剧情, 挑战 and 自主 behind the billing stand-in; the paid modes are played with Settings.choices set by the test. */
@RunWith(EmulatorRunner.class)
public class PaidModesTest {

    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private int bestStage, lastStage;
    private int[] bestTimes;
    private Random random;

    @Before
    public void atMainMenu() {
        DrawQueue.drawCount = 0; // an empty draw queue, as after a painted frame (LevelFilesTest fills it unpainted)
        Game.started();
        Game.enter(2);
        bestStage = GameEngine.bestStage;
        lastStage = GameEngine.lastStage;
        // A clone is kept because the game may write new times into this array; the copy is put
        // back afterwards.
        bestTimes = (int[]) BrickBreakerCanvas.bestTimes.clone();
        random = GameEngine.random;
    }

    /** Unpaid again, the saved record too, and back at the main menu. */
    @After
    public void unpaidAtMainMenu() {
        Game.serially(new Runnable() {
            public void run() {
                for (int i = 0; i < Settings.choices.length; i++) {
                    Settings.choices[i] = 0;
                }
                GameEngine.bestStage = bestStage;
                GameEngine.lastStage = lastStage;
                BrickBreakerCanvas.bestTimes = bestTimes;
                GameEngine.random = random;
                // This writes the restored stages and times to record 1, so the store matches the
                // fields again.
                BrickBreakerCanvas.gameData.saveRecord(1, false);
                BrickBreakerCanvas.changeState(2);
            }
        });
    }

    static void pay() {
        for (int i = 0; i < Settings.choices.length; i++) {
            Settings.choices[i] = 1;
        }
    }

    /** Main menu 开始游戏, then the mode-select entry (0 试玩, 1 剧情, 2 挑战, 3 自主) chosen with fire. */
    static void chooseMode(int entry) {
        // Moves left until the cursor is on 开始游戏 (0), since a saved game can leave it on another
        // entry.
        for (int i = 0; i < 8 && BrickBreakerCanvas.stepIndex > 0; i++) {
            Game.press(LEFT);
            Game.frames(8);
        }
        assertEquals(0, BrickBreakerCanvas.stepIndex);
        Game.press(FIRE);
        assertEquals(20, BrickBreakerCanvas.currentState);
        // Each DOWN moves one entry down the mode list; for example, entry 2 takes two presses
        // before fire.
        for (int i = 0; i < entry; i++) {
            Game.press(DOWN);
        }
        Game.press(FIRE);
    }

    /**
     * The screen the game paints on (an image, as in Game.frames), noting the texts drawn ("text#colour|")
     * and the width of the boss health bar's fill.
     */
    static class Screen extends Graphics {
        /**
         * Every Screen draws on one 240 by 320 image created once; only the texts and barFill
         * belong to each instance.
         */
        static final Graphics g = Image.createImage(240, 320).getGraphics();
        StringBuffer texts = new StringBuffer();
        int barFill = -1;

        public void drawString(String s, int x, int y, int a) {
            // The colour is written in decimal, so yellow 0xFFFF00 appears as 16776960, which the
            // time list test looks for.
            texts.append(s).append('#').append(g.getColor()).append('|');
            g.drawString(s, x, y, a);
        }

        public void fillRect(int x, int y, int w, int h) {
            // A fill in colour 0x009292 is taken as the boss health bar. The last such fill in a
            // frame wins, and -1 means none was drawn.
            if (g.getColor() == 0x009292) {
                barFill = w;
            }
            g.fillRect(x, y, w, h);
        }

        public void setColor(int rgb) { g.setColor(rgb); }
        public void setFont(Font f) { g.setFont(f); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
        public void drawArc(int x, int y, int w, int h, int s, int e) { g.drawArc(x, y, w, h, s, e); }
        public void fillArc(int x, int y, int w, int h, int s, int e) { g.fillArc(x, y, w, h, s, e); }
        public void drawLine(int x, int y, int x2, int y2) { g.drawLine(x, y, x2, y2); }
    }

    /** Paints one frame; returns the texts drawn. */
    static String drawnTexts() {
        final Screen screen = new Screen();
        Game.serially(new Runnable() {
            public void run() {
                Game.canvas().paint(screen);
            }
        });
        return screen.texts.toString();
    }

    /**
     * Reads a big-endian int at the byte offset of record 1. The tests compare offset 2 with the
     * stage reached, and offset 58 + 4 * i with the i-th best time.
     */
    static int savedInt(int offset) throws Exception {
        RecordStore store = RecordStore.openRecordStore("BallGame", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skip(offset);
        return in.readInt();
    }

    /**
     * Presses fire (the choice on the current screen), then plays frame by frame on the event thread (seeded, so a run repeats): the paddle
     * follows the ball with the arrow keys; while there are bricks, they are broken through GameMap.updateTile
     * as in LevelFilesTest. After each frame, frame() may look at the game; it returns true to stop.
     */
    abstract static class Play implements Runnable {
        int held, n;
        Screen screen;

        abstract boolean frame();

        public void run() {
            // The fixed seed makes the game's random choices repeat, so bosses, frame counts and
            // times come out the same on every run.
            GameEngine.random = new Random(7);
            // The fire press confirms whatever screen the caller left open, such as the level
            // select, before any frame is played.
            Game.canvas().keyPressed(FIRE);
            Game.canvas().keyReleased(FIRE);
            GameEngine game = BrickBreakerCanvas.gameData;
            // The limit is 6000 frames; running out fails with the state, world, level and lives.
            for (n = 0; n < 6000; n++) {
                int want = 0;
                // The paddle steers only in state 7 with the ball in play. It follows posX with a
                // 6 px dead zone: a ball 20 px right of baseX holds RIGHT, and one 4 px off holds
                // nothing.
                if (BrickBreakerCanvas.currentState == 7 && game.ball.active) {
                    int d = game.ball.posX - GameEngine.player.baseX;
                    want = d > 6 ? RIGHT : d < -6 ? LEFT : 0;
                }
                // Keys are held as on a device: a new direction first releases the old key, so at
                // most one arrow is down.
                if (want != held) {
                    if (held != 0) {
                        Game.canvas().keyReleased(held);
                    }
                    if (want != 0) {
                        Game.canvas().keyPressed(want);
                    }
                    held = want;
                }
                GameMap map = game.level;
                // Tiles are hit only in non-boss levels once introDone is set, every sixth frame,
                // as in LevelFilesTest; bosses are left to the ball.
                if (BrickBreakerCanvas.currentState == 7 && !GameEngine.bossMode && map.introDone && n % 6 == 0) {
                    for (int k = 0; k < map.totalTiles; k++) {
                        if (map.tiles[k] >= 0 && map.tileState[k * 3] != 2) {
                            map.updateTile(k, true, map.originX + 16 * (k % map.cols),
                                    map.originY + 8 * (k / map.cols), 16, 8, false);
                        }
                    }
                }
                // A fresh Screen each frame makes screen.barFill in frame() belong to the frame
                // just painted.
                screen = new Screen();
                // paint both ticks and renders the game, so each pass of the loop is one game
                // frame.
                Game.canvas().paint(screen);
                if (frame()) {
                    // Releasing the held arrow keeps it from staying down into the next screen or
                    // test.
                    if (held != 0) {
                        Game.canvas().keyReleased(held);
                    }
                    return;
                }
            }
            fail("still playing: state " + BrickBreakerCanvas.currentState + ", world " + GameMap.worldNo
                    + " level " + GameMap.levelNo + ", lives " + PlayerUnit.lives);
        }
    }

    static boolean at(int state, int world, int level) {
        return BrickBreakerCanvas.currentState == state && GameMap.worldNo == world && GameMap.levelNo == level;
    }

    @Test
    public void paidModesOnlyReachThePurchaseScreenUntilBought() {
        // For each paid entry, state 99 must show the mode's name and 未购买 and ignore every other
        // key. Only that mode's own key leaves it for the mode select (20): fire for 剧情, left soft
        // for 挑战, right soft for 自主.
        String[] names = {"【剧情模式】", "【挑战模式】", "【自主模式】"};
        int[] refuse = {FIRE, LEFT_SOFT, RIGHT_SOFT};
        int[] others = {UP, DOWN, LEFT, RIGHT, 35, 42, 48, 49, 50, 51, 52, 54, 55, 56, 57};
        for (int entry = 1; entry <= 3; entry++) {
            Game.enter(2);
            chooseMode(entry);
            assertEquals(99, BrickBreakerCanvas.currentState);
            String shown = drawnTexts();
            assertTrue(shown, shown.indexOf(names[entry - 1]) >= 0 && shown.indexOf("未购买") >= 0);
            for (int i = 0; i < others.length; i++) {
                Game.press(others[i]);
                assertEquals(99, BrickBreakerCanvas.currentState);
            }
            Game.press(refuse[entry - 1]);
            assertEquals(20, BrickBreakerCanvas.currentState);
            // Five more frames check that the game does not drift back to the purchase screen.
            Game.frames(5);
            assertEquals(20, BrickBreakerCanvas.currentState);
        }
        pay();
        // After paying, 剧情 and 挑战 open state 25, 自主 opens 27, and each sets gameMode to 20 +
        // entry.
        int[] opens = {25, 25, 27};
        for (int entry = 1; entry <= 3; entry++) {
            Game.enter(2);
            chooseMode(entry);
            assertEquals(opens[entry - 1], BrickBreakerCanvas.currentState);
            assertEquals(20 + entry, GameEngine.gameMode);
        }
    }

    @Test
    public void storyLevelSelectStartsTheChosenLevelThenPlayGoesToTheNextLevelAndWorld() throws Exception {
        pay();
        // With best stage 11 and last stage 10, the level select opens on 10, and no key moves the
        // cursor past 11.
        GameEngine.bestStage = 11;
        GameEngine.lastStage = 10;
        chooseMode(1);
        assertEquals(25, BrickBreakerCanvas.currentState);
        Game.press(FIRE);
        assertEquals(26, BrickBreakerCanvas.currentState);
        assertEquals(10, BrickBreakerCanvas.stepIndex);
        // DOWN and UP step by one, LEFT and RIGHT by ten, and the cursor stays within the best
        // stage. So LEFT from 11 gives 1, RIGHT from 1 gives 11, and a second DOWN at 11 stays at
        // 11.
        int[] keys = {DOWN, DOWN, RIGHT, LEFT, RIGHT, UP};
        int[] levels = {11, 11, 11, 1, 11, 10};
        for (int i = 0; i < keys.length; i++) {
            Game.press(keys[i]);
            assertEquals(levels[i], BrickBreakerCanvas.stepIndex);
        }
        // This is an array so the anonymous Play can note lastStage when level 11 of world 0
        // starts, before clearing that level raises it again.
        final int[] savedAtNextLevel = {-1};
        Game.serially(new Play() {
            boolean frame() {
                if (n == 0) {
                    assertTrue(at(11, 0, 10));
                }
                if (at(11, 0, 11) && savedAtNextLevel[0] == -1) {
                    savedAtNextLevel[0] = GameEngine.lastStage;
                }
                // Play ends when world 1 level 0 starts loading, which is stage 12; the stages and
                // offset 2 of the record must then be 12.
                return at(11, 1, 0);
            }
        });
        assertEquals(11, savedAtNextLevel[0]);
        assertEquals(12, GameEngine.bestStage);
        assertEquals(12, GameEngine.lastStage);
        assertEquals(12, savedInt(2));
        assertFalse(GameEngine.bossMode);
    }

    @Test
    public void secondWorldEndsWithTheBossFightItsDefeatAndTheBonus() throws Exception {
        pay();
        GameEngine.bestStage = 23;
        GameEngine.lastStage = 23;
        chooseMode(1);
        Game.press(FIRE);
        assertEquals(23, BrickBreakerCanvas.stepIndex);
        // Fight keeps track of the boss's kind-2 balls, the ball hits that take exactly 10 health,
        // the bar width at the last such hit, and the score and bonus at the moment the bonus
        // starts.
        class Fight extends Play {
            EnemySprite boss;
            int health, attacks, ballHits, barFill, barHealth, bonus, scoreAtBonus = -1;

            boolean frame() {
                GameEngine game = BrickBreakerCanvas.gameData;
                if (BrickBreakerCanvas.currentState != 7 || !GameEngine.bossMode) {
                    // Outside the boss fight, play stops only after a boss was seen and state 11
                    // follows.
                    return boss != null && BrickBreakerCanvas.currentState == 11;
                }
                if (boss == null) {
                    boss = game.bossSprite;
                    health = boss.health;
                    assertEquals(EnemySprite.KIND_FLOAT, boss.kind);
                    assertEquals(125, health);
                }
                for (int i = 0; i < GameEngine.balls.size(); i++) {
                    // Each kind-2 ball counts once per frame it exists, so the count is frames of
                    // attack, not attacks.
                    if (((Puck) GameEngine.balls.elementAt(i)).kind == 2) {
                        attacks++;
                    }
                }
                // A drop of exactly 10 health since the previous frame is taken as one ball hit.
                if (boss.health == health - 10) {
                    ballHits++;
                    barFill = screen.barFill;
                    barHealth = boss.health;
                }
                health = boss.health;
                if (GameEngine.bonusActive && scoreAtBonus == -1) {
                    scoreAtBonus = GameMap.score;
                    bonus = GameEngine.bonusScore;
                    assertTrue(boss.defeated && !boss.alive && boss.health == 0 && !game.ball.active);
                    // The boss bonus is 100 per life plus one, and 2000: with 3 lives, (3 + 1) *
                    // 100 + 2000 = 2400.
                    assertEquals((PlayerUnit.lives + 1) * 100 + 2000, bonus);
                }
                return false;
            }
        }
        Fight fight = new Fight();
        Game.serially(fight);
        assertTrue("the boss attacks", fight.attacks > 0);
        assertTrue("the ball hits the boss", fight.ballHits > 0);
        // The full bar is 101 px at 125 health, scaled with integer division: at 65 health, 101 *
        // 65 / 125 = 52.
        assertEquals("health bar", 101 * fight.barHealth / 125, fight.barFill);
        assertEquals(fight.scoreAtBonus + fight.bonus, GameMap.score);
        assertTrue(at(11, 2, 0));
        assertFalse(GameEngine.bossMode);
        // Beating the second world's boss moves stage 23 on to 24 and saves it.
        assertEquals(24, GameEngine.bestStage);
        assertEquals(24, savedInt(2));
    }

    @Test
    public void fourthWorldEndsWithTheFlyingBossThenCongratulationsThenTheMainMenu() {
        pay();
        GameEngine.bestStage = 49;
        GameEngine.lastStage = 49;
        chooseMode(1);
        Game.press(FIRE);
        final int[] boss = new int[1];
        Game.serially(new Play() {
            boolean frame() {
                if (n == 0) {
                    assertTrue(at(11, 3, 13));
                }
                if (BrickBreakerCanvas.currentState == 7 && GameEngine.bossMode) {
                    boss[0] = BrickBreakerCanvas.gameData.bossSprite.kind;
                }
                return BrickBreakerCanvas.currentState == 12;
            }
        });
        // The last boss is the flying kind. After it, worldNo is 4, the congratulations text is
        // drawn, and within 40 frames the game returns to the main menu.
        assertEquals(EnemySprite.KIND_FLY, boss[0]);
        assertEquals(4, GameMap.worldNo);
        String shown = drawnTexts();
        assertTrue(shown, shown.indexOf("恭喜，全部通关") >= 0);
        assertTrue(Game.waitState(2, 40));
    }

    @Test
    public void challengeFightsBothBossesAtDoubleHealthAgainstTheClockThenEntersTheTimeList() throws Exception {
        pay();
        // These five times are ascending, lower being better, so the run's time is placed among
        // them below.
        BrickBreakerCanvas.bestTimes = new int[] {1000, 2000, 3000, 20000, 30000};
        chooseMode(2);
        assertEquals(25, BrickBreakerCanvas.currentState);
        final StringBuffer bosses = new StringBuffer();
        Game.serially(new Play() {
            EnemySprite boss;

            boolean frame() {
                if (n == 0) {
                    // Challenge starts straight at the first boss, world 1 level 11, with the
                    // clock at 0.
                    assertTrue(GameEngine.bossMode && at(11, 1, 11));
                    assertEquals(0, GameEngine.frameCount);
                }
                GameEngine game = BrickBreakerCanvas.gameData;
                if (BrickBreakerCanvas.currentState == 7 && game.bossSprite != boss) {
                    boss = game.bossSprite;
                    bosses.append(boss.kind).append(':').append(boss.health).append(' ');
                }
                return BrickBreakerCanvas.currentState == 103;
            }
        });
        // Both bosses come with 250 health, twice the 125 of the story boss.
        assertEquals(EnemySprite.KIND_FLOAT + ":250 " + EnemySprite.KIND_FLY + ":250 ", bosses.toString());
        // frameCount is the time the run took. The expected list is the old one with this time
        // inserted at its rank and the slowest entry dropped.
        int time = GameEngine.frameCount;
        assertTrue(time > 0 && time < 20000);
        int[] list = {1000, 2000, 3000, 20000, 30000};
        int rank = 0;
        // rank is the first place whose time is not below the run's, capped at 4. For example,
        // time 5000 gives rank 3 and the list 1000, 2000, 3000, 5000, 20000.
        while (rank < 4 && list[rank] < time) {
            rank++;
        }
        int[] expected = new int[5];
        for (int i = 0, j = 0; i < 5; i++) {
            expected[i] = i == rank ? time : list[j++];
        }
        assertArrayEquals(expected, BrickBreakerCanvas.bestTimes);
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], savedInt(10 + 48 + 4 * i));
        }
        String shown = drawnTexts();
        // The new entry's place number must be drawn in yellow.
        assertTrue(shown, shown.indexOf("【时间排行榜】") >= 0 && shown.indexOf("【" + (rank + 1) + "】#16776960") >= 0);
        // a time slower than all five stays out of the list
        Game.serially(new Runnable() {
            public void run() {
                // 40000 is slower than every listed time, so entering state 103 again must leave
                // both the list and the record unchanged.
                GameEngine.frameCount = 40000;
                BrickBreakerCanvas.changeState(103);
            }
        });
        assertArrayEquals(expected, BrickBreakerCanvas.bestTimes);
        assertEquals(expected[4], savedInt(10 + 48 + 4 * 4));
        // The left soft key leaves the time list for the main menu.
        Game.press(LEFT_SOFT);
        assertEquals(2, BrickBreakerCanvas.currentState);
    }
}
