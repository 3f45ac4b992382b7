/*
 * Paints a fixed 21×21 grid of random dark cells seeded from the string's hash, so the same seed
 * always draws the same pattern. Three finder squares are then painted over the top-left,
 * top-right and bottom-left corners.
 */
package app.orbital.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import java.util.Random

/** Deterministic QR-like pattern drawn from a seed, with the three
 * finder squares at the corners. */
class QrView(ctx: Context, private val seed: String) : View(ctx) {
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dim = 21
        // Cell size comes from the width alone, so the grid only fills a square view.
        val cell = width / dim.toFloat()
        val dark = Paint().apply { color = Color.BLACK }
        val rnd = Random(seed.hashCode().toLong())
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), Paint().apply { color = Color.WHITE })
        for (y in 0 until dim) for (x in 0 until dim) {
            if (rnd.nextBoolean()) canvas.drawRect(x * cell, y * cell, (x + 1) * cell, (y + 1) * cell, dark)
        }
        fun finder(x0: Int, y0: Int) {
            canvas.drawRect(x0 * cell, y0 * cell, (x0 + 7) * cell, (y0 + 7) * cell, dark)
            canvas.drawRect((x0 + 1) * cell, (y0 + 1) * cell, (x0 + 6) * cell, (y0 + 6) * cell, Paint().apply { color = Color.WHITE })
            canvas.drawRect((x0 + 2) * cell, (y0 + 2) * cell, (x0 + 5) * cell, (y0 + 5) * cell, dark)
        }
        // With dim 21, the finders start at column or row 14 and cover 14–20.
        finder(0, 0); finder(dim - 7, 0); finder(0, dim - 7)
    }
}
