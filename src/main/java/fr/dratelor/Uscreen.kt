/*
 * Keeps the screen width in pixels, which reads 0 until Init has run.
 */
package fr.dratelor

import android.content.Context

/** The display's size, read by Init. */
object Uscreen {
    var width = 0

    fun Init(context: Context) {
        width = context.resources.displayMetrics.widthPixels
    }
}
