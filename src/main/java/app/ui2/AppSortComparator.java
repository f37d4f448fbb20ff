/*
 * Every branch passes b before a, which reverses natural order: with addedTime 100 in a and 200 in
 * b, Long.compare(200, 100) is positive, so a sorts after b.
 */
package app.ui2;

import com.dallera.wearstore.AppInfo;
import com.dallera.wearstore.HistoryInfo;

import java.util.Comparator;

/**
 * Newest first: kinds 2 and 6 by AppInfo.addedTime, 3 and 7 by AppInfo.updateTime, 5 by
 * HistoryInfo.code.
 */
public final class AppSortComparator implements Comparator<Object> {
    public final int kind;

    public AppSortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 2:
            case 6:
                return Long.compare(((AppInfo) b).getAddedTime(), ((AppInfo) a).getAddedTime());
            case 3:
            case 7:
                return ((AppInfo) b).getUpdateTime().compareTo(((AppInfo) a).getUpdateTime());
            // Any kind other than 2, 3, 6 or 7 lands here, so both items must be HistoryInfo.
            default:
                return Integer.compare(((HistoryInfo) b).getCode(), ((HistoryInfo) a).getCode());
        }
    }
}
