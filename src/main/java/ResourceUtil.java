/*
 * Static helpers for reading game data and images. The read methods decode length-prefixed arrays
 * from a DataInputStream, each count being a signed short read first, and readTypedArray picks the
 * array shape from a leading type byte. loadImage reads a PNG resource into memory and copies new
 * palette bytes into its PLTE chunk. It then recomputes that chunk's CRC-32 with a lazily built
 * lookup table and decodes the result, so one image file can be recoloured with different
 * palettes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceUtil
{
    /**
     * CRC-32 lookup table, built on the first crc32 call and reused afterwards.
     */
    private static long[] crcTable;
    /**
     * These are shared zero-length results; an empty array has no elements to change, so one
     * instance can serve every caller.
     */
    private static final byte[] emptyBytes = new byte[0];
    private static final short[] emptyShorts = new short[0];

    /**
     * Reads a short count and then that many modified-UTF-8 strings; a negative count fails with
     * NegativeArraySizeException.
     */
    public static final String[] readStringArray(final DataInputStream dataInputStream) throws IOException
    {
        final String[] array = new String[dataInputStream.readShort()];
        for (int i = 0; i < array.length; ++i)
        {
            array[i] = dataInputStream.readUTF();
        }
        return array;
    }

    /**
     * Reads a short row count, with each row a string array as read by readStringArray.
     */
    public static final String[][] readStringMatrix(final DataInputStream dataInputStream) throws IOException
    {
        final String[][] array = new String[dataInputStream.readShort()][];
        for (int i = 0; i < array.length; ++i)
        {
            array[i] = readStringArray(dataInputStream);
        }
        return array;
    }

    static {
        ResourceUtil.crcTable = null;
    }

    /**
     * Limits value to min..max, so clamp(15, 0, 10) gives 10; if min exceeds max, the result is
     * min.
     */
    public static final int clamp(final int value, final int min, final int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /** Loads a PNG resource and overwrites its PLTE chunk with the given palette bytes before decoding. */
    public static final Image loadImage(final Class clazz, final String name, final byte[] palette)
    {
        // A missing resource throws IllegalArgumentException to the caller; every later failure,
        // including a missing PLTE chunk, is caught below and yields null.
        final InputStream resourceAsStream = clazz.getResourceAsStream(name);
        if (resourceAsStream == null)
        {
            throw new IllegalArgumentException();
        }
        Image image = null;
        try
        {
            // available() only sizes the buffer, with at least 32 bytes; the loop reads byte by
            // byte until the end of the stream.
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(32, resourceAsStream.available()));
            int read;
            while ((read = resourceAsStream.read()) != -1)
            {
                byteArrayOutputStream.write(read);
            }
            resourceAsStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // A PNG chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC,
            // so the walk below steps by length + 12.
            int chunkLength;
            int offset;
            // Walk the chunks after the 8-byte PNG signature until PLTE is found
            for (offset = 8; offset + 12 < byteArray.length && !hasPlteChunk(byteArray, offset); offset += readBigEndianInt(byteArray, offset) + 12)
            {
            }
            if (offset + 12 >= byteArray.length)
            {
                throw new IllegalArgumentException();
            }
            final int length = palette.length;
            // At most the chunk's length is copied, so a longer palette is truncated and a shorter
            // one leaves the remaining entries as they were.
            System.arraycopy(palette, 0, byteArray, offset + 8, Math.min(chunkLength = readBigEndianInt(byteArray, offset), length));
            // PNG decoders check chunk CRCs, so the edited chunk needs a new CRC.
            writeChunkCrc(byteArray, offset, chunkLength);
            image = Image.createImage(byteArray, 0, byteArray.length);
            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {}
        }
        catch (Exception ex2) {}
        // Yields to other threads whether or not the image loaded.
        Thread.yield();
        return image;
    }

    /**
     * True when the four type bytes of the chunk at offset spell the ASCII name PLTE.
     */
    private static boolean hasPlteChunk(final byte[] data, final int offset)
    {
        if (data[offset + 4] == 80 && data[offset + 5] == 76 && data[offset + 6] == 84 && data[offset + 7] == 69)
        {
            return true;
        }
        return false;
    }

    /**
     * Reads a big-endian 32-bit value, as PNG stores chunk lengths; each byte is masked so it is
     * not sign-extended.
     */
    private static int readBigEndianInt(final byte[] data, final int offset)
    {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    /**
     * Writes the chunk's CRC, big-endian, into the four bytes that follow its length bytes of
     * data.
     */
    private static void writeChunkCrc(final byte[] data, final int offset, final int length)
    {
        final int dataStart = offset + 8;
        // The CRC covers the chunk type and the chunk data
        final long crc32 = crc32(data, dataStart - 4, length + 4);
        data[dataStart + length + 0] = (byte)(crc32 >>> 24 & 0xFFL);
        data[dataStart + length + 1] = (byte)(crc32 >>> 16 & 0xFFL);
        data[dataStart + length + 2] = (byte)(crc32 >>> 8 & 0xFFL);
        data[dataStart + length + 3] = (byte)(crc32 & 0xFFL);
    }

    /**
     * Computes the CRC-32 that PNG uses: reflected polynomial 0xEDB88320, a start value of all
     * ones and a final inversion. A long holds the value so the 32 bits stay unsigned.
     */
    private static long crc32(final byte[] data, final int offset, final int length)
    {
        if (ResourceUtil.crcTable == null)
        {
            ResourceUtil.crcTable = new long[256];
            for (int i = 0; i < ResourceUtil.crcTable.length; ++i)
            {
                long value = i;
                for (int j = 0; j < 8; ++j)
                {
                    if ((value & 0x1L) != 0x0L)
                    {
                        value = (value >> 1 ^ 0xEDB88320L);
                    }
                    else
                    {
                        value >>= 1;
                    }
                }
                ResourceUtil.crcTable[i] = value;
            }
        }
        long crc = 4294967295L;
        for (int k = 0; k < length; ++k)
        {
            // Each step indexes the table by the low byte of crc XOR the input byte, then shifts
            // crc right by 8.
            crc = (ResourceUtil.crcTable[(int)((crc ^ data[offset + k] & 0xFFL) & 0xFFL)] ^ crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }

    /**
     * Returns one array whose shape the leading type byte selects: 0 byte[], 1 byte[][], 2
     * short[], 3 short[][], 4 short[][][], 5 short[][][][], 6 int[]. Every level starts with a
     * short count. The caller casts the result; any other type throws IllegalStateException.
     */
    public static final Object readTypedArray(final DataInputStream dataInputStream) throws IOException
    {
        final byte type = dataInputStream.readByte();
        int innerCount;
        switch (type)
        {
            case 0:
            {
                return readByteArray(dataInputStream);
            }
            case 1:
            {
                final byte[][] array = new byte[dataInputStream.readShort()][];
                for (int i = 0; i < array.length; ++i)
                {
                    array[i] = readByteArray(dataInputStream);
                }
                return array;
            }
            case 2:
            {
                return readShortArray(dataInputStream);
            }
            case 3:
            {
                final short[][] array2 = new short[dataInputStream.readShort()][];
                for (int j = 0; j < array2.length; ++j)
                {
                    array2[j] = readShortArray(dataInputStream);
                }
                return array2;
            }
            case 4:
            {
                final short[][][] array3 = new short[dataInputStream.readShort()][][];
                for (int k = 0; k < array3.length; ++k)
                {
                    final int rowCount = dataInputStream.readShort();
                    array3[k] = new short[rowCount][];
                    for (int l = 0; l < rowCount; ++l)
                    {
                        array3[k][l] = readShortArray(dataInputStream);
                    }
                }
                return array3;
            }
            case 5:
            {
                final short[][][][] array4 = new short[dataInputStream.readShort()][][][];
                for (int i = 0; i < array4.length; ++i)
                {
                    innerCount = dataInputStream.readShort();
                    array4[i] = new short[innerCount][][];
                    for (int j = 0; j < innerCount; ++j)
                    {
                        final int rowCount = dataInputStream.readShort();
                        array4[i][j] = new short[rowCount][];
                        for (int k = 0; k < rowCount; ++k)
                        {
                            array4[i][j][k] = readShortArray(dataInputStream);
                        }
                    }
                }
                return array4;
            }
            case 6:
            {
                return readIntArray(dataInputStream);
            }
            default:
            {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * A zero length returns the shared empty array instead of a new one.
     */
    private static byte[] readByteArray(final DataInputStream dataInputStream) throws IOException
    {
        final int length;
        if ((length = dataInputStream.readShort()) == 0)
        {
            return ResourceUtil.emptyBytes;
        }
        final byte[] array = new byte[length];
        dataInputStream.readFully(array, 0, length);
        return array;
    }

    private static short[] readShortArray(final DataInputStream dataInputStream) throws IOException
    {
        final int length;
        if ((length = dataInputStream.readShort()) == 0)
        {
            return ResourceUtil.emptyShorts;
        }
        final short[] array = new short[length];
        for (int i = 0; i < array.length; ++i)
        {
            array[i] = dataInputStream.readShort();
        }
        return array;
    }

    /**
     * Unlike the byte and short readers, this one allocates an empty int array fresh.
     */
    private static int[] readIntArray(final DataInputStream dataInputStream) throws IOException
    {
        final int[] array = new int[dataInputStream.readShort()];
        for (int i = 0; i < array.length; ++i)
        {
            array[i] = dataInputStream.readInt();
        }
        return array;
    }
}
