/*
 * Shows a list of FileExploreInfo entries. A row is inflated only when the list has none to reuse,
 * and then the entry's title and description are written into its two text views.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.FileExploreInfo;

import java.util.List;

/**
 * The details of a file of the file explorer (name, type, size…), one title and description pair
 * per row.
 */
public class InfoFileAdapter extends ArrayAdapter<FileExploreInfo> {

    public InfoFileAdapter(Context context, List<FileExploreInfo> infos) {
        super(context, R.layout.adapter_item_info_file, infos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a recycled row of the same layout, so only the texts need resetting; both
        // are always overwritten, leaving nothing from the earlier item.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_item_info_file, parent, false);
        }

        FileExploreInfo info = getItem(position);

        TextView txtTitulo = convertView.findViewById(R.id.info_file_txt_titulo);
        TextView txtDescricao = convertView.findViewById(R.id.info_file_txt_descricao);
        txtTitulo.setText(info.getTitle());
        txtDescricao.setText(info.getDescription());

        return convertView;
    }
}
