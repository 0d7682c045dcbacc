/*
 * Runs a live wallpaper that redraws a person's age, split into the part before and the part after
 * the dot, about every 50 ms. The service keeps a list of live engines, and one broadcast receiver
 * for the info-updated event resets every engine in that list. When an engine becomes visible, it
 * posts a runnable that draws a frame and then schedules itself again. Losing visibility or the
 * surface removes that runnable. Each frame inflates a layout, fills it with the current values
 * and colours, and draws it into a full-width band centred on the canvas.
 */
package com.pelranor.pollux.motivationplus.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.service.wallpaper.WallpaperService
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.pelranor.pollux.motivationplus.AgeHandler
import com.pelranor.pollux.motivationplus.Const
import com.pelranor.pollux.motivationplus.R
import com.pelranor.pollux.motivationplus.utils.ColorsStorage
import com.pelranor.pollux.motivationplus.utils.PrefsManager

class MotivationWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine {
        // This registers the receiver on every engine creation, but the receiver object is created
        // only once and reused.
        setDataUpdateReceiver()
        // Every engine is kept until it is destroyed, so a preview does not take the live one's place.
        val myWallpaperEngine = MyWallpaperEngine()
        myWallpaperEngines.add(myWallpaperEngine)
        return myWallpaperEngine
    }

    /**
     * These are the engines the receiver resets; each engine removes itself in its own onDestroy.
     */
    private val myWallpaperEngines = mutableListOf<MyWallpaperEngine>()

    private var dataUpdateReceiver: DataUpdateReceiver? = null

    private fun setDataUpdateReceiver() {
        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = DataUpdateReceiver()
        }
        val intentFilter = IntentFilter(Const.EVENT.INFO_UPDATED)
        registerReceiver(dataUpdateReceiver, intentFilter)
    }

    /**
     * Unregistering stops broadcasts from reaching engines after the service is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (dataUpdateReceiver != null)
            unregisterReceiver(dataUpdateReceiver)
    }

    private inner class DataUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only this action causes a reset of every live engine.
            if (intent.action == Const.EVENT.INFO_UPDATED) {
                myWallpaperEngines.forEach { it.reset() }
            }
        }
    }

    inner class MyWallpaperEngine : Engine() {
        /**
         * Lazy, but forced during construction: init calls reset(), which needs ageHandler, which
         * needs prefsManager.
         */
        internal val prefsManager: PrefsManager by lazy { PrefsManager(this@MotivationWallpaperService) }

        /**
         * Created without a looper argument, so it uses the creating thread's looper; every frame
         * is drawn on that thread.
         */
        val handler: Handler = Handler()

        // Redraws the age every 50 ms while the wallpaper is visible
        private val runnable = object : Runnable {
            override fun run() {
                drawAgeDouble()
                // The runnable reschedules itself, so a single post starts a loop that runs until
                // removeCallbacks is called.
                handler.postDelayed(this, 50)
            }
        }

        private val ageHandler by lazy { AgeHandler(prefsManager) }

        /**
         * Set in onSurfaceChanged; drawAgeDouble uses width as the band's full width.
         */
        private var width: Int = 0
        private var height: Int = 0

        private var bgColor: Int = 0
        private var digitsColor: Int = 0
        private var labelColor: Int = 0
        /**
         * While false, onTouchEvent ignores the event completely, including the call to super.
         */
        private var touchEnabled: Boolean = false

        private val paint = Paint()
        private var visible = true

        /**
         * Initialisers run in declaration order, so paint and the lazy delegates above already
         * exist when reset() loads the values and colours for the first frame.
         */
        init {
            paint.isAntiAlias = true
            paint.color = Color.WHITE
            reset()
        }

        /**
         * Called from init and by the receiver; the next tick draws with the new values.
         */
        fun reset() {
            ageHandler.refreshAgeValues()
            // Through ColorsStorage, so a colour never stored (0) shows its default, not transparent.
            val colorsStorage = ColorsStorage(this@MotivationWallpaperService)
            bgColor = colorsStorage.backgroundColor
            digitsColor = colorsStorage.digitsColor
            labelColor = colorsStorage.labelColor
        }

        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) {
                handler.post(runnable)
            } else {
                handler.removeCallbacks(runnable)
            }
        }

        override fun onDestroy() {
            super.onDestroy()
            myWallpaperEngines.remove(this)
        }

        /**
         * A destroyed surface cannot be locked, so the loop is stopped here too, not only when
         * visibility changes.
         */
        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            this.visible = false
            handler.removeCallbacks(runnable)
        }

        /**
         * The size is stored before super is called, so the next frame uses it.
         */
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            this.width = width
            this.height = height
            super.onSurfaceChanged(holder, format, width, height)
        }

        override fun onTouchEvent(event: MotionEvent) {
            if (touchEnabled) {
                val holder = surfaceHolder

                var c: Canvas? = null
                try {
                    c = holder.lockCanvas()
                } finally {
                    // do in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (c != null) {
                        holder.unlockCanvasAndPost(c)
                    }
                }
                super.onTouchEvent(event)
            }
        }


        /**
         * Draws one full frame: background fill, then the inflated age view drawn into the centred
         * band. Any exception is caught here, so the runnable still reschedules.
         */
        internal fun drawAgeDouble() {
            val holder = surfaceHolder

            var c: Canvas? = null
            val ageDouble = ageHandler.getAgeDoubleRepresentation()
            val ageIntRep = ageDouble.ageBeforeDot
            val ageFloatRep = ageDouble.ageAfterDot

            try {
                c = holder.lockCanvas()
                if (c != null) {
                    // draw something
                    c.drawColor(bgColor)
                    // Example: a 1080×1920 canvas with width 1080 gives centre (540,960) and a
                    // rect of (0,810,1080,1110), a band 300 px tall and as wide as the canvas.
                    val centerOfCanvas = Point(c.width / 2, c.height / 2)
                    val halfWidth = width / 2
                    val halfHeight = 150

                    val rect = Rect()
                    rect.set(centerOfCanvas.x - halfWidth, centerOfCanvas.y - halfHeight, centerOfCanvas.x + halfWidth, centerOfCanvas.y + halfHeight)


                    // The view has no parent, so it must be measured and laid out by hand before
                    // it can be drawn.
                    val view = LayoutInflater.from(application).inflate(R.layout.time_view, null)
                    val ageInt = view.findViewById<TextView>(R.id.ageInt)
                    val ageFloat = view.findViewById<TextView>(R.id.ageFloat)
                    val label = view.findViewById<TextView>(R.id.label)
                    view.setBackgroundColor(bgColor)
                    ageInt.setTextColor(digitsColor)
                    ageFloat.setTextColor(digitsColor)
                    label.setTextColor(labelColor)
                    ageInt.text = ageIntRep
                    ageFloat.text = ageFloatRep
                    // EXACTLY specs force the layout to the band's size, for example 1080×300.
                    val specWidth = View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY)
                    val specHeight = View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.EXACTLY)

                    view.measure(specWidth, specHeight)
                    view.layout(0, 0, rect.width(), rect.height())
                    // The view was laid out at the origin; translating moves it to the band's
                    // top-left, and restore undoes the translation.
                    c.save()
                    c.translate(rect.left.toFloat(), rect.top.toFloat())
                    view.draw(c)
                    c.restore()
                    holder.unlockCanvasAndPost(c)
                }
            } catch(e: Exception) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

    }//WallpaperEngine
}
