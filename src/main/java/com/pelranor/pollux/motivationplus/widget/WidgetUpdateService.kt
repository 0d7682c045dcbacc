/*
 * Started service that redraws every widget of the provider in a Handler loop every 50 ms. Each
 * start refreshes age values and colors and registers a receiver for INFO_UPDATED, which runs the
 * same refresh. It then reloads the widget ids and restarts the loop. With no widgets left, the
 * service stops itself.
 */
package com.pelranor.pollux.motivationplus.widget

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder

import com.pelranor.pollux.motivationplus.AgeHandler
import com.pelranor.pollux.motivationplus.Const
import com.pelranor.pollux.motivationplus.utils.PrefsManager

class WidgetUpdateService : Service() {

    private var context: Context? = null
    /**
     * A 50 ms period gives about 20 redraws a second for each widget.
     */
    internal val updateFrequencyMs = 50L
    private var dataUpdateReceiver: DataUpdateReceiver? = null
    private var appWidgetIds: MutableList<Int> = ArrayList()
    val ageHandler: AgeHandler by lazy { AgeHandler(PrefsManager(this)) }
    private val handler: Handler by lazy { Handler() }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        context = this
        // This reset walks the previous id list, which is empty on the first start, so here it
        // mainly refreshes the age values. Colors for the new list load in startUpdatingWidgets.
        reset()
        setDataUpdateReceiver()
        val widgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context, MotivationWidget::class.java)
        appWidgetIds = widgetManager.getAppWidgetIds(widgetComponent).toMutableList()
        startUpdatingWidgets()
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read here, so a null intent on restart is handled the same way.
        return Service.START_STICKY
    }

    private fun startUpdatingWidgets() {
        if (appWidgetIds.isEmpty()) {
            stopSelf()
        } else {
            reset()
            // A start while the loop runs replaces it, so one loop redraws the widgets.
            handler.removeCallbacksAndMessages(null)

            // Redraws every widget, then reschedules itself
            val r = object : Runnable {
                override fun run() {
                    for (appWidgetId in appWidgetIds) {
                        MotivationWidget.updateWidgetsInfo(context!!, appWidgetId, ageHandler)
                    }
                    // The next tick is posted only after the redraw, so the period is 50 ms plus
                    // the redraw time.
                    handler.postDelayed(this, updateFrequencyMs)
                }
            }
            r.run()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing pending callbacks stops the loop from posting again after the service is gone.
        handler.removeCallbacksAndMessages(null)
        if (dataUpdateReceiver != null)
            unregisterReceiver(dataUpdateReceiver)
    }

    private fun setDataUpdateReceiver() {
        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = DataUpdateReceiver()
        }
        val intentFilter = IntentFilter(Const.EVENT.INFO_UPDATED)
        // INFO_UPDATED broadcasts run reset, so changed age data or colors reach the next tick of
        // the loop.
        this.registerReceiver(dataUpdateReceiver, intentFilter)
    }

    /**
     * Recomputes the age values, then reloads the shared colors once for each widget id. The
     * running loop picks both up on its next redraw.
     */
    fun reset() {
        ageHandler.refreshAgeValues()
        for (appWidgetId in appWidgetIds) {
            MotivationWidget.updateWidgetsConfiguration(this, appWidgetId)
        }
    }

    /**
     * It is an inner class so that it can call reset on its service instance.
     */
    private inner class DataUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Const.EVENT.INFO_UPDATED)  {
                this@WidgetUpdateService.reset()
            }
        }
    }
}
