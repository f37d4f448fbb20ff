/*
 * Deferred action for a category card. When invoked, it keeps the apps whose category equals the
 * captured name and opens the category screen with them.
 */
package app.ui2;

import com.dallera.wearstore.AppInfo;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class CategoryFilterAction implements Function0 {
    public final List apps;
    public final MenuFragment fragment;
    public final String category;

    public CategoryFilterAction(List list, MenuFragment menuFragment, String str) {
        this.apps = list;
        this.fragment = menuFragment;
        this.category = str;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        List list = this.apps;
        String str = this.category;
        ArrayList arrayList = new ArrayList();
        for (Object obj : list) {
            // areEqual is null-safe, so apps without a category are simply skipped. If none match,
            // the screen still opens with an empty list.
            if (Intrinsics.areEqual(((AppInfo) obj).getCategory(), str)) {
                arrayList.add(obj);
            }
        }
        this.fragment.openCategory(str, arrayList);
        return Unit.INSTANCE;
    }
}
