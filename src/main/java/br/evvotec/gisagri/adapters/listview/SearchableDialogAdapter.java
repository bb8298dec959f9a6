/*
 * Shows a searchable list of GrupoUnidadeGestaoSearchableItem entries, bolding the selected one
 * and marking whether each is available offline or still needs a download. Rows are bound from
 * filteredResult, which starts as a copy of items. getFilter returns a TextSearchFilter that
 * matches the typed text against each item's toString and copies the matches back into
 * filteredResult before notifying the adapter. A row click passes its item to the
 * SearchableItemOnClick callback when one was supplied.
 */
package br.evvotec.gisagri.adapters.listview;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.GrupoUnidadeGestaoSearchableItem;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchableDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * The rows currently displayed. The list object itself is final; only its contents are
     * replaced, by TextSearchFilter.publishResults.
     */
    private final List<GrupoUnidadeGestaoSearchableItem> filteredResult;

    private List<GrupoUnidadeGestaoSearchableItem> items;
    private SearchableItemOnClick onClick;

    public SearchableDialogAdapter(List<GrupoUnidadeGestaoSearchableItem> items, SearchableItemOnClick onClick) {
        this.items = items;
        this.onClick = onClick;
        this.filteredResult = new LinkedList<>();
        this.filteredResult.addAll(items);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SearchableDialogViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final SearchableDialogViewHolder searchableViewHolder = (SearchableDialogViewHolder) holder;
        final GrupoUnidadeGestaoSearchableItem item = filteredResult.get(position);

        searchableViewHolder.text.setText(item.getText());
        // Both branches set the typeface because holders are recycled and would otherwise keep the
        // bold style of a previous row.
        if(item.isSelected()) {
            searchableViewHolder.text.setTypeface(null, Typeface.BOLD);
        }
        else {
            searchableViewHolder.text.setTypeface(null, Typeface.NORMAL);
        }

        if(item.isOfflineAvailable()) {
            searchableViewHolder.description.setText(GISagriApplication.getAppContext().
                    getString(R.string.gisagri_client_offline_available));
            // mutate gives this drawable its own state, so tinting it with the accent or clouds
            // color does not recolor other drawables loaded from the same resource.
            ColorUtils.colorizeDrawable(searchableViewHolder.downloadedIcon.
                            getDrawable().mutate(),
                    ResourcesUtil.getColorFromResources(R.color.colorAccent));
        }
        else {
            searchableViewHolder.description.setText(GISagriApplication.getAppContext().
                    getString(R.string.gisagri_client_download_required));
            ColorUtils.colorizeDrawable(searchableViewHolder.downloadedIcon.
                            getDrawable().mutate(),
                    ResourcesUtil.getColorFromResources(R.color.clouds));
        }

        // Without a callback no listener is attached, and rows do nothing when tapped.
        if(onClick == null) return;

        searchableViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredResult == null ? 0 : filteredResult.size();
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new filter holding a snapshot of items as they are at this moment, so
        // later changes to items are not seen by that filter.
        return new TextSearchFilter(this, items);
    }

    static private class SearchableDialogViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView downloadedIcon;
        TextView text;
        TextView description;

        SearchableDialogViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.adapter_item_searchable_list_dialog, parent, false));
            downloadedIcon = itemView.findViewById(R.id.ap_item_icon_downloaded);
            text = itemView.findViewById(R.id.ap_item_text_title);
            description = itemView.findViewById(R.id.ap_item_text_description);
        }
    }

    class TextSearchFilter extends Filter {

        private final SearchableDialogAdapter adapter;
        private final List<GrupoUnidadeGestaoSearchableItem> originalList;
        private final List<GrupoUnidadeGestaoSearchableItem> filteredList;

        private TextSearchFilter(SearchableDialogAdapter adapter, List<GrupoUnidadeGestaoSearchableItem> originalList) {
            super();
            this.adapter = adapter;
            this.originalList = new LinkedList<>(originalList);
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // filteredList is reused between runs and handed out as results.values. Clearing it
            // first stops matches from earlier queries piling up.
            filteredList.clear();
            final FilterResults results = new FilterResults();

            if (charSequence == null || charSequence.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                // The pattern is lower-cased and trimmed, and each item's toString is lower-cased,
                // so matching is a case-insensitive substring test. For example, "  norte "
                // matches an item whose toString is "Fazenda Norte". A null or empty query returns
                // every item in the snapshot.
                final String filterPattern = charSequence.toString().toLowerCase().trim();

                for (final GrupoUnidadeGestaoSearchableItem item : originalList) {
                    String itemData = item.toString().toLowerCase();
                    if (itemData.contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Android's Filter runs performFiltering on a worker thread and this method on the UI
            // thread, so the displayed list changes only here. The cast holds because
            // results.values is always filteredList, which is an ArrayList.
            adapter.filteredResult.clear();
            //noinspection unchecked
            adapter.filteredResult.addAll((ArrayList) filterResults.values);
            adapter.notifyDataSetChanged();
        }
    }

    public interface SearchableItemOnClick {
        void onItemClick(GrupoUnidadeGestaoSearchableItem item);
    }
}
