import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StartTest {

    @Test
    public void aKeyOnTheTitleOpensTheNameEntryOnAFirstStart() {
        Phone.start();
        assertNull(Egg.canvas.typedChars);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Egg.canvas.typedChars != null);
        assertNotNull(GameCanvas.labels);
    }
}
