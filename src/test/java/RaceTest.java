import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class RaceTest {
    /** Title menu of a started game, then time trial in the course view on the course reached by the keys. */
    private static void startRace(int... courseKeys) {
        Phone.start("es");
        Phone.waitState(1, 9000);
        for (int key : courseKeys) {
            Phone.press(key);
        }
        Phone.press(Phone.CONFIRM);
        Phone.press(Phone.CONFIRM);
        Phone.press(Phone.CONFIRM);
        assertEquals(2, Phone.state());
    }

    private static int[] car() {
        return ((int[]) Phone.get("car")).clone();
    }

    private static int tile() {
        int[] car = car();
        return (((car[1] >> 8) - 120) / 240 - 1) * 8 + ((car[0] >> 8) - 120) / 240 - 1;
    }

    private static int held;

    /** Holds left or right, or neither, to turn the car toward the centre of the tile. */
    private static void steerTo(int tile) {
        int[] car = car();
        double dx = (tile % 8 + 2) * 240 - (car[0] >> 8), dy = (tile / 8 + 2) * 240 - (car[1] >> 8);
        int turn = ((int) Math.round(Math.toDegrees(Math.atan2(dx, dy)) * 2) - car[2] + 1080) % 720 - 360;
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

    /** Drives through the tiles in order, each reached within the frames given. */
    private static void driveThrough(int... tiles) {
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
        for (int n = 0; Phone.state() == 2; n++) {
            assertTrue(n < 2500);
            int lap = (Integer) Phone.get("lap");
            int p = ((int[]) Phone.get("lapProgress"))[lap] % route.length;
            steerTo(tile() == route[p] ? route[(p + 1) % route.length] : route[p]);
        }
        assertEquals(4, Phone.state());
        DataInputStream times = new DataInputStream(new ByteArrayInputStream(Phone.record("sonickart", 1)));
        int best = times.readInt();
        assertTrue("best " + best, best > 0 && best < 800);
        assertEquals(800, times.readInt());
    }

    @Test
    public void wallStopsTheCarThenItSlidesAlongThenBounces() {
        startRace();
        // course 1 starts facing south down the east column; the outer wall begins at y 1800
        Phone.frames(60);
        int[] stopped = car();
        Phone.frames(5);
        assertEquals(stopped[1], car()[1]);
        assertTrue(stopped[1] >> 8 < 1800 && stopped[1] >> 8 > 1700);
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
        assertEquals(1, ((int[]) Phone.get("lapProgress"))[0]);
    }
}
