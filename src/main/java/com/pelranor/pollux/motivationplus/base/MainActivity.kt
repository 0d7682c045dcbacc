/*
 * Starts the app in full screen, sets the main layout and puts the quotes screen in its container.
 */
package com.pelranor.pollux.motivationplus.base

import android.os.Bundle
import com.pelranor.pollux.motivationplus.R

/**
 * The launcher: a full screen activity whose container starts with the quotes screen.
 */
class MainActivity : FullscreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestFullscreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This runs on every creation, recreation included, so after a rotation a new
        // StartingFragment replaces the restored screen.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_container, StartingFragment())
            .commit()
    }
}
