/*
 * Watches GPS fixes and shows geofence alerts on an activity's map screen. The constructor opens
 * the geofence geodatabase asynchronously. Once the buffers table loads, it wraps the table in a
 * layer, starts location updates through a retry loop that waits for the load flag, and installs a
 * report callback. Each fix is queried against the buffer polygons on a worker thread and
 * reconciled by ProcessGeofencesTask. The result goes back to the callback, which sounds an alert
 * for the first notification and redraws the panel. Swiping the headline left dismisses it in the
 * notification table, and stopForegroundNotification removes updates and clears that table.
 */
package br.evvotec.gisagri.modules.geofence;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.GeofenceNotificationAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.geofence.GeofenceDAO;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PermissionUtil;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.TextSpeech;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

public class GeofencesNotificationManager {

    /**
     * Compared against each table's upper-cased name, so the stored table name may use any letter
     * case.
     */
    private static   String BUFFERS_TABLE = "GEOFENCES_BUFFERS";
    /**
     * Swipe threshold in touch coordinates: the headline is dismissed only when the leftward swipe
     * exceeds 400.
     */
    private static  final int MIN_DISTANCE = 400;
    /**
     * Minimum interval in milliseconds between GPS updates, passed to requestLocationUpdates
     * together with a one-metre minimum distance.
     */
    private static  int MIN_TIME = 2000;
    Activity activity;
    FeatureLayer buffersLayer;
    LocationManager locationManager;
    double gpsBuffer;
    /**
     * Together with LOAD_DELAY (milliseconds) this bounds tryToLoad: counting from tries = 1, the
     * load flag is checked at tries 1 through 5, which is five checks with four one-second waits,
     * before the failure is logged.
     */
    private  int MAX_TRIES = 5;
    private  int LOAD_DELAY = 1000;
    /**
     * Null until the geodatabase listener sets it; ProcessGeofencesTask does nothing while it is
     * null.
     */
    private INotificationReport notificationReport;
    private TextSpeech textSpeech;
    private int tries = 0;

    /**
     * Offset between the view's x and the raw touch x at ACTION_DOWN, so that during a drag the
     * view keeps its position relative to the finger.
     */
    private float dX;
    private float downX;
    /**
     * Main-looper handler used for load retries, for handing intersection results back to the main
     * thread and for the delayed alert stop.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each fix is intersected on a worker thread. The result is then reconciled, from the main
     * thread, in a background task, which reports to notificationReport.
     */
    private LocationListener locationListener = location -> new Thread(() -> {
        List<Feature> intersectedFeatures = intersectFeatures(location);
        // afterIntersect starts an AsyncTask, which is started from the main thread, so the worker
        // posts the call here instead of making it itself.
        handler.post(() -> afterIntersect(intersectedFeatures, true));
    }).start();

    /**
     * Set once the geodatabase has finished loading, whether or not the buffers table has;
     * tryToLoad and intersectFeatures both test it.
     */
    private boolean hasLoadedDB;
    private Context context;

    /**
     * gpsBuffer and textSpeech are set before the asynchronous load starts, so they are ready
     * before any load callback runs.
     */
    public GeofencesNotificationManager(Context context, Activity activity) {
        this.activity = activity;
        this.context = context;
        gpsBuffer = getGpsBuffer();
        textSpeech = new TextSpeech(context);
        hasLoadedDB = false;
        getBufferesLayer();
    }

