/*
 * Click handler for the home fragment's navigation buttons. Mode 0 opens the search screen and any
 * other mode opens the new-version screen; both are started through the fragment.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dallera.wearstore.NewVersionActivity;
import com.dallera.wearstore.SearchActivity;

public final class NavigationClickListener implements View.OnClickListener {
    public final int mode;
    public final HomeFragment fragment;

    public NavigationClickListener(HomeFragment homeFragment, int i) {
        this.mode = i;
        this.fragment = homeFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        HomeFragment homeFragment = this.fragment;
        switch (i) {
            case 0:
                // The activity is started through the fragment, so the fragment must be attached
                // to a host when the click arrives.
                Context context = homeFragment.getContext();
                homeFragment.startActivity(new Intent(context, SearchActivity.class));
                return;
            default:
                Context hostContext = homeFragment.getContext();
                homeFragment.startActivity(new Intent(hostContext, NewVersionActivity.class));
                return;
        }
    }
}
