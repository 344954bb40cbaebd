package com.utility.common

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value settings, kept in SharedPreferences. App calls init before any screen opens.
 */
object ChannelPrefs {

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("channel_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Stores the value under its own type; null removes the key.
     */
    fun set(key: String, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    /**
     * Returns "" when the key is unset.
     */
    fun getString(key: String): String {
        return prefs.getString(key, null) ?: ""
    }

    fun getBoolean(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }
}