    /**
     * Loads the geodatabase asynchronously. For each table whose upper-cased name is
     * GEOFENCES_BUFFERS, it waits for that table to load, wraps it in buffersLayer, starts
     * location tracking and installs the callback. An exception while opening is only printed,
     * which leaves buffersLayer null and tracking unstarted.
     */
    private void getBufferesLayer() {
        try {
            final Geodatabase gdb = new Geodatabase(Database.TABLE_GEOFENCE.getPath() + GeofenceDAO.GEODB_NAME);
            gdb.addDoneLoadingListener(() -> {
                List<GeodatabaseFeatureTable> gdbTables = gdb.getGeodatabaseFeatureTables();
                                                for (final GeodatabaseFeatureTable table : gdbTables) {
                                                    if (BUFFERS_TABLE.equals(table.getTableName().toUpperCase())) {
                                                        table.addDoneLoadingListener(() -> {
                                                            buffersLayer = new FeatureLayer(table);
                                                            // If hasLoadedDB is not yet true at this point,
                                                            // tryToLoad re-checks it after one-second delays.
                                                            startForegroundNotification();
                                                            // Only the first (headline) notification can trigger
                                                            // an alert, and the panel is then redrawn; an empty
                                                            // list just hides it.
                                                            setNotificationReport(notifications -> {
                                                                if(notifications.size()>0){
                                                                    alertForeground(notifications.get(0));
                                                                }
                                                                buildLayout(notifications);
                                                            });
                                                        });
                                                        table.loadAsync();
                                                    }
                                                }
                // Set after the loop whether or not a buffers table was found; a missing table
                // shows up as the null-layer log in initLocationManager.
                hasLoadedDB = true;
                                        });
            gdb.loadAsync();
        } catch (
                Exception e)

        {
            e.printStackTrace();
        }
    }

    public void setNotificationReport(INotificationReport notificationReport) {
        this.notificationReport = notificationReport;
    }

    /**
     * Resets tries to 1 and runs the first check synchronously; any further checks run later from
     * the handler.
     */
    public void startForegroundNotification() {
        this.tries = 1;
        Runnable loadTask = tryToLoad();
        loadTask.run();
    }

    /**
     * Each runnable either starts location updates or posts a new runnable, until the flag is set
     * or tries reaches MAX_TRIES. Trace: tries goes 1→2→3→4→5 across four delayed reposts, and at
     * 5 the failure is logged and nothing more is posted.
     */
    private Runnable tryToLoad()
    {
        return ()->{
                        if (hasLoadedDB)
                        {
                            initLocationManager();
                        }
                        else
                        {
                            if (tries == MAX_TRIES)
                            {
                                ExceptionManager.writeLog(this.getClass().getName(), "tryToLoad", "Não carregou o geodatabase");
                            }
                            else
                                {
                                tries++;
                                handler.postDelayed(tryToLoad(), LOAD_DELAY);
                            }
                        }
        };
    }

    /**
     * Needs the buffers layer. Without location permission it returns without a log, and no fixes
     * ever arrive.
     */
    private void initLocationManager(){
        if (buffersLayer == null) {
                            ExceptionManager.writeLog(this.getClass().getName(), "initLocationManager", "Layer de buffers nao encontrado");
                            return;
                        }
                        if (PermissionUtil.hasLocationPermission(context)) {
                            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            // Uses the GPS provider only, at most every MIN_TIME ms and after at
                            // least 1 m of movement; fixes are delivered to locationListener.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, 1, locationListener);
                        }
    }

    /**
     * Hides the panel, stops fixes and deletes every stored notification, so a later start treats
     * every geofence as new and alerts again.
     */
    public void stopForegroundNotification() {

        final View contentView = activity.findViewById(R.id.ll_geofence_content);
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        Database.TABLE_GEOFENCE_NOTIFICATION.deleteAll();
    }


    /**
     * Reads the GPS_BUFFER general preference. A null or empty value gives 0, and a non-numeric
     * value makes Float.parseFloat throw out of the constructor.
     */
    private float getGpsBuffer() {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        String gpsBuffer = preferenceManager.getGeneralPreferences("GPS_BUFFER");
        if (gpsBuffer != null && !gpsBuffer.isEmpty()) {
            return Float.parseFloat(gpsBuffer);
        }

        return 0;
    }

