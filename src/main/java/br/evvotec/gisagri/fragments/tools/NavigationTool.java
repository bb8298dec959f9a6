/*
 * Drives turn-by-turn guidance along a computed route in a fragment shown over a map view. The
 * inner listener takes each location fix, updates the speed-limit panel, projects the position to
 * Web Mercator, recenters the map and passes the point to navigationTo. That method waits until
 * the user comes within 10 map units of the first maneuver. It then measures progress along the
 * current maneuver, moves to the next maneuver when the user reaches it, asks the RouteTool to
 * recalculate when the user strays, and stops listening at the destination. Text is shown and
 * spoken through updateDirection, and speed limits come from blocking queries on the RouteTool's
 * street layer, with shared fields holding the current maneuver, banked distance and speech flags.
 */
package br.evvotec.gisagri.fragments.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.fragments.utils.TextDrawable;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ResourcesUtil;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.location.LocationDataSource;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.tasks.networkanalysis.DirectionManeuver;
import com.esri.arcgisruntime.tasks.networkanalysis.Route;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Meant to be built through the package constructor that takes the route. That constructor
 * registers the location listener at once, so fixes can arrive before the view exists; several
 * view-updating methods check getView or their widgets first.
 */
public class NavigationTool extends Fragment implements TextToSpeech.OnInitListener {

    private TextView txvwSpeedLimit;
    private TextView txvwCurrentSpeed;
    private LinearLayout lnltPanelSpeedLimitAlert;
    private LinearLayout lnltPlaca;
    private LinearLayout lnltPanelSpeedLimitText;
    private FrameLayout fmltPanelDirections;
    private ImageView imvwSpeedLimitNextSegment;
    private LinearLayout lnltPanelSpeedProxSeg;

    /**
     * The maneuver being followed. It stays null until the user first comes near the first
     * maneuver, and navigationTo branches on that.
     */
    private DirectionManeuver initialRoute = null;
    /* Envia speech uma vez ate o usuario entrar na rota */
    private boolean prvNxt = false;
    /* Envia speech da proxima rota apenas uma vez*/
    private boolean prvNxt2 = false;
    private Geometry distanciaRouteAtual;
    /**
     * Sum of the straight-line progress banked each time a next maneuver was reached. Together
     * with the current progress it is subtracted from the route length to get the remaining
     * distance.
     */
    private double distanciaPercorridaTotal = 0.0;
    /**
     * Speed limit of the current maneuver's street, read by the speed panel on each fix; 0 hides
     * the sign.
     */
    private Integer maxSpeed = 0;
    private Integer maxSpeedProxSeg = 0;
    /**
     * Direction text of the current or upcoming maneuver, reused by updateDistanceRoute when it
     * rebuilds the banner.
     */
    private String textoDirecao;
    /**
     * WKID 102100 is Web Mercator. Buffers and distances here are computed against it, so radii
     * such as 10, 20 and 200 are in its units (meters).
     */
    private SpatialReference spatialReference = SpatialReference.create(102100);

    private TextToSpeech textToSpeech;
    private RouteTool routeToolInstance;
    private MapView mapView;
    private LocationDisplay locationDisplay;
    private List<DirectionManeuver> navigationRoutes;
    /**
     * The same instance is passed to the RouteTool when navigation is closed or the route is
     * recreated, and it is removed from the location display at the destination.
     */
    NavigationLocationListener navigationLocationListener;
    private Route route;

    /**
     * Keeps the collaborators and registers the listener immediately. Creating the listener also
     * resets distance, flags and the current maneuver, so each construction starts from the first
     * maneuver.
     */
    NavigationTool(@NonNull RouteTool routeTool, @NonNull MapView mapView,
                   @NonNull List<DirectionManeuver> navigationRoutes, Route route) {
        this.routeToolInstance = routeTool;
        this.mapView = mapView;
        this.locationDisplay = mapView.getLocationDisplay();
        this.navigationRoutes = navigationRoutes;
        navigationLocationListener = new NavigationLocationListener();
        locationDisplay.addLocationChangedListener(navigationLocationListener);
        this.route = route;
    }

