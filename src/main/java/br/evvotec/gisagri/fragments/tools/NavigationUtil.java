/*
 * Static helpers for a navigation screen. They turn distances and durations into localized text,
 * using string resources read through the application context. They speak instructions through a
 * TextToSpeech, set the direction image, and rotate the map toward the heading between two points.
 * They also test whether a route's last maneuver falls inside an envelope. The methods share no
 * state; each works only on the objects passed to it.
 */
package br.evvotec.gisagri.fragments.tools;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.GISagriApplication;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.tasks.networkanalysis.DirectionManeuver;
import com.esri.arcgisruntime.tasks.networkanalysis.Route;

class NavigationUtil {

    /**
     * The input is in meters. At 1 km or more, the km format gets the fractional km value. Below
     * that, the meters are truncated to an int and then cut down to a multiple of 10. For example,
     * 987.6 gives km 0.9876, then 987 meters, then 980.
     */
    static String formatDistance(Double distanceInMeters) {
        Context context = GISagriApplication.getAppContext();

        String distance;
        double metersToKm = 1000;
        double km = distanceInMeters / metersToKm;
        if (km >= 1) {
            distance = String.format(context.getString(R.string.navigation_distancia_valor_km), km);
        } else {
            int meters = (int) (km * metersToKm);
            // Subtracting the remainder rounds down to the nearest ten: 987 % 10 is 7, so 987
            // becomes 980.
            meters -= meters % 10;
            distance = String.format(context.getString(R.string.navigation_distancia_valor_metros), meters);
        }

        return distance;
    }

    /**
     * Zero or negative gives "-". From 60 minutes up, the value is split into hours and minutes:
     * 135 gives 2 and 15, and 120 gives the hours-only text. Below 60, the whole minutes are passed
     * to the format.
     */
    static String formatTimeInMinutes(Double minutes) {
        Context context = GISagriApplication.getAppContext();

        if (minutes <= 0) {
            return "-";
        }

        if (minutes >= 60) {
            // Both parts are truncated, not rounded: 135.7 gives hours 2 and 15.7 % 60, which
            // truncates to min 15. 60.5 gives min 0, so only the hours text is used.
            int hours = Double.valueOf(minutes / 60).intValue();
            int min = Double.valueOf(minutes % 60).intValue();

            if (hours <= 0 || min <= 0) {
                if (min == 0) {
                    return String.format(context.getString(R.string.route_time_h), String.valueOf(hours));
                }

                return String.format(context.getString(R.string.route_time_m), min);
            }

            return String.format(
                    context.getString(R.string.route_time_h_m),
                    String.valueOf(hours),
                    String.valueOf(min));
        }

        return String.format(context.getString(R.string.route_time_m), minutes.intValue());
    }

    /**
     * Stopping the current utterance and then queuing with QUEUE_FLUSH drops anything pending. The
     * newest text replaces whatever was playing or waiting.
     */
    static void speakText(TextToSpeech textToSpeech, String text) {
        if (textToSpeech.isSpeaking()) {
            textToSpeech.stop();
        }
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /**
     * Each call starts its own thread, which sleeps delay milliseconds before speaking. Separate
     * calls are ordered only by their delays. Any exception, including an interrupt during the
     * sleep, is swallowed, so nothing is spoken in that case.
     */
    static void runSpeechAsync(TextToSpeech textToSpeech, String text, int delay) {
        Runnable runnable = () -> {
            try {
                Thread.sleep(delay);
                speakText(textToSpeech, text);
            } catch (Exception e) {
            }
        };

        Thread thread = new Thread(runnable, "ServiceThread");
        thread.start();
    }

    /**
     * layoutView must contain the navigation_orientation_image view, and picId must be a drawable
     * resource id.
     */
    static void updateDirectionImage(View layoutView, int picId) {
        ((ImageView) layoutView
                .findViewById(R.id.navigation_orientation_image))
                .setImageResource(picId);
    }

    /**
     * Rotates the map to the angle of p1→p2, measured from the +Y axis. acos of dy/distance gives
     * 0 to 180 degrees, and the angle is negated when dx is negative. For p2−p1 = (1,1):
     * acos(1/√2) = 45. For (−1,0): acos(0) = 90, then −90. Identical points give 0/0, so NaN is
     * passed on.
     */
    static void ajustRotateAngle(MapView mapView, Point p1, Point p2) {
        double b = p2.getX() - p1.getX();
        double a = p2.getY() - p1.getY();
        double c = Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
        double angulo = Math.acos(a / c);
        angulo = angulo * 180 / Math.PI;

        if (b < 0) {
            angulo = angulo * -1;
        }

        mapView.setViewpointRotationAsync(angulo);
    }

    /**
     * The route needs at least one direction maneuver; with an empty list, index −1 throws. The
     * last maneuver's geometry is projected into mapViewSpatialReference before the intersection
     * test, so both geometries are compared in the same reference.
     */
    static boolean isFinalRoute(Route route, Polygon commonEnvelope, SpatialReference mapViewSpatialReference) {
        DirectionManeuver lastManeuver = route.getDirectionManeuvers().get(route.getDirectionManeuvers().size() - 1);

        Geometry lastPointRoute = GeometryEngine.project(lastManeuver.getGeometry(), mapViewSpatialReference);

        return GeometryEngine.intersects(commonEnvelope, lastPointRoute);
    }
}
