/*
 * Adapts two actions to a Kotlin no-argument callback. Mode 0 asks an image viewer activity to
 * exit, and any other mode fires an image slide adapter's single-tap listener; both return Unit.
 */
package app.ui2;

import com.dallera.wearstore.ImageViewerActivity;

public final class ActionCallback implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final Object target;

    public ActionCallback(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The target's type must match the mode, or the cast throws ClassCastException.
        switch (this.mode) {
            case 0:
                ((ImageViewerActivity) this.target).tryExit();
                return kotlin.Unit.INSTANCE;
            default:
                ((ImageSlideAdapter) this.target).singleTapListener.invoke();
                return kotlin.Unit.INSTANCE;
        }
    }
}
