/*
 * Shows editable groups in a RecyclerView, one row per GrupoEdicao with its title, a toggle button
 * and a nested vertical list of the group's feature names read from Database when the row is
 * bound. An empty or null list is drawn as a single placeholder row: getItemCount reports 1 and
 * getItemViewType returns EMPTY_VIEW, so onCreateViewHolder builds the empty holder and
 * onBindViewHolder skips it. Tapping a row hands its group to the OnEditaviesItemClickListener
 * given at construction. refreshList reloads the groups for the logged-in user, and the caller
 * must notify the adapter afterwards.
 */
package br.evvotec.gisagri.adapters.listview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.ResourcesUtil;

import java.util.List;

public class EditaveisAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type code for the placeholder row. It only has to differ from the default type 0 that
     * super.getItemViewType returns for real rows.
     */
    private static final int EMPTY_VIEW = 10;

    private List<GrupoEdicao> gruposEditaveis;
    /**
     * Used for the nested list's layout manager and inflater, and cast to Activity when loading
     * the toggle icons, so it must be an Activity.
     */
    private Context context;
    private EditaveisAdapter.OnEditaviesItemClickListener onClick;

    public EditaveisAdapter(Context context, List<GrupoEdicao> gruposEditaveis, EditaveisAdapter.OnEditaviesItemClickListener onClick) {
        this.gruposEditaveis = gruposEditaveis;
        this.context = context;
        this.onClick = onClick;
    }

    /**
     * Empties the current list in place. The constructor keeps the caller's list reference, so
     * that list is emptied too. Nothing happens when the list is null.
     */
    public void clearList() {
        if (this.gruposEditaveis != null) {
            this.gruposEditaveis.clear();
        }
    }

    /**
     * Clears the old list, then swaps in a fresh query result for the logged-in user's code. No
     * notify call is made here, so the caller must notify the adapter for the rows to change.
     */
    public void refreshList() {
        this.clearList();
        this.gruposEditaveis = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditDownloaded(GISagriApplication.getLoggedUser().getCdUsuario());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // getItemViewType returns EMPTY_VIEW only when there are no groups.
        if (viewType == EMPTY_VIEW) {
            return new EditaveisEmptyViewHolder(parent);
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = layoutInflater.inflate(R.layout.adapter_item_editaveis, parent, false);
            return new EditaveisViewHolder(v);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Placeholder holders have nothing to bind, so only real rows pass this check.
        if (holder instanceof EditaveisViewHolder) {

            final EditaveisViewHolder itemController = (EditaveisViewHolder) holder;
            final GrupoEdicao item = gruposEditaveis.get(position);
            // The database is queried on every bind, so scrolling back to a row reads it again.
            List<String> featuresNamesByGrupo = Database.TABLE_GIS_FTR_EDIT_RUNTIME.getFeaturesNamesByGrupo(item.getCdGrpEdit());
            itemController.editavelTitleText.setText(item.getNmGrpEdit());

            itemController.detailList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            // A new detail adapter is attached on each bind, so a recycled holder never shows the
            // previous group's features.
            itemController.detailList.setAdapter(new EditaveisAdapter.EditavelDetailAdapter(featuresNamesByGrupo));

            itemController.btnExpandToggle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The expand state is read from the detail list's current visibility, where
                    // GONE means collapsed. The icon is switched to match the new state.
                    if (itemController.detailList.getVisibility() == View.GONE) {
                        itemController.btnExpandToggle.setImageDrawable(ResourcesUtil.getDrawableFromResources((Activity)context ,R.drawable.ic_action_expand_less));
                        itemController.detailList.setVisibility(View.VISIBLE);
                    } else {
                        itemController.detailList.setVisibility(View.GONE);
                        itemController.btnExpandToggle.setImageDrawable(ResourcesUtil.getDrawableFromResources((Activity)context ,R.drawable.ic_action_expand));
                    }
                }

            });

            itemController.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is captured per bind, so the listener reports the group this row was
                    // last bound to.
                    onClick.onItemClick(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Returns 1 for a null or empty list so the placeholder row gets a slot. For example, 0
        // groups gives 1 row and 3 groups give 3 rows.
        return gruposEditaveis != null && gruposEditaveis.size() > 0 ? gruposEditaveis.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (gruposEditaveis == null || gruposEditaveis.size() == 0) {
            return EMPTY_VIEW;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Returns null when there are no groups, which also covers position 0 of the placeholder row.
     */
    public GrupoEdicao getItem(int position) {
        if (gruposEditaveis == null || gruposEditaveis.size() == 0)
            return null;
        else
            return gruposEditaveis.get(position);
    }

    public static class EditaveisViewHolder extends RecyclerView.ViewHolder {
        public TextView editavelTitleText;
        public ImageButton btnExpandToggle;
        public RecyclerView detailList;
        ImageView mapUpgradeButton;

        public EditaveisViewHolder(View itemView) {
            super(itemView);
            editavelTitleText =  itemView.findViewById(R.id.title_text_view);
            btnExpandToggle =   itemView.findViewById(R.id.editaveis_btn_expand);
            detailList =        itemView.findViewById(R.id.editaveis_detail_list);
            mapUpgradeButton =  itemView.findViewById(R.id.upgrade_avaiable_icon);
        }
    }

    class EditaveisEmptyViewHolder extends RecyclerView.ViewHolder {

        public EditaveisEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_editaveis_empty, parent, false));
        }
    }

    private static class EditavelDetailViewHolder extends RecyclerView.ViewHolder {
        public TextView editavelFeature;

        public EditavelDetailViewHolder(View itemView) {
            super(itemView);
            editavelFeature =   itemView.findViewById(R.id.editavel_detail_txt);
        }
    }

    /**
     * Inner rather than static so it can reach the outer context for its inflater.
     */
    public class EditavelDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<String> features;

        public EditavelDetailAdapter(List<String> features) {
            this.features = features;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.adapter_item_editaveis_detail, parent, false);
            return new EditavelDetailViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            String feature = features.get(position);

            ((EditavelDetailViewHolder) holder).editavelFeature.setText(feature);

        }

        @Override
        public int getItemCount() {
            // A null feature list yields no rows.
            return features != null ? features.size() : 0;
        }
    }

    public interface OnEditaviesItemClickListener {
        void onItemClick(GrupoEdicao item);
    }

}
