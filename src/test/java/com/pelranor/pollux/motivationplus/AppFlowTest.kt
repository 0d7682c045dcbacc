/*
 * Drives the app's screens end to end under Robolectric with a paused main looper: the quote
 * screen, the date and time pickers, the ticking age screen with its sound, and the way back. Time
 * moves only through idle, so every delay and fade in the app runs only when a test advances the
 * clock. Each test stores birth values through the pickers or directly, then checks both the
 * screen shown and what was saved or broadcast.
 */
package com.pelranor.pollux.motivationplus

import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.nineoldandroids.animation.ValueAnimator
import com.pelranor.pollux.motivationplus.base.AgeFragment
import com.pelranor.pollux.motivationplus.base.MainActivity
import com.pelranor.pollux.motivationplus.base.StartingFragment
import com.pelranor.pollux.motivationplus.utils.AgeComputer
import com.pelranor.pollux.motivationplus.utils.PrefsManager
import com.pelranor.pollux.motivationplus.utils.StringUtils
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Calendar
import com.wdullaer.materialdatetimepicker.R as PickerR

/**
 * Advances the paused main looper's clock by the given time, running every message and animation
 * frame that falls due within it.
 */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Counts every INFO_UPDATED intent the application has broadcast since the test began; Robolectric
 * keeps all of them, so the count only grows.
 */
