/*
 * Feeds a ViewPager from two parallel lists, one of fragments and one of tab titles, which
 * addFragment fills in step, so position i pairs fragments.get(i) with titles.get(i).
 */
package app.hud.settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    public List<Fragment> fragments = new ArrayList<>();
    public List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Adding both in one call keeps the lists the same length, which getPageTitle relies on to
     * avoid IndexOutOfBoundsException.
     */
    public void addFragment(String tab, Fragment fragment) {
        titles.add(tab);
        fragments.add(fragment);
    }
}
