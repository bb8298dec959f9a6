/*
 * Renders a list of TipButtonAction entries as rows with a name, a tinted icon and an optional
 * click handler. Each row inflates adapter_item_tip_action, and the click listener goes on the
 * row's content layout rather than on the whole item view.
 */
package br.evvotec.gisagri.adapters.listview;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.TipButtonAction;

import java.util.List;

public class TipActionsListAdapter extends RecyclerView.Adapter {
    private List<TipButtonAction> actions;

    public TipActionsListAdapter(List<TipButtonAction> actions) {
        this.actions = actions;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TipActionsListViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final TipActionsListViewHolder viewHolder = (TipActionsListViewHolder) holder;
        final TipButtonAction action = actions.get(position);

        viewHolder.text.setText(action.getName());
        Drawable icon = action.getIcon();
        // The asbestos tint is applied to the drawable object that getIcon returns, without
        // mutate, before it is placed in the image view.
        ColorUtils.colorizeDrawable(icon, ResourcesUtil.getColorFromResources(R.color.asbestos));
        viewHolder.icon.setImageDrawable(icon);

        // A listener is attached only when the action supplies one; this method never clears an
        // existing listener.
        if(action.getOnClickListener() != null) {
            viewHolder.content.setOnClickListener(action.getOnClickListener());
        }
    }

    @Override
    public int getItemCount() {
        // A null actions list is treated as empty, so the RecyclerView shows no rows.
        return actions == null ? 0 : actions.size();
    }

    static private class TipActionsListViewHolder extends RecyclerView.ViewHolder {
        LinearLayout content;
        TextView text;
        ImageView icon;

        /**
         * Looks up the content layout, label and icon once per inflated row, so binding only sets
         * their values.
         */
        private TipActionsListViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.adapter_item_tip_action, parent, false));

            content = itemView.findViewById(R.id.tip_action_content);
            text = itemView.findViewById(R.id.tip_action_text);
            icon = itemView.findViewById(R.id.tip_action_icon);
        }
    }
}
