package app.ui2;

import com.dallera.wearstore.DownloadService;

import java.util.ArrayList;

import functions.Predicate;
import intrinsics.NullChecks;

/**
 * Matches download items whose taskId equals appId. The result is a boxed Boolean, as the
 * Predicate contract expects.
 */
public final class AppIdFilter implements Predicate {
    public final long appId;

    public AppIdFilter(long appId) {
        this.appId = appId;
    }

    @Override
    public final Object test(Object obj) {
        DownloadItem downloadItem = (DownloadItem) obj;
        ArrayList<DownloadItem> arrayList = DownloadService.downloadTasks;
        NullChecks.checkParameterNotNull(downloadItem, "it");
        return Boolean.valueOf(downloadItem.taskId == this.appId);
    }
}
