/*
 * Shows identify results as attribute and value rows, or a single placeholder row when there are
 * none. For a null or empty list, getItemCount returns 1 and getItemViewType marks that row
 * EMPTY_VIEW. onCreateViewHolder then inflates the empty layout. onBindViewHolder fills only
 * result holders and leaves the placeholder as it was inflated.
 */
package br.evvotec.gisagri.adapters.listview;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.IdentifyAttributeValue;

import java.util.List;

public class IdentifyToolResultAdapter extends RecyclerView.Adapter{

    private List<IdentifyAttributeValue> identifyResult;
    /**
     * Any value works here as long as it differs from 0, the default type that
     * super.getItemViewType returns for result rows.
     */
    private static final int EMPTY_VIEW = 10 ;

    public IdentifyToolResultAdapter(List<IdentifyAttributeValue> identifyFieldValues){
        this.identifyResult = identifyFieldValues;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == EMPTY_VIEW){
            return new IdentifyToolEmptyResultViewHolder(parent);
        }
        else{
            return new IdentifyToolResultHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof IdentifyToolResultHolder){
            IdentifyToolResultHolder resultHolder = (IdentifyToolResultHolder) holder;

            IdentifyAttributeValue identifyAttributeValue = identifyResult.get(position);
            resultHolder.fieldName.setText(identifyAttributeValue.getAttribute());
            resultHolder.valueField.setText(identifyAttributeValue.getValue());
        }
    }

    @Override
    public int getItemCount() {
        // Example: a null or empty list gives one row, the placeholder, and four values give four
        // rows.
        if(identifyResult == null || identifyResult.size() <= 0){
            return 1;
        }
        else{
            return identifyResult.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // This must agree with getItemCount, so that the single row counted for an empty list is
        // the one typed EMPTY_VIEW.
        if(identifyResult == null || identifyResult.size() == 0) {
            return EMPTY_VIEW;
        }
        else{
            return super.getItemViewType(position);
        }
    }

    class IdentifyToolEmptyResultViewHolder extends RecyclerView.ViewHolder {
        public IdentifyToolEmptyResultViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_identify_empty, parent, false));
        }
    }

    public static class IdentifyToolResultHolder extends RecyclerView.ViewHolder {
        /**
         * Field initializers run after the super(...) call in the constructor, so itemView is
         * already the inflated row when these lookups run.
         */
        protected TextView fieldName = (TextView) itemView.findViewById(R.id.identify_row_field);
        protected TextView valueField = (TextView) itemView.findViewById(R.id.identify_row_value);

        public IdentifyToolResultHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ly_row_list_identify, parent, false));
        }
    }
}
