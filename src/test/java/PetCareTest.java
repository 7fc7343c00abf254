/*
 * Drives one hatched pet through every care icon, the clock and the in-game menu by sending keys
 * through Phone, then checks the game's state slots, canvas fields and screen pixels. All tests
 * share one game started once, so each test first waits for the plain pet screen and moves the
 * highlight where it needs it, and several end with '3' to clear it again. Tests write state slots
 * directly to set up a situation, such as an open call, a full pet or droppings, instead of
 * waiting for the game to reach it, and several put those slots back afterwards.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The care icons, the clock and the menus of the pet screen, on one hatched pet. */
public class PetCareTest {

    private static Egg midlet;

    @BeforeClass
    public static void startGame() {
        // The pet is hatched and every life-event timer is moved far ahead, so only what a test
        // sets up fires.
        midlet = Phone.startPlaying();
    }

    /** Moves the icon highlight from none to the given icon with '1'. */
    private static void highlight(int icon) {
        // Canvas state 0 is the plain pet screen; waiting for it keeps the '1' presses below from
        // reaching another screen.
        Phone.waitFor(() -> Egg.canvas.state == 0);
        // '1' steps the highlight through -1 (none) and icons 0 to 8 and then wraps, so from 6 the
        // way to 0 is 7, 8, -1, 0. A value outside that cycle would never be reached, and the loop
        // would not end.
        while (Egg.canvas.gameValues[21] != icon) {
            Phone.press(Phone.KEY_1);
        }
    }

    @Test
    public void buttonsMoveTheHighlightAndItClearsWhenUnused() {
        highlight(-1);
        Phone.press(Phone.KEY_1);
        // From no highlight, '1' lands on the first icon.
        assertEquals(0, Egg.canvas.gameValues[21]);
        // The arrow keys also move the highlight: RIGHT then DOWN from icon 0 reaches 6, and UP
        // then LEFT returns to 0.
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(6, Egg.canvas.gameValues[21]);
        Phone.press(Phone.UP, Phone.LEFT);
        assertEquals(0, Egg.canvas.gameValues[21]);
        // '3' clears the highlight at once.
        Phone.press(Phone.KEY_3);
        assertEquals(-1, Egg.canvas.gameValues[21]);
        // LEFT with nothing highlighted goes to the last icon, 8, and '1' from 8 wraps back to
        // none.
        Phone.press(Phone.LEFT);
        assertEquals(8, Egg.canvas.gameValues[21]);
        Phone.press(Phone.KEY_1);
        assertEquals(-1, Egg.canvas.gameValues[21]);
        Phone.press(Phone.KEY_1);
        // '1' highlights icon 0; after 11 seconds with no key, the highlight is gone.
        Phone.sleep(11000);
        assertEquals(-1, Egg.canvas.gameValues[21]);
    }

    @Test
    public void feedGivesAMealOrASnackUnlessFullOrCalling() {
        midlet.state[272] = 0;
        // Slot 238 goes up by one with a meal and by one with a snack; slot 241 goes up by one and
        // by two. Starting from 2 and 5, this gives 3 and 6, then 4 and 8.
        midlet.state[238] = 2;
        midlet.state[237] = 0;
        midlet.state[241] = 5;
        midlet.state[243] = 10;
        highlight(0);
        // The first '2' opens the feed choice and the second takes its first line; '2', '1', '2'
        // below opens it again and takes the second line.
        Phone.press(Phone.KEY_2, Phone.KEY_2);
        assertEquals(3, midlet.state[238]);
        assertEquals(6, midlet.state[241]);
        assertEquals(8, midlet.screenId);
        Phone.waitFor(() -> midlet.screenId == 0);
        // Only the rise in slot 245 is checked, so its current value is read rather than set.
        int snacks = midlet.state[245];
        Phone.press(Phone.KEY_2, Phone.KEY_1, Phone.KEY_2);
        assertEquals(4, midlet.state[238]);
        assertEquals(8, midlet.state[241]);
        assertEquals(1, midlet.state[237]);
        assertEquals(snacks + 1, midlet.state[245]);
        Phone.waitFor(() -> midlet.screenId == 0);
        // full: the meal is refused
        Phone.press(Phone.KEY_2, Phone.KEY_2);
        assertEquals(3, midlet.screenId);
        assertEquals(8, midlet.state[241]);
        Phone.waitFor(() -> midlet.screenId == 0);
        // a happiness call open: refused as well
        midlet.state[238] = 1;
        midlet.state[272] = 2;
        Phone.press(Phone.KEY_2, Phone.KEY_2);
        assertEquals(2, midlet.screenId);
        assertEquals(1, midlet.state[238]);
        Phone.waitFor(() -> midlet.screenId == 0);
        // Closes the call so that later tests, run in any order, find none open.
        midlet.state[272] = 0;
    }

