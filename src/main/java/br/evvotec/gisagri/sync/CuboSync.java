/*
 * Downloads data cubes for one or more maps. It first fetches cube lists, cube–map relations and
 * cube columns from three configured REST endpoints and parses them through BaseSync. It then asks
 * the server for the cube info of the map and stores each entry in TABLE_CUBO_INFO. Next it posts
 * for the list of cubes to fetch, downloads their zip files and unzips them. Control moves through
 * callbacks and AsyncTasks: getCubosForMap or getCubosForMaps, then getListaCubos or
 * getListaCubosMaps, then intersectLocalidade, doIntersect, getCubos2Download and downloadCubos.
 * The instance-wide afterExecute and mHandlerDwlCubos are read at the end of that chain, so set
 * them before starting a sync.
 */
package br.evvotec.gisagri.sync;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.utils.DownloadManager;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.HandlerMessages.HideMessage;
import br.evvotec.gisagri.utils.HandlerMessages.ProgressHandler;
import br.evvotec.gisagri.utils.HandlerMessages.ShowMessage;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Point;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CuboSync{

    /**
     * progressHandler is passed to DownloadManager for download progress.
     * indeterminateProgressHandler gets show and hide loading messages, and getCubosForMap,
     * getCubosForMaps and downloadCubos call it without a null check.
     */
    public CuboSync(ProgressHandler progressHandler, ProgressHandler indeterminateProgressHandler) {
        this.progressHandler = progressHandler;
        this.indeterminateProgressHandler = indeterminateProgressHandler;
    }

    private ProgressHandler progressHandler = null;
    private ProgressHandler indeterminateProgressHandler = null;
    /**
     * This is shared by every sync started on this instance, so calling setAfterExecute again
     * replaces the callback for chains still running. On failure paths its values are set to a
     * one-element list holding "ERROR" before it runs.
     */
    private ParameterRunnable afterExecute = null;
    /**
     * This is optional. cancelDownload sends it the error text as a String in msg.obj; when it is
     * null, errors are only logged.
     */
    private Handler mHandlerDwlCubos;

    /**
     * Returns this for chaining, e.g. new CuboSync(p, i).setAfterExecute(r).getCubosForMap(m).
     */
    public CuboSync setAfterExecute(ParameterRunnable afterExecute) {
        this.afterExecute = afterExecute;
        return this;
    }

    /**
     * The loading message is shown before any network call; downloadCubos or cancelDownload sends
     * the matching hide.
     */
    public void getCubosForMap(Map map){
        Message msg_show_loading = new Message();
        msg_show_loading.obj = new ShowMessage(true);
        this.indeterminateProgressHandler.sendMessage(msg_show_loading);

        getListaCubos(map);
    }

    /**
     * Obtém a lista de cubos, suas relações com mapas e suas colunas e, em seguida,
     * faz a intersecção com a localidade do mapa informado.
     */
    private void getListaCubos(final Map currentMap){
        // In getValores(), element 0 is a list of the three response bodies, in the same order as
        // the URLs passed to MultipleGETasync below.
        ParameterRunnable successCallback = new ParameterRunnable(){
            @Override
            public void run() {
                final ArrayList valores = getValores();
                // Parsing runs in doInBackground, off the UI thread. onPostExecute runs on the UI
                // thread and starts intersectLocalidade, which runs its own AsyncTask.
                new AsyncTask<String, String, String>() {

                    @Override
                    protected void onPreExecute() {
                        Log.d("CBSY", "onPreExecute");
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        Log.d("VIVZ", "successCallback JSON");
                        final List pathJsonCubos = (List) valores.get(0);
                        final String infoCubos = (String) pathJsonCubos.get(0);
                        final String infoRelCubos = (String) pathJsonCubos.get(1);
                        final String infoColunasCubos = (String) pathJsonCubos.get(2);

                        // Each body is skipped when it is null or the literal text "null", so one
                        // empty response does not stop the other two parsers.
                        if(infoCubos != null && !"null".equals(infoCubos)) {
                            BaseSync.parseInfoCubos(infoCubos);
                        }
                        if(infoRelCubos != null && !"null".equals(infoRelCubos)) {
                            BaseSync.parseInfoRelCubosMapa(infoRelCubos);
                        }
                        if(infoColunasCubos != null && !"null".equals(infoColunasCubos)) {
                            BaseSync.parseColunasCubos(infoColunasCubos);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(final String ret) {
                        intersectLocalidade(currentMap);
                    }
                }.execute("");
            }
        };
        // In this callback, element 0 of getValores() is the Exception raised by the request.
        ParameterRunnable failCallback = new ParameterRunnable(){
            @Override
            public void run() {
                Log.d("VIVZ", "failCallback JSON");
                final ArrayList valores = getValores();
                final Exception e = (Exception) valores.get(0);
                // This path logs, hides the loading message shown in getCubosForMap and calls
                // afterExecute with "ERROR".
                ExceptionManager.writeLog(CuboSync.class.getSimpleName(),"getListaCubos",e);
                cancelDownload(e.getMessage());
                if(CuboSync.this.afterExecute != null){
                    final ArrayList erro = new ArrayList();
                    erro.add("ERROR");
                    setValores(erro);
                    CuboSync.this.afterExecute.run();
                }
            }
        };
        // The order of the three preference URLs fixes indexes 0, 1 and 2 read in successCallback.
        RestConnectionManager.MultipleGETasync(successCallback, failCallback,
                PreferenceManager.getInstance().getApiPreferences("UrlSyncListaCubos"),
                PreferenceManager.getInstance().getApiPreferences("UrlSyncRelCubosMapa"),
                PreferenceManager.getInstance().getApiPreferences("UrlDownCuboColumns"));
    }

    /**
     * Works like getCubosForMap for a list of maps, with actionOnFinish set as afterExecute for
     * the last one. The list is changed in place: each processed map is removed, so the caller's
     * list ends up emptied.
     */
    public void getCubosForMaps(List<Map> mapList, ParameterRunnable actionOnFinish){
        Message msg_show_loading = new Message();
        msg_show_loading.obj = new ShowMessage(true);
        this.indeterminateProgressHandler.sendMessage(msg_show_loading);

        getListaCubosMaps(mapList, actionOnFinish);
    }

    private void getListaCubosMaps(final List<Map> maps, final ParameterRunnable actionOnFinish){
        // A null or empty list, or a null first element, ends the recursion without hiding the
        // loading message or running actionOnFinish.
        if(maps == null || maps.size() == 0 || maps.get(0) == null){
            return;
        }
        final Map currentMap = maps.get(0);
        ParameterRunnable successCallback = new ParameterRunnable(){
            @Override
            public void run() {
                final ArrayList valores = getValores();
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        Log.d("VIVZ", "successCallback JSON");
                        final List pathJsonCubos = (List) valores.get(0);
                        final String infoCubos = (String) pathJsonCubos.get(0);
                        final String infoRelCubos = (String) pathJsonCubos.get(1);
                        final String infoColunasCubos = (String) pathJsonCubos.get(2);

                        // Unlike getListaCubos, these bodies go to the parsers without the null
                        // checks.
                        BaseSync.parseInfoCubos(infoCubos);
                        BaseSync.parseInfoRelCubosMapa(infoRelCubos);
                        BaseSync.parseColunasCubos(infoColunasCubos);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(final String ret) {
                        maps.remove(currentMap);
                        // For the last map, actionOnFinish becomes afterExecute before its
                        // download starts, so it runs once, when that download ends. The earlier
                        // maps' downloads queue ahead of it on the same serial executor.
                        if(maps.size() == 0){
                            setAfterExecute(actionOnFinish);
                        }
                        intersectLocalidade(currentMap);
                        // Each level sends a new multiple GET for the same three URLs. With [A,
                        // B], A is removed leaving [B], A is intersected and the call recurses.
                        // Then B is removed leaving [], afterExecute is set, B is intersected, and
                        // the next call returns at the empty-list check.
                        getListaCubosMaps(maps, actionOnFinish);
                    }
                }.execute("");
            }
        };
        ParameterRunnable failCallback = new ParameterRunnable(){
            @Override
            public void run() {
                Log.d("VIVZ", "failCallback JSON");
                final ArrayList valores = getValores();
                final Exception e = (Exception) valores.get(0);
                // The failed map is dropped and the sync goes on with the rest. actionOnFinish is
                // set here when exactly one map remains, before that map's request: with [A, B]
                // and A failing, it is set before B is requested.
                maps.remove(currentMap);
                if(maps.size() == 1){
                    setAfterExecute(actionOnFinish);
                }
                getListaCubosMaps(maps, actionOnFinish);
                // The log is written after the next request has already been started by the
                // recursive call.
                ExceptionManager.writeLog(CuboSync.class.getSimpleName(),"getListaCubos",e);
            }
        };
        RestConnectionManager.MultipleGETasync(successCallback, failCallback,
                PreferenceManager.getInstance().getApiPreferences("UrlSyncListaCubos"),
                PreferenceManager.getInstance().getApiPreferences("UrlSyncRelCubosMapa"),
                PreferenceManager.getInstance().getApiPreferences("UrlDownCuboColumns"));
    }

    /**
     * The GET in intersectLocalidade, and the POST that getCubos2Download makes at the end of the
     * doIntersect recursion, block until they return, so they run on the background thread of this
     * AsyncTask.
     */
    private void intersectLocalidade(final Map map){

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                // The map's runtime code is sent as the query parameter cdMapaRuntimeGerado.
                final String urlService = PreferenceManager.getInstance().getApiPreferences("UrlSyncInfoDownCubos")+"?cdMapaRuntimeGerado="+map.getCdMapaRuntime();
                String infoDownloadCubo;
                try {
                    infoDownloadCubo = RestConnectionManager.GET(urlService);
                    JSONArray jsonArrayInfoCubo = null;
                    // A null or "null" body leaves the array null. doIntersect treats that as
                    // empty and goes straight to getCubos2Download with no entries.
                    if (infoDownloadCubo != null && !"null".equals(infoDownloadCubo)){
                        jsonArrayInfoCubo = new JSONArray(infoDownloadCubo);
                    }
                    doIntersect(jsonArrayInfoCubo, 0, map, new ArrayList<JSONObject>());
                } catch (Exception e){
                    // Only the message of the original exception is kept. cancelDownload hides the
                    // loading message and forwards the text; afterExecute is not called on this
                    // path.
                    ExceptionManager.writeLog(CuboSync.class.getSimpleName(),"intersectLocalidade", new Exception(e.getMessage()));
                    cancelDownload(e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(final String ret) {
                Log.d("IL", "DB");
            }
        }.execute("");
    }

    // Percorre recursivamente as informações dos cubos gravando-as; ao final, busca os cubos para download
    private void doIntersect(JSONArray infoCubos, int i, Map map, ArrayList<JSONObject> cds2LoadCube){
        // This is the base case. For an array of length 3, entries i = 0, 1 and 2 are stored and i
        // = 3 calls getCubos2Download once. Recursion depth equals the array length.
        if(infoCubos == null || infoCubos.length() == 0 || infoCubos.length() == i){
            getCubos2Download(map, cds2LoadCube);
            return;
        }
        try{
            // The path is PathMapaApoio + "data/" + GDBMapaApoio joined with no separator added,
            // so PathMapaApoio must end with one.
            String gdbInterseccao = PreferenceManager.getInstance().getEnvironmentPreference("PathMapaApoio")+"data/"+PreferenceManager.getInstance().getEnvironmentPreference("GDBMapaApoio");
            new Geodatabase(gdbInterseccao);
            // getString, getLong and getInt throw when a key is missing or has the wrong type. The
            // catch then cancels the download and ends the recursion, so later entries are not
            // stored.
            JSONObject cuboCols = infoCubos.getJSONObject(i);
            String cubo = cuboCols.getString("DCR_CAMPO_CUBO");
            String layerName = cuboCols.getString("DCR_LYR_NOME");
            String layerField = cuboCols.getString("DCR_LYR_CAMPO_REL");
            String table = cuboCols.getString("DCR_TBR_NOME");
            String tableField = cuboCols.getString("DCR_TBR_CAMPO_REL");
            String DCR_NOME_FISICO = cuboCols.getString("DCR_NOME_FISICO");
            Long cd_visao = cuboCols.getLong("CD_VISAO");
            Long cd_relatorio = cuboCols.getLong("CD_RELATORIO");
            String dcr_campo = cuboCols.getString("DCR_CAMPO");
            int num_prioridade = cuboCols.getInt("NUM_PRIORIDADE");

            // The stored file name for this report is read back and passed to the upsert, with
            // null replaced by an empty string.
            String nomeArquivo = Database.TABLE_CUBO_INFO.getFileName(cd_relatorio);
            nomeArquivo = nomeArquivo == null ? "" : nomeArquivo;
            Database.TABLE_CUBO_INFO.insertUpdateCuboInfo(cd_relatorio, cubo, dcr_campo, num_prioridade, nomeArquivo);

            // The query is prepared only when the cube, layer name and layer field are all
            // non-empty. A missing key makes getString throw, and the catch below handles it.
            if(cubo != null && !cubo.isEmpty() && layerName != null && !layerName.isEmpty() && layerField != null && !layerField.isEmpty()){
                QueryParameters parameters = new QueryParameters();
                parameters.setGeometry(envelopeForMap(map));
                parameters.setReturnGeometry(true);
                parameters.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
            }

            doIntersect(infoCubos, i+1, map, cds2LoadCube);
        } catch (Exception e){
            ExceptionManager.writeLog(CuboSync.class.getSimpleName(),"doIntersect", new Exception(e.getMessage()));
            cancelDownload(e.getMessage());
        }
    }

    /**
     * Posts an object with "cubos", the array of collected entries, and "cdMapaRuntimeGerado". The
     * response is expected to be an array of objects with CUBO, CD_VISAO, DCR_CAMPO, CD_RELATORIO
     * and NUM_PRIORIDADE.
     */
    private void getCubos2Download(Map map, ArrayList<JSONObject> cds2LoadCube){
        final String urlService = PreferenceManager.getInstance().getApiPreferences("UrlListDownCubos");
        try {
            JSONObject payloadLDC = new JSONObject();
            payloadLDC.accumulate("cubos", new JSONArray(cds2LoadCube));
            payloadLDC.accumulate("cdMapaRuntimeGerado", map.getCdMapaRuntime());

            final ArrayList<String> urlCubos = new ArrayList<String>();
            final ArrayList<Long> cuboCdVisao = new ArrayList<Long>();
            String resp = RestConnectionManager.POST(urlService, payloadLDC);
            // An empty, null or "null" response leaves both lists empty, and downloadCubos then
            // runs afterExecute without downloading anything.
            if(resp != null && !resp.isEmpty() && !"null".equals(resp)){
                JSONArray a = new JSONArray(resp);
                for (int i=0; i < a.length(); i++){
                    JSONObject o = a.getJSONObject(i);
                    final String cubo = o.getString("CUBO");
                    Long cd_visao = o.getLong("CD_VISAO");

                    String DCR_CAMPO = o.getString("DCR_CAMPO");
                    if(DCR_CAMPO != null) {
                        // CD_RELATORIO is read as an int and widened to long for the table. Here
                        // the cube field is stored empty, unlike in doIntersect.
                        int cd_relatorio = o.getInt("CD_RELATORIO");
                        int num_prioridade = o.getInt("NUM_PRIORIDADE");

                        String nomeArquivo = Database.TABLE_CUBO_INFO.getFileName((long) cd_relatorio);
                        nomeArquivo = nomeArquivo == null ? "" : nomeArquivo;
                        Database.TABLE_CUBO_INFO.insertUpdateCuboInfo((long) cd_relatorio, "", DCR_CAMPO, num_prioridade, nomeArquivo);
                    }

                    // Each URL is UrlDownCubos + "/" + CUBO + ".zip", e.g. CUBO "vendas" gives
                    // ".../vendas.zip". Index i in urlCubos matches index i in cuboCdVisao.
                    urlCubos.add(PreferenceManager.getInstance().getApiPreferences("UrlDownCubos")+"/" + cubo + ".zip");
                    cuboCdVisao.add(cd_visao);
                }
            }

            downloadCubos(urlCubos, cuboCdVisao);
        } catch (Exception e) {
            cancelDownload(e.getMessage());
            ExceptionManager.writeLog("DownloadMapArrayAdapter","getCubos2Download", e);
        }
    }

    private void downloadCubos(final ArrayList<String> urlCubos, final ArrayList<Long> cuboCdVisao){
        ParameterRunnable successCallback = new ParameterRunnable(){
            @Override
            public void run() {
                Log.d("VIVZ", "successCallback JSON");

                final ArrayList valores = getValores();
                // DownloadManager puts the downloaded files at element 0. Every zip is unzipped
                // and every CD_VISAO updated before afterExecute runs.
                final List<File> fileZip = (List) valores.get(0);

                for (final File file : fileZip) {
                    FileManager.unZip(file.getAbsolutePath());
                }
                for (final Long cd_visao: cuboCdVisao) {
                    Database.TABLE_GIS_CUBO.updateDataDownload2Now(cd_visao);
                }

                if(CuboSync.this.afterExecute != null){
                    CuboSync.this.afterExecute.run();
                }
            }
        };
        // Failure hands afterExecute the same one-element "ERROR" list as the getListaCubos
        // failure, so the callback can tell the outcome from its values.
        ParameterRunnable failCallback = new ParameterRunnable(){
            @Override
            public void run() {
                if(CuboSync.this.afterExecute != null){
                    final ArrayList valores = new ArrayList();
                    valores.add("ERROR");
                    setValores(valores);
                    CuboSync.this.afterExecute.run();
                }
            }
        };

        // The loading message is hidden before the download starts; from then on DownloadManager
        // reports progress through progressHandler.
        Message msg_show_loading = new Message();
        msg_show_loading.obj = new HideMessage(true);
        this.indeterminateProgressHandler.sendMessage(msg_show_loading);

        // With no URLs, afterExecute runs at once and its values are left as they were.
        if(urlCubos.size() == 0){
            if(this.afterExecute != null){
                this.afterExecute.run();
            }
        } else {
            // Turns the Object[] from toArray into the String[] that execute takes as varargs.
            String[] array = Arrays.copyOf(urlCubos.toArray(), urlCubos.toArray().length, String[].class);
            new DownloadManager().setHandler(this.progressHandler).failCallback(failCallback).successCallback(successCallback).execute(array);
        }
    }

    private Envelope envelopeForMap(Map map) {
        // Built from the map's lower-left (LlX, LlY) and upper-right (UrX, UrY) corners, with no
        // spatial reference given.
        return new Envelope(new Point(map.getLlX(), map.getLlY()), new Point(map.getUrX(),map.getUrY()));
    }

    private void cancelDownload(String message){
        // When indeterminateProgressHandler is null this does nothing, and the error text is not
        // forwarded to mHandlerDwlCubos either.
        if(indeterminateProgressHandler != null){
            Message msg_hide_loading = new Message();
            msg_hide_loading.obj = new HideMessage(true);
            indeterminateProgressHandler.sendMessage(msg_hide_loading);
            if (mHandlerDwlCubos!= null) {
                Message msg = new Message();
                msg.obj = message;
                mHandlerDwlCubos.sendMessage(msg);
            }
        }
    }

    /**
     * Set this before a sync starts; error texts arrive as a String in msg.obj.
     */
    public void setMessageHandler(Handler mHandler) {
        this.mHandlerDwlCubos = mHandler;
    }
}
