import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The events of a pet's life, each fired by setting its timer slot to now. */
public class LifeEventsTest {

    @Test
    public void callsDroppingsSicknessNightsAndDeath() {
        Egg midlet = Phone.startPlaying();
        // hunger and happiness fall to 0 and open their calls
        SoundPlayer.stop();
        midlet.state[238] = 1;
        midlet.state[254] = midlet.state[259];
        // state[272] counts the open calls: 1 after hunger, 2 after happiness.
        Phone.waitFor(() -> midlet.state[272] == 1);
        assertEquals(0, midlet.state[238]);
        assertEquals(3, SoundPlayer.currentIndex);
        Phone.waitFor(() -> Phone.pixel(110, 130) == Phone.ICON);
        midlet.state[237] = 1;
        midlet.state[255] = midlet.state[259];
        Phone.waitFor(() -> midlet.state[272] == 2);
        assertEquals(0, midlet.state[237]);
        Phone.calm(midlet);

        midlet.state[235] = 0;
        midlet.state[236] = midlet.state[259];
        Phone.waitFor(() -> midlet.screenId == 10);
        Phone.waitFor(() -> midlet.state[235] == 1 && midlet.screenId == 0);
        Phone.calm(midlet);

        midlet.state[250] = midlet.state[259];
        // Firing slot 250 sets 251 and shows screen 11. Clearing 251 afterwards lets the next
        // check start from 0.
        Phone.waitFor(() -> midlet.state[251] == 1 && midlet.screenId == 11);
        midlet.state[251] = 0;
        Phone.calm(midlet);
        // with ten droppings, the sickness roll at its deadline always makes the pet sick
        midlet.state[235] = 10;
        midlet.state[247] = midlet.state[259] + 3;
        Phone.waitFor(() -> midlet.state[251] == 1);
        midlet.state[235] = 0;
        midlet.state[251] = 0;
        Phone.calm(midlet);

        // bedtime: the night counts from 0, a light left on costs one happiness, and the
        // morning makes the pet a day older
        int day = midlet.state[233];
        // Happiness starts at 3, so the cost of the light shows as 2.
        midlet.state[237] = 3;
        midlet.state[234] = midlet.state[259];
        Phone.waitFor(() -> midlet.state[257] == 1 && midlet.screenId == 9);
        assertTrue(midlet.state[259] < 100);
        // Leaves the light on.
        midlet.state[271] = 1;
        Phone.waitFor(() -> midlet.state[237] == 2);
        midlet.state[234] = 0;
        Phone.waitFor(() -> midlet.state[257] == 0);
        assertEquals(day + 1, midlet.state[233]);
        // with skip nights on, the pet wakes at once
        midlet.setSkipNights(true);
        midlet.state[234] = midlet.state[259];
        Phone.waitFor(() -> midlet.state[233] == day + 2);
        assertEquals(0, midlet.state[257]);
        midlet.setSkipNights(false);
        Phone.calm(midlet);

        // twelve alerts: the pet fails, dies and is written to the records
        midlet.state[253] = 11;
        midlet.state[250] = midlet.state[259];
        Phone.waitFor(() -> midlet.state[256] == 1);
        // Keeps hunger at 0 and fires slot 249 until the pet reaches stage 12.
        while (midlet.stage != 12) {
            midlet.state[238] = 0;
            midlet.state[249] = midlet.state[259];
            Phone.sleep(200);
        }
        assertEquals(1, midlet.state[1]);
        assertEquals(1, midlet.state[3]);
        assertEquals("A", midlet.readName(6));
        Phone.press(Phone.BACK, Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> Phone.onMenuLine(0));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(Phone.WHITE, Phone.pixel(10, 10));
    }
}
