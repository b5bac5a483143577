package com.lanvafen.v8launcher;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity holding a TabLayout and a ViewPager whose pages are fragments controlled by presenters.
 * Subclasses create the fragments and presenters by position, starting from 0, with
 * {@link #createFragment(int)} and {@link #createPresenter(int)}, and call
 * {@link #setupPages(int, int)} from {@link #initPages()}.
 *
 * activity_viewpager.xml must declare:
 * <li>@id/tabLayout(android.support.design.widget.TabLayout)</li>
 * <li>@id/viewPager(android.support.v4.view.ViewPager)</li>
 */
public abstract class TabPagerActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, PresenterProvider {

    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;

    private TabPagerAdapter pagerAdapter = null;
    private int pageCount = 0;
    protected List<ListContract.ListPresenter> presenters = new ArrayList<ListContract.ListPresenter>();

    /**
     * Pager adapter holding the fragments and their tab titles.
     */
    public static class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        private List<Fragment> fragments = new ArrayList<Fragment>(5);
        private List<CharSequence> titles = new ArrayList<CharSequence>(5);

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addPage(Fragment fragment, CharSequence title) {
            // Rejects a null fragment or title so neither list gets out of step with the other.
            if(fragment == null || title == null) {
                throw new NullPointerException();
            } else {
                fragments.add(fragment);
                titles.add(title);
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Sets both lists to null after clearing, so any later call on this adapter throws.
         */
        public void clearPages() {
            fragments.clear();
            titles.clear();
            fragments = null;
            titles = null;
        }
    }

    /**
     *
     * @param titlesArrayId With which the tab items will be created, the item name will
     *                      be assigned according to the order of table items.
     * @param currentItem The start position of the tab items, start from 0.
     */
    protected final void setupPages(int titlesArrayId, int currentItem) {

        // Page count comes from the string array: one fragment and one presenter per title,
        // indexed from 0.
        String[] titles = getResources().getStringArray(titlesArrayId);

        if(titles == null) {
            throw new NullPointerException();
        }

        pageCount = titles.length;

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        for(int i=0; i<titles.length; i++) {

            final String title = titles[i];

            Fragment fragment = createFragment(i);

            pagerAdapter.addPage(fragment, title);

            // A null presenter is still added to the list so that list indexes match page
            // positions for getPresenter.
            ListContract.ListPresenter presenter = createPresenter(i);

            if(presenter != null) {
                // Each presenter is attached and starts loading before the pager exists, so data
                // can arrive before its fragment's view.
                presenter.attach(this);
                presenter.reload();
            }

            presenters.add(presenter);
        }

        viewPager.addOnPageChangeListener(this);

        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(currentItem);

        // Called last so the tabs take their titles from the adapter that is already set.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     *
     * @param position from 0 to [pageCount - 1]
     * @return the fragment to be added.
     */
    protected abstract Fragment createFragment(int position);

    /**
     *
     * @param presenterId from 0 to [presenterCount - 1]
     * @return the presenter to be added.
     */
    protected abstract ListContract.ListPresenter createPresenter(int presenterId);

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_viewpager);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        initPages();
    }

    protected abstract void initPages();

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // super.onDestroy has already cleared input-method references; the pager, adapter and
        // presenters are released afterwards.
        viewPager.removeAllViews();
        pagerAdapter.clearPages();

        for(ListContract.ListPresenter presenter:presenters) {
            if(presenter != null) {
                presenter.destroy();
            }
        }

        presenters.clear();

        tabLayout = null;
        viewPager = null;
        pagerAdapter = null;
        // After this, onPause or onResume would throw on the null list.
        presenters = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        for(ListContract.ListPresenter presenter:presenters) {
            if(presenter != null) {
                presenter.onViewDetached();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for(ListContract.ListPresenter presenter:presenters) {
            if(presenter != null) {
                presenter.onViewAttached();
            }
        }
    }

    /**
     * Unchecked cast; an id outside 0 to pageCount - 1 throws IndexOutOfBoundsException, and a
     * null entry returns null.
     */
    @Override
    public <T extends BasePresenter<?>> T getPresenter(int presenterId) {
        return (T)presenters.get(presenterId);
    }
}
