/*
 * Sizes a RecyclerView by a list of map dependencies and shows one placeholder row when that list
 * is null or empty. getItemCount and getItemViewType apply the same emptiness test, so the single
 * extra position is always paired with the empty-state holder. Both holders inflate their layouts
 * with the context passed to the constructor rather than the parent's.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.DTO.MapDependencyDTO;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.downloadmap.DownloadMapListAdapter;

import java.util.List;

public class DownloadMapDependenceAdapter extends RecyclerView.Adapter{

    /**
     * Any value other than the default type 0 returned by super.getItemViewType would do; it only
     * has to differ from the data rows' type.
     */
    private static final int EMPTY_VIEW = 10;
    private final List<MapDependencyDTO> dependencies;
    private final Context context;

    public DownloadMapDependenceAdapter(Context context, List<MapDependencyDTO> dependencies){
        this.context = context;
        this.dependencies = dependencies;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(viewType == EMPTY_VIEW) {
            return new DownloadMapDependenceAdapter.DownloadMapDependenceEmptyViewHolder(parent);
        }

        return new DownloadMapDependenceAdapter.DownloadMapDependenceViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        if(holder instanceof DownloadMapListAdapter.DownloadMapListViewHolder) {
        }
    }

    @Override
    public int getItemCount() {
        // Reports one row when there is no data so the empty-state holder has a position to
        // occupy; for example, an empty list gives count 1 and type EMPTY_VIEW at position 0.
        if(dependencies != null && dependencies.size() > 0)
            return dependencies.size();
        else
            return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(dependencies != null && dependencies.size() != 0)
            return super.getItemViewType(position);
        else
            return EMPTY_VIEW;
    }


    public class DownloadMapDependenceEmptyViewHolder extends RecyclerView.ViewHolder{

        public DownloadMapDependenceEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.recyclerview_eventos_empty, parent, false));
        }
    }

    public class DownloadMapDependenceViewHolder extends RecyclerView.ViewHolder{

        public DownloadMapDependenceViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.card_view_workflow_edicao, parent, false));
        }

    }
}
