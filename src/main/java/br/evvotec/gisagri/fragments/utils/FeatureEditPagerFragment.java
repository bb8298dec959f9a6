/*
 * Shows one layer's legend as a tappable list and builds the legend adapter on a background task.
 * setInitialFeatureEditPager stores the edit feature and the click listener. onCreateView inflates
 * the page and, if a feature was set, starts carregarLegenda. That method's AsyncTask shows the
 * progress bar, builds a LegendAdapter from the feature's layer off the main thread, then hides
 * the bar and attaches the adapter. The legendAdapter field hands the result from the background
 * step to the main-thread step.
 */
package br.evvotec.gisagri.fragments.utils;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.LegendAdapter;
import br.evvotec.gisagri.fragments.tools.EditTool;

/**
 * One page of EditFeaturesDialogFragment: the legend of one edit feature's layer. Tapping a legend
 * item hands the layer and its template to the listener, which starts a new feature.
 */
public class FeatureEditPagerFragment extends Fragment {

    private EditTool.EditFeature editFeature;
    private LegendAdapter.OnLegendItemClickListener legendItemClick;

    private RecyclerView recyclerView;
    private ProgressBar loading;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order, so
     * the main thread sees the finished adapter.
     */
    private LegendAdapter legendAdapter;

    /**
     * Kept only in fields, like the parent dialog's parameters, so it must be called before the
     * view is created.
     */
    public void setInitialFeatureEditPager(EditTool.EditFeature editFeature, LegendAdapter.OnLegendItemClickListener legendItemClick) {
        this.editFeature = editFeature;
        this.legendItemClick = legendItemClick;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feature_edit_pager, container, false);

        // The progress bar and the list are swapped by the loading task: the bar is shown while it
        // runs, and the adapter is attached when it ends.
        loading = rootView.findViewById(R.id.feature_edit_pager_loading);
        recyclerView = rootView.findViewById(R.id.feature_edit_pager_legend_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Without a feature no load starts, and the list stays empty.
        if (editFeature != null) {
            carregarLegenda();
        }

        return rootView;
    }

    /**
     * LegendAdapter waits for the layer's legend and swatches in its constructor, so it is built
     * off the main thread and attached in onPostExecute.
     */
    private void carregarLegenda() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the background work, so the bar is visible for
                // the whole load.
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // getActivity is read here, on the background thread, when the task runs rather
                // than when it was started.
                legendAdapter = new LegendAdapter(editFeature.getFeatureLayer(), legendItemClick, getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread, so views can be touched, and the adapter is attached
                // only after its constructor has finished.
                loading.setVisibility(View.GONE);
                recyclerView.setAdapter(legendAdapter);
            }
        }.execute();
    }
}
