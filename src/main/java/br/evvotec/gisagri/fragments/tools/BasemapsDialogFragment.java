/*
 * Shows a titled dialog with two tabs, OFFLINE and ONLINE, whose pages are gallery fragments that
 * the nested pager adapter builds from the bundle newInstance fills. The tab host only draws the
 * tab strip, using empty Fragment placeholders, while the ViewPager holds the real pages. Two
 * listeners keep tab and page in step in both directions. On open, the dialog picks ONLINE only
 * when the device has a connection and no offline basemap is selected, otherwise OFFLINE.
 */
package br.evvotec.gisagri.fragments.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.RestConnectionManager;

public class BasemapsDialogFragment extends DialogFragment{
    private ViewPager viewPager;
    private FragmentTabHost mTabHost;
    private BasemapsPagerAdapter adapter;

    /**
     * Arguments travel under the keys title, basemap and map, which onCreateView and the adapter
     * read back; onCreateView allows basemap to be null.
     */
    public static BasemapsDialogFragment newInstance(String title, GISagriMap map, Basemap basemap) {
        BasemapsDialogFragment mComposeFragment = new BasemapsDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("basemap",basemap);
        args.putSerializable("map",map);
        mComposeFragment.setArguments(args);

        return mComposeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_basemaps,container);
        getDialog().setTitle(getArguments().getString("title"));
        mTabHost = rootView.findViewById(R.id.basemaps_tab);
        mTabHost.setup(getActivity(), getChildFragmentManager());
        // Both tabs get the bare Fragment class with no arguments, so the tab host shows no
        // content itself; the pager below supplies it.
        mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator("OFFLINE"),
                Fragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator("ONLINE"),
                Fragment.class, null);
        // The adapter keeps the dialog's own argument bundle and reads basemap and map from it
        // each time it builds a page.
        adapter = new BasemapsPagerAdapter(getChildFragmentManager(),getArguments());
        adapter.setTitles(new String[]{"OFFLINE","ONLINE"});
        viewPager = (ViewPager) rootView.findViewById(R.id.basemaps_pages);
        viewPager.setAdapter(adapter);
        // Clearing first leaves the listener below as the only one that mirrors page changes onto
        // the tab host.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Mirror of onPageSelected: a tab tap moves the pager to the tab's index, so swipes and
        // taps both end with tab and page on the same index.
        mTabHost.setOnTabChangedListener(tabId -> {
            int currentTab = mTabHost.getCurrentTab();
            viewPager.setCurrentItem(currentTab);
        });

        Basemap selectedBasemap = (Basemap) getArguments().getSerializable("basemap");
        // Example: no selected basemap and a connection give index 1 (ONLINE); a selected offline
        // basemap gives 0 even with a connection.
        int showTabIndex = 0; // Offline tab

        // Online tab unless an offline basemap is selected or there is no connection
        if ((selectedBasemap == null || selectedBasemap.isOnline() ) && RestConnectionManager.isOnline(this.getContext()))
            showTabIndex = 1;

        // For index 1 this fires the tab listener, which moves the pager to page 1; for index 0,
        // tab and pager already sit on the first page.
        mTabHost.setCurrentTab(showTabIndex);

        mTabHost.getCurrentTab();
        return rootView;
    }


    /**
     * Inner rather than static so getItem can ask the enclosing dialog for its context when
     * checking the connection.
     */
    public class BasemapsPagerAdapter extends FragmentPagerAdapter {
        String[] titles;
        Bundle bundle;

        BasemapsPagerAdapter(FragmentManager fm, Bundle bundle) {
            super(fm);
            this.bundle = bundle;
        }

        /**
         * FragmentPagerAdapter calls this only for a page that has no fragment yet, so the
         * connection check runs when page 1 is first built, not on every visit.
         */
        @Override
        public Fragment getItem(int pos) {
            Bundle args = new Bundle();
            Fragment f;
            Basemap basemap = (Basemap) bundle.getSerializable("basemap");
            GISagriMap map = (GISagriMap) bundle.getSerializable("map");

            // Only the offline page gets the map, which the gallery uses to pick the offline
            // basemaps stored for that map.
            if(pos == 0){
                f = new BasemapsGalleryFragment();
                args.putString("type","OFFLINE");
                args.putSerializable("basemap",basemap);
                args.putSerializable("map",map);
            }else{
                if (RestConnectionManager.isOnline(BasemapsDialogFragment.this.getContext())) {
                    f = new BasemapsGalleryFragment();
                    args.putString("type", "ONLINE");
                    args.putSerializable("basemap",basemap);
                } else {
                    // Without a connection, page 1 becomes the offline-mode page, and its argument
                    // bundle stays empty.
                    f = new BasemapsGalleryFragment.BasemapsGalleryOfflineMode();
                }
            }
            f.setArguments(args);

            return f;
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two tabs and the two titles set in onCreateView.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return titles[pos];
        }

        void setTitles(String[] titles) {
            this.titles = titles;
        }
    }
}
