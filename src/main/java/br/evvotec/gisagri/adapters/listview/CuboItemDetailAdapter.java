/*
 * Lists attribute name and value pairs in a RecyclerView, or a single placeholder row when there
 * are none. getItemCount and getItemViewType agree on that case: a null or empty list counts as
 * one item of type EMPTY_VIEW. onCreateViewHolder turns that item into the empty layout, and
 * onBindViewHolder leaves it unbound.
 */
package br.evvotec.gisagri.adapters.listview;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.IdentifyAttributeValue;

import java.util.List;

public class CuboItemDetailAdapter extends RecyclerView.Adapter {

    /**
     * Only needs to differ from the default type 0 that ordinary rows get.
     */
    private static final int EMPTY_VIEW = 10;
    private List<IdentifyAttributeValue> attributes;

    public CuboItemDetailAdapter( List<IdentifyAttributeValue> attributes) {
        this.attributes = attributes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType ) {
        if (viewType == EMPTY_VIEW) {
            return new CuboItemDetailEmptyResultViewHolder(parent);
        }

        return new CuboItemDetailResultHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position ) {
        // The placeholder holder has nothing to fill, and skipping it keeps attributes.get from
        // running on an empty or null list.
        if (holder instanceof CuboItemDetailResultHolder) {
            // Position indexes attributes directly, since the list has no header row.
            IdentifyAttributeValue att = this.attributes.get(position);
            CuboItemDetailResultHolder mHolder = (CuboItemDetailResultHolder) holder;

            mHolder.fieldName.setText(att.getAttribute());
            mHolder.valueField.setText(att.getValue());

        }
    }

    @Override
    public int getItemCount() {
        // For example, an empty or null list gives 1 and three attributes give 3.
        return this.attributes != null && this.attributes.size() > 0 ? this.attributes.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (this.attributes == null || this.attributes.size() == 0) {
            return EMPTY_VIEW;
        }
        // All ordinary rows share the default view type.
        return super.getItemViewType(position);
    }

    class CuboItemDetailEmptyResultViewHolder extends RecyclerView.ViewHolder {
        public CuboItemDetailEmptyResultViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_cubo_empty, parent, false));
        }
    }

    public static class CuboItemDetailResultHolder extends RecyclerView.ViewHolder {
        protected TextView fieldName;
        protected TextView valueField;

        public CuboItemDetailResultHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_row_list_cubo_detail, parent, false));
            this.fieldName = itemView.findViewById(R.id.cubo_row_field);
            this.valueField = itemView.findViewById(R.id.cubo_row_value);
        }
    }
}
