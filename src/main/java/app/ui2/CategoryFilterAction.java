package app.ui2;

import com.dallera.wearstore.AppInfo;

import java.util.ArrayList;
import java.util.List;

import functions.ActionBlock;
import intrinsics.NullChecks;
import lang.KotlinUnit;

/**
 * Opens one category showing only the apps whose category equals its name.
 */
public final class CategoryFilterAction implements ActionBlock {
    public final List apps;
    public final MenuFragment fragment;
    public final String category;

    public CategoryFilterAction(List list, MenuFragment menuFragment, String str) {
        this.apps = list;
        this.fragment = menuFragment;
        this.category = str;
    }

    @Override // functions.ActionBlock
    public final Object invoke() {
        List list = this.apps;
        String str = this.category;
        ArrayList arrayList = new ArrayList();
        // Filtering runs at click time against the list captured at construction. An empty result
        // still opens the category.
        for (Object obj : list) {
            if (NullChecks.areEqual(((AppInfo) obj).getCategory(), str)) {
                arrayList.add(obj);
            }
        }
        this.fragment.openCategory(str, arrayList);
        return KotlinUnit.INSTANCE;
    }
}
