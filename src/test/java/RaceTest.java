/*
 * Plays races in the headless host and checks state numbers, the car array and pixels. The car
 * array holds x and y in fixed point with 8 fraction bits, a heading in half-degrees (720 make a
 * full turn), and a fourth entry that turns positive on a bounce. steerTo turns these into a key
 * held across frames. The static field held records which key is down, so a key is pressed or
 * released only when the choice changes. driveThrough and the timed-lap test call steerTo once per
 * frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.sound.midi.MidiSystem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class RaceTest {
    /** Title menu of a started game, then time trial in the course view on the course reached by the keys. */
    static void startRace(int... courseKeys) {
        // A test that ended while steering leaves its key recorded here from the previous game, so
        // it is cleared first.
        held = 0;
        Phone.start("es");
        Phone.waitState(1, 20000);
        for (int key : courseKeys) {
            Phone.press(key);
        }
        // Three CONFIRMs step from the title menu into the race, state 2.
        Phone.press(Phone.CONFIRM);
        Phone.press(Phone.CONFIRM);
        Phone.press(Phone.CONFIRM);
        assertEquals(2, Phone.state());
    }

    private static int[] car() {
        // Cloned so a snapshot keeps its values while the game goes on updating the live array.
        return ((int[]) Phone.get("car")).clone();
    }

    private static int tile() {
        return (Integer) Phone.get("tileIndex");
    }

    private static int held;

    /** Holds left or right, or neither, to turn the car toward the centre of the tile. */
    private static void steerTo(int tile) {
        int[] car = car();
        // Tiles are 240 units square, 8 to a row, and offset by two tiles. Tile 14 is column 6,
        // row 1, so its centre is (1920, 720).
        double dx = (tile % 8 + 2) * 240 - (car[0] >> 8), dy = (tile / 8 + 2) * 240 - (car[1] >> 8);
        // atan2(dx, dy) gives the bearing measured from the +y axis. Doubled into half-degrees,
        // minus the heading, then shifted by 1080 before the modulo, it falls in -360..359. From
        // (1920, 1200) at heading 360 toward tile 14: dx 0, dy -480, bearing 180°, so (360 - 360 +
        // 1080) % 720 - 360 = 0 and no key is held.
        int turn = ((int) Math.round(Math.toDegrees(Math.atan2(dx, dy)) * 2) - car[2] + 1080) % 720 - 360;
        // A dead band of 20 half-degrees (10 degrees) stops the car weaving. A positive error uses
        // LEFT, which raises the heading, as the wall test shows.
        int key = turn > 20 ? Phone.LEFT : turn < -20 ? Phone.RIGHT : 0;
        if (key != held) {
            if (key == 0) {
                Phone.display().keyReleased(held);
            } else {
                Phone.display().keyPressed(key);
            }
            held = key;
        }
        Phone.frames(1);
    }

    /** Drives through the tiles in order, each reached within 300 frames. */
    private static void driveThrough(int... tiles) {
        // Each step is one steerTo call and one frame, so 300 steps bound the time spent reaching
        // each tile.
        for (int t : tiles) {
            for (int n = 0; tile() != t; n++) {
                assertTrue("stuck before tile " + t, n < 300);
                steerTo(t);
            }
        }
    }

    @Test
    public void timeTrialWarmUpLapThenTimedLapSavesBestTime() throws Exception {
        startRace();
        int[] route = ((int[][]) Phone.get("courseRoutes"))[0];
        // lapProgress[lap] modulo the route length is the next route entry to reach. Once the car
        // is on that tile it aims at the following one, so it keeps moving instead of circling the
        // centre. The loop ends when the race leaves state 2, within 2500 frames.
        for (int n = 0; Phone.state() == 2; n++) {
            assertTrue(n < 2500);
            int lap = (Integer) Phone.get("lap");
            int p = ((int[]) Phone.get("lapProgress"))[lap] % route.length;
            steerTo(tile() == route[p] ? route[(p + 1) % route.length] : route[p]);
        }
        assertEquals(4, Phone.state());
        // The race ends in state 4 with course 1's best under the 800 that means no time, while
        // course 2 still holds 800.
        DataInputStream times = new DataInputStream(new ByteArrayInputStream(Phone.record("sonickart", 1)));
        int best = times.readInt();
        assertTrue("best " + best, best > 0 && best < 800);
        assertEquals(800, times.readInt());
        // the title menu shows course 1's time, where course 2 shows none
        Phone.press(Phone.CONFIRM);
        assertEquals(1, Phone.state());
        BufferedImage timed = Phone.screen();
        Phone.press(Phone.LEFT);
        assertFalse(Phone.sameRows(timed, Phone.screen(), 275, 292));
    }

    @Test
    public void wallStopsTheCarThenItSlidesAlongThenBounces() {
        startRace();
        // course 1 starts facing south down the east column; the outer wall begins at y 1800
        Phone.frames(60);
        // After 60 frames the car is against the wall, so its y stays put, within 100 units short
        // of it.
        int[] stopped = car();
        Phone.frames(5);
        assertEquals(stopped[1], car()[1]);
        assertTrue(stopped[1] >> 8 < 1800 && stopped[1] >> 8 > 1700);
        // Holding LEFT until the heading reaches 90 half-degrees (45 degrees) angles the car
        // against the wall. It then keeps its y and gains x, so it slides along.
        Phone.display().keyPressed(Phone.LEFT);
        Phone.waitFor(() -> car()[2] >= 90, 2000);
        Phone.display().keyReleased(Phone.LEFT);
        Phone.frames(3);
        int[] sliding = car();
        Phone.frames(2);
        assertEquals(sliding[1], car()[1]);
        assertTrue(car()[0] > sliding[0]);
        boolean bounced = false;
        for (int n = 0; n < 100 && !bounced; n++) {
            Phone.frames(1);
            bounced = car()[3] > 0;
        }
        assertTrue(bounced);
    }

    @Test
    public void skippedRouteTileStallsTheLap() {
        // course 2 starts in tile 5; its route runs 6, 6, 7, 15, 14, 13, 12: cutting from 6 to 14 skips 7 and 15
        startRace(Phone.LEFT);
        driveThrough(6, 14, 13, 12);
        // Progress stays at 1, since reaching 14, 13 and 12 does not count once 7 and 15 were
        // skipped.
        assertEquals(1, ((int[]) Phone.get("lapProgress"))[0]);
    }

    /** Which of the pause box's ON (left, -1) and OFF (right, 1) is drawn highlighted. */
    private static int highlightedSound() {
        BufferedImage screen = Phone.screen();
        int side = 0;
        // The band 160..204 holds the ON and OFF labels. The last pixel of that exact red decides
        // the side, and 0 means none was found.
        for (int y = 160; y < 205; y++) {
            for (int x = 0; x < 240; x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFF2020) {
                    side = x < 120 ? -1 : 1;
                }
            }
        }
        return side;
    }

    @Test
    public void leftSoftKeyPausesWithSoundOnOffThenConfirmResumesAndBackLeaves() {
        startRace();
        Phone.frames(10);
        // CONFIRM during the race gives state 5 with ON highlighted. '6' and '4' move the
        // highlight right and left.
        Phone.press(Phone.CONFIRM);
        assertEquals(5, Phone.state());
        assertEquals(-1, highlightedSound());
        Phone.press('6');
        assertEquals(1, highlightedSound());
        Phone.press('4');
        assertEquals(-1, highlightedSound());
        // While paused, y stays fixed over 5 frames. After CONFIRM the race returns to state 2 and
        // y moves again within 3 frames.
        int[] paused = car();
        Phone.frames(5);
        assertEquals(paused[1], car()[1]);
        Phone.press(Phone.CONFIRM);
        assertEquals(2, Phone.state());
        Phone.frames(3);
        assertTrue(car()[1] != paused[1]);
        Phone.press(Phone.CONFIRM);
        Phone.press(Phone.BACK);
        assertEquals(1, Phone.state());
    }

    @Test
    public void hostHidingTheCanvasPausesTheRaceAndKeepsSoundOff() {
        startRace();
        Phone.press(Phone.CONFIRM);
        Phone.press('6');
        Phone.press(Phone.CONFIRM);
        assertEquals(2, Phone.state());
        Displayable game = Phone.current();
        // Showing another screen and then the game again makes the host hide the canvas. The race
        // comes back paused with OFF still highlighted.
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor(() -> Phone.current() instanceof Form, 3000);
        Phone.display().setCurrent(game);
        Phone.waitFor(() -> Phone.current() == game, 3000);
        assertEquals(5, Phone.state());
        assertEquals(1, highlightedSound());
    }

    @Test
    public void landscapeScreenShowsTheNoticeAndPausesTheRace() {
        startRace();
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 320, 240));
        // Switching the display to 320 by 240 and sending sizeChanged makes the game set
        // wideScreen and pause. Black pixels at two points show the notice screen.
        Phone.display().sizeChanged();
        assertTrue(Phone.get("wideScreen") == Boolean.TRUE);
        assertEquals(5, Phone.state());
        BufferedImage screen = Phone.screen();
        assertEquals(0, screen.getRGB(5, 5) & 0xFFFFFF);
        assertEquals(0, screen.getRGB(200, 200) & 0xFFFFFF);
    }

    @Test
    public void resumeCallReturnsToTheTitleMenu() throws Exception {
        startRace();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // resume is called by reflection, because the MIDlet class comes from the emulator's own
        // class loader.
        midlet.getClass().getMethod("resume").invoke(midlet);
        Phone.frames(2);
        assertEquals(1, Phone.state());
    }

    @Test
    public void musicTracksAreMidiAndSoundWithoutAudioLeavesTheRaceRunning() throws Exception {
        startRace();
        // The class is looked up through the game's loader without initialising it, only to reach
        // the jar's MIDI resources. Each track must parse into a sequence with at least one track.
        Class<?> player = Class.forName("MidiPlayer", false, Phone.current().getClass().getClassLoader());
        for (String track : new String[] { "bgm1_full_wo_intro", "se01", "se02", "se03", "jingle1", "intro_long", "se04" }) {
            try (InputStream in = player.getResourceAsStream("/" + track + ".mid")) {
                assertTrue(track, MidiSystem.getSequence(in).getTracks().length > 0);
            }
        }
        int[] start = car();
        // The race must still be in state 2 and moving after 10 frames.
        Phone.frames(10);
        assertEquals(2, Phone.state());
        assertTrue(car()[1] > start[1]);
    }
}