    /**
     * Blocks the calling thread on the query future, which is why locationListener runs it on a
     * worker thread. It returns an empty list when the database or layer is not ready or the query
     * throws. An empty list makes ProcessGeofencesTask delete all stored notifications.
     */
    public List<Feature> intersectFeatures(Location location) {
        List<Feature> features = new ArrayList<>();

        if (!hasLoadedDB || buffersLayer == null) {
            return features;
        }

        // The fix is built in WGS 84 (wkid 4326) with longitude as x and latitude as y, then
        // projected to Web Mercator (wkid 102100) for the query.
        Point gpsPoint = new Point(location.getLongitude(), location.getLatitude(), SpatialReference.create(4326));
        gpsPoint = (Point) GeometryEngine.project(gpsPoint, SpatialReference.create(102100));
        try {
            //Buscar os features do layer 'buffersLayer'
            QueryParameters queryParameters = new QueryParameters();
            queryParameters.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
            queryParameters.setGeometry(gpsPoint);
            // Notifications are built from attributes only, so geometry is not fetched.
            queryParameters.setReturnGeometry(false);
            final ListenableFuture<FeatureQueryResult> featureQueryResultListenableFuture = buffersLayer.getFeatureTable().queryFeaturesAsync(queryParameters);
            final FeatureQueryResult featureQueryResult = featureQueryResultListenableFuture.get();

            for (
                    Object element : featureQueryResult) {
                if (element instanceof Feature) {
                    Feature feature = (Feature) element;
                    features.add(feature);
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "intersectFeatures", e);
            e.printStackTrace();
        }

        return features;
    }

    /**
     * isForeground chooses what ProcessGeofencesTask returns: true gives not-dismissed
     * notifications, false gives not-notified ones.
     */
    public void afterIntersect(List<Feature> intersectedFeatures, boolean isForeground) {
        new ProcessGeofencesTask(notificationReport, intersectedFeatures, isForeground).execute();
    }

    /**
     * Shows the first notification as a swipeable headline and the rest behind a collapsible list.
     * A null or empty list hides the panel, and with no activity nothing happens.
     */
    public void buildLayout(List<GeofenceNotification> notifications) {
        if (activity == null) {
            return;
        }

        final View contentView = activity.findViewById(R.id.ll_geofence_content);

        if (notifications == null || notifications.isEmpty()) {
            contentView.setVisibility(View.GONE);
        } else {
            final GeofenceNotification notification = notifications.get(0);

            final View vwItem = contentView.findViewById(R.id.ll_item);
            vwItem.setOnTouchListener(item_OnTouch(notification));

            // Type codes match those in alert: 1 gets the restriction color, 2 the warning color,
            // and any other value the info color.
            if (notification.getType() == 1) {
                vwItem.setBackgroundColor(context.getResources().getColor(R.color.geofence_restriction, activity.getTheme()));
            } else if (notification.getType() == 2) {
                vwItem.setBackgroundColor(context.getResources().getColor(R.color.geofence_warning, activity.getTheme()));
            } else {
                vwItem.setBackgroundColor(context.getResources().getColor(R.color.geofence_info, activity.getTheme()));
            }


            final ImageView imvIcon = contentView.findViewById(R.id.ivw_icon);
            imvIcon.setImageDrawable(getGeofenceDrawableIcon(notification));

            final TextView tvwTitle = contentView.findViewById(R.id.tvw_title);
            tvwTitle.setText(notification.getTitle());

            final TextView tvwMessage = contentView.findViewById(R.id.tvw_subtitle);
            tvwMessage.setText(notification.getMessage());

            final LinearLayout llMoreNotifications = activity.findViewById(R.id.ll_more_notifications);

            // Example: with four notifications the title is formatted with 3, and tapping it hides
            // the title and lists items 2 to 4. With exactly two, the second is listed directly
            // and no title is shown.
            if (notifications.size() > 1) {
                final LinearLayout llMoreNotificationsTitle = activity.findViewById(R.id.ll_more_notifications_title);
                final TextView tvwMoreNotificationsTitle = activity.findViewById(R.id.tvw_more_notifications_title);
                final RecyclerView rvwMoreNotifications = activity.findViewById(R.id.rvw_more_notifications);

                //Apenas uma notificação além da atual, mostra apenas o recyclerview
                if (notifications.size() == 2) {
                    llMoreNotificationsTitle.setVisibility(View.GONE);

                    // An anonymous ArrayList that holds only the second notification.
                    showRecycler(llMoreNotificationsTitle, rvwMoreNotifications, new ArrayList<GeofenceNotification>() {{
                        add(notifications.get(1));
                    }});

                } else {
                    llMoreNotificationsTitle.setVisibility(View.VISIBLE);
                    rvwMoreNotifications.setVisibility(View.GONE);

                    tvwMoreNotificationsTitle.setText(String.format(context.getString(R.string.geofence_more_x_notifications), String.valueOf(notifications.size() - 1)));
                    llMoreNotificationsTitle.setOnClickListener(view -> {
                        llMoreNotificationsTitle.setVisibility(View.GONE);
                        // subList is a view over the same list that skips the headline.
                        showRecycler(llMoreNotificationsTitle, rvwMoreNotifications, notifications.subList(1, notifications.size()));
                    });
                }

                llMoreNotifications.setVisibility(View.VISIBLE);
            } else {
                llMoreNotifications.setVisibility(View.GONE);
            }

            contentView.setVisibility(View.VISIBLE);

            View fmltPanelDirections = activity.findViewById(R.id.fmltPanelDirections);
            View appBarRota = activity.findViewById(R.id.rota_app_bar);
            View appBarNavigation = activity.findViewById(R.id.app_bar_navigation);
            LinearLayout llSearchBox = activity.findViewById(R.id.map_search_box);
            // The top padding follows whichever bar is present, checked in the order below. A
            // search box alone gives its height minus 196 plus a right padding of 136. Otherwise
            // the directions panel, the route bar or the navigation bar sets it, and the
            // navigation bar wins whenever it exists. For example, a search box alone that is 300
            // high gives a top padding of 8 + 104 = 112.
            int paddingTop = 0;
            int paddingRight = 0;

            if (fmltPanelDirections == null && appBarRota == null && appBarNavigation == null && llSearchBox != null) {
                paddingTop = llSearchBox.getHeight() - 196;
                paddingRight = 136;
            } else if (fmltPanelDirections != null && appBarNavigation == null) {
                paddingTop = fmltPanelDirections.getHeight();
            } else if (appBarRota != null && appBarNavigation == null) {
                paddingTop = appBarRota.getHeight();
            } else if (appBarNavigation != null) {
                paddingTop = appBarNavigation.getHeight();
            }

            contentView.setPadding(0, 8 + paddingTop, paddingRight, 0);
        }
    }

    private View.OnTouchListener item_OnTouch(GeofenceNotification notification) {
       return (view, motionEvent) -> {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = motionEvent.getX();
                    dX = view.getX() - motionEvent.getRawX();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Drags only while the finger is left of where it went down; rightward moves
                    // leave the view in place.
                    if (downX - motionEvent.getX() > 0) {
                        view.animate()
                                .x(motionEvent.getRawX() + dX)
                                .setDuration(0);
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    // Measured from the local down x to the raw up x. For example, down at 600 and
                    // up at 150 gives 450, which exceeds 400 and dismisses. A rightward finish
                    // gives a negative value and only snaps the view back.
                    float totalSwipe = downX - motionEvent.getRawX();

                    // The view is returned to x 0 before the slide-out animation plays.
                    view.animate()
                            .x(0)
                            .setDuration(0);


                    if ((Math.abs(totalSwipe) > MIN_DISTANCE) && (totalSwipe > 0)) {

                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_left);
                        view.startAnimation(anim);
                        dismissNotification(notification);
                    }
                    return true;

                default:
                    return false;
            }
        };
    }

