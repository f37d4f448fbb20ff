/*
 * Click listener that dismisses the dialog it holds. Every mode value, whether 0, 1 or any other,
 * makes the same dismiss call, so the mode does not change behavior.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;

import com.dallera.wearstore.DetailActivity;
import com.dallera.wearstore.InstallMethodActivity;

public final class DismissClickListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int i) {
        this.mode = i;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked view argument is ignored, so any view this listener is attached to closes
        // the same dialog.
        switch (this.mode) {
            case 0:
                this.dialog.dismiss();
                break;
            case 1:
                this.dialog.dismiss();
                break;
            default:
                this.dialog.dismiss();
                break;
        }
    }
}
