/*
 * Builds a one-frame sheet whose 3 pixel bytes lie at offset 40000, above the 32767 a signed
 * 16-bit offset can reach, and checks that the image data built from it holds those bytes near its
 * end.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class SpriteSheetTest {
    @Test
    public void aFrameLyingPast32KBIsRebuiltFromItsOwnBytes() throws Exception {
        // One 1x1 frame record whose 3 bytes sit at offset 40000, and an empty palette block.
        byte[] sheet = new byte[40003];
        sheet[0] = 1;
        sheet[1] = 1;
        sheet[2] = 1;
        // Bytes 3 and 4 give the offset 40000, high byte first.
        sheet[3] = (byte) (40000 >> 8);
        sheet[4] = (byte) 40000;
        sheet[6] = 3;
        sheet[40000] = 7;
        sheet[40001] = 8;
        sheet[40002] = 9;

        byte[] png = new SpriteSheet(new DataInputStream(new ByteArrayInputStream(sheet)), 3).buildImageData((byte) 0);
        assertArrayEquals(new byte[] {7, 8, 9}, Arrays.copyOfRange(png, png.length - 15, png.length - 12));
    }
}
