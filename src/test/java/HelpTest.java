/*
 * Checks the help screen and the main menu's arrows by pressing keys through Phone and sampling
 * pixels of the last painted frame. The help scrolls one line per step, with GameCanvas.selection
 * as the first line shown. scroll holds a direction key until that value changes, then lets go.
 * pictureShown maps a picture's line to a 13-pixel band below y 29 and looks in columns 8 to 21
 * for any colour other than the line background or white. Scroll bar and arrows are read in column
 * 237.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpTest {
    private static final int ARROW = 0xa0a0a0;
    private static final int PRESSED = 0xffffff;
    private static final int LINE_BACKGROUND = 0x666666;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /** Holds a key until the help has scrolled by one line. */
    private static void scroll(int gameAction, int expected) {
        int key = Phone.action(gameAction);
        GameCanvas.instance.keyPressed(key);
        Phone.waitFor("line " + expected, () -> GameCanvas.selection == expected);
        GameCanvas.instance.keyReleased(key);
        Phone.sleep(250);
        assertEquals(expected, GameCanvas.selection);
    }

    /** Whether picture i of the help is drawn at its line, with the help scrolled to selection. */
    private static boolean pictureShown(int picture) {
        int line = ((int[]) Phone.field("scrollImageLine"))[picture] - GameCanvas.selection;
        int y = 29 + line * 13;
        for (int row = y; row < y + 13; ++row) {
            for (int x = 8; x < 22; ++x) {
                int color = Phone.pixel(x, row);
                if (color != LINE_BACKGROUND && color != PRESSED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void helpOpensWithItsPicturesScrollsLineByLineWithItsBarAndArrowsAndGoesBack() {
        Phone.open(4, 118);
        int lines = GameCanvas.scrollLineCount;
        assertTrue(lines > 16);
        // Selection runs from 0 to listSize, as the bottom check shows, so a help of 40 lines
        // takes 24 steps.
        assertEquals(lines - 16, GameCanvas.listSize);
        int pictures = Phone.intField("scrollImageCount");
        assertEquals(8, pictures);
        for (int i = 0; i < pictures; ++i) {
            assertTrue("picture " + i, pictureShown(i));
        }
        // at the top: the thumb at the top of the bar, only the down arrow
        assertEquals(0xffffff, Phone.pixel(237, 30));
        assertEquals(0x888888, Phone.pixel(237, 200));
        assertNotEquals(ARROW, Phone.pixel(237, 25));
        assertEquals(ARROW, Phone.pixel(237, 240));

        scroll(Phone.DOWN, 1);
        assertTrue(pictureShown(0));
        assertEquals(ARROW, Phone.pixel(237, 25));
        assertEquals(ARROW, Phone.pixel(237, 240));
        scroll(Phone.UP, 0);
        assertNotEquals(ARROW, Phone.pixel(237, 25));

        for (int line = 1; line <= GameCanvas.listSize; ++line) {
            scroll(Phone.DOWN, line);
        }
        // at the bottom: the thumb at the bottom, only the up arrow, and down does nothing
        GameCanvas.instance.keyPressed(Phone.action(Phone.DOWN));
        Phone.sleep(300);
        GameCanvas.instance.keyReleased(Phone.action(Phone.DOWN));
        // Down held 300 ms on the last line leaves selection at listSize, so scrolling stops
        // there.
        assertEquals(GameCanvas.listSize, GameCanvas.selection);
        // Row 29 + 182 + 20 = 231 is white only with the thumb at the bottom.
        assertEquals(0xffffff, Phone.pixel(237, 29 + 182 + 20));
        assertEquals(ARROW, Phone.pixel(237, 25));
        assertNotEquals(ARROW, Phone.pixel(237, 240));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
    }

    /** Presses left or right on the main menu: that arrow is drawn pressed for a moment only. */
    private static void assertArrowFlashes(int gameAction, int x, int otherX) {
        GameCanvas.instance.keyPressed(Phone.action(gameAction));
        Phone.sleep(100);
        assertEquals(PRESSED, Phone.pixel(x, 255));
        assertEquals(ARROW, Phone.pixel(otherX, 255));
        Phone.sleep(400);
        assertEquals(ARROW, Phone.pixel(x, 255));
        GameCanvas.instance.keyReleased(Phone.action(gameAction));
    }

    @Test
    public void theMainMenuArrowsShowPressedForAMomentAfterLeftAndRight() {
        Phone.toMenu();
        assertEquals(ARROW, Phone.pixel(21, 255));
        assertEquals(ARROW, Phone.pixel(217, 255));
        assertArrowFlashes(Phone.LEFT, 21, 217);
        assertArrowFlashes(Phone.RIGHT, 217, 21);
    }
}
