/*
 * Shows a dialog holding a two-page pager, with layers on page 0 and the legend on page 1, and
 * swiping turned off. Both pages get the dialog's own argument Bundle, which carries the title,
 * the REMOVE_OUT_SCALE flag given to newInstance and GDB_PATH. GDB_PATH is read from the
 * MapActivity in onAttach, which runs before onCreateView, so the path is set when it is copied
 * into the Bundle.
 */
package br.evvotec.gisagri.fragments.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;

import com.esri.arcgisruntime.layers.Layer;

public class LayerDialogFragment extends DialogFragment {
    /**
     * Only set and read through setActualLayer and getActualLayer.
     */
    private Layer layerSelected;
    private String gdbPath;
    private ViewPager viewPager;
    private String value;

    public static LayerDialogFragment newInstance(String title) {
        return newInstance(title, false);
    }

    /**
     * The one-argument overload passes false for the flag.
     */
    public static LayerDialogFragment newInstance(String title, boolean removeOutScale) {
        LayerDialogFragment layerDialogFragment = new LayerDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("REMOVE_OUT_SCALE", removeOutScale);
        layerDialogFragment.setArguments(args);

        return layerDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_layers, container);
        getDialog().setTitle(getArguments().getString("title"));

        // Adds the path to the same Bundle instance both pages receive; it is null when the host
        // is not a MapActivity.
        this.getArguments().putString("GDB_PATH", gdbPath);

        LayersPagerAdapter layersPagerAdapter = new LayersPagerAdapter(getChildFragmentManager(), this.getArguments());
        viewPager = (ViewPager) view.findViewById(R.id.layers_pages);
        viewPager.setAdapter(layersPagerAdapter);
        // swiping between pages is disabled
        viewPager.setOnTouchListener((v, event) -> true);

        Button btnClose = (Button) view.findViewById(R.id.layers_close_dialog);
        // The close button dismisses the whole dialog.
        btnClose.setOnClickListener((v) -> this.getDialog().dismiss());

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapActivity) {
            this.gdbPath = ((MapActivity) context).getGdbPath();
        }
    }

    public void setActualLayer(Layer layer) {
        this.layerSelected = layer;
    }

    public Layer getActualLayer() {
        return this.layerSelected;
    }

    /**
     * The page count is fixed at 2, and any position other than 0 gives a LegendFragment.
     * getPageTitle reads the array passed to setTitles. Returning POSITION_NONE makes the pager
     * recreate pages whenever the adapter reports a data change.
     */
    public class LayersPagerAdapter extends FragmentStatePagerAdapter {

        Bundle bundle;
        String titles[];

        public LayersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public LayersPagerAdapter(FragmentManager fm, Bundle bundle) {
            super(fm);
            this.bundle = bundle;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment selected;

            if (position == 0) {
                selected = new LayersFragment();
                selected.setArguments(bundle);
            } else {
                selected = new LegendFragment();
                selected.setArguments(bundle);
            }

            return selected;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return 2;
        }

        public void setTitles(String[] titles) {
            this.titles = titles;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

}
