/*
 * Wraps one private SharedPreferences file with typed getters and a single editor that is created
 * once and reused for all writes. save applies asynchronously, and delete commits synchronously.
 * For a missing key, getInt returns 0 and getBoolean returns false.
 */
package com.pelranor.pollux.motivationplus.utils

import android.content.Context
import android.content.SharedPreferences

import com.pelranor.pollux.motivationplus.Const

class PrefsManager(context: Context) {
    private val mSharedPreferences = context.getSharedPreferences(Const.KEY.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    private var mEditor: SharedPreferences.Editor = mSharedPreferences.edit()

    /**
     * Only String, Int and Boolean values are stored. A value of any other type adds nothing, but
     * apply still runs.
     */
    fun save(key: String, value: Any) {
        if (value is String) {
            mEditor.putString(key, value)
        }
        if (value is Int) {
            mEditor.putInt(key, value)
        }
        if (value is Boolean) {
            mEditor.putBoolean(key, value)
        }

        mEditor.apply()
    }

    fun getString(key: String): String {

        return mSharedPreferences.getString(key, null)
    }

    fun getInt(key: String): Int {

        // ColorsStorage relies on this default of 0 to mean "not set".
        return mSharedPreferences.getInt(key, 0)
    }

    fun getBoolean(key: String): Boolean {

        return mSharedPreferences.getBoolean(key, false)
    }

    fun delete(key: String) {
        mEditor.remove(key).commit()
    }

    fun isKeyExist(key: String): Boolean {
        return mSharedPreferences.contains(key)
    }

}
