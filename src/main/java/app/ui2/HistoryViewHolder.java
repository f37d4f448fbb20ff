/*
 * Holds the app-name and version-code text views of one history row, looked up by id once at
 * construction; a layout lacking either id leaves that field null.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import com.dallera.wearstore.R;

import androidx.recyclerview.widget.RecyclerView;

public final class HistoryViewHolder extends RecyclerView.ViewHolder {
    public final TextView appName;
    public final TextView versionCode;

    public HistoryViewHolder(android.view.View view) {
        super(view);
        android.view.View findViewById = view.findViewById(R.id.tv_history_app_name);
        this.appName = (TextView) findViewById;
        android.view.View findViewById2 = view.findViewById(R.id.tv_history_version_code);
        this.versionCode = (TextView) findViewById2;
    }
}
