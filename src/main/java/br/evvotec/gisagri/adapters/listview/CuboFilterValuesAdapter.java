/*
 * Shows an array of filter values as chips in a RecyclerView, and each chip's selected state
 * mirrors its value's enable flag. With no listener, the adapter toggles the clicked value itself
 * and redraws the list. With a listener, it hands the clicked value to the caller and leaves the
 * flag alone.
 */
package br.evvotec.gisagri.adapters.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.CuboFilterValue;

public class CuboFilterValuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null is allowed and gives an empty list.
     */
    private CuboFilterValue[] filterValues;

    private static class CuboFilterValuesViewHolder extends RecyclerView.ViewHolder {

        public TextView cuboFilterItem;

        public CuboFilterValuesViewHolder(View view) {
            super(view);
            this.cuboFilterItem = view.findViewById(R.id.txt_filter);
        }
    }

    private final CuboFilterValuesOnItemClickListener mOnClickListener;

    public interface CuboFilterValuesOnItemClickListener {
        void onItemClick(CuboFilterValue cuboFilterSelected);
    }

    public CuboFilterValuesAdapter(CuboFilterValue[] filterValues, CuboFilterValuesOnItemClickListener onClickListener) {
        this.filterValues = filterValues;
        this.mOnClickListener = onClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.component_chip_filter, viewGroup, false);
        return new CuboFilterValuesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Positions index the array directly, one chip per value.
        CuboFilterValue currentValue = filterValues[position];

        CuboFilterValuesViewHolder holder = (CuboFilterValuesViewHolder) viewHolder;
        holder.cuboFilterItem.setText(currentValue.getValue());
        holder.cuboFilterItem.setSelected(currentValue.isEnable());

        // The click handler is rebound on every bind and captures this position's value, so a
        // recycled chip acts on the value it currently shows.
        if (this.mOnClickListener == null) {
            holder.cuboFilterItem.setOnClickListener(view -> {
                currentValue.setEnable(!currentValue.isEnable());
                // Redraws every chip so the selected state shows the flipped flag.
                notifyDataSetChanged();
            });
        } else {
            holder.cuboFilterItem.setOnClickListener(view ->
                    mOnClickListener.onItemClick(currentValue)
            );
        }
    }

    @Override
    public int getItemCount() {
        return filterValues != null ? filterValues.length : 0;
    }
}
