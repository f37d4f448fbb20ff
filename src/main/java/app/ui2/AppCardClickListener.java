/*
 * Click handler for cards in MineFragment, whose behaviour depends on which constructor was used.
 * The (task, fragment) order opens the app's detail screen. The (fragment, task) order asks
 * DownloadService to cancel that task's download. Both read the task's taskId as the app id.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dallera.wearstore.AboutActivity;
import com.dallera.wearstore.AppInfo;
import com.dallera.wearstore.DetailActivity;
import com.dallera.wearstore.DownloadService;

import java.util.Iterator;

import com.dallera.wearstore.JsonUtils;

public final class AppCardClickListener implements View.OnClickListener {
    public final int kind;
    public final DownloadTask app;
    public final MineFragment owner;

    public AppCardClickListener(DownloadTask downloadItem, MineFragment mineFragment) {
        this.kind = 0;
        this.app = downloadItem;
        this.owner = mineFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                long appId = this.app.taskId;
                MineFragment mineFragment = this.owner;
                // -100 marks the entry that opens the about screen
                if (appId != -100) {
                    // Reloads the app list on every click and scans it linearly for the first
                    // entry with a matching id. If none matches, the click does nothing.
                    Iterable apps = JsonUtils.INSTANCE.loadAppsFromJson(mineFragment.requireContext(), false);
                    Iterator it = apps.iterator();
                    Object obj;
                    while (true) {
                        if (it.hasNext()) {
                            obj = it.next();
                            if (((AppInfo) obj).getId() == appId) {
                                break;
                            }
                        } else {
                            obj = null;
                            break;
                        }
                    }
                    AppInfo appInfo = (AppInfo) obj;
                    if (appInfo != null) {
                        Intent intent = new Intent(mineFragment.getContext(), DetailActivity.class);
                        intent.putExtra("app_data", appInfo);
                        mineFragment.startActivity(intent);
                    }
                } else {
                    mineFragment.startActivity(new Intent(mineFragment.getContext(), AboutActivity.class));
                }
                break;
            default:
                MineFragment mineFragment2 = this.owner;
                Context context = mineFragment2.getContext();
                // A detached fragment has no context, and in that case the cancel request is
                // dropped.
                if (context != null) {
                    Intent intent2 = new Intent(mineFragment2.getContext(), DownloadService.class);
                    // The cancel action plus appId identify the request to DownloadService.
                    // startService delivers it to the running service, or starts the service
                    // first.
                    intent2.setAction("com.dallera.wearstore.ACTION_CANCEL");
                    intent2.putExtra("appId", this.app.taskId);
                    context.startService(intent2);
                }
                break;
        }
    }

    /**
     * Argument order alone distinguishes this constructor from the first one; it sets kind 1, the
     * cancel branch.
     */
    public AppCardClickListener(MineFragment mineFragment, DownloadTask downloadItem) {
        this.kind = 1;
        this.owner = mineFragment;
        this.app = downloadItem;
    }
}