    @Test
    public void lightOffDarkensThePetWindow() {
        highlight(1);
        // The first '2' opens the light choice, '1' moves to the second line and '2' takes it; the
        // same three keys turn the light back on.
        Phone.press(Phone.KEY_2, Phone.KEY_1, Phone.KEY_2);
        assertFalse(midlet.isLightOn());
        // The flag changes before the next frame is painted, so the pixel in the pet window is
        // polled.
        Phone.waitFor(() -> Phone.pixel(60, 62) == 0);
        Phone.press(Phone.KEY_2, Phone.KEY_1, Phone.KEY_2);
        assertTrue(midlet.isLightOn());
        Phone.waitFor(() -> Phone.pixel(60, 62) != 0);
        Phone.press(Phone.KEY_3);
    }

    @Test
    public void medicineCuresTheSicknessDoseByDose() {
        highlight(-1);
        // Setting the timer slot to the clock slot 259 makes it due at once, in the same way Phone
        // hatches the egg through slot 258.
        midlet.state[277] = midlet.state[259];
        Phone.waitFor(() -> midlet.state[251] == 1 && midlet.screenId == 11);
        // Two doses are needed: each '2' on the medicine icon lowers slot 279 by one, and the
        // second clears slot 251 and ends on screen 0.
        assertEquals(2, midlet.state[279]);
        highlight(3);
        Phone.press(Phone.KEY_2);
        assertEquals(1, midlet.state[279]);
        Phone.waitFor(() -> Egg.canvas.state == 0 && midlet.screenId == 11);
        Phone.press(Phone.KEY_2);
        assertEquals(0, midlet.state[251]);
        Phone.waitFor(() -> Egg.canvas.state == 0 && midlet.screenId == 0);
        // Moves the timer far ahead again, as Phone.calm does, so the sickness does not come back
        // in later tests.
        midlet.state[277] = 1 << 30;
        Phone.press(Phone.KEY_3);
    }

    @Test
    public void toiletFlushesTheDroppings() {
        midlet.state[235] = 2;
        highlight(5);
        Phone.press(Phone.KEY_2);
        // Screen 6 shows while the flush runs, and slot 235 is already 0 by then.
        Phone.waitFor(() -> midlet.screenId == 6);
        assertEquals(0, midlet.state[235]);
        Phone.waitFor(() -> midlet.screenId == 0);
        // A second flush with slot 235 at 0 is checked only to end back on screen 0.
        Phone.press(Phone.KEY_2);
        Phone.waitFor(() -> Egg.canvas.state == 0);
        assertEquals(0, midlet.screenId);
        Phone.press(Phone.KEY_3);
    }

    @Test
    public void statusStepsThroughItsPagesAndTimesOut() {
        highlight(6);
        Phone.press(Phone.KEY_2);
        // Each '2' moves to the next status page, canvas states 8 to 12; the sixth '2' closes it.
        for (int page = 8; page <= 12; page++) {
            assertEquals(page, Egg.canvas.state);
            Phone.press(Phone.KEY_2);
        }
        assertEquals(0, Egg.canvas.state);
        Phone.press(Phone.KEY_2);
        assertEquals(8, Egg.canvas.state);
        // An open status page closes by itself once it is left alone for 11 seconds.
        Phone.sleep(11000);
        assertEquals(0, Egg.canvas.state);
    }

