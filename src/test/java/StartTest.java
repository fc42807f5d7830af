/*
 * Starts the app through Phone and checks that the game canvas is current at 240 by 266, then that
 * after Phone.await(113) the menu colour fills the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsAndTheStartupReachesTheMainMenu() {
        Phone.start();
        assertSame(GameCanvas.instance, App.display.getCurrent());
        assertEquals(240, GameCanvas.instance.getWidth());
        assertEquals(266, GameCanvas.instance.getHeight());
        Phone.await(113);
        // the menu background replaced the logo
        assertEquals(0x1c1c28, Phone.pixel(120, 100));
    }
}
