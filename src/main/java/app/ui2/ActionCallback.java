package app.ui2;

import com.dallera.wearstore.ImageViewerActivity;

/**
 * Mode 0 expects an ImageViewerActivity target and other modes an ImageSlideAdapter. Any other
 * type causes a ClassCastException.
 */
public final class ActionCallback implements x2.a_2 {
    public final int mode;
    public final Object target;

    public ActionCallback(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override // x2.a_2
    public final Object a() {
        switch (this.mode) {
            case 0:
                int i = ImageViewerActivity.DEFAULT_INT;
                ((ImageViewerActivity) this.target).tryExit();
                return l2.g_2.c;
            default:
                ((ImageSlideAdapter) this.target).singleTapListener.a();
                return l2.g_2.c;
        }
    }
}
