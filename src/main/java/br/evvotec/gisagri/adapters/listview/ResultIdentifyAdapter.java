/*
 * Fills a ListView with attribute and value pairs, one row per IdentifyAttributeValue, reusing the
 * recycled row view when one is passed in and inflating a new row only when it is null.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.IdentifyAttributeValue;

public class ResultIdentifyAdapter extends ArrayAdapter<IdentifyAttributeValue> {

    /**
     * These hold the views of whichever row was bound last, not per-row state; getView looks them
     * up again on every call.
     */
    private TextView attributeTextView;
    private TextView valueTextView;

    public ResultIdentifyAdapter(Context context){
        super(context, R.layout.listview_row_result_identify);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_row_result_identify, parent, false);
        }

        // getItem returns the entry at this position from the adapter's backing list, which
        // callers fill through the ArrayAdapter add methods.
        IdentifyAttributeValue attributeValue = getItem(position);

        attributeTextView = (TextView) convertView.findViewById(R.id.attributeTextView);
        valueTextView = (TextView) convertView.findViewById(R.id.valueTextView);

        attributeTextView.setText(attributeValue.getAttribute());
        valueTextView.setText(attributeValue.getValue());

        return convertView;
    }
}
