import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MenuTest {

    @Test
    public void startShowsSplashLoadingThenMainMenu() {
        assertTrue(Game.waitState(2, 400));
        assertTrue(BrickBreakerCanvas.gameData != null);
        assertEquals(0, Sound.volume);
    }
}
