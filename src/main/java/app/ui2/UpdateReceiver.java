/*
 * One receiver class serves two broadcasts, with the index from construction choosing what to
 * refresh in MineFragment. Index 0 refreshes the download manager and downloaded lists; any other
 * index refreshes the updates list as well.
 */
package app.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateReceiver extends BroadcastReceiver {
    public final int index;
    public final MineFragment fragment;

    public UpdateReceiver(MineFragment frag, int i) {
        this.index = i;
        this.fragment = frag;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (index) {
            case 0: {
                MineFragment fragment = this.fragment;
                // The isAdded check means a broadcast that arrives while the fragment is not
                // attached to an activity does nothing.
                if (fragment.isAdded()) {
                    fragment.refreshDownloadManager();
                    fragment.refreshDownloaded();
                    break;
                }
                break;
            }
            default: {
                MineFragment fragment = this.fragment;
                if (fragment.isAdded()) {
                    fragment.refreshUpdates();
                    fragment.refreshDownloadManager();
                    fragment.refreshDownloaded();
                    break;
                }
                break;
            }
        }
    }
}
