/*
 * Pixel helpers for icon matching: one resizes a bitmap to exact dimensions and the other scores
 * two bitmaps by the share of identical pixels.
 */
package com.pelvitia.nav.garmin.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class BitmapUtils {

    /**
     * Counts exact ARGB equality at each index of imgA, so imgB needs at least as many pixels;
     * example: 4500 equal pixels out of 5184 (72x72) gives about 86.8.
     */
    public static double similarityPercent(Bitmap imgA, Bitmap imgB) {
        int[] pixA = new int[imgA.getHeight() * imgA.getWidth()];
        int[] pixB = new int[imgB.getHeight() * imgB.getWidth()];
        imgA.getPixels(pixA, 0, imgA.getWidth(), 0, 0, imgA.getWidth(), imgA.getHeight());
        imgB.getPixels(pixB, 0, imgB.getWidth(), 0, 0, imgB.getWidth(), imgB.getHeight());
        int matching = 0;
        for (int i = 0; i < pixA.length; i++) {
            if (pixA[i] == pixB[i]) {
                matching++;
            }
        }
        return (matching / (double) pixA.length) * 100;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Calculate the scale factor to resize the image
        Matrix matrix = new Matrix();
        // Separate x and y factors stretch to the exact target size without keeping the aspect
        // ratio; the false flag turns off filtering.
        matrix.postScale((float) newWidth / width, (float) newHeight / height);

        // Create a new bitmap with the specified width and height
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }
}
