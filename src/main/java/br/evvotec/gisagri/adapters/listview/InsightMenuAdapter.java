/*
 * Shows a checklist of insights, where each box sets that insight's visible flag directly. Binding
 * replaces the listener before it restores the box with setChecked. So a change fired by that
 * restore writes the insight's own current value back to it, not to the insight the holder showed
 * before. getItems returns the same list that was passed in, with the flags as edited.
 */
package br.evvotec.gisagri.adapters.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Insight;

import java.util.List;

public class InsightMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Insight> insights;

    public InsightMenuAdapter(List<Insight> insights) {
        this.insights = insights;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_insight_menu, parent, false);
        return new InsightMenuViewHolder(v);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final InsightMenuViewHolder insightMenuViewHolder = (InsightMenuViewHolder) holder;
        // Captured in the listener, so each toggle affects only the insight bound at this
        // position.
        final Insight insight = insights.get(position);

        insightMenuViewHolder.checkInsight.setText(insight.getInsightName());

        insightMenuViewHolder.checkInsight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                insight.setVisible(isChecked);
            }
        });
        insightMenuViewHolder.checkInsight.setChecked(insight.isVisible());
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return insights != null ? insights.size() : 0;
    }

    private static class InsightMenuViewHolder extends RecyclerView.ViewHolder {

        public CheckBox checkInsight;

        public InsightMenuViewHolder(View v) {
            super(v);
            this.checkInsight = (CheckBox) v.findViewById(R.id.insight_menu_check);
        }
    }

    public interface InsightMenuAdapterOnItemClickListener {
        void onItemClick();
    }

    public List<Insight> getItems() {
        return insights;
    }
}
