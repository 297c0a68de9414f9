import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Custom mode (自主): the map menu, the map editor and its three map slots (records 3-5). */
@RunWith(EmulatorRunner.class)
public class EditorTest {

    /**
     * Game keys have negative codes; the KEYn constants are the digit characters, '0' = 48 to '8'
     * = 56.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY0 = 48, KEY5 = 53, KEY6 = 54, KEY8 = 56;
    /**
     * What a free slot shows in the slot lists.
     */
    static final String EMPTY_SLOT = "--------";

    /** No map saved, and the paid modes bought by this test's own call. */
    @Before
    public void noMapSavedAndCustomModeBought() {
        // Runs on the event thread so the reset cannot race a paint.
        Game.serially(new Runnable() {
            public void run() {
                DrawQueue.drawCount = 0; // what another class queued without painting
            }
        });
        Game.started();
        Game.enter(2);
        slots(1);
    }

    @After
    public void customModeLockedAgain() {
        Game.enter(2);
        slots(0);
    }

    /**
     * Sets both paid-mode choices and empties the slot dates. Record 1 is written only when
     * locking.
     */
    static void slots(final int bought) {
        Game.serially(new Runnable() {
            public void run() {
                Settings.choices[0] = Settings.choices[1] = (byte) bought;
                GameEngine.dates = new int[3][4];
                GameEngine.filledSlots = 0;
                if (bought == 0) {
                    BrickBreakerCanvas.gameData.saveRecord(1, false);
                }
            }
        });
    }

    static int state() {
        return BrickBreakerCanvas.currentState;
    }

    static GameEngine game() {
        return BrickBreakerCanvas.gameData;
    }

    /** Paints one frame and returns what it drew: its texts, and its rectangles as "rect|fill WxH rrggbb". */
    static List<String> frame() {
        final Drawn drawn = new Drawn();
        Game.serially(new Runnable() {
            public void run() {
                Game.canvas().paint(drawn);
            }
        });
        return drawn.calls;
    }

    /**
     * Records texts and rectangles and ignores all other drawing. Colours come from
     * Integer.toHexString, so they have no leading zeros: 0x0000ff reads "ff".
     */
    static class Drawn extends Graphics {
        final List<String> calls = new ArrayList<String>();
        int color;
        public void setColor(int rgb) { color = rgb; }
        public void drawString(String text, int x, int y, int anchor) { calls.add(text); }
        public void drawRect(int x, int y, int w, int h) { calls.add("rect " + w + "x" + h + " " + Integer.toHexString(color)); }
        public void fillRect(int x, int y, int w, int h) { calls.add("fill " + w + "x" + h + " " + Integer.toHexString(color)); }
        public void setClip(int x, int y, int w, int h) { }
        public void setFont(Font font) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
        public void drawArc(int x, int y, int w, int h, int from, int arc) { }
        public void fillArc(int x, int y, int w, int h, int from, int arc) { }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
        public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { }
    }

    /** Mode select, 自主模式: the map menu (state 27). */
    static void mapMenu() {
        Game.enter(20);
        // Selects the fourth entry of the mode list.
        Game.press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(27, state());
    }

    /** Map menu entry (0 制作新地图, 1 修改地图, 2 删除地图, 3 选择地图), chosen with fire. */
    static void choose(int entry) {
        assertEquals(27, state());
        // One DOWN per entry from the top, so the cursor must start at entry 0.
        for (int i = 0; i < entry; i++) {
            Game.press(DOWN);
        }
        Game.press(FIRE);
    }

    /** The message screen (state 35) shows the text; the right soft key leaves it. */
    static void says(String message) {
        assertEquals(35, state());
        assertTrue(frame().contains(message));
        Game.press(RIGHT_SOFT);
    }

    /** 制作新地图 on the background: the editor opens with the cursor on cell 0 and element 0. */
    static void newMap(int background) {
        choose(0);
        assertEquals(31, state());
        // After five RIGHT presses the choice sits at 3, so 3 - background LEFT presses reach it;
        // background 1 takes two.
        for (int i = 0; i < 5; i++) {
            Game.press(RIGHT);
        }
        for (int i = 3; i > background; i--) {
            Game.press(LEFT);
        }
        assertEquals(background, BrickBreakerCanvas.stepIndex);
        Game.press(FIRE);
        // Up to 100 frames for the editor, state 7.
        assertTrue(Game.waitState(7, 100));
        assertTrue(GameEngine.paused);
        assertEquals(GameMap.worldBgImages[background], GameMap.bgType);
    }

