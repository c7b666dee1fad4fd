// Stand-in for the country flags library, which no registry serves: a flag is the emoji built from
// the two regional-indicator letters of an ISO country code, drawn as text.
package com.jsramraj.flags

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

object Flags {
    private var size = 24

    fun init(context: Context) {
        size = (24 * context.resources.displayMetrics.density).toInt()
    }

    /** The flag of a two-letter country code; anything else throws IllegalArgumentException. */
    fun forCountry(code: String): Drawable {
        require(code.length == 2 && code.all { it.uppercaseChar() in 'A'..'Z' }) { "No flag for '$code'" }
        val emoji = code.uppercase().map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
        return FlagDrawable(emoji, size)
    }

    private class FlagDrawable(private val emoji: String, private val size: Int) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * 0.8f
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(emoji, bounds.exactCenterX(), y, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun getIntrinsicWidth(): Int = size

        override fun getIntrinsicHeight(): Int = size
    }
}
