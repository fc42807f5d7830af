/*
 * Launches the game MIDlet in MicroEmulator's Headless host and gives the tests helpers to press
 * keys, wait and look. start runs the host on a daemon thread with the system class loader, so the
 * GameCanvas statics read here are the running game's own. It also gives the host an in-memory
 * record store. Keys go straight to GameCanvas.instance's handlers from the test thread while the
 * game paints on its own. Every wait is waitFor, which polls a condition every 10 ms for at most
 * 30 s; await, land and walkTo build on it. Reads use public statics, reflection on private
 * statics, and the device's display image.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet as the phone host does, in MicroEmulator's Headless host, and drives the
 * canvas through its key methods while the game's own repaint thread paints it.
 */
final class Phone {
    /**
     * Raw key codes the canvas takes as the soft keys; unlike directions they are passed as is,
     * not through action.
     */
    static final int LEFT_SOFT = -1000;
    static final int RIGHT_SOFT = -1001;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void start() {
        // "system" class loading makes the MIDlet share this test's classes, and the "memory"
        // store starts with no records.
        Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--device", "org/microemu/device/large/device.xml", "App"}));
        host.setDaemon(true);
        host.start();
        waitFor("the main menu", () -> GameCanvas.screenState == 113);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // On timeout fail throws an AssertionError out of the loop, naming the wait and the
        // screenState at that moment.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + " (screen " + GameCanvas.screenState + ")");
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key code of a MIDP game action (Canvas.LEFT, ...). */
    static int action(int gameAction) {
        // The canvas's own mapping is used, so codes match whatever the emulated device gives each
        // game action.
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    /** One press and release, as a quick tap on the phone's keypad. */
    static void press(int key) {
        // No repeat event is sent, so the game sees one press; a tap takes about 120 ms, well
        // under the second RecordTest waits to end a multi-tap letter.
        GameCanvas.instance.keyPressed(key);
        sleep(80);
        GameCanvas.instance.keyReleased(key);
        sleep(40);
    }

    static void press(char digit) {
        // A digit's char code is its MIDP numeric key code: '2' is 50, KEY_NUM2.
        press((int) digit);
    }

    /** Holds a key for about millis, with repeat events as the phone sends them. */
    static void hold(int key, long millis) {
        // No keyPressed is sent here, so jump and the beam test send it first; repeats come every
        // 50 ms, about 14 in 700 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            GameCanvas.instance.keyRepeated(key);
            sleep(50);
        }
        GameCanvas.instance.keyReleased(key);
    }

    /** Waits until screen is the current one, with no change pending, and has been painted. */
    static void await(int screen) {
        // nextScreen 0 rules out a change still queued; the further 120 ms leaves time for the
        // paint.
        waitFor("screen " + screen, () -> GameCanvas.screenState == screen && GameCanvas.nextScreen == 0);
        sleep(120);
    }

    /** The colour of a pixel of the canvas, as last painted; the device shows it 27 px down. */
    static int pixel(int x, int y) {
        J2SEMutableImage display = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Alpha is masked off so colours compare as 0xRRGGBB; pixel(237, 25) reads image row 52.
        return ((BufferedImage) display.getImage()).getRGB(x, y + 27) & 0xffffff;
    }

    /**
     * The leftmost and rightmost columns of light (text) pixels in rows top..top+12, between
     * columns left and right.
     */
    static int[] ink(int top, int left, int right) {
        // MAX_VALUE and -1 come back unchanged when nothing is light, which fails every assertText
        // condition.
        int[] span = {Integer.MAX_VALUE, -1};
        for (int y = top; y < top + 13; ++y) {
            for (int x = left; x < right; ++x) {
                int color = pixel(x, y);
                // Light means all three channels above 0xb0: 0xc0c0c0 counts, HelpTest's 0xa0a0a0
                // does not.
                if ((color >> 16 & 0xff) > 0xb0 && (color >> 8 & 0xff) > 0xb0 && (color & 0xff) > 0xb0) {
                    span[0] = Math.min(span[0], x);
                    span[1] = Math.max(span[1], x);
                }
            }
        }
        return span;
    }

    /** Asserts that text textId is drawn in rows top..top+12 from x, with the game's alignment. */
    static void assertText(int textId, int x, int top, int anchor) {
        int width = (Integer) call("measureText", 0, textId);
        // Anchor 1 centres on x, 2 ends at x, anything else starts at x; a 60 px text centred at
        // 120 starts at 90.
        int left = anchor == 1 ? x - (width >>> 1) : anchor == 2 ? x - width : x;
        // The search reaches 8 px past each side, clamped to columns 0 to 240, so ink spilling out
        // is caught.
        int[] span = ink(top, Math.max(0, left - 8), Math.min(240, left + width + 8));
        // In that example, ink must lie within columns 90 to 149 and span at least 54 of them.
        assertTrue("text " + textId + " drawn from " + left + " to " + (left + width) + ", ink " + span[0] + ".." + span[1],
                span[0] >= left && span[1] < left + width && span[1] - span[0] >= width - 6);
    }

    /** Returns to the main menu, by "<" where paused and ">" where needed. */
    static void toMenu() {
        // A paused screen takes the left soft key to resume; from any other screen one right soft
        // press must then lead to the menu.
        if (GameCanvas.paused) {
            press(LEFT_SOFT);
        }
        if (GameCanvas.screenState != 113) {
            press(RIGHT_SOFT);
        }
        await(113);
    }

    /** Steps right to main menu item and, unless screen is the menu itself, opens it. */
    static void open(int item, int screen) {
        toMenu();
        // More than eight steps means the item is never reached, such as item 0 when the menu
        // skips it.
        for (int i = 0; GameCanvas.selection != item; ++i) {
            assertTrue("menu item " + item + " not reached", i < 8);
            press(action(RIGHT));
        }
        // Screen 113 only selects the item and leaves the fire press to the caller, as PlayTest
        // does to catch the level intro.
        if (screen != 113) {
            press(action(FIRE));
        }
        await(screen);
    }

    /** Starts a new game from the main menu, as a user does, and waits for its first level. */
    static void newGame() {
        open(1, 112);
        // Screen 112 is already current while the intro's pendingAction is set, so that must be 0
        // too.
        waitFor("the level", () -> GameCanvas.screenState == 112 && GameCanvas.pendingAction == 0);
        sleep(200);
    }

    static int playerX() {
        return intField("playerX");
    }

    static int playerY() {
        return intField("playerY");
    }

    static byte[] objectTypes() {
        return (byte[]) field("objectType");
    }

    /** Walks (or crawls, when crouched) to about x, and waits until the player stands still. */
    static void walkTo(int x) {
        int key = action(x > playerX() ? RIGHT : LEFT);
        long lastMove = System.currentTimeMillis();
        int last = playerX();
        // Stops within 2 px of x, or once x has not changed for 1.5 s, so a wall ends the walk
        // instead of a timeout; the direction is never reversed.
        while (Math.abs(playerX() - x) > 2 && System.currentTimeMillis() - lastMove < 1500) {
            GameCanvas.instance.keyRepeated(key);
            sleep(40);
            if (playerX() != last) {
                last = playerX();
                lastMove = System.currentTimeMillis();
            }
        }
        GameCanvas.instance.keyReleased(key);
        land();
    }

    /** Waits until the player is on the ground again. */
    static void land() {
        // playerState 0 is standing and 1 crouching, as crawlThroughTunnel waits for them, so both
        // count.
        waitFor("the player on the ground", () -> GameCanvas.playerState <= 1);
        sleep(150);
    }

    /** A jump with digit key 1 (left), 2 (straight up) or 3 (right), held as a player holds it. */
    static void jump(char key) {
        // Press, 500 ms of repeats, release, then the landing wait, so the caller resumes with the
        // player on the ground.
        GameCanvas.instance.keyPressed(key);
        hold(key, 500);
        land();
    }

    /** Crouches, crawls through the first level's tunnel and stands up again. */
    static void crawlThroughTunnel() {
        walkTo(224);
        press(action(DOWN));
        waitFor("crouching", () -> GameCanvas.playerState == 1);
        walkTo(300);
        press(action(UP));
        waitFor("standing", () -> GameCanvas.playerState == 0);
    }

    /** Holds fire until what it should do is done (a weapon's cooldown allows one shot). */
    static void fireUntil(String what, BooleanSupplier done) {
        GameCanvas.instance.keyPressed(action(FIRE));
        waitFor(what, done);
        GameCanvas.instance.keyReleased(action(FIRE));
    }

    /** Types a digit sequence, as a cheat code is typed in the game. */
    static void type(String digits) {
        for (char digit : digits.toCharArray()) {
            press(digit);
        }
        land();
    }

    /** A private static field of the canvas, read for the test's checks. */
    static Object field(String name) {
        // getDeclaredField finds only fields declared in GameCanvas itself, and get(null) works
        // only on static ones; anything else ends in IllegalStateException.
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int intField(String name) {
        return ((Number) field(name)).intValue();
    }

    /** Runs a private static method of the canvas, as the game itself would at that point. */
    static Object call(String name, Object... args) {
        try {
            // The first method with that name and argument count is taken, and getDeclaredMethods
            // has no set order; invoke unboxes arguments and boxes the result.
            for (Method method : GameCanvas.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            throw new IllegalArgumentException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * MIDP game actions, passed through action to get key codes.
     */
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
}
