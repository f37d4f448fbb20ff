/*
 * Click handler for a screenshot thumbnail that opens the detail activity's image viewer at that
 * thumbnail's position.
 */
package app.ui2;

import android.view.View;

import com.dallera.wearstore.AppInfo;
import com.dallera.wearstore.DetailActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenshotClickListener implements View.OnClickListener {
    public final int mode;
    public final DetailActivity activity;
    /**
     * Index into the current app's screenshot list at which the viewer starts.
     */
    public final int position;

    public ScreenshotClickListener(DetailActivity detailActivity, int position, int mode) {
        this.mode = mode;
        this.activity = detailActivity;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        int index = this.position;
        DetailActivity activity = this.activity;

        // Either mode gives the same result: the screenshot list is copied into a new ArrayList
        // and shown from position, with the last argument false.
        if (mode == 0) {

            // currentApp must be set on the activity before any click; otherwise an
            // UninitializedPropertyAccessException is thrown.
            AppInfo currentApp = activity.currentApp;
            if (currentApp == null) {
                Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                throw null;
            }
            List<String> shots = currentApp.getScreenshots();
            activity.openImageViewer(new ArrayList(shots), index, false);
        } else {

            AppInfo currentApp = activity.currentApp;
            if (currentApp == null) {
                Intrinsics.throwUninitializedPropertyAccessException("currentApp");
                throw null;
            }
            List<String> shots = currentApp.getScreenshots();
            activity.openImageViewer(new ArrayList(shots), index, false);
        }
    }
}
