/*
 * Deferred task that asks a nested scroll view to take focus. Each of the three mode branches
 * makes the same call.
 */
package app.ui2;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.dallera.wearstore.DetailActivity;
import com.dallera.wearstore.InstallMethodActivity;

public final class FocusRunnable implements Runnable {
    public final int mode;
    public final NestedScrollView scrollView;

    public FocusRunnable(NestedScrollView nestedScrollView, int i) {
        this.mode = i;
        this.scrollView = nestedScrollView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The boolean from requestFocus is ignored. A scroll view that is not focusable or not
        // shown simply stays unfocused, and no error is raised.
        View view = this.scrollView;
        switch (this.mode) {
            case 0:
                view.requestFocus();
                break;
            case 1:
                view.requestFocus();
                break;
            default:
                view.requestFocus();
                break;
        }
    }
}
