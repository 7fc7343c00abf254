import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Starts the game in MicroEmulator's Headless mode inside the test JVM and drives it with the
 * default device's keys. Keys go through the display's own event queue, so a press never lands in
 * the middle of a frame.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SELECT = -6;
    static final int BACK = -7;
    static final int KEY_1 = '1';
    static final int KEY_2 = '2';
    static final int KEY_3 = '3';

    /** Colours of the placeholder pictures and font strips that the resource generator writes. */
    static final int LOGO = 0xf8e0a0;
    static final int MENU_BACKGROUND = 0xfff8e8;
    static final int TEXT = 0x202020;
    static final int SELECTED_TEXT = 0xc00000;
    static final int ICON = 0x604020;
    static final int WHITE = 0xffffff;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the title screen, which takes keys. */
    static Egg start() {
        // The descriptor gives the MIDlet its attributes, MIDlet-Version among them.
        String descriptor = Phone.class.getResource("/Egg.jad").getPath();
        // The system class loader lets the test read the MIDlet's static fields directly.
        Headless.main(new String[] {
            "--usesystemclassloader", "--propertiesjad", descriptor, "Egg"});
        // The start is over only when keys are taken; a press before that could be lost.
        waitFor(() -> Egg.canvas != null && Egg.canvas.midlet.running && !Egg.canvas.inputLocked);
        return Egg.canvas.midlet;
    }

    /** Starts the MIDlet, names the first pet "A" at normal speed and waits for the main menu. */
    static Egg startNamed() {
        Egg midlet = start();
        press(FIRE);
        waitFor(() -> Egg.canvas.typedChars != null);
        // FIRE types "A", UP then RIGHT reaches the finish button, FIRE ends the name and the last
        // FIRE takes the first speed.
        press(FIRE, UP, RIGHT, FIRE, FIRE);
        waitFor(() -> onMenuLine(0));
        return midlet;
    }

    /**
     * Starts a named pet, enters Play, hatches the egg at once (its timer slot set to now) and
     * moves every life-event timer far ahead, so only what a test sets fires.
     */
    static Egg startPlaying() {
        Egg midlet = startNamed();
        press(FIRE);
        waitFor(() -> Egg.canvas.gameRunning);
        // Slot 259 is the clock; setting the egg timer to it hatches the egg now.
        midlet.state[258] = midlet.state[259];
        waitFor(() -> midlet.stage == 1 && midlet.screenId == 0);
        calm(midlet);
        return midlet;
    }

    /** Moves every life-event timer slot far ahead. */
    static void calm(Egg midlet) {
        for (int slot : new int[] {234, 236, 247, 249, 250, 254, 255, 258, 273, 274, 275, 277}) {
            // 1 << 30 is 1073741824, far past any clock value a test reaches.
            midlet.state[slot] = 1 << 30;
        }
    }

    /** True on a menu under the logo (main, options, language) with the given line selected. */
    static boolean onMenuLine(int line) {
        return pixel(5, 20) == LOGO && pixel(45, 40 + 17 * line) == SELECTED_TEXT;
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Read before queueing, so the press goes to the canvas current now even if Egg.canvas
            // is replaced before it runs.
            GameScreen canvas = Egg.canvas;
            Egg.display.callSerially(() -> {
                canvas.keyPressed(key);
                canvas.keyReleased(key);
            });
            // 300 ms lets each key take effect before the next one.
            sleep(300);
        }
    }

    /** The colour of one pixel of the phone's screen as last painted. */
    static int pixel(int x, int y) {
        int[] colour = new int[1];
        CountDownLatch read = new CountDownLatch(1);
        Egg.display.callSerially(() -> {
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice()
                    .getDeviceDisplay().getDisplayImage()).getImage();
            // The alpha byte is dropped so results compare with the 0xRRGGBB constants.
            colour[0] = screen.getRGB(x, y) & 0xffffff;
            read.countDown();
        });
        try {
            // Fails after five seconds rather than hang when the display thread is stuck.
            if (!read.await(5, TimeUnit.SECONDS)) {
                fail("the screen could not be read");
            }
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
        return colour[0];
    }

    static void waitFor(BooleanSupplier condition) {
        // After 30 seconds the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("the game did not get there in time");
            }
            sleep(50);
        }
        // a few frames to settle: a key pressed while a screen is still being set up is dropped
        sleep(250);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
