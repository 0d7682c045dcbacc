/*
 * Shows a live age counter on home screen widgets and keeps its refresh service running only while
 * at least one widget exists. onEnabled and onDisabled store a flag in preferences, and onDisabled
 * also stops WidgetUpdateService. onUpdate checks the flag, starts that service and reloads
 * colors. The colors are kept in companion-object fields that every widget and the service share.
 * updateWidgetsConfiguration writes them from ColorsStorage and updateWidgetsInfo reads them, so
 * new colors show only from the next updateWidgetsInfo call.
 */
package com.pelranor.pollux.motivationplus.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.pelranor.pollux.motivationplus.AgeHandler
import com.pelranor.pollux.motivationplus.Const
import com.pelranor.pollux.motivationplus.R
import com.pelranor.pollux.motivationplus.utils.ColorsStorage
import com.pelranor.pollux.motivationplus.utils.PrefsManager

class MotivationWidget: AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The flag is true only after onEnabled has run, so update broadcasts that arrive after
        // onDisabled start nothing.
        if (PrefsManager(context).getBoolean(Const.KEY.ARE_WIDGETS_ADDED)) {
            for (appWidgetId in appWidgetIds) {
                val intent = Intent(context, WidgetUpdateService::class.java)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

                // The service's onStartCommand looks up every widget id of this provider by
                // itself, so each start redraws all widgets, not just this one.
                context.startService(intent)
                for (appWidgetId in appWidgetIds) {
                    updateWidgetsConfiguration(context, appWidgetId)
                }
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {

    }

    override fun onEnabled(context: Context) {
        PrefsManager(context).save(Const.KEY.ARE_WIDGETS_ADDED, true)
    }

    override fun onDisabled(context: Context) {
        PrefsManager(context).save(Const.KEY.ARE_WIDGETS_ADDED, false)
        context.stopService(Intent(context, WidgetUpdateService::class.java))
    }

    companion object {
        /**
         * These fields are process-wide, so all widgets are drawn with one shared color set.
         */
        private var labelColor = R.color.grey_text
        private var digitsColor = R.color.black
        private var bgColor = android.R.color.transparent

        /**
         * Builds a fresh RemoteViews on each call, with the integer and fractional parts of the
         * age as separate texts and the current shared colors. It makes a tap reopen the configure
         * activity for this widget. The service loop calls it for every widget every 50 ms.
         */
        internal fun updateWidgetsInfo(context: Context, appWidgetId: Int, ageHandler: AgeHandler) {
            val ageDoubleRepresentation = ageHandler.getAgeDoubleRepresentation()
            val views = RemoteViews(context.packageName, R.layout.motivation_widget)
            views.setTextViewText(R.id.widget_view_age_int, ageDoubleRepresentation.ageBeforeDot)
            views.setTextViewText(R.id.widget_view_age_float, ageDoubleRepresentation.ageAfterDot)
            // RemoteViews.setInt calls the named method on the container view, which here sets the
            // whole widget background.
            views.setInt(R.id.widget_view_container, "setBackgroundColor", bgColor)
            views.setTextColor(R.id.widget_view_age_label, labelColor)
            views.setTextColor(R.id.widget_view_age_float, digitsColor)
            views.setTextColor(R.id.widget_view_age_int, digitsColor)

            val initIntent = Intent(context, MotivationWidgetConfigureActivity::class.java)
            initIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The request code keeps one PendingIntent per widget; extras alone would not tell them apart.
            val pi = PendingIntent.getActivity(context, appWidgetId, initIntent, 0)

            views.setOnClickPendingIntent(R.id.widget_view_container, pi)
            val manager = AppWidgetManager.getInstance(context)
            manager.updateAppWidget(appWidgetId, views)
        }

        // Loads the stored colors; they are applied on the next updateWidgetsInfo call
        internal fun updateWidgetsConfiguration(context: Context, appWidgetId: Int) {
            val colorStorage = ColorsStorage(context)
            val views = RemoteViews(context.packageName, R.layout.motivation_widget)
            // These values replace the colors for all widgets at once, not just for appWidgetId.
            bgColor = colorStorage.backgroundColor
            labelColor = colorStorage.labelColor
            digitsColor = colorStorage.digitsColor
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
        }
    }
}
