/*
 * Runs update work for runtime maps, offline basemaps and editable groups. It blocks the calling
 * thread with network calls, polling sleeps and waits on downloads. updateMapa and updateBasemap
 * first wait until both given dialogs are hidden and retitle them. They then download through
 * DownloadManager, with progHandler receiving progress, send otherDialog to titleHandler before
 * unzipping, and send an empty message to titleHandler once downloading ends. updateMapa reuses
 * MapUpdateCheck.parseOutOfDateRuntime for each map, and updateBasemap stores each unzipped
 * package. updateEditaveis saves the chosen editable groups, then starts EditSync on the main
 * looper and reports "DONE" to handlerDialog.
 */
package br.evvotec.gisagri.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.GrupoEdtDAO;
import br.evvotec.gisagri.dao.UtilsDAO;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.utils.DownloadManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.RestConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHandler {

    /**
     * An empty list returns at once, and titleHandler receives no message.
     */
    public static void updateMapa(List<Map> listaMapas, ProgressDialog otherDialog, ProgressDialog dialog, Handler progHandler, Handler titleHandler) {

        if (listaMapas.size() > 0) {

            //Compara as datas de atualização
            ArrayList<Map> mapaList = new ArrayList<>();
            ArrayList<String> urlList = new ArrayList<>();

            // Polls every 500 ms until neither dialog is showing. An interrupt is only printed and
            // polling continues.
            while (dialog.isShowing() || otherDialog.isShowing()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String title = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_map_sync_custom);
            String searchMessage = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_maps_search_sync_custom);
            String savemessage = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_maps_sync);

            dialog.setTitle(title);
            dialog.setMessage(searchMessage);
            otherDialog.setTitle(title);
            otherDialog.setMessage(savemessage);

            for (int i = 0; i < listaMapas.size(); i ++){
                // Sends one synchronous request per map. Each true result also overwrites
                // MapUpdateCheck's shared runtime date.
                String mapaAtualizadoJSON = RestConnectionManager.get(PreferenceManager.getInstance().getApiPreferences("UrlCheckOutOfDateRuntime") + "?cdMapa=" + listaMapas.get(i).getCdMapaRuntime());
                if (MapUpdateCheck.parseOutOfDateRuntime(mapaAtualizadoJSON, listaMapas.get(i))){
                    mapaList.add(listaMapas.get(i));
                    // mapaList and urlList grow together, so index i in one matches index i in the
                    // other.
                    urlList.add(listaMapas.get(i).getDownloadPath());
                }
            }
            if (mapaList.size() > 0){
                DownloadManager dManager = new DownloadManager();
                try {
                    //Baixa uma lista de mapas que não estão atualizados
                    String[] downloadPath = new String[urlList.size()];
                    urlList.toArray(downloadPath);

                    // Blocks until all downloads finish or the wait fails.
                    List<File> downloadedFiles = dManager.setHandler(progHandler).execute(downloadPath).get();

                    Message yourMessage = new Message();
                    // This message carries otherDialog in obj, while the closing message sent in
                    // finally is empty.
                    yourMessage.obj = otherDialog;

                    titleHandler.sendMessage(yourMessage);

                    for (File mapFile : downloadedFiles) {

                        //Recebe o pacote compactado (extrai o conteudo se necessário)
                        String unZipPath = FileManager.unZip(mapFile.getAbsolutePath());
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } finally {
                    // Sent after success, interruption or execution failure alike, so the receiver
                    // always gets an end signal once downloading starts.
                    titleHandler.sendEmptyMessage(0);
                }
            }
        }
    }

    public static void updateBasemap(List<Basemap> listaBasemaps, ProgressDialog otherDialog, ProgressDialog dialog, Handler progHandler, Handler titleHandler) {

        if (listaBasemaps.size() > 0) {

            // Same polling wait as updateMapa: it continues only when both dialogs are hidden.
            while (dialog.isShowing() || otherDialog.isShowing()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String title = GISagriApplication.getAppContext().getResources().getString(R.string.menu_basemaps);
            String searchMessage = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_basemaps_search_sync);
            String savemessage = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_basemaps_sync);

            dialog.setTitle(title);
            dialog.setMessage(searchMessage);
            otherDialog.setTitle(title);
            otherDialog.setMessage(savemessage);

            //Resgata dados do webservice
            String url = PreferenceManager.getInstance().getApiPreferences("UrlSyncDownBasemap");
            // The server basemap list is fetched synchronously after the dialogs are retitled.
            String jsonArrayString = RestConnectionManager.get(url);

            try {
                JSONArray dtarray = new JSONArray(jsonArrayString);
                List<Basemap> list = new ArrayList<>();

                for (int i = 0; i < dtarray.length(); i++) {
                    JSONObject ob = dtarray.getJSONObject(i);

                    int cdBasemaps = ob.getInt("CD_BASEMAP_OFFLINE");
                    Date dtCriacao = UtilsDAO.parseDBStringToDate(ob.getString("DATA_CRIACAO_ARQUIVO").replace("T", " "));

                    // Nested match by code. Only the size of list is used afterwards, to decide
                    // whether to download.
                    for (Basemap bm : listaBasemaps) {
                        if (bm.getCdBasemap() == cdBasemaps) {
                            list.add(new Basemap()
                                    .setCdBasemap(cdBasemaps)
                                    .setDataCriacao(dtCriacao)
                                    .setNome(ob.getString("DCR_NOME"))
                                    .setUrlZip(ob.getString("DCR_PATH"))
                                    .setUrX(ob.getDouble("UR_X"))
                                    .setUrY(ob.getDouble("UR_Y"))
                                    .setLlX(ob.getDouble("LL_X"))
                                    .setLlY(ob.getDouble("LL_Y"))
                            );
                        }
                    }
                }

                if (list.size() > 0) {
                    try {

                        // URLs come from the caller's basemaps, in their order. Downloaded file i
                        // is then paired with listaBasemaps.get(i).
                        String[] downloadPath = new String[listaBasemaps.size()];

                        for (int i = 0; i < listaBasemaps.size(); i++) {
                            downloadPath[i] = listaBasemaps.get(i).getUrlZip();
                        }

                        DownloadManager dManager = new DownloadManager();
                        List<File> downloadedFiles = dManager.setHandler(progHandler).execute(downloadPath).get();

                        Message yourMessage = new Message();
                        yourMessage.obj = otherDialog;

                        titleHandler.sendMessage(yourMessage);

                        for (int i = 0; i < downloadedFiles.size(); i++) {
                            File basemapFile = downloadedFiles.get(i);
                            //Recebe o pacote compactado (extrai o conteudo se necessário)
                            Basemap b = listaBasemaps.get(i);

                            //Extrair -> localpath
                            String unZipPath = FileManager.unZip(basemapFile.getAbsolutePath());
                            b.setPathUnZip(unZipPath);
                            // Each basemap is stored with its extracted path, so later update
                            // checks see it as installed.
                            Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(b);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } finally {
                        // Sent whether the downloads succeeded or failed.
                        titleHandler.sendEmptyMessage(0);
                    }
                }
            } catch (JSONException e) {
                // A JSON error while parsing the server list skips the downloads and the closing
                // titleHandler message.
                e.printStackTrace();
            }
        }
    }

    public static void updateEditaveis(List<GrupoEdicao> updateList, Context context, Handler handlerDialog) {
        // Runs only when at least one runtime map has been downloaded; otherwise handlerDialog is
        // never notified.
        List<Map> listaMapas = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();

        if (listaMapas != null && listaMapas.size() > 0) {
            //Busca os grupos editáveis do usuário logado
            String usuario = GISagriApplication.getLoggedUser().getCdUsuario() + "";
            // The logged user's code is appended straight to the configured service URL.
            String url = PreferenceManager.getInstance().getApiPreferences("SyncServicesEdit") + usuario;
            String json = RestConnectionManager.get(url);

            try {

                //Sincroniza grupos editaveis
                JSONObject ob = new JSONObject(String.valueOf(json));
                JSONArray arr = ob.getJSONArray("message");
                GrupoEdicao geodatabaseAux;
                ArrayList<GrupoEdicao> geodatabasesToSync = new ArrayList<GrupoEdicao>();
                GrupoEdtDAO dao = new GrupoEdtDAO();

                //Atualiza no banco somente os grupos que serao atualizados
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    geodatabaseAux = new GrupoEdicao()
                            .setCdGrpEdit(obj.getInt(dao.JSON_CD_GRP_EDIT))
                            .setCdUsuario(obj.getInt(dao.JSON_CD_USUARIO))
                            .setNmGrpEdit(obj.getString(dao.JSON_NM_GRP_EDIT))
                            .setUrlFService(obj.getString(dao.JSON_URL_FSERVICE));

                    // A server group is saved and queued for sync only when its code appears in
                    // updateList. A code listed twice in updateList is inserted and queued twice.
                    for (GrupoEdicao grupo : updateList) {
                        if (grupo.getCdGrpEdit() == geodatabaseAux.getCdGrpEdit()) {
                            Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(geodatabaseAux);
                            geodatabasesToSync.add(geodatabaseAux);
                        }
                    }
                }

                // Sending an empty message to a new handler on the main looper makes EditSync get
                // built and started on the main thread.
                new android.os.Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        EditSync syncer = new EditSync(context, new ParameterRunnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.obj = "DONE";

                                handlerDialog.sendMessage(msg);
                            }
                        }, true);

                        // Sync starts at index 0 of the queued groups. "DONE" is sent from
                        // EditSync's completion runnable, not when this call returns.
                        syncer.doSyncGeodatabases(0, geodatabasesToSync);

                    }
                }.sendEmptyMessage(0);


            } catch (Exception e) {
                // Any failure while parsing or saving sends the same "DONE" message, so
                // handlerDialog still gets a completion signal.
                Message msg = new Message();
                msg.obj = "DONE";

                handlerDialog.sendMessage(msg);
            }
        }
    }
}
