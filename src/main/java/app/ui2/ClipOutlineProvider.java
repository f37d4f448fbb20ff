/*
 * Supplies a view's clip outline, recomputed from its current width and height each time the
 * outline is requested.
 */
package app.ui2;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * kind 1 rounds the grid icon box by 12dp, 2 clips a circle, 3 rounds the launcher icon by a
 * quarter of its width.
 */
public final class ClipOutlineProvider extends ViewOutlineProvider {
    public final int kind;

    public ClipOutlineProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        int width = view.getWidth();
        int height = view.getHeight();
        switch (kind) {
            case 1:
                // The 12dp radius is converted with the screen density: at density 2.0 it is 24
                // pixels.
                outline.setRoundRect(0, 0, width, height, 12.0f * view.getResources().getDisplayMetrics().density);
                return;
            case 2:
                outline.setOval(0, 0, width, height);
                return;
            // Any kind other than 1 or 2 lands here; a 48-pixel-wide view gets a 12-pixel corner
            // radius.
            default:
                outline.setRoundRect(0, 0, width, height, width / 4.0f);
        }
    }
}
