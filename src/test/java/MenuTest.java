/*
 * Drives the game's title menu through Phone, pressing keys a frame at a time, then comparing
 * screen rows or reading the canvas's state field and its record stores. Best times live in record
 * 1 of "sonickart" as five ints, one per course, where 800 means no time. Settings live in record
 * 1 of "SKartLang" as a language int followed by a sound-off boolean. Each test first calls
 * title() or RaceTest.startRace(), because the later Phone calls read the running canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class MenuTest {
    /**
     * A Spanish locale skips the language picker, so waiting up to 20 seconds for state 1 lands on
     * the menu that the keys here act on.
     */
    private static void title() {
        Phone.start("es");
        Phone.waitState(1, 20000);
    }

    /**
     * Writes each time as a 4-byte big-endian int, so five times make the 20-byte record the game
     * reads.
     */
    private static byte[] times(int... best) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int t : best) {
            out.writeInt(t);
        }
        return bytes.toByteArray();
    }

    /**
     * Skips the language int and returns the boolean written after it.
     */
    private static boolean soundOffSaved() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("SKartLang", 1)));
        in.readInt();
        return in.readBoolean();
    }

    @Test
    public void leftAndRightStepThroughFiveCoursesShowingEachBestTime() throws Exception {
        title();
        // The record is replaced between quit and restart, so the title drawn after restart is
        // built from these times. Only the second course has one, 123.
        Phone.quit();
        Phone.setRecord("sonickart", 1, times(800, 123, 800, 800, 800));
        Phone.restart();
        Phone.waitState(1, 20000);
        // the course name is drawn at y 240, the best time at y 288
        BufferedImage first = Phone.screen();
        Phone.press(Phone.LEFT);
        BufferedImage second = Phone.screen();
        // One LEFT changes both the name rows and the time rows, so LEFT moves from course 1 to
        // course 2, the only course holding a time.
        assertFalse(Phone.sameRows(first, second, 225, 245));
        assertFalse(Phone.sameRows(first, second, 275, 292));
        Phone.press(Phone.LEFT);
        BufferedImage third = Phone.screen();
        assertFalse(Phone.sameRows(first, third, 225, 245));
        // Course 3 also holds 800, so its time rows match course 1's while its name differs.
        assertTrue(Phone.sameRows(first, third, 275, 292));
        for (int n = 0; n < 3; n++) {
            Phone.press(Phone.LEFT);
        }
        // Five LEFT presses in total wrap round to course 1, leaving every one of the 320 rows as
        // it was at first.
        assertTrue(Phone.sameRows(first, Phone.screen(), 0, 320));
        Phone.press(Phone.RIGHT);
        BufferedImage fifth = Phone.screen();
        Phone.press(Phone.LEFT);
        // RIGHT from course 1 wraps the other way to course 5, and LEFT from there returns to
        // course 1.
        assertFalse(Phone.sameRows(first, fifth, 225, 245));
        assertTrue(Phone.sameRows(first, Phone.screen(), 0, 320));
    }

    @Test
    public void optionsSoundAndLanguageRowsAreKeptAfterRestart() throws Exception {
        title();
        BufferedImage spanishTitle = Phone.screen();
        // CONFIRM then DOWN reach the sound row, and the first capture is taken with sound still
        // on.
        Phone.press(Phone.CONFIRM);
        Phone.press(Phone.DOWN);
        BufferedImage soundOn = Phone.screen();
        Phone.press(Phone.CONFIRM);
        BufferedImage soundOff = Phone.screen();
        assertFalse(Phone.sameRows(soundOn, soundOff, 0, 320));
        // DOWN and CONFIRM change the language row, and UP returns to the sound row so that screen
        // can be matched after restart.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.CONFIRM);
        Phone.press(Phone.UP);
        BufferedImage portuguese = Phone.screen();
        assertFalse(Phone.sameRows(soundOff, portuguese, 0, 320));
        Phone.press(Phone.BACK);
        Phone.quit();
        // Quitting stores sound off and language 0, the value StartTest sees saved for a "pt"
        // locale.
        assertTrue(soundOffSaved());
        assertEquals(0, StartTest.savedLanguage());
        Phone.restart();
        Phone.waitState(1, 20000);
        // A title that differs from the Spanish one shows the language was read back. The same
        // path then gives a screen identical to the one before quitting.
        assertFalse(Phone.sameRows(spanishTitle, Phone.screen(), 0, 320));
        Phone.press(Phone.CONFIRM);
        Phone.press(Phone.DOWN);
        assertTrue(Phone.sameRows(portuguese, Phone.screen(), 0, 320));
    }

    @Test
    public void howToPlayAndAboutOpenTextScreensAndBackReturnsToTheirRow() {
        title();
        Phone.press(Phone.CONFIRM);
        // Two DOWN presses here and one in the loop put the cursor on row 3, then on row 4 in the
        // next pass.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        for (int row = 3; row <= 4; row++) {
            Phone.press(Phone.DOWN);
            BufferedImage menu = Phone.screen();
            Phone.press(Phone.CONFIRM);
            // Row 3 opens state 78 and row 4 opens state 79. BACK must return to state 1 with the
            // cursor still on that row, giving a pixel-identical menu.
            assertEquals(75 + row, Phone.state());
            assertFalse(Phone.sameRows(menu, Phone.screen(), 0, 320));
            Phone.press(Phone.BACK);
            assertEquals(1, Phone.state());
            assertTrue(Phone.sameRows(menu, Phone.screen(), 0, 320));
        }
        assertTrue(((String) Phone.get("aboutText")).contains("1.0.0"));
    }

    @Test
    public void hashAsksBeforeResettingBestTimes() throws Exception {
        title();
        byte[] kept = times(10, 20, 30, 40, 50);
        Phone.setRecord("sonickart", 1, kept);
        // HASH opens state 80. BACK there restores state 1 and leaves the stored times unchanged
        // byte for byte.
        Phone.press(Phone.HASH);
        assertEquals(80, Phone.state());
        Phone.press(Phone.BACK);
        assertEquals(1, Phone.state());
        assertArrayEquals(kept, Phone.record("sonickart", 1));
        Phone.press(Phone.HASH);
        // Confirming rewrites every course time to 800.
        Phone.press(Phone.CONFIRM);
        assertEquals(1, Phone.state());
        assertArrayEquals(times(800, 800, 800, 800, 800), Phone.record("sonickart", 1));
    }

    @Test
    public void backAsksBeforeExitAndConfirmSavesSettingsAndEndsTheGame() throws Exception {
        RaceTest.startRace();
        // CONFIRM pauses the race, '6' picks sound off, and BACK leaves for the title menu.
        Phone.press(Phone.CONFIRM);
        Phone.press('6');
        Phone.press(Phone.BACK);
        assertEquals(1, Phone.state());
        Phone.press(Phone.BACK);
        assertTrue(Phone.get("exitDialog") == Boolean.TRUE);
        // A second BACK while the exit question is up closes it, and the title keeps running.
        // Phone.quit then answers the question with CONFIRM, which saves the sound-off setting.
        Phone.press(Phone.BACK);
        assertTrue(Phone.get("exitDialog") == Boolean.FALSE);
        Phone.frames(3);
        assertEquals(1, Phone.state());
        Phone.quit();
        assertTrue(soundOffSaved());
    }
}
