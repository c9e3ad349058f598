/*
 * Tells whether a character has no glyph in the default font. It draws the character and a fixed
 * reference character into equal 32 by 32 alpha-only bitmaps and compares the raw pixel bytes;
 * identical bytes mean the character counts as missing.
 */
package com.meldetro.renamephotosandvideos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CharacterInFontTest {

    static final int BITMAP_WIDTH = 32, BITMAP_HEIGHT = 32;

    private static Bitmap drawBitmap(final String s)
    {
        final Bitmap.Config conf = Bitmap.Config.ALPHA_8;
        final Bitmap image = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, conf);
        final Canvas canvas = new Canvas(image);
        final Paint paint = new Paint();
        // Each string starts at the left edge with its baseline halfway down, so both strings are
        // placed the same way and only glyph shapes can differ.
        canvas.drawText(s, 0.0f, BITMAP_HEIGHT/2f, paint);
        return image;
    }

    private static byte[] getPixels(final Bitmap image)
    {
        // ALPHA_8 stores one byte per pixel, so this buffer holds 32 × 32 = 1024 bytes.
        final ByteBuffer buffer = ByteBuffer.allocate(image.getByteCount());
        image.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    // compares the rendering with that of a reference character
    public static boolean isCharacterMissingInFont(final String character)
    {
        final Bitmap image1 = drawBitmap(character);
        final byte[] pixels1 = getPixels(image1);

        final Bitmap image2 = drawBitmap("\u0978");
        final byte[] pixels2 = getPixels(image2);

        return Arrays.equals(pixels1, pixels2);
    }
}
