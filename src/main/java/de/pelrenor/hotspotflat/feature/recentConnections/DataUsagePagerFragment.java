/*
 * Hosts a two-page pager, with the usage chart at position 0 and the recent-connections list at
 * position 1, and ties a dot indicator to it. The options menu depends on the current page: the
 * alert-settings item shows only on page 0 and the clear item only on page 1. Each page change
 * invalidates the menu so that onCreateOptionsMenu runs again and switches that visibility. The
 * clear action deletes the stored connections through the repository, then empties the list shown
 * by the page-1 fragment that instantiateItem last recorded.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.mazuma.wifi.R;
import com.rd.PageIndicatorView;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.UsageRepository;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;
import de.pelrenor.hotspotflat.feature.usage.UsageFragment;
import de.pelrenor.hotspotflat.feature.usage_settings.UsageSettingsActivity;

public class DataUsagePagerFragment extends BaseFragment {
    /**
     * Handed to the pager through getItem(1). It is then overwritten with whichever instance the
     * pager actually instantiates, which can be one the fragment manager restored from saved
     * state.
     */
    private RecentConnectionsFragment recentConnectionsFragment;
    private UsageFragment usageFragment;

    /**
     * Assigned in onViewCreated and read only by the clear action.
     */
    private UsageRepository dataManager;

    @BindView(R.id.usage_view_pager)
    ViewPager mViewPager;
    @BindView(R.id.page_indicator_view)
    PageIndicatorView mIndicatorView;

    public DataUsagePagerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_view_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dataManager = IPassApplication.getDataManager();

        // New child fragments are built on every view creation; instantiateItem keeps the field
        // on the instance the pager shows, so the clear action reaches that page.
        recentConnectionsFragment = new RecentConnectionsFragment();
        usageFragment = new UsageFragment();

        // Uses the child manager, so the pages are nested in and removed with this fragment.
        DataUsagePagerAdapter mSectionsPagerAdapter = new DataUsagePagerAdapter(getChildFragmentManager());
        // The adapter must be set before the indicator is attached, so the indicator can read the
        // page count of 2 from the pager.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mIndicatorView.setViewPager(mViewPager);

        // Registered last, so the menu is invalidated only for page changes made after the adapter
        // is in place.
        setupPageListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both handled cases fall through to the super call at the end, whose return value is
        // passed back.
        switch (item.getItemId()) {
            case R.id.menu_alert_settings:
                Intent settingsIntent = new Intent(getContext(), UsageSettingsActivity.class);
                startActivity(settingsIntent);
                break;

            case R.id.action_clear:
                // Storage is cleared first, and then the in-memory list is cleared. That list is
                // the same object the page's adapter holds, so notifying the adapter empties the
                // view without a reload. Both getters return what the page built in its latest
                // onResume.
                dataManager.clearAllRecentConnections();
                recentConnectionsFragment.getConnections().clear();
                recentConnectionsFragment.getAdapter().notifyDataSetChanged();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_data_usage_pager, menu);

        MenuItem alertSettings = menu.findItem(R.id.menu_alert_settings);
        MenuItem clearConnections = menu.findItem(R.id.action_clear);

        // Reads the pager's current item, so this depends on the pager view being bound. Page 0
        // shows only settings and page 1 shows only clear.
        alertSettings.setVisible(mViewPager.getCurrentItem() == 0);
        clearConnections.setVisible(mViewPager.getCurrentItem() == 1);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A state-saving pager adapter over a fixed set of two pages, backed by the two fragment
     * fields of the outer class.
     */
    public class DataUsagePagerAdapter extends FragmentStatePagerAdapter {

        public DataUsagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The super call may return a fragment restored from saved state without calling
            // getItem. Recording position 1 here keeps the outer field pointing at the page that
            // is on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 1) {
                recentConnectionsFragment = (RecentConnectionsFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles are supplied; the dot indicator is the only page marker.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in onViewCreated. Positions other than 0 and 1 give
            // null, and getCount keeps the pager from asking for them.
            switch (position) {
                case 0:
                    return usageFragment;

                case 1:
                    return recentConnectionsFragment;

                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private void setupPageListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Forces the menu to be rebuilt, so the item visibility in onCreateOptionsMenu
                // matches the page just selected.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
