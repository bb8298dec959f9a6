/*
 * Robolectric tests that drive the map activity through AppDriver while a shadowed GPS provider
 * feeds it locations. gpsLigado turns the provider on before each test. abrir starts the activity
 * and caches it and its map view, and fix injects a fix that the app must process before the next
 * assertion. The first test steps the GPS button through its states and checks the position panel.
 * The other two write a geofence download to disk with cercas, register sounds and a voice in
 * abrirComCercas, then check the proximity card and the spoken alert as fixes move into and out of
 * the fence buffers.
 */
package br.evvotec.gisagri.map;

import static br.evvotec.gisagri.map.MapaDeTeste.ponto;
import static br.evvotec.gisagri.map.MapaDeTeste.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.utils.FileManager;

import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** C3 the GPS position and its panel, and C14 geofences with their proximity alerts. */
@RunWith(RobolectricTestRunner.class)
public class MapaGpsTest {
    /**
     * Shadow of the application's LocationManager; both the provider switch and the injected fixes
     * go through it, so the activity sees the same service.
     */
    private ShadowLocationManager gps;
    private AppDriver app;
    private MapActivity mapa;
    private MapView mapView;

    /**
     * Runs before every test, so the provider is on unless a test turns it off, as the first one
     * does to reach the warning dialog.
     */
    @Before
    public void gpsLigado() {
        gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Must run before fix, painel or any assertion on mapa or mapView, because only this method
     * sets those fields, freshly in each test.
     */
    private void abrir(Intent intent) {
        app = new AppDriver().start(intent);
        mapa = (MapActivity) app.current();
        mapView = mapa.getCurrentMapView();
    }

    /** A GPS fix at a map point (metres from the first field's corner), two seconds after the last one. */
    private void fix(double dx, double dy, double altitude) {
        // Advancing the main looper's clock first gives each fix a shadowed elapsed-realtime stamp
        // two seconds past the previous one.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // ponto is in the map's own spatial reference; projected to WGS84 (wkid 4326), X is
        // longitude and Y latitude, hence Y goes to setLatitude and X to setLongitude.
        Point p = (Point) GeometryEngine.project(ponto(dx, dy), SpatialReference.create(4326));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p.getY());
        l.setLongitude(p.getX());
        l.setAltitude(altitude);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        // Lets the activity handle the location callback and redraw before the caller asserts on
        // the map or panels.
        app.settle();
    }

    /**
     * Texts of the bottom sheet that describes a tapped location, joined by textos with '|' after
     * each one, as the expected strings show.
     */
    private String painel() {
        return textos(AppDriver.find(mapa, "map_geocode_result_bottom_sheet"));
    }

    @Test
    public void mostraAPosicaoDoGpsEOPainelComCoordenadas() throws Exception {
        // With the provider off, the GPS button must only warn with a dialog mentioning GPS, not
        // start the location display.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        abrir(MapaDeTeste.preparar());
        app.act("click:map_action_gps");
        assertTrue(textos(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("GPS"));
        ShadowDialog.getLatestDialog().dismiss();

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.act("click:map_action_gps");
        LocationDisplay posicao = mapView.getLocationDisplay();
        assertTrue(posicao.isStarted());
        fix(55, 55, 610);
        // After the first fix the display recentres, so the visible area's centre must match the
        // fix's X within 0.01 map units.
        assertEquals(LocationDisplay.AutoPanMode.RECENTER, posicao.getAutoPanMode());
        assertEquals(ponto(55, 55).getX(), mapView.getVisibleArea().getExtent().getCenter().getX(), 0.01);

        // Tapping exactly on the location symbol must open the current-position panel rather than
        // a map feature.
        MapaDeTeste.toque(mapView, posicao.getMapLocation(), false);
        app.settle();
        Point wgs = (Point) GeometryEngine.project(ponto(55, 55), SpatialReference.create(4326));
        // Expected coordinates are the same point projected to WGS84, longitude first, rounded to
        // 8 decimals by multiplying by 1e8, rounding and dividing back; the altitude 610 prints as
        // the double 610.0.
        assertEquals("Localização atual|Lat/Long: " + Math.round(wgs.getX() * 1e8) / 1e8 + ", " + Math.round(wgs.getY() * 1e8) / 1e8
                + "|Altitude: 610.0|", painel());
        // A new fix while the panel is open must update its altitude line in place, here to 612.0.
        fix(60, 60, 612);
        assertTrue(painel(), painel().endsWith("|Altitude: 612.0|"));

        // walk mode follows the compass until the user pans the map; a tap on the button brings it back
        AppDriver.find(mapa, "map_action_gps").performLongClick();
        // A long press switches to compass navigation.
        assertEquals(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION, posicao.getAutoPanMode());
        // Down at t+100, then move and up at t+160, each at x and y equal to that offset, is a
        // 60-pixel diagonal drag; the map view must treat it as a user pan and turn auto-pan OFF.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 160}, {MotionEvent.ACTION_UP, 160}}) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + e[1], e[0], e[1], e[1], 0));
        }
        app.settle();
        assertEquals(LocationDisplay.AutoPanMode.OFF, posicao.getAutoPanMode());
        // From OFF, a tap brings back compass navigation, the next tap goes to RECENTER, and a tap
        // from RECENTER stops the display.
        app.act("click:map_action_gps");
        assertEquals(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION, posicao.getAutoPanMode());
        app.act("click:map_action_gps");
        assertEquals(LocationDisplay.AutoPanMode.RECENTER, posicao.getAutoPanMode());

        app.act("click:map_action_gps");
        assertFalse(posicao.isStarted());
    }

