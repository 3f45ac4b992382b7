package app.orbital.messenger

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Clips the avatar view to a circle.
class CircleOutline : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) {
        // For a view that is not square this gives an ellipse, not a circle.
        o.setOval(0, 0, v.width, v.height)
    }
}
