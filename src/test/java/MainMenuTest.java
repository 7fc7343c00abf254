import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main menu's jobs, each starting and ending on the main menu of one running game. */
public class MainMenuTest {

    /**
     * Shared by every test and set only in startGame.
     */
    private static Egg midlet;

    @BeforeClass
    public static void startGame() {
        midlet = Phone.startNamed();
    }

    @Test
    public void upAndDownWrapAroundTheSevenLines() {
        Phone.press(Phone.UP);
        assertTrue(Phone.onMenuLine(6));
        Phone.press(Phone.DOWN);
        assertTrue(Phone.onMenuLine(0));
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertTrue(Phone.onMenuLine(2));
        Phone.press(Phone.UP, Phone.UP);
    }

    @Test
    public void collectionOpensOnlyUnlockedCharacters() {
        // Bits 1 and 4 unlock stages 1 and 3 and leave stage 2 locked; HatchingTest sees state[0]
        // grow to 1 | 2 | 4 as a pet reaches stage 3.
        midlet.state[0] = 1 | 4;
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitFor(() -> Phone.pixel(78, 10) == Phone.WHITE);
        // stage 1 opens; its description runs onto a second page
        Phone.press(Phone.FIRE);
        assertEquals(Phone.TEXT, Phone.pixel(78, 10));
        assertEquals(Phone.TEXT, Phone.pixel(10, 120));
        Phone.press(Phone.RIGHT);
        assertEquals(Phone.MENU_BACKGROUND, Phone.pixel(10, 120));
        Phone.press(Phone.LEFT);
        assertEquals(Phone.TEXT, Phone.pixel(10, 120));
        Phone.press(Phone.BACK);
        assertEquals(Phone.WHITE, Phone.pixel(78, 10));
        // stage 2 is locked, stage 3 opens
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(Phone.WHITE, Phone.pixel(78, 10));
        Phone.press(Phone.UP, Phone.RIGHT, Phone.FIRE);
        assertEquals(Phone.TEXT, Phone.pixel(78, 10));
        Phone.press(Phone.BACK, Phone.BACK);
        Phone.waitFor(() -> Phone.onMenuLine(0));
    }

    @Test
    public void helpTurnsPagesAndScrollsWithIconsOnPageTwo() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(Phone.TEXT, Phone.pixel(2, 10));
        Phone.press(Phone.RIGHT);
        // Page two starts with an icon at the left edge, where page one has text.
        assertEquals(Phone.ICON, Phone.pixel(2, 10));
        Phone.press(Phone.DOWN);
        assertEquals(Phone.TEXT, Phone.pixel(2, 10));
        Phone.press(Phone.UP);
        assertEquals(Phone.ICON, Phone.pixel(2, 10));
        Phone.press(Phone.LEFT);
        assertEquals(Phone.TEXT, Phone.pixel(2, 10));
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.onMenuLine(0));
    }

    @Test
    public void aboutScrollsTheInfoLinesAndTheVersion() {
        String[] lines = GameCanvas.infoLines;
        // The version is not in the generated info lines, so this last line must be appended when
        // the texts load.
        assertEquals(GameCanvas.labels[24] + ": 1.0.0", lines[lines.length - 1]);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(Phone.MENU_BACKGROUND, Phone.pixel(20, 10));
        Phone.press(Phone.DOWN);
        assertEquals(Phone.TEXT, Phone.pixel(20, 10));
        Phone.press(Phone.UP);
        assertEquals(Phone.MENU_BACKGROUND, Phone.pixel(20, 10));
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.onMenuLine(0));
    }

    @Test
    public void recordsListThePetsThatDiedTwoToAPage() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(Phone.TEXT, Phone.pixel(66, 12));
        Phone.press(Phone.BACK);
        // Three new records make two pages at two per page, so page two holds one record and
        // leaves its lower slot empty.
        for (int pet = 0; pet < 3; pet++) {
            midlet.logRecord();
        }
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(Phone.WHITE, Phone.pixel(10, 80));
        Phone.press(Phone.RIGHT);
        assertEquals(Phone.WHITE, Phone.pixel(10, 10));
        assertFalse(Phone.pixel(10, 80) == Phone.WHITE);
        Phone.press(Phone.LEFT);
        assertEquals(Phone.WHITE, Phone.pixel(10, 80));
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.onMenuLine(0));
    }

    @Test
    public void optionsChangeTheSettings() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.onMenuLine(0));
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertFalse(GameCanvas.soundEnabled);
        // Bit 4 of state[228] is clear while sound is off.
        assertEquals(0, midlet.state[228] & 4);
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertTrue(GameCanvas.soundEnabled);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertTrue(midlet.isSkipNights());
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertFalse(midlet.isSkipNights());
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(1, midlet.getMode());
        // This is the colour of the egg pictures; the one in mode 0 is that of the aegg pictures,
        // as ResourceGenerator writes them.
        assertEquals(0x3060a0, petColour());
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(0, midlet.getMode());
        assertEquals(0xa06030, petColour());
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.onMenuLine(0));
    }

    @Test
    public void newPetKeepsTheOldOneUnlessConfirmed() {
        // A day count of 7 lets the test tell a kept pet from a new one, whose count starts again
        // at 0.
        midlet.state[233] = 7;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
        Phone.press(Phone.BACK);
        assertTrue(Phone.onMenuLine(3));
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.onMenuLine(3));
        assertEquals(7, midlet.state[233]);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(0, Egg.canvas.cursorX);
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.UP, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        assertEquals("B", midlet.readName(230));
        assertEquals(0, midlet.state[233]);
        // A new pet's egg starts with its 300 game seconds, as HatchingTest also checks.
        assertEquals(300, midlet.state[258]);
        Phone.waitFor(() -> Phone.onMenuLine(0));
    }

    @Test
    public void languageMenuLoadsTheChosenTextsAndBackKeepsThem() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertTrue(Phone.onMenuLine(0));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("Español", GameCanvas.labels[0]);
        assertEquals("Nombre", GameCanvas.uiTexts[12]);
        assertTrue(GameCanvas.wrappedText[0][0].startsWith("Tu mascota"));
        // Back leaves the chosen language in place; the next presses switch to English again so
        // that later tests read English texts.
        Phone.press(Phone.FIRE, Phone.UP, Phone.BACK);
        assertEquals(1, GameCanvas.languageIndex);
        assertEquals("Español", GameCanvas.labels[0]);
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals("English", GameCanvas.labels[0]);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.onMenuLine(0));
    }

    /**
     * Reads the top-left pixel of the animator's image and masks off its alpha, leaving the plain
     * RGB value.
     */
    private static int petColour() {
        int[] rgb = new int[1];
        midlet.animator.img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
