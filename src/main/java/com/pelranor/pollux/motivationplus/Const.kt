/*
 * Groups string constants: the shared preferences file name, the keys stored in that file, and one
 * event name.
 */
package com.pelranor.pollux.motivationplus

class Const {
    /**
     * AgeHandler reads the YEAR through MINUTE keys as ints and falls back to its own defaults
     * when a key is missing.
     */
    object KEY {
        val SHARED_PREFS_NAME = "motivationplus_shared_prefs"
        val YEAR = "year"
        val MONTH = "month"
        val DAY = "day"
        val HOUR = "hour"
        val MINUTE = "minute"
        val WALLPAPER_BG_COLOR = "wallpaper_bg_color"
        val WALLPAPER_DIGITS_COLOR = "wallpaper_digits_color"
        val WALLPAPER_LABEL_COLOR = "wallpaper_label_color"
        val ARE_WIDGETS_ADDED = "are_widgets_added"
    }

    object EVENT {
        val INFO_UPDATED = "info_updated"
    }
}
