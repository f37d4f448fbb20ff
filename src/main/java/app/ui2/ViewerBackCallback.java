/*
 * Sends every back press on the image viewer to tryExit. Passing true to super enables the
 * callback from the start, so it handles back as soon as it is registered.
 */
package app.ui2;

import androidx.activity.OnBackPressedCallback;

import com.dallera.wearstore.ImageViewerActivity;

public final class ViewerBackCallback extends OnBackPressedCallback {
    public final ImageViewerActivity activity;

    public ViewerBackCallback(ImageViewerActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        activity.tryExit();
    }
}
