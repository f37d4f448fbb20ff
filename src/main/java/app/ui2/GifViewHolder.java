/*
 * Holds the views of one GIF slide in ImageSlideAdapter: the zoomable image, the GIF control
 * button and the box around that control. stopGif pauses a running animated drawable, switches the
 * button to the play icon, and cancels hideControlsTask if it is queued on the adapter's
 * mainHandler, leaving the control box fully shown.
 */
package app.ui2;

import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dallera.wearstore.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holder for one GIF slide. hideControlsTask is an AnimationRunnable of mode 1 bound to this
 * holder.
 */
public final class GifViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    /**
     * Owning adapter; its mainHandler is where hideControlsTask is queued and removed.
     */
    public final ImageSlideAdapter adapter;
    public final ZoomImageView zoomIv;
    public final ImageView gifControl;
    public final FrameLayout controlBox;
    public final AnimationRunnable hideControlsTask;

    /**
     * Each lookup throws if the inflated layout lacks zoom_iv, btn_gif_control or
     * layout_control_box, so a holder never holds a null view.
     */
    public GifViewHolder(ImageSlideAdapter adapter, FrameLayout layout) {
        super(layout);
        this.adapter = adapter;
        View findViewById = layout.findViewById(R.id.zoom_iv);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        ZoomImageView zoomIv = (ZoomImageView) findViewById;
        this.zoomIv = zoomIv;
        View findViewById2 = layout.findViewById(R.id.btn_gif_control);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        ImageView gif = (ImageView) findViewById2;
        this.gifControl = gif;
        View findViewById3 = layout.findViewById(R.id.layout_control_box);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        FrameLayout controlBox = (FrameLayout) findViewById3;
        this.controlBox = controlBox;
        this.hideControlsTask = new AnimationRunnable(this, 1);
    }

    public final void stopGif() {
        Drawable drawable = this.zoomIv.getDrawable();
        // Below API 28, or for a drawable that is not an AnimatedImageDrawable, stopGif does
        // nothing.
        if (Build.VERSION.SDK_INT >= 28 && (drawable instanceof AnimatedImageDrawable)) {
            AnimatedImageDrawable animatedImageDrawable = (AnimatedImageDrawable) drawable;
            // Stopping an animation that is already stopped is skipped, so the control state is
            // not reset twice.
            if (animatedImageDrawable.isRunning()) {
                animatedImageDrawable.stop();
                this.gifControl.setImageResource(R.drawable.ic_play);
                // Removing the queued task before forcing visibility 1.0 prevents an already
                // scheduled run from acting on the box after this stop.
                this.adapter.mainHandler.removeCallbacks(this.hideControlsTask);
                this.controlBox.setVisibility(View.VISIBLE);
                this.controlBox.setAlpha(1.0f);
            }
        }
    }
}
