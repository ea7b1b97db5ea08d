/*
 * Backs a view pager with two pages, top apps and statistics, each pairing a title string resource
 * with a fragment created once in the constructor. Every position lookup goes through
 * PagerTab.Companion.fromPosition to a map keyed by tab, so getItem, getCount and getPageTitle all
 * read the same map.
 */
package app.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.stats.StatsFragment;
import app.ui.stats2.AppUsageFragment;

import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.dradavia.myappstimelite.R;

public class MainPagerAdapter extends FragmentPagerAdapter {
    public Context context;

    /**
     * HashMap order has no effect here, because pages are only ever fetched by tab key and never
     * by iterating the map.
     */
    public final Map<PagerTab, PagerPage> tabs = new HashMap<>();

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;

        tabs.put(PagerTab.TOP_APPS, new PagerPage(R.string.top_apps, new AppUsageFragment()));
        tabs.put(PagerTab.STATISTICS, new PagerPage(R.string.statistic, new StatsFragment()));

    }

    @Override
    public Fragment getItem(int position) {
        return getTab(position).getFragment();
    }

    public final PagerPage getTab(int position) {
        return tabs.get(PagerTab.Companion.fromPosition(position));
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(getTab(position).getTitle());
    }
}
