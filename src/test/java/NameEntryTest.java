import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NameEntryTest {

    @Test
    public void aNamedPetStartsAfterTheSpeedChoice() {
        Egg midlet = Phone.start();
        assertNull(Egg.canvas.typedChars);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Egg.canvas.typedChars != null);
        // the finish button with no letter is refused with the error sound
        Phone.press(Phone.UP, Phone.RIGHT);
        SoundPlayer.stop();
        Phone.press(Phone.FIRE);
        assertEquals(12, SoundPlayer.currentIndex);
        assertEquals(27, Egg.canvas.cursorIndex);
        // six presses on G give five letters, delete takes the last one off
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // The sixth G is not taken: five letters at most.
        assertEquals(5, Egg.canvas.cursorX);
        Phone.press(Phone.UP, Phone.LEFT, Phone.FIRE);
        assertEquals(4, Egg.canvas.cursorX);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        // Four Gs are left after the delete.
        assertEquals("GGGG", midlet.readName(230));
        assertEquals(300, midlet.state[258]);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, Egg.canvas.level);
        // The logo colour at (5, 20) shows a menu under the logo is up.
        Phone.waitFor(() -> Phone.pixel(5, 20) == 0xf8e0a0);
    }
}
