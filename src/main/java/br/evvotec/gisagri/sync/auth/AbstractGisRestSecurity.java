/*
 * Authenticates calls to a REST backend by keeping a token, a refresh token and a sync time in
 * user preferences and reusing them across requests. Subclasses build HttpRequestParams and pass
 * them to beginRequestAuth, which runs each one through requestAuth in array order. requestAuth
 * logs in with the saved credentials (or by e-mail when isLoginAD is set) when no token is stored,
 * renews an expired token, attaches the Token header, sends the request and reports through the
 * success, fail or invalid-credentials listener. Every response is read as JSON with ResultCode
 * and Result fields, and transport errors are turned into the same shape.
 */
package br.evvotec.gisagri.sync.auth;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.SplashScreenActivity;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.HttpRequest;
import br.evvotec.gisagri.utils.HttpRequestParams;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResultCode;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractGisRestSecurity {

    private final String TAG = "AbstractGisRestSecurity";
    private SuccessListener onSuccessListener;
    private FailListener onFailListener;
    private InvalidCredentialsListener onInvalidCredentialsListener;
    /**
     * Last raw response of the flow, including login and refresh replies; after loginRequestAuth
     * it holds the login reply that getResponse returns.
     */
    private String response;
    /**
     * Position of the current request in the beginRequestAuth batch, passed to every listener; it
     * stays -1 in login flows.
     */
    private int paramArrayIndex;
    /**
     * True while requestAuth is retrying after a JSONException, so that a second JSON error
     * reports failure instead of retrying again.
     */
    private boolean retryingAfterJsonError;
    /**
     * Shared store for login, password, email, Token, RefreshToken and SyncTime, read and written
     * throughout the flow.
     */
    PreferenceManager preferenceManager = PreferenceManager.getInstance();
    private static final String LOGIN = "login";
    private static final String RESULT = "Result";

    public AbstractGisRestSecurity() {
        paramArrayIndex = -1;
    }

    public SuccessListener getOnSuccessListener() {
        return onSuccessListener;
    }

    public void setOnSuccessListener(SuccessListener onSuccessListener) {
        this.onSuccessListener = onSuccessListener;
    }

    public FailListener getOnFailListener() {
        return onFailListener;
    }

    public void setOnFailListener(FailListener onFailListener) {
        this.onFailListener = onFailListener;
    }

    public InvalidCredentialsListener getOnInvalidCredentialsListener() {
        return onInvalidCredentialsListener;
    }

    public void setOnInvalidCredentialsListener(InvalidCredentialsListener onInvalidCredentialsListener) {
        this.onInvalidCredentialsListener = onInvalidCredentialsListener;
    }

    public int getParamArrayIndex() {
        return paramArrayIndex;
    }

    protected void setParamArrayIndex(int paramArrayIndex) {
        this.paramArrayIndex = paramArrayIndex;
    }

    /**
     * Runs the request on the calling thread. An IOException becomes a JSON string with ResultCode
     * -1 and the exception text as Result, so callers can parse transport failures like server
     * replies.
     */
    protected String beginRequestSync(HttpRequestParams httpRequestParams) {
        try {
            HttpRequest httpRequest = new HttpRequest();
            return httpRequest.httpRequest(httpRequestParams);
        } catch (IOException e) {
            e.printStackTrace();
            return formatExceptionResponse(e);
        }
    }

    /**
     * Posts login and password as a JSON body to the UrlLoginAuth API preference and returns the
     * raw reply.
     */
    private String loginAuth(String login, String password) throws JSONException {
        JSONObject json = new JSONObject();
        json.accumulate("login", login);
        json.accumulate("password", password);

        return beginRequestSync(new HttpRequestParams()
                .setMethod("POST")
                .setUri(PreferenceManager.getInstance().getApiPreferences("UrlLoginAuth"))
                .setBody("" + json));
    }

    /**
     * When the reply parses and contains Result.login, that login is stored; parse errors are only
     * printed, and the raw reply is returned either way.
     */
    private String loginAuthByEmail(String email) throws JSONException {
        JSONObject json = new JSONObject();
        json.accumulate("email", email);

        String url = "https://sso.example/gisrest_2/api/Auth/LoginADFS";

        String resposta = beginRequestSync(new HttpRequestParams()
                .setMethod("POST")
                .setUri(url)
                .setBody("" + json));

        if (resposta != null) {
            try {
                JSONObject jsonResposta = new JSONObject(resposta);
                JSONObject resultResposta = new JSONObject(jsonResposta.get(RESULT).toString());

                String login = resultResposta.get(LOGIN).toString();
                preferenceManager.setUserPreferences(LOGIN, login);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resposta;
    }

    /**
     * Measures the token lifetime as exp minus iat and compares it with the time since SyncTime,
     * not with the clock. Example: iat 1000 s and exp 4600 s give 3,600,000 ms; with SyncTime at
     * 10:00:00 and now 11:00:01, elapsed 3,601,000 exceeds it, so the token is expired. An
     * unreadable token (exp 0) or an empty SyncTime also counts as expired.
     */
    private boolean isTokenExpired(String token) {
        long nowTime = System.currentTimeMillis();
        long syncTime = Long.parseLong(preferenceManager.getUserPreferences("SyncTime").equals("") ? "0" : preferenceManager.getUserPreferences("SyncTime"));

        long iatTime = getTokenIatMillis(token);
        long expTime = getTokenExpMillis(token);

        return (expTime == 0 || syncTime == 0 || (nowTime - syncTime) > (expTime - iatTime));
    }

    /**
     * paramArrayIndex is updated before each request so callbacks can tell requests apart. A
     * failure only ends its own request, but an InvalidCredentialsException abandons the rest of
     * the batch.
     */
    protected void beginRequestAuth(HttpRequestParams... httpRequestParams) {
        try {
            for (int i = 0; i < httpRequestParams.length; i++) {
                paramArrayIndex = i;
                requestAuth(httpRequestParams[i]);
            }
        } catch (InvalidCredentialsException e) {
            // Invalid credentials stop the remaining requests
        }
    }

    /**
     * Null params make requestAuth clear the stored tokens, so a fresh login is always made and
     * its Result is reported as success.
     */
    protected void loginRequestAuth() {
        try {
            requestAuth(null);
        } catch (InvalidCredentialsException e) {
            // Already reported to the invalid credentials listener
        }
    }

    /**
     * Works in stages: check credentials, prepare headers or clear tokens, get or renew a token,
     * then send. The renewal paths call requestAuth again with the same params. Clearing the
     * tokens sends that next pass into a fresh login.
     */
    private void requestAuth(HttpRequestParams httpRequestParams) throws InvalidCredentialsException {
        try {
            String login = preferenceManager.getUserPreferences("login");
            String password = preferenceManager.getUserPreferences("password");
            String email = preferenceManager.getUserPreferences("email");

            // Without AD login both login and password must be stored; with AD login only the
            // email is used, so empty values are accepted.
            if (("".equals(login) || "".equals(password)) && !preferenceManager.isLoginAD()){
                Log.d(TAG, "Credenciais não salvas, redirecionar para tela de login");
                // The exception is thrown only when a listener exists; without one this request
                // returns quietly and the batch goes on.
                if (onInvalidCredentialsListener != null) {
                    onInvalidCredentialsListener.onInvalidCredentials(GISagriApplication.getAppContext().getString(R.string.lgn_msg_lgn_inv), paramArrayIndex);
                    throw new InvalidCredentialsException();
                } else {
                    return;
                }
            } else if (httpRequestParams == null) {
                Log.d(TAG, "Parâmetros não informados, tratar como requisição de login (sem tokens). " +
                        "Tentativa de remover os tokens antigos");
                // The login path must start with no tokens so that the empty-token branch below is
                // always taken.
                clearTokens();
            } else {
                // The Token header is set again just before sending, after any renewal, so this
                // value may be replaced.
                if (httpRequestParams.getHeaders() == null) {
                    Log.d(TAG, "Headers do parâmetro não informados, criando novo objeto para o header");
                    httpRequestParams.setHeaders(new HashMap<>());
                }
                Log.d(TAG, "Adicionando token ao header para iniciar a requisição autenticada");
                httpRequestParams.getHeaders().put("Token", PreferenceManager.getInstance().getUserPreferences("Token"));
            }

            String token = preferenceManager.getUserPreferences("Token");

            // On a successful login the tokens are saved and the flow goes on: login-only calls
            // report this reply, and other calls send their request.
            if ("".equals(token)) {
                Log.d(TAG, "Tokens não salvos. Tentativa de login com as credencias salvas para receber os tokens");

                if (preferenceManager.isLoginAD()){
                    response = loginAuthByEmail(email);
                }else{
                    response = loginAuth(login, password);
                }

                // A non-JSON reply maps to NOT_MAPPED; codes not listed fall through without
                // saving tokens.
                switch (getResultCode(response)) {
                    case SUCCESS:
                        Log.d(TAG, "Tentativa de recuperação de tokens bem-sucedida");
                        retrieveTokens(response);
                        break;
                    case INVALID_CREDENTIALS:
                        Log.d(TAG, "Tentativa de recuperação de tokens mal-sucedida. " +
                                "Usuário ou senha incorreta no servidor");
                        // Wiping login, password and email sends the next attempt into the
                        // missing-credentials branch.
                        clearCredentials();
                        if (onInvalidCredentialsListener != null) {
                            onInvalidCredentialsListener.onInvalidCredentials(((JSONObject) getResult(response)).getString("Message"), paramArrayIndex);
                            throw new InvalidCredentialsException();
                        } else {
                            return;
                        }
                    case UNKNOW_ERROR:
                    case NOT_MAPPED:
                        Log.d(TAG, "Tentativa de recuperação de tokens mal-sucedida. Erro inesperado do servidor");
                        if (onFailListener != null) onFailListener.onFail(getResultString(response), paramArrayIndex);
                        return;
                }
            } else if (isTokenExpired(token)) {
                Log.d(TAG, "Token expirado, tentativa de pegar o refresh token");

                String refreshToken = preferenceManager.getUserPreferences("RefreshToken");

                // The refresh token is checked with the same SyncTime-based lifetime test as the
                // access token.
                if (!"".equals(refreshToken) && !isTokenExpired(refreshToken)) {
                    Log.d(TAG, "Tentativa de renovar o token com o refresh token");
                    response = refreshToken();

                    switch (getResultCode(response)) {
                        case SUCCESS:
                            Log.d(TAG, "Tentativa de renovação de token bem-sucedida");
                            retrieveTokens(response);
                            Log.d(TAG, "Reinicia a requisição com o token renovado");

                            // retrieveTokens reset SyncTime, so the recursive pass skips the
                            // expiry branch and sends the request.
                            requestAuth(httpRequestParams);
                            return;
                        case UNKNOW_ERROR:
                        case NOT_MAPPED:
                            Log.d(TAG, "Tentativa de renovação de token mal-sucedida. Erro inesperado do servidor");
                            if (onFailListener != null) {
                                onFailListener.onFail(getResultString(response), paramArrayIndex);
                            }
                            return;
                        case TOKEN_INVALID:
                        case TOKEN_EXPIRED:
                        case TOKEN_REQUIRED:
                            Log.d(TAG, "Tentativa de renovação de token mal-sucedida. Erro no refresh token");
                            clearTokens();
                            Log.d(TAG, "Reinicia a requisição sem os tokens");

                            // With the tokens cleared, the retry logs in again with the saved
                            // credentials.
                            requestAuth(httpRequestParams);
                            return;
                    }
                } else {
                    Log.d(TAG, "refresh token expirado ou inexistente");
                    clearTokens();
                    Log.d(TAG, "Reinicia a requisição sem os tokens");

                    requestAuth(httpRequestParams);
                    return;
                }
            }

            // Only login calls get here with null params, and response then holds the login reply.
            if (httpRequestParams == null) {
                Log.d(TAG, "Parametros não informados. " +
                        "Finaliza o fluxo (requisição de login)");
                if (onSuccessListener != null) {
                    onSuccessListener.onSuccess(getResult(response), paramArrayIndex);
                }
                return;
            }

            Log.d(TAG, "Tentativa de requisição com os parâmetros informados");
            // The header is set again here so it carries a token renewed above.
            httpRequestParams.getHeaders().put("Token", PreferenceManager.getInstance().getUserPreferences("Token"));
            response = beginRequestSync(httpRequestParams);

            switch (getResultCode(response)) {
                case SUCCESS:
                    Log.d(TAG, "Tentativa de requisição bem-sucedida");
                    if (onSuccessListener != null) {
                        onSuccessListener.onSuccess(getResult(response), paramArrayIndex);
                    }
                    return;
                // Credential and token errors from the request itself go to onFail; the tokens are
                // kept and the invalid-credentials listener is not called.
                case INVALID_CREDENTIALS:
                case TOKEN_INVALID:
                case TOKEN_REQUIRED:
                    Log.d(TAG, "Tentativa de requisição mal-sucedida. Erro de token");
                    if (onFailListener != null) {
                        onFailListener.onFail(getResultString(response), paramArrayIndex);
                    }
                    return;
                case UNKNOW_ERROR:
                case NOT_MAPPED:
                    Log.d(TAG, "Tentativa de requisição mal-sucedida. Erro inesperado do servidor");
                    if (onFailListener != null) onFailListener.onFail(getResultString(response), paramArrayIndex);
                    return;
                // The server rejected a token that passed the local expiry check. It is renewed
                // once, and the request is retried on success.
                case TOKEN_EXPIRED:
                    Log.d(TAG, "Tentativa de requisição mal-sucedida. Token Expirado");
                    Log.d(TAG, "Tentativa de renovação do token");
                    response = refreshToken();

                    switch (getResultCode(response)) {
                        case SUCCESS:
                            Log.d(TAG, "Tentativa de renovação de token bem-sucedida");
                            retrieveTokens(response);
                            Log.d(TAG, "Reinicia a requisição com o token renovado");
                            requestAuth(httpRequestParams);
                            return;
                        case UNKNOW_ERROR:
                        case NOT_MAPPED:
                            Log.d(TAG, "Tentativa de renovação de token mal-sucedida. Erro inesperado do servidor");
                            if (onFailListener != null) {
                                onFailListener.onFail(getResultString(response), paramArrayIndex);
                            }
                            return;
                        case TOKEN_INVALID:
                        case TOKEN_EXPIRED:
                        case TOKEN_REQUIRED:
                            Log.d(TAG, "Tentativa de renovação de token mal-sucedida. Erro no refresh token");
                            clearTokens();
                            Log.d(TAG, "Reinicia a requisição sem os tokens");
                            requestAuth(httpRequestParams);
                            return;
                    }
                    // Refresh codes not listed above, and request codes not handled by the outer
                    // switch, end the request without a callback.
                    break;
            }
        } catch (JSONException e) {
            Log.d(TAG, "Erro de JSON");
            clearTokens();
            if (retryingAfterJsonError) {
                if (onFailListener != null) onFailListener.onFail(getResultString(response), paramArrayIndex);
                return;
            }
            Log.d(TAG, "Reinicia a requisição sem os tokens");
            retryingAfterJsonError = true;
            try {
                requestAuth(httpRequestParams);
            } finally {
                retryingAfterJsonError = false;
            }
        }
    }

    private void clearCredentials() {
        Log.d(TAG, "Limpando as credenciais salvas");
        preferenceManager.setUserPreferences("login", "");
        preferenceManager.setUserPreferences("password", "");
        preferenceManager.setUserPreferences("email", "");
    }

    /**
     * SyncTime is cleared with the tokens, so isTokenExpired treats any token left behind as
     * expired.
     */
    private void clearTokens() {
        Log.d(TAG, "Limpando tokens salvos e hora de sincronização");
        preferenceManager.setUserPreferences("Token", "");
        preferenceManager.setUserPreferences("RefreshToken", "");
        preferenceManager.setUserPreferences("SyncTime", "");
    }

    /**
     * Sends only the stored refresh token, in a RefreshToken header, by GET to the UrlRenewToken
     * API preference; the access token is not included.
     */
    private String refreshToken() {
        Map<String, String> headers = new HashMap<>();
        headers.put("RefreshToken", preferenceManager.getUserPreferences("RefreshToken"));

        return beginRequestSync(new HttpRequestParams()
                .setMethod("GET")
                .setUri(PreferenceManager.getInstance().getApiPreferences("UrlRenewToken"))
                .setHeaders(headers));
    }

    /**
     * A reply that is not JSON gives NOT_MAPPED. A JSON object without ResultCode throws
     * JSONException, which requestAuth catches.
     */
    public ResultCode getResultCode(String response) throws JSONException {
        JSONObject json = getObjectFromString(response);
        return json != null ? ResultCode.getType(json.getInt("ResultCode")) : ResultCode.NOT_MAPPED;
    }

    /**
     * Returns Result as it is, so it can be an object, an array or a string; throws JSONException
     * when Result is missing.
     */
    public Object getResult(String response) throws JSONException {
        return getObjectFromString(response).get(RESULT);
    }

    /**
     * Supplies the onFail message. If the reply is not JSON or has no Result, the exception's
     * message is returned instead, after it is logged through ExceptionManager.
     */
    public String getResultString(String response) {
        JSONObject json = getObjectFromString(response);
        try {
            return json.getString("Result");
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.writeLog(this.getClass().getName(), "getResultString", e);
            return e.getMessage();
        }
    }

    /**
     * Token is required, and its absence throws JSONException. An empty or missing RefreshToken
     * keeps the one already stored. SyncTime is set to now, which starts the window that
     * isTokenExpired measures.
     */
    private void retrieveTokens(String response) throws JSONException {
        JSONObject json = new JSONObject(response);

        String token = json.getJSONObject("Result").getString("Token");

        preferenceManager.setUserPreferences("Token", token);

        String refreshToken = json.getJSONObject("Result").optString("RefreshToken");

        if (!refreshToken.equals("")) {
            Log.d(TAG, "Salvando o refresh token");
            preferenceManager.setUserPreferences("RefreshToken", refreshToken);
        }

        Log.d(TAG, "Salvando o token");

        preferenceManager.setUserPreferences("SyncTime", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Decodes standard Base64 and reads the bytes as UTF-8 text.
     */
    private String decodeStringBase64(String base64EncodedString) {
        byte[] decodedBytes = Base64.decode(base64EncodedString, Base64.DEFAULT);

        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns null instead of throwing, which lets getResultCode map text that is not JSON to
     * NOT_MAPPED.
     */
    public JSONObject getObjectFromString(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Decodes the JWT payload with the auth0 JWT library, which does not verify the signature.
     * Returns iat and exp in seconds, plus nome and cdUsuario. A malformed token or a missing nome
     * or cdUsuario claim makes the whole result null, so iat and exp then read as 0.
     */
    public JSONObject getClaims(String token) {

        if (token.equals(""))
            return null;

        try {
            JWT jwt = new JWT(token);
            JSONObject ret = new JSONObject();
            ret.put("iat", jwt.getClaim("iat").asLong());
            ret.put("exp", jwt.getClaim("exp").asLong());
            ret.put("nome",(String) jwt.getClaims().get("nome").asString());

            ret.put("cdUsuario",(Long) jwt.getClaims().get("cdUsuario").asLong());

            return ret;
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * JWT times are in seconds; multiplying by 1000 gives milliseconds to compare with
     * System.currentTimeMillis. Unreadable claims give 0.
     */
    private long getTokenIatMillis(String token) {
        return getLongClaim(token, "iat") * 1000;
    }

    private long getTokenExpMillis(String token) {
        return getLongClaim(token, "exp") * 1000;
    }

    /**
     * optLong gives 0 for a claim that is absent.
     */
    private long getLongClaim(String token, String claim) {
        JSONObject claims = getClaims(token);

        return claims != null ? claims.optLong(claim) : 0;
    }

    /**
     * Double quotes are escaped so the exception text stays inside the JSON string; ResultCode -1
     * marks a transport failure.
     */
    private String formatExceptionResponse(Exception e) {
        return "{\"ResultCode\": -1, \"Result\":\"" + e.toString().replace("\"", "\\\"") + "\"}";
    }

    public String getResponse() {
        return response;
    }

    /**
     * onSuccess runs inside requestAuth's try block, so a JSONException it throws is handled as a
     * JSON error and the request is retried once.
     */
    public interface SuccessListener {
        void onSuccess(Object result, int paramArrayIndex) throws JSONException;
    }

    public interface FailListener {
        void onFail(String errorMessage, int paramArrayIndex);
    }

    public interface InvalidCredentialsListener {
        void onInvalidCredentials(String errorMessage, int paramArrayIndex);
    }

    /**
     * Used only to unwind the nested requestAuth calls back to beginRequestAuth or
     * loginRequestAuth.
     */
    private class InvalidCredentialsException extends Exception {
    }

    /**
     * Ignores the message and index, clears the last user and restarts at SplashScreenActivity in
     * a fresh task. NEW_TASK is needed because the activity is started from the application
     * context.
     */
    protected void initiateDefaultOnInvalidCredentialsListener() {
        setOnInvalidCredentialsListener((errorMessage, paramArrayIndex) -> {
            Intent intent = new Intent(GISagriApplication.getAppContext(), SplashScreenActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            PreferenceManager.getInstance().setLastUser("","");

            GISagriApplication.getAppContext().startActivity(intent);
        });
    }
}
