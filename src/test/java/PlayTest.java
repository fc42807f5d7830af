/*
 * Plays episode 1's first level with keys and checks what each action does to GameCanvas state and
 * to the screen. Objects are found by their fixed slots in level 0's object arrays, named by the
 * constants below. Arrays such as objectX and enemyHealth are fetched by reflection. region hashes
 * a rectangle of pixels to tell whether the status bar was redrawn, shotLive scans the live shots
 * for a type, and jumpTop watches the player's height from a second thread during a jump. Every
 * test but the first starts its own new game from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1 of episode 1, played with the keys. */
public class PlayTest {
    // object indices of level 0: three enemies, then the objects
    private static final int DORMANT = 0;
    /**
     * Level 0 slots of the patrolling enemy, the sleeper's cover, a switch and a mine.
     */
    private static final int PATROL = 1;
    private static final int COVER = 3;
    private static final int SWITCH = 8;
    private static final int MINE = 12;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /** A hash of the canvas pixels in a rectangle, to see whether it was drawn anew. */
    private static int region(int left, int top, int right, int bottom) {
        // Row by row, hash = hash * 31 + colour, wrapping on overflow; since 31's powers are odd,
        // changing any single pixel always changes the value, though different areas can still
        // collide.
        int hash = 0;
        for (int y = top; y < bottom; ++y) {
            for (int x = left; x < right; ++x) {
                hash = hash * 31 + Phone.pixel(x, y);
            }
        }
        return hash;
    }

    /** Whether a shot or effect of this type is live. */
    private static boolean shotLive(int type) {
        byte[] types = (byte[]) Phone.field("shotType");
        // Only the first shotCount entries are live; the tests look for 1 and 2, shots of weapons
        // 0 and 1, and -3, the coin's rise.
        for (int i = 0; i < Phone.intField("shotCount"); ++i) {
            if (types[i] == type) {
                return true;
            }
        }
        return false;
    }

    /** Jumps with a digit key and returns the highest point (least y) of the jump. */
    private static int jumpTop(char key) {
        // A one-element array lets the lambda keep the least y, which is the highest point as y
        // grows downward; the watcher samples without pause until interrupted.
        int[] top = {Phone.playerY()};
        Thread watch = new Thread(() -> {
            while (!Thread.interrupted()) {
                top[0] = Math.min(top[0], Phone.playerY());
            }
        });
        watch.start();
        Phone.jump(key);
        watch.interrupt();
        return top[0];
    }

    /** The level intro: the episode's name and the level number, shown while the level loads. */
    private static void assertIntro(int episode, int level) {
        // pendingAction 1003 marks the intro: the episode's name, text 48 + episode, sits 13 px
        // above text 55.
        Phone.waitFor("the level intro", () -> GameCanvas.pendingAction == 1003);
        Phone.sleep(150);
        Phone.assertText(48 + episode, 120, 133 - 13, 1);
        Phone.assertText(55, 120, 133, 1);
        Phone.await(112);
        assertEquals(level, GameCanvas.levelIndex);
        assertEquals(episode, GameCanvas.worldIndex);
    }

    @Test
    public void newGameStartsEpisodeOneAfterTheLevelIntroAndOffersTheEpisodesReached() {
        int difficulty = GameCanvas.difficultySetting;
        Phone.open(1, 113);
        // The fire press comes here rather than in open, so assertIntro can catch the intro.
        Phone.press(Phone.action(Phone.FIRE));
        assertIntro(0, 0);
        assertEquals(3, GameCanvas.coinsLeft);

        // With one episode reached, new game opens screen 119 listing two; down and fire start the
        // second at level 5 in world 1.
        GameCanvas.profile[difficulty] = 1;
        Phone.toMenu();
        Phone.open(1, 119);
        assertEquals(2, GameCanvas.listSize);
        int top = Phone.intField("listTop") + 1;
        Phone.assertText(49, 120, top + 15, 1);
        Phone.press(Phone.action(Phone.DOWN));
        Phone.press(Phone.action(Phone.FIRE));
        assertIntro(1, 5);

        // Two reached give three entries; the entry is set back to 0, which FinishTest needs at
        // its start.
        GameCanvas.profile[difficulty] = 2;
        Phone.toMenu();
        Phone.open(1, 120);
        assertEquals(3, GameCanvas.listSize);
        GameCanvas.profile[difficulty] = 0;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
    }

