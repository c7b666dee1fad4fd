package fr.dratelor

import android.content.Context

/** Small app settings kept as strings and read back as numbers. */
object prefloader {
    private const val FILE = "prefs"

    fun SavePref(key: String, value: String, context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /** The stored value as a number, 0 when absent. */
    fun LoadPref(key: String, context: Context): Int =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, null)?.toIntOrNull() ?: 0
}
