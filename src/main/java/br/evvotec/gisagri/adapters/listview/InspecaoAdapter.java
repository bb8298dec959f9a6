/*
 * Adapter that creates no holders and reports zero items, so a list using it shows nothing. It
 * reuses LayersAdapter.LayerHolder as its holder type, and InspecaoItem holds two private strings.
 */
package br.evvotec.gisagri.adapters.listview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class InspecaoAdapter extends RecyclerView.Adapter<LayersAdapter.LayerHolder> {
    @Override
    public LayersAdapter.LayerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(LayersAdapter.LayerHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }


    public class InspecaoItem{

        private String nome;
        private String descricao;
    }
}
