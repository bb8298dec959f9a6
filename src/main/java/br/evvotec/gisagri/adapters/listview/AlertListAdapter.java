/*
 * Binds ErroHandler items to recycled rows and sends a tapped row's item to whatever
 * CallSelectedItem is set at the time of the tap.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.CallSelectedItem;
import br.evvotec.gisagri.models.ErroHandler;

import java.util.List;

/**
 * The errors of a sync, one row each with its code and description. A tap on a row hands its
 * ErroHandler to the CallSelectedItem (the sync shows the error's details).
 */
public class AlertListAdapter extends ArrayAdapter<ErroHandler> {

    /**
     * Null until setOnItemClick is called; taps before that do nothing.
     */
    private CallSelectedItem callSelectedItem;

    public AlertListAdapter(Context context, List<ErroHandler> erros) {
        super(context, R.layout.adapter_item_alert_list, erros);
    }

    public void setOnItemClick(CallSelectedItem callSelectedItem) {
        this.callSelectedItem = callSelectedItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_item_alert_list, parent, false);
        }

        // Read fresh on every bind: a recycled row gets a new listener that captures this item,
        // not the one it showed before.
        final ErroHandler erro = getItem(position);

        TextView txtCodigo = convertView.findViewById(R.id.alert_list_txt_codigo);
        TextView txtDescricao = convertView.findViewById(R.id.alert_list_txt_descricao);
        txtCodigo.setText(erro.getId());
        txtDescricao.setText(erro.getDescription());

        convertView.setOnClickListener(v -> {
            // The field is read when the row is tapped, so a listener set after the list is shown
            // still applies.
            if (callSelectedItem != null) {
                callSelectedItem.callItemPressed(erro);
            }
        });

        return convertView;
    }
}
