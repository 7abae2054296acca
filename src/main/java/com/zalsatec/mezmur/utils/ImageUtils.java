/*
 * Builds a new bitmap with the image on top and a flipped, fading copy of its lower half below it.
 */
package com.zalsatec.mezmur.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

public class ImageUtils {
    /**
     * Transparent gap, in pixels, left between the image and its reflection.
     */
    private static final int REFLECTION_GAP = 4;

    /**
     * Returns the image with its mirrored lower half below it, fading out towards the bottom.
     */
    public static Bitmap applyReflection(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();

        Matrix matrix = new Matrix();
        // A y scale of -1 flips the copied rows upside down.
        matrix.preScale(1, -1);
        // Copies the lower half; for a height of 100, that is rows 50 to 99, flipped.
        Bitmap reflection = Bitmap.createBitmap(original, 0, height / 2, width, height / 2, matrix, false);

        // A 100-pixel-high image gives 100 + 4 + 50 = 154 rows.
        Bitmap result = Bitmap.createBitmap(width, height + REFLECTION_GAP + height / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0, 0, null);
        canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);

        Paint paint = new Paint();
        // Alpha goes from 0x70 at the top of the gap to 0 at the bottom.
        paint.setShader(new LinearGradient(0, height, 0, result.getHeight(), 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        // DST_IN keeps the pixels already drawn, scaled by the gradient's alpha, so the rectangle
        // fades the reflection instead of painting white over it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height, width, result.getHeight(), paint);
        return result;
    }
}
