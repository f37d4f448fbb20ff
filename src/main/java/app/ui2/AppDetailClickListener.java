/*
 * Opens the detail screen for one app when its view is clicked. The AppInfo is passed under the
 * "app_data" extra, and the clicked view's context starts the activity.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;

import com.dallera.wearstore.AppInfo;
import com.dallera.wearstore.DetailActivity;

public final class AppDetailClickListener implements View.OnClickListener {
    public final int mode;
    public final AppInfo appInfo;

    public AppDetailClickListener(AppInfo appInfo, int i) {
        this.mode = i;
        this.appInfo = appInfo;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        AppInfo info = this.appInfo;
        // Mode 0 and every other mode build the same intent, so the mode value does not change the
        // result. The view's context must be able to start activities.
        switch (i) {
            case 0:
                Intent intent = new Intent(view.getContext(), DetailActivity.class);
                intent.putExtra("app_data", info);
                view.getContext().startActivity(intent);
                return;
            default:
                Intent intent2 = new Intent(view.getContext(), DetailActivity.class);
                intent2.putExtra("app_data", info);
                view.getContext().startActivity(intent2);
                return;
        }
    }
}
