/*
 * Configure screen for a widget, opened by the host when a widget is placed and by a tap on the
 * widget. It reads the widget id from the intent extras and closes at once if there is none. The
 * add button starts the update service and returns RESULT_OK with that id. The configure button
 * opens the color preferences screen.
 */
package com.pelranor.pollux.motivationplus.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.pelranor.pollux.motivationplus.R
import com.pelranor.pollux.motivationplus.wallpaper.WidgetColorPreferencesActivity

class MotivationWidgetConfigureActivity: Activity() {

    internal var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // Set first, so that leaving the screen any way other than the add button returns
        // canceled. A canceled result tells the host not to add the new widget.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.motivation_widget_configure)
        findViewById<View>(R.id.widget_conf_add_widget).setOnClickListener(onAddClickListener)
        findViewById<View>(R.id.widget_conf_configure).setOnClickListener(onConfigureClickListener)
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // With no valid id there is no widget to confirm, so the activity finishes with the
        // canceled result.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }
    }

    internal var onAddClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(it: View) {
            // Starting the service first makes the widget begin redrawing. The result must carry
            // the same id for the host to accept the widget.
            startWidgetService()
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }
    }

    internal var onConfigureClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(it: View) {
            startActivity(Intent(this@MotivationWidgetConfigureActivity, WidgetColorPreferencesActivity::class.java))
        }
    }

    private fun startWidgetService() {
        val intent = Intent(this, WidgetUpdateService::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        startService(intent)
    }
}
