import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Hatching and growing in game time, from the egg of a newly named pet. */
public class HatchingTest {

    @Test
    public void theEggHatchesAndThePetGrowsInGameTime() {
        Egg midlet = Phone.startNamed();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Egg.canvas.gameRunning);
        // the new egg counts its 300 game seconds from 0, and nothing is selectable on it
        Phone.press(Phone.KEY_1);
        assertEquals(-1, Egg.canvas.gameValues[21]);
        assertTrue(midlet.state[259] < 300);
        assertEquals(0, midlet.stage);
        // Setting the stage deadline to now hatches the egg on the next tick. The screen passes
        // through 1 before returning to 0.
        midlet.state[258] = midlet.state[259];
        Phone.waitFor(() -> midlet.screenId == 1);
        Phone.waitFor(() -> midlet.stage == 1 && midlet.screenId == 0);
        assertEquals(1, midlet.state[0]);
        Phone.calm(midlet);

        // game time: faster at the chosen speed, not for a while after an event, faster at night
        Egg.canvas.setLevel(0);
        // More than 10 game seconds pass in 2 real seconds at level 0.
        assertTrue(gameSecondsIn(2000) > 10);
        midlet.state[235] = 0;
        midlet.state[236] = midlet.state[259];
        Phone.waitFor(() -> midlet.state[235] == 1 && midlet.screenId == 0);
        // Right after the droppings event, at most 3 game seconds pass in 2 real ones.
        assertTrue(gameSecondsIn(2000) <= 3);
        Phone.calm(midlet);
        midlet.state[234] = midlet.state[259];
        // Night begins; it runs at more than 50 game seconds per real second.
        Phone.waitFor(() -> midlet.state[257] == 1);
        Egg.canvas.setLevel(0);
        assertTrue(gameSecondsIn(1000) > 50);
        midlet.state[234] = 0;
        Phone.waitFor(() -> midlet.state[257] == 0);
        Phone.calm(midlet);

        // stage 2 after its time; stage 3 once the day count reaches the target
        midlet.state[258] = midlet.state[259];
        Phone.waitFor(() -> midlet.stage == 2 && midlet.screenId == 0);
        // Each stage reached sets its bit in state[0]: 1, then 2, then 4.
        assertEquals(1 | 2, midlet.state[0]);
        int target = midlet.state[258];
        Phone.calm(midlet);
        midlet.state[258] = target;
        // One day short of the target, so the coming morning reaches it.
        midlet.state[233] = target - 1;
        midlet.state[245] = 0;
        midlet.state[234] = midlet.state[259];
        Phone.waitFor(() -> midlet.state[257] == 1);
        midlet.state[234] = 0;
        Phone.waitFor(() -> midlet.state[257] == 0);
        assertTrue(midlet.state[258] > 1000);
        midlet.state[278] = midlet.state[258];
        Phone.waitFor(() -> midlet.stage == 3 && midlet.screenId == 0);
        assertEquals(1 | 2 | 4, midlet.state[0]);
    }

    /**
     * Samples real time, so the bounds it is checked against are loose.
     */
    private static int gameSecondsIn(long millis) {
        int start = Egg.canvas.totalSeconds;
        Phone.sleep(millis);
        return Egg.canvas.totalSeconds - start;
    }
}
