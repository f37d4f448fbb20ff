/*
 * Takes the top 15 apps by one of two sort orders and opens them in the menu fragment as a
 * category. Kind 0 sorts with comparator 6 and any other kind with comparator 7, each under its
 * own fixed title. The Unit return satisfies the Kotlin function interface.
 */
package app.ui2;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.Unit;

public final class AppListLoader implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final List apps;
    public final MenuFragment listener;

    public AppListLoader(List apps, MenuFragment menuFragment, int i) {
        this.kind = i;
        this.apps = apps;
        this.listener = menuFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                AppSortComparator comparator = new AppSortComparator(6);
                // sortedWith makes a new list; with fewer than 15 apps, all of them are taken.
                List list = CollectionsKt.take(CollectionsKt.sortedWith(this.apps, comparator), 15);
                MenuFragment menuFragment = this.listener;
                menuFragment.openCategory("最新上架", list);
                break;
            default:
                AppSortComparator comparator2 = new AppSortComparator(7);
                List list2 = CollectionsKt.take(CollectionsKt.sortedWith(this.apps, comparator2), 15);
                MenuFragment menuFragment2 = this.listener;
                menuFragment2.openCategory("最近更新", list2);
                break;
        }
        return Unit.INSTANCE;
    }
}
