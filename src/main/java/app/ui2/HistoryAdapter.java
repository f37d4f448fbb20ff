/*
 * Lists the version history of one app. Every row shows the same app name next to one entry's
 * version and code. Tapping a row hands that entry to a ClickHandler in mode 1.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallera.wearstore.AppInfo;
import com.dallera.wearstore.HistoryInfo;
import com.dallera.wearstore.R;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import androidx.recyclerview.widget.RecyclerView;
import com.dallera.wearstore.ViewUtils;

public final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final AppInfo appInfo;
    public final List<HistoryInfo> historyList;

    public HistoryAdapter(AppInfo appInfo, List<HistoryInfo> list) {
        this.appInfo = appInfo;
        this.historyList = list;
    }

    @Override
    public final int getItemCount() {
        return this.historyList.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params are built for it.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_history, viewGroup, false);
        Intrinsics.checkNotNull(inflate);
        return new HistoryViewHolder(inflate);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only ever returns HistoryViewHolder.
        HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
        HistoryInfo historyInfo = this.historyList.get(i);
        historyViewHolder.appName.setText(this.appInfo.getName());
        // Shown as the version followed by the code in brackets; version "2.1" with code 21 gives
        // "2.1(21)".
        historyViewHolder.versionCode.setText(historyInfo.getVersion() + "(" + historyInfo.getCode() + ")");
        View view = historyViewHolder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "itemView");
        ViewUtils.scaleCardAsUnit(view, false);
        // A new listener is set on each bind, so a recycled row never keeps the handler of the
        // entry it showed before.
        view.setOnClickListener(new ClickHandler(this, historyInfo, 1));
    }
}
