/*
 * Application subclass that initialises JodaTimeAndroid with the application context when the app
 * is created.
 */
package com.pelranor.pollux.motivationplus

import android.app.Application
import net.danlew.android.joda.JodaTimeAndroid

class MotivationApp : Application() {
    override fun onCreate() {
        JodaTimeAndroid.init(this)
        super.onCreate()
    }
}
