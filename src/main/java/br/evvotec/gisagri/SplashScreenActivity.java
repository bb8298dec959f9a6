/*
 * Shows the splash layout, creates the Esri portal OAuth login manager and then sends the user on
 * to the right start screen. startSplashScreen first requires the permission check to pass. Until
 * it does, it opens PermissionsRequiredActivity, and onActivityResult calls it again. When the
 * launching intent carries a data URI, three parsers try it in turn: a mobile.gisagri.com.br share
 * link, a geo: URI and a maps.google.com link. Each one that matches writes the static
 * GISagriApplication.GISagriShareParameter. After a short delay, startApplication opens
 * EsriLoginActivity when a license preference is stored, otherwise ClientAuthenticationActivity,
 * and finishes the splash.
 */
package br.evvotec.gisagri;

import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import br.evvotec.gisagri.models.GISagriShare.GISagriLinkPointParam;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.geometry.GeographicTransformation;
import com.esri.arcgisruntime.geometry.GeographicTransformationStep;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.security.OAuthLoginManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLDecoder;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Request codes given to startActivityForResult; onActivityResult compares against them to
     * choose between rechecking permissions and going straight to startApplication.
     */
    public static final int REQUEST_PERMISSION_ACTIVITY_CODE = 5760;
    public static final int NO_SDCARD_ACTIVITY_CODE = 5761;
    public static final int PRIVACY_POLICY_ACTIVITY_CODE = 5762;
    /**
     * One Gson instance, used by tryGetGISagriShareParams to map the decoded share-link JSON.
     */
    private Gson gson = new Gson();

    // Timeout tela Splash
    private static int SPLASH_TIME_OUT = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.splash_screen);

        // Inicializando o manager de login ao Esri Portal
        new OAuthLoginManager(
                getString(R.string.portal_url),
                getString(R.string.oauth_client_id),
                getString(R.string.oauth_redirect_uri) + "://" + getString(R.string.oauth_redirect_host),
                129600);

        // The OAuthLoginManager above gets the portal URL, the client id and a redirect URI built
        // as scheme + "://" + host; the instance is not kept in any field.
        startSplashScreen();
    }

    public void startSplashScreen() {
        // Permission gate: the link parsing and the timer below run only once the check passes,
        // because a failed check returns right after launching the permissions screen.
        if (!PermissionsRequiredActivity.checkPermissions()) {
            showRequirePermission();
            return;
        }

        Intent intent = getIntent();
        // getDataString is null when the activity starts without a data URI, such as a normal
        // launcher start, and then no link is parsed.
        String appLinkAction = intent.getDataString();

        if (appLinkAction != null){
            // All three parsers get the same string. Each returns early unless its own marker
            // substring appears, and all of them assign the same static field, so when more than
            // one matches, the last assignment wins.
            tryGetGISagriShareParams(appLinkAction);

            getParamGeo(appLinkAction);

            // getParamMapsWeb assigns the field even when it finds no q=loc: value, leaving it
            // null for such a link. After parsing, startApplication is posted SPLASH_TIME_OUT
            // (500) milliseconds later on this thread's looper.
            getParamMapsWeb(appLinkAction);
        }

        // handler para tela Splashscreen
        new Handler().postDelayed(this::startApplication, SPLASH_TIME_OUT);
    }

    private void showRequirePermission() {
        Intent intent = new Intent(this, PermissionsRequiredActivity.class);
        startActivityForResult(intent, REQUEST_PERMISSION_ACTIVITY_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from the permissions screen reruns the whole check whatever the result code
        // is. The other two codes skip link parsing and go straight to routing.
        if (requestCode == REQUEST_PERMISSION_ACTIVITY_CODE) {
            startSplashScreen();
        } else if (requestCode == NO_SDCARD_ACTIVITY_CODE ||
                   requestCode == PRIVACY_POLICY_ACTIVITY_CODE) {
            startApplication();
        }
    }

    protected void startApplication() {
        // Redirecionando para Esri Login Activity ou Cliente Authentication Activity
        Intent intent;
        // A non-empty stored license leads to the Esri login; a null or empty one leads to client
        // authentication first.
        String licence = PreferenceManager.getInstance().getGeneralPreferences("license");
        if (licence != null && !licence.isEmpty())
            intent = new Intent(this, EsriLoginActivity.class);
        else
            intent = new Intent(this, ClientAuthenticationActivity.class);

        // finish() after starting the next screen takes the splash off the back stack, so Back
        // cannot return to it.
        startActivity(intent);

        // destruindo a tela Splashscreen
        finish();
    }

    private void tryGetGISagriShareParams(String query) {
        try {
            // Only strings containing this host count as share links. The payload is the q query
            // parameter: URL-decoded, then Base64-decoded, read as UTF-8 JSON and mapped to
            // GISagriLinkPointParam.
            if(!query.contains("mobile.gisagri.com.br"))
                return;

            // Decodificando a url para um array de bytes
            UrlQuerySanitizer query_sanitizer = new UrlQuerySanitizer();
            query_sanitizer.setAllowUnregisteredParamaters(true);
            query_sanitizer.parseUrl(query);
            String query_sanitized = query_sanitizer.getValue("q");

            // If q is missing, getValue gives null and decoding throws. That failure, like any bad
            // Base64 or JSON, lands in the catch and leaves the shared field unchanged.
            String decoded_query_sanitized = URLDecoder.decode(query_sanitized, "UTF-8");
            byte[] bytes = Base64.decode(decoded_query_sanitized, Base64.DEFAULT);

            // Transformando o array de bytes em string decodificada
            String params = new String(bytes, "UTF-8");

            Type type = new TypeToken<GISagriLinkPointParam>() {}.getType();

            GISagriApplication.GISagriShareParameter = gson.fromJson(params, type);
        }
        catch (Exception e) {
            // Failures are only logged under the class and method name; the splash goes on to
            // startApplication either way.
            ExceptionManager.writeLog(this.getClass().getName(), "tryGetGISagriShareParams", e);
        }
    }

    /**
     * Lê as coordenadas e o zoom de um link no formato geo:lat,lon?z=zoom
     *
     * @param query link recebido
     */
    private void getParamGeo(String query){
        try {
            // Matches "geo:" anywhere, then strips every occurrence; the text before the first ?
            // is "lat,lon". Example: geo:-23.5,-46.6?z=12 gives lat -23.5, lon -46.6 and zoom 12.
            if(!query.contains("geo:"))
                return;

            String suffix = "geo:";
            String query_clean = query.replace(suffix, "");

            String[] query_argument = query_clean.split("\\?");

            String query_coordinates = query_argument[0];

            String[] double_coordinates = query_coordinates.split(",");

            // Index 0 is latitude and index 1 is longitude; Point takes x (longitude) first. Fewer
            // than two parts or a non-numeric part throws, and the catch logs it without storing
            // anything.
            double lon = Double.parseDouble(double_coordinates[1]);
            double lat = Double.parseDouble(double_coordinates[0]);

            // Criando um ponto a partir das coordenadas do link
            Point pointInMap = new Point(lon, lat, SpatialReference.create(4326));

            SpatialReference targetSpatialReference = SpatialReference.create(4326); // WGS84 (default)

            // The point is built in WGS84 (WKID 4326), then projected to WKID 4326. The result is
            // cast to Point.
            Point currentCoordinate = (Point) GeometryEngine.project(pointInMap, targetSpatialReference);

            // getX is longitude and getY is latitude, in that order for the parameter constructor.
            GISagriLinkPointParam point = new GISagriLinkPointParam(currentCoordinate.getX(), currentCoordinate.getY());

            // The query is split on &, and the first pair whose URL-decoded key is exactly z sets
            // the zoom. For q=a&z=15, the loop skips q=a and parses 15. A bare "z=" passes null to
            // parseInt, which throws, so the whole point is dropped.
            if (query_argument.length > 1 && query_argument[1].contains("z=")) {
                String[] params = query_argument[1].split("&");


                for (String param : params) {

                    int equalsIndex = param.indexOf("=");
                    // A pair with no "=", or one that starts with "=", uses its raw text as the
                    // key.
                    String key = equalsIndex > 0 ? URLDecoder.decode(param.substring(0, equalsIndex), "UTF-8") : param;

                    if("z".equals(key)){
                        String value = equalsIndex > 0 && param.length() > equalsIndex + 1
                                ? java.net.URLDecoder.decode(param.substring(equalsIndex + 1), "UTF-8")
                                : null;
                        point.setZoom(Integer.parseInt(value));
                        break;
                    }
                }
            }

            // Reached only when the coordinates and any zoom parsed without an exception.
            GISagriApplication.GISagriShareParameter = point;
        }
        catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getParamGeo", e);
        }
    }

    /**
     * Lê as coordenadas de um link do maps.google.com com o parâmetro q=loc:lat,lon
     *
     * @param query link recebido
     */
    private void getParamMapsWeb(String query) {
        try {
            if(!query.contains("maps.google.com"))
                return;

            // Index 1 is the text after the first ?, so a maps.google.com link with no query
            // throws there and is only logged. Anything after the first space in the query is cut
            // off.
            String[] query_argument = query.split("\\?");

            String query_param = query_argument[1];

            if(query_param.contains(" "))
                query_param = query_param.split(" ")[0];

            String double_coordinates;

            GISagriLinkPointParam point = null;

            // Only a q parameter whose decoded value contains loc: gives a point. For
            // ?q=loc:-23.5,-46.6, lat is -23.5 and lon is -46.6. The loop stops at the first such
            // q.
            if(query_param.contains("loc:")) {
                String[] params = query_param.split("&");

                for (String param : params) {

                    int equalsIndex = param.indexOf("=");
                    String key = equalsIndex > 0 ? URLDecoder.decode(param.substring(0, equalsIndex), "UTF-8") : param;

                    if ("q".equals(key)) {
                        String value = equalsIndex > 0 && param.length() > equalsIndex + 1
                                ? java.net.URLDecoder.decode(param.substring(equalsIndex + 1), "UTF-8")
                                : null;

                        if(value != null && value.contains("loc:")) {
                            double_coordinates = value.replace("loc:", "");

                            String[] double_coordinates_split = double_coordinates.split(",");

                            double lon = Double.parseDouble(double_coordinates_split[1]);
                            double lat = Double.parseDouble(double_coordinates_split[0]);

                            // Criando um ponto a partir das coordenadas do link
                            Point pointInMap = new Point(lon, lat);

                            SpatialReference targetSpatialReference = SpatialReference.create(4326); // WGS84 (default)

                            // Definindo a projeção de projeção a ser aplicada ao mapa atual (WGS84)
                            GeographicTransformation transformation = GeographicTransformation.create(GeographicTransformationStep.create(102100));
                            // Unlike getParamGeo, the Point is built with no spatial reference and
                            // projected to WKID 4326 through a transformation created from step
                            // 102100.
                            Point currentCoordinate = (Point) GeometryEngine.project(pointInMap, targetSpatialReference, transformation);

                            point = new GISagriLinkPointParam(currentCoordinate.getX(), currentCoordinate.getY());
                            break;
                        }
                    }
                }
            }

            // null when no q=loc: value was found, which clears any value stored by the earlier
            // parsers for this link.
            GISagriApplication.GISagriShareParameter = point;
        }
        catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getParamMapsWeb", e);
        }
    }

}
