/*
 * Supplies the five main tabs, creating each tab fragment on first request and keeping it in a
 * field. Later getItem calls, prepareFragment, refreshCurrentFragment and the two getters all act
 * on that same instance. prepareFragment is given the index of the tab being shown. It tells tabs
 * 0 and 3 to save when not shown, and tells tabs 2 and 4 to recycle their bitmaps when hidden or
 * restore when shown. refreshCurrentFragment refreshes the tab at a given index.
 */
package co.velsatro.android.activity.adapter.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import co.velsatro.android.activity.fragment.tab.AllItemInfosTabFragment;
import co.velsatro.android.activity.fragment.tab.AllItemsTabFragment;
import co.velsatro.android.activity.fragment.tab.CollectItemsTabFragment;
import co.velsatro.android.activity.fragment.tab.HotItemsTabFragment;
import co.velsatro.android.activity.fragment.tab.MoreTabFragment;
import co.velsatro.android.activity.fragment.tab.TopicListFragment;

/**
 * 主PagerView的Adapter，实现左右切换
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Passed to restorePage whenever tab 2 or tab 4 is the current index in prepareFragment.
     */
    private static final int RESTORE_PAGE_DELAY = 300;
    private AllItemInfosTabFragment allItemInfosTabFragment;
    private TopicListFragment topicListFragment;
    private HotItemsTabFragment hotItemsTabFragment;
    private CollectItemsTabFragment collectItemsTabFragment;
    private MoreTabFragment settingsTabFragment;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);

    }
    @Override
    public Fragment getItem(int position) {

        Fragment fragment;
        if (position == 0) {
            if (allItemInfosTabFragment == null)
                allItemInfosTabFragment = new AllItemInfosTabFragment();
            fragment = allItemInfosTabFragment;

        } else if (position == 1) {
            if (topicListFragment == null)
                topicListFragment = new TopicListFragment();
            fragment = topicListFragment;

        } else if (position == 2) {
            if (hotItemsTabFragment == null)
                hotItemsTabFragment = new HotItemsTabFragment();
            fragment = hotItemsTabFragment;

        } else if (position == 3) {
            if (collectItemsTabFragment == null)
                collectItemsTabFragment = new CollectItemsTabFragment();
            fragment = collectItemsTabFragment;

        } else if (position == 4) {
            if (settingsTabFragment == null)
                settingsTabFragment = new MoreTabFragment();
            fragment = settingsTabFragment;
        } else {
            // With getCount at 5 the pager does not ask for other positions; any other position
            // gets a new, uncached fragment on every call.
            fragment = new AllItemsTabFragment();
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 5;
    }

    /**
     * 准备加载pager
     */
    public void prepareFragment(int currentFragmentIndex) {
        // Only tabs that already exist are touched, and tab 1 never is. For example, index 2 saves
        // tabs 0 and 3, restores tab 2 and recycles tab 4. Tabs 0 and 3 are never restored here
        // when they become current.
        if (allItemInfosTabFragment != null && currentFragmentIndex != 0) {
            allItemInfosTabFragment.savePage();
        }
        if (hotItemsTabFragment != null) {
            if (currentFragmentIndex != 2) {
                hotItemsTabFragment.recycleAllBitmapImages();
            } else {
                hotItemsTabFragment.restorePage(RESTORE_PAGE_DELAY);
            }
        }
        if (collectItemsTabFragment != null && currentFragmentIndex != 3) {
            collectItemsTabFragment.savePage();
        }
        if (settingsTabFragment != null) {
            if (currentFragmentIndex != 4) {
                settingsTabFragment.recycleAllBitmapImages();
            } else {
                settingsTabFragment.restorePage(RESTORE_PAGE_DELAY);
            }
        }
    }

    /**
     * Calls through the field without a null check, so the tab at that index must already have
     * been created by getItem or a getter. An index outside 0 to 4 does nothing.
     */
    public void refreshCurrentFragment(int currentFragmentIndex) {
        if (currentFragmentIndex == 0) {
            allItemInfosTabFragment.refreshPage(false);
        } else if (currentFragmentIndex == 1) {
            topicListFragment.refreshPage();
        } else if (currentFragmentIndex == 2) {
            hotItemsTabFragment.refreshPage();
        } else if (currentFragmentIndex == 3) {
            collectItemsTabFragment.refreshPage(false);
        } else if (currentFragmentIndex == 4) {
            settingsTabFragment.refreshPage();
        }
    }

    /**
     * Creates the tab if needed, and getItem later returns this same instance for position 0.
     */
    public AllItemInfosTabFragment getAllItemInfosTabFragment(){
        if (allItemInfosTabFragment == null)
            allItemInfosTabFragment = new AllItemInfosTabFragment();
        return allItemInfosTabFragment;
    }

    /**
     * Creates the tab if needed, and getItem later returns this same instance for position 3.
     */
    public CollectItemsTabFragment getCollectItemsTabFragment(){
        if (collectItemsTabFragment == null)
            collectItemsTabFragment = new CollectItemsTabFragment();
        return collectItemsTabFragment;
    }
}
