import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Exit saves the game and the next start restores it, on one memory record store. */
public class SaveTest {

    @Test
    public void exitSavesAndTheNextStartRestores() throws Exception {
        Egg midlet = Phone.start();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Egg.canvas.typedChars != null);
        // A name "A" at the second speed, level 1, which the restored game must show.
        Phone.press(Phone.FIRE, Phone.UP, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.onMenuLine(0));
        // sound off and Spanish in the options
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.BACK);
        assertFalse(GameCanvas.soundEnabled);
        Phone.waitFor(() -> Phone.onMenuLine(0));
        // in Play: hatch the egg, change the theme, and quit through the in-game menu, which saves
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Egg.canvas.gameRunning);
        midlet.state[258] = midlet.state[259];
        Phone.waitFor(() -> midlet.stage == 1 && midlet.screenId == 0);
        Phone.calm(midlet);
        // Five presses of '1' from no highlight reach icon 4, and '2' there changes the theme to
        // 1.
        Phone.press(Phone.KEY_1, Phone.KEY_1, Phone.KEY_1, Phone.KEY_1, Phone.KEY_1, Phone.KEY_2);
        assertEquals(1, Egg.canvas.gameValues[2]);
        Phone.press(Phone.BACK, Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> Phone.onMenuLine(0));
        // Slot 244 starts at byte 976. It holds 1 right after the quit, so the quit already wrote
        // the record.
        assertEquals(1, record()[244 * 4]);
        // exit
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> !midlet.running);
        assertTrue(midlet.destroyRequested);
        byte[] saved = record();
        assertEquals(280 * 4 + 1, saved.length);
        // The last byte is the language, 1 after the change to Spanish.
        assertEquals(1, saved[saved.length - 1]);

        Egg restored = restart();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.onMenuLine(0));
        // No name entry after the title, because the save was restored.
        assertNull(Egg.canvas.typedChars);
        assertEquals("A", restored.readName(230));
        assertEquals(1, Egg.canvas.level);
        assertEquals(1, restored.stage);
        assertEquals(1, Egg.canvas.gameValues[2]);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals("Español", GameCanvas.labels[0]);

        // a record too short to hold the slots is no save: the next start asks for a name
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> !restored.running);
        RecordStore store = RecordStore.openRecordStore("tamago.dat", false);
        // 100 bytes fall short of the 1120 the slots need.
        store.setRecord(1, new byte[100], 0, 100);
        store.closeRecordStore();
        restart();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Egg.canvas.typedChars != null);
    }

    /** A start on the store as it stands now, the way a new process of the phone would. */
    private static Egg restart() {
        GameScreen before = Egg.canvas;
        // Static fields outlive a restart in this JVM. The language is reset, so it must come back
        // from the record, as it would in a new process.
        GameCanvas.languageIndex = -1;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits for a new canvas, not the one the earlier run left behind.
        Phone.waitFor(() -> Egg.canvas != before && Egg.canvas.midlet.running
                && !Egg.canvas.inputLocked);
        return Egg.canvas.midlet;
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("tamago.dat", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
