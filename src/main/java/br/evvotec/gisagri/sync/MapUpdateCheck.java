/*
 * Checks whether a downloaded runtime map, its cubes and its offline basemaps have newer versions
 * on the server, and downloads and installs chosen basemap packages. checkHasUpdate builds three
 * or four GET URLs and sends them together. Its success callback passes each response, in request
 * order, to a parse method and collects the tags "mapa", "cubo" and "basemap" into the caller's
 * runnable before running it. parseOutOfDateRuntime writes the server date into the static
 * runtimeDate, which the callback reads right after a true result, so those two steps must stay
 * together. updateBasemap fetches the server basemap list and matches it to the requested
 * basemaps; a background thread then downloads, unzips and records them while a handler toggles a
 * progress dialog.
 */
package br.evvotec.gisagri.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.UtilsDAO;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.utils.ConnectivityChangeReceiver;
import br.evvotec.gisagri.utils.DownloadManager;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.HandlerMessages.ProgressHandler;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ProgressUtil;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Point;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUpdateCheck {

    /**
     * Holds the server file date from the latest true result of parseOutOfDateRuntime. It is
     * static, so every caller of that method overwrites it, including the per-map loop in
     * UpdateHandler.updateMapa.
     */
    private static Date runtimeDate;

    /**
     * The result arrives only asynchronously, through successExecute. When the device is offline
     * no request is sent and successExecute never runs.
     */
    public static void checkHasUpdate(final Map map, final ParameterRunnable successExecute) {

        // Gives the caller's runnable an empty list up front, so getValores() is non-null before
        // the callback clears and fills it.
        successExecute.setValores(new ArrayList<>());

        ParameterRunnable success = new ParameterRunnable() {
            @Override
            public void run() {

                // The first value is the list of response bodies, in the same order as listaWS
                // below: runtime, cubes, basemaps, then the optional group response.
                List<String> respostas = (List<String>) getValores().get(0);

                String rtResponse = respostas.get(0);
                String cubResponse = respostas.get(1);
                String basResponse = respostas.get(2);
                String basGroupResponse = null;

                //Usuário com unidade de gestão também recebe a resposta do grupo de basemaps
                if (GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0)
                    try {
                        // Index 3 exists only when the group URL was sent. If reading it fails,
                        // basGroupResponse stays null and the basemap check runs without group
                        // filtering.
                        basGroupResponse = respostas.get(3);
                    } catch (Exception e) {
                        ExceptionManager.writeLog("MapUpdateCheck", "checkHasUpdate", e);
                    }


                // Clearing here drops tags left over from an earlier check that reused the same
                // runnable.
                successExecute.getValores().clear();

                // For example, if the map is stale, the cubes are current and one basemap is
                // stale, the values become ["mapa", server date, "basemap"]. The date always comes
                // right after "mapa".
                if (parseOutOfDateRuntime(rtResponse, map)) {
                    successExecute.getValores().add("mapa");
                    successExecute.getValores().add(runtimeDate);
                }
                if (parseOutOfDateCubos(cubResponse, map)) {
                    successExecute.getValores().add("cubo");
                }
                if (parseOutOfDateBasemaps(basResponse, map, basGroupResponse)) {
                    successExecute.getValores().add("basemap");
                }

                // Runs even when nothing is out of date; the caller then gets an empty list.
                successExecute.run();
            }
        };

        // A failed request only logs the exception passed as the first value. successExecute is
        // not run in that case.
        ParameterRunnable fail = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "failCallback JSON");
                ExceptionManager.writeLog("TabFragmentChooseMapas", "checkHasUpdate", (Exception) getValores().get(0));
            }
        };

        //Parâmetros
        String checkRuntime = PreferenceManager.getInstance().getApiPreferences("UrlCheckOutOfDateRuntime") + "?cdMapa=" + map.getCdMapaRuntime();
        String checkCubos = PreferenceManager.getInstance().getApiPreferences("UrlCheckOutOfDateCubosRuntime") + "?cdMapa=" + map.getCdMapaRuntime();
        String checkBasemaps = PreferenceManager.getInstance().getApiPreferences("UrlSyncDownBasemap");
        // The map code is appended straight to the configured URL, with no "?cdMapa=" query name.
        String checkBasGrupo = PreferenceManager.getInstance().getApiPreferences("UrlCheckBasemapsGroup") + map.getCdMapaRuntime();

        String[] listaWS;

        // The user's management unit decides whether a fourth request is sent. The callback
        // repeats the same test before it reads index 3.
        if (GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
            listaWS = new String[]{checkRuntime, checkCubos, checkBasemaps, checkBasGrupo};
        } else {
            listaWS = new String[]{checkRuntime, checkCubos, checkBasemaps};
        }

        if (ConnectivityChangeReceiver.isOnline()) {
            RestConnectionManager.MultipleGETasync(success, fail, listaWS);
        }
    }

    /**
     * Returns true only when the first entry's DATA_CRIACAO_ARQUIVO is strictly later than the
     * map's download date. An empty array returns false, and so does any exception, which is
     * logged.
     */
    public static Boolean parseOutOfDateRuntime(String runtimeResponse, Map selectedMap) {
        try {
            JSONArray mainAr = new JSONArray(runtimeResponse);

            if (mainAr.length() == 0) {
                //Não achou o runtime.
                return false;
            }
            JSONObject mapSync = mainAr.getJSONObject(0);

            // The server timestamp uses a "T" between date and time. It is swapped for a space
            // before parsing, as in every other date read in these files.
            String aux = mapSync.getString("DATA_CRIACAO_ARQUIVO").replace("T", " ");
            Date mapSyncDate = UtilsDAO.parseDBStringToDate(aux);

            // before is strict, so a server date equal to the download date counts as up to date.
            if (selectedMap.getDataDownload().before(mapSyncDate)) {
                runtimeDate = mapSyncDate;
                return true;
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("MapUpdateCheck", "parseOutOfDateRuntime", e);
        }
        return false;
    }

    /**
     * Only the first entry's date is read. Deciding whether the local cubes are older is left to
     * checkCuboIsOutOfDate.
     */
    private static Boolean parseOutOfDateCubos(String jsonArrayString, Map map) {
        try {
            JSONArray dtarray = new JSONArray(jsonArrayString);

            if (dtarray.length() == 0) {
                //Não achou algum cubo necessário pra atualizar o mapa.
                return false;
            }
            JSONObject dtObj = dtarray.getJSONObject(0);

            String aux = dtObj.getString("DATA_CRIACAO_ARQUIVO").replace("T", " ");
            Date cuboSyncDate = UtilsDAO.parseDBStringToDate(aux);

            if (Database.TABLE_GIS_CUBO.checkCuboIsOutOfDate(map, cuboSyncDate)) {
                return true;
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("MapUpdateCheck", "parseOutOfDateCubos", e);
        }
        return false;
    }

    /*
    Verifica se existe na lista um basemap com a data atualizada em relacao a data de criação do arquivo zip
     */
    private static Boolean parseOutOfDateBasemaps(String jsonArrayString, Map mapaRuntime, String groupJson) {

        try {
            // The cast assumes getBasemaps returns an ArrayList; any other List type throws here
            // and the method logs the error and returns false.
            ArrayList<Basemap> basemapsLocal = (ArrayList<Basemap>) mapaRuntime.getBasemaps();

            JSONArray dtarray = new JSONArray(jsonArrayString);

            // A null result means no group filter, so every server basemap is considered.
            List<Integer> cdBasemapsGrupoRuntime = checkGrupoRuntimeBasemaps(groupJson);

            Basemap basemapWebService;
            Basemap basemapLocal;


            // Returns on the first stale match, so later entries are not examined.
            for (int i = 0; i < dtarray.length(); i++) {

                JSONObject ob = dtarray.getJSONObject(i);

                //cria basemap web service
                basemapWebService = new Basemap();
                // Each server entry is rebuilt as a Basemap so it can be compared with the local
                // list through contains, which relies on Basemap's equals.
                basemapWebService.setCdBasemap(ob.getInt("CD_BASEMAP_OFFLINE"));
                basemapWebService.setDataCriacao(UtilsDAO.parseDBStringToDate(ob.getString("DATA_CRIACAO_ARQUIVO").replace("T", " ")));
                basemapWebService.setNome(ob.getString("DCR_NOME"));
                basemapWebService.setUrlZip(ob.getString("DCR_PATH"));
                basemapWebService.setUrX(ob.getDouble("UR_X"));
                basemapWebService.setUrY(ob.getDouble("UR_Y"));
                basemapWebService.setLlX(ob.getDouble("LL_X"));
                basemapWebService.setLlY(ob.getDouble("LL_Y"));

                //Pula basemaps não listadas no grupo do runtime (caso esteja em grupo)
                if (cdBasemapsGrupoRuntime != null && !cdBasemapsGrupoRuntime.contains(basemapWebService.getCdBasemap()))
                    continue;

                if (!Database.TABLE_GIS_REL_RUNTIME_BASEMAP.checkRelExists(mapaRuntime.getCdMapaRuntime(), basemapWebService.getCdBasemap())) {

                    Envelope rtEnv = new Envelope(new Point(mapaRuntime.getLlX(), mapaRuntime.getLlY()), new Point(mapaRuntime.getUrX(), mapaRuntime.getUrY()));
                    Envelope bsEnv = new Envelope(new Point(basemapWebService.getLlX(), basemapWebService.getLlY()), new Point(basemapWebService.getUrX(), basemapWebService.getUrY()));

                }

                // Only basemaps already attached to this map are checked. Server basemaps the map
                // does not have are never reported as updates here.
                if (basemapsLocal.contains(basemapWebService)) {
                    //Pode atualizar! Achou.
                    basemapLocal = basemapsLocal.get(getBasemapPosition(basemapsLocal, basemapWebService.getCdBasemap()));

                    // A local basemap with no unzip path counts as needing an update even when its
                    // date is current.
                    if (Database.TABLE_GIS_BASEMAP_OFFLINE.checkBasemapOutOfDate(basemapWebService) || basemapLocal.getPathUnZip() == null) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or lookup failure stops the scan and reports no basemap update.
            ExceptionManager.writeLog("MapUpdateCheck", "parseOutOfDateBasemaps", e);
        }
        return false;
    }

    /**
     * Returns null when the response is null, empty or unparseable, and otherwise a list of
     * CD_BASEMAP_OFFLINE codes. An empty JSON array gives an empty list, which filters out every
     * basemap.
     */
    private static List<Integer> checkGrupoRuntimeBasemaps(String basGroupResponse) {

        List<Integer> cdBasemapsRuntimeGrupo = null;

        if (basGroupResponse != null && !basGroupResponse.equals("")) {
            try {
                JSONArray mainAr = new JSONArray(basGroupResponse);
                List<Integer> cdBasemaps = new LinkedList<>();

                for (int i = 0; i < mainAr.length(); i++) {
                    cdBasemaps.add(((JSONObject) mainAr.get(i)).getInt("CD_BASEMAP_OFFLINE"));
                }
                // Assigned only after the whole loop succeeds. A bad entry midway leaves null
                // rather than a partial list, which turns filtering off.
                cdBasemapsRuntimeGrupo = cdBasemaps;
            } catch (Exception e) {
                ExceptionManager.writeLog("MapUpdateCheck", "checkGrupoRuntimeBasemaps", e);
            }
        }

        return cdBasemapsRuntimeGrupo;
    }

    /**
     * Linear search returning the index of the first basemap with the given code, or -1 when none
     * matches. For example, codes [7, 12, 3] and id 12 give 1.
     */
    private static int getBasemapPosition(List<Basemap> lista, long id) {
        int i = 0;
        for (Basemap basemap : lista) {
            if (basemap.getCdBasemap() == id) {
                return i;
            }
            i++;
        }
        return -1;
    }


    //Sobrecarga para um único basemap
    public static void updateBasemap(Context context, Basemap bm) throws JSONException {
        // Wraps one basemap in a list so both overloads share the list version.
        List<Basemap> bms = new ArrayList<>();
        bms.add(bm);
        updateBasemap(context, bms);
    }

    /**
     * An empty list does nothing. Otherwise the server list is fetched synchronously on the
     * calling thread, before any dialog is created.
     */
    public static void updateBasemap(Context context, List<Basemap> bms) throws JSONException {
        if (bms.size() > 0) {
            //Resgata dados do webservice
            String url = PreferenceManager.getInstance().getApiPreferences("UrlSyncDownBasemap");
            String jsonArrayString = RestConnectionManager.get(url);

            ProgressDialog progressDialog = ProgressUtil.downloadProgressDialog(context, "", context.getString(R.string.atualizando));
            ProgressDialog indeterminateProgressDialog = ProgressUtil.indeterminateUnzipProgressDialog(context, context.getString(R.string.atualizando), "");
            Handler progHandler = new ProgressHandler(progressDialog);
            // Collects server copies of the requested basemaps. It only decides whether any
            // requested code exists on the server.
            List<Basemap> list = new ArrayList<>();

            //Handler que alterna entre exibir e dismissar o progress dialog
            Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (!indeterminateProgressDialog.isShowing()) {
                        indeterminateProgressDialog.show();
                    } else {
                        indeterminateProgressDialog.dismiss();
                    }
                }
            };


            JSONArray dtarray = new JSONArray(jsonArrayString);
            for (int i = 0; i < dtarray.length(); i++) {
                JSONObject ob = dtarray.getJSONObject(i);

                int cdBasemaps = ob.getInt("CD_BASEMAP_OFFLINE");
                Date dtCriacao = UtilsDAO.parseDBStringToDate(ob.getString("DATA_CRIACAO_ARQUIVO").replace("T", " "));

                // The match is by code. A code that appears twice in bms adds two copies to list.
                for (Basemap bm : bms) {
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

            // If none of the requested codes are on the server, no thread starts and no dialog is
            // shown.
            if (list.size() > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mHandler.sendEmptyMessage(0);

                            // Download URLs come from the caller's basemaps, not from the server
                            // copies in list.
                            String[] downloadPath = new String[bms.size()];

                            for (int i = 0; i < bms.size(); i++) {
                                downloadPath[i] = bms.get(i).getUrlZip();
                            }

                            DownloadManager dManager = new DownloadManager();
                            // get() blocks the worker thread until every download finishes. Index
                            // i of the returned files is treated as belonging to bms.get(i).
                            List<File> downloadedFiles = dManager.setHandler(progHandler).execute(downloadPath).get();

                            for (int i = 0; i < downloadedFiles.size(); i++) {
                                File basemapFile = downloadedFiles.get(i);
                                //Recebe o pacote compactado (extrai o conteudo se necessário)
                                Basemap b = bms.get(i);

                                //Extrair -> localpath
                                String unZipPath = FileManager.unZip(basemapFile.getAbsolutePath());
                                // The extracted path is stored with the basemap.
                                // parseOutOfDateBasemaps treats a null unzip path as needing an
                                // update.
                                b.setPathUnZip(unZipPath);
                                Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(b);
                            }

                            // The second toggle hides the dialog shown at the start.
                            mHandler.sendEmptyMessage(0);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(0);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(0);
                        }

                    }
                }).start();
            }
        }
    }

}
