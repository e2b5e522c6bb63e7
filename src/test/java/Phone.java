import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts target/kart.jar in MicroEmulator's headless host (RMS in memory, its own MIDlet class
 * loader) and presses keys on the current canvas as the host delivers them.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -6, BACK = -7, HASH = 35;

    private static volatile BufferedImage shown;

    private Phone() {
    }

    static void start(String locale) {
        Locale.setDefault(new Locale(locale));
        Headless.main(new String[] { "--quiet", "--resizableDevice", "240", "320", "target/kart.jar" });
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
            BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(((J2SEMutableImage) image).getImage(), 0, 0, null);
            shown = copy;
        });
        waitForGame();
    }

    private static void waitForGame() {
        waitFor(() -> current() != null && current().getClass().getName().equals("KartCanvas"), 10000);
    }

    /** Ends the game from the title menu: back, then confirm on the exit question. */
    static void quit() {
        press(BACK);
        display().keyPressed(CONFIRM);
        waitFor(() -> current() instanceof List, 10000);
    }

    /** Starts the game again from the host's launcher, as a player does; the record stores stay. */
    static void restart() {
        DisplayAccess launcher = display();
        launcher.keyPressed(FIRE);
        launcher.keyReleased(FIRE);
        waitForGame();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** What the host shows, or null while it switches between the game and its launcher. */
    static Displayable current() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
        return display == null ? null : display.getCurrent();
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

    /** The screen as the game last painted it. */
    static BufferedImage screen() {
        frames(2);
        return shown;
    }

    static boolean sameRows(BufferedImage a, BufferedImage b, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 240; x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void setRecord(String store, int id, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            rs.setRecord(id, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }
}
