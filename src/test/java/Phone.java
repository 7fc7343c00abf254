import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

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

    private Phone() {
    }

    /** Starts the MIDlet and waits for the title screen, which takes keys. */
    static Egg start() {
        Headless.main(new String[] {"--usesystemclassloader", "Egg"});
        waitFor(() -> Egg.canvas != null && Egg.canvas.midlet.running && !Egg.canvas.inputLocked);
        return Egg.canvas.midlet;
    }

    static void press(int... keys) {
        for (int key : keys) {
            GameScreen canvas = Egg.canvas;
            Egg.display.callSerially(() -> {
                canvas.keyPressed(key);
                canvas.keyReleased(key);
            });
            sleep(300);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("the game did not get there in time");
            }
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
