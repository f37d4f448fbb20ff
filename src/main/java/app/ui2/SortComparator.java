/*
 * Orders AppInfo items by a match score against a query string, with lower scores first. Each call
 * scores both items: 1 for a name equal to the query, 2 for a name that starts with it, 3 for a
 * name that contains it, 4 when a keyword contains it, and 6 otherwise.
 */
package app.ui2;

import com.dallera.wearstore.AppInfo;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

/**
 * Ranks AppInfo search results by how well they match a query.
 */
public final class SortComparator implements Comparator {
    public final int kind;
    /**
     * Must already be lowercase. It is cast to String and compared case-sensitively against names
     * and keywords lowercased with Locale.ROOT, so "Mus" would match nothing.
     */
    public final Object query;

    public SortComparator(int kind, Object obj) {
        this.kind = kind;
        query = obj;
    }

    public int compare(Object o1, Object o2) {
        switch (kind) {
            default:
                AppInfo a1 = (AppInfo) o1;
                String name = a1.getName().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(name, "toLowerCase(...)");
                String kw1 = (String) this.query;
                // Name checks run from strongest to weakest and stop at the first hit, so a name
                // equal to the query scores 1 even though it also starts with the query and
                // contains it.
                Integer getScore = name.equals(kw1) ? (Integer) 1 : StringsKt.startsWith(name, kw1, false) ? (Integer) 2 : StringsKt.contains(name, kw1, false) ? (Integer) 3 : null;
                if (getScore == null) {
                    List<String> alias = a1.getKeywords();
                    // An empty keyword list scores 6 at once. A non-empty list is scanned, the
                    // first keyword containing the query gives 4, and if none does the score is 6.
                    getScore = alias == null || !alias.isEmpty() ? null : 6;
                    if (getScore == null) {
                        Iterator<String> iterator = alias.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                getScore = 6;
                                break;
                            }
                            Object obj = iterator.next();
                            String lowerCase = ((String) obj).toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                            if (StringsKt.contains(lowerCase, kw1, false)) {
                                getScore = 4;
                                break;
                            }
                        }
                    }
                }

                int score1 = getScore;
                AppInfo a2 = (AppInfo) o2;
                String name2 = a2.getName().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(name2, "toLowerCase(...)");
                Integer getScore2 = name2.equals(kw1) ? (Integer) 1 : StringsKt.startsWith(name2, kw1, false) ? (Integer) 2 : StringsKt.contains(name2, kw1, false) ? (Integer) 3 : null;
                if (getScore2 == null) {
                    List<String> alias = a2.getKeywords();
                    getScore2 = alias == null || !alias.isEmpty() ? null : 6;
                    if (getScore2 == null) {
                        Iterator<String> iterator = alias.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                getScore2 = 6;
                                break;
                            }
                            Object obj = iterator.next();
                            String lowerCase = ((String) obj).toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                            if (StringsKt.contains(lowerCase, kw1, false)) {
                                getScore2 = 4;
                                break;
                            }
                        }
                    }
                }

                // Example with query "mus": "Music" scores 2, and an app named "Podcast" with
                // keyword "music player" scores 4, so Music sorts first. Equal scores compare as
                // 0, and a stable sort keeps their earlier order.
                return ComparisonsKt.compareValues(score1, getScore2.intValue());
        }
    }
}
