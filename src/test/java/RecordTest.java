/*
 * Covers what gets written to the record store, and the cheat codes. It dies into name entry and
 * checks the saved table, leaves a game through the menu and resumes it after the MIDlet starts
 * again, and types the four digit codes. Records are read back from record 1 of each store through
 * a DataInputStream. Names are compared as bytes of the game's text table, where text 31 supplies
 * the name keyboard's characters by grid position. The restart test resets a few GameCanvas
 * statics by hand before the emulator starts the MIDlet again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dying and name entry, the menu in a game, saving at exit, and the cheat codes. */
public class RecordTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static DataInputStream record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    private static byte letter(int text, int index) {
        // Text n starts at textOffsets[n] in the flat textBytes array.
        return GameCanvas.textBytes[GameCanvas.textOffsets[text] + index];
    }

    private static String name() {
        return new String(GameCanvas.nameBuffer, 0, GameCanvas.nameLength);
    }

    /**
     * letters(1, 0) is the name made of the grid's characters 1 then 0.
     */
    private static String letters(int... keyboardKeys) {
        byte[] bytes = new byte[keyboardKeys.length];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = letter(31, keyboardKeys[i]);
        }
        return new String(bytes);
    }

    @Test
    public void dyingWithANewHighScoreAsksForTheNameAndSavesTheTable() throws Exception {
        Phone.newGame();
        // The coin gives a score of 2, enough to enter a table of zeros; each jump under the
        // spikes at 360 then costs 30 until energy reaches 0.
        Phone.walkTo(168);
        Phone.crawlThroughTunnel();
        Phone.walkTo(360);
        while (GameCanvas.energy > 0) {
            Phone.jump('2');
        }
        Phone.await(117);
        assertEquals(0, GameCanvas.nameLength);
        // the keyboard grid: right to B, fire takes it
        Phone.press(Phone.action(Phone.RIGHT));
        Phone.press(Phone.action(Phone.FIRE));
        assertEquals(letters(1), name());
        // multi-tap: 2 gives A, again B, again C; after a second, a new A
        Phone.press('2');
        // Taps 120 ms apart keep changing the last letter, so two more 2s turn character 0 into 1,
        // then 2; a pause over a second starts a new letter.
        assertEquals(letters(1, 0), name());
        Phone.press('2');
        Phone.press('2');
        assertEquals(letters(1, 2), name());
        Phone.sleep(1100);
        Phone.press('2');
        assertEquals(letters(1, 2, 0), name());
        // "<" deletes, and so does the grid's last key
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(letters(1, 2), name());
        // Three down and six right from grid position 1 reach the grid's last key, which deletes
        // like the left soft key.
        for (int i = 0; i < 3; ++i) {
            Phone.press(Phone.action(Phone.DOWN));
        }
        for (int i = 0; i < 6; ++i) {
            Phone.press(Phone.action(Phone.RIGHT));
        }
        Phone.press(Phone.action(Phone.FIRE));
        assertEquals(letters(1), name());
        // the grid's narrow I fits 30 bytes in 120 px; a name holds no more
        Phone.press(Phone.action(Phone.UP));
        // Two up and five left land on position 8; of the 31 fire presses, 29 add a letter to the
        // one already there and two are refused at 30 bytes.
        Phone.press(Phone.action(Phone.UP));
        for (int i = 0; i < 5; ++i) {
            Phone.press(Phone.action(Phone.LEFT));
        }
        for (int i = 0; i < 31; ++i) {
            Phone.press(Phone.action(Phone.FIRE));
        }
        assertEquals(30, GameCanvas.nameLength);
        assertEquals(letter(31, 8), GameCanvas.nameBuffer[29]);
        // ">" is done: the new score heads the table, which is saved
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(116);
        assertEquals(30, GameCanvas.scoreNameLengths[0]);
        assertEquals(letter(31, 1), GameCanvas.scoreNames[0][0]);
        assertEquals(letter(31, 8), GameCanvas.scoreNames[0][29]);
        assertEquals(2, GameCanvas.scoreValues[0]);
        assertEquals(0xdd0000, Phone.pixel(10, 60));
        // As read: a length byte per row, row 0's first, then row 0's 30 name bytes and its int
        // score; with 5 rows the score would start at byte 35.
        DataInputStream table = record("ss_hof");
        assertEquals(30, table.read());
        table.skipBytes(GameCanvas.scoreRows - 1);
        assertEquals(letter(31, 1), table.readByte());
        table.skipBytes(29);
        assertEquals(2, table.readInt());
    }

    @Test
    public void theMenuContinuesTheGameAndExitSavesItForTheNextStart() throws Exception {
        Phone.newGame();
        Phone.walkTo(100);
        int x = Phone.playerX();
        // Right soft in a game goes to the menu with item 0 selected; fire on it returns with the
        // player where it was.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
        assertEquals(0, GameCanvas.selection);
        Phone.assertText(1, 120, 249, 1);
        Phone.press(Phone.action(Phone.FIRE));
        Phone.await(112);
        assertEquals(x, Phone.playerX());
        // exit from the menu saves the whole game
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
        // Left from item 0 wraps to 6; firing it saves while the menu stays up, so the wait is for
        // the ss_save store to appear.
        Phone.press(Phone.action(Phone.LEFT));
        assertEquals(6, GameCanvas.selection);
        Phone.press(Phone.action(Phone.FIRE));
        Phone.waitFor("the save", () -> GameCanvas.pendingAction == 0 && GameCanvas.screenState == 113
                && Arrays.asList(RecordStore.listRecordStores()).contains("ss_save"));
        DataInputStream save = record("ss_save");
        // As read: a 0 byte, the difficulty, 18 bytes not checked here, a true boolean, then the
        // player's x as a short.
        assertEquals(0, save.read());
        assertEquals(GameCanvas.difficultySetting, save.read());
        save.skipBytes(18);
        assertTrue(save.readBoolean());
        assertEquals(x, save.readShort());
        // the next start: the phone starts the MIDlet again and its startup finds the save. The
        // classes are shared with this test, so the fields a new run starts with are set back.
        assertTrue(GameCanvas.paused);
        GameCanvas.paused = false;
        GameCanvas.screenState = 101;
        GameCanvas.loadCounter = 0;
        GameCanvas.gameInProgress = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // initMIDlet(true) runs the startup again in this JVM from the fields set above, which
        // must end on the menu.
        Phone.await(113);
        // No item is skipped now that a save exists, and item 0 loads level 0 with the player at
        // the saved x.
        assertEquals(-1, GameCanvas.skippedMenuItem);
        while (GameCanvas.selection != 0) {
            Phone.press(Phone.action(Phone.RIGHT));
        }
        Phone.press(Phone.action(Phone.FIRE));
        Phone.await(112);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(x, Phone.playerX());
        assertTrue(GameCanvas.gameInProgress);
    }

    @Test
    public void theFourCheatCodesWork() {
        Phone.newGame();
        Phone.crawlThroughTunnel();
        Phone.walkTo(320);
        // Acid drains energy before any code, and cheated is still false.
        Phone.sleep(1500);
        assertTrue(GameCanvas.energy < 100);
        assertFalse(GameCanvas.cheated);
        // The first code sets invincible and cheated; the second refills energy to 100; then 1.5 s
        // in the acid costs nothing.
        Phone.type("04630");
        assertTrue(GameCanvas.invincible);
        assertTrue(GameCanvas.cheated);
        Phone.type("043250");
        assertEquals(100, GameCanvas.energy);
        Phone.walkTo(320);
        Phone.sleep(1500);
        assertEquals(100, GameCanvas.energy);
        // The third code unlocks every weapon at its ammoMax; the fourth moves to level 1 with no
        // screen change pending.
        Phone.type("027670");
        for (int weapon = 0; weapon < 3; ++weapon) {
            assertTrue(GameCanvas.weaponUnlocked[weapon]);
            assertEquals(GameCanvas.ammoMax[weapon], GameCanvas.ammo[weapon]);
        }
        Phone.type("0538350");
        Phone.waitFor("level 2", () -> GameCanvas.levelIndex == 1 && GameCanvas.screenState == 112);
        assertEquals(0, GameCanvas.nextScreen);
    }
}
