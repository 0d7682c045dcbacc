/*
 * Splits a decimal age string into the part before the first dot and a fractional part that keeps
 * its leading dot.
 */
package com.pelranor.pollux.motivationplus.utils

class StringUtils {
    companion object {
        fun getAgeBeforeDot(age: String) = age.split('.').get(0)

        fun getAgeAfterDot(age: String): String {
            // Throws if the string has no dot. Any text after a second dot is dropped.
            val originalAgeAfterDot = "." + age.split('.').get(1)
            return trimAgeAfterDot(originalAgeAfterDot)
        }

        // keeps at most 12 characters, shortening until substring succeeds
        private fun trimAgeAfterDot(age: String): String {
            var symbolsAfterDotCount = 12
            while (true) {
                try {
                    // For example, ".123456789012345" gives ".12345678901", while ".5" fails until
                    // the count drops to 2.
                    return age.substring(0, symbolsAfterDotCount)
                } catch (e: Exception) {
                    symbolsAfterDotCount--
                }
            }
        }
    }
}
