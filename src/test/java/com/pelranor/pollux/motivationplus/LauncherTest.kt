package com.pelranor.pollux.motivationplus

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.pelranor.pollux.motivationplus.base.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherShowsAQuoteAndTheStartButton() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val quote = activity.findViewById<TextView>(R.id.starting_quote)!!
        val start = activity.findViewById<Button>(R.id.starting_start_button)!!
        assertTrue(activity.resources.getStringArray(R.array.quotes).contains(quote.text.toString()))
        assertEquals(View.VISIBLE, quote.visibility)
        assertEquals(activity.getString(R.string.start), start.text.toString())
        assertEquals(View.VISIBLE, start.visibility)
    }
}
