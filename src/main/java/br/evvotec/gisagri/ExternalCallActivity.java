/*
 * Handles a location or a request that another app hands over, and reports the outcome back to the
 * caller. onCreate first checks the intent data for a Google Maps web link or a geo: URI. A parsed
 * point goes as JSON to MapActivity over the first downloaded map. Otherwise the JSON parameters
 * in the extras are parsed into the shared GISagriApplication.GISagriLinkParameter, validated, and
 * dispatched by action to the sync screen or to MapActivity in external mode. Child results are
 * forwarded as RESULT_OK, and errors return a GISagriLinkReturn JSON under the "RETURN" extra.
 */
package br.evvotec.gisagri;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.GISagriLink.GISagriLinkReturn;
import br.evvotec.gisagri.models.GISagriLink.Parameter;
import br.evvotec.gisagri.models.GISagriShare.GISagriLinkPointParam;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.sync.auth.LoginGisRest;
import br.evvotec.gisagri.utils.CheckConnection;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.geometry.GeographicTransformation;
import com.esri.arcgisruntime.geometry.GeographicTransformationStep;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLDecoder;

public class ExternalCallActivity extends AppCompatActivity {

    private static int GISAGRI_LINK_REQUEST_CODE = 10;
    private static int GISAGRI_LINK_REQUEST_SYNC_CODE = 20;
    private static int GISAGRI_LINK_REQUEST_OPEN_CODE = 30;
    private static int GISAGRI_LINK_REQUEST_SELECT_CODE = 40;

    public enum requestOrigin {
        GISagriApp, ExternalApp
    }

