/*
 * Places a Compass view bound to a MapView inside the activity's compass container and shifts that
 * container down by preset amounts. create() must run first: it builds the Compass, looks up the
 * container by R.id.compass, adds the compass to it and makes a tap call initRotation.
 * changeCompassPosition then rewrites the margins of that same container.
 */
package br.evvotec.gisagri.map.widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.Compass;

import com.esri.arcgisruntime.mapping.view.MapView;

public class CompassWidget {
    private MapView mapView;
    private Activity activity;
    private ViewGroup compassAndroidView;
    private Compass compass = null;

    public CompassWidget(Activity activity, MapView mapView, ViewGroup compassAndroidView) {
        this.mapView = mapView;
        this.activity = activity;
        this.compassAndroidView = compassAndroidView;
    }

    public CompassWidget create(){
        compass = new Compass(this.activity, null, mapView);
        // Replaces the container given to the constructor, so after create() the constructor
        // argument is no longer used.
        compassAndroidView = (ViewGroup) activity.findViewById(R.id.compass);
        compassAndroidView.addView(compass);
        compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compass.initRotation();
            }
        });
        return this;
    }

    public void changeCompassPosition(CompassPosition position){
        // Returns silently when there is no container or its layout params carry no margins, for
        // example when getLayoutParams is null before the view has a parent.
        if (compassAndroidView == null || !(compassAndroidView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }

        float scale = activity.getResources().getDisplayMetrics().density;
        // Heights are in dp: TOP and null keep 16, TOP_MEDIUM gives 60, TOP_BOTTOM 120; at density
        // 2.0, TOP_BOTTOM yields a 240 px top margin.
        int height = 16;
        if (position == CompassPosition.TOP_MEDIUM) {
            height = 50 + 10;
        } else if (position == CompassPosition.TOP_BOTTOM) {
            height = 50 + 50 + 20;
        }
        ((ViewGroup.MarginLayoutParams) compassAndroidView.getLayoutParams()).setMargins(16, ((int)((height * scale))), 16, 16);
        // Changing margins on the existing params object takes effect only after a layout pass,
        // which this requests.
        compassAndroidView.requestLayout();
    }

    public enum CompassPosition{
        TOP,
        TOP_MEDIUM, //TODO: RENOMEAR
        TOP_BOTTOM
    }

}
