/*
 * Shows stored map files grouped under root folders and lets the user inspect, sync or delete
 * them. onCreateView builds the adapter from FileExploreItem.getRootItens, registers this fragment
 * for item taps, long presses and group menu clicks, and attaches a swipe helper. Each item's root
 * type picks its store: 1 maps, 2 basemaps and 3 edit groups go through Database tables, while
 * type 4 items are deleted as plain files by path through FileManager. Deletes also remove the
 * FileDAO record for types 1 to 3 when a sync center is configured. Syncs collect records into
 * three lists passed to FileExploreItem.updateItens, and the options menu is shown only while
 * items are selected.
 */
package br.evvotec.gisagri.fragments.tools;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.FileExplorerAdpter;
import br.evvotec.gisagri.components.EmptyRecyclerView;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.FileDAO;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.FileExploreItem;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements all three adapter callbacks, so taps, long presses and group menu clicks come back to
 * this fragment.
 */
public class FileExplore extends Fragment implements FileExplorerAdpter.CallSelectedItem,
        FileExplorerAdpter.OnLongPressItem, FileExplorerAdpter.OnMenuItemClickListener {

    /**
     * Created in onCreateView; every callback and the swipe helper read it, so none of them may
     * run before the view exists.
     */
    private FileExplorerAdpter adapter;

    public FileExplore() {
    }

    /**
     * Attaches an empty argument Bundle; nothing in this fragment reads arguments.
     */
    public static FileExplore newInstance() {
        Bundle args = new Bundle();
        FileExplore fragment = new FileExplore();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.recyclerview_container, container, false);

        // Starts with the options menu hidden; onLongPressItem turns it on only while at least one
        // item is selected.
        setHasOptionsMenu(false);
        // Keeps the fragment instance across configuration changes, but each recreated view still
        // gets a new adapter built from the root items.
        setRetainInstance(true);

        adapter = new FileExplorerAdpter(getContext(), FileExploreItem.getRootItens(getContext()));
        adapter.setOnItemClick(this);
        adapter.setOnLongPressItem(this);
        adapter.setOnMenuItemClickListener(this);

        EmptyRecyclerView recyclerView = (EmptyRecyclerView) v.findViewById(R.id.rcvwContainer);
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyCount(4);
        recyclerView.setEmptyView(v.findViewById(R.id.txvwEmptyList));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // Swipes on this list go through simpleItemTouchCallback below and end in deletarArquivo
        // or atualizarArquivo.
        new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView);

        return v;
    }

    /**
     * Clearing first drops anything already in the menu before this fragment's menu is inflated.
     * The sync action is hidden when a sync center is configured.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_cardview_item_file_explore, menu);

        MenuItem itemSync = menu.findItem(R.id.file_explore_sync);
        itemSync.setVisible(!PreferenceManager.hasSyncCenter());

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Acts on the selected items of every group at once. Delete asks for confirmation, then
     * removes each item from its store and from the list. Sync resolves the selected items to
     * database records and hands them to updateItens. Whatever happens, the value returned is
     * super's.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String message;

        switch (menuItem.getItemId()) {
            case R.id.file_explore_delete:
                message = getContext().getString(R.string.deseja_deletar_arquivos_selecionados);

                DialogUtils.showConfirmDialog(getContext(), "GISagri", message
                        , getContext().getString(R.string.lgn_esri_btn_basic_yes)
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Each selected item is deleted through the store that matches its root
                        // type; an item whose delete fails stays in the list and in FileDAO.
                        for (FileExploreItem item : adapter.getSelectedItems()) {

                            boolean deletouArquivo = false;

                            // For type 3 the item id must parse as an int; otherwise
                            // Integer.parseInt throws here and the remaining selected items are
                            // not processed.
                            switch (item.getRootType()) {
                                case 1://Mapas
                                    Map mapa = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(item.getId());
                                    deletouArquivo = Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(mapa);
                                    break;
                                case 2://Basemaps
                                    Basemap basemap = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(item.getPath());

                                    deletouArquivo = Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(basemap);
                                    break;
                                case 3://Grupos de Edicao
                                    GrupoEdicao grupoEdicao = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(item.getId()));

                                    deletouArquivo = Database.TABLE_GIS_GRP_EDIT_RUNTIME.delete(grupoEdicao);
                                    break;
                                // Type 4 is removed directly as a file at the item path, without
                                // any table call.
                                case 4:
                                    deletouArquivo = FileManager.removeFile(item.getPath());
                                    break;
                            }

                            if (deletouArquivo) {
                                adapter.removeItem(item);

                                // The FileDAO record, keyed by item id, is deleted only with a
                                // sync center configured and never for type 4 items.
                                if (PreferenceManager.hasSyncCenter() && item.getRootType() != 4) {
                                    new FileDAO().delete(item.getId());
                                }
                            }
                        }

                        // Refreshes once after the whole batch, then hides the selection menu.
                        adapter.notifyDataChanged();
                        setHasOptionsMenu(false);
                    }
                }, getContext().getString(R.string.lgn_esri_btn_basic_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling keeps the selection and the menu as they were and only
                        // redraws the list.
                        adapter.notifyDataChanged();
                    }
                });
                break;
            case R.id.file_explore_sync:
                try {
                    List<Basemap> listBasemapss = new ArrayList<>();
                    List<GrupoEdicao> listGruposEdicao = new ArrayList<>();
                    List<Map> listMapas = new ArrayList<>();

                    for (FileExploreItem item : adapter.getSelectedItems()) {
                        // Each item's selection flag is cleared before its lookup, so the list
                        // shows nothing selected after the sync even if updateItens fails.
                        item.isSelected(false);

                        // Root types with no case here, such as 4, add nothing to any list.
                        switch (item.getRootType()) {
                            case 1://Mapas
                                listMapas.add(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(item.getId()));
                                break;
                            case 2://Basemaps
                                listBasemapss.add(Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(item.getPath()));
                                break;
                            case 3://Grupos de Edicao
                                GrupoEdicao grupoEdicao = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(item.getId()));

                                listGruposEdicao.add(grupoEdicao);
                                break;
                        }
                    }

                    // Receives all three lists at once; for example, selecting two maps and one
                    // basemap passes one basemap, no edit groups and two maps.
                    FileExploreItem.updateItens(getContext(), listBasemapss, listGruposEdicao, listMapas);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when a lookup or updateItens throws, so the list is redrawn and
                    // the menu hidden on every exit.
                    adapter.notifyDataChanged();
                    setHasOptionsMenu(false);
                }
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * A tap resolves the item's record by root type. If one is found, it shows an info dialog
     * whose two buttons call atualizarArquivo and deletarArquivo.
     */
    @Override
    public void callItemPressed(final FileExploreItem item) {
        // Each lookup result is assignable to FileExploreItem.FileExplore, which supplies getInfo
        // for the dialog.
        FileExploreItem.FileExplore arquivo = null;

        switch (item.getRootType()) {
            case 1:
                arquivo = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(item.getId());
                break;
            case 2:
                arquivo = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(item.getPath());
                break;
            case 3:
                arquivo = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(item.getId()));
                break;
            case 4:
                // Type 4 is looked up by name and path in the offline basemap table, not by id.
                arquivo = Database.TABLE_GIS_BASEMAP_OFFLINE.getLocalBasemap(item.getNome(), item.getPath());
                break;
        }

        // A null record, from an unknown root type or a missing row, means the tap shows nothing.
        if (arquivo != null) {
            DialogUtils.showFileInfoDialog(getContext(), arquivo.getInfo(getContext(), item)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            atualizarArquivo(item);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deletarArquivo(item);
                        }
                    });
        }
    }

    /**
     * Ignores the flag passed in and derives menu visibility from the adapter: one or more
     * selected items shows the menu, zero hides it.
     */
    @Override
    public void onLongPressItem(boolean isLongPressed, FileExploreItem item) {
        setHasOptionsMenu(adapter.getSelectedItems().size() > 0);
    }

    /**
     * Deletes one item; the info dialog and a left swipe both use it. Unlike the batch delete, it
     * alerts the user when the store reports failure or the root type is unknown. It calls
     * notifyDataChanged on every path, including cancel.
     */
    private void deletarArquivo(final FileExploreItem item) {
        String message = getContext().getString(R.string.deseja_deletar_arquivo_selecionado);

        DialogUtils.showConfirmDialog(getContext(), getString(R.string.app_name), message
                , getContext().getString(R.string.lgn_esri_btn_basic_yes)
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean deletouArquivo = false;

                switch (item.getRootType()) {
                    case 1://Mapas
                        Map mapa = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(item.getId());
                        deletouArquivo = Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(mapa);
                        break;
                    case 2://Basemaps
                        Basemap basemap = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(item.getPath());

                        deletouArquivo = Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(basemap);
                        break;
                    case 3://Grupos de Edicao
                        GrupoEdicao grupoEdicao = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(item.getId()));

                        deletouArquivo = Database.TABLE_GIS_GRP_EDIT_RUNTIME.delete(grupoEdicao);
                        break;
                    case 4:
                        deletouArquivo = FileManager.removeFile(item.getPath());
                        break;
                    // A root type outside 1 to 4 cannot be deleted. The alert is shown and the
                    // method returns early, so the failure alert below is not shown a second time.
                    default:
                        DialogUtils.showAlertDialog(getContext(), getString(R.string.app_name)
                                , getString(R.string.alerta_deletar_arquivo));
                        adapter.notifyDataChanged();

                        return;
                }

                if (deletouArquivo) {
                    // Here the FileDAO record is removed before the adapter row, and only when the
                    // store delete succeeded.
                    if (PreferenceManager.hasSyncCenter() && item.getRootType() != 4) {
                        new FileDAO().delete(item.getId());
                    }

                    adapter.removeItem(item);
                } else {
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.app_name)
                            , getString(R.string.alerta_deletar_arquivo));
                }

                adapter.notifyDataChanged();
            }
        }, getContext().getString(R.string.lgn_esri_btn_basic_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel still refreshes the adapter; after a swipe, ItemTouchHelper leaves the
                // row displaced until the adapter reports a change.
                adapter.notifyDataChanged();
            }
        });
    }

    /**
     * Syncs one item: its record goes into the list for its type, and updateItens receives that
     * list plus two empty ones. Errors, including a non-numeric type 3 id, are only logged, and
     * the adapter is refreshed either way.
     */
    private void atualizarArquivo(FileExploreItem item) {
        try {
            List<Basemap> listBasemapss = new ArrayList<>();
            List<GrupoEdicao> listGruposEdicao = new ArrayList<>();
            List<Map> listMapas = new ArrayList<>();

            // A type 4 item, or any other unlisted type, leaves all three lists empty when
            // updateItens is called.
            switch (item.getRootType()) {
                case 1://Mapas
                    listMapas.add(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(item.getId()));
                    break;
                case 2://Basemaps
                    listBasemapss.add(Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(item.getPath()));
                    break;
                case 3://Grupos de Edicao
                    GrupoEdicao grupoEdicao = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(item.getId()));

                    listGruposEdicao.add(grupoEdicao);
                    break;
            }

            FileExploreItem.updateItens(getContext(), listBasemapss, listGruposEdicao, listMapas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        adapter.notifyDataChanged();
    }

    /**
     * Handles a group header's menu, where rootType names the group. Delete works on the group's
     * selected items, or on every item in the group when none is selected. Sync reloads every
     * record of that type from the database.
     */
    @Override
    public void onMenuItemClick(final int rootType, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.file_explore_delete:
                // Becomes true if any item of this group is selected; for example, a basemap group
                // with three items and none selected leaves it false.
                boolean existeSelecionado = false;

                switch (rootType) {
                    case 1://Mapas
                        for (FileExploreItem item : adapter.getItemByGroup(1)) {
                            if (item.isSelected()) {
                                existeSelecionado = true;
                            }
                        }
                        break;
                    case 2://Basemaps
                        for (FileExploreItem item : adapter.getItemByGroup(2)) {
                            if (item.isSelected()) {
                                existeSelecionado = true;
                            }
                        }
                        break;
                    case 3://Grupos de Edicao
                        for (FileExploreItem item : adapter.getItemByGroup(3)) {
                            if (item.isSelected()) {
                                existeSelecionado = true;
                            }
                        }
                        break;
                    case 4:
                        for (FileExploreItem item : adapter.getItemByGroup(4)) {
                            if (item.isSelected()) {
                                existeSelecionado = true;
                            }
                        }
                        break;
                }

                // With nothing selected the whole group is targeted, so in that example all three
                // basemaps are offered for deletion with the delete-all message.
                final boolean deleteAllFiles = !existeSelecionado;

                String message = deleteAllFiles ? getContext().getString(R.string.deseja_deletar_todos_arquivos)
                        : getContext().getString(R.string.deseja_deletar_arquivos_selecionados);

                DialogUtils.showConfirmDialog(getContext(), "GISagri", message
                        , getContext().getString(R.string.lgn_esri_btn_basic_yes)
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (rootType) {
                            case 1://Mapas
                                for (FileExploreItem item : adapter.getItemByGroup(1)) {

                                    // The item leaves the list only if its table delete succeeded,
                                    // and its FileDAO record is then removed when a sync center is
                                    // configured.
                                    if (item.isSelected() || deleteAllFiles) {
                                        Map mapa = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(item.getId());

                                        if (Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(mapa)) {

                                            adapter.removeItem(item);
                                            if (PreferenceManager.hasSyncCenter()) {
                                                new FileDAO().delete(item.getId());
                                            }
                                        }
                                    }
                                }
                                break;
                            case 2://Basemaps
                                for (FileExploreItem item : adapter.getItemByGroup(2)) {

                                    if (item.isSelected() || deleteAllFiles) {
                                        Basemap basemap = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(item.getPath());

                                        if (Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(basemap)) {

                                            adapter.removeItem(item);
                                            if (PreferenceManager.hasSyncCenter()) {
                                                new FileDAO().delete(item.getId());
                                            }
                                        }
                                    }
                                }
                                break;
                            case 3://Grupos de Edicao
                                for (FileExploreItem item : adapter.getItemByGroup(3)) {

                                    if (item.isSelected() || deleteAllFiles) {
                                        GrupoEdicao grupoEdicao = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(item.getId()));

                                        if (Database.TABLE_GIS_GRP_EDIT_RUNTIME.delete(grupoEdicao)) {

                                            adapter.removeItem(item);
                                            if (PreferenceManager.hasSyncCenter()) {
                                                new FileDAO().delete(item.getId());
                                            }
                                        }
                                    }
                                }
                                break;
                            case 4:
                                // Type 4 items are removed as files only and never touch FileDAO.
                                for (FileExploreItem item : adapter.getItemByGroup(4)) {

                                    if (item.isSelected() || deleteAllFiles) {
                                        if (FileManager.removeFile(item.getPath())) {

                                            adapter.removeItem(item);
                                        }
                                    }
                                }
                                break;
                        }

                        adapter.notifyDataChanged();
                    }
                }, getContext().getString(R.string.lgn_esri_btn_basic_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.notifyDataChanged();
                    }
                });
                break;
            case R.id.file_explore_sync:
                try {
                    List<Basemap> listBasemapss = new ArrayList<>();
                    List<GrupoEdicao> listGruposEdicao = new ArrayList<>();
                    List<Map> listMapas = new ArrayList<>();


                    // Ignores selection and loads every record of the type: downloaded maps, all
                    // offline basemaps, or the logged user's edit groups. Type 4 loads nothing.
                    switch (rootType) {
                        case 1://Mapas
                            listMapas.addAll(Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps());
                            break;
                        case 2://Basemaps
                            listBasemapss.addAll(Database.TABLE_GIS_BASEMAP_OFFLINE.getAllBasemaps());
                            break;
                        case 3://Grupos de Edicao
                            listGruposEdicao.addAll(Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditByUser(GISagriApplication.getLoggedUser().getCdUsuario()));
                            break;
                    }

                    FileExploreItem.updateItens(getContext(), listBasemapss, listGruposEdicao, listMapas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * getMovementFlags builds the real flags itself, so the LEFT and RIGHT swipe directions given
     * here are used only through getSwipeDirs, as a root-folder test.
     */
    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0
            , ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        // Root folder rows report no swipe direction; other rows fall back to the LEFT and RIGHT
        // given in the constructor.
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            FileExplorerAdpter.FileExploreViewHolder holder = (FileExplorerAdpter.FileExploreViewHolder) viewHolder;

            if (adapter.getItem(holder).isRootFolder()) {
                return 0;
            }

            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Root folder headers can't be swiped.
            if (getSwipeDirs(recyclerView, viewHolder) == 0) {
                // Root rows still get up and down drag flags, but onMove returns false, so nothing
                // is reordered.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            // With a sync center only a left swipe, which deletes, is allowed. Without one a right
            // swipe, which syncs, is allowed too, matching the sync menu item that is hidden in
            // that case.
            if (!PreferenceManager.hasSyncCenter()) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        , ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
            } else {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        , ItemTouchHelper.LEFT);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Dragging never changes the list order; only swipes have an effect.
            return false;
        }

        // A left swipe deletes after confirmation. Any other direction, which getMovementFlags
        // limits to right, syncs at once with no dialog.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            FileExplorerAdpter.FileExploreViewHolder holder = (FileExplorerAdpter.FileExploreViewHolder) viewHolder;
            final FileExploreItem item = adapter.getItem(holder);

            if (direction == ItemTouchHelper.LEFT) {
                deletarArquivo(item);
            } else {
                atualizarArquivo(item);
            }
        }

        // Paints a coloured strip over the revealed width behind the swiped row and a square icon
        // inside it, then lets the superclass move the row.
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder
                , float dX, float dY, int actionState, boolean isCurrentlyActive) {

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                View itemView = viewHolder.itemView;
                // The icon is a square one third of the row height, inset one third from the edge.
                // A 120 px row gives 40, so the icon spans 40 to 80 px in from the side, from
                // top+40 to bottom-40.
                float height = (float) itemView.getBottom() - (float) itemView.getTop();
                float width = height / 3;

                if (dX > 0) {//Arrastando para a direita
                    Paint p = new Paint();
                    p.setColor(getActivity().getResources().getColor(R.color.colorPrimaryDark));

                    // The strip runs from the row's left edge to x = dX; with the row at x 0 and
                    // dX 200 it covers 200 px.
                    RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                    c.drawRect(background, p);

                    Bitmap icon = FileManager.toBitmap(R.drawable.ic_action_sync);
                    RectF icon_dest = new RectF((float) itemView.getLeft() + width, (float) itemView.getTop() + width
                            , (float) itemView.getLeft() + 2 * width, (float) itemView.getBottom() - width);

                    c.drawBitmap(icon, null, icon_dest, p);
                } else if (dX < 0) {//Arrastando para a esquerda
                    Paint p = new Paint();
                    p.setColor(getActivity().getResources().getColor(R.color.flatAlizarin));

                    // dX is negative here, so the strip starts at right + dX and runs to the row's
                    // right edge.
                    RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop()
                            , (float) itemView.getRight(), (float) itemView.getBottom());
                    c.drawRect(background, p);

                    Drawable deleteIcon = getResources().getDrawable(R.drawable.ic_action_delete);
                    // The delete drawable is tinted white before it is turned into a bitmap and
                    // drawn on the strip.
                    deleteIcon.setTint(getResources().getColor(R.color.white));

                    Bitmap icon = FileManager.toBitmap(deleteIcon);
                    RectF icon_dest = new RectF((float) itemView.getRight() - 2 * width, (float) itemView.getTop() + width
                            , (float) itemView.getRight() - width, (float) itemView.getBottom() - width);

                    c.drawBitmap(icon, null, icon_dest, p);
                }

                // super is called only in swipe state, so only swipes move the row through
                // ItemTouchHelper, and other states draw nothing here.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }
    };
}
