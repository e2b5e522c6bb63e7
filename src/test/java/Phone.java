import java.lang.reflect.Field;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts target/kart.jar in MicroEmulator's headless host (RMS in memory, its own MIDlet class
 * loader) and presses keys on the current canvas as the host delivers them.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CONFIRM = -6, BACK = -7, HASH = 35;

    private Phone() {
    }

    static void start(String locale) {
        Locale.setDefault(new Locale(locale));
        Headless.main(new String[] { "--quiet", "--resizableDevice", "240", "320", "target/kart.jar" });
        waitFor(() -> current() != null && current().getClass().getName().equals("KartCanvas"), 5000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** A field of the running canvas, public or not. */
    static Object get(String name) {
        try {
            Field f = current().getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(current());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int state() {
        return (Integer) get("state");
    }

    /** Waits for n more frames of the game loop. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long frame = (Long) get("frameTime");
            waitFor(() -> (Long) get("frameTime") != frame, 3000);
        }
    }

    static void waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the game reaches the given state. */
    static void waitState(int state, long millis) {
        waitFor(() -> state() == state, millis);
    }

    /** Holds the key for two frames, as a player's press lasts, then lets it go. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        frames(2);
        display().keyReleased(keyCode);
        frames(1);
    }

    static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }
}