fun infoUpdatedBroadcasts(context: android.content.Context) =
    shadowOf(context.applicationContext as android.app.Application).broadcastIntents
        .count { it.action == Const.EVENT.INFO_UPDATED }

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    @Before
    fun setUpHost() {
        // Robolectric empties the looper between tests, but the animation library keeps its running
        // animations in static state and would wait for a frame that never comes.
        ValueAnimator.clearAllAnimations()
        val app = RuntimeEnvironment.getApplication()
        // Registers the bundled track's resource URI with the shadow media player as a 1000 ms
        // clip that is ready with no delay, so the age screen can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.track}"),
            ShadowMediaPlayer.MediaInfo(1000, 0))
    }

    private fun launch(): MainActivity {
        // setup drives the activity through create, start and resume; two seconds of idling then
        // let the start screen's wait and fades finish.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(2000)
        return activity
    }

    /**
     * Returns the fragment currently in the main container, which is how the tests tell which
     * screen is showing.
     */
    private fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_container)

    /**
     * The !! makes a missing view fail the test at once instead of skipping the click.
     */
    private fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun launcherShowsAQuoteAndTheStartButton() {
        val activity = launch()
        // The shown quote may be any entry of the array, so only membership is checked.
        assertTrue(activity.resources.getStringArray(R.array.quotes).contains(activity.text(R.id.starting_quote)))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.starting_quote)!!.visibility)
        assertEquals(activity.getString(R.string.start), activity.text(R.id.starting_start_button))
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.starting_start_button)!!.visibility)
    }

    @Test
    fun quoteButtonsWrapAroundAndDropTapsDuringASwap() {
        val activity = launch()
        val quotes = activity.resources.getStringArray(R.array.quotes)
        (activity.screen() as StartingFragment).quoteNum = quotes.size - 1
        // Starting at the last index, the first left tap wraps to index 0. The second left tap
        // lands during that swap and is dropped; if it were not, the quote would be at index 1.
        activity.click(R.id.starting_left_button)
        activity.click(R.id.starting_left_button)
        idle(1500)
        assertEquals(quotes[0], activity.text(R.id.starting_quote))
        // A right tap from index 0 wraps the other way, to the last quote.
        activity.click(R.id.starting_right_button)
        idle(1500)
        assertEquals(quotes[quotes.size - 1], activity.text(R.id.starting_quote))
    }

    /** Opens the date picker from the start button, picks 1990-03-15 and returns the time picker. */
    private fun chooseDate(activity: MainActivity): TimePickerDialog {
        activity.click(R.id.starting_start_button)
        idle(100)
        // The picker library uses the platform fragment manager, not the support one, so the
        // dialog is found there by its tag.
        val datePicker = activity.fragmentManager.findFragmentByTag("date_picker") as DatePickerDialog
        assertFalse(datePicker.isCancelable)
        // Calendar months count from 0, so the 0 here is January.
        assertEquals(listOf(1900, 0, 1), datePicker.minDate.let { listOf(it[Calendar.YEAR], it[Calendar.MONTH], it[Calendar.DAY_OF_MONTH]) })
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        // Only the day of year is compared: the latest selectable date is yesterday, so today
        // cannot be chosen as a birth date.
        assertEquals(yesterday[Calendar.DAY_OF_YEAR], datePicker.maxDate[Calendar.DAY_OF_YEAR])
        // Month 2 is March in the picker's 0-based months; the app stores it as 3, as the check
        // below shows.
        datePicker.onDayOfMonthSelected(1990, 2, 15)
        datePicker.dialog.findViewById<View>(PickerR.id.mdtp_ok)!!.performClick()
        idle(100)
        val prefs = PrefsManager(activity)
        assertEquals(listOf(1990, 3, 15), listOf(Const.KEY.YEAR, Const.KEY.MONTH, Const.KEY.DAY).map { prefs.getInt(it) })
        // Choosing the date alone already sends one update, before any time is chosen.
        assertEquals(1, infoUpdatedBroadcasts(activity))
        val timePicker = activity.fragmentManager.findFragmentByTag("time_picker") as TimePickerDialog
        assertTrue(timePicker.is24HourMode)
        // The time picker opens in 24 hour mode at noon.
        assertEquals(Timepoint(12, 0), timePicker.selectedTime)
        return timePicker
    }

    @Test
    fun chosenBirthDateAndTimeAreStoredAndLeadToTheAge() {
        val activity = launch()
        val timePicker = chooseDate(activity)
        // Setting the time on the radial layout and then pressing OK stands in for dragging the
        // clock hands.
        timePicker.dialog.findViewById<RadialPickerLayout>(PickerR.id.mdtp_time_picker)!!.setTime(Timepoint(8, 30))
        timePicker.dialog.findViewById<View>(PickerR.id.mdtp_ok)!!.performClick()
        idle(1500)
        val prefs = PrefsManager(activity)
        assertEquals(listOf(8, 30), listOf(prefs.getInt(Const.KEY.HOUR), prefs.getInt(Const.KEY.MINUTE)))
        // The chosen time sends a second update, after the one sent for the date.
        assertEquals(2, infoUpdatedBroadcasts(activity))
        assertTrue(activity.screen() is AgeFragment)
    }

    @Test
    fun cancellingTheTimePickerStillLeadsToTheAge() {
        val activity = launch()
        val cancel = chooseDate(activity).dialog.findViewById<TextView>(PickerR.id.mdtp_cancel)!!
        // The cancel button reads i_dont_know, and pressing it still leads on to the age screen.
        assertEquals(activity.getString(R.string.i_dont_know), cancel.text.toString())
        cancel.performClick()
        idle(1500)
        // No hour is stored at all, so the age uses the default for that key.
        assertFalse(PrefsManager(activity).isKeyExist(Const.KEY.HOUR))
        assertTrue(activity.screen() is AgeFragment)
    }

    @Test
    fun storedBirthDateShowsTheTickingAgeWithSoundAndATapReturnsOnce() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = PrefsManager(app)
        listOf(Const.KEY.YEAR to 1990, Const.KEY.MONTH to 3, Const.KEY.DAY to 15, Const.KEY.HOUR to 8, Const.KEY.MINUTE to 30)
            .forEach { prefs.save(it.first, it.second) }
        val activity = launch()
        // With a birth date stored, the start button reads my_age instead of start.
        assertEquals(activity.getString(R.string.my_age), activity.text(R.id.starting_start_button))
        activity.click(R.id.starting_start_button)
        idle(1500)
        val age = activity.screen() as AgeFragment
        // The age screen starts its track as soon as it shows.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(age.mediaPlayer).state)
        val expected = AgeComputer.computeAge(1990, 3, 15, 8, 30)
        assertEquals(expected.toInt().toString(), activity.text(R.id.time_view_age_int))
        val fraction = activity.text(R.id.time_view_age_float)
        // Only five characters are compared because the age keeps growing between computing the
        // expected value and reading the view.
        assertEquals(StringUtils.getAgeAfterDot(expected.toString()).take(5), fraction.take(5))
        // The fraction is a dot and eleven digits, the same twelve characters that getAgeAfterDot
        // keeps.
        assertEquals(12, fraction.length)
        idle(1000)
        // After one second the fraction has changed, so the view keeps updating and is not drawn
        // just once.
        assertNotEquals(fraction, activity.text(R.id.time_view_age_float))

        var startScreens = 0
        // The callback is registered only now, so it counts start screens created on the way back
        // and not the first one; false leaves child fragments out.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                if (f is StartingFragment) startScreens++
            }
        }, false)
        // A tap on the age view followed by one on the back button must together create exactly
        // one start screen.
        activity.click(R.id.time_view_main)
        activity.click(R.id.main_back_button)
        idle(1500)
        assertEquals(1, startScreens)
        assertTrue(activity.screen() is StartingFragment)
        // END is the shadow's state after release, so leaving the age screen frees the player
        // rather than only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(age.mediaPlayer).state)
    }

    @Test
    fun screensLeftMidwayCrashNothingAndStopTicking() {
        // Only the year is stored, and that is enough for the start button to lead to the age
        // screen.
        PrefsManager(RuntimeEnvironment.getApplication()).save(Const.KEY.YEAR, 1990)
        // Sent to the background during the fade to the age screen: the switch still happens.
        val background = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waiting 600 ms passes the start screen's 500 ms wait, after which the button takes the
        // tap.
        idle(600)
        background.get().click(R.id.starting_start_button)
        // State is saved and the activity stopped while the fade is still running, before the
        // switch is due.
        background.pause().saveInstanceState(Bundle()).stop()
        idle(1500)
        assertTrue(background.get().screen() is AgeFragment)
        background.destroy()
        // Rotated away in the start screen's 500 ms wait, a quote swap, the fade to the age screen,
        // the age's intro fades and the back button's wait.
        for ((tap, leaveAfter) in listOf(0 to 0L, R.id.starting_left_button to 0L, R.id.starting_start_button to 0L,
                R.id.starting_start_button to 2000L, R.id.starting_start_button to 6000L)) {
            // Each pair names the view to tap (0 for none) and how long to wait after the tap
            // before tearing the activity down.
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            if (tap != 0) {
                idle(600)
                controller.get().click(tap)
            }
            idle(leaveAfter)
            controller.pause().saveInstanceState(Bundle()).stop().destroy()
            idle(15000)
            // Duration.ZERO means nothing is left queued on the main looper: every delayed step
            // and animation either ended or was cancelled along with its screen.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        }
    }
}
