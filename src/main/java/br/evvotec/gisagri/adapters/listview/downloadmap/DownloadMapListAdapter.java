/*
 * Lists maps to download and shows a placeholder row when there are none. A null or empty list is
 * reported as one item of type EMPTY_VIEW, which inflates the empty layout. Otherwise each DTO
 * gets a card view holder.
 */
package br.evvotec.gisagri.adapters.listview.downloadmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.DTO.MapDownloadDTO;

import java.util.List;

public class DownloadMapListAdapter extends RecyclerView.Adapter {

    /**
     * Must differ from 0, the type that super.getItemViewType returns for real rows.
     */
    private static final int EMPTY_VIEW = 10;

    private final Context context;

    private final List<MapDownloadDTO> mapsToDownload;

    public DownloadMapListAdapter(Context context, List<MapDownloadDTO> mapsToDownload) {
        this.context = context;
        this.mapsToDownload = mapsToDownload;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == EMPTY_VIEW) {
            return new DownloadMapListEmptyViewHolder(parent);
        }

        return new DownloadMapListViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderReceived, int position) {
        // The placeholder holder is skipped, so get(position) is never called on an empty list.
        if (holderReceived instanceof DownloadMapListViewHolder) {
            DownloadMapListViewHolder holder = (DownloadMapListViewHolder) holderReceived;

            MapDownloadDTO mapToDownload = mapsToDownload.get(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 1, the placeholder; three maps give 3.
        return (mapsToDownload != null && mapsToDownload.size() > 0 ? mapsToDownload.size() : 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (mapsToDownload == null || mapsToDownload.size() == 0) {
            return EMPTY_VIEW;
        }
        return super.getItemViewType(position);
    }

    /**
     * Inner rather than static, so it can inflate with the adapter's context.
     */
    public class DownloadMapListEmptyViewHolder extends RecyclerView.ViewHolder {
        public DownloadMapListEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.recyclerview_eventos_empty, parent, false));
        }
    }

    public class DownloadMapListViewHolder extends RecyclerView.ViewHolder {
        public DownloadMapListViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.card_view_workflow_edicao, parent, false));
        }
    }

}