    /**
     * Used only by the system when it recreates the fragment (e.g. on rotation). Without its route
     * and map, the tool removes itself.
     */
    public NavigationTool() {
    }

    @Override
    public void onInit(int status) {
        // The status argument is not checked. If the language of the default locale is not
        // available, speech falls back to English.
        if (textToSpeech != null && textToSpeech.isLanguageAvailable(Locale.getDefault()) < TextToSpeech.LANG_AVAILABLE) {
            textToSpeech.setLanguage(Locale.ENGLISH);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup
            container, @Nullable Bundle savedInstanceState) {
        // Recreated by the system, the constructor with the route has not run: the tool removes
        // itself.
        if (mapView == null) {
            // Removing itself and returning null leaves no view; onActivityCreated skips setup
            // through the same mapView check.
            getParentFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_navigation_tool, container, false);

        Activity activity = getActivity();

        if (activity != null) {
            /* cria o componente para enviar mensagens */
            textToSpeech = new TextToSpeech(activity.getApplicationContext(), this);
        }

        txvwSpeedLimit = view.findViewById(R.id.txvwSpeedLimit);
        lnltPanelSpeedLimitAlert = view.findViewById(R.id.lnltPanelSpeedLimitAlert);
        lnltPlaca = view.findViewById(R.id.lnltPlaca);
        lnltPanelSpeedLimitText = view.findViewById(R.id.lnltPanelSpeedLimitText);
        lnltPanelSpeedProxSeg = view.findViewById(R.id.lnltPanelSpeedProxSeg);
        txvwCurrentSpeed = view.findViewById(R.id.txvwCurrentSpeed);

        fmltPanelDirections = view.findViewById(R.id.fmltPanelDirections);
        imvwSpeedLimitNextSegment = view.findViewById(R.id.imvwSpeedLimitNextSegment);
        // NAVIGATION auto-pan keeps the map following the device while guidance runs.
        locationDisplay.setAutoPanMode(LocationDisplay.AutoPanMode.NAVIGATION);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView is available when the initial banner, distance and
        // time are filled in.
        if (mapView != null)
            initUIComponents();
    }

    private void initUIComponents() {
        String dirTxt = getResources().getString(R.string.route_txt_route_ini_pos);
        // Shows the prompt to reach the route start and speaks it at once (delay 0, runSpeech
        // true).
        updateDirection(dirTxt, dirTxt, 0, true);
        updateMainDistance(route.getTotalLength());

        String timeF = NavigationUtil.formatTimeInMinutes(route.getTotalTime());
        View fragmentParent = getView();

        if (fragmentParent != null) {
            TextView textView = fragmentParent.findViewById(R.id.route_time);
            textView.setText(timeF);

            ImageView navigationClose = fragmentParent.findViewById(R.id.navigation_close);
            // The close icon hands control back to the RouteTool together with this tool's
            // listener.
            navigationClose.setOnClickListener(view ->
                    routeToolInstance.finishNavigationMode(navigationLocationListener, true));
        }
    }

    /**
     * Single path for banner text, arrow icon and speech: message is displayed and messageSpeech
     * is spoken. A positive runSpeechDelay wins over runSpeech, so delayed speech is scheduled
     * even when runSpeech is false.
     */
    private void updateDirection(String message, String messageSpeech, int runSpeechDelay,
                                 boolean runSpeech) {
        View viewParent = getView();

        if (viewParent != null) {
            TextView tvOrientation = viewParent.findViewById(R.id.navigation_orientation_text);

            // Texts longer than 50 characters are cut to 49 plus an ellipsis, so 60 characters
            // become 52. The icon keywords are then searched only in the cut text.
            if (message.length() > 50) {
                message = message.substring(0, 49) + "...";
            }

            tvOrientation.setText(message);

            message = message.toLowerCase();

            // Keywords are tested in order on the lowercased text, in English and Portuguese. Text
            // containing both "left" and "right" gets the left arrow, and "go" also matches inside
            // longer words. Text with no keyword gets the finish icon.
            if (message.contains("left") || message.contains("esquerda")) {
                NavigationUtil.updateDirectionImage(viewParent, R.drawable.ic_nav_left);
            } else if (message.contains("right") || message.contains("direita")) {
                NavigationUtil.updateDirectionImage(viewParent, R.drawable.ic_nav_right);
            } else if (message.toLowerCase().contains("continue") || message.contains("straight") ||
                    message.contains("siga") || message.contains("go")) {
                NavigationUtil.updateDirectionImage(viewParent, R.drawable.ic_nav_up);
            } else if (message.contains("u-turn")) {
                NavigationUtil.updateDirectionImage(viewParent, R.drawable.nav_uturn);
            } else {
                NavigationUtil.updateDirectionImage(viewParent, R.drawable.ic_nav_finish);
            }

            if (runSpeechDelay > 0) {
                NavigationUtil.runSpeechAsync(textToSpeech, messageSpeech, runSpeechDelay);
            } else if (runSpeech) {
                // Immediate speech uses the lowercased text, while the delayed path passes it
                // unchanged.
                NavigationUtil.speakText(textToSpeech, messageSpeech.toLowerCase());
            }
        }
    }

    /**
     * Writes the formatted distance to the same label that updateDistance refreshes on each fix.
     */
    private void updateMainDistance(double distance) {
        if (getView() != null) {
            TextView textView = getView().findViewById(R.id.route_distance);
            textView.setText(NavigationUtil.formatDistance(distance));
        }
    }

    /**
     * Este método será chamado sempre em que houver uma mudança da localização.
     */
    private void navigationTo(Point point) {

        // Expects the point already in Web Mercator. Any exception from geometry calls or speed
        // queries is logged and this fix is dropped, so the next fix tries again.
        try {
            if (initialRoute == null) {

                DirectionManeuver drivingDirection = navigationRoutes.get(0);
                // Before guidance starts, the first maneuver must intersect a 10-unit buffer
                // around the user. Until then each fix only updates the speed panel and the map
                // position.
                Polygon distanciaLocAtualPoly = GeometryEngine.buffer(point, 10.0);

                if (GeometryEngine.intersects(distanciaLocAtualPoly, drivingDirection.getGeometry())) {
                    getMaxSpeed(GeometryEngine.project(drivingDirection.getGeometry(), spatialReference));
                    setInitialRoute(drivingDirection);
                }

            } else {
                // Progress is measured from the maneuver's start. That start is the geometry
                // itself when it is a point, otherwise the first vertex of its first part.
                Geometry inialRouteX = initialRoute.getGeometry() instanceof Point ? initialRoute.getGeometry() :
                        ((Polyline) initialRoute.getGeometry()).getParts().get(0).getPoint(0);

                // Straight-line distance from that start, not distance along the maneuver's line.
                double distancePercorrida = GeometryEngine.distanceBetween(point, GeometryEngine.project(
                        inialRouteX, spatialReference));

                // Example: with a route of 1000, 300 banked and 120 from the current start, 580
                // remains.
                double distanciaDestinoFinal = route.getTotalLength() -
                        (distanciaPercorridaTotal + distancePercorrida);

                updateDistance(distanciaDestinoFinal);
                updateDistanceRoute(distancePercorrida, distanciaDestinoFinal);

                // The next maneuver is the one after the current one in the list. At the last
                // maneuver the code checks for arrival instead.
                int nextRouteIndex = navigationRoutes.indexOf(initialRoute) + 1;

                if (nextRouteIndex < navigationRoutes.size()) {
                    checkNextRoute(point, navigationRoutes.get(nextRouteIndex), distancePercorrida);
                } else {

                    // Arrival uses a wider 20-unit buffer. When the user has not arrived, the
                    // off-route check still runs.
                    Polygon distanciaFinalPoly = GeometryEngine.buffer(point, 20.0);

                    if (NavigationUtil.isFinalRoute(route, distanciaFinalPoly, spatialReference)) {
                        setLastRoute();
                    } else {
                        verifyOutRoute(point);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("navigationTo", e.getMessage());
            Log.e("navigationTo", Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * The banner shows the smaller of what remains on this maneuver and what remains to the
     * destination. Example: length 300, 120 travelled and 150 to the destination shows 150. The
     * banner only changes text here: delay 0 with runSpeech false stays silent.
     */
    private void updateDistanceRoute(double distancePercorrida, double distanciaDestinoFinal) {

        double totalDirecaoAtual = initialRoute.getLength();
        double distanciaDirecao = totalDirecaoAtual - distancePercorrida;
        double distanciaProseguir;

        if (distanciaDirecao > distanciaDestinoFinal) {
            distanciaProseguir = distanciaDestinoFinal;
        } else {
            distanciaProseguir = distanciaDirecao;
        }

        String distanciaLabel = NavigationUtil.formatDistance(distanciaProseguir);
        // The empty middle argument leaves the time field of the format blank.
        String message = String.format(mapView.getContext().getString(
                R.string.navigation_orientacao_label_resumido), textoDirecao, "", distanciaLabel);
        updateDirection(message, message, 0, false);
    }

    /**
     * Runs once, when the first maneuver is reached. It announces the maneuver with total route
     * time and distance, then makes it current.
     */
    private void setInitialRoute(DirectionManeuver drivingDirection) {

        double timeTotal = route.getTotalTime();
        textoDirecao = drivingDirection.getDirectionText();
        String distancia = NavigationUtil.formatDistance(drivingDirection.getLength());
        distanciaRouteAtual = drivingDirection.getGeometry();

        String time = "";

        // Time is included only when the route reports a positive total time.
        if (timeTotal > 0) {
            time = NavigationUtil.formatTimeInMinutes(timeTotal) + " " + getString(R.string.route_minutes) + ".";
        }

        String message = String.format(mapView.getContext().getString(
                R.string.navigation_orientacao_label_resumido), textoDirecao, time, distancia);

        // The spoken form joins direction, the localized "in" text and the distance, without the
        // time.
        String messageSpeech = textoDirecao + mapView.getContext().getString(R.string.route_in) + distancia;
        prvNxt = false;
        updateDirection(message, messageSpeech, 0, true);
        // For a polyline maneuver, setCurrentRoute replaces this banner straight away and queues a
        // second, delayed announcement.
        setCurrentRoute(drivingDirection);
    }

    /**
     * Makes the maneuver current. Only polyline maneuvers rotate the map, announce their distance,
     * hide the next-segment limit and reset prvNxt here.
     */
    private void setCurrentRoute(DirectionManeuver drivingDirection) {

        initialRoute = drivingDirection;

        if (initialRoute.getGeometry() instanceof Polyline) {
            Polyline polilinha = (Polyline) initialRoute.getGeometry();
            Point startPoint = polilinha.getParts().get(0).getPoint(0);
            // Heading runs from the first vertex of the first part to the end point of the last
            // part.
            Point endPoint = polilinha.getParts().get(polilinha.getParts().size() - 1).getEndPoint();

            NavigationUtil.ajustRotateAngle(mapView, startPoint, endPoint);

            String distancia = NavigationUtil.formatDistance(drivingDirection.getLength());
            String directionMessage = String.format(mapView.getContext().getString(R.string.route_info_siga), distancia);

            // Clearing prvNxt lets displayNewInfoNextDirection preview the upcoming maneuver again
            // for this segment.
            prvNxt = false;
            // A positive delay sends speech through runSpeechAsync, so this line is spoken later
            // rather than at once.
            updateDirection(directionMessage, directionMessage, 5000, true);
            hideNextSegmentMaxSpeed();
        }
    }

    /**
     * Removing the listener first stops later fixes, so speed checks, recentering and routing end
     * at arrival.
     */
    private void setLastRoute() {

        locationDisplay.removeLocationChangedListener(navigationLocationListener);
        DialogUtils.showSuccessDialog(getActivity(), getString(R.string.route_msg_title),
                getString(R.string.route_msg_dst_alcancado));

        updateDirection(getString(R.string.route_msg_dst_alcancado),
                getString(R.string.route_msg_dst_alcancado_esp), 0, true);
    }

    /**
     * Called on every fix while a next maneuver exists. prvNxt lets the full preview speak once
     * and prvNxt2 allows one short reminder per segment. The distance argument is the bucket
     * chosen by checkNextRoute, not a measured distance.
     */
    private void displayNewInfoNextDirection(Point currentPoint, DirectionManeuver drivingDirection,
                                             double distanceInFeet) throws ExecutionException, InterruptedException {

        if (!prvNxt) {
            // Compares the next maneuver's second vertex, or its whole geometry when it is not a
            // polyline, with the current point. As a point-to-point test this holds only when the
            // positions coincide.
            Geometry drivingDirectionGeometry = drivingDirection.getGeometry().getGeometryType().
                    equals(GeometryType.POLYLINE) ? ((Polyline) drivingDirection.getGeometry()).
                    getParts().get(0).getPoint(1) : drivingDirection.getGeometry();

            boolean startInsideNextRoute = GeometryEngine.intersects(currentPoint,
                    GeometryEngine.project(drivingDirectionGeometry, spatialReference));

            if (!startInsideNextRoute) {

                // Shows the next street's limit before that maneuver is reached.
                showNextSegmentMaxSpeed(drivingDirection.getGeometry());

                // The time shift is shown as returned, with the minutes label, and only when
                // positive.
                double manerverTime = drivingDirection.getEstimatedArrivalTimeShift();
                String timeF = "";

                if (manerverTime > 0) {
                    timeF = manerverTime + " " + getString(R.string.route_minutes) + ".";
                }

                textoDirecao = drivingDirection.getDirectionText();

                String message = String.format(mapView.getContext().getString(
                        R.string.navigation_orientacao_label), textoDirecao, timeF,
                        (int) distanceInFeet);

                String messageSpeech = String.format(mapView.getContext().getString(
                        R.string.navigation_orientacao_speak), (int) distanceInFeet, textoDirecao);
                prvNxt = true;
                prvNxt2 = false;

                // For a bucket of 20 or less only the bare direction text is spoken; otherwise the
                // longer phrase with the distance.
                updateDirection(message, distanceInFeet <= 20.0 ? textoDirecao : messageSpeech, 0, true);
            }
        } else {

            // While waiting for the next maneuver, the current maneuver's limit is re-queried on
            // each fix. The first maneuver is skipped because navigationTo already read its limit.
            if (initialRoute != navigationRoutes.get(0)) {
                getMaxSpeed(GeometryEngine.project(initialRoute.getGeometry(), spatialReference));
            }

            // The reminder applies only to buckets above 20. It fires when the next maneuver is
            // outside a 20-unit buffer, then sets prvNxt2 so it is not repeated.
            if (!prvNxt2 && distanceInFeet > 20.0) {
                Polygon distanciaLocAtualPoly = GeometryEngine.buffer(currentPoint, 20.0);
                boolean inside = GeometryEngine.intersects(GeometryEngine.
                        project(distanciaLocAtualPoly, spatialReference), GeometryEngine.project
                        (drivingDirection.getGeometry(), spatialReference));

                if (!inside) {
                    textoDirecao = drivingDirection.getDirectionText();
                    prvNxt = true;
                    prvNxt2 = true;
                    updateDirection(textoDirecao, textoDirecao, 0, true);
                }
            }
        }
    }

    /**
     * Refreshed on each fix with the remaining distance to the destination.
     */
    private void updateDistance(double distancia) {
        if (getView() != null) {
            TextView textView = getView().findViewById(R.id.route_distance);
            textView.setText(NavigationUtil.formatDistance(distancia));
        }
    }

    private void checkNextRoute(Point currentPoint, DirectionManeuver drivingDirection, double distancePercorrida)
            throws ExecutionException, InterruptedException {

        // Maps the current maneuver length to a bucket: up to 20 gives 10, up to 50 gives 20, up
        // to 100 gives 50, up to 200 gives 100, up to 500 gives 200, and above that 500. For
        // example, 130 gives 100. A NaN length matches no branch and leaves 0.
        double distanciaRouteParaAExibir = 0.0;
        double distanciaRouteAtualInicial = initialRoute.getLength();

        if (distanciaRouteAtualInicial <= 10.0) {
            distanciaRouteParaAExibir = 10.0;
        } else if (10.0 < distanciaRouteAtualInicial && distanciaRouteAtualInicial <= 20.0) {
            distanciaRouteParaAExibir = 10.0;
        } else if (20.0 < distanciaRouteAtualInicial && distanciaRouteAtualInicial <= 50.0) {
            distanciaRouteParaAExibir = 20.0;
        } else if (50.0 < distanciaRouteAtualInicial && distanciaRouteAtualInicial <= 100.0) {
            distanciaRouteParaAExibir = 50.0;
        } else if (100.0 < distanciaRouteAtualInicial && distanciaRouteAtualInicial <= 200.0) {
            distanciaRouteParaAExibir = 100.0;
        } else if (200.0 < distanciaRouteAtualInicial && distanciaRouteAtualInicial <= 500.0) {
            distanciaRouteParaAExibir = 200.0;
        } else if (distanciaRouteAtualInicial > 500.0) {
            distanciaRouteParaAExibir = 500.0;
        }

        displayNewInfoNextDirection(currentPoint, drivingDirection, distanciaRouteParaAExibir);
        Polygon distanciaLocAtualPoly = GeometryEngine.buffer(currentPoint, 10.0);

        // Coming within 10 units of the next maneuver ends the current one. Its progress is banked
        // first, because progress is then measured from the new maneuver's start.
        if (GeometryEngine.intersects(distanciaLocAtualPoly,
                GeometryEngine.project(drivingDirection.getGeometry(), spatialReference))) {
            distanciaPercorridaTotal += distancePercorrida;
            setCurrentRoute(drivingDirection);
        } else {
            // Otherwise each such fix is checked against the current maneuver.
            verifyOutRoute(currentPoint);
        }
    }

    /**
     * Off-route means no part of the current maneuver lies within 200 units of the user. A toast
     * is shown and the RouteTool rebuilds the route from the current point with this listener.
     * This runs on every fix that reaches it.
     */
    private void verifyOutRoute(Point currentPoint) {
        Polygon distanciaLocAtualPoly = GeometryEngine.buffer(currentPoint, 200.0);
        boolean insideInitialRoute = GeometryEngine.intersects(distanciaLocAtualPoly, GeometryEngine.project
                (initialRoute.getGeometry(), spatialReference));

        if (!insideInitialRoute) {

            try {
                // The toast is wrapped so that a failure to show it is printed and the
                // recalculation below still happens.
                Toast.makeText(mapView.getContext(),
                        mapView.getContext().getString(R.string.route_text_recalculating),
                        Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e("pointSumiu", "X: " + currentPoint.getX() + " " + currentPoint.getY());
            routeToolInstance.recreateRoute(currentPoint, navigationLocationListener);
        }
    }

    /**
     * Queries only when the RouteTool has feature tables, and creates the street layer on first
     * use. On any failure maxSpeed keeps its previous value.
     */
    private void getMaxSpeed(Geometry geometry) {

        try {
            if (routeToolInstance.getFeatureTables() != null && !routeToolInstance.getFeatureTables().isEmpty()) {
                if (routeToolInstance.getStreetLayer() == null) {
                    routeToolInstance.setStreetLayer();
                }
                maxSpeed = setMaxSpeed(geometry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the next segment's limit and shows it when nonzero. A zero result leaves the panel
     * unchanged.
     */
    private void showNextSegmentMaxSpeed(Geometry geometry) {

        try {
            maxSpeedProxSeg = setMaxSpeed(geometry);

            if (maxSpeedProxSeg != 0) {
                if (lnltPanelSpeedProxSeg != null && imvwSpeedLimitNextSegment != null) {
                    lnltPanelSpeedProxSeg.setVisibility(View.VISIBLE);
                    imvwSpeedLimitNextSegment.setImageDrawable(new TextDrawable(mapView.getContext(),
                            String.valueOf(maxSpeedProxSeg), ColorStateList.valueOf(Color.BLACK),
                            28.F, TextDrawable.VerticalAlignment.BASELINE));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the views up again by id. It hides the panel and resets its image to "-" only when the
     * panel was visible.
     */
    private void hideNextSegmentMaxSpeed() {

        View viewParent = getView();

        if (viewParent != null) {
            LinearLayout linearLayoutProxSegment = viewParent.findViewById(R.id.lnltPanelSpeedProxSeg);
            ImageView imvwProxSegment = viewParent.findViewById(R.id.imvwSpeedLimitNextSegment);

            if (linearLayoutProxSegment.getVisibility() == View.VISIBLE) {
                linearLayoutProxSegment.setVisibility(View.GONE);
                imvwProxSegment.setImageDrawable(new TextDrawable(getContext(),
                        "-", ColorStateList.valueOf(Color.BLACK),
                        28.F, TextDrawable.VerticalAlignment.BASELINE));
            }
        }
    }

    /**
     * Blocks the calling thread on the query future until the street table answers. Returns the
     * first nonzero MAX_SPEED among intersecting features, or 0 when none match or all are zero.
     */
    private int setMaxSpeed(Geometry geometry) throws ExecutionException, InterruptedException {

        QueryParameters msgQuery = new QueryParameters();
        // A polyline is reduced to the second vertex of its first part, so the query targets the
        // street at the start of the segment rather than every street the line crosses.
        Geometry geometryX = geometry.getGeometryType().equals(GeometryType.POLYLINE) ? ((Polyline) geometry).
                getParts().get(0).getPoint(1) : geometry;

        msgQuery.setGeometry(geometryX);
        msgQuery.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);

        // consulta as ruas que intersectam a geometria
        ListenableFuture<FeatureQueryResult> featureQueryResultFuture =
                routeToolInstance.getStreetLayer().getFeatureTable().queryFeaturesAsync(msgQuery);

        // aguarda o resultado da consulta
        FeatureQueryResult featureQueryResult = featureQueryResultFuture.get();
        int maxSpeed = 0;

        for (Feature feature : featureQueryResult) {
            // usa a primeira velocidade maxima diferente de zero
            maxSpeed = (Integer) feature.getAttributes().get("MAX_SPEED");
            if (maxSpeed != 0) {
                break;
            }
        }

        return maxSpeed;
    }

    /**
     * Inner class so it can read and reset the fragment's navigation fields. All of its work runs
     * once per location fix.
     */
    class NavigationLocationListener implements LocationDisplay.LocationChangedListener {

        /**
         * Earliest time the overspeed sound may play again. It starts at creation time, so the
         * first overspeed plays at once.
         */
        private Calendar proximoAlertaSpeedLimit = Calendar.getInstance();

        /**
         * Resets the shared progress, so a newly created listener restarts guidance from the first
         * maneuver.
         */
        NavigationLocationListener() {
            distanciaPercorridaTotal = 0.0;
            prvNxt = false;
            prvNxt2 = false;
            initialRoute = null;
        }

        private void mannagePanelSpeed(@NonNull LocationDataSource.Location locationAtual) {
            // Velocity times 3.6 converts m/s to km/h and the cast truncates, so 25 m/s gives 90.
            int velocidadeAtualM = (int) (locationAtual.getVelocity() * 3.6);
            Activity activity = getActivity();
            Context context = getContext();

            // Skips this step while the fragment is detached or before its views are bound.
            if (activity != null && lnltPlaca != null) {
                if (maxSpeed != null && maxSpeed > 0) {
                    txvwSpeedLimit.setText(String.valueOf(maxSpeed));
                    txvwCurrentSpeed.setText(velocidadeAtualM + "km/h");

                    if (lnltPlaca.getVisibility() == View.GONE) {
                        lnltPlaca.setVisibility(View.VISIBLE);
                    }

                    if (velocidadeAtualM > maxSpeed) {
                        // The sound plays at most once every 30 seconds while speeding; the red
                        // styling is applied on every fix.
                        if (proximoAlertaSpeedLimit.before(Calendar.getInstance())) {
                            Uri notification = ResourcesUtil.getUriFromResources(activity,
                                    R.raw.speed_limit_alert);
                            Ringtone r = RingtoneManager.getRingtone(activity.getApplicationContext(), notification);
                            r.play();

                            proximoAlertaSpeedLimit = Calendar.getInstance();
                            proximoAlertaSpeedLimit.add(Calendar.SECOND, 30);
                        }

                        lnltPanelSpeedLimitAlert.setBackgroundColor(ResourcesUtil.getColorFromResources
                                (context, R.color.red_error));
                        fmltPanelDirections.setBackgroundColor(ResourcesUtil.getColorFromResources
                                (context, R.color.red_error));

                        lnltPlaca.setBackground(ResourcesUtil.getDrawableFromResources(context, R.drawable.solid_circle_with_stroke_black));
                        lnltPanelSpeedLimitText.setVisibility(View.VISIBLE);
                    } else {
                        lnltPanelSpeedLimitAlert.setBackgroundColor(Color.TRANSPARENT);
                        fmltPanelDirections.setBackgroundColor(ResourcesUtil.getColorFromResources
                                (context, R.color.green_emerald));

                        lnltPlaca.setBackground(ResourcesUtil.getDrawableFromResources
                                (context, R.drawable.solid_circle_with_stroke_blue));
                        lnltPanelSpeedLimitText.setVisibility(View.GONE);
                    }
                } else {
                    // An unknown limit (0) hides the sign entirely.
                    lnltPlaca.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onLocationChanged(LocationDisplay.LocationChangedEvent locationChangedEvent) {

            // A null event is ignored.
            if (locationChangedEvent == null) {
                return;
            }

            LocationDataSource.Location locationAtual = locationChangedEvent.getLocation();
            // The speed panel updates even when the fix has no position.
            mannagePanelSpeed(locationAtual);

            Point locationPoint = locationAtual.getPosition();

            if (locationPoint != null) {
                // Treats X and Y as WGS84 longitude and latitude and projects them to Web
                // Mercator, which the later geometry tests expect.
                Point currentPointoP = new Point(locationPoint.getX(), locationPoint.getY(),
                        SpatialReference.create(4326));
                currentPointoP = (Point) GeometryEngine.project(currentPointoP, spatialReference);

                // Recenters at the current scale before the routing logic runs.
                mapView.setViewpointAsync(new Viewpoint(currentPointoP, mapView.getMapScale()));
                navigationTo(currentPointoP);
            }
        }
    }
}
