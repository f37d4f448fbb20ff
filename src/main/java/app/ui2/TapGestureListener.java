/*
 * Bridges GestureDetector callbacks to a ZoomImageView by forwarding double taps and confirmed
 * single taps to it.
 */
package app.ui2;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final ZoomImageView listener;

    public TapGestureListener(ZoomImageView zoomImageView) {
        this.listener = zoomImageView;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnDoubleTapListener
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(motionEvent, "e");
        // Double taps are always reported as consumed, whatever the view does with them.
        this.listener.onDoubleTap(motionEvent);
        return true;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener
    public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(motionEvent, "e");
        // GestureDetector calls this only after the double-tap timeout passes without a second
        // tap, so a double tap never also triggers a single tap. The view decides whether the tap
        // counts as consumed.
        return this.listener.onSingleTapConfirmed(motionEvent);
    }
}
