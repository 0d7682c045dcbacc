package com.pelranor.pollux.motivationplus.base

import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.view.WindowManager

/**
 * Provides methods to switch to full screen mode.
 */
open class FullscreenActivity : AppCompatActivity() {
    /**
     * Request full screen mode.
     */
    @Suppress("DEPRECATION")
    protected fun requestFullscreen(){
        // Hide window title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Hide status bar
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