    /**
     * Raw JSON text of the request, taken from EXTRA_TEXT or from the "arguments" extra.
     */
    private String paramsFromExternalCall = "";
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_external_call);

        try {
            // If the intent has no extras, getExtras() returns null and the exception is only
            // logged here. Unless a map link is found first, the same absence later makes
            // tryGetParamsFromGISagriApp throw, and the caller gets an ERROR result.
            String intentExtras = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
            // the password is masked before the parameters are written to the log
            if (intentExtras != null)
                intentExtras = intentExtras.replaceAll("(?i)(\"password\"\\s*:\\s*)\"[^\"]*\"", "$1\"***\"");
            ExceptionManager.writeLog("ExternalCallActivity", "onCreate", intentExtras);
        } catch (Exception ignored) {
            ExceptionManager.writeLog(this.getClass().getName(), "onCreate", ignored);
        }

        Button buttonErrorLocal = findViewById(R.id.gisagri_link_close_error_local);
        Button buttonErrorGeneric = findViewById(R.id.gisagri_link_close_generic_error);

        // Both close buttons on the error views end the request the same way, returning
        // USER_CANCEL_ERROR with an empty message. The null checks skip any button the layout does
        // not contain.
        if (buttonErrorLocal != null)
            buttonErrorLocal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUserCancel();
                }
            });

        if (buttonErrorGeneric != null)
            buttonErrorGeneric.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUserCancel();
                }
            });

        try {

            // A map link in the intent data takes priority: when it parses, the return below means
            // the JSON request in the extras is never read.
            String google_params = tryGetRequestAsExternalAppParams();

            if (google_params != null) {

                Intent mapIntent = new Intent(this, MapActivity.class);
                Bundle params = new Bundle();

                // The location is shown on the first downloaded map. Any exception from this
                // lookup or from the launch falls to the catch below and becomes an ERROR result.
                GISagriMap map = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps().get(0);

                params.putSerializable(MapActivity.PARAM_MAP, map);
                params.putString(MapActivity.PARAM_JSON_GOOGLE_MAPS_POINT, google_params);
                params.putString(MapActivity.PARAM_MAP_MODE, "MAP_MODE_GOOGLE_MAPS");

                mapIntent.putExtras(params);
                startActivityForResult(mapIntent, 1);

                return;
            }

            tryGetParamsFromGISagriApp();

        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "onCreate", e);
            // Errors thrown on either path, including the missing-parameters exception, reach the
            // caller as code "ERROR" with the exception message.
            returnError("ERROR", e.getMessage());
        }
    }

    private void onUserCancel() {
        returnError("USER_CANCEL_ERROR", "");
    }

    /**
     * Picks a parser by a substring test on the intent data, checking for a Google Maps web
     * address first and then for "geo:". Any parse failure, such as a missing query or a
     * non-numeric coordinate, yields null, so onCreate falls through to the JSON request. A point
     * is returned as the JSON of GISagriLinkPointParam.
     */
    private String tryGetRequestAsExternalAppParams() {
        GISagriLinkPointParam pointParam;

        try {
            String data = getIntent().getDataString();

            if (data == null) return null;

            if (data.contains("maps.google.com")) {
                pointParam = getParamMapsWeb(data);
            } else if (data.contains("geo:")) {
                pointParam = getParamGeo(data);
            } else {
                return null;
            }

            if (pointParam == null) return null;

            return gson.toJson(pointParam);

        } catch (Exception e) {
            // an unparseable location is treated as no location
        }

        return null;
    }

    /**
     * Takes x from the second comma-separated number and y from the first, so
     * "geo:-23.5,-46.6?z=12" gives x -46.6, y -23.5 and zoom 12. The point is projected into WKID
     * 4326, the reference it was created with. A query without "z=" leaves the param without a
     * zoom.
     */
    private GISagriLinkPointParam getParamGeo(String geoLocation) throws Exception {

        geoLocation = geoLocation.replace("geo:", "");
        String[] mapsParams = geoLocation.split("\\?");
        String pointLocation = mapsParams[0];

        String lat = pointLocation.split(",")[1];
        String lon = pointLocation.split(",")[0];

        double latD = Double.parseDouble(lat);
        double lonD = Double.parseDouble(lon);

        Point point = new Point(latD, lonD, SpatialReference.create(4326));
        SpatialReference wsg84 = SpatialReference.create(4326);

        Point originalProjection = (Point) GeometryEngine.project(point, wsg84);

        GISagriLinkPointParam param = new GISagriLinkPointParam(originalProjection.getX(), originalProjection.getY());

        if (mapsParams.length > 1) {
            String z_v = mapsParams[1];

            // The "z=" test only decides whether to scan. The first parameter whose decoded name
            // is "z" sets the zoom and returns at once.
            if (z_v.contains("z=")) {

                String[] params = z_v.split("&");

                for (String param_z : params) {

                    String name = "";
                    String value = null;
                    int idx = param_z.indexOf("=");
                    if (idx > 0) {
                        name = URLDecoder.decode(param_z.substring(0, idx), "UTF-8");
                    } else {
                        name = param_z;
                    }

                    if ("z".equals(name)) {

                        if ((idx > 0) && (param_z.length() > (idx + 1))) {
                            value = URLDecoder.decode(param_z.substring(idx + 1), "UTF-8");
                        }

                        // An empty or non-numeric value makes parseInt throw, and the caller then
                        // treats the whole location as unreadable.
                        param.setZoom(Integer.parseInt(value));
                        return param;
                    }
                }
            }
        }

        return param;
    }

    private GISagriLinkPointParam getParamMapsWeb(String geoLocation) throws Exception {

        String[] mapsParams = geoLocation.split("\\?");
        geoLocation = mapsParams[1];

        if (geoLocation.contains(" ")) {
            String[] gisagriParams = geoLocation.split(" ");

            geoLocation = gisagriParams[0];
        }

        if (geoLocation.contains("loc:")) {
            String[] params = geoLocation.split("&");

            for (String param : params) {

                String name = "";
                String value = null;
                int idx = param.indexOf("=");
                if (idx > 0) {
                    name = URLDecoder.decode(param.substring(0, idx), "UTF-8");
                } else {
                    name = param;
                }

                if ("q".equals(name)) {

                    if ((idx > 0) && (param.length() > (idx + 1))) {
                        value = URLDecoder.decode(param.substring(idx + 1), "UTF-8");
                    }

                    if ((value != null) && (value.contains("loc:"))) {
                        String pointLocation = value.replace("loc:", "");

                        String lat = pointLocation.split(",")[1];
                        String lon = pointLocation.split(",")[0];

                        double latD = Double.parseDouble(lat);
                        double lonD = Double.parseDouble(lon);

                        // Unlike the geo: path, this point has no spatial reference of its own. It
                        // is projected to 4326 through the transformation built from step 102100.
                        Point point = new Point(latD, lonD);
                        SpatialReference wsg84 = SpatialReference.create(4326);

                        GeographicTransformation geographicTransformation = GeographicTransformation.create(GeographicTransformationStep.create(102100));

                        Point originalProjection = (Point) GeometryEngine.project(point, wsg84, geographicTransformation);

                        return new GISagriLinkPointParam(originalProjection.getX(), originalProjection.getY());
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reads the request JSON from EXTRA_TEXT, falling back to the "arguments" extra. The parsed
     * Parameter is stored in the static GISagriApplication.GISagriLinkParameter, which openSync
     * reads later.
     */
    private void tryGetParamsFromGISagriApp() throws Exception {
        //GET Parameters TRY #1
        paramsFromExternalCall = getIntent().getExtras().getString(Intent.EXTRA_TEXT);

        //GET Parameters TRY #2
        if (paramsFromExternalCall == null)
            paramsFromExternalCall = getIntent().getExtras().getString("arguments");

        if (paramsFromExternalCall == null) {
            throw new Exception(getString(R.string.msg_error_gisagri_link_params));
        } else {

            Type typeFoo = new TypeToken<Parameter>() {
            }.getType();
            // This static field is the state shared with the rest of the flow, and each call
            // overwrites it.
            GISagriApplication.GISagriLinkParameter = gson.fromJson(paramsFromExternalCall, typeFoo);
        }

        // When a field is missing, its name is returned to the caller as the error message, and no
        // action runs.
        String propertyError = validateBasicParameters(GISagriApplication.GISagriLinkParameter);

        if (propertyError != null) {
            returnError("ERROR", propertyError);
            return;
        }

        // Actions are matched case-insensitively, so "view" and "View" both open the map.
        String action = GISagriApplication.GISagriLinkParameter.getAction().toUpperCase();
        switch (action) {
            case "SYNC":
                openSync(false);
                break;
            case "VIEW":
            case "SELECT":

                try {
                    // A license failure is only logged and does not stop the request.
                    EsriLoginActivity.applyCurrentESRILicense();
                } catch (Exception e) {
                    ExceptionManager.writeLog(this.getClass().getName(), "tryGetParamsFromGISagriApp", e);
                }

                GISagriMap currentMap = Database.TABLE_GISAGRI_LINK_MAP.get(
                        GISagriApplication.GISagriLinkParameter.getApplication_id(),
                        GISagriApplication.GISagriLinkParameter.getApplication_key());

                // With no map stored for this application id and key, the sync screen opens with
                // needToSync true instead of the map. The SYNC action passes false.
                if (currentMap == null) {
                    openSync(true);
                } else {

                    Intent mapIntent = new Intent(this, MapActivity.class);
                    Bundle params = new Bundle();

                    params.putSerializable(MapActivity.PARAM_MAP, currentMap);
                    params.putString(MapActivity.PARAM_MAP_MODE, "MAP_MODE_EXTERNAL");

                    mapIntent.putExtras(params);

                    startActivityForResult(mapIntent, 1);
                }

                break;
            default:
                returnError("ERROR", "action");
                break;
        }

    }

    /**
     * Returns the name of the first missing field, in a fixed order, or null when all are present.
     * A user_id of 0 counts as missing. If reading a field throws, for example on a null parameter
     * object, the exception message is returned instead.
     */
    private String validateBasicParameters(Parameter gisAgriLinkParameter) {

        try {

            if (gisAgriLinkParameter.getApplication_id() == null)
                return "application_id";
            if (gisAgriLinkParameter.getApplication_key() == null)
                return "application_key";
            if (gisAgriLinkParameter.getClient_key() == null)
                return "client_key";
            if (gisAgriLinkParameter.getUser_id() == 0)
                return "user_id";
            if (gisAgriLinkParameter.getEnvironment() == null)
                return "environment";
            if (gisAgriLinkParameter.getAction() == null)
                return "action";

        } catch (Exception e) {
            return e.getMessage();
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((resultCode == RESULT_OK) || (resultCode == RESULT_CANCELED)) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Signs in with the login and password from the request, but only when no last user is stored.
     * The password is Base64-decoded with NO_PADDING first. The sync screen is started in every
     * case, right after login() is called, without waiting for any login listener.
     */
    private void openSync(boolean needToSync) {

        String lastUser = PreferenceManager.getInstance().getLastUser();

        if (lastUser.equals("") || lastUser.isEmpty()) {

            final String user_id = GISagriApplication.GISagriLinkParameter.getLogin();
            final String user_pwd = new String(Base64.decode(GISagriApplication.GISagriLinkParameter.getPassword(), Base64.NO_PADDING));

            Usuario user = new Usuario();

            CheckConnection checkConnection = new CheckConnection();
            if (checkConnection.isConnected(user_id, user_pwd, this, this)) {

                //A progressbar will be shown to notify the user.
                final ProgressDialog dialog = DialogUtils.createProgressDialog(this, getString(R.string.lgn_msg_prg_login), R.drawable.ic_padlock_64, true);

                LoginGisRest loginGisRest = new LoginGisRest();
                loginGisRest.setOnSuccessListener(checkConnection.getSuccessListener(user_id, user_pwd, loginGisRest, user));
                loginGisRest.setOnFailListener(checkConnection.getFailListener(dialog, this));
                loginGisRest.setOnInvalidCredentialsListener(checkConnection.getInvalidCredentialsListener(dialog, this));
                loginGisRest.login(user_id, user_pwd);

            }
        }

        Intent intent = new Intent(this, GISagriLinkSyncActivity.class);
        intent.putExtra("needToSync", needToSync);
        startActivityForResult(intent, GISAGRI_LINK_REQUEST_SYNC_CODE);
    }

    /**
     * Failures are reported inside the payload, not through the result code. The caller always
     * gets RESULT_OK with a GISagriLinkReturn marked false, carrying the code and message as JSON
     * under "RETURN", and then this activity finishes.
     */
    private void returnError(String errorCode, String errorMessage) {

        Intent intent = new Intent();
        Bundle params = new Bundle();

        GISagriLinkReturn returnObj = new GISagriLinkReturn(false, errorCode, errorMessage);

        String returnJson = gson.toJson(returnObj);
        params.putString("RETURN", returnJson);

        intent.putExtras(params);

        setResult(RESULT_OK, intent);
        finish();
    }

}
