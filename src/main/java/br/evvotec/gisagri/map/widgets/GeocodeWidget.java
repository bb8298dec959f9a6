/*
 * Turns an AutoCompleteTextView into a local place search on the map. create() fills the
 * suggestions from geocoding entries inside the given extent and wires two triggers: picking a
 * suggestion searches that exact text with byList true, and pressing Enter searches the typed text
 * with byList false. search takes the first GeocodeDAO match, gives it the map view's spatial
 * reference, stores its centroid as the current GeocodePoint and passes the Geocode to the action
 * set by defineGeocodeResultAction. Without an action, the result is only stored.
 */
package br.evvotec.gisagri.map.widgets;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.GeocodeDAO;
import br.evvotec.gisagri.models.Geocode;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.MapView;

import java.util.List;

public class GeocodeWidget {
    private MapView mapView;
    /**
     * Centroid of the last successful search; null until one succeeds, and it keeps the previous
     * value when a later search finds nothing.
     */
    private GeocodePoint geocodePoint;
    private Context context;
    private GeocodeAction geocodeAction;
    private Envelope mapExtent;
    private AutoCompleteTextView geocodeAutoComplete;

    /**
     * Non-static inner class, so each instance keeps a reference to its widget; the widget itself
     * never sets text.
     */
    public class GeocodePoint{
        private Point point;
        private String text;

        public GeocodePoint(Point point){
            this.point = point;
        }

        public Point getPoint() {
            return point;
        }

        public void setPoint(Point point) {
            this.point = point;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public interface GeocodeAction{
        void geocodeResult(Geocode selectResult, boolean byList);
    }

    public interface ReverseGeocodeAction{
        void reverseGeocodeResult(String address, boolean byList);
    }

    public GeocodeWidget(Context context, MapView mapView, Envelope mapExtent, AutoCompleteTextView geocodeAutoComplete){
        this.geocodeAutoComplete = geocodeAutoComplete;
        this.mapView = mapView;
        this.mapExtent = mapExtent;
        this.context = context;
    }

    /**
     * Returns this so it can be chained before create().
     */
    public GeocodeWidget defineGeocodeResultAction(GeocodeAction action){
        this.geocodeAction = action;
        return this;
    }

    public GeocodeWidget create(){
        // Suggestions are read once from the extent given at construction; they are not refreshed
        // unless create() runs again.
        List<String> geocodeList = Database.TABLE_VW_GIS_GEOCODING.getGeocodingByExtent(this.mapExtent);

        ArrayAdapter<String> adapter = new ArrayAdapter<> (this.context,android.R.layout.simple_dropdown_item_1line, geocodeList);

        geocodeAutoComplete.setAdapter(adapter);
        geocodeAutoComplete.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Suggestions drop down only after two characters are typed.
        geocodeAutoComplete.setThreshold(2);
        geocodeAutoComplete.setSingleLine(true);
        geocodeAutoComplete.setEms(15);

        geocodeAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hides the keyboard before searching; the service lookup can return null, hence
                // the check.
                InputMethodManager im = (InputMethodManager) GeocodeWidget.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) {
                    im.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                }
                // Searches the chosen suggestion string, flagged as a list pick.
                search(adapter.getItem(position), true);
            }
        });

        geocodeAutoComplete.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events proceed, so one Enter press triggers one search rather than
                // one each for down and up.
                if ( event.getAction() != KeyEvent.ACTION_DOWN ){
                    return false;
                }
                if ( keyCode == KeyEvent.KEYCODE_ENTER ) {
                    InputMethodManager im = (InputMethodManager) GeocodeWidget.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im != null) {
                        im.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    // A null editor text becomes an empty query, which search ignores.
                    final String query = (GeocodeWidget.this.geocodeAutoComplete.getText() == null ? "" : GeocodeWidget.this.geocodeAutoComplete.getText().toString());
                    search(query,false);
                }
                // Always returns false, so the view still handles the key itself.
                return false;
            }
        });
        return this;
    }

    private void search(String query, boolean byList){
        // A null or empty query ends quietly, without changing geocodePoint or calling the action.
        if(query == null || query.isEmpty())
            return;

        GeocodeDAO dao = new GeocodeDAO();
        List<Geocode> geocodeList = dao.getWhereGeocoding(query, byList);
        if(geocodeList == null || geocodeList.size() == 0)
            return;


        // With several matches only the first is used; for example, three rows for a query yield
        // only row 0.
        Geocode geocode = geocodeList.get(0);
        // The map view's spatial reference is set on the geocode before its centroid is read.
        geocode.setSpatialReference(mapView.getSpatialReference());
        geocodePoint = new GeocodePoint(geocode.getCentroid());

        if(geocodeAction != null)
            this.geocodeAction.geocodeResult(geocode, byList);
    }

    public void reverseGeocodeSearch(Point point, ReverseGeocodeAction reverseGeocodeAction) {
        GeocodeDAO dao = new GeocodeDAO();
    }

    public GeocodePoint getGeocodePoint() {
        return geocodePoint;
    }
}
