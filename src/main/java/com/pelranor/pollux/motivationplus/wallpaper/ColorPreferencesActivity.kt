/*
 * Runs a full-screen settings screen where the user picks the wallpaper's background, digits and
 * label colors in a color-picker dialog and sees them on a preview. Each picker opens with its own
 * dialog id and the currently stored color. onColorSelected uses that id to send the result to
 * ColorsStorage and to the matching apply method. Each apply method tints the preview views and a
 * small indicator image. Restoring the defaults, pressing the apply button or pressing back all
 * send an INFO_UPDATED broadcast, and the last two also finish the activity.
 */
package com.pelranor.pollux.motivationplus.wallpaper

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.jrummyapps.android.colorpicker.ColorPickerDialog
import com.jrummyapps.android.colorpicker.ColorPickerDialogListener
import com.jrummyapps.android.colorpicker.ColorShape
import com.pelranor.pollux.motivationplus.Const
import com.pelranor.pollux.motivationplus.R
import com.pelranor.pollux.motivationplus.base.FullscreenActivity
import com.pelranor.pollux.motivationplus.utils.BitmapUtils
import com.pelranor.pollux.motivationplus.utils.ColorsStorage

import org.jetbrains.anko.onClick

open class ColorPreferencesActivity : FullscreenActivity(), ColorPickerDialogListener {

    /**
     * These ids tag which color a picker result belongs to. They must stay distinct, because
     * onColorSelected chooses the target by them.
     */
    private val BG_DIALOG_ID = 1
    private val DIGITS_DIALOG_ID = 2
    private val LABEL_DIALOG_ID = 3

    private val bitmapUtils: BitmapUtils by lazy { BitmapUtils() }
    /**
     * The first access comes in onCreate after the layout is set, through
     * applyColorValuesFromStorage.
     */
    private val colorsStorage: ColorsStorage by lazy { ColorsStorage(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestFullscreen()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.wallpaper_preferences)

        // Listeners and colors are applied only after setContentView, because findViewById needs
        // the inflated layout.
        initClickListeners()
        applyColorValuesFromStorage()
    }

    private fun initClickListeners() {
        val bgColorContainer = findViewById<LinearLayout>(R.id.wp_settings_bg_color_container)
        // The color is read at click time, so the picker opens on the latest stored value.
        bgColorContainer.onClick { showColorPickerDialog(BG_DIALOG_ID, colorsStorage.backgroundColor) }

        val digitsColorContainer = findViewById<LinearLayout>(R.id.wp_settings_digits_color_container)
        digitsColorContainer.onClick { showColorPickerDialog(DIGITS_DIALOG_ID, colorsStorage.digitsColor) }

        val labelColorContainer = findViewById<LinearLayout>(R.id.wp_settings_age_label_color_container)
        labelColorContainer.onClick { showColorPickerDialog(LABEL_DIALOG_ID, colorsStorage.labelColor) }

        val restoreDefaultsButtonContainer = findViewById<LinearLayout>(R.id.wp_settings_restore_defaults)
        restoreDefaultsButtonContainer.onClick { restoreDefaults() }

        val applyButton = findViewById<AppCompatButton>(R.id.wp_settings_button)
        applyButton.onClick { exit() }
    }

    /**
     * The dialog id is passed back in onColorSelected. The alpha slider lets a picked color carry
     * transparency.
     */
    private fun showColorPickerDialog(dialogId: Int, color: Int) {
        ColorPickerDialog.newBuilder().setDialogId(dialogId).setColor(color)
            .setColorShape(ColorShape.CIRCLE)
            .setShowAlphaSlider(true)
            .show(this)
    }

    private fun applyColorValuesFromStorage() {
        applyBackgroundColor(colorsStorage.backgroundColor)
        applyDigitsColor(colorsStorage.digitsColor)
        applyLabelColor(colorsStorage.labelColor)
    }

    /**
     * Storage is written before the preview changes, and ids other than the three known ones are
     * ignored.
     */
    override fun onColorSelected(dialogId: Int, color: Int) {
        if (dialogId == BG_DIALOG_ID) {
            colorsStorage.backgroundColor = color
            applyBackgroundColor(color)
        } else if (dialogId == DIGITS_DIALOG_ID) {
            colorsStorage.digitsColor = color
            applyDigitsColor(color)
        } else if (dialogId == LABEL_DIALOG_ID) {
            colorsStorage.labelColor = color
            applyLabelColor(color)
        }
    }

    /**
     * The background color goes to the preview container and to its indicator swatch.
     */
    private fun applyBackgroundColor(color: Int) {
        val bgColorContainer = findViewById<FrameLayout>(R.id.wp_settings_time_view_container)
        bgColorContainer.setBackgroundColor(color)

        val bgColorIndicator = findViewById<ImageView>(R.id.wp_settings_bg_color_indicator)
        bgColorIndicator.setImageBitmap(bitmapUtils.colorToBitmap(color))
    }

    /**
     * The digits color tints both the whole-number and the fractional age views.
     */
    private fun applyDigitsColor(digitsColor: Int) {
        val ageIntView = findViewById<TextView>(R.id.time_view_age_int)
        ageIntView.setTextColor(digitsColor)

        val ageFloatView = findViewById<TextView>(R.id.time_view_age_float)
        ageFloatView.setTextColor(digitsColor)

        val digitsColorIndicator = findViewById<ImageView>(R.id.wp_settings_digits_color_indicator)
        digitsColorIndicator.setImageBitmap(bitmapUtils.colorToBitmap(digitsColor))
    }

    private fun applyLabelColor(labelColor: Int) {
        val labelView = findViewById<TextView>(R.id.time_view_age_label)
        labelView.setTextColor(labelColor)

        val labelColorIndicator = findViewById<ImageView>(R.id.wp_settings_age_label_color_indicator)
        labelColorIndicator.setImageBitmap(bitmapUtils.colorToBitmap(labelColor))
    }

    override fun onDialogDismissed(dialogId: Int) {
        //do nothing
    }

    /**
     * Resetting writes 0, so re-reading storage gives the resource defaults for the preview. The
     * broadcast goes out right away rather than waiting for exit.
     */
    private fun restoreDefaults() {
        colorsStorage.resetColorValuesToDefaults()
        applyColorValuesFromStorage()
        sendResetWallpaperServiceCommand()
    }

    /**
     * Back behaves like the apply button, so a broadcast is sent however the screen is left.
     */
    override fun onBackPressed() {
        exit()
    }

    private fun exit() {
        sendResetWallpaperServiceCommand()
        finish()
    }

    /**
     * The intent carries only its action and no extras, so no color values travel with it.
     */
    private fun sendResetWallpaperServiceCommand() {
        sendBroadcast(Intent(Const.EVENT.INFO_UPDATED))
    }
}
