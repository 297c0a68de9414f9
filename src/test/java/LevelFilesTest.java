/*
 * Checks, on the game thread through Game.serially, that each of the 50 story levels loads with
 * 160 tiles, does not start clear, and can be cleared. For each level, setLevel and resetLevel
 * load it. Then, within at most 600 rounds, every sixth round hits each unbroken tile with
 * updateTile, and every round runs map.update.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class LevelFilesTest {

    /** Loads each of the 50 level files through GameMap.initLevel and breaks its tiles until isClear(). */
    @Test
    public void everyLevelFileLoadsAndCanBeCleared() {
        Game.started();
        Game.serially(new Runnable() {
            public void run() {
                GameEngine game = BrickBreakerCanvas.gameData;
                // 21 is the gameMode that the 剧情 entry selects (PaidModesTest expects 20 + entry),
                // and bossMode off keeps this a plain level.
                GameEngine.gameMode = 21;
                GameEngine.bossMode = false;
                for (int n = 0; n < 50; n++) {
                    game.level.setLevel(n);
                    game.resetLevel();
                    GameMap map = game.level;
                    String name = "world " + (GameMap.worldNo + 1) + " level " + (GameMap.levelNo + 1);
                    assertEquals(name, 160, map.totalTiles);
                    assertFalse(name + " starts clear", map.isClear());
                    // 600 rounds allow 100 passes of hits, so tiles that take several hits still
                    // have frames in between for update() to move them on.
                    for (int round = 0; round < 600 && !map.isClear(); round++) {
                        GameEngine.frameCount = round;
                        if (round % 6 == 0) {
                            for (int k = 0; k < map.totalTiles; k++) {
                                // A negative tile index marks an empty cell, and a first state
                                // entry of 2 is passed over. Each cell owns three tileState
                                // entries, hence k * 3.
                                if (map.tiles[k] >= 0 && map.tileState[k * 3] != 2) {
                                    // This rebuilds the cell's rectangle from 16 px columns and 8
                                    // px rows; for example, with 10 columns, k = 23 is column 3,
                                    // row 2, which gives (originX + 48, originY + 16).
                                    map.updateTile(k, true, map.originX + 16 * (k % map.cols),
                                            map.originY + 8 * (k / map.cols), 16, 8, false);
                                }
                            }
                        }
                        map.update();
                        // update() queues the tiles' drawing, which no paint flushes here
                        DrawQueue.drawCount = 0;
                    }
                    assertTrue(name + " can be cleared", map.isClear());
                }
            }
        });
    }
}
