/*
 * Models one entry of a file explorer, either a root folder or a file under it, and builds the
 * flat list of entries from downloaded runtime maps, offline basemaps, local basemaps and editable
 * geodatabases read through the Database tables. getRootItens emits each folder entry followed by
 * its file entries, so the list is grouped by rootType and told apart by isFile. updateItens runs
 * the map, basemap and editable updates one after another on a background thread. A Handler
 * created by the caller swaps the progress dialogs and shows the success dialog when it receives
 * "DONE". Setters return this so items are built by chaining.
 */
package br.evvotec.gisagri.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.sync.UpdateHandler;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.HandlerMessages.ProgressHandler;
import br.evvotec.gisagri.utils.ProgressUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Item do explorador de arquivos (pasta raiz ou arquivo)
 */
public class FileExploreItem {

    /**
     * Root-type codes. The default 0 means the item belongs to no root, and isRootFolder then
     * returns false. addBasemaps picks 2 or 4 from the sign of the basemap code.
     */
    public static final int ROOT_ITEM_MAPA = 1;
    public static final int ROOT_ITEM_MAPA_BASE = 2;
    public static final int ROOT_ITEM_EDITAVEIS = 3;
    public static final int ROOT_ITEM_MAPA_BASE_LOCAL = 4;
    private String id;
    private String nome;
    private boolean isFile;
    /**
     * Left null on folder entries; isRootFolder depends on that to tell folders from files.
     */
    private String path;
    private int rootType;
    /**
     * Means two different things: on folder entries it is the number of database records in that
     * group, on file entries it is the byte size on disk.
     */
    private long size;
    private boolean isSelected;

    public FileExploreItem() { }

    public String getId() {
        return id;
    }

    public FileExploreItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getNome() {
        return nome;
    }

    public FileExploreItem setNome(String nome) {
        this.nome = nome;
        return this;
    }

    public boolean isFile() {
        return isFile;
    }

    public FileExploreItem isFile(boolean file) {
        isFile = file;
        return this;
    }

    public int getRootType() {
        return rootType;
    }

    public FileExploreItem setRootType(int rootType) {
        this.rootType = rootType;
        return this;
    }

    public String getPath() {
        return path;
    }

    public FileExploreItem setPath(String path) {
        this.path = path;
        return this;
    }

    public long getSize() {
        return size;
    }

