/*
 * Walks the main menu and the screens it opens, options, instructions and high scores, plus the
 * pause that hiding the canvas brings. Each check looks at GameCanvas statics, the drawn text or
 * the ss_opt record. Text checks go through Phone.assertText, which compares a row's light pixels
 * with the width measureText gives. The options test also calls the startup's step 10 directly,
 * after setting other values, to show they come back from storage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void theMainMenuShowsItsItemsAndSkipsContinueWithoutAGameOrSave() {
        Phone.open(6, 113);
        Phone.assertText(7, 120, 249, 1);
        // Without a game or save, right from item 6 wraps to 1 and left from 1 wraps to 6, both
        // passing over item 0.
        Phone.press(Phone.action(Phone.RIGHT));
        assertEquals(1, GameCanvas.selection);
        Phone.sleep(100);
        Phone.assertText(2, 120, 249, 1);
        Phone.press(Phone.action(Phone.LEFT));
        assertEquals(6, GameCanvas.selection);
    }

    @Test
    public void optionsChangeAreSavedWhenGoingBackAndAreReadAtTheNextStart() throws Exception {
        Phone.open(3, 115);
        assertEquals(1, GameCanvas.difficultySetting);
        int top = Phone.intField("listTop") + 1;
        Phone.assertText(21, 228, top, 2);
        // Each fire press moves difficulty one step round 0, 1, 2 from its starting 1.
        int[] cycle = {2, 0, 1, 2};
        for (int difficulty : cycle) {
            Phone.press(Phone.action(Phone.FIRE));
            assertEquals(difficulty, GameCanvas.difficultySetting);
        }
        Phone.sleep(100);
        Phone.assertText(22, 228, top, 2);
        Phone.press(Phone.action(Phone.DOWN));
        Phone.press(Phone.action(Phone.FIRE));
        assertFalse(GameCanvas.soundOn);
        Phone.press(Phone.action(Phone.DOWN));
        Phone.press(Phone.action(Phone.FIRE));
        assertFalse(GameCanvas.vibrationOn);
        Phone.sleep(100);
        // Option rows are 15 px apart, so sound and vibration each show text 24 one and two rows
        // below difficulty.
        Phone.assertText(24, 228, top + 15, 2);
        Phone.assertText(24, 228, top + 30, 2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
        RecordStore store = RecordStore.openRecordStore("ss_opt", false);
        // With difficulty 2 and both toggles off, only byte 2 is nonzero; bytes 3 to 5 are the
        // per-difficulty counts FinishTest reads at 3 + difficulty.
        assertArrayEquals(new byte[] {0, 0, 2, 0, 0, 0}, store.getRecord(1));
        store.closeRecordStore();
        // the next start reads them back (startup step 10)
        GameCanvas.soundOn = true;
        // Each option is set against its saved value first, so the asserts below can only pass if
        // loadResource reads them back.
        GameCanvas.vibrationOn = true;
        GameCanvas.difficultySetting = 0;
        Phone.call("loadResource", 10);
        assertFalse(GameCanvas.soundOn);
        assertFalse(GameCanvas.vibrationOn);
        assertEquals(2, GameCanvas.difficultySetting);
    }

    @Test
    public void instructionsListTheirLinesAndGoBack() {
        Phone.open(5, 114);
        assertEquals(7, GameCanvas.listSize);
        int top = Phone.intField("listTop") + 1;
        for (int i = 0; i < 7; ++i) {
            Phone.assertText(GameCanvas.instructionsList[i], 120, top + 15 * i, 1);
        }
        Phone.assertText(6, 120, 3, 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
    }

    @Test
    public void highScoresShowTheDefaultTable() {
        Phone.open(2, 116);
        int nameLength = (Integer) Phone.call("textSize", 43);
        for (int row = 0; row < GameCanvas.scoreRows; ++row) {
            assertEquals(nameLength, GameCanvas.scoreNameLengths[row]);
            assertEquals(0, GameCanvas.scoreValues[row]);
            // Rows start one pixel below y 58 and are 15 px apart; the score's ink must start past
            // x 218 and end by 228, so one digit sits near 228 on every row.
            int y = 58 + 1 + 15 * row;
            Phone.assertText(43, 12, y, 0);
            int[] digit = Phone.ink(y, 200, 235);
            assertTrue(digit[1] <= 228 && digit[0] > 218);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
    }

    @Test
    public void hidingTheCanvasPausesAMenuScreenAndTheLeftSoftKeyResumes() {
        Phone.open(3, 115);
        // Showing another Displayable takes the canvas off screen, which must set paused while a
        // menu screen is up.
        App.display.setCurrent(new Form("call"));
        Phone.waitFor("pause", () -> GameCanvas.paused);
        App.display.setCurrent(GameCanvas.instance);
        // Pixel (1, 230) turns black once the pause screen is drawn and reads 0x0f0f0f again after
        // resuming.
        Phone.waitFor("the pause screen", () -> Phone.pixel(1, 230) == 0);
        assertSame(GameCanvas.instance, App.display.getCurrent());
        Phone.assertText(27, 120, 216, 1);
        // While paused, down leaves selection at 0; after the left soft key the same press moves
        // it to 1.
        Phone.press(Phone.action(Phone.DOWN));
        assertEquals(0, GameCanvas.selection);
        assertTrue(GameCanvas.paused);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GameCanvas.paused);
        Phone.sleep(150);
        assertEquals(0x0f0f0f, Phone.pixel(1, 230));
        Phone.press(Phone.action(Phone.DOWN));
        assertEquals(1, GameCanvas.selection);
    }
}
