/*
 * Finishes levels, episodes and the whole game, using a typed digit code to jump from one level to
 * the next. skipLevel types the code and waits until GameCanvas shows the following level with
 * nothing pending. finishLastLevel plays an episode's last level through to its exit. The first
 * test finishes both episodes and checks the end screens, the profile count and its copy in the
 * ss_opt record. The second clears a level whose exit stays blocked at first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Finishing levels, episodes and the game; the level skip cheat gets there. */
public class FinishTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static void skipLevel() {
        // The target is taken before typing, since the code changes levelIndex itself; also
        // waiting for pendingAction and nextScreen to be 0 keeps later keys from landing on the
        // level intro.
        int next = GameCanvas.levelIndex + 1;
        Phone.type("0538350");
        Phone.waitFor("level " + next, () -> GameCanvas.levelIndex == next && GameCanvas.screenState == 112
                && GameCanvas.pendingAction == 0 && GameCanvas.nextScreen == 0);
        Phone.sleep(200);
    }

    /** Plays the last level of an episode: two coins on the way, the hint, the third coin, the exit. */
    private static void finishLastLevel() {
        Phone.walkTo(280);
        assertEquals(1, GameCanvas.coinsLeft);
        Phone.waitFor("the exit hint", () -> (Boolean) Phone.field("exitHint"));
        // Precedence makes this (240 - (width + 10)) >> 1, the left edge of a span ten pixels
        // wider than text 54 centred on the 240-pixel canvas; for a width of 100 that is (240 -
        // 110) >> 1 = 65.
        int left = 240 - ((Integer) Phone.call("measureText", 0, 54) + 10) >> 1;
        Phone.sleep(100);
        assertEquals(0x615e5e, Phone.pixel(left + 1, 25));
        // Back at x 152 the straight-up jump takes the third coin.
        Phone.walkTo(152);
        Phone.jump('2');
        assertEquals(0, GameCanvas.coinsLeft);
        Phone.walkTo(280);
    }

    @Test
    public void theExitOpensAfterEveryCoinAndEpisodeAndGameCompleteUnlockEpisodes() throws Exception {
        int difficulty = GameCanvas.difficultySetting;
        assertEquals(0, GameCanvas.profile[difficulty]);
        Phone.newGame();
        // Four skips from level 0 end on level 4, the first episode's last, since the next starts
        // at level 5 as the wait below shows.
        for (int i = 0; i < 4; ++i) {
            skipLevel();
        }
        assertTrue(GameCanvas.cheated);
        finishLastLevel();
        Phone.await(121);
        Phone.assertText(51, 120, Phone.intField("listTop") + 1, 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("episode 2", () -> GameCanvas.levelIndex == 5 && GameCanvas.screenState == 112
                && GameCanvas.pendingAction == 0);
        // The count also goes to byte 3 + difficulty of record 1; at difficulty 1 that is byte 4.
        assertEquals(1, GameCanvas.profile[difficulty]);
        RecordStore store = RecordStore.openRecordStore("ss_opt", false);
        assertEquals(1, store.getRecord(1)[3 + difficulty]);
        store.closeRecordStore();

        // Nine skips from level 5 reach level 14, whose exit ends the game.
        for (int i = 0; i < 9; ++i) {
            skipLevel();
        }
        finishLastLevel();
        Phone.await(122);
        Phone.assertText(53, 120, Phone.intField("listTop") + 1, 1);
        assertTrue(GameCanvas.score > 0);
        // a cheat was used: the high scores follow without name entry
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(116);
        assertFalse(GameCanvas.gameInProgress);
    }

    @Test
    public void aSpawnerLevelEndsWhenItsTenEnemiesAreGone() {
        Phone.newGame();
        // The second code unlocks every weapon with full ammo, as RecordTest checks, which the
        // weapon loop below relies on.
        Phone.type("04630");
        Phone.type("027670");
        assertTrue(GameCanvas.invincible);
        for (int i = 0; i < 3; ++i) {
            skipLevel();
        }
        assertTrue((Boolean) Phone.field("exitBlocked"));
        // the coins first: two on the ground, one on a platform
        Phone.walkTo(296);
        Phone.jump('2');
        assertEquals(0, GameCanvas.coinsLeft);
        Phone.walkTo(220);
        // Each left soft press steps to the next weapon with ammo, so this only stops because the
        // second code filled weapon 2.
        while (GameCanvas.weaponIndex != 2) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.press(Phone.action(Phone.RIGHT));
        // the beam for whatever comes within its reach
        byte[] types = Phone.objectTypes();
        byte[] health = (byte[]) Phone.field("enemyHealth");
        short[] x = (short[]) Phone.field("objectX");
        int fire = Phone.action(Phone.FIRE);
        long end = System.currentTimeMillis() + 150000;
        while (GameCanvas.levelIndex == 3 && System.currentTimeMillis() < end) {
            boolean near = false;
            // Types of 50 and up are enemies; a live one in slots 0 to 2 counts as near when under
            // 70 px to the player's right or anywhere left: at 300 with the player at 220 it is 80
            // px off.
            for (int slot = 0; slot < 3; ++slot) {
                near |= types[slot] >= 50 && health[slot] > 0 && x[slot] - Phone.playerX() < 70;
            }
            if (near) {
                // Fire is held by repeats only while a target is near, and is released between
                // enemies.
                GameCanvas.instance.keyRepeated(fire);
            } else {
                GameCanvas.instance.keyReleased(fire);
            }
            Phone.sleep(50);
        }
        GameCanvas.instance.keyReleased(fire);
        assertEquals(4, GameCanvas.levelIndex);
    }
}