    /** Left soft key twice: the name (the date) is confirmed, then saved into the slot; back at the map menu. */
    static void save() {
        Game.press(LEFT_SOFT);
        // The first press opens the name box with the slot's date as the title.
        assertTrue(GameEngine.confirming);
        assertEquals(GameEngine.formatDate(GameEngine.dateSlot), GameEngine.title);
        Game.press(LEFT_SOFT);
        assertEquals(34, state());
        assertTrue(frame().toString().contains("保存中"));
        // The saving screen must pass within 60 frames.
        assertTrue(Game.waitState(27, 60));
    }

    @Test
    public void newMapIsEditedSavedAndLoadedBackForEditing() {
        mapMenu();
        // Four DOWNs stop at the last entry, 3, and UP goes back to 2; the menu does not wrap.
        Game.press(DOWN, DOWN, DOWN, DOWN, UP);
        assertEquals(2, BrickBreakerCanvas.stepIndex);
        Game.press(RIGHT_SOFT);
        assertEquals(20, state());
        mapMenu();
        choose(1);
        says("没有任何存档");
        newMap(2);

        // the editor draws its grid, the yellow cursor and the element panel
        List<String> drawn = frame();
        // One white 16x8 outline per cell, 160 in all.
        assertEquals(160, Collections.frequency(drawn, "rect 16x8 ffffff"));
        assertTrue(drawn.contains("rect 16x8 ffff00"));
        assertTrue(drawn.contains("fill 32x32 aaaaaa"));
        // an empty map is not offered for saving
        Game.press(LEFT_SOFT);
        assertFalse(GameEngine.confirming);

        final MapEditor editor = GameEngine.screen;
        Game.press(KEY5, KEY5); // placed and taken away at cell 0: no portal pair is counted off for it
        assertEquals(-1, editor.tiles[0]);
        // Cells are numbered row by row, 10 to a row: RIGHT, RIGHT, DOWN from 0 lands on 12. KEY6
        // and KEY8 move like RIGHT and DOWN.
        Game.press(RIGHT, RIGHT, DOWN, KEY5, KEY0, KEY6, FIRE); // element 0 at 12, element 1 at 13
        assertEquals(0, editor.tiles[12]);
        assertEquals(1, editor.tiles[13]);
        for (int i = 0; i < 13; i++) {
            Game.press(KEY0); // elements 2-6, 10-17
        }
        Game.press(KEY8, DOWN, KEY8, KEY5, RIGHT, KEY5, KEY6, KEY5); // switch 17 at 43, its blocks 44 and 45
        assertEquals(17, editor.tiles[43]);
        assertEquals(6, editor.tiles[44]);
        assertEquals(6, editor.tiles[45]);
        Game.press(DOWN);
        for (int i = 0; i < 8; i++) {
            Game.press(KEY0); // elements 1-6, 10, 11
        }
        Game.press(KEY5, RIGHT, KEY5); // a pair of portals, at 55 and 57
        assertEquals(2, GameMap.placedCount);
        assertEquals(11, editor.tiles[55]);
        assertEquals(11, editor.tiles[57]);
        Game.press(LEFT, KEY5); // taking one away takes its partner too
        assertEquals(-1, editor.tiles[55]);
        assertEquals(-1, editor.tiles[57]);
        assertEquals(0, GameMap.placedCount);
        Game.press(KEY5, RIGHT, KEY5); // again, at 57 and 59
        // spawnList keeps the portal cells pair by pair, in placing order.
        assertEquals(57, GameMap.spawnList[0]);
        assertEquals(59, GameMap.spawnList[1]);
        // a second pair at 60 and 62; the first taken away and placed again: the second pair keeps its entries
        Game.press(KEY5, RIGHT, KEY5, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, KEY5);
        assertEquals(2, GameMap.placedCount);
        Game.press(KEY5, RIGHT, KEY5);
        assertEquals(4, GameMap.placedCount);
        // The re-placed first pair is appended after the second.
        assertArrayEquals(new short[] {60, 62, 57, 59}, new short[] {GameMap.spawnList[0], GameMap.spawnList[1], GameMap.spawnList[2], GameMap.spawnList[3]});

        // the name box while confirming, then back to editing and confirming again
        Game.press(LEFT_SOFT);
        drawn = frame();
        assertTrue(drawn.contains("名称：" + GameEngine.formatDate(0)));
        assertFalse(drawn.contains("rect 16x8 ffffff"));
        Game.press(RIGHT_SOFT);
        assertFalse(GameEngine.confirming);
        assertEquals(7, state());
        // Copies made before saving, compared after the slot is loaded back.
        byte[] tiles = (byte[]) editor.tiles.clone();
        byte[] tileState = (byte[]) editor.tileState.clone();
        save();
        assertEquals(1, GameEngine.filledSlots);
        // dates[slot][3] is 1 for a used slot and 0 for a free one.
        assertEquals(1, GameEngine.dates[0][3]);

        // 修改地图: the slot list shows the date; nothing marked, then slot 0 marked and loaded
        choose(1);
        assertEquals(32, state());
        drawn = frame();
        assertTrue(drawn.contains(GameEngine.formatDate(0)));
        assertEquals(2, Collections.frequency(drawn, EMPTY_SLOT));
        Game.press(LEFT_SOFT);
        says("请选择一张地图");
        // KEY5 marks the slot under the cursor; the left soft key then loads it.
        Game.press(KEY5, LEFT_SOFT);
        assertTrue(Game.waitState(7, 100));
        assertArrayEquals(tiles, GameEngine.screen.tiles);
        assertArrayEquals(tileState, GameEngine.screen.tileState);
        assertEquals(GameMap.worldBgImages[2], GameMap.bgType);
        assertEquals(4, GameMap.placedCount);
        assertEquals(59, GameMap.spawnList[3]);

        // changed and saved again into the same slot
        Game.press(KEY5);
        assertEquals(0, GameEngine.screen.tiles[0]);
        save();
        assertEquals(1, GameEngine.filledSlots);
        Game.serially(new Runnable() {
            public void run() {
                // A fresh editor read from record 3 checks what was written for slot 0, not the
                // map still in memory.
                MapEditor saved = new MapEditor(game());
                saved.initLayout();
                game().loadRecord(3, saved);
                assertEquals(0, saved.tiles[0]);
                assertEquals(1, saved.tiles[13]);
                assertEquals(17, saved.tiles[43]);
            }
        });
    }

