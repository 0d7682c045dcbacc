/*
 * Checks the wallpaper colour settings screen and the live wallpaper engine. The settings test
 * picks a colour for each of three rows through the colour picker dialog. It then reads each
 * colour back from the indicator, from ColorsStorage and from the preview, restores the defaults
 * and saves. The wallpaper test stores colours in ColorsStorage, lets the engine draw into the
 * bitmap the surface shadow hands out, and reads pixels from it. It also checks that drawing stops
 * while hidden and that an INFO_UPDATED broadcast brings in new colours.
 */
package com.pelranor.pollux.motivationplus

import android.content.Intent
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jrummyapps.android.colorpicker.ColorPickerDialog
import com.pelranor.pollux.motivationplus.utils.ColorsStorage
import com.pelranor.pollux.motivationplus.wallpaper.MotivationWallpaperService
import com.pelranor.pollux.motivationplus.wallpaper.WallpaperColorPreferencesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part: Robolectric gives a wallpaper engine's surface holder no canvas, so this shadow
 * hands the engine a bitmap to draw on and counts the frames it posts.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
class ShadowWallpaperSurface {
    /**
     * Each call wraps the same shared bitmap, so every frame the engine draws lands in frame and
     * overwrites the previous one.
     */
    @Implementation
    fun lockCanvas(): Canvas = Canvas(frame)

    @Implementation
    fun unlockCanvasAndPost(canvas: Canvas) {
        // The canvas is ignored; only the count of posted frames is kept.
        posted++
    }

    companion object {
        /**
         * This must be set before the engine first draws, or reading it throws.
         */
        lateinit var frame: Bitmap
        var posted = 0
    }
}

@RunWith(RobolectricTestRunner::class)
class ColorsAndWallpaperTest {
    /**
     * Each row holds the container to tap, the indicator image it updates and the colour to pick,
     * in background, digits, label order.
     */
    private val rows = listOf(
        Triple(R.id.wp_settings_bg_color_container, R.id.wp_settings_bg_color_indicator, Color.BLUE),
        Triple(R.id.wp_settings_digits_color_container, R.id.wp_settings_digits_color_indicator, Color.RED),
        Triple(R.id.wp_settings_age_label_color_container, R.id.wp_settings_age_label_color_indicator, Color.YELLOW))

    /**
     * The values are read in the same order as rows: the preview's background, the integer digits'
     * colour and the label's colour.
     */
    private fun WallpaperColorPreferencesActivity.preview() = listOf(
        (findViewById<View>(R.id.wp_settings_time_view_container)!!.background as ColorDrawable).color,
        findViewById<TextView>(R.id.time_view_age_int)!!.currentTextColor,
        findViewById<TextView>(R.id.time_view_age_label)!!.currentTextColor)

    @Test
    fun chosenColoursAreStoredAndShownAndDefaultsCanBeRestored() {
        val activity = Robolectric.buildActivity(WallpaperColorPreferencesActivity::class.java).setup().get()
        val defaults = listOf(R.color.default_bg_color, R.color.default_digits_color, R.color.default_label_color)
            .map { ContextCompat.getColor(activity, it) }
        assertEquals(defaults, activity.preview())
        for ((row, indicator, color) in rows) {
            activity.findViewById<View>(row)!!.performClick()
            idle(100)
            // The picker library shows its dialog through the platform fragment manager under this
            // tag.
            val picker = activity.fragmentManager.findFragmentByTag("color-picker-dialog") as ColorPickerDialog
            val buttons = picker.dialog as AlertDialog
            buttons.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            // onColorChanged sets the picker's current colour and the positive button confirms it,
            // as choosing by hand would.
            picker.onColorChanged(color)
            buttons.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle(100)
            val shown = (activity.findViewById<ImageView>(indicator)!!.drawable as BitmapDrawable).bitmap
            // The indicator is a solid fill, so its corner pixel stands for the whole image.
            assertEquals(color, shown.getPixel(0, 0))
        }
        val storage = ColorsStorage(activity)
        assertEquals(rows.map { it.third }, listOf(storage.backgroundColor, storage.digitsColor, storage.labelColor))
        assertEquals(rows.map { it.third }, activity.preview())

        activity.findViewById<View>(R.id.wp_settings_restore_defaults)!!.performClick()
        // Restoring needs no confirmation: storage and preview are back to the defaults right
        // after the tap.
        assertEquals(defaults, listOf(storage.backgroundColor, storage.digitsColor, storage.labelColor))
        assertEquals(defaults, activity.preview())

        // The count is taken before the tap so the check sees exactly the one update the save
        // button sends.
        val sent = infoUpdatedBroadcasts(activity)
        activity.findViewById<View>(R.id.wp_settings_button)!!.performClick()
        assertEquals(sent + 1, infoUpdatedBroadcasts(activity))
        assertTrue(activity.isFinishing)
    }

    /**
     * The shadow replaces the surface holder, and NATIVE graphics make Canvas draw real pixels
     * into the bitmap.
     */
    @Test
    @Config(shadows = [ShadowWallpaperSurface::class])
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun wallpaperDrawsTheAgeBandInTheStoredColoursWhileVisible() {
        val service = Robolectric.buildService(MotivationWallpaperService::class.java).create().get()
        val colors = ColorsStorage(service)
        // The colours are stored before the engine exists, so the engine must read them from
        // storage when it starts.
        colors.backgroundColor = Color.BLUE
        colors.digitsColor = Color.RED
        colors.labelColor = Color.YELLOW
        // The bitmap is the same size as the surface reported below, so the drawing coordinates
        // match.
        ShadowWallpaperSurface.frame = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)
        val engine = service.onCreateEngine()
        engine.onSurfaceChanged(engine.surfaceHolder, PixelFormat.RGBA_8888, 400, 600)
        // Becoming visible starts the drawing loop, which must post at least four frames in 200
        // ms.
        engine.onVisibilityChanged(true)
        idle(200)
        assertTrue(ShadowWallpaperSurface.posted >= 4)
        val frame = ShadowWallpaperSurface.frame
        // getPixels takes rows 150 to 449, the middle half of the 600 pixel high frame.
        fun band() = IntArray(400 * 300).also { frame.getPixels(it, 0, 400, 0, 150, 400, 300) }
        assertEquals(Color.BLUE, frame.getPixel(0, 0))
        val earlier = band()
        // Both the digits and the label fall inside that band.
        assertTrue(earlier.contains(Color.RED) && earlier.contains(Color.YELLOW))
        idle(1000)
        // One second later the band differs because the drawn age has moved on.
        assertFalse(earlier.contentEquals(band()))

        engine.onVisibilityChanged(false)
        // Once the wallpaper is hidden, no more frames are posted, so the count stays put.
        val posted = ShadowWallpaperSurface.posted
        idle(200)
        assertEquals(posted, ShadowWallpaperSurface.posted)

        service.onCreateEngine().onDestroy() // a preview comes and goes; the live engine still resets
        colors.backgroundColor = Color.GREEN
        // The broadcast makes the engine take the new colour; it is delivered during the 10 ms
        // idle.
        service.sendBroadcast(Intent(Const.EVENT.INFO_UPDATED))
        idle(10)
        engine.onVisibilityChanged(true)
        idle(60)
        // Within 60 ms of becoming visible again, the engine draws with the new background.
        assertEquals(Color.GREEN, frame.getPixel(0, 0))
    }
}
