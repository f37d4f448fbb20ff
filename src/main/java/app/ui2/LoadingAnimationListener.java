/*
 * Feeds each frame of a ValueAnimator into one field of the loading view and redraws it.
 */
package app.ui2;

import android.animation.ValueAnimator;

import com.dallera.wearstore.WearLoadingView;

/**
 * kind 0 drives WearLoadingView.rotationAngle, any other kind its dotScale.
 */
public final class LoadingAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final WearLoadingView view;
    public final int kind;

    public LoadingAnimationListener(WearLoadingView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The animated value must be a Float, as produced by ValueAnimator.ofFloat; any other type
        // throws ClassCastException.
        float value = (Float) animation.getAnimatedValue();
        if (kind == 0) {
            view.rotationAngle = value;
        } else {
            view.dotScale = value;
        }
        view.invalidate();
    }
}
