/*
 * Holds a map view plus the text and bar views of an on-screen scale indicator. getRoundValue cuts
 * a length down to a round figure, and refreshScaleBarSize reads the screen density while a map
 * view exists.
 */
package br.evvotec.gisagri.map.widgets;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.esri.arcgisruntime.mapping.view.MapView;

public class ScaleWidget {
    private final double DEFAULT_WIDTH = 150.2347304987996;
    private MapView mapView;
    private Activity activity;
    private TextView scaleText;
    private View scaleBar;

    public ScaleWidget(Activity activity, MapView mapView, TextView scaleText, View scaleBar){
        this.mapView = mapView;
        this.activity = activity;
        this.scaleText = scaleText;
        this.scaleBar = scaleBar;
    }

    /**
     * Drops everything below the leading power of ten, up to thousands: 1234 gives 1000, 456 gives
     * 400, 57 gives 50, 3.7 gives 3. Values below 1 are returned unchanged, and NaN becomes 0.
     */
    private double getRoundValue(double lenght) {
        if(Double.isNaN(lenght))
            return 0.0;

        if (lenght >= 1000)
            return lenght - (lenght % 1000);
        else if (lenght >= 100)
            return lenght - (lenght % 100);
        else if (lenght >= 10)
            return lenght - (lenght % 10);
        else if (lenght >= 1)
            return (int)lenght;

        return lenght;
    }

    public void refreshScaleBarSize() {
        // Without a map view the refresh is skipped.
        if(mapView == null)
            return;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density =  dm.density;
    }
}