    @Test
    public void mostraAsCercasESeleciona_eAvisaQuandoOGpsSeAproxima() throws Exception {
        abrirComCercas();

        // With a geofence download present, the geofence item starts checked, its panel is
        // visible, and the fence layer is third, after Talhões and Armadilhas.
        assertTrue(((NavigationView) AppDriver.find(mapa, "nav_view")).getMenu().findItem(R.id.nav_geofences).isChecked());
        assertEquals(View.VISIBLE, AppDriver.find(mapa, "view_geofences").getVisibility());
        assertEquals("GEOFENCES", mapView.getMap().getOperationalLayers().get(2).getName());

        // This fix lies in the fence's 50 m ring, so the proximity card names the fence with its
        // description and that distance.
        fix(420, 50, 600);
        assertEquals("Área de preservação do córrego|A 50 metros|", textos(AppDriver.find(mapa, "ll_item")));
        // The alert creates a TextToSpeech whose init never fires under Robolectric; calling
        // onInit with SUCCESS by hand lets the app speak the card's texts joined by a space.
        ShadowTextToSpeech voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voz.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Área de preservação do córrego A 50 metros", voz.getLastSpokenText());

        // A tap inside the fence square opens its detail sheet with name and description; back
        // must hide it again.
        MapaDeTeste.toque(mapView, ponto(500, 50), false);
        app.settle();
        assertEquals("Área de preservação|do córrego|", textos(AppDriver.find(mapa, "geofence_detail_bottom_sheet")));
        app.act("back");
        assertEquals(View.GONE, AppDriver.find(mapa, "geofence_detail_bottom_sheet").getVisibility());

        // the menu shows the buffers and hides the unchecked fences
        app.act("click:img_geofence_menu");
        // In the fence menu, clicking the name unticks the fence, the switch turns buffers on, and
        // the positive button applies both.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(MapaDeTeste.clicar(menu.getWindow().getDecorView(), "Área de preservação"));
        menu.findViewById(R.id.geofences_sw_show_buffers).performClick();
        menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        // The shown code does not fix whether fences or buffers come first, so the regex accepts
        // either order after the two map layers.
        StringBuilder camadas = new StringBuilder();
        for (Layer l : mapView.getMap().getOperationalLayers()) camadas.append(l.getName()).append('|');
        assertTrue(camadas.toString(),
                camadas.toString().matches("Talhões\\|Armadilhas\\|GEOFENCES(_BUFFERS)?\\|GEOFENCES(_BUFFERS)?\\|"));
        // With the fence unticked, the same tap inside it must no longer open the detail sheet.
        MapaDeTeste.toque(mapView, ponto(500, 50), false);
        app.settle();
        assertEquals(View.GONE, AppDriver.find(mapa, "geofence_detail_bottom_sheet").getVisibility());
    }

