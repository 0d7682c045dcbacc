/*
 * Checks the home screen widget under Robolectric: the provider, the update service that keeps
 * widget views ticking, and the configure screen. Widgets come from the shadow AppWidgetManager,
 * whose createWidget calls the provider's onUpdate. onUpdate starts WidgetUpdateService, which the
 * test then builds from the recorded intent. Stored colours and the INFO_UPDATED broadcast reach
 * the widget views through that service. Disabling clears the ARE_WIDGETS_ADDED flag, so later
 * updates start nothing.
 */
package com.pelranor.pollux.motivationplus

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.pelranor.pollux.motivationplus.utils.ColorsStorage
import com.pelranor.pollux.motivationplus.utils.PrefsManager
import com.pelranor.pollux.motivationplus.wallpaper.WidgetColorPreferencesActivity
import com.pelranor.pollux.motivationplus.widget.MotivationWidget
import com.pelranor.pollux.motivationplus.widget.MotivationWidgetConfigureActivity
import com.pelranor.pollux.motivationplus.widget.WidgetUpdateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedMessageQueue
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun addWidget(): Int {
        // ENABLED is sent by hand first, as the system would for the first widget; createWidget
        // then inflates the layout for a new id.
        MotivationWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        return widgets.createWidget(MotivationWidget::class.java, R.layout.motivation_widget)
    }

    @Test
    fun widgetShowsTheTickingAgeInTheStoredColoursAndOpensItsConfigureScreen() {
        PrefsManager(app).save(Const.KEY.YEAR, 1990)
        val colors = ColorsStorage(app)
        colors.backgroundColor = Color.BLUE
        colors.digitsColor = Color.RED
        colors.labelColor = Color.YELLOW
        addWidget() // the tap below is on the second widget
        val id = addWidget()
        // The recorded intent is reused so the service gets whatever extras the provider put in
        // it.
        val started = shadowOf(app).nextStartedService
        assertEquals(WidgetUpdateService::class.java.name, started.component!!.className)
        // Creating the service and sending one start command (flags 0, start id 1) begins the loop
        // that fills the widget views.
        Robolectric.buildService(WidgetUpdateService::class.java, started).create().startCommand(0, 1)

        // This is the view the shadow built from the layout; it receives every later RemoteViews
        // update for this id.
        val view = widgets.getViewFor(id)
        fun text(id: Int) = view.findViewById<TextView>(id)!!
        // The integer part must match what AgeHandler computes from the same preferences.
        assertEquals(AgeHandler(PrefsManager(app)).getAgeDoubleRepresentation().ageBeforeDot,
            text(R.id.widget_view_age_int).text.toString())
        assertEquals(Color.BLUE, (view.findViewById<View>(R.id.widget_view_container)!!.background as ColorDrawable).color)
        // Both parts of the age take the digits colour, and the label takes its own colour.
        assertEquals(listOf(Color.RED, Color.RED, Color.YELLOW), listOf(R.id.widget_view_age_int,
            R.id.widget_view_age_float, R.id.widget_view_age_label).map { text(it).currentTextColor })
        val fraction = text(R.id.widget_view_age_float).text.toString()
        idle(1000)
        // One second later the fraction has moved, so updates keep coming.
        assertNotEquals(fraction, text(R.id.widget_view_age_float).text.toString())

        colors.digitsColor = Color.GREEN
        // The new colour reaches the running widget after this broadcast, within 100 ms here.
        app.sendBroadcast(Intent(Const.EVENT.INFO_UPDATED))
        idle(100)
        assertEquals(Color.GREEN, text(R.id.widget_view_age_int).currentTextColor)

        // The tap fires the container's click intent, which opens the configure screen.
        view.findViewById<View>(R.id.widget_view_container)!!.performClick()
        val configure = shadowOf(app).nextStartedActivity
        assertEquals(MotivationWidgetConfigureActivity::class.java.name, configure.component!!.className)
        // The intent carries the tapped widget's own id, not the first widget's, so each widget
        // has its own intent.
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun serviceStopsItselfWithoutWidgets() {
        // No widget was added, so the service calls stopSelf on its first command.
        val service = Robolectric.buildService(WidgetUpdateService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun disablingClearsTheFlagAndStopsTheServiceSoLaterUpdatesStartNothing() {
        val id = addWidget()
        // Service starts from adding the widget are cleared, so only starts after disabling are
        // seen.
        shadowOf(app).clearStartedServices()
        MotivationWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertFalse(PrefsManager(app).getBoolean(Const.KEY.ARE_WIDGETS_ADDED))
        assertEquals(WidgetUpdateService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // An update after disabling starts no service, because the flag is now false.
        MotivationWidget().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun configureScreenWithoutAWidgetIdClosesCancelled() {
        // Started without EXTRA_APPWIDGET_ID, the screen finishes during setup with
        // RESULT_CANCELED.
        val activity = Robolectric.buildActivity(MotivationWidgetConfigureActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun configureOpensTheColoursAndAddStartsTheServiceAndReturnsTheId() {
        // 7 is an arbitrary widget id; the screen must pass it on to the service and return it in
        // its result.
        val intent = Intent(app, MotivationWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        val activity = Robolectric.buildActivity(MotivationWidgetConfigureActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.widget_conf_configure)!!.performClick()
        assertEquals(WidgetColorPreferencesActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
        // Opening the colours screen leaves the configure screen open and its result still
        // cancelled.
        assertFalse(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

        activity.findViewById<View>(R.id.widget_conf_add_widget)!!.performClick()
        // Adding starts the service with the same id, sets RESULT_OK with that id in the result
        // intent and finishes, which is the result a widget host expects from a configure
        // activity.
        assertEquals(7, shadowOf(activity).nextStartedService.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(7, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun restartedServiceRunsOneLoopAndStopsItWhenDestroyed() {
        addWidget()
        // The paused queue's size counts the messages waiting on the main looper, here the
        // service's loop.
        val loops = shadowOf(Looper.getMainLooper().queue) as ShadowPausedMessageQueue
        val service = Robolectric.buildService(WidgetUpdateService::class.java).create().startCommand(0, 1)
        val oneLoop = loops.internalGetSize()
        service.startCommand(0, 2)
        // A second start command, with start id 2, queues no second loop.
        assertEquals(oneLoop, loops.internalGetSize())
        service.destroy()
        // Destroying the service removes its loop, so nothing at all is left scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        // No receiver whose class is nested in WidgetUpdateService is still registered, so
        // destroying also unregisters the service's receivers.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver.javaClass.enclosingClass == WidgetUpdateService::class.java })
    }
}
