/*
 * Shows the legend of the layer currently chosen in the parent LayerDialogFragment, together with
 * its name and a back button that returns the parent's ViewPager to its first page. The legend
 * adapter is built on an AsyncTask while a loading panel is shown, then attached to the list on
 * the main thread. With no layer chosen, the name, back button and list are left untouched.
 */
package br.evvotec.gisagri.fragments.tools;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.LegendAdapter;

import com.esri.arcgisruntime.layers.Layer;

public class LegendFragment extends Fragment {

    RecyclerView recyclerView;

    LegendAdapter legendAdapter;

    Layer selectedLayer;
    LinearLayout loading;
    TextView loadingMsg;

    /**
     * Holds the task that builds the adapter; it is only assigned here and not read again.
     */
    AsyncTask loadingTask;

    Button cancelButton;

    Button okButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_legend, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView legendLayerName = getView().findViewById(R.id.legend_layer_name);
        ImageView backButton = getView().findViewById(R.id.legend_action_back);

        // The loading panel reuses the basemap gallery's views, with its cancel button hidden.
        loading = (LinearLayout) getView().findViewById(R.id.basemap_gallery_loading);
        loadingMsg = (TextView) getView().findViewById(R.id.txt_loading_msg);
        loadingMsg.setText(getString(R.string.gisagri_share_loading));
        cancelButton = (Button) getView().findViewById(R.id.basemap_gallery_cancel);
        cancelButton.setVisibility(View.GONE);

        LayerDialogFragment parent = ((LayerDialogFragment)getParentFragment());
        selectedLayer = parent.getActualLayer();

        if (selectedLayer != null) {
            legendLayerName.setText(selectedLayer.getName());
            backButton.setOnClickListener(v -> {
                ViewPager actualViewPager = (ViewPager) getParentFragment().getView().findViewById(R.id.layers_pages);
                if (actualViewPager != null) {
                    actualViewPager.setCurrentItem(0);
                }
            });

            recyclerView = getView().findViewById(R.id.legend_list);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            getLegendAdapter();
            recyclerView.setHasFixedSize(true);
        }
    }

    /**
     * Attaches the legend adapter to the list. The first call builds it in the background; later
     * calls reuse the cached adapter right away.
     */
    private void getLegendAdapter() {

        if (legendAdapter == null) {
            loadingTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    loading.setVisibility(View.VISIBLE);
                }
                @Override
                protected Void doInBackground(Void... params) {

                    // The adapter is created off the main thread and only attached in
                    // onPostExecute, which runs on the main thread.
                    legendAdapter = new LegendAdapter(selectedLayer, getActivity());
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    // The loading panel is hidden before the list gets its adapter.
                    loading.setVisibility(View.GONE);
                    recyclerView.setAdapter(legendAdapter);
                }
            }.execute();
        } else {
            recyclerView.setAdapter(legendAdapter);
        }
    }
}
