package app.ui2;

import compat.BaseActivity;

public final class MainPagerAdapter extends androidx.viewpager2.adapter.e_2 {
    public MainPagerAdapter(BaseActivity activity) {
        super(activity);
    }

    /**
     * Returns 3, the same count as the indicator dots built in MainActivityCoroutine. Change both
     * together.
     */
    @Override
    public final int a() {
        return 3;
    }
}
