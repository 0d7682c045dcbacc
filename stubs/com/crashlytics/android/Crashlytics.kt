// Stand-in for the Crashlytics crash reporter (a remote service, not served here): it only logs.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun logException(throwable: Throwable) {
        // Writes the throwable to Logcat at error level; the real call records a non-fatal report
        // instead.
        Log.e("Crashlytics", "logException", throwable)
    }
}
