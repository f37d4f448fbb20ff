package app.anim

import android.animation.ValueAnimator
import android.view.View
import androidx.emoji2.text.p_2
import app.ui.DownloadItem
import com.dallera.wearstore.FlowGradientLayout

/**
 * type selects the cast of target: 0 FadeTarget, 1 FlowGradientLayout, anything else p_2. A target
 * of the wrong class throws ClassCastException on the first frame.
 */
class AnimatorUpdateHandler(val type: Int, val target: Any) : ValueAnimator.AnimatorUpdateListener {

    /**
     * Always uses type 2.
     */
    constructor(target: p_2, view: View) : this(2, target)

    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (type) {
            0 -> {
                val fc = target as FadeTarget
                fc.fadeView.alpha = animation.animatedValue as Float
            }
            1 -> { // FlowGradientLayout
                val layout = target as FlowGradientLayout
                layout.angle = animation.animatedValue as Float
                // The new angle is drawn only after this invalidate schedules a redraw.
                layout.invalidate()
            }
            else -> {
                // forces the parent of the animated view to redraw
                val t = target as p_2
                (t.b as DownloadItem).containerView.parent.let { (it as View).invalidate() }
            }
        }
    }
}
