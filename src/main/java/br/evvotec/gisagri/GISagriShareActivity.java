/*
 * Opens a shared point on the first downloaded map. The q value of the incoming link is
 * URL-decoded, Base64-decoded and parsed as point JSON in a background task while a progress
 * dialog shows. When parsing succeeds and a map exists, the point is stored in the static
 * GISagriApplication.GISagriShareParameter and also passed as JSON to MapActivity, and this screen
 * finishes.
 */
package br.evvotec.gisagri;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.GISagriShare.GISagriLinkPointParam;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;

public class GISagriShareActivity extends AppCompatActivity {

    private Gson gson = new Gson();
    /**
     * Written by tryGetGISagriShareParams on the background thread and read in onPostExecute;
     * stays null when the link fails to parse.
     */
    private GISagriLinkPointParam pointParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_gisagri_share);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        final GISagriShareActivity currentActivity = this;
        // Read on the main thread before the task starts, so the background code only works with
        // this string.
        final String params = getIntent().getDataString();

        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = ProgressDialog.show(GISagriShareActivity.this, getString(R.string.title_gisagri_maps), getString(R.string.gisagri_share_loading), false);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    tryGetGISagriShareParams(params);

                } catch (Exception e) {
                    ExceptionManager.writeLog(this.getClass().getName(), "onCreateView", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();

                // On a parse failure the screen is left open, and no map is opened.
                if (pointParam == null) return;

                Intent mapIntent = new Intent((Activity) currentActivity, MapActivity.class);
                Bundle params = new Bundle();

                // With no downloaded map the screen just finishes, so get(0) below never runs on
                // an empty list.
                if (Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps().isEmpty()) {
                    GISagriShareActivity.this.finish();
                    return;
                }

                GISagriMap map = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps().get(0);

                GISagriApplication.GISagriShareParameter = pointParam;
                String pointParam_json = gson.toJson(pointParam);

                params.putSerializable(MapActivity.PARAM_MAP, map);
                params.putString(MapActivity.PARAM_JSON_GOOGLE_MAPS_POINT, pointParam_json);
                params.putString(MapActivity.PARAM_MAP_MODE, "MAP_MODE_GOOGLE_MAPS");

                mapIntent.putExtras(params);
                startActivity(mapIntent);

                GISagriShareActivity.this.finish();
            }
        }.execute();
    }

    /**
     * Expects a URL whose q query value is URL-encoded Base64 of a UTF-8 JSON point. A missing q
     * passes null to URLDecoder.decode, which throws; the background task then logs it and leaves
     * pointParam null.
     */
    private void tryGetGISagriShareParams(String params) throws UnsupportedEncodingException {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // Without this, parameters never registered with the sanitizer, such as q, would be
        // ignored by parseUrl.
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(params);

        String param_b64 = URLDecoder.decode(sanitizer.getValue("q"), "UTF-8");
        byte[] data = Base64.decode(param_b64, Base64.DEFAULT);

        params = new String(data, "UTF-8");

        Type typeFoo = new TypeToken<GISagriLinkPointParam>() {
        }.getType();
        pointParam = gson.fromJson(params, typeFoo);
    }
}
