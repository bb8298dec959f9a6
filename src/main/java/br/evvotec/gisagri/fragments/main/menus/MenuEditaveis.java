/*
 * Lists the edit groups downloaded for the logged user and opens the chosen group on a map. A tap
 * goes from the adapter's callback to abrirMapaEmEdicao, which loads the downloaded maps and
 * either opens the only one or lets the user pick one in a dialog. openMapInEditMode then starts
 * MapActivity with the map, the edit mode and the group code. refreshListView is only valid after
 * onCreateView, because the adapter is created there.
 */
package br.evvotec.gisagri.fragments.main.menus;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.DialogListMapAdapter;
import br.evvotec.gisagri.adapters.listview.EditaveisAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.Constants;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.GISagriApplication;

import java.util.List;

/**
 * The edit groups downloaded for the logged user, shown by GISagriMobileActivity under nav_edit.
 * The activity's fab downloads or syncs the replicas and then calls refreshListView. Tapping a
 * group opens a downloaded map in edit mode for that group.
 */
public class MenuEditaveis extends Fragment {

    RecyclerView mRecyclerView;
    EditaveisAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View val = inflater.inflate(R.layout.fragment_menu_editaveis, container, false);

        mRecyclerView = (RecyclerView) val.findViewById(R.id.editaveis_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // GISagriApplication.getLoggedUser() must not be null when the view is created.
        List<GrupoEdicao> grupos = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditDownloaded(GISagriApplication.getLoggedUser().getCdUsuario());
        mAdapter = new EditaveisAdapter(getActivity(), grupos, item -> abrirMapaEmEdicao(item));
        mRecyclerView.setAdapter(mAdapter);

        return val;
    }

    /**
     * Relê os grupos baixados e redesenha a lista
     */
    public void refreshListView() {
        // The adapter reloads its data before the notify, so the redraw shows the new groups.
        mAdapter.refreshList();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The edit tool runs on top of a map: a single downloaded map is opened directly, several are
     * offered in a list first.
     */
    private void abrirMapaEmEdicao(GrupoEdicao grupoEdicao) {
        List<GISagriMap> mapas = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps(GISagriMap.MapType.MAPA);

        // Without a downloaded map there is nothing to edit on, so only an alert is shown.
        if (mapas == null || mapas.isEmpty()) {
            DialogUtils.showAlertDialog(getContext(), getString(R.string.editaveis_alerta), getString(R.string.editaveis_nenhum_mapa));
            return;
        }

        if (mapas.size() == 1) {
            openMapInEditMode(mapas.get(0), grupoEdicao);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The only button closes the dialog, since its listener is null.
        builder.setPositiveButton(getString(R.string.label_cancel), null);
        // Created before the list so the item callback can dismiss this same dialog before opening
        // the map.
        final AlertDialog dialog = builder.create();

        View selectMapView = getLayoutInflater().inflate(R.layout.dialog_open_in_map, null);
        dialog.setView(selectMapView);
        ((TextView) selectMapView.findViewById(R.id.dlg_open_with_title)).setText(grupoEdicao.getNmGrpEdit());
        ((TextView) selectMapView.findViewById(R.id.dlg_open_with_description)).setText(getString(R.string.editaveis_selecione_mapa));

        RecyclerView rvMapList = selectMapView.findViewById(R.id.dlg_open_with_map_list);
        rvMapList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvMapList.setAdapter(new DialogListMapAdapter(mapas, gisAgriMap -> {
            dialog.dismiss();
            openMapInEditMode(gisAgriMap, grupoEdicao);
        }));

        dialog.show();
    }

    private void openMapInEditMode(GISagriMap gisAgriMap, GrupoEdicao grupoEdicao) {
        Intent intent = new Intent(getActivity(), MapActivity.class);
        Bundle bundle = new Bundle();
        // All three extras go into one Bundle added with putExtras, so MapActivity reads them from
        // getExtras().
        bundle.putSerializable(MapActivity.PARAM_MAP, gisAgriMap);
        bundle.putString(MapActivity.PARAM_MAP_MODE, Constants.OPEN_MAP_MODE_IN_EDIT);
        bundle.putLong(MapActivity.PARAM_CD_EDITAVEL_EDIT_MODE, grupoEdicao.getCdGrpEdit());
        intent.putExtras(bundle);

        startActivity(intent);
    }
}