    @Test
    public void deleteFreesItsSlotAndThreeSavedMapsFillTheSlots() {
        mapMenu();
        choose(2);
        says("没有任何存档");
        for (int slot = 0; slot < 3; slot++) {
            // Slot n is saved with background n and one element at cell 0.
            newMap(slot);
            Game.press(KEY5);
            save();
        }
        assertEquals(3, GameEngine.filledSlots);
        choose(0);
        says("存档已满");

        choose(2);
        Game.press(LEFT_SOFT);
        says("请选择一张地图");
        // Marks slot 1 and asks to delete it.
        Game.press(DOWN, KEY5, LEFT_SOFT);
        assertEquals(33, state());
        assertTrue(frame().contains("是否删除地图:" + GameEngine.formatDate(1)));
        Game.press(LEFT_SOFT);
        assertEquals(27, state());
        assertEquals(2, GameEngine.filledSlots);
        Game.serially(new Runnable() {
            public void run() {
                game().loadRecord(1, null); // the freed slot was saved
            }
        });
        assertEquals(0, GameEngine.dates[1][3]);
        assertEquals(2, GameEngine.filledSlots);

        choose(1);
        List<String> drawn = frame();
        assertEquals(1, Collections.frequency(drawn, EMPTY_SLOT));
        assertTrue(drawn.contains(GameEngine.formatDate(2)));
        Game.press(RIGHT_SOFT);
        choose(0);
        assertEquals(31, state());
        // A new map goes into the free slot, here 1.
        assertEquals(1, GameEngine.dateSlot);
    }

    /** Breaks every tile of the level being played and waits for what comes next. */
    static void clearLevel(int next) {
        Game.serially(new Runnable() {
            public void run() {
                GameMap map = game().level;
                for (int k = 0; k < map.tiles.length; k++) {
                    map.clearTile(k, false);
                }
                game().ball.arrived = true; // the ball is in play
            }
        });
        // Waits up to 400 frames for the next state.
        assertTrue(Game.waitState(next, 400));
    }

    @Test
    public void markedMapsArePlayedOneAfterAnother() {
        mapMenu();
        newMap(0);
        Game.press(KEY5); // element 0 at cell 0
        save();
        newMap(1);
        Game.press(KEY0, RIGHT, KEY5); // element 1 at cell 1
        save();

        choose(3);
        Game.press(LEFT_SOFT);
        says("请选择一些地图");
        // Slots 0 and 1 are marked, and they are played in slot order.
        Game.press(KEY5, DOWN, KEY5, LEFT_SOFT);
        assertTrue(Game.waitState(7, 100));
        assertEquals(23, GameEngine.gameMode);
        assertFalse(GameEngine.paused);
        GameMap map = game().level;
        assertEquals(0, map.tiles[0]);
        assertEquals(-1, map.tiles[1]);
        assertEquals(GameMap.worldBgImages[0], GameMap.bgType);

        // State 11 comes between the maps; then slot 1's map is played.
        clearLevel(11);
        assertTrue(Game.waitState(7, 100));
        assertEquals(-1, map.tiles[0]);
        assertEquals(1, map.tiles[1]);
        assertEquals(1, GameEngine.dateSlot);
        assertEquals(GameMap.worldBgImages[1], GameMap.bgType);

        // After the last marked map the game returns to the map menu, 27.
        clearLevel(27);
    }
}
