/*
 * Strokes one circle centred in the view, using a cyan-purple sweep gradient when the status is
 * unseen and a flat grey otherwise.
 */
package app.orbital.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SweepGradient
import android.view.View

/** Avatar ring: a cyan -> purple -> cyan sweep gradient when the status is
 * unseen, a grey ring when seen. */
class RingView(ctx: Context, private val unseen: Boolean) : View(ctx) {
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pad = dp(3f)
        // The stroke is centred on the radius, so with pad equal to the stroke width a half-pad
        // margin stays free. Example: at density 2 with a 96px width, pad is 6, r is 42 and the
        // outer edge sits at 45.
        val r = Math.min(width, height) / 2f - pad
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = pad
        }
        if (unseen) {
            paint.shader = SweepGradient(
                width / 2f, height / 2f,
                intArrayOf(Orb.cyan(), Orb.purple(), Orb.cyan()),
                null,
            )
        } else {
            paint.color = Color.parseColor("#8A90A6") // seen-ring colour
        }
        canvas.drawCircle(width / 2f, height / 2f, r, paint)
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
}
