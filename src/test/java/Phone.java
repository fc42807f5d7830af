import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Starts the MIDlet as the phone host does, in MicroEmulator's Headless host, and drives the
 * canvas through its key methods while the game's own repaint thread paints it.
 */
final class Phone {
    static final int LEFT_SOFT = -1000;
    static final int RIGHT_SOFT = -1001;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void start() {
        Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--device", "org/microemu/device/large/device.xml", "App"}));
        host.setDaemon(true);
        host.start();
        waitFor("the main menu", () -> GameCanvas.screenState == 113);
    }

    static void waitFor(String what, BooleanSupplier condition) {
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
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    /** One press and release, as a quick tap on the phone's keypad. */
    static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        sleep(80);
        GameCanvas.instance.keyReleased(key);
        sleep(40);
    }

    static void press(char digit) {
        press((int) digit);
    }

    /** Holds a key for about millis, with repeat events as the phone sends them. */
    static void hold(int key, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            GameCanvas.instance.keyRepeated(key);
            sleep(50);
        }
        GameCanvas.instance.keyReleased(key);
    }

    /** Goes to a screen and waits until it is the current one and has been painted. */
    static void await(int screen) {
        waitFor("screen " + screen, () -> GameCanvas.screenState == screen && GameCanvas.nextScreen == 0);
        sleep(120);
    }

    /** The colour of a pixel of the phone's display, as last painted. */
    static int pixel(int x, int y) {
        MutableImage display = (MutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return display.getData()[y * display.getWidth() + x] & 0xffffff;
    }

    /** A private static field of the canvas, read for the test's checks. */
    static Object field(String name) {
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

    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
}