    @Test
    public void avisaDeNovoQuandoOGpsSaiDasCercasEVolta() throws Exception {
        // After a fix outside every buffer hides the proximity content, re-entering must alert
        // again with a new TextToSpeech instance, not the first one.
        abrirComCercas();

        fix(420, 50, 600);
        TextToSpeech primeiraVoz = ShadowTextToSpeech.getLastTextToSpeechInstance();
        fix(100, 100, 600);
        assertEquals(View.GONE, AppDriver.find(mapa, "ll_geofence_content").getVisibility());

        fix(420, 50, 600);
        assertEquals("Área de preservação do córrego|A 50 metros|", textos(AppDriver.find(mapa, "ll_item")));
        assertNotSame(primeiraVoz, ShadowTextToSpeech.getLastTextToSpeechInstance());
        ShadowTextToSpeech voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voz.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Área de preservação do córrego A 50 metros", voz.getLastSpokenText());
    }

    /** Opens the map with the geofences downloaded and the device's sounds and voice. */
    private void abrirComCercas() throws Exception {
        // The intent comes from preparar, and the fences are written before abrir, because abrir
        // starts the activity at once and the download must already be on disk.
        Intent intent = MapaDeTeste.preparar();
        cercas();
        Context contexto = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer needs media info for each data source it is given, so the bundled
        // notification sound and the default alarm each get a 1000 ms duration with no preparation
        // delay.
        for (Uri som : new Uri[]{Uri.parse("android.resource://" + contexto.getPackageName() + "/" + R.raw.notification),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(contexto, som), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Marks the default locale as available in the shadowed engine, so a language check on the
        // voice succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        abrir(intent);
    }

    /**
     * The geofences download: geofences.json and a geodatabase with the fences and their buffers (level 0 the fence
     * itself, then 50 m and 100 m around it), for a 100 m square 250 m east of the second field.
     */
    private static void cercas() throws Exception {
        // The download lives in a geofences folder under the current work folder; both the
        // geodatabase and the JSON go there.
        File pasta = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "geofences");
        SQLiteDatabase db = MapaDeTeste.geodatabase(new File(pasta, "geofences.geodatabase"));
        // One fence table with an id and a description, then a buffer table whose rows point back
        // to the fence through ID_FEATURE and carry LEVEL and BUFFER.
        MapaDeTeste.tabela(db, 0, "GEOFENCES", "POLYGON", "", "GEOFENCE_ID TEXT", "DESCRIPTION TEXT");
        MapaDeTeste.tabela(db, 1, "GEOFENCES_BUFFERS", "POLYGON", "", "GEOFENCE_ID TEXT", "ID_FEATURE INTEGER", "LEVEL INTEGER",
                "BUFFER INTEGER", "DESCRIPTION TEXT");
        // Lower-left corner of the fence square, 450 m east of MapaDeTeste.X0.
        double x = MapaDeTeste.X0 + 450, y = MapaDeTeste.Y0;
        // Row 1 has geofence id APP, the same ID the JSON uses, and the description shown after
        // the fence's name.
        db.execSQL("INSERT INTO GEOFENCES VALUES (1, 'APP', 'do córrego', ?)", new Object[]{MapaDeTeste.quadrado(x, y, 100, 100)});
        // Three rings around the same square: level 0 with d=0 is the 100×100 square itself, level
        // 1 grows it 50 m each way to 200×200 from x-50, and level 2 grows it to 300×300 from
        // x-100.
        for (int nivel = 0; nivel < 3; nivel++) {
            int d = nivel * 50;
            db.execSQL("INSERT INTO GEOFENCES_BUFFERS VALUES (?, 'APP', 1, ?, ?, 'do córrego', ?)",
                    new Object[]{nivel + 1, nivel, d, MapaDeTeste.quadrado(x - d, y - d, 100 + 2 * d, 100 + 2 * d)});
        }
        // Closed before the app opens the same file.
        db.close();
        // Ties type APP to layer GEOFENCES and its DESCRIPTION field, names it "Área de
        // preservação", and lists buffers 50 and 100 to match levels 1 and 2.
        Files.write(new File(pasta, "geofences.json").toPath(), ("{\"geofences\": [{\"ID\": \"APP\", \"type\": 1, \"name\":"
                + " \"Área de preservação\", \"icon\": \"\", \"layer\": \"GEOFENCES\", \"layer_description_field\": \"DESCRIPTION\","
                + " \"buffers\": [50, 100]}]}").getBytes(StandardCharsets.UTF_8));
    }
}
