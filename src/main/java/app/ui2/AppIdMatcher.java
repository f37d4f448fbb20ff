package app.ui2;

import com.dallera.wearstore.DownloadService;

import java.util.ArrayList;

import functions.Predicate;
import intrinsics.NullChecks;

/**
 * Matches download items that have the same taskId as target. All three kinds run the same test;
 * kind only tells the creating call sites apart.
 */
public final class AppIdMatcher implements Predicate {
    public final int kind;
    public final DownloadItem target;

    public AppIdMatcher(DownloadItem downloadItem, int kind) {
        this.kind = kind;
        this.target = downloadItem;
    }

    @Override
    public final Object test(Object obj) {
        int kind = this.kind;
        DownloadItem target = this.target;
        DownloadItem downloadItem = (DownloadItem) obj;
        switch (kind) {
            case 0:
                ArrayList<DownloadItem> arrayList = DownloadService.downloadTasks;
                NullChecks.checkParameterNotNull(downloadItem, "it");
                // Ids are compared rather than object identity, so a separate copy of the same
                // task still matches.
                return Boolean.valueOf(downloadItem.taskId == target.taskId);
            case 1:
                ArrayList<DownloadItem> arrayList2 = DownloadService.downloadTasks;
                NullChecks.checkParameterNotNull(downloadItem, "it");
                return Boolean.valueOf(downloadItem.taskId == target.taskId);
            default:
                ArrayList<DownloadItem> arrayList3 = DownloadService.downloadTasks;
                NullChecks.checkParameterNotNull(downloadItem, "it");
                return Boolean.valueOf(downloadItem.taskId == target.taskId);
        }
    }
}
