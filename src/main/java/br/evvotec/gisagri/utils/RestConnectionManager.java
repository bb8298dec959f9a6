/*
 * Wraps HttpURLConnection to send JSON GET and POST requests to REST services. It also tracks one
 * process-wide connection mode that switches request timeouts, and it gets credentials for ArcGIS
 * Server resources. The blocking methods GET, POST and POSTJSONArray do the network work.
 * AGSGetRequest builds on GET by first trying without authentication, then asking an
 * authentication resource for a Basic key or a token and retrying. The nested AsyncTask classes
 * run these calls off the main thread and pass results or the caught exception to
 * ParameterRunnable callbacks through setValores before run. Every request first goes through
 * checkProxyConnection, which may install JVM-wide authentication credentials.
 */
package br.evvotec.gisagri.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestConnectionManager {
    /**
     * Timeouts are in milliseconds, as setConnectTimeout expects: 300000 is five minutes for GET
     * and POST in SLOW mode, 120000 is two minutes for probes in SLOW mode, and 60000 is one
     * minute for probes otherwise.
     */
    private static final int TIMEOUT_SLOW_CONN = 300000;
    private static final int TIMEOUT_TRY_SLOW_CONN = 120000;
    private static final int TIMEOUT_TRY_CONN = 60000;
    /**
     * Only POSTJSONArray reads these two values, joining them as "user:password" for its Basic
     * Authorization header.
     */
    private static final String USERNAME = "<API_USERNAME>";
    private static final String PASSWORD = "<API_PASSWORD>";

    /** Armazena a velocidade atual/disponível para conexão.
     * Valores: NORMAL, SLOW. */
    private static String connectionMode = "NORMAL";

    /** Atualiza o modo de velocidade para conexão.
     * Utilize valores: NORMAL, SLOW. */
    private static void changeConnectionMode(String slow) {
        connectionMode = slow;
    }

    /**
     * Compares against the literal "SLOW", so any other stored value counts as normal mode.
     */
    public static boolean isSlowConnectionMode() {
        return connectionMode.equals("SLOW");
    }

    /**
     * Needs a non-null Context to reach ConnectivityManager, and a null Context gives false. The
     * offline-mode preference is checked before the network state, so the app reports no
     * connection whenever that preference is set, even when a network is up.
     */
    private static boolean isConnected(Context context) {
        if(context != null){
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return  !PreferenceManager.isOfflineMode() && networkInfo != null && networkInfo.isConnected();
        }
        else{
            return false;
        }
    }

    /**
     * Public entry point with the same result as isConnected.
     */
    public static boolean isOnline(Context context){
        return isConnected(context);
    }

    /**
     * Device connectivity is checked first, so isServerConnected, which can change connectionMode,
     * runs only when a network is available.
     */
    public static boolean isConnectedIntranet(Context context) {
        return isConnected(context) && isServerConnected();
    }

    /**
     * Sets the shared connectionMode as a side effect, and GET, POST and POSTJSONArray read that
     * value later to choose their timeouts. It returns true when the block completes and false
     * after logging any exception.
     */
    private static boolean isServerConnected() {
        boolean result = false;
        try {
            Integer timeout = TIMEOUT_TRY_CONN;

            if (connectionMode.equals("SLOW")) {
                timeout = TIMEOUT_TRY_SLOW_CONN;
            }
            long timeStart = System.currentTimeMillis(); //in milliseconds
            long timeEnd = System.currentTimeMillis(); //in milliseconds
            double finalTime = ((double)(timeEnd - timeStart))/1000.00;
            // The threshold is in seconds: an elapsed time of 45000 ms becomes 45.0 and selects
            // SLOW, while 12000 ms becomes 12.0 and selects NORMAL.
            if(finalTime > 30){
                changeConnectionMode("SLOW");
            }
            else
            {
                changeConnectionMode("NORMAL");
            }
            result = true;
        } catch (Exception e) {
            ExceptionManager.writeLog("RestConnectionManager", "isServerConnected", e);
        }

        return result;
    }

    /**
     * Unlike the rest of the class this method is not static, so it needs an instance. It only
     * opens the connection and sends no request, so true means the host accepted a connection
     * within the timeout for the current mode.
     */
    public boolean tryConnection(String urlString){
        boolean result = false;
        try {

            Integer timeout = TIMEOUT_TRY_CONN;

            if (connectionMode.equals("SLOW")) {
                timeout = TIMEOUT_TRY_SLOW_CONN;
            }

            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(timeout);
            // connect() throws when the host cannot be reached or the timeout passes, which sends
            // control to the catch and leaves result false.
            connection.connect();
            result = true;
        } catch (Exception e) {
            ExceptionManager.writeLog("RestConnectionManager", "tryConnection", e);
        }

        return result;
    }

    /**
     * NORMAL mode passes a null timeout, so the platform default connect timeout applies. SLOW
     * mode passes five minutes. No Authorization header is sent.
     */
    public static String GET(String url) throws Exception {
        if (connectionMode.equals("SLOW")) {
            return GET(url, TIMEOUT_SLOW_CONN, null);
        } else {
            return GET(url, null, null);
        }
    }

    /**
     * Returns the response body as one string, with line breaks removed by
     * convertInputStreamToString, or "" if there is no stream. The connection is always
     * disconnected in finally.
     */
    public static String GET(String url, Integer timeout, String authorization) throws Exception{
        InputStream inputStream;
        String result = "";
        HttpURLConnection urlConnection = null;

        try {

            // Runs before the connection is opened, so any proxy credentials are registered before
            // the request can be challenged.
            checkProxyConnection();

            /* forming th java.net.URL object */
            URL getUrl = new URL(url);
            urlConnection = (HttpURLConnection) getUrl.openConnection();

            // A null timeout leaves the connection's default in place, which is how the
            // one-argument GET expresses normal mode.
            if(timeout != null) {
                urlConnection.setConnectTimeout(timeout);
            }

            /* optional request header */
            urlConnection.setRequestProperty("Accept", "application/json");

            /* optional request header */
            urlConnection.setRequestProperty("Content-type", "application/json");

            /* optional authorization request header */
            if (authorization != null) {
                // The value is sent as given after "Basic ", so callers must pass an already
                // Base64-encoded key, as AGSGetRequest does with the key from the authentication
                // resource.
                urlConnection.setRequestProperty("Authorization", "Basic " + authorization);
            }

            /* for Get request */
            urlConnection.setUseCaches(false);

            urlConnection.setDoInput(true);

            // This call opens the connection and sends the request. HttpURLConnection throws here
            // for 4xx and 5xx responses, which is why the status is inspected in the catch block.
            inputStream = urlConnection.getInputStream();

            if(inputStream != null) {
                result = convertInputStreamToString(inputStream);
            }

        } catch (Exception e) {
            // A 401 is turned into an exception whose message is exactly "401". AGSGetRequest
            // matches that message to decide to fetch credentials and retry. Every other failure
            // is rethrown unchanged.
            if (urlConnection != null && urlConnection.getResponseCode() == 401) {
                // For editable feature-service metadata requests the URL is logged with any token
                // value replaced, so "a?token=xyz&f=pjson" is logged as "a?token=***&f=pjson".
                if (url.contains("FeatureServer?f=pjson")) {
                    ExceptionManager.writeLog("RestConnectionManager", "GET EDITAVEL: " + url.replaceAll("token=[^&]*", "token=***"), e);
                }
                throw new Exception("401");
            }
            throw e;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return result;
    }

    /**
     * Same mode-based timeout choice as the one-argument GET, and no authentication header is
     * added.
     */
    public static String POST(String url,  JSONObject post) throws Exception
    {
        if (connectionMode.equals("SLOW")) {
            return POST(url, post, TIMEOUT_SLOW_CONN);
        } else {
            return POST(url, post, null);
        }
    }

    /**
     * The connection is never disconnected here and all exceptions propagate to the caller. A null
     * post sends a POST without a body, which is how AGSGetRequest calls the authentication
     * resource.
     */
    public static String POST(String url,  JSONObject post, Integer timeout) throws Exception
    {
        checkProxyConnection();

        // 1. create HttpURLConnection
        URL getUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) getUrl.openConnection();

        if(timeout != null) {
            conn.setConnectTimeout(timeout);
        }

        // The method and headers must be set before getOutputStream or getInputStream opens the
        // connection, because HttpURLConnection rejects them after that.
        conn.setRequestMethod("POST");
        /* optional request header */
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-type", "application/json");

        conn.setUseCaches(false);

        conn.setDoInput(true);

        conn.setDoOutput(true);

        // The JSON text is written as UTF-8 and the writer is closed, which finishes the request
        // body before the response is read.
        if (post != null) {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            writer.write(post.toString());
            writer.flush();
            writer.close();
        }

        // As in GET, HTTP error statuses make this throw instead of returning a stream, so callers
        // see failures only as exceptions.
        InputStream inputStream = conn.getInputStream();

        if(inputStream != null) {
            return convertInputStreamToString(inputStream);
        } else {
            return "";
        }
    }

    /**
     * Chooses the timeout by connection mode and delegates. This variant sends an array body and
     * fixed Basic credentials.
     */
    public static String POSTJSONArray(String url, JSONObject[] post) throws Exception
    {
        if (connectionMode.equals("SLOW")) {
            return POSTJSONArray(url, post, TIMEOUT_SLOW_CONN);
        } else {
            return POSTJSONArray(url, post, null);
        }
    }

    public static String POSTJSONArray(String url,  JSONObject[] post, Integer timeout) throws Exception
    {
        checkProxyConnection();

        // 1. create HttpURLConnection
        URL getUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) getUrl.openConnection();

        if(timeout != null) {
            conn.setConnectTimeout(timeout);
        }

        // Base64.NO_WRAP keeps the encoded credentials on one line, since a line break inside the
        // header value would split the header.
        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((USERNAME + ":" + PASSWORD).getBytes(),Base64.NO_WRAP));

        conn.setRequestMethod("POST");
        /* optional request header */
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-type", "application/json");

        conn.setUseCaches(false);

        conn.setDoInput(true);

        conn.setDoOutput(true);

        if (post != null) {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            // The JSONObject array is wrapped as a JSONArray, so two objects are sent as
            // "[{...},{...}]" rather than as separate documents.
            writer.write(new JSONArray(post).toString());
            writer.flush();
            writer.close();
        }

        InputStream inputStream = conn.getInputStream();

        if(inputStream != null) {
            return convertInputStreamToString(inputStream);
        } else {
            return "";
        }
    }

    /**
     * Starts the task at once. The background step lets AGSGetRequest store the parsed reply in
     * the callback. onPostExecute then runs the callback on the main thread even when the request
     * failed, in which case no values were set by this call.
     */
    public static AsyncTask<Void, Integer, String> ArcGISServerGetRequestAsync(final String url, final ParameterRunnable callback) {
        return new AsyncTask<Void, Integer, String>(){
            protected String doInBackground(Void... inputs) {
                try{

                    // The response string is discarded here, so the only way results reach the
                    // caller is the callback's stored values.
                    AGSGetRequest(url, callback, true);

                }catch(Exception e){
                    ExceptionManager.writeLog("RestConnectionManager", "ArcGISServerGetRequestAsync -> doInBackground", e);
                }
                return null;
            }

            protected void onPostExecute(String response){
                super.onPostExecute(response);
                if(callback != null){
                    callback.run();
                }
            }
        }.execute((Void) null);
    }

    /**
     * Returns a task that has not been started, so the caller must execute it. Any failure is
     * logged and becomes a null result.
     */
    public static AsyncTask<Void, Integer, String> ArcGISServerGetRequest(final String url) {
        return new AsyncTask<Void, Integer, String>(){
            protected String doInBackground(Void... inputs) {
                String response = null;
                try{
                    response = AGSGetRequest(url, null, true);
                }catch(Exception e){
                    ExceptionManager.writeLog("RestConnectionManager", "ArcGISServerGetRequest -> doInBackground", e);
                }
                return response;
            }
        };
    }

    /**
     * Tries the URL without credentials and returns the body if the JSON has no "error" member.
     * Only a token-required error code or an HTTP 401 leads on to authentication, and only when
     * shouldSigInToRetry is true; otherwise the method returns null.
     */
    public static String AGSGetRequest(String url, ParameterRunnable callback, boolean shouldSigInToRetry) throws Exception{
        String basicAuthEncoded = null;
        String token = null;
        //try first without authentication
        try {

            // Calling GET with explicit nulls skips the SLOW-mode timeout and uses the connection
            // default.
            String resp = RestConnectionManager.GET(url, null, null);
            JSONObject json = new JSONObject(resp);
            if (!json.has("error")) {
                return resp;
            }
            // An exception thrown here is caught by the handler below and rethrown, because its
            // message is the server's text rather than "401".
            if (json.getJSONObject("error").getInt("code") != Constants.ARCGIS_SERVER.TOKEN_REQUIRED_CODE) {
                throw new Exception(json.getJSONObject("error").getString("message"));
            }
        } catch (Exception e) {
            if (!e.getMessage().equals("401")) {
                throw e;
            }
        }

        // With retry disabled, an authentication-required response returns null instead of
        // throwing, so callers must expect null.
        if (!shouldSigInToRetry) {
            return null;
        }

        //get the resource url for the authentication
        String authResource = PreferenceManager.getInstance().getApiPreferences("UrlAGSAuthentication");

        String postResponse = null;
        try {
            // The authentication resource URL comes from API preferences. Failures are logged and
            // leave postResponse null, which becomes the exception below.
            postResponse = RestConnectionManager.POST(authResource, null);
        } catch (Exception e) {
            ExceptionManager.writeLog("RestConnectionManager", "AGSGetRequest", e);
        }
        if (postResponse == null) {
            throw new Exception("AGS auth resource: no authentication credentials found");
        }

        JSONObject json;
        try {
            json = new JSONObject(postResponse);
            // The reply must contain "success": true and a non-null "obj", for example
            // {"success":true,"obj":{"mode":"TOKEN","credential":{"token":"..."}}}. Missing or
            // false members are reported as invalid credentials.
            if (!json.getBoolean("success") || json.isNull("obj")) {
                throw new Exception("'obj' not found");
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("RestConnectionManager", "AGSGetRequest", e);
            throw new Exception("AGS auth resource: invalid authentication credentials");
        }

        // BASIC puts credential.key into the Authorization header. TOKEN appends credential.token
        // to the URL. Any other mode falls through and repeats the GET with no credentials.
        switch (json.getJSONObject("obj").getString("mode")) {
            case "BASIC":
                basicAuthEncoded = json.getJSONObject("obj").getJSONObject("credential").getString("key");
                if (basicAuthEncoded == null) {
                    throw new Exception("ArcGIS Server: invalid key");
                }
                break;
            case "TOKEN":
                token = json.getJSONObject("obj").getJSONObject("credential").getString("token");
                if (token == null) {
                    throw new Exception("ArcGIS Server: invalid token");
                }

                if (url.contains("?")) {
                    url = url + "&token=" + token;
                } else {
                    url = url + "?token=" + token;
                }
                break;
        }

        // This authenticated retry is not repeated. A second 401 here reaches the caller as an
        // Exception("401").
        String resp = RestConnectionManager.GET(url, null, basicAuthEncoded);
        // The callback receives a one-element list holding the parsed JSONObject. A body that is
        // not JSON throws here, after the request succeeded.
        if (callback != null) {
            JSONObject reply = new JSONObject(resp);
            ArrayList<Object> values = new ArrayList<>();
            values.add(reply);
            callback.setValores(values);
        }

        return resp;
    }

    /**
     * Registra as credenciais do proxy configurado, quando houver endereço e porta.
     */
    private static void checkProxyConnection() {
        // Both address and port must be non-empty before anything is registered. This method only
        // supplies credentials and does not route connections through the proxy.
        String address = PreferenceManager.getInstance().getGeneralPreferences("PROXY_ADDRESS");
        String port = PreferenceManager.getInstance().getGeneralPreferences("PROXY_PORT");

        if (address != null && !address.isEmpty() && port != null && !port.isEmpty()) {
            final String proxyUser = PreferenceManager.getInstance().getGeneralPreferences("PROXY_USER");
            final String proxyPass = PreferenceManager.getInstance().getGeneralPreferences("PROXY_PASSWORD");

            // Authenticator.setDefault is JVM-wide, so every URL connection in the process answers
            // authentication challenges with these credentials. It is replaced on each request
            // while a proxy is configured.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxyUser, proxyPass.toCharArray());
                }
            });
        }
    }

    /**
     * Transforma o resultado em inputStream para uma String
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        // Reads with the platform default charset and drops line terminators, so a body of "a\nb"
        // becomes "ab". This is harmless for JSON, where line breaks between tokens are not
        // significant.
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        // Joining Strings in the loop copies the accumulated text on every line, so the cost grows
        // with the number of lines in large responses.
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    /**
     * Função para execução de um HttpGet utilizando a classe interna
     * GetHttpAsyncTask.
     * @param successCallback runnable de sucesso
     * @param failCallback runnable de falha
     * @param url url para consulta
     */
    public static void GETasync(String url, ParameterRunnable successCallback, ParameterRunnable failCallback) {
        // Returns at once. The GET runs in the background, and with the connection-mode timeout
        // the callbacks run later on the main thread.
        new GetHttpAsyncTask(successCallback, failCallback).execute(url);
    }

    /**
     * Função para execução de um HttpGet para obtenção do JSON
     * dependendo da URL.
     */
    public static String get(String url){

        // execute().get() blocks the calling thread until the background GET finishes. A failed
        // GET makes the task return "[]", while interruption or execution errors return null here.
        try {
            GetHttpAsyncTask http = new GetHttpAsyncTask(null, null);
            // The task passes null callbacks, so its onPostExecute does nothing and the value only
            // reaches the caller through get().
            return http.execute(url).get();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Função para execução de um HttpPost do POST utilizando a classe interna
     * PostHttpAsyncTask.
     * @param successCallback runnable de sucesso
     * @param failCallback runnable de falha
     * @param postParams parametros para o post
     * @param urls array de urls dos posts
     */
    public static void POSTasync(final ParameterRunnable successCallback,
                                 final ParameterRunnable failCallback,
                                 final JSONObject postParams,
                                 String... urls)
    {
        // Only the first URL is used by PostHttpAsyncTask. Both callbacks are dereferenced without
        // a null check, so callers must pass both.
        new PostHttpAsyncTask(successCallback, failCallback, postParams).execute(urls);
    }

    /**
     * Função para execução de um HttpGet do multiplas URLs utilizando a classe interna
     * MultipleGetHttpAsyncTask.
     * @param successCallback runnable de sucesso
     * @param failCallback runnable de falha
     * @param urls array de urls das consultas
     */
    public static void MultipleGETasync(final ParameterRunnable successCallback,
                                        final ParameterRunnable failCallback,
                                        String... urls)
    {
        // The URLs are fetched one after another in the given order, and the first failure stops
        // the rest.
        new MultipleGetHttpAsyncTask(successCallback, failCallback).execute(urls);
    }

    /**
     * Função para execução de um HttpGet do multiplas URLs utilizando a classe interna
     * MultipleGetHttpAsyncTask.
     * @param urls array de urls das consultas
     */
     public static List<String> MultipleGet(final ParameterRunnable successCallback,
                                            final ParameterRunnable failCallback,
                                            String... urls)
    {
        // Blocks like get(String), but the callbacks still run on the main thread after
        // completion. null is returned if waiting fails.
        try {
            MultipleGetHttpAsyncTask http = new MultipleGetHttpAsyncTask(successCallback, failCallback);
            return http.execute(urls).get();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Função para execução de um HttpGet do multiplas URLs utilizando a classe interna
     * MultipleGetHttpAsyncTask.
     * @param urls array de urls das consultas
     */
    public static List<String> MultipleGet(String... urls) {
        // Blocking variant with no callbacks. A failure partway through returns the responses
        // gathered before it rather than null.
        try {
            MultipleGetHttpAsyncTask http = new MultipleGetHttpAsyncTask(null, null);
            return http.execute(urls).get();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Função para execução de um HttpPost de multiplas URLs utilizando a classe interna
     * MultiplePostHttpAsyncTask.
     * @param successCallback runnable de sucesso
     * @param failCallback runnable de falha
     * @param lPostParams parametros para os posts
     * @param urls array de urls dos posts
     */
    public static void MultiplePOSTasync(final ParameterRunnable successCallback,
                                         final ParameterRunnable failCallback,
                                         final List<JSONObject> lPostParams,
                                         String... urls)
    {
        // Each URL is paired by index with lPostParams, and both callbacks must be non-null
        // because neither is checked.
        new MultiplePostHttpAsyncTask(successCallback, failCallback, lPostParams).execute(urls);
    }

    /* ---------- CLASSES FILHAS PARA AS REQUISIÇÕES E TRATAMENTO NO RETORNO OBTIDO --------*/

    /**
     * Classe assincrona para tazer a resposta múltipla de um POST
     * a baseado no array com as possíveis URLs repassadas.
     */
    private static class MultiplePostHttpAsyncTask extends AsyncTask<String, Void, List<String>> {
        ParameterRunnable successCallback;
        ParameterRunnable failCallback;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes fields set in the
         * background step visible to the main-thread step, so no extra synchronization is used.
         */
        Boolean hasError = false;
        List<JSONObject> lPostParams;

        public MultiplePostHttpAsyncTask(ParameterRunnable successCallback,
                                         ParameterRunnable failCallback,
                                         List<JSONObject> lPostParams)
        {
            this.successCallback = successCallback;
            this.failCallback = failCallback;
            this.lPostParams = lPostParams;
        }

        /**
         * Posts sequentially, and the first failure abandons the remaining URLs. The exception is
         * stored in failCallback for onPostExecute to run.
         */
        protected List<String> doInBackground(String... urls)
        {
            List<String> result = new ArrayList<String>();

            try {
                for (int x = 0; x < urls.length; x++) {
                    // A parameter list shorter than the URL array sends bodiless POSTs for the
                    // extra URLs. With three URLs and two objects, the third POST has no body. A
                    // null list throws here and goes down the failure path.
                    JSONObject postP = lPostParams.size() > x ? lPostParams.get(x) : null;
                    result.add(POST(urls[x], postP));
                }
                hasError = false;
            } catch (Exception e) {
                ExceptionManager.writeLog("RestConnectionManager", "MultiplePostHttpAsyncTask", e);
                ArrayList<Object> values = new ArrayList<>();
                values.add(e);
                failCallback.setValores(values);

                hasError = true;
            }

            return result;
        }

        /**
         * Success passes two values: the full parameter list first and the list of response
         * strings second, in URL order.
         */
        protected void onPostExecute(List<String> result) {

            if (hasError) {
                failCallback.run();
            } else {
                ArrayList<Object> values = new ArrayList<>();
                values.add(lPostParams);
                values.add(result);
                successCallback.setValores(values);
                successCallback.run();
            }

        }
    }

    /**
     * Classe assincrona para tazer a resposta múltipla de um GET
     * a baseado no array com as possíveis URLs repassadas.
     */
    private static class MultipleGetHttpAsyncTask extends AsyncTask<String, Void, List<String>> {
        ParameterRunnable successCallback;
        ParameterRunnable failCallback;
        Boolean hasError = false;

        public MultipleGetHttpAsyncTask(ParameterRunnable successCallback, ParameterRunnable failCallback) {
            this.successCallback = successCallback;
            this.failCallback = failCallback;
        }

        /**
         * Runs the mode-dependent GET for each URL, in order.
         */
        protected List<String> doInBackground(String... urls) {
            List<String> result = new ArrayList<String>();

            try {
                for (String url : urls) {
                    // Only spaces are encoded, so "a b" becomes "a%20b". Other characters that
                    // need escaping are passed through unchanged.
                    url = url.replace(" ", "%20");
                    result.add(GET(url));
                }
                hasError = false;
            } catch (Exception e) {
                ExceptionManager.writeLog("RestConnectionManager", "MultipleGetHttpAsyncTask", e);
                ArrayList<Object> values = new ArrayList<>();
                values.add(e);
                if(failCallback != null) {
                    failCallback.setValores(values);
                }

                hasError = true;
            }

            return result;
        }

        protected void onPostExecute(List<String> result) {

            // With no fail callback, an error falls to the else branch, and the success callback,
            // if any, receives the responses collected before the failure.
            if (failCallback != null && hasError) {
                failCallback.run();
            } else {
                ArrayList<Object> values = new ArrayList<>();
                values.add(result);
                if(successCallback != null) {
                    successCallback.setValores(values);
                    successCallback.run();
                }
            }
        }
    }



    /**
     * Classe assincrona para tazer a resposta de um POST
     * a baseado no array com as possíveis URLs repassadas.
     */
    private static class PostHttpAsyncTask extends AsyncTask<String, Void, List<String>> {
        ParameterRunnable successCallback;
        ParameterRunnable failCallback;
        JSONObject postParams;
        Boolean hasError = false;

        public PostHttpAsyncTask(ParameterRunnable successCallback, ParameterRunnable failCallback, JSONObject postParams) {
            this.successCallback = successCallback;
            this.failCallback = failCallback;
            this.postParams = postParams;
        }

        /**
         * Only urls[0] is requested. An empty array throws ArrayIndexOutOfBoundsException, which
         * goes down the same failure path.
         */
        protected List<String> doInBackground(String... urls) {
            List<String> result = new ArrayList<String>();

            try {
                result.add(POST(urls[0], postParams));
                hasError = false;
            } catch (Exception e) {
                ExceptionManager.writeLog("RestConnectionManager", "PostHttpAsyncTask", e);
                ArrayList<Object> values = new ArrayList<>();
                values.add(e);
                failCallback.setValores(values);

                hasError = true;
            }

            return result;
        }

        /**
         * On success the callback gets the posted JSONObject first and a one-element list holding
         * the response second.
         */
        protected void onPostExecute(List<String> result) {

            if (hasError) {
                failCallback.run();
            } else{
                ArrayList<Object> values = new ArrayList<>();
                values.add(postParams);
                values.add(result);
                successCallback.setValores(values);
                successCallback.run();
            }
        }
    }

    /**
     * Classe assincrona para tazer a resposta de um GET
     * a baseado na URL repassada.
     */
    private static class GetHttpAsyncTask extends AsyncTask<String, Void, String> {
        ParameterRunnable successCallback;
        ParameterRunnable failCallback;
        Boolean hasError = false;

        public GetHttpAsyncTask(ParameterRunnable successCallback, ParameterRunnable failCallback) {
            this.successCallback = successCallback;
            this.failCallback = failCallback;
        }

        /**
         * On failure the result is "[]" rather than null, so blocking callers such as get(String)
         * see an empty JSON array.
         */
        protected String doInBackground(String... urls) {
            String result = "";
            try {
                result = GET(urls[0]);
                hasError = false;
            } catch (Exception e) {
                ExceptionManager.writeLog("RestConnectionManager", "GetHttpAsyncTask", e);

                hasError = true;

                ArrayList<Object> values = new ArrayList<>();
                values.add(e);
                if(failCallback != null) {
                    failCallback.setValores(values);
                }

                result = "[]";
            }

            return result;
        }

        /**
         * As in the multiple-GET task, when no fail callback is given, the success callback
         * receives the "[]" fallback after an error.
         */
        protected void onPostExecute(String result) {
            if (failCallback != null && hasError) {
                failCallback.run();
            } else {
                ArrayList<Object> values = new ArrayList<>();
                values.add(result);
                if (successCallback != null) {
                    successCallback.setValores(values);
                    successCallback.run();
                }
            }
        }
    }

    /**
     * Classe para configurar o contexto SSL padrão, com a validação de certificados
     * e de hostname da plataforma
     */
    public static class NukeSSLCerts {
        protected static final String TAG = "NukeSSLCerts";
        /**
         * Sets the process-wide default socket factory for HttpsURLConnection. Any exception is
         * ignored, which leaves the previous default in place.
         */
        public static void nuke() {
            try {
                SSLContext sc = SSLContext.getInstance("SSL");
                // Null key managers and trust managers make the context use the platform defaults,
                // so certificate checks follow the system trust store.
                sc.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {}
        }
    }
}
