package app.anim

import android.animation.ValueAnimator
import com.dallera.wearstore.FlowGradientLayout

/**
 * type 1 casts target to FlowGradientLayout. A target
 * of the wrong class throws ClassCastException on the first frame.
 */
class AnimatorUpdateHandler(val type: Int, val target: Any) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (type) {
            1 -> { // FlowGradientLayout
                val layout = target as FlowGradientLayout
                layout.angle = animation.animatedValue as Float
                // The new angle is drawn only after this invalidate schedules a redraw.
                layout.invalidate()
            }
        }
    }
}
