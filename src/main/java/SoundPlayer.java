/*
 * Keeps a table of 15 sound slots filled by load and plays one sound at a time, tracking which
 * slot is current. play stops the current sound before starting another. The exception is a
 * looping slot (0, 1 or 2) requested again while it still plays, which is left alone. Slots 0 to 2
 * are started with play(0), and all others with play(1).
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;

public final class SoundPlayer
{
    /**
     * Sounds indexed by slot; one Sound may fill several slots.
     */
    public static Sound[] sounds;
    private static Sound currentSound;
    
    /**
     * Slot of the sound last started, or -1 when none is current.
     */
    public static int currentIndex;

    static
    {
        SoundPlayer.currentIndex = -1;
    }

    public static final void stop()
    {
        if (SoundPlayer.currentIndex >= 0 && SoundPlayer.currentSound != null)
        {
            SoundPlayer.currentSound.stop();
        }
        SoundPlayer.currentIndex = -1;
    }
    
    public static final void play(final int index) {
        
        if (!GameCanvas.soundEnabled)
        {
            return;
        }

        try
        {
            if (SoundPlayer.sounds == null || index < 0 || index >= SoundPlayer.sounds.length || SoundPlayer.sounds[index] == null)
            {
                // Asking for an empty slot 1 or 2 silences whatever is playing.
                if ((index == 1 || index == 2) && SoundPlayer.currentIndex >= 0)
                {
                    stop();
                }
                return;
            }
            if (SoundPlayer.currentIndex >= 0 && SoundPlayer.currentSound != null && SoundPlayer.currentSound.getState() == 0)
            {
                // Looping sounds (0, 1, 2) keep playing when requested again
                if (SoundPlayer.currentIndex != index || (index != 0 && index != 1 && index != 2))
                {
                    stop();
                }
                else
                {
                    return;
                }
            }
            if (index == 0 || index == 1 || index == 2)
            {
                SoundPlayer.sounds[index].play(0);
            }
            else
            {
                SoundPlayer.sounds[index].play(1);
            }
            SoundPlayer.currentSound = SoundPlayer.sounds[index];
            SoundPlayer.currentIndex = index;
        }
        catch (Exception ex) {}
    }

    /**
     * Reads a short entry count. Each type 1 or 2 entry holds length-prefixed data, which is
     * passed to Sound with format 5 or 1, then a short count of slot bytes and one short that is
     * skipped. Any other type ends loading; an exception in one entry is swallowed and the loop
     * moves on.
     */
    public static final void load(final DataInputStream dataInputStream) throws IOException
    {
        Sound sound = null;
        byte type;
        byte[] data;
        SoundPlayer.sounds = new Sound[15];
        int count = dataInputStream.readShort();
        while (count-- > 0)
        {
            try
            {
                switch (type = dataInputStream.readByte()) {

                    case (byte) 1: 
                    case (byte) 2: {
                        data = new byte[dataInputStream.readShort()];
                        dataInputStream.readFully(data, 0, data.length);
                        sound = new Sound(data, (type == 1) ? 5 : 1);

                        int targets = dataInputStream.readShort();
                        while (targets-- > 0)
                        {
                            SoundPlayer.sounds[dataInputStream.readByte()] = sound;
                        }
                        dataInputStream.readShort();
                        break;
                    }

                    default:
                    return;                            
                    }
                                        
            }
            catch (Exception ex) {}
        }
    }
}
