/*
 * Writes with apply(), which returns before the disk write, and parses on read: a missing key or
 * text that is not an integer, such as "1.5", gives 0.
 */
package fr.dratelor

import android.content.Context

/** Small app settings kept as strings and read back as numbers. */
object prefloader {
    private fun prefs(context: Context) = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun SavePref(key: String, value: String, context: Context) {
        prefs(context).edit().putString(key, value).apply()
    }

    /** The stored value as a number, 0 when absent. */
    fun LoadPref(key: String, context: Context): Int =
        prefs(context).getString(key, null)?.toIntOrNull() ?: 0
}
