/*
 * Subclass of ColorPreferencesActivity that adds no behaviour; its onCreate only calls the
 * parent's.
 */
package com.pelranor.pollux.motivationplus.wallpaper

import android.os.Bundle

class WallpaperColorPreferencesActivity : ColorPreferencesActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
