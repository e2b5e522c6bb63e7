import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartPicksLanguageThenLoadsToTitle() throws Exception {
        Phone.start("en");
        Phone.frames(1);
        assertEquals(77, Phone.state());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.CONFIRM);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("SKartLang", 1)));
        assertEquals(1, saved.readInt());
        assertEquals(0, Phone.state());
        Phone.waitState(50, 6000);
        Phone.waitState(1, 6000);
    }
}
