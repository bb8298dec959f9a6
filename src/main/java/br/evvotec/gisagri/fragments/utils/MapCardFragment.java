/*
 * Renders one carousel card for a map, and on tap either opens the map if it is already stored or
 * runs its download. The download goes through these steps in order: a connectivity check, a cube
 * sync through CuboSync, then checkGrupoRuntimeBasemaps asks a REST endpoint which basemaps belong
 * to the map. Next, doDownload fetches the needed basemap zips plus the runtime map zip through
 * DownloadManager. Finally, an AsyncTask unzips them, records paths and the geodatabase name on
 * the Map, and writes rows to the local database. The same Map instance from the arguments is
 * changed by each step, and on success the card's click switches to opening the map.
 */
package br.evvotec.gisagri.fragments.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.PreferencesActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.components.CardLinearLayout;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.models.MapForDownload;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.sync.CuboSync;
import br.evvotec.gisagri.utils.ConnectivityChangeReceiver;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.DownloadManager;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.HandlerMessages.ProgressHandler;
import br.evvotec.gisagri.utils.LogAcoes;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ProgressUtil;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapCardFragment extends Fragment {
    public static String PARAM_MAP = "map";
    public static String PARAM_MAP_POS = "pos";
    public static String PARAM_MAP_SCALE = "scale";

    /**
     * Both dialogs are created in onCreateView and reused by doDownload: the download dialog for
     * transfer progress and the unzip dialog for the extraction task.
     */
    private ProgressDialog downloadProgress;
    private ProgressDialog unzipProgress;

    /**
     * Packs the position, the card scale and the serialized map into the bundle that
     * Fragment.instantiate sets as this fragment's arguments.
     */
    public static Fragment newInstance(Context context, int position, Map map, float scale) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_MAP_POS, position);
        bundle.putFloat(PARAM_MAP_SCALE, scale);
        bundle.putSerializable(PARAM_MAP, map);

        return Fragment.instantiate(context, MapCardFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The dialogs are built before the container check, so they exist even when no view is
        // returned.
        if (downloadProgress == null) {
            downloadProgress = ProgressUtil.downloadProgressDialog(getContext());
        }
        if (unzipProgress == null) {
            unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(getContext());
        }
        // With no parent container the fragment returns no view.
        if (container == null) {
            return null;
        }

        LinearLayout l = (LinearLayout)inflater.inflate(R.layout.card_view_carousel, container, false);

        CardLinearLayout cardLayout = l.findViewById(R.id.root);
        getArguments().getInt(PARAM_MAP_POS);
        final Map map = (Map) getArguments().getSerializable(PARAM_MAP);

        TextView textViewTitle = l.findViewById(R.id.map_download_txt_title);
        textViewTitle.setText(map.getName());

        TextView textViewDescription = l.findViewById(R.id.map_download_txt_description);
        textViewDescription.setText(map.getDescription());

        final ImageView downloadButton = l.findViewById(R.id.map_download_icon_downloaded);

        final LinearLayout view = l;
        View.OnClickListener downloadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not online, a disabled offline-mode preference shows only an alert. An
                // enabled one shows a confirm dialog whose "keep" choice does nothing and whose
                // "change" choice opens the preferences screen. Either way, no download starts.
                new ConnectivityChangeReceiver();
                if (!ConnectivityChangeReceiver.isOnline()) {
                    if (!PreferenceManager.isOfflineMode()) {
                        DialogUtils.showAlertDialog(
                            getContext(),
                            getString(R.string.txt_mode_offline_down_map_ttl),
                            getString(R.string.txt_no_internet_ttl));
                    } else {
                        DialogUtils.showConfirmDialog(getContext(), getString(R.string.txt_mode_offline_ttl),
                            getString(R.string.decisao_msg_dados_moveis_offline),
                            getString(R.string.label_manter), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            },
                            getString(R.string.label_alterar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getContext(), PreferencesActivity.class);
                                    startActivity(intent);
                                }
                            });
                        return;
                    }
                } else {
                    // This runs after CuboSync finishes with the map's cubes and moves on to the
                    // basemap group check.
                    ParameterRunnable checkMapaReady = new ParameterRunnable() {
                        @Override
                        public void run() {
                            checkGrupoRuntimeBasemaps(map, view);
                        }
                    };

                    @SuppressLint("HandlerLeak")
                    Handler messageHandler = new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            String msg = (String) message.obj;
                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    };

                    // The cube sync uses its own new dialogs, separate from the download and unzip
                    // fields used later.
                    ProgressDialog progressDialog = ProgressUtil.downloadProgressDialog(getContext());
                    ProgressDialog unzipProgressDialog = ProgressUtil.indeterminateUnzipProgressDialog(getContext());

                    ProgressHandler progressHandler = new ProgressHandler(progressDialog);
                    ProgressHandler extractHandler = new ProgressHandler(unzipProgressDialog);

                    CuboSync cuboSync = new CuboSync(progressHandler, extractHandler);
                    cuboSync.setMessageHandler(messageHandler);

                    // setAfterExecute returns the CuboSync itself, so the callback is registered
                    // before getCubosForMap starts.
                    cuboSync.setAfterExecute(checkMapaReady).getCubosForMap(map);
                }
            }
        };

        View.OnClickListener openClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRuntimeMap(map);
            }
        };

        // The click behaviour is chosen once, from the database state at view creation. The icon
        // is disabled in both branches, so taps reach only the card layout's listener.
        boolean wasDownloaded = Database.TABLE_GIS_MAPA_RUNTIME.checkMapaWasDownloaded(map);
        if (wasDownloaded) {
            downloadButton.setVisibility(View.GONE);
            downloadButton.setEnabled(false);
            cardLayout.setOnClickListener(openClickListener);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setEnabled(false);
            cardLayout.setOnClickListener(downloadClickListener);
        }

        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.text_view_anim);
        anim.reset();

        // Applies the carousel scale passed in newInstance to both axes of the card.
        cardLayout.setScaleBoth(getArguments().getFloat(PARAM_MAP_SCALE));

        return l;
    }

    /**
     * Returns basemaps that are missing locally or out of date, in the map's basemap order, and
     * always appends the runtime map zip last. Up-to-date basemaps are not downloaded and get
     * their stored unzip path instead. Example: basemaps 5 and 7 with 5 current gives [basemap 7,
     * runtime map].
     */
    private ArrayList<MapForDownload> getDownloadUrls(Map map) {
        List<Basemap> basemaps = map.getBasemaps();
        ArrayList<MapForDownload> mapForDownloads = new ArrayList<>();

        for(Basemap basemap : basemaps) {
            if (!Database.TABLE_GIS_BASEMAP_OFFLINE.checkBasemapExists(basemap)
                || Database.TABLE_GIS_BASEMAP_OFFLINE.checkBasemapOutOfDate(basemap)) {
                MapForDownload mapForDownload = new MapForDownload();
                // The code is stored as a string and parsed back to an int during extraction.
                mapForDownload.pk = "" + basemap.getCdBasemap();
                mapForDownload.url = basemap.getUrlZip();
                mapForDownload.tipoMapa = MapForDownload.tipo.basemap;

                mapForDownloads.add(mapForDownload);
            }
            else {
                String path = Database.TABLE_GIS_BASEMAP_OFFLINE.getUnzipPath(basemap.getCdBasemap());
                basemap.setPathUnZip(path);
            }
        }

        MapForDownload mapForDownload = new MapForDownload();
        mapForDownload.pk = map.getCdMapaRuntime();
        mapForDownload.url = map.getDownloadPath();
        mapForDownload.tipoMapa = MapForDownload.tipo.runtime;

        mapForDownloads.add(mapForDownload);

        return mapForDownloads;
    }

    /**
     * Linear search by basemap code. It returns the first matching index, or -1 when no basemap
     * has that code.
     */
    private int getBasemapPosition(List<Basemap> basemaps, int cdBasemap) {
        int index = 0;

        for(Basemap basemap : basemaps) {
            if (basemap.getCdBasemap() == cdBasemap)
                return index;
            index += 1;
        }

        return -1;
    }

    /**
     * Sends a GET to the configured group URL followed by the map's runtime code. On success it
     * keeps only the map's basemaps whose codes appear in the response, each once, in response
     * order. Example: basemaps 3, 5 and 9 with a response of [9, 3, 9] becomes [9, 3]. If the call
     * itself throws, the basemaps are cleared and logged, and no download starts.
     */
    private void checkGrupoRuntimeBasemaps(final Map map, final LinearLayout layout) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();

        String basemapsGroupUrl = preferenceManager.getApiPreferences("UrlCheckBasemapsGroup");

        try {
            RestConnectionManager.GETasync(basemapsGroupUrl + map.getCdMapaRuntime(), new ParameterRunnable() {
                @Override
                public void run() {
                    try {
                        int cdBasemap;
                        // The first value is the response body, parsed as a JSON array of objects
                        // carrying CD_BASEMAP_OFFLINE.
                        String paramsStr = getValores().get(0).toString();
                        JSONArray basemapsRemoved = new JSONArray(paramsStr);

                        List<Basemap> basemaps = new LinkedList<>();
                        for(int i = 0; i < basemapsRemoved.length(); i++) {
                            for (Basemap b : map.getBasemaps()) {
                                cdBasemap = ((JSONObject)basemapsRemoved.get(i)).getInt("CD_BASEMAP_OFFLINE");
                                // The contains check stops a code listed twice in the response
                                // from adding the same basemap twice.
                                if (cdBasemap == b.getCdBasemap() && !basemaps.contains(b)) {
                                    basemaps.add(b);
                                    break;
                                }
                            }
                        }

                        map.setBasemaps(basemaps);
                        ((Activity)getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doDownload(map, layout);
                            }
                        });
                    } catch(Exception e) {

                    }
                }
            }, new ParameterRunnable() {
                @Override
                public void run() {
                    Object erro = getValores().get(0);

                    // mesmo com erro, já permite realizar o download
                    boolean isErroNotFound = erro instanceof FileNotFoundException;
                    if (!isErroNotFound) {
                        // limpa as referências de basemaps
                        map.setBasemaps(new LinkedList<Basemap>());
                    }

                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doDownload(map, layout);
                        }
                    });
                }
            });
        } catch(Exception e) {
            // limpa as referências de basemaps
            map.setBasemaps(new LinkedList<Basemap>());
            ExceptionManager.writeLog(getClass().getName(),"checkGrupoRuntimeBasemaps", e);
        }
    }

    private void doDownload(final Map map, final LinearLayout layout) {
        // The runtime map is the last entry, which is what the extraction loop relies on.
        final ArrayList<MapForDownload> downloads = getDownloadUrls(map);
        String[] url = new String[downloads.size()];

        int i = 0;

        final ImageView downloadButton = layout.findViewById(R.id.map_download_icon_downloaded);
        final CardLinearLayout root = layout.findViewById(R.id.root);

        // The URL order mirrors downloads, and doInBackground pairs zip file i with downloads
        // entry i.
        for (MapForDownload mapForDownload : downloads) {
            url[i++] = mapForDownload.url;
        }

        ProgressHandler progressHandler = new ProgressHandler(downloadProgress);

        @SuppressLint("HandlerLeak")
        Handler messageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                String obj = (String) message.obj;

                Snackbar snackbar = Snackbar
                    .make(downloadButton, obj, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.label_entendi, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });

                snackbar.show();
            }
        };

        ParameterRunnable successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "successCallback");

                final ArrayList<Object> valores = getValores();

                // Unzipping runs in the background while the unzip dialog is shown. Database
                // writes and view changes happen in onPostExecute on the UI thread.
                AsyncTask<Void,Integer,Void> extractZipsAsync = new AsyncTask<Void, Integer, Void>() {

                    @Override
                    protected void onPreExecute() {
                        unzipProgress.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The first callback value is the list of downloaded zip files.
                        ArrayList<File> zipFiles = (ArrayList<File>)valores.get(0);

                        // Every entry except the last is a basemap zip; the last one is the
                        // runtime map.
                        for (int i = 0; i < zipFiles.size() - 1; i++) {
                            String path = FileManager.unZip(zipFiles.get(i).getAbsolutePath());

                            // usa o arquivo .tpk extraído, quando houver
                            File file = null;
                            try {
                                file = new File(path);
                                // If the first entry of the unzipped folder is a .tpk file, that
                                // file's path replaces the folder path. A missing or empty listing
                                // throws, is caught, and leaves the folder path in place.
                                file = file.listFiles()[0];
                                if (file.getAbsolutePath().toLowerCase().endsWith(".tpk")) {
                                    path = file.getAbsolutePath();
                                }
                            } catch (Exception ex) {

                            }

                            // informar caminho onde os arquivos do basemap foram descompactados
                            int cdBasemap = Integer.parseInt(downloads.get(i).pk);
                            // The position is found by code because downloads skips up-to-date
                            // basemaps. Example: with basemaps [5, 7] and 5 current, downloads[0]
                            // is 7, found at position 1.
                            int position = getBasemapPosition(map.getBasemaps(), cdBasemap);
                            map.getBasemaps().get(position).setPathUnZip(path);
                        }

                        String unZipPath = FileManager.unZip(zipFiles.get(zipFiles.size() - 1).getAbsolutePath());
                        map.setUnZipPath(unZipPath);

                        // Only the data subfolder is scanned. A missing folder yields a null
                        // listing, which is treated as empty.
                        File dirMap = new File(unZipPath + "/data");
                        File[] filesMap = dirMap.listFiles();
                        if (filesMap == null) {
                            filesMap = new File[0];
                        }
                        Log.d("Files", "Size: " + filesMap.length);
                        for (int i = 0; i < filesMap.length; i++)
                        {
                            Log.d("Files", "FileName:" + filesMap[i].getName());

                            // Picks a name containing .geodatabase but skips the -wal and -shm
                            // side files. If several match, the last one listed wins.
                            if (!filesMap[i].getName().contains(".geodatabase-wal")
                                && !filesMap[i].getName().contains(".geodatabase-shm")) {
                                if (filesMap[i].getName().contains(".geodatabase")) {
                                    map.setGeoDatabaseName(filesMap[i].getName());
                                }
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void param) {
                        try {
                            // Writes run in this order: user relation, map, then each basemap and
                            // its map relation. The first failed write throws a generic error,
                            // which the catch below handles by closing the dialog, showing the
                            // error snackbar and logging it.
                            if (!Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(map.getCdMapaRuntime())) {
                                throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                            }

                            if (!Database.TABLE_GIS_MAPA_RUNTIME.insertMap(map)) {
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                            }

                            for (Basemap basemap : map.getBasemaps()) {
                                if (!Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(basemap)) {
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                }
                                if (!Database.TABLE_GIS_REL_RUNTIME_BASEMAP.insertRel(map.getCdMapaRuntime(), basemap.getCdBasemap())) {
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                }
                            }

                            Snackbar snackbar = Snackbar
                                .make(downloadButton, getString(R.string.sucesso_download_mapa), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.action_map_open), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openRuntimeMap(map);
                                    }
                                });

                            snackbar.show();

                            // A failure to record the action is only logged and does not undo the
                            // download.
                            try {
                                LogAcoes.registerDownloadMapaRuntime(map.getCdMapaRuntime());
                            } catch (Exception e) {
                                ExceptionManager.writeLog("MapCardFragment", "registerDownloadMapaRuntime", e);
                            }

                            // Hides the download icon and makes the card open the map from now on.
                            downloadButton.setVisibility(View.GONE);
                            downloadButton.setEnabled(false);

                            View.OnClickListener openClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openRuntimeMap(map);
                                }
                            };
                            root.setOnClickListener(openClickListener);

                            unzipProgress.dismiss();
                        } catch (Exception e) {
                            unzipProgress.dismiss();
                            Message msg = new Message();
                            msg.obj = e.getMessage();
                            messageHandler.sendMessage(msg);

                            ExceptionManager.writeLog(this.getClass().getName(), "doDownload", e);
                        }
                    }
                };

                extractZipsAsync.execute((Void) null);

            }
        };

        ParameterRunnable failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "failCallback");

                // The first callback value is the exception, whose localized message is shown
                // through the snackbar handler.
                Exception e = (Exception)getValores().get(0);

                Message msg = new Message();
                msg.obj = e.getLocalizedMessage();
                messageHandler.sendMessage(msg);

                ExceptionManager.writeLog(this.getClass().getName(), "doDownload", e);
            }
        };

        DownloadManager downloadManager = new DownloadManager();
        // Every callback and the progress handler are set before execute starts the downloads.
        downloadManager
            .setHandler(progressHandler)
            .failCallback(failCallback)
            .successCallback(successCallback)
            .execute(url);
    }

    private void openRuntimeMap(Map map) {
        // Reloads the map from the database by its runtime code. When no row exists, an error
        // dialog is shown instead of opening MapActivity.
        GISagriMap gisAgriMap = Database.TABLE_GIS_MAPA_RUNTIME.getMapByID(map.getCdMapaRuntime(),  GISagriMap.MapType.MAPA);

        if (gisAgriMap != null) {
            Intent openMap = new Intent(getActivity(), MapActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(MapActivity.PARAM_MAP, gisAgriMap);
            openMap.putExtras(bundle);
            startActivity(openMap);
        } else {
            DialogUtils.showErrorDialog(getContext(), getString(R.string.download_mapa_title), getString(R.string.download_mapa_abrir_mapa_erro));
        }
    }
}
