/*
 * Runs one of three deferred actions on a GIF view holder, chosen by mode: reset the zoom to fit,
 * fade out the playback controls, or hide them. Mode 1 passes a mode 2 instance as the fade's end
 * action, so the controls leave the layout only after the 500 ms fade finishes.
 */
package app.ui2;

import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewPropertyAnimator;

public final class AnimationRunnable implements Runnable {
    public final int mode;
    public final GifViewHolder holder;

    public AnimationRunnable(GifViewHolder gifViewHolder, int i) {
        this.mode = i;
        this.holder = gifViewHolder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.holder.zoomIv.resetToFit();
                break;
            case 1:
                GifViewHolder gifViewHolder = this.holder;
                Drawable drawable = gifViewHolder.zoomIv.getDrawable();
                // The fade happens only while an animated drawable is playing, which requires API
                // 28 or later. Paused animations and static images keep their controls visible.
                if (Build.VERSION.SDK_INT >= 28 && (drawable instanceof AnimatedImageDrawable)) {
                    if (((AnimatedImageDrawable) drawable).isRunning()) {
                        ViewPropertyAnimator endAction = gifViewHolder.controlBox.animate().alpha(0.0f).setDuration(500L).withEndAction(new AnimationRunnable(gifViewHolder, 2));
                        endAction.start();
                    }
                }
                break;
            default:
                this.holder.controlBox.setVisibility(View.GONE);
                break;
        }
    }
}
