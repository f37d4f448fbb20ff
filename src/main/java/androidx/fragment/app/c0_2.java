package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import com.dallera.wearstore.ImageViewerActivity;

public final class c0_2 extends OnBackPressedCallback {
    public final ImageViewerActivity activity;

    public c0_2(ImageViewerActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        activity.tryExit();
    }
}
