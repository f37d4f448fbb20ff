/*
 * Routes clicks from MineFragment's menu entries through one listener class; the index set at
 * construction picks which screen to open.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;

import com.dallera.wearstore.DownloadManagerActivity;
import com.dallera.wearstore.DownloadedActivity;
import com.dallera.wearstore.SettingsActivity;
import com.dallera.wearstore.UpdatesActivity;

import java.util.ArrayList;

public final class MenuClickListener implements android.view.View.OnClickListener {
    public final int index;
    public final MineFragment fragment;

    public MenuClickListener(MineFragment frag, int i) {
        this.index = i;
        this.fragment = frag;
    }

    @Override
    public final void onClick(View view) {
        // Index 0 opens the updates screen, 1 the download manager, 2 the downloaded list, and any
        // other value settings, each started from the fragment.
        switch (index) {
            case 0:
                MineFragment fragment = this.fragment;
                Intent it0 = new Intent(fragment.getContext(), UpdatesActivity.class);
                // The update list is copied into a new ArrayList so it goes into the intent
                // through the Serializable overload of putExtra, as a snapshot taken at click
                // time.
                it0.putExtra("update_list", new ArrayList(fragment.getUpdateList()));
                fragment.startActivity(it0);
                break;
            case 1:
                this.fragment.startActivity(new Intent(this.fragment.getContext(), DownloadManagerActivity.class));
                break;
            case 2:
                this.fragment.startActivity(new Intent(this.fragment.getContext(), DownloadedActivity.class));
                break;
            default:
                this.fragment.startActivity(new Intent(this.fragment.getContext(), SettingsActivity.class));
                break;
        }
    }
}
