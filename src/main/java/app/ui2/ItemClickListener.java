/*
 * Click handler for a download task item with two roles, chosen by the order of the constructor
 * arguments. The (item, context) form opens the item's detail screen, or the About screen for the
 * special id -100. The (context, item) form asks DownloadService to cancel the task.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dallera.wearstore.AboutActivity;
import com.dallera.wearstore.AppInfo;
import com.dallera.wearstore.DetailActivity;
import com.dallera.wearstore.DownloadService;
import com.dallera.wearstore.JsonUtils;

import java.util.Iterator;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final Context context;
    public final DownloadTask item;


    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                long taskId = this.item.taskId;
                Context context = this.context;
                AppInfo appInfo = null;
                // -100 is a reserved id that goes to the About screen instead of an app lookup.
                if (taskId == -100L) {
                    context.startActivity(new Intent(context, AboutActivity.class));
                } else {
                    // Reloads the app list and scans it in order for the first app whose id equals
                    // the task id; if none matches, the click does nothing.
                    Iterator it = JsonUtils.INSTANCE.loadAppsFromJson(context, false).iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Object next = it.next();
                        if (((AppInfo) next).getId() == taskId) {
                            appInfo = (AppInfo) next;
                            break;
                        }
                    }

                    if (appInfo != null) {
                        Intent intent = new Intent(context, DetailActivity.class);
                        intent.putExtra("app_data", appInfo);
                        context.startActivity(intent);
                    }
                }
                break;
            default:
                Context c = this.context;
                Intent cancelIntent = new Intent(c, DownloadService.class);
                cancelIntent.setAction("com.dallera.wearstore.ACTION_CANCEL");
                // The task id travels as the "appId" extra of the cancel action.
                cancelIntent.putExtra("appId", this.item.taskId);
                c.startService(cancelIntent);
                break;
        }

    }

    /**
     * This parameter order selects kind 0; the other constructor swaps the parameters for kind 1.
     */
    public ItemClickListener(DownloadTask item, Context context) {
        this.kind = 0;
        this.item = item;
        this.context = context;
    }


    public ItemClickListener(Context context, DownloadTask intentData) {
        this.kind = 1;
        this.context = context;
        this.item = intentData;
    }
}
