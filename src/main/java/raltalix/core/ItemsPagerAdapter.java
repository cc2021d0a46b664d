/*
 * Supplies a fixed list of TabFragment pages to a ViewPager; the list is stored by reference, and
 * each position indexes directly into it.
 */
package raltalix.core;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import raltalix.reversify.TabFragment;

import java.util.ArrayList;
import java.util.List;

public final class ItemsPagerAdapter extends FragmentPagerAdapter
{
    private final List<TabFragment> fragments;

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public @NonNull Fragment getItem(final int position) {
        return this.fragments.get(position);
    }

    public ItemsPagerAdapter(@NonNull final FragmentManager fm, final ArrayList<TabFragment> fragments) {
        // With this behaviour only the page on screen reaches the resumed state; the other pages
        // stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }
}
