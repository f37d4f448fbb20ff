/*
 * Predicate over download tasks in Function1 form. It returns a boxed Boolean that is true when
 * the item's taskId equals the captured target's taskId. Every kind value produces the same
 * comparison, so the kind passed in does not change the result.
 */
package app.ui2;

import com.dallera.wearstore.DownloadService;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AppIdMatcher implements Function1 {
    public final int kind;
    public final DownloadTask target;

    public AppIdMatcher(DownloadTask downloadItem, int kind) {
        this.kind = kind;
        this.target = downloadItem;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        DownloadTask target = this.target;
        DownloadTask downloadItem = (DownloadTask) obj;
        switch (kind) {
            case 0:
                // Throws on a null item before comparing.
                Intrinsics.checkNotNullParameter(downloadItem, "it");
                return Boolean.valueOf(downloadItem.taskId == target.taskId);
            case 1:
                Intrinsics.checkNotNullParameter(downloadItem, "it");
                return Boolean.valueOf(downloadItem.taskId == target.taskId);
            default:
                Intrinsics.checkNotNullParameter(downloadItem, "it");
                return Boolean.valueOf(downloadItem.taskId == target.taskId);
        }
    }
}
