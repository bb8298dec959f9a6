/*
 * Wraps the map's GPS floating action button: it shows or hides the button, swaps its icon between
 * walk states and tracks the current GPSMode. create() does no setup and only returns the instance
 * for chaining. The mode starts unset (null), and only enableWalkMode assigns it, always to WALK,
 * also showing a long toast, so getCurrentGPSMode can return null.
 */
package br.evvotec.gisagri.map.widgets;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import br.evvotec.gisagri.R;

import com.esri.arcgisruntime.mapping.view.MapView;
import com.getbase.floatingactionbutton.FloatingActionButton;

public class GPSWidget {
    private MapView mapView;
    private Activity activity;
    private FloatingActionButton gpsButton;

    private boolean isWalkLost;
    private boolean gpsOn;
    private GPSMode currentGPSMode;

    public GPSWidget(Activity activity, MapView mapView, FloatingActionButton gpsButton) {
        this.activity = activity;
        this.mapView = mapView;
        this.gpsButton = gpsButton;
    }

    public GPSWidget create(){
        return this;
    }

    //TODO: Centralizar a lógica do GPS (do mapa) e confirmar usuário para desligar o Walk


    private void enableWalkMode() {
        gpsButton.setImageResource(R.drawable.ic_action_walk_on);
        currentGPSMode = GPSMode.WALK;
        Toast.makeText(this.activity, this.activity.getString(R.string.walk_on), Toast.LENGTH_LONG).show();
    }

    //TODO: Load from shared preferences
    public void changeGPSButtonVisibility(boolean loadOfflineMapAreas){
        // A missing button makes this call a no-op.
        if(this.gpsButton == null)
            return;

        // GONE rather than INVISIBLE, so the hidden button gives up its layout space.
        this.gpsButton.setVisibility(loadOfflineMapAreas ? View.VISIBLE : View.GONE);
    }

    public GPSMode getCurrentGPSMode(){
        return this.currentGPSMode;
    }

    public enum GPSMode{
        INATIVO,
        GPS,
        WALK;

        /**
         * Maps stored ints: 0 to INATIVO, 1 to GPS, and any other value, negatives included, to
         * WALK.
         */
        public static GPSMode getType(int type) {
            switch (type){
                case 0:
                    return GPSMode.INATIVO;
                case 1:
                    return GPSMode.GPS;
                default:
                    return GPSMode.WALK;
            }
        }
    }

    public void lostWalkMode() {
        // Marks the walk as lost and restores the plain walk icon, but leaves currentGPSMode
        // unchanged.
        this.isWalkLost = true;
        this.gpsButton.setImageResource(R.drawable.ic_action_walk);
    }
}
