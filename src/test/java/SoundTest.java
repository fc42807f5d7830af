/*
 * Checks that start-up leaves the first Player playing MIDI in the STARTED state, and that the
 * DOWN then FIRE presses below clear GameCanvas.soundOn and stop that player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theTitleMusicStartsOnTheMainMenuAndSwitchingSoundOffStopsIt() {
        Phone.start();
        assertTrue(GameCanvas.soundOn);
        Player title = ((Player[]) Phone.field("players"))[0];
        assertEquals("audio/midi", title.getContentType());
        assertEquals(Player.STARTED, title.getState());
        Phone.open(3, 115);
        Phone.press(Phone.action(Phone.DOWN));
        Phone.press(Phone.action(Phone.FIRE));
        assertFalse(GameCanvas.soundOn);
        // A stopped MIDP player falls back to PREFETCHED, ready to start again.
        assertEquals(Player.PREFETCHED, title.getState());
    }
}