    @Test
    public void thePlayerWalksJumpsLooksDownAndCrawlsWhileTheCameraAndStatusBarFollow() {
        Phone.newGame();
        int x = Phone.playerX();
        int y = Phone.playerY();
        // straight up, right and left
        assertTrue(jumpTop('2') < y - 40);
        // The straight-up jump rose over 40 px and lands on the same spot; key 1 then moves over
        // 40 px left, and key 3 comes back right.
        assertEquals(y, Phone.playerY());
        assertEquals(x, Phone.playerX());
        Phone.jump('1');
        assertTrue(Phone.playerX() < x - 40);
        Phone.jump('3');
        assertTrue(Phone.playerX() > x - 20);
        // crouched, holding down lowers the view
        int cameraY = Phone.intField("cameraY");
        Phone.press(Phone.action(Phone.DOWN));
        Phone.waitFor("crouching", () -> GameCanvas.playerState == 1);
        Phone.hold(Phone.action(Phone.DOWN), 1200);
        assertTrue(GameCanvas.lookDown);
        assertTrue(Phone.intField("cameraY") > cameraY + 40);
        Phone.press(Phone.action(Phone.UP));
        Phone.waitFor("standing", () -> GameCanvas.playerState == 0);
        Phone.waitFor("the view back", () -> Phone.intField("cameraY") == cameraY);
        // walking right takes the coin, falls off the plateau; camera and status bar follow
        int score = region(90, 3, 150, 19);
        // Falling off the plateau lands at y 288; the coin lifts score from 0 to 2, so the hashed
        // digits area must change.
        Phone.walkTo(224);
        assertEquals(288, Phone.playerY());
        assertEquals(2, GameCanvas.coinsLeft);
        assertEquals(2, GameCanvas.score);
        assertNotEquals(score, region(90, 3, 150, 19));
        assertTrue(Phone.intField("cameraX") > 30);
        // standing, the tunnel stops the player; crouched, it crawls through at 2 px a tick
        assertTrue(Phone.playerX() < 232);
        // Standing, the walk stopped short of x 232; crouched, the player gets in.
        Phone.press(Phone.action(Phone.DOWN));
        Phone.waitFor("crouching", () -> GameCanvas.playerState == 1);
        int start = Phone.playerX();
        long time = System.currentTimeMillis();
        Phone.walkTo(264);
        // 2 px per 60 ms tick plus 6 px slack: 1200 ms of crawling allows under 20 × 2 + 6 = 46
        // px.
        assertTrue(Phone.playerX() - start < (System.currentTimeMillis() - time) / 60 * 2 + 6);
        // Up inside the tunnel leaves the player crouched; only at x 300 does it stand.
        Phone.press(Phone.action(Phone.UP));
        Phone.sleep(300);
        assertEquals(1, GameCanvas.playerState);
        Phone.walkTo(300);
        Phone.press(Phone.action(Phone.UP));
        Phone.waitFor("standing", () -> GameCanvas.playerState == 0);
    }

