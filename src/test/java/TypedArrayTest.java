/*
 * Feeds byte streams built by hand to ResourceUtil.readTypedArray and readStringMatrix and checks
 * the arrays they return. Each typed array starts with a type byte, and then each dimension has a
 * big-endian short count followed by its elements. Type bytes 0 to 6 give byte[], byte[][],
 * short[], short[][], short[][][], short[][][][] and int[].
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** ResourceUtil's readers of the length-prefixed data in the game's resource files. */
public class TypedArrayTest {

    /**
     * JUnit makes a new instance for each test, so each test writes into a fresh buffer and reads
     * it back through in().
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    private DataInputStream in() {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void eachTypeByteGivesItsShape() throws IOException {
        // Type 0 with count 2 and two raw bytes. Type 1 has an outer count of 1, then a row count
        // of 1, then the byte 9.
        out.write(new byte[] {0, 0, 2, 7, -8});
        out.write(new byte[] {1, 0, 1, 0, 1, 9});
        // Shorts are big-endian: 01 00 reads as 256, and FF FF reads as -1.
        out.write(new byte[] {2, 0, 2, 1, 0, -1, -1});
        out.write(new byte[] {3, 0, 1, 0, 1, 0, 5});
        out.write(new byte[] {4, 0, 1, 0, 1, 0, 1, 0, 6});
        out.write(new byte[] {5, 0, 1, 0, 1, 0, 1, 0, 1, 0, 7});
        // Type 6 with count 1, and the int 0x01020304 in big-endian order.
        out.write(new byte[] {6, 0, 1, 1, 2, 3, 4});
        DataInputStream in = in();
        assertArrayEquals(new byte[] {7, -8}, (byte[]) ResourceUtil.readTypedArray(in));
        assertArrayEquals(new byte[][] {{9}}, (byte[][]) ResourceUtil.readTypedArray(in));
        assertArrayEquals(new short[] {256, -1}, (short[]) ResourceUtil.readTypedArray(in));
        assertEquals(5, ((short[][]) ResourceUtil.readTypedArray(in))[0][0]);
        assertEquals(6, ((short[][][]) ResourceUtil.readTypedArray(in))[0][0][0]);
        assertEquals(7, ((short[][][][]) ResourceUtil.readTypedArray(in))[0][0][0][0]);
        assertArrayEquals(new int[] {0x01020304}, (int[]) ResourceUtil.readTypedArray(in));
    }

    @Test
    public void emptyArraysAreReadAndAnUnknownTypeThrows() throws IOException {
        // Type 0 and type 2 with a count of 0 give empty arrays, and the type byte 7 that follows
        // must throw IllegalStateException.
        out.write(new byte[] {0, 0, 0, 2, 0, 0, 7});
        DataInputStream in = in();
        assertEquals(0, ((byte[]) ResourceUtil.readTypedArray(in)).length);
        assertEquals(0, ((short[]) ResourceUtil.readTypedArray(in)).length);
        try {
            ResourceUtil.readTypedArray(in);
        } catch (IllegalStateException expected) {
            return;
        }
        throw new AssertionError("type 7 was read");
    }

    @Test
    public void stringArraysAndMatricesAreCountedUtfStrings() throws IOException {
        // An outer count of 2. The first row has a count of 1 and one writeUTF string; the second
        // row has a count of 0 and so is empty.
        out.writeShort(2);
        out.writeShort(1);
        out.writeUTF("Sí");
        out.writeShort(0);
        String[][] matrix = ResourceUtil.readStringMatrix(in());
        assertArrayEquals(new String[] {"Sí"}, matrix[0]);
        assertEquals(0, matrix[1].length);
    }
}
