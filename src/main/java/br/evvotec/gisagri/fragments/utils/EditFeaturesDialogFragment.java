/*
 * Shows a dialog with one tab and one swipe page per edit feature, each labelled with the
 * feature's edicao class name. After newInstance, the caller must pass the feature list and the
 * legend click listener through setInitialDialogFragmentParameters before the view is built,
 * because onCreateView and the pager adapter read those fields directly. Two listeners keep the
 * tab strip and the ViewPager in step by moving each other. The adapter builds each page as a
 * FeatureEditPagerFragment holding the feature at that position.
 */
package br.evvotec.gisagri.fragments.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.LegendAdapter;
import br.evvotec.gisagri.fragments.tools.EditTool;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class EditFeaturesDialogFragment extends DialogFragment {
    public static final String PARAM_TITLE = "PARAM_TITLE";
    private TabLayout tabHost;
    private ViewPager viewPager;

    private FeaturesPagerAdapter adapter;
    private List<EditTool.EditFeature> featuresList;
    private LegendAdapter.OnLegendItemClickListener legendItemClick;


    /**
     * This is an inner, non-static class so that it can read the outer featuresList and
     * legendItemClick. Page i, tab i and titles[i] all refer to featuresList entry i.
     */
    public class FeaturesPagerAdapter extends FragmentPagerAdapter {
        //Associate the Titles in an array.
        String[] titles;
        public FeaturesPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            FeatureEditPagerFragment fragment = new FeatureEditPagerFragment();
            fragment.setInitialFeatureEditPager(
                featuresList.get(position),
                legendItemClick
            );
            return fragment;
        }

        @Override
        public int getCount() {
            // A null list gives zero pages, which matches the empty titles array built in
            // onCreateView.
            return featuresList == null ? 0 : featuresList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // setTitles must run before the pager asks for titles. onCreateView does this, with an
            // array the same length as featuresList.
            return titles[position];
        }

        public void setTitles(String[] titles) {
            this.titles = titles;
        }
    }

    public static EditFeaturesDialogFragment newInstance(String title) {
        EditFeaturesDialogFragment frag = new EditFeaturesDialogFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Both values are kept only in fields, not in the argument bundle. They must be set before
     * onCreateView runs.
     */
    public void setInitialDialogFragmentParameters(
        List<EditTool.EditFeature> features,
        LegendAdapter.OnLegendItemClickListener legendItemClick) {
        featuresList = features;
        this.legendItemClick = legendItemClick;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View tabHostView = inflater.inflate(R.layout.dialog_features, container);

        // The title comes from the arguments written by newInstance and is shown as the dialog
        // title.
        if (getArguments() != null) {
            String title = getArguments().getString(PARAM_TITLE);
            getDialog().setTitle(title);
        }

        tabHost = (TabLayout) tabHostView.findViewById(R.id.edit_features_tab);

        // The array is sized to the feature count, or zero when there is no list, so titles line
        // up with adapter positions.
        String[] titles = new String[featuresList == null ? 0 : featuresList.size()];
        int index = 0;

        if (featuresList != null && featuresList.size() > 0) {
            for (EditTool.EditFeature feature : featuresList) {

                String nmFClass = feature.getEdicao().getNmFClass();
                // The tab tag is the feature layer's name and the visible text is the class name.
                // Tabs are added in list order, so tab index i matches page i.
                tabHost.addTab(tabHost.newTab().setTag(feature.getFeatureLayer().getName()).setText(nmFClass));

                titles[index]= nmFClass;
                index++;
            }
        }


        adapter = new FeaturesPagerAdapter(getChildFragmentManager());
        adapter.setTitles(titles);
        viewPager = tabHostView.findViewById(R.id.edit_features_view_pager);
        viewPager.setAdapter(adapter);
        // Existing listeners are cleared first, so only the listener added below reacts to page
        // changes.
        viewPager.clearOnPageChangeListeners();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // A swipe selects the matching tab. That fires onTabSelected, which sets the pager
                // to the position it already shows.
                tabHost.getTabAt(i).select();

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        tabHost.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The newly selected tab's position is used as the pager index, which relies on
                // tabs and pages sharing indexes.
                int position = tabHost.getSelectedTabPosition();
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        Button btnClose = tabHostView.findViewById(R.id.edit_features_close_dialog);
        // The close button dismisses the whole dialog.
        btnClose.setOnClickListener(v -> getDialog().dismiss());
        return tabHostView;
    }
}
