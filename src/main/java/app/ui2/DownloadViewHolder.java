/*
 * Holds the icon, name and version views of one download list row, each found by id once when the
 * holder is built, so binding reads fields instead of searching the layout again. A view of the
 * wrong type under an id fails its cast here.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallera.wearstore.R;

import androidx.recyclerview.widget.RecyclerView;

public final class DownloadViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView name;
    public final TextView version;

    public DownloadViewHolder(android.view.View view) {
        super(view);
        android.view.View findViewById = view.findViewById(R.id.iv_dl_icon);
        this.icon = (ImageView) findViewById;
        android.view.View findViewById2 = view.findViewById(R.id.tv_dl_name);
        this.name = (TextView) findViewById2;
        android.view.View findViewById3 = view.findViewById(R.id.tv_dl_version);
        this.version = (TextView) findViewById3;
    }
}
