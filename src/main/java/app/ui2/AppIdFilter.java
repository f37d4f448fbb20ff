package app.ui2;

import com.dallera.wearstore.DownloadService;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Matches download items whose taskId equals appId. The result is a boxed Boolean, as the
 * Function1 contract expects.
 */
public final class AppIdFilter implements Function1 {
    public final long appId;

    public AppIdFilter(long appId) {
        this.appId = appId;
    }

    @Override
    public final Object invoke(Object obj) {
        DownloadTask downloadItem = (DownloadTask) obj;
        Intrinsics.checkNotNullParameter(downloadItem, "it");
        return Boolean.valueOf(downloadItem.taskId == this.appId);
    }
}
