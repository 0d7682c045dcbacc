/*
 * Stores the wallpaper's background, digits and label colors through PrefsManager, with 0 standing
 * for an unset color. Each getter turns a stored 0 into a color taken from resources, and each
 * setter saves the new value at once. resetColorValuesToDefaults writes 0 to all three keys, so
 * the next reads return the defaults. A color whose int value is exactly 0, which is fully
 * transparent black, therefore reads back as the default.
 */
package com.pelranor.pollux.motivationplus.utils

import android.content.Context
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat

import com.pelranor.pollux.motivationplus.Const
import com.pelranor.pollux.motivationplus.R

class ColorsStorage(val context: Context) {
    private val prefsManager = PrefsManager(context)

    // a stored 0 means "not set", so the default color is used
    var backgroundColor: Int
        get() = with(prefsManager.getInt(Const.KEY.WALLPAPER_BG_COLOR)) {
            if (this == 0) defaultBackgroundColor else this
        }
        set(@ColorInt color) = prefsManager.save(Const.KEY.WALLPAPER_BG_COLOR, color)

    var digitsColor: Int
        get() = with(prefsManager.getInt(Const.KEY.WALLPAPER_DIGITS_COLOR)) {
            if (this == 0) defaultDigitsColor else this
        }
        set(@ColorInt color) = prefsManager.save(Const.KEY.WALLPAPER_DIGITS_COLOR, color)

    var labelColor: Int
        get() = with(prefsManager.getInt(Const.KEY.WALLPAPER_LABEL_COLOR)) {
            if (this == 0) defaultLabelColor else this
        }
        set(@ColorInt color) = prefsManager.save(Const.KEY.WALLPAPER_LABEL_COLOR, color)

    /**
     * The default is resolved from resources on every access and is never written to storage.
     */
    private val defaultBackgroundColor get() = ContextCompat.getColor(context, R.color.default_bg_color)

    private val defaultDigitsColor get() = ContextCompat.getColor(context, R.color.default_digits_color)

    private val defaultLabelColor get() = ContextCompat.getColor(context, R.color.default_label_color)

    fun resetColorValuesToDefaults() {
        prefsManager.save(Const.KEY.WALLPAPER_BG_COLOR, 0)
        prefsManager.save(Const.KEY.WALLPAPER_DIGITS_COLOR, 0)
        prefsManager.save(Const.KEY.WALLPAPER_LABEL_COLOR, 0)
    }
}
