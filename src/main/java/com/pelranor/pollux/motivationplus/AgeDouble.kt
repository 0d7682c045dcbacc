/*
 * Holds an age as two strings: the part before the dot and the part after it.
 */
package com.pelranor.pollux.motivationplus

class AgeDouble(ageBeforeDot: String, ageAfterDot: String) {
    var ageBeforeDot: String
    var ageAfterDot: String

    init {
        this.ageBeforeDot = ageBeforeDot
        this.ageAfterDot = ageAfterDot
    }
}
