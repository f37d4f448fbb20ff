package app.ui2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.dallera.wearstore.AppInfo;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import intrinsics.NullChecks;
import text.StringExtensions;
import text.StringSearchUtils;
import util.ViewUtils;

/**
 * kind 0 ranks AppInfo search results by how well they match a query. Any other kind orders
 * MaterialButtons in a toggle group.
 */
public final class SortComparator implements Comparator {
    public final int kind;
    public final Object query;

    public SortComparator(int kind, Object obj) {
        this.kind = kind;
        query = obj;
    }

    public int compare(Object o1, Object o2) {
        switch (kind) {
            case 0:
                AppInfo a1 = (AppInfo) o1;
                // Only the name is lowercased, so the query must already be lowercase to match.
                String name = a1.getName().toLowerCase(Locale.ROOT);
                NullChecks.checkNotNullExpression(name, "toLowerCase(...)");
                String kw1 = (String) this.query;
                // Lower scores sort first: 1 exact name, 2 name prefix, 3 name contains, 4 a
                // keyword contains, 6 no match. With query "map": "map" is 1, "maps" 2, "city map"
                // 3.
                Integer getScore = name.equals(kw1) ? (Integer) 1 : StringExtensions.startsWith(name, kw1) ? (Integer) 2 : StringSearchUtils.contains(name, kw1) ? (Integer) 3 : null;
                if (getScore == null) {
                    List<String> alias = a1.getKeywords();
                    // An empty keyword list scores 6 at once.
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
                            NullChecks.checkNotNullExpression(lowerCase, "toLowerCase(...)");
                            if (StringSearchUtils.contains(lowerCase, kw1)) {
                                getScore = 4;
                                break;
                            }
                        }
                    }
                }

                // The second item is scored the same way.
                int score1 = getScore;
                AppInfo a2 = (AppInfo) o2;
                String name2 = a2.getName().toLowerCase(Locale.ROOT);
                NullChecks.checkNotNullExpression(name2, "toLowerCase(...)");
                Integer getScore2 = name2.equals(kw1) ? (Integer) 1 : StringExtensions.startsWith(name2, kw1) ? (Integer) 2 : StringSearchUtils.contains(name2, kw1) ? (Integer) 3 : null;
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
                            NullChecks.checkNotNullExpression(lowerCase, "toLowerCase(...)");
                            if (StringSearchUtils.contains(lowerCase, kw1)) {
                                getScore2 = 4;
                                break;
                            }
                        }
                    }
                }

                // Ascending, so the best match comes first.
                return ViewUtils.compareValues(score1, getScore2.intValue());
            default:
                MaterialButton b1 = (MaterialButton) o1;
                MaterialButton b2 = (MaterialButton) o2;
                MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) this.query;
                // Buttons compare by field o, then by pressed state, then by position in the
                // group. false sorts before true.
                int result = Boolean.valueOf(b1.o).compareTo(Boolean.valueOf(b2.o));
                if (result == 0 && (result = Boolean.valueOf(b1.isPressed()).compareTo(Boolean.valueOf(b2.isPressed()))) == 0) {
                    result = Integer.valueOf(group.indexOfChild(b1)).compareTo(Integer.valueOf(group.indexOfChild(b2)));
                }

                return result;
        }
    }
}
