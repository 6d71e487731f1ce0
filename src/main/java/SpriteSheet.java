/*
 * Rebuilds sprite frames as PNG images from one packed byte array and draws them. data holds a
 * frame count byte, then a 12-byte record per frame, then a palette block, then each frame's image
 * bytes. buildImageData joins a fixed header, four record bytes, the palette block, the frame's
 * bytes and a fixed trailer into a complete image. draw skips frames lying wholly outside 0..127
 * px, then either uses a mode 3 cached image or builds and decodes the frame, keeping bytes or the
 * image between calls according to mode.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    private byte mode; // 1 keeps the last frame's bytes, 2 keeps the last image, 3 uses a per-frame image cache
    byte[] data; // Frame table followed by the image chunks
    byte frameCount; // Number of sprite frames
    private byte[] frameBytes; // Raw data of the current frame to be drawn
    private Image currentImage; // Image object of the current frame
    private Image[] images; // Mode 3 frame cache
    private byte lastIndex; // Index of the last drawn frame

    /**
     * buildImageData overwrites bytes 19 and 23 with each frame's width and height from its
     * record, and leaves the other bytes of those fields unchanged.
     */
    private static final byte[] PNG_HEADER = {
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
        0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00, 0x1E, 0x00, 0x00, 0x00, 0x10, // Width and height in bytes 16-19 and 20-23
        0x08, 0x03, 0x00, 0x00, 0x00
    };

    private static final byte[] PNG_TRAILER = {
        0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82
    };

    /**
     * Reads the whole stream into data and closes it. data[0] gives the frame count, and it also
     * sizes the image cache, which only mode 3 allocates.
     */
    public SpriteSheet(DataInputStream input, int newMode) throws Exception {
        this.mode = (byte) newMode;
        this.data = readAll(input);
        this.lastIndex = -1;
        if (newMode == 3) {
            images = new Image[data[0]];
        }
        this.frameCount = data[0];
    }

    /**
     * Valid only in mode 3, the only mode that allocates images; the same holds for loadImage.
     */
    void releaseImage(byte frameIndex) throws Exception {
        images[frameIndex] = null;
    }

    void loadImage(byte frameIndex) throws Exception {
        byte[] imageData = buildImageData(frameIndex);
        images[frameIndex] = Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * Record i starts at 1 + 12 * i and holds width, height, a two-byte data offset, a two-byte
     * size, signed x and y draw offsets, and four bytes copied right after the header. The palette
     * block follows the records as a two-byte length and then its bytes. Example: with 5 frames,
     * the length sits at data[61..62] and the palette starts at data[63].
     */
    final byte[] buildImageData(byte frameIndex) throws Exception {
        int totalPaletteSize =
            (data[12 * frameCount + 1] << 8) +
            (data[12 * frameCount    + 2] & 0xFF);
        int frameSize =
            ((data[12 * frameIndex + 5] & 0xFF) << 8) +
            (data[12 * frameIndex    + 6] & 0xFF);
        // The length is the header, plus 4 record bytes, plus the palette, plus the frame bytes,
        // plus the trailer.
        byte[] result = new byte[PNG_HEADER.length + 4 + totalPaletteSize + frameSize + PNG_TRAILER.length];

        System.arraycopy(PNG_HEADER, 0, result, 0, PNG_HEADER.length);
        System.arraycopy(data, 9 + 12 * frameIndex, result, PNG_HEADER.length, 4);

        System.arraycopy(data, 12 * frameCount + 3, result, PNG_HEADER.length + 4, totalPaletteSize);

        // The frame offset is absolute within data.
        int frameOffset =
            ((data[12 * frameIndex + 3] & 0xFF) << 8) +
            (data[12 * frameIndex   + 4] & 0xFF);
        System.arraycopy(data, frameOffset, result, PNG_HEADER.length + 4 + totalPaletteSize, frameSize);

        System.arraycopy(PNG_TRAILER, 0, result, PNG_HEADER.length + 4 + totalPaletteSize + frameSize, PNG_TRAILER.length);

        result[19] = data[1 + 12 * frameIndex];
        result[23] = data[2 + 12 * frameIndex];

        return result;
    }

    short getDataSize(byte frameIndex) {
        return (short) (
            (data[1 + 12 * frameIndex] & 0xFF) * (data[2 + 12 * frameIndex] & 0xFF) * 2
        );
    }

    short getHeight(byte frameIndex) {
        return (short) (data[2 + 12 * frameIndex] & 0xFF);
    }

    short getWidth(byte frameIndex) {
        return (short) (data[1 + 12 * frameIndex] & 0xFF);
    }

    final void draw(Graphics g, int spriteIndex, int posX, int posY) throws Exception {
        // An index at or beyond the frame count draws nothing.
        if (spriteIndex >= data[0]) {
            return;
        }

        // The box is placed at the position plus the record's signed offsets, and the frame is
        // skipped when that box lies wholly outside 0..127 px.
        if (
            posX + data[7 + 12 * spriteIndex] > 127 || posY + data[8 + 12 * spriteIndex] > 127 ||
            posX + data[7 + 12 * spriteIndex] + (data[1 + 12 * spriteIndex] & 0xFF) <= 0 ||
            posY + data[8 + 12 * spriteIndex] + (data[2 + 12 * spriteIndex] & 0xFF) <= 0
        ) {
            return;
        }

        if (
            mode == 3 && images[spriteIndex] != null
        ) { // Draw from cache
            g.drawImage(
                images[spriteIndex],
                posX + data[7 + 12 * spriteIndex],
                posY + data[8 + 12 * spriteIndex],
                Graphics.TOP | Graphics.LEFT
            );
            return;
        }

        // Modes 1 and 2 reuse the stored frame when the same index is drawn again; other modes
        // rebuild the bytes on every call.
        if (
            lastIndex != spriteIndex || (mode != 1 && mode != 2)
         ) { // Generate raw image data
            frameBytes = buildImageData((byte) spriteIndex);
        }

        if (
            lastIndex != spriteIndex || mode != 2
        ) { // Recreate the image unless mode 2 still holds this frame
            // The old image is dropped and a collection is requested before decoding, so two
            // decoded images need not be held at once.
            currentImage = null;
            System.gc();
            currentImage = Image.createImage(frameBytes, 0, frameBytes.length);
        }

        // Draw the image
        g.drawImage(
            currentImage,
            posX + data[7 + 12 * spriteIndex],
            posY + data[8 + 12 * spriteIndex],
            Graphics.TOP | Graphics.LEFT
        );

        lastIndex = (byte) spriteIndex;

        // Mode 1 keeps only the bytes, mode 2 keeps only the image, and other modes keep neither,
        // matching the reuse checks above.
        if (mode != 1) {
            frameBytes = null;
        }

        if (mode != 2) {
            currentImage = null;
        }
    }

    /**
     * Grows the buffer by 1024 bytes whenever it fills, so every read has room. Example: 1500
     * bytes fill the first 1024, the buffer grows to 2048, and the result is trimmed to 1500. The
     * stream is closed after end of input.
     */
    private static final byte[] readAll(DataInputStream input) throws IOException {
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int bytesRead = 0, length;

        while ((length = input.read(buffer, bytesRead, buffer.length - bytesRead)) != -1) {
            bytesRead += length;
            if (bytesRead == buffer.length) {
                byte[] newBuffer = new byte[buffer.length + bufferSize];
                System.arraycopy(buffer, 0, newBuffer, 0, bytesRead);
                buffer = null;
                buffer = newBuffer;
                newBuffer = null;
            }
        }

        byte[] finalBuffer = new byte[bytesRead];
        System.arraycopy(buffer, 0, finalBuffer, 0, bytesRead);
        input.close();
        return finalBuffer;
    }
}
