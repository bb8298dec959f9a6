/*
 * Shows a dialog with three sync actions for one map: map data, basemaps and cubes. All three
 * buttons start disabled. When the view is built, a background task checks intranet reachability.
 * If the device is online, MapUpdateCheck reports which parts have updates, and only the matching
 * buttons are enabled and wired. The map and basemap actions download through DownloadManager,
 * unzip in a second AsyncTask and write rows through Database. The cube action goes through
 * CuboSync. Each successful path ends by broadcasting "updateSync" with the map's runtime code,
 * and errors reach the user as a Toast through a Handler.
 */
package br.evvotec.gisagri.fragments.tools;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.models.MapForDownload;
import br.evvotec.gisagri.sync.CuboSync;
import br.evvotec.gisagri.sync.MapUpdateCheck;
import br.evvotec.gisagri.utils.DownloadManager;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.HandlerMessages.ProgressHandler;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.ProgressUtil;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.RestConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncMapDialogFragment extends DialogFragment {

    /**
     * The map is stored as a serializable argument under the key "map". Every later step reads it
     * back under that key, including the broadcasts after a download.
     */
    public static SyncMapDialogFragment newInstance(String title, Map mapa) {
        SyncMapDialogFragment frag = new SyncMapDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("map", mapa);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_sync_map_options, container);
        getDialog().setTitle(getString(R.string.msg_sync_options));

        // The map is read from the arguments once here and is captured by every click listener and
        // download below.
        final Map map = (Map) getArguments().getSerializable("map");


        LinearLayout btnSyncMap = (LinearLayout) view.findViewById(R.id.sync_map);
        // Every button starts disabled. It becomes clickable only if the update check reports its
        // key, so when the device is offline all three stay disabled.
        btnSyncMap.setEnabled(false);
        ImageView imgMap = (ImageView) view.findViewById(R.id.sync_map_img);

        LinearLayout btnSyncBasemap = (LinearLayout) view.findViewById(R.id.sync_basemap);
        btnSyncBasemap.setEnabled(false);
        ImageView imgBasemap = (ImageView) view.findViewById(R.id.sync_basemap_img);

        LinearLayout btnSyncMCubo = (LinearLayout) view.findViewById(R.id.sync_cube);
        btnSyncMCubo.setEnabled(false);
        ImageView imgCube = (ImageView) view.findViewById(R.id.sync_cube_img);

        // Only the map button switches back to a disabled icon after it is clicked, so the disable
        // drawable is loaded for the map alone.
        final Drawable syncMapEnable = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_sync_map);
        Drawable syncMapDisable = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_sync_map_disable);

        Drawable syncBasemapEnable = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_sync_basemap);

        Drawable syncCubeEnable = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_sync_cube);

        ParameterRunnable successCallback;
        // Runs when MapUpdateCheck finishes. Its values are tested with contains() against the
        // string keys "mapa", "basemap" and "cubo", so any combination of the buttons can be
        // enabled. A null or empty list leaves all three disabled.
        successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                final ArrayList arr = getValores();
                if (arr == null || arr.isEmpty()) {
                    return;
                }
                if (arr.contains("mapa")) {
                    //LOGICA PARA O BOTAO DE BAIXAR MAPA
                    btnSyncMap.setEnabled(true);
                    btnSyncMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Any Date found in the update values becomes the map's download date
                            // before the download starts. If several Dates appear, the last one
                            // wins.
                            for (Object obj : arr) {
                                if (obj instanceof Date) {
                                    map.setDataDownload((Date) obj);
                                }
                            }
                            downloadMapa(map);
                            // The button is disabled right after the download is started, so the
                            // map download can be started only once from this dialog.
                            btnSyncMap.setEnabled(false);
                            imgMap.setImageDrawable(syncMapDisable);
                        }
                    });
                    imgMap.setImageDrawable(syncMapEnable);
                }
                if (arr.contains("basemap")) {
                    //LOGICA PARA O BOTÃO BAIXAR BASEMAP
                    btnSyncBasemap.setEnabled(true);
                    btnSyncBasemap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The basemap button stays enabled after a click, so this download can
                            // be started again.
                            downloadBasemap(map);
                        }
                    });
                    imgBasemap.setImageDrawable(syncBasemapEnable);
                }
                if (arr.contains("cubo")) {
                    //LOGICA PARA O BOTÃO DE BAIXAR OS CUBOS
                    btnSyncMCubo.setEnabled(true);
                    btnSyncMCubo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cube button also stays enabled after a click.
                            downloadCubos(map);
                        }
                    });
                    imgCube.setImageDrawable(syncCubeEnable);
                }

            }
        };


        // The intranet check runs in doInBackground, off the UI thread. onPostExecute runs on the
        // UI thread and starts the update check only when the device is online; offline, nothing
        // further happens.
        new AsyncTask<Void, Integer, Void>() {

            RestConnectionManager RESTConnection;
            boolean online;

            {
                this.RESTConnection = new RestConnectionManager();
                this.online = false;
            }

            @Override
            protected Void doInBackground(Void... params) {
                this.online = RestConnectionManager.isConnectedIntranet(getActivity());

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (this.online) {
                    MapUpdateCheck.checkHasUpdate(map, successCallback);
                }
            }

        }.execute(new Void[]{null});


        return view;
    }

    /**
     * Builds two progress dialogs, one for the download and one for the unzip stage. Each is
     * wrapped in a ProgressHandler, and both handlers are given to CuboSync.
     */
    private void downloadCubos(Map map) {

        String titulo = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_cubo_sync_custom);
        String downloadMsg = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_cubo_sync_custom);
        String successMsg = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_cubo_sync_custom);

        ProgressDialog progressDialog = ProgressUtil.downloadProgressDialog(getActivity(), downloadMsg, titulo);
        ProgressDialog progressUnZipDialog = ProgressUtil.indeterminateUnzipProgressDialog(getActivity(), titulo, successMsg);

        ProgressHandler progressHandler = new ProgressHandler(progressDialog);
        ProgressHandler progressHandlerUnZip = new ProgressHandler(progressUnZipDialog);

        // After CuboSync finishes, a local "updateSync" broadcast carries the map's runtime code
        // as a string under "ID", so receivers can refresh that map.
        new CuboSync(progressHandler, progressHandlerUnZip).setAfterExecute(new ParameterRunnable() {
            @Override
            public void run() {
                Intent intent = new Intent("updateSync");
                intent.putExtra("ID", "" + ((Map) getArguments().getSerializable("map")).getCdMapaRuntime());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }).getCubosForMap(map);

    }

    /**
     * Downloads the map archive from the map's download path, unzips it and records it in the
     * database. DownloadManager reports through the two callbacks below. On success, a second
     * AsyncTask unzips the archive off the UI thread and writes the database rows in
     * onPostExecute.
     */
    public void downloadMapa(final Map m) {
        String titulo = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_map_sync_custom);
        // The map name is formatted into the download and success messages.
        String downloadMsg = String.format(GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_map_sync_custom), m.getName());
        String successMsg = String.format(GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_map_sync_custom), m.getName());


        final ProgressDialog progressDialog = ProgressUtil.downloadProgressDialog(getActivity(), downloadMsg, titulo);
        final ProgressDialog progressUnZipDialog = ProgressUtil.indeterminateUnzipProgressDialog(getActivity(), titulo, successMsg);

        final ProgressHandler progressHandler = new ProgressHandler(progressDialog);

        // Failures from both the download and the save stage are posted as messages to this
        // handler, which shows the text in a long Toast. The handler is created while handling a
        // button click, so it runs on the UI thread.
        @SuppressLint("HandlerLeak") final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String mensagem = (String) msg.obj;
                Toast.makeText(getActivity(), mensagem, Toast.LENGTH_LONG).show();
            }
        };

        ParameterRunnable sucessCallback;
        sucessCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "sucessCallback");

                // The success values are read with a list at index 0 whose first element is a
                // File. Only that first file is unzipped for a map.
                final ArrayList valores = getValores();

                AsyncTask<Void, Integer, Void> backTask = new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected void onPreExecute() {
                        progressUnZipDialog.show();
                    }

                    // The flag is set in the background step and read in onPostExecute, where it
                    // turns a failed unzip into the error message.
                    boolean dataAusente = false;

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The extraction folder returned by unZip is stored on the map before its
                        // data subfolder is scanned.
                        String path = FileManager.unZip(((File) ((ArrayList) valores.get(0)).get(0)).getAbsolutePath());

                        m.setUnZipPath(path);

                        File fileList[] = new File(path + "/data").listFiles();
                        // listFiles() returns null when the folder is missing or is not a
                        // directory. The flag is set only when unZip returned no path, so an
                        // extracted folder without a data folder still goes on to the save steps.
                        if (fileList == null) {
                            dataAusente = path == null;
                            return null;
                        }
                        Log.d("Files", "Size: " + fileList.length);
                        for (int i = 0; i < fileList.length; i++) {
                            Log.d("Files", "FileName:" + fileList[i].getName());

                            // Names containing .geodatabase-wal or .geodatabase-shm are skipped.
                            // Any other name containing .geodatabase becomes the map's geodatabase
                            // name, and the last such file wins. For example, farm.geodatabase is
                            // kept while farm.geodatabase-wal is ignored.
                            if (!fileList[i].getName().contains(".geodatabase-wal") && !fileList[i].getName().contains(".geodatabase-shm")) {
                                if (fileList[i].getName().contains(".geodatabase")) {
                                    m.setGeoDatabaseName(fileList[i].getName());
                                }
                            }
                        }
                        return null;
                    }

                    @Override

                    protected void onPostExecute(Void aVoid) {
                        try {


                            // Every failing check throws the same localized error text. The catch
                            // below shows and logs it, and the remaining steps are skipped.
                            if (dataAusente)
                                throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));

                            // The user relation row is written before the map row. If either write
                            // fails, the success toast and the broadcast do not run.
                            if (!Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(m.getCdMapaRuntime()))
                                throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));


                            if (!Database.TABLE_GIS_MAPA_RUNTIME.insertMap(m))
                                throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));


                            // The success toast and the broadcast run only after both rows were
                            // written.
                            Toast.makeText(getActivity(), GISagriApplication.getAppContext().getResources().getString(R.string.sucesso_download_mapa), Toast.LENGTH_LONG).show();

                            Intent intent = new Intent("updateSync");
                            intent.putExtra("ID", "" + ((Map) getArguments().getSerializable("map")).getCdMapaRuntime());
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                        } catch (Exception e) {
                            Message message = new Message();
                            message.obj = e.getMessage();
                            mHandler.sendMessage(message);
                            ExceptionManager.writeLog(getClass().getName(), "downloadMapa", e);
                        } finally {
                            // The unzip dialog is dismissed whether or not saving succeeded.
                            progressUnZipDialog.dismiss();
                        }
                    }
                };
                backTask.execute(new Void[]{null});
            }
        };

        ParameterRunnable failCallback;
        // On a failed download the values hold an Exception at index 0. Its message is shown
        // through the handler and the exception is written to the log.
        failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "failCallback");
                ArrayList valores = getValores();

                Exception e = (Exception) valores.get(0);

                Message message = new Message();
                message.obj = e.getMessage();
                mHandler.sendMessage(message);
                ExceptionManager.writeLog(getClass().getName(), "downloadMapa", e);
            }
        };

        // Requests a single URL, the map's download path, and sends download progress to the first
        // dialog.
        new DownloadManager().setHandler(progressHandler).failCallback(failCallback).successCallback(sucessCallback).execute(new String[]{m.getDownloadPath()});
    }

    /**
     * Linear search that returns the index of the basemap with the given code, or -1 if none
     * matches. For codes [7, 12, 9] and target 12, it returns 1.
     */
    private int getBasemapPosition(List<Basemap> l, int cdBasemap) {
        int i = 0;
        for (Basemap b : l) {
            if (b.getCdBasemap() == cdBasemap)
                return i;
            i++;
        }
        return -1;
    }

    private void downloadBasemap(final Map m) {

        // Queues each basemap that the offline table reports as out of date or that has no unzip
        // path. The basemap code is kept as a string key so each downloaded file can be matched
        // back to its basemap.
        final ArrayList<MapForDownload> urls2Download = new ArrayList<MapForDownload>();


        for (Basemap b : m.getBasemaps()) {
            if (Database.TABLE_GIS_BASEMAP_OFFLINE.checkBasemapOutOfDate(b) || b.getPathUnZip() == null) {
                MapForDownload urlForDownload = new MapForDownload();
                urlForDownload.pk = b.getCdBasemap() + "";
                urlForDownload.tipoMapa = MapForDownload.tipo.basemap;
                urlForDownload.url = b.getUrlZip();
                urls2Download.add(urlForDownload);
            }
        }

        String titulo = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_basemap_sync_custom);
        String downloadMsg = String.format(GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_basemap_sync_custom), m.getName());
        String successMsg = String.format(GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_basemap_sync_custom), m.getName());


        final ProgressDialog progressDialog = ProgressUtil.downloadProgressDialog(getActivity(), downloadMsg, titulo);
        final ProgressDialog progressUnZipDialog = ProgressUtil.indeterminateUnzipProgressDialog(getActivity(), titulo, successMsg);

        final ProgressHandler progressHandler = new ProgressHandler(progressDialog);

        @SuppressLint("HandlerLeak") final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String mensagem = (String) msg.obj;
                Toast.makeText(getActivity(), mensagem, Toast.LENGTH_LONG).show();
            }
        };

        ParameterRunnable sucessCallback;
        sucessCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "successCallback");

                // As in the map download, the list of downloaded files is read from index 0 of the
                // values.
                final ArrayList valores = getValores();

                AsyncTask<Void, Integer, Void> backTask = new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected void onPreExecute() {
                        progressUnZipDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        // Files are paired with queued basemaps by index: the i-th file belongs to
                        // urls2Download.get(i). This relies on the download results keeping the
                        // order in which the URLs were requested.
                        ArrayList<File> lstArquivosDownload = ((ArrayList) valores.get(0));
                        for (int i = 0; i < lstArquivosDownload.size(); i++) {
                            String pathUnZip = FileManager.unZip(lstArquivosDownload.get(i).getAbsolutePath());

                            // The string code is parsed back to an int to find the basemap. That
                            // basemap gets the unzip path and a creation date of now.
                            m.getBasemaps().get(getBasemapPosition(m.getBasemaps(), Integer.parseInt(urls2Download.get(i).pk))).setPathUnZip(pathUnZip);
                            m.getBasemaps().get(getBasemapPosition(m.getBasemaps(), Integer.parseInt(urls2Download.get(i).pk))).setDataCriacao(new Date());
                        }
                        return null;
                    }

                    @Override

                    protected void onPostExecute(Void aVoid) {
                        try {


                            // Inserts and relates every basemap of the map, including ones not
                            // downloaded this time. The first failed write stops the loop and
                            // skips the toast and the broadcast.
                            for (Basemap b : m.getBasemaps()) {
                                if (!Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(b))
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));

                                if (!Database.TABLE_GIS_REL_RUNTIME_BASEMAP.insertRel(m.getCdMapaRuntime(), b.getCdBasemap()))
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));

                            }

                            Toast.makeText(getActivity(), GISagriApplication.getAppContext().getResources().getString(R.string.sucesso_download_mapa), Toast.LENGTH_LONG).show();

                            Intent intent = new Intent("updateSync");
                            intent.putExtra("ID", "" + ((Map) getArguments().getSerializable("map")).getCdMapaRuntime());
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                        } catch (Exception e) {
                            // Save errors on this path are shown through the handler as a Toast.
                            Message message = new Message();
                            message.obj = e.getMessage();
                            mHandler.sendMessage(message);

                        } finally {
                            // The unzip dialog closes on both success and failure.
                            progressUnZipDialog.dismiss();
                        }
                    }
                };
                backTask.execute(new Void[]{null});
            }
        };

        ParameterRunnable failCallback;
        failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "failCallback");
                ArrayList valores = getValores();

                Exception e = (Exception) valores.get(0);

                Message message = new Message();
                message.obj = e.getMessage();
                mHandler.sendMessage(message);
                ExceptionManager.writeLog(getClass().getName(), "downloadBasemap", e);
            }
        };

        // Copies the queued URLs into an array in queue order, which is the order the success
        // callback uses to match files to basemap codes. If nothing was queued, the array is
        // empty.
        String[] strURLs = new String[urls2Download.size()];
        int i = 0;
        for (MapForDownload item : urls2Download) {
            strURLs[i] = item.url;
            i++;
        }

        new DownloadManager().setHandler(progressHandler).failCallback(failCallback).successCallback(sucessCallback).execute(strURLs);

    }
}