    @Test
    public void disciplineEndsAMisbehaviourCallOrIsRefused() {
        midlet.state[272] = 0;
        midlet.state[240] = 0;
        midlet.state[239] = 0;
        highlight(7);
        Phone.press(Phone.KEY_2);
        // Slot 240 counts every use of discipline, while slot 239 counts only uses that answer
        // call 4; with no call open, the answer is screen 2 and slot 239 stays 0.
        assertEquals(1, midlet.state[240]);
        Phone.waitFor(() -> midlet.screenId == 2);
        assertEquals(0, midlet.state[239]);
        Phone.waitFor(() -> Egg.canvas.state == 0 && midlet.screenId == 0);
        midlet.state[272] = 4;
        Phone.press(Phone.KEY_2);
        assertEquals(2, midlet.state[240]);
        assertEquals(1, midlet.state[239]);
        // Answering the call closes it, so slot 272 goes back to 0.
        assertEquals(0, midlet.state[272]);
        Phone.waitFor(() -> Egg.canvas.state == 0);
        Phone.press(Phone.KEY_3);
    }

    @Test
    public void collectionIconOpensTheGridAndReturns() {
        highlight(8);
        Phone.press(Phone.KEY_2);
        // The collection grid is detected by its white pixel at (78, 10), and leaving it by that
        // pixel changing again.
        Phone.waitFor(() -> Phone.pixel(78, 10) == Phone.WHITE);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Egg.canvas.state == 0 && Phone.pixel(78, 10) != Phone.WHITE);
        Phone.press(Phone.KEY_3);
    }

    @Test
    public void clockSlidesInAndBack() {
        highlight(-1);
        Phone.press(Phone.KEY_2);
        // With no icon highlighted, '2' slides the clock in until gameValues[19] reaches -134;
        // FIRE or '2' slides it back to 0.
        Phone.waitFor(() -> Egg.canvas.gameValues[19] == -134);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Egg.canvas.state == 0 && Egg.canvas.gameValues[19] == 0);
        Phone.press(Phone.KEY_2);
        Phone.waitFor(() -> Egg.canvas.gameValues[19] == -134);
        Phone.press(Phone.KEY_2);
        Phone.waitFor(() -> Egg.canvas.state == 0 && Egg.canvas.gameValues[19] == 0);
    }

    @Test
    public void inGameMenuChangesSettingsAndResumesWithTheClockStopped() {
        highlight(-1);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.onMenuLine(0));
        // The game clock in seconds is noted before the menu is used, to measure how far it moves
        // while the menu is open.
        int stopped = Egg.canvas.totalSeconds;
        // Each key sequence below changes one setting and the assert after it checks that setting:
        // sound off, skip-nights on and off again, mode 1 and then 0, and sound back on.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertFalse(GameCanvas.soundEnabled);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertTrue(midlet.isSkipNights());
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertFalse(midlet.isSkipNights());
        assertEquals(1, midlet.getMode());
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(0, midlet.getMode());
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertTrue(GameCanvas.soundEnabled);
        // Two seconds on the menu, and then at most one second on the clock after resuming, show
        // that the clock does not run while the menu is open.
        Phone.sleep(2000);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> Egg.canvas.gameRunning && Egg.canvas.state == 0);
        assertTrue(Egg.canvas.totalSeconds - stopped <= 1);
    }

    @Test
    public void hostPauseStopsTheLoopAndResumesOnTheInGameMenu() {
        highlight(-1);
        int clock = midlet.state[259];
        // pauseApp is run on the display thread through callSerially, like the key presses Phone
        // sends.
        Egg.display.callSerially(() -> midlet.pauseApp());
        Phone.waitFor(() -> !midlet.running);
        Phone.sleep(2000);
        // startApp after a pause comes back on the in-game menu, not straight into play.
        midlet.startApp();
        Phone.waitFor(() -> Phone.onMenuLine(0));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Egg.canvas.state == 0 && midlet.state[259] != clock);
        // Slot 259 moves by at most one second across the two-second pause, so the time spent
        // paused is not counted.
        assertTrue(midlet.state[259] - clock <= 1);
    }
}
