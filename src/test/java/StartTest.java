/*
 * Checks how a start picks the language. An "en" locale opens the picker in state 77, while "es"
 * and "pt" go straight to state 0. The choice is read back from the first int of record 1 of
 * "SKartLang", where "es" saves 1 and "pt" saves 0.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    static int savedLanguage() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(Phone.record("SKartLang", 1))).readInt();
    }

    @Test
    public void firstStartPicksLanguageThenLoadsToTitle() throws Exception {
        Phone.start("en");
        // Picking the second entry saves 1. Loading then passes through state 50 before the title,
        // state 1.
        Phone.frames(1);
        assertEquals(77, Phone.state());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.CONFIRM);
        assertEquals(1, savedLanguage());
        assertEquals(0, Phone.state());
        Phone.waitState(50, 20000);
        Phone.waitState(1, 20000);
    }

    @Test
    public void spanishOrPortuguesePhoneSkipsThePicker() throws Exception {
        Phone.start("es");
        assertEquals(0, Phone.state());
        assertEquals(1, savedLanguage());
        Phone.start("pt");
        assertEquals(0, Phone.state());
        assertEquals(0, savedLanguage());
    }

    @Test
    public void laterStartUsesSavedSettings() throws Exception {
        Phone.start("en");
        // Picking the first entry saves 0, and a later start skips the picker even with the "en"
        // locale.
        Phone.press(Phone.CONFIRM);
        Phone.waitState(1, 20000);
        Phone.quit();
        Phone.restart();
        assertEquals(0, Phone.state());
        assertEquals(0, savedLanguage());
    }

    @Test
    public void backOnThePickerEndsTheGame() {
        Phone.start("en");
        // keyPressed is used alone, because press would read frameTime from the launcher once the
        // game ends.
        Phone.display().keyPressed(Phone.BACK);
        Phone.waitFor(() -> Phone.current() instanceof List, 10000);
    }
}
