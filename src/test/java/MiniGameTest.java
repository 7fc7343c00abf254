import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Play: one of three mini-games at random (3 the guess, 4 the catch, 5 the jump), played until
 * each has been seen. Each round of the guess and the catch ends with sound 9 (won) or 12 (lost),
 * and so does the game's result.
 */
public class MiniGameTest {

    private static Egg midlet;

    @Test
    public void playRunsTheMiniGamesAndScoresThem() {
        midlet = Phone.startPlaying();
        // Refused while a hunger (1) or a discipline (4) call is open: screen 2 shows and no game
        // starts.
        midlet.state[243] = 50;
        // refused while a hunger or a discipline call is open
        for (int call : new int[] {1, 4}) {
            midlet.state[272] = call;
            highlightPlay();
            Phone.press(Phone.KEY_2);
            assertEquals(2, midlet.screenId);
            assertEquals(0, Egg.canvas.state);
            Phone.waitFor(() -> midlet.screenId == 0);
        }
        midlet.state[272] = 0;
        // '3' leaves a game with neither a score nor a loss of weight
        startGame();
        Phone.press(Phone.KEY_3);
        Phone.waitFor(() -> Egg.canvas.state == 0);
        assertEquals(20, midlet.state[241]);
        assertEquals(0, midlet.state[237]);

        Set<Integer> seen = new HashSet<Integer>();
        // The 20-game bound makes a draw that never turns up one kind fail at the last assert
        // instead of looping forever.
        for (int game = 0; game < 20 && seen.size() < 3; game++) {
            int kind = startGame();
            seen.add(kind);
            // The test never jumps, so every jump game counts as lost.
            boolean won = kind == 5 ? playJump() : playRounds(kind);
            Phone.waitFor(() -> Egg.canvas.state == 0);
            // startGame sets 241 to 20 and 237 to 0, so each played game must leave 241 at 19, and
            // 237 at 1 only for a win.
            assertEquals(won ? 1 : 0, midlet.state[237]);
            assertEquals(19, midlet.state[241]);
        }
        assertEquals(3, seen.size());
    }

    /** Starts a game from the play icon and waits for its first round; gives its kind. */
    private static int startGame() {
        midlet.state[241] = 20;
        midlet.state[237] = 0;
        highlightPlay();
        Phone.press(Phone.KEY_2);
        int kind = Egg.canvas.state;
        assertTrue(kind >= 3 && kind <= 5);
        SoundPlayer.stop();
        Phone.waitFor(() -> SoundPlayer.currentIndex == 8);
        return kind;
    }

    /** The highlight clears ten seconds after the last key, so a game may have cleared it. */
    private static void highlightPlay() {
        while (Egg.canvas.gameValues[21] != 2) {
            Phone.press(Phone.KEY_1);
        }
    }

    /** Five rounds of the guess (always left) or the catch (standing still), then the result. */
    private static boolean playRounds(int kind) {
        int wins = 0;
        for (int round = 0; round < 5; round++) {
            if (kind == 3) {
                // In the guess, the key goes in only after the round's sound 8, so it lands inside
                // the round.
                Phone.waitFor(() -> SoundPlayer.currentIndex == 8);
                Phone.press(Phone.KEY_1);
            }
            if (roundSound() == 9) {
                wins++;
            }
        }
        // Three of the five rounds win the game.
        boolean won = wins >= 3;
        assertEquals(won ? 9 : 12, roundSound());
        return won;
    }

    /** Without a jump the pet is caught by the first ball. */
    private static boolean playJump() {
        assertEquals(12, roundSound());
        return false;
    }

    private static int roundSound() {
        Phone.waitFor(() -> SoundPlayer.currentIndex == 9 || SoundPlayer.currentIndex == 12);
        int sound = SoundPlayer.currentIndex;
        // Stopped, so the next call waits for a new round's sound and does not see this one again.
        SoundPlayer.stop();
        return sound;
    }
}
