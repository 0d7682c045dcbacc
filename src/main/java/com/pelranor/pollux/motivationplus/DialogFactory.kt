package com.pelranor.pollux.motivationplus

import android.content.Context
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class DialogFactory {
    fun getDatePickerDialog(context: Context, onDateSetListener: DatePickerDialog.OnDateSetListener): DatePickerDialog {
        val minDate = Calendar.getInstance()
        // The earliest selectable date is January 1, 1900.
        minDate.set(1900, Calendar.JANUARY, 1)
        // maxDate is set to the current time minus one day, so today and any later date cannot be
        // picked.
        val maxDate = Calendar.getInstance()
        maxDate.setTimeInMillis(System.currentTimeMillis())
        maxDate.add(Calendar.DAY_OF_MONTH, -1)
        val now = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        // The picker opens on the device's current year, month and day in the default time zone
        // and locale.
        val datePickerDialog = DatePickerDialog.newInstance(onDateSetListener, now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH])
        datePickerDialog.minDate = minDate
        datePickerDialog.maxDate = maxDate
        datePickerDialog.isThemeDark = true
        datePickerDialog.setAccentColor(R.color.black)
        // The year list is shown first, so the year is picked before the month and day.
        datePickerDialog.showYearPickerFirst(true)
        datePickerDialog.setTitle(context.getString(R.string.picker_when_you_born))
        // isCancelable is false, so back press and outside touches do not dismiss the date picker.
        datePickerDialog.isCancelable = false
        return datePickerDialog
    }

    fun getTimePickerDialog(context: Context, onTimeSetListener: TimePickerDialog.OnTimeSetListener): TimePickerDialog {
        // Opens at 12:00 in 24-hour mode, the same hour and minute that AgeHandler uses as
        // defaults.
        val timePickerDialog = TimePickerDialog.newInstance(onTimeSetListener, 12, 0, true)
        timePickerDialog.isThemeDark = true
        timePickerDialog.setAccentColor(R.color.black)
        timePickerDialog.setTitle(context.getString(R.string.when_you_were_born))
        timePickerDialog.setCancelText(context.getString(R.string.i_dont_know))
        timePickerDialog.isCancelable = true
        return timePickerDialog
    }
}