    /**
     * The adapter's callback collapses the list back to its title; an empty list just hides the
     * recycler.
     */
    private void showRecycler(LinearLayout llMoreNotificationsTitle, RecyclerView rvwMoreNotifications, List<GeofenceNotification> notifications) {
        if (notifications.size() > 0) {
            rvwMoreNotifications.setAdapter(new GeofenceNotificationAdapter(activity, notifications, view -> {
                rvwMoreNotifications.setVisibility(View.GONE);
                llMoreNotificationsTitle.setVisibility(View.VISIBLE);
            }));
            rvwMoreNotifications.setLayoutManager(new LinearLayoutManager(activity));
            rvwMoreNotifications.setVisibility(View.VISIBLE);
        } else {
            rvwMoreNotifications.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "geofence_" plus the icon name with hyphens changed to underscores, because resource
     * names cannot contain hyphens; for example "fire-risk" becomes geofence_fire_risk. An unknown
     * name (id 0) or any exception falls back to geofence_default.
     */
    private Drawable getGeofenceDrawableIcon(GeofenceNotification notification) {
        try {
            String iconName = "geofence_" + (notification.getIcon() != null && !"".equals(notification.getIcon()) ? notification.getIcon().replace("-", "_") : "default");
            int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            if (id == 0) {
                return ResourcesUtil.getDrawableFromResources(context, R.drawable.geofence_default);
            } else {
                return ResourcesUtil.getDrawableFromResources(context, id);
            }
        } catch (Exception ignored) {
            return ResourcesUtil.getDrawableFromResources(context, R.drawable.geofence_default);
        }
    }

    /**
     * Same lookup as getGeofenceDrawableIcon, but returns the resource id and keeps
     * geofence_default when nothing matches.
     */
    private int getGeofenceIcon(GeofenceNotification notification) {
        int drawableIcon = R.drawable.geofence_default;
        try {
            String iconName = "geofence_" + (notification.getIcon() != null && !"".equals(notification.getIcon()) ? notification.getIcon().replace("-", "_") : "default");
            int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            if (id != 0) {
                drawableIcon = id;
            }
        } catch (Exception ignored) {
        }
        return drawableIcon;
    }

    public List<GeofenceNotification> getForegroundNotificatins() {
         return Database.TABLE_GEOFENCE_NOTIFICATION.getNotDismissed();
    }

    /**
     * Saves the dismissal and then redraws from the table, so the next not-dismissed notification
     * becomes the headline; if none is left, the panel is hidden.
     */
    public void dismissNotification(GeofenceNotification notification) {
        notification.setDismissed(true);
        Database.TABLE_GEOFENCE_NOTIFICATION.update(notification);
        buildLayout(getForegroundNotificatins());
    }

    /**
     * Because level 1 already satisfies level > 0, the early return applies exactly when the
     * notification was notified before and its level is positive. Otherwise it alerts, marks the
     * notification as notified and stores it.
     */
    public void alertForeground(GeofenceNotification notification){
        if(notification.isNotified() && (notification.getLevel()>0 || (notification.getLevel()==1 && notification.getType()>1))){
            return;
        }
        alert(notification.getType(), notification.getSpeech());
        notification.setNotified(true);
        Database.TABLE_GEOFENCE_NOTIFICATION.update(notification);
    }

    /**
     * Every call plays the notification sound and releases the player when playback completes.
     * Types 1 and 2 also fetch the vibrator and the alarm or notification ringtone respectively.
     * 500 ms later, on the main handler, the vibrator is cancelled, the ringtone stopped and the
     * speech text spoken. Other types get only the sound.
     */
    public void alert(int tipo, String speech) {

        MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.notification);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();

        if (tipo == 1) {
            final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            final Ringtone ringtone = RingtoneManager.getRingtone(context, alarmSound);

            handler.postDelayed(() -> {
                            vibrator.cancel();
                            ringtone.stop();
                            textSpeech.speak(speech);
                        }, 500);
        } else if (tipo == 2) {
            final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            final Ringtone ringtone = RingtoneManager.getRingtone(context, alarmSound);

            handler.postDelayed(()->{
                                vibrator.cancel();
                                ringtone.stop();
                                textSpeech.speak(speech);
                            }, 500);

        }
    }

}
