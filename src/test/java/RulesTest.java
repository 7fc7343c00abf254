/*
 * Calls the game's helpers directly and checks the results: the packing of names into state slots,
 * the byte layout of the save record, the wrapping of bitmap-font text, and the palette swap and
 * failure cases of loading a picture. The game is started once and stays on its main menu while
 * the tests run.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the jobs rest on, checked on the running game while it waits on its main menu. */
public class RulesTest {

    private static Egg midlet;

    @BeforeClass
    public static void startGame() {
        midlet = Phone.startNamed();
    }

    @Test
    public void namesArePackedFourCharactersToASlotAndReadBackUpToFive() {
        // Four characters go into each slot, low byte first, so 'A' (0x41) sits in the lowest byte
        // of slot 230. readName gives back only the first five characters of the fourteen.
        midlet.setName("ABCDEFGHIJKLMN");
        assertEquals(0x44434241, midlet.state[230]);
        assertEquals(0x48474645, midlet.state[231]);
        assertEquals(0x4c4b4a49, midlet.state[232]);
        assertEquals("ABCDE", midlet.readName(230));
        // A shorter name zeroes the slot after its own, so no letters from the old name remain.
        midlet.setName("AB");
        assertEquals(0x4241, midlet.state[230]);
        assertEquals(0, midlet.state[231]);
        assertEquals("AB", midlet.readName(230));
    }

    @Test
    public void theSaveRecordHoldsEachSlotLittleEndianThenTheLanguage() throws Exception {
        RecordStore store = RecordStore.openRecordStore("rules", true);
        midlet.state[5] = 0x01020304;
        midlet.state[6] = -2;
        GameCanvas.languageIndex = 1;
        midlet.saveState(store);
        byte[] record = store.getRecord(1);
        // 280 slots of four bytes plus one language byte make 1121 bytes, with the language byte
        // at index 1120.
        assertEquals(280 * 4 + 1, record.length);
        // Slot 5 starts at byte 20 (5 × 4). In little-endian order, -2 is FE FF FF FF, which Java
        // shows as the signed bytes -2, -1, -1, -1.
        byte[] slotsFiveAndSix = Arrays.copyOfRange(record, 20, 28);
        assertArrayEquals(new byte[] {4, 3, 2, 1, -2, -1, -1, -1}, slotsFiveAndSix);
        assertEquals(1, record[1120]);
        midlet.state[5] = 0;
        midlet.state[6] = 0;
        GameCanvas.languageIndex = 0;
        assertTrue(midlet.loadState(store));
        assertEquals(0x01020304, midlet.state[5]);
        assertEquals(-2, midlet.state[6]);
        assertEquals(1, GameCanvas.languageIndex);
        // too short to hold the slots: refused, though its last byte is taken as the language
        store.setRecord(1, new byte[] {0, 0, 0, 0, 0}, 0, 5);
        assertFalse(midlet.loadState(store));
        assertEquals(0, GameCanvas.languageIndex);
        store.closeRecordStore();
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidth() {
        // font 2 is 5 pixels a character
        assertArrayEquals(new String[] {"aaaa bbbb"}, BitmapFont.wrapText("aaaa bbbb", 50, 2));
        assertArrayEquals(new String[] {"aaaa bbbb", "cccc"},
                BitmapFont.wrapText("aaaa bbbb cccc", 50, 2));
        // A width of 30 holds six characters, so the lines are "aa bb" (five), then "cc dd", then
        // "ee".
        assertArrayEquals(new String[] {"aa bb", "cc dd", "ee"},
                BitmapFont.wrapText("aa bb cc dd ee", 30, 2));
        assertArrayEquals(new String[] {"abcdefghi", "jklmnop"},
                BitmapFont.wrapText("abcdefghijklmnop", 50, 2));
        // a word wider than the line, with more words after it, is broken with no letter lost
        assertArrayEquals(new String[] {"xy", "abcdefghi", "jklmnop q"},
                BitmapFont.wrapText("xy abcdefghijklmnop q", 50, 2));
    }

    @Test
    public void loadImageSwapsInTheThemePaletteOrGivesNullWithoutOne() throws Exception {
        // The three palette bytes replace the theme colour, so the first pixel of bg.png comes
        // back as 0x112233.
        Image image = ResourceUtil.loadImage(Egg.class, "bg.png", new byte[] {0x11, 0x22, 0x33});
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0x112233, rgb[0] & 0xffffff);
        File classes = new File(RulesTest.class.getResource("/Egg.jad").toURI()).getParentFile();
        BufferedImage truecolour = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // The PNG is written into the test classes folder so that loadImage can find it through
        // Egg's class resources. A truecolour picture has no palette, so loadImage returns null.
        ImageIO.write(truecolour, "png", new File(classes, "truecolour.png"));
        assertNull(ResourceUtil.loadImage(Egg.class, "truecolour.png", new byte[3]));
        // A missing picture must throw IllegalArgumentException; reaching the line after the try
        // block fails the test.
        try {
            ResourceUtil.loadImage(Egg.class, "missing.png", new byte[3]);
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("a missing picture was loaded");
    }
}
