/*
 * Keeps a birth date and time, read from preferences with fixed fallbacks, and turns it into an
 * age split into two strings. The constructor loads the five values once through refreshAgeValues.
 * Later preference changes only take effect after another call to it. getAgeDoubleRepresentation
 * passes the cached fields to AgeComputer and splits the text of its result with StringUtils into
 * an AgeDouble.
 */
package com.pelranor.pollux.motivationplus

import com.pelranor.pollux.motivationplus.utils.AgeComputer
import com.pelranor.pollux.motivationplus.utils.PrefsManager
import com.pelranor.pollux.motivationplus.utils.StringUtils

/**
 * prefsManager must be non-null whenever refreshAgeValues runs, including during construction,
 * because every getter dereferences it with !!.
 */
class AgeHandler(var prefsManager: PrefsManager?) {
    private val defaultYear : Int = 1997
    private val defaultMonth : Int = 12
    private val defaultDay : Int = 13

    private val defaultHour : Int = 12
    private val defaultMinute : Int = 0

    private var year = defaultYear
    private var month = defaultMonth
    private var day = defaultDay
    private var hour = defaultHour
    private var minute = defaultMinute

    init {
        refreshAgeValues()
    }

    fun getAgeDoubleRepresentation(): AgeDouble {
        val ageString = AgeComputer.computeAge(year, month, day, hour, minute).toString()
        return AgeDouble(StringUtils.getAgeBeforeDot(ageString), StringUtils.getAgeAfterDot(ageString))
    }

    fun refreshAgeValues() {
        year = getYear()
        month = getMonth()
        day = getDay()
        hour = getHour()
        minute = getMinute()
    }

    /**
     * Each getter returns the stored int only when its key exists, otherwise the matching default.
     * For example, no saved month gives 12.
     */
    private fun getYear(): Int = if (prefsManager!!.isKeyExist(Const.KEY.YEAR))
            prefsManager!!.getInt(Const.KEY.YEAR)
        else defaultYear

    private fun getMonth(): Int = if (prefsManager!!.isKeyExist(Const.KEY.MONTH))
            prefsManager!!.getInt(Const.KEY.MONTH)
        else defaultMonth

    private fun getDay(): Int = if (prefsManager!!.isKeyExist(Const.KEY.DAY))
            prefsManager!!.getInt(Const.KEY.DAY)
        else defaultDay

    private fun getHour(): Int = if (prefsManager!!.isKeyExist(Const.KEY.HOUR))
            prefsManager!!.getInt(Const.KEY.HOUR)
        else defaultHour

    private fun getMinute(): Int = if (prefsManager!!.isKeyExist(Const.KEY.MINUTE))
            prefsManager!!.getInt(Const.KEY.MINUTE)
        else defaultMinute
}
