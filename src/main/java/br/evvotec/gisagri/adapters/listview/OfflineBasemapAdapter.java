/*
 * Binds a list of Basemap objects to card rows that show a name, a description and a thumbnail,
 * with a check mark when isGallerySelected is true. Online basemaps show their provider and their
 * online thumbnail bitmap when one is set. Local ones show a fixed label when their code is
 * negative. Tapping a card passes the basemap to MapActivity.changeBasemap.
 */
package br.evvotec.gisagri.adapters.listview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.utils.ExceptionManager;

import com.esri.arcgisruntime.layers.ArcGISTiledLayer;

import java.io.File;
import java.util.List;

public class OfflineBasemapAdapter extends RecyclerView.Adapter {

    /**
     * The list passed in is stored as is, not copied, so later changes to it need the matching
     * notify call before the rows update.
     */
    private final List<Basemap> items;

    private final OnItemClickListener listener;

    private final Activity currentActivity;

    /**
     * currentActivity must be a MapActivity, because the row click casts it to one.
     */
    public OfflineBasemapAdapter(List<Basemap> items, OnItemClickListener listener, Activity currentActivity) {
        this.items = items;
        this.listener = listener;
        this.currentActivity = currentActivity;
    }

    public interface OnItemClickListener {
        void onItemClick(Basemap item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OfflineBasemapViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OfflineBasemapViewHolder viewHolder = (OfflineBasemapViewHolder) holder;

        final Basemap item = items.get(position);

        // Restoring the drawable captured when the holder was created keeps a recycled holder from
        // showing another row's bitmap when this basemap has none.
        viewHolder.basemapThumbnail.setImageDrawable(viewHolder.defaultThumbnail);

        if (item.isOnline()) {
            viewHolder.basemapName.setText(item.getNome());
            viewHolder.basemapName.setSelected(true);
            viewHolder.basemapDescription.setText(item.getBasemapProvider());

            try {
                if (item.getOnlineThumbnail() != null) {
                    viewHolder.basemapThumbnail.setImageBitmap(item.getOnlineThumbnail());
                }
            } catch (Exception ex) {
                ExceptionManager.writeLog(this.getClass().getName(), "onBindViewHolder", ex);
            }
        } else {
            viewHolder.basemapName.setText(item.getNome());
            viewHolder.basemapName.setSelected(true);
            // A negative getCdBasemap gives the basemap_local label. Zero or a positive code
            // leaves the description empty.
            viewHolder.basemapDescription.setText(item.getCdBasemap() < 0 ? currentActivity.getString(R.string.basemap_local) : "");

            if (item.getPathUnZip() != null && new File(item.getPathUnZip()).exists()) {
                try {
                    new ArcGISTiledLayer(item.getPathUnZip());
                } catch (Exception ex) {
                    ExceptionManager.writeLog(this.getClass().getName(), "onBindViewHolder", ex);
                }
            }
        }

        // Visibility is set in both branches because a recycled holder may still show the check
        // from an earlier row.
        if (item.isGallerySelected()) {
            viewHolder.checkBasemap.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBasemap.setVisibility(View.GONE);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapActivity) currentActivity).changeBasemap(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static class OfflineBasemapViewHolder extends RecyclerView.ViewHolder {

        TextView basemapName;
        TextView basemapDescription;
        ImageView basemapThumbnail;
        ImageView checkBasemap;
        Drawable defaultThumbnail;

        OfflineBasemapViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_basemap, parent, false));

            basemapName = itemView.findViewById(R.id.basemap_card_text);
            basemapDescription = itemView.findViewById(R.id.basemap_card_description);
            basemapThumbnail = itemView.findViewById(R.id.basemap_thumbnail);
            checkBasemap = itemView.findViewById(R.id.basemap_thumbnail_checked);
            // Captured before any bind, so onBindViewHolder can always restore the layout's own
            // thumbnail.
            defaultThumbnail = basemapThumbnail.getDrawable();
        }
    }
}