    @Test
    public void theThreeWeaponsArePickedUpFireAndAreSwitchedWithTheLeftSoftKey() {
        Phone.newGame();
        Phone.crawlThroughTunnel();
        // At 424 weapon 1's ammo reaches 5 though the weapon stays locked; at 440 the weapon
        // brings it to 10 and is selected; at 456 weapon 2 comes with 100.
        Phone.walkTo(424);
        assertEquals(5, GameCanvas.ammo[1]);
        assertFalse(GameCanvas.weaponUnlocked[1]);
        assertEquals(0, GameCanvas.weaponIndex);
        Phone.walkTo(440);
        assertEquals(10, GameCanvas.ammo[1]);
        assertEquals(1, GameCanvas.weaponIndex);
        Phone.walkTo(456);
        assertEquals(100, GameCanvas.ammo[2]);
        assertEquals(2, GameCanvas.weaponIndex);
        // the beam grows while fire is held and spends ammo
        GameCanvas.instance.keyPressed(Phone.action(Phone.FIRE));
        // 700 ms of the held beam must spend more than 5 of the 100.
        Phone.hold(Phone.action(Phone.FIRE), 700);
        assertTrue(GameCanvas.ammo[2] < 95);
        Phone.sleep(400);
        // "<" steps to the next weapon with ammo: 0, then 1
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key goes 2, 0, 1, and after the gun shot 1, 2, 0.
        assertEquals(0, GameCanvas.weaponIndex);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, GameCanvas.weaponIndex);
        Phone.fireUntil("a gun shot", () -> shotLive(2));
        // One gun shot costs one of the 10 rounds.
        assertEquals(9, GameCanvas.ammo[1]);
        Phone.sleep(1000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameCanvas.weaponIndex);
        Phone.fireUntil("a shot", () -> shotLive(1));
        assertEquals(1, GameCanvas.ammo[0]);
    }

    @Test
    public void coinsHazardsEnergyTheSwitchAndAMineDoWhatTheySay() {
        Phone.newGame();
        int score = GameCanvas.score;
        Phone.walkTo(168);
        assertEquals(2, GameCanvas.coinsLeft);
        assertEquals(score + 2, GameCanvas.score);
        // The taken coin leaves a rising effect, shot type -3.
        Phone.waitFor("the coin's rise", () -> shotLive(-3));
        Phone.crawlThroughTunnel();
        // acid costs energy while the player stands in it
        Phone.walkTo(320);
        // Energy is read, then 1.5 s of standing in the acid at x 320 must lower it.
        int energy = GameCanvas.energy;
        Phone.sleep(1500);
        assertTrue(GameCanvas.energy < energy);
        // landing under the spikes costs 30
        Phone.walkTo(360);
        energy = GameCanvas.energy;
        int bar = region(2, 3, 42, 19);
        Phone.jump('2');
        // Landing under the spikes costs exactly 30, and the energy bar's hash changes with it.
        assertEquals(energy - 30, GameCanvas.energy);
        assertNotEquals(bar, region(2, 3, 42, 19));
        // energy is taken when it is needed, and gives 25
        Phone.walkTo(392);
        // The energy's 25, taken after the spikes, leaves the player 5 below the value before
        // them: -30 + 25 = -5.
        assertEquals(energy - 5, GameCanvas.energy);
        // the switch turns when touched
        assertEquals(9, Phone.objectTypes()[SWITCH]);
        // Touching the switch turns its slot's type from 9 to 10.
        Phone.walkTo(408);
        assertEquals(10, Phone.objectTypes()[SWITCH]);
        // the mine bursts for 30 and is gone
        energy = GameCanvas.energy;
        Phone.walkTo(488);
        // The mine's slot drops to type 0 as it bursts, for another 30.
        assertEquals(0, Phone.objectTypes()[MINE]);
        assertEquals(energy - 30, GameCanvas.energy);
    }

    @Test
    public void enemiesPatrolWakeFromTheirLinksAttackTakeDamageDieAndScore() {
        Phone.newGame();
        short[] x = (short[]) Phone.field("objectX");
        short[] alert = (short[]) Phone.field("enemyAlert");
        byte[] health = (byte[]) Phone.field("enemyHealth");
        // the patrol walks between its limits while it has not seen the player
        int first = x[PATROL];
        // Until alert is set the patrol keeps between x 664 and 728.
        Phone.waitFor("the patrol moving", () -> x[PATROL] != first);
        assertEquals(0, alert[PATROL]);
        assertTrue(x[PATROL] >= 664 && x[PATROL] <= 728);
        // walking into the sleeper under its cover wakes it: the cover becomes ammo
        assertEquals(50, Phone.objectTypes()[DORMANT]);
        // Reaching x 40 turns the sleeper from type 50 to 52 and its cover to type 1.
        Phone.walkTo(40);
        assertEquals(52, Phone.objectTypes()[DORMANT]);
        assertEquals(1, Phone.objectTypes()[COVER]);
        assertTrue(alert[DORMANT] > 0);
        // it shoots the player
        int energy = GameCanvas.energy;
        Phone.waitFor("a hit", () -> GameCanvas.energy < energy);
        // Each of its hits costs 6.
        assertEquals(energy - 6, GameCanvas.energy);
        // two shots of weapon 0 kill it, for 10 points doubled on difficulty 1
        int score = GameCanvas.score;
        // The first shot leaves the sleeper at 10 health; after 500 ms of cooldown the second
        // kills it for 10 points, doubled to 20 on difficulty 1.
        assertTrue((Boolean) Phone.field("facingLeft"));
        Phone.fireUntil("damage", () -> health[DORMANT] == 10);
        Phone.sleep(500);
        Phone.fireUntil("death", () -> health[DORMANT] <= 0);
        assertEquals(score + 20, GameCanvas.score);
        // The body stays a while before its slot returns to type 0.
        Phone.waitFor("the body gone", () -> Phone.objectTypes()[DORMANT] == 0);
        // the patrol notices the player on screen and comes for it
        Phone.crawlThroughTunnel();
        Phone.walkTo(584);
        // From x 584 the patrol sets alert and leaves its limits, going below x 660.
        Phone.waitFor("notice", () -> alert[PATROL] > 0);
        Phone.waitFor("the chase", () -> x[PATROL] < 660);
    }
}
