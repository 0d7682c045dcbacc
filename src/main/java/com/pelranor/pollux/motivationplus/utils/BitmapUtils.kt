/*
 * Makes solid colour swatches as bitmaps for views that show a chosen colour.
 */
package com.pelranor.pollux.motivationplus.utils

import android.graphics.Bitmap

class BitmapUtils {
    /**
     * A small square bitmap filled with the colour, used as a colour indicator.
     */
    fun colorToBitmap(color: Int): Bitmap {
        // The bitmap is 48 by 48 pixels in ARGB_8888, so the colour's alpha is kept.
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        return bitmap
    }
}
