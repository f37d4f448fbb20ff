/*
 * Supplies the main screen's three fragments to a ViewPager2: home at position 0, menu at 1, and
 * mine at any other position.
 */
package app.ui2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public final class MainPagerAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter {
    public MainPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public final Fragment createFragment(int position) {
        return position == 0 ? new HomeFragment() : position == 1 ? new MenuFragment() : new MineFragment();
    }

    @Override
    public final int getItemCount() {
        // Fixed at 3, matching the three indicator dots built in MainActivityCoroutine.
        return 3;
    }
}
