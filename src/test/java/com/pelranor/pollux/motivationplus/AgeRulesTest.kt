/*
 * Checks the age rules directly: how an age string splits at its dot, how years are counted from a
 * birth moment, and when stored birth values reach AgeHandler.
 */
package com.pelranor.pollux.motivationplus

import com.pelranor.pollux.motivationplus.utils.AgeComputer
import com.pelranor.pollux.motivationplus.utils.PrefsManager
import com.pelranor.pollux.motivationplus.utils.StringUtils
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AgeRulesTest {
    @Test
    fun ageIsSplitAtTheDotAndTheFractionKeepsAtMostTwelveCharacters() {
        assertEquals("21", StringUtils.getAgeBeforeDot("21.123456789012345"))
        // The dot is one of the twelve characters, which leaves eleven digits; a shorter fraction
        // such as .5 stays whole.
        assertEquals(".12345678901", StringUtils.getAgeAfterDot("21.123456789012345"))
        assertEquals(".5", StringUtils.getAgeAfterDot("21.5"))
    }

    @Test
    fun ageCountsYearsOf365AndAQuarterDaysFromAOneBasedMonth() {
        // Ten years hold 3652 or 3653 days, and 3652 / 365.25 ≈ 9.9986 while 3653 / 365.25 ≈
        // 10.0014, both inside the 0.01 tolerance.
        val birth = DateTime.now().minusYears(10)
        assertEquals(10.0, AgeComputer.computeAge(birth.year, birth.monthOfYear, birth.dayOfMonth,
            birth.hourOfDay, birth.minuteOfHour), 0.01)
    }

    @Test
    fun defaultsStandOnlyForKeysNeverStoredAndStoredValuesWaitForARefresh() {
        val prefs = PrefsManager(RuntimeEnvironment.getApplication())
        val handler = AgeHandler(prefs)
        fun shown() = handler.getAgeDoubleRepresentation().let { (it.ageBeforeDot + it.ageAfterDot).toDouble() }
        // With nothing stored, the shown age is the one for the default birth values.
        assertEquals(AgeComputer.computeAge(1997, 12, 13, 12, 0), shown(), 1e-6)
        prefs.save(Const.KEY.YEAR, 2000)
        prefs.save(Const.KEY.HOUR, 0)
        // A handler that is already built keeps the values it read until refreshAgeValues, so
        // saving alone changes nothing shown.
        assertEquals(AgeComputer.computeAge(1997, 12, 13, 12, 0), shown(), 1e-6)
        handler.refreshAgeValues()
        // The stored year and hour now apply; month, day and minute keep their defaults.
        assertEquals(AgeComputer.computeAge(2000, 12, 13, 0, 0), shown(), 1e-6)
    }
}