    public FileExploreItem setSize(long size) {
        this.size = size;
        return this;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public FileExploreItem isSelected(boolean selected) {
        isSelected = selected;
        return this;
    }

    /**
     * Folder entries from getRootItens get a rootType but never a path, so they pass. File entries
     * always get a path, so they count as root folders only if that path is an empty string.
     */
    public boolean isRootFolder() {
        return rootType > 0 && (path == null || path.isEmpty());
    }

    /**
     * Picks the icon from isFile alone: folder icon for false, file icon for true.
     */
    public int getIcon() {
        return (!isFile) ? R.drawable.ic_folder_black_24dp :
                R.drawable.ic_insert_drive_file_black_24dp;
    }

    /**
     * The folder count comes from the database, but file entries with size 0 are dropped, so a
     * folder can list fewer children than its size says. For example, 3 downloaded maps with one
     * unzip path missing on disk gives a folder of size 3 with 2 file entries.
     */
    public static List<FileExploreItem> getRootItens(Context context) {
        List<FileExploreItem> itens = new ArrayList<>();

        // A single try covers every section. An exception stops the build and returns whatever
        // entries were added before it, so later folders are missing from the result.
        try {
            //pasta de mapas
            itens.add(new FileExploreItem()
                    .isFile(false)
                    .setNome(context.getString(R.string.root_item_mapas))
                    .setRootType(ROOT_ITEM_MAPA)
                    .setSize(Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps().size()));
            //arquivos de mapas
            for (Map mapaRuntime : Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps()) {
                java.io.File file = new java.io.File(mapaRuntime.getUnZipPath());
                // Directories are summed through FileManager.folderSize, plain files use length().
                // A path that does not exist is not a directory and has length 0, so it is skipped
                // by the check below.
                long size = (file.isDirectory()) ? FileManager.folderSize(file) : file.length();
                if (size > 0) {
                    itens.add(new FileExploreItem()
                            .setId(mapaRuntime.getCdMapaRuntime())
                            .setNome(mapaRuntime.getName())
                            .setRootType(ROOT_ITEM_MAPA)
                            .setPath(mapaRuntime.getUnZipPath())
                            .isFile(true)
                            .setSize(size));
                }
            }

            //pasta de mapas-base
            List<Basemap> basemaps = Database.TABLE_GIS_BASEMAP_OFFLINE.getAllBasemaps(false);
            // basemaps.size() also counts default basemaps, which addBasemaps leaves out of the
            // file entries.
            itens.add(new FileExploreItem()
                    .isFile(false)
                    .setNome(context.getString(R.string.root_item_mapas_base))
                    .setRootType(ROOT_ITEM_MAPA_BASE)
                    .setSize(basemaps.size()));
            //arquivos de mapas-base
            itens.addAll(addBasemaps(basemaps));

            //pasta de mapas-base locais
            List<Basemap> basemapsLocais = Database.TABLE_GIS_BASEMAP_OFFLINE.getLocalsBasemaps();
            // Same pattern for local basemaps; addBasemaps tags their entries by the sign of their
            // code.
            itens.add(new FileExploreItem()
                    .isFile(false)
                    .setNome(context.getString(R.string.root_item_mapas_base_local))
                    .setRootType(ROOT_ITEM_MAPA_BASE_LOCAL)
                    .setSize(basemapsLocais.size()));
            //arquivos de mapas-base locais
            itens.addAll(addBasemaps(basemapsLocais));

            //pasta de geodatabases
            itens.add(new FileExploreItem()
                    .isFile(false)
                    .setNome(context.getString(R.string.listedits))
                    .setRootType(ROOT_ITEM_EDITAVEIS)
                    .setSize(Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditWithGdbByUser(GISagriApplication.getLoggedUser().getCdUsuario()).size()));
            //arquivos de geodatabases
            for (GrupoEdicao grupoEdicao : Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditWithGdbByUser(GISagriApplication.getLoggedUser().getCdUsuario())) {
                // The geodatabase path is resolved from preferences by group name, not stored on
                // the record.
                java.io.File file = new java.io.File(grupoEdicao.getGeodatabasepath());
                long size = (file.isDirectory()) ? FileManager.folderSize(file) : file.length();

                if (size > 0) {
                    itens.add(new FileExploreItem()
                            .setId(String.valueOf(grupoEdicao.getCdGrpEdit()))
                            .setNome(grupoEdicao.getNmGrpEdit())
                            .setRootType(ROOT_ITEM_EDITAVEIS)
                            .setPath(grupoEdicao.getGeodatabasepath())
                            .isFile(true)
                            .setSize(size));
                }
            }
        } catch (Exception ex) {
            // The error is only logged; callers still receive the partial list.
            ExceptionManager.writeLog("FileExploreItem", "getRootItens", ex);
        }

        return itens;
    }

    /**
     * Skips default basemaps and any whose unzipped path measures 0 bytes. The root type follows
     * the code's sign: cdBasemap -5 gives ROOT_ITEM_MAPA_BASE_LOCAL, while 12 or 0 give
     * ROOT_ITEM_MAPA_BASE.
     */
    private static List<FileExploreItem> addBasemaps(List<Basemap> basemaps) {
        List<FileExploreItem> itens = new ArrayList<>();
        for (Basemap basemap : basemaps) {
            if (basemap.isDefault()) continue;
            java.io.File file = new java.io.File(basemap.getPathUnZip());
            long size = (file.isDirectory()) ? FileManager.folderSize(file) : file.length();
            if (size > 0) {
                itens.add(new FileExploreItem()
                        .setId(String.valueOf(basemap.getCdBasemap()))
                        .setNome(basemap.getNome())
                        .setRootType((basemap.getCdBasemap() < 0) ? ROOT_ITEM_MAPA_BASE_LOCAL : ROOT_ITEM_MAPA_BASE)
                        .setPath(basemap.getPathUnZip())
                        .isFile(true)
                        .setSize(size));
            }
        }
        return itens;
    }

    public static void updateItens(final Context context,
                                   final List<Basemap> basemaps,
                                   final List<GrupoEdicao> grupoEdicaoList,
                                   final List<Map> mapas) {
        // Three dialogs are created up front and shared with UpdateHandler, which decides which
        // one to show through handlerDialog.
        final ProgressDialog progressDownload = ProgressUtil.downloadProgressDialog(context);
        final ProgressDialog progressUnzip = ProgressUtil.indeterminateUnzipProgressDialog(context);
        final ProgressDialog progressIndeterminate = ProgressUtil.indeterminateSyncProgressDialog(context);
        // Download progress goes through its own handler bound to the download dialog.
        final Handler progressHandler = new ProgressHandler(progressDownload);
        // The no-argument Handler binds to the Looper of the thread that calls updateItens. That
        // thread must have a Looper, normally the UI thread, for the dialogs to be touched safely
        // from the worker.
        final Handler handlerDialog = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Closes at most one dialog per message, checking download, then unzip, then
                // indeterminate. It then shows msg.obj if that is a ProgressDialog, which is how
                // the worker switches dialogs. The string "DONE" opens the success dialog; any
                // other obj, or null, only closes the dialog.
                if (progressDownload.isShowing()) progressDownload.dismiss();
                else if (progressUnzip.isShowing()) progressUnzip.dismiss();
                else if (progressIndeterminate.isShowing()) progressIndeterminate.dismiss();
                if (msg.obj != null) {
                    if (msg.obj instanceof ProgressDialog) {
                        ((ProgressDialog) msg.obj).show();
                    } else if (msg.obj instanceof String && msg.obj.equals("DONE")) {
                        DialogUtils.showSuccessDialog(context,
                                context.getString(R.string.evt_nevt_dlg_tit_success),
                                context.getString(R.string.sync_com_sucesso));
                    }
                }
            }
        };

        // The updates run one after another on this thread in the order maps, basemaps, editables,
        // each reporting back through handlerDialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The first message shows the indeterminate dialog before any update work starts.
                Message message = new Message();
                message.obj = progressIndeterminate;
                handlerDialog.sendMessage(message);

                UpdateHandler.updateMapa(mapas,
                        progressUnzip,
                        progressDownload,
                        progressHandler,
                        handlerDialog);

                UpdateHandler.updateBasemap(basemaps,
                        progressUnzip,
                        progressDownload,
                        progressHandler,
                        handlerDialog);

                // The editables update receives only the context and handlerDialog, not the
                // progress dialogs.
                UpdateHandler.updateEditaveis(grupoEdicaoList,
                        context,
                        handlerDialog);
            }
        }).start();
    }

    /**
     * Implemented by model classes to supply detail rows for a chosen item. The item is passed in
     * so values such as its measured size can be read from it.
     */
    public interface FileExplore {
        ArrayList<FileExploreInfo> getInfo(Context ctx, FileExploreItem item);
    }
}
