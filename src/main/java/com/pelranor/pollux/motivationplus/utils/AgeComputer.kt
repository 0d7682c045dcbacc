/*
 * Computes the time elapsed since a given birth moment, in fractional years.
 */
package com.pelranor.pollux.motivationplus.utils

import org.joda.time.DateTime

class AgeComputer {
    companion object {
        fun computeAge(year: Int, month: Int, day: Int, hour: Int, minute: Int): Double {
            val birthDate = DateTime(year, month, day, hour, minute)
            val now = System.currentTimeMillis()
            // The sign flip gives the time from birth to now, which is positive for past dates.
            val millisAfterBirth = (birthDate.millis - now) * -1

            // Divides by the milliseconds in a 365.25-day year, so 31,557,600,000 ms gives 1.0.
            return millisAfterBirth / (365.25 * 24 * 60 * 60 * 1000)
        }
    }
}
