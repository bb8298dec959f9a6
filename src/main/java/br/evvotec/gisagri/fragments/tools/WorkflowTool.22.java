package br.evvotec.gisagri.fragments.tools;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowReagrupar;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.WorkflowTool.GeometryPartInfos;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.ArcGISFeature;
import com.esri.arcgisruntime.geometry.AngularUnit;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.Unit;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import com.esri.arcgisruntime.mapping.view.MapView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkflowTool extends FragmentTool {


    private static int TOUCH_BUFFER = 10;

    private MapView mapView;
    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public int currentWorkflowRequestGeometryPosition = -1;
    int currentPosition = -1;
    private GraphicsOverlay graphicsLayerCurrentEdit;

    private FeatureLayer workflowLayer;
    private ToolEnum selectedTool;
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    private WorkflowReagrupar workflowReagrupar;

    TextView tvArea;
    TextView tvPerimetro;
    TextView tvDistancia;

    GeometryPartInfos auxNewAffectedAreaPartInfos;
    ArrayList<Geometry>  auxNewAffectedAreaGeometries;

    /**
     * Handles a tap in SELECT_NEW_AFFECTED_AREA mode. If the tap lands on a geometry the request
     * already holds, it is ignored. Otherwise the top feature of workflowLayer under the tap is
     * added to the current geometry after the already edited pieces, and its attributes and
     * geodetic area are stored.
     */
    private void newSelectFeature(float screenX, float screenY) {

        android.graphics.Point mapClickPoint = new android.graphics.Point(Math.round(screenX), Math.round(screenY));
        Point point = mapView.screenToLocation(mapClickPoint);

        // This check only runs once a feature has been selected, so a tap inside an existing
        // geometry never picks the same area a second time.
        if (currentWorkflowRequest.hasSelectedFeature()) {
            boolean selected = false;
            for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                // The inner loop only leaves itself, so this flag stops the outer loop too.
                if (selected)
                    break;
                for (Geometry g: wrg.getGeometryList()) {
                    if (GeometryEngine.intersects(g, point)) {
                        selected = true;
                        break;
                    }
                }
            }

            if (selected) return;
        }

        try {
            // Seleciona a geometria que foi clicada no Layer
            final ListenableFuture<IdentifyLayerResult> identifyLayerResultListenableFuture =
                    mapView.identifyLayerAsync(workflowLayer, mapClickPoint, 0, false, 1);
            // get() blocks the touch thread until the identify finishes. Tolerance 0 and a limit
            // of 1 mean at most one element comes back.
            IdentifyLayerResult layerResult = identifyLayerResultListenableFuture.get();


            // A tap on empty map leaves every field as it was.
            if (workflowLayer != null && !layerResult.getElements().isEmpty()) {
                // apaga a geometria original e coloca a geometria já editada
                currentWorkflowRequestGeometry.getGeometryList().clear();

                // The list is rebuilt from the edited pieces first and the new feature's pieces
                // are appended afterwards, so the order is old edits, then the new feature.
                for (Geometry geometry: auxNewAffectedAreaGeometries) {
                    currentWorkflowRequestGeometry.getGeometryList().add(geometry);
                }



                clearSelection();

                ArcGISFeature selectedFeature = (ArcGISFeature) layerResult.getElements().get(0);

                currentWorkflowRequestGeometry.setAttributes(selectedFeature.getAttributes());

                // If geometryType does not match the feature's real geometry, the cast throws and
                // the catch below ignores the tap.
                Multipart geometry;
                if (geometryType == WorkflowGeometryType.POLYGON) {
                    geometry = (Polygon) selectedFeature.getGeometry();
                } else {
                    geometry = (Polyline) selectedFeature.getGeometry();
                }

                double originalGeometrySize = 0;

                // With several parts, each part is measured as a standalone polygon and the areas
                // are summed. With one part, the whole geometry is measured.
                if(geometry.getParts().size() > 1) {
                    for (ImmutablePart part : geometry.getParts()) {
                        Polygon polygon = new Polygon(new PointCollection(part.getPoints()));
                        originalGeometrySize += GeometryEngine.areaGeodetic(polygon, getAreaUnit(), GeodeticCurveType.GEODESIC);
                    }
                } else {
                    originalGeometrySize = GeometryEngine.areaGeodetic(geometry, getAreaUnit(), GeodeticCurveType.GEODESIC);
                }

                // Stored in getAreaUnit() units.
                currentWorkflowRequestGeometry.setOriginalGeometrySize(originalGeometrySize);

                graphicsLayerCurrentEdit.clearSelection();

                // Also refreshes the area, perimeter and distance labels as a side effect.
                auxNewAffectedAreaPartInfos = getGeometryPartDimensionsInfo(geometry);

                for (Geometry g: adjustStand(geometry)) {
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, getSelectedSymbol()));
                    currentWorkflowRequestGeometry.getGeometryList().add(g);
                }

                currentPosition ++;
                currentWorkflowRequest.setHasSelectedFeature(true);

                setUpOptions();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.writeLog(getClass().getName(), "restoreOriginalLayerVisibility", ex);
        }
    }

    /**
     * Computes the geodetic area, perimeter and distance of a Multipart. It writes each value to
     * its label, showing "-" when the value is zero or less, makes the labels visible and returns
     * the values. Distance sums the segments between consecutive points of each part's first ring,
     * with no closing segment. For points A, B, C it is AB + BC.
     */
    private GeometryPartInfos getGeometryPartDimensionsInfo(Geometry geometry) {

        double multigeometryArea = 0;
        double perimetro =0;
        double distancia = 0;

        ArrayList<Point> points = new ArrayList<>();

        // 9102: grau decimal
        AngularUnit angularUnit = (AngularUnit) Unit.fromUnitId(9102);
        // Anything that is not a Polygon or Polyline fails this cast.
        Multipart multipart = (Multipart)copyGeometry(geometry);
        // A polygon built from one part has exactly one part, so geoPoints always has index 0
        // here.
        if(multipart.getParts().size() > 1) {
            for (ImmutablePart part : multipart.getParts()) {
                ArrayList<GeoPoint> geoPoints = new ArrayList<>();

                Polygon polygon = new Polygon(new PointCollection(part.getPoints()));

                multigeometryArea += GeometryEngine.areaGeodetic(polygon, getAreaUnit(), GeodeticCurveType.GEODESIC);
                perimetro += GeometryEngine.lengthGeodetic(polygon, getLinearUnit(), GeodeticCurveType.GEODESIC);

                for(int i=0; i< polygon.getParts().size(); i++){
                    geoPoints.add(new GeoPoint(i));
                    for(Point point:polygon.getParts().get(i).getPoints()){
                        geoPoints.get(i).getPoints().add(point);
                    }
                }

                // points keeps growing across parts, so the last two entries are the current
                // segment. Because i > 0 is tested per part, no segment joins one part to the
                // next.
                for(int i=0; i<geoPoints.get(0).getPoints().size(); i++) {
                    points.add(geoPoints.get(0).getPoints().get(i));
                    if (i > 0) {
                        // A segment whose distance throws is left out of the total. The other
                        // segments still count.
                        try {
                            distancia += GeometryEngine.distanceGeodetic(points.get(points.size() - 1), points.get(points.size() - 2), getLinearUnit(), angularUnit,  GeodeticCurveType.GEODESIC).getDistance();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

        } else {
            ArrayList<GeoPoint> geoPoints = new ArrayList<>();

            // An empty geometry has no part 0, so geoPoints.get(0) below throws.
            for(int i=0; i< multipart.getParts().size(); i++){
                geoPoints.add(new GeoPoint(i));
                for(Point point:multipart.getParts().get(i).getPoints()){
                    geoPoints.get(i).getPoints().add(point);
                }
            }

            // points starts empty and only this loop fills it, so points.get(i) is the point just
            // added.
            for(int i=0; i<geoPoints.get(0).getPoints().size(); i++) {
                points.add(geoPoints.get(0).getPoints().get(i));
                if (i > 0) {
                    try {
                        distancia += GeometryEngine.distanceGeodetic(points.get(i), points.get(i - 1), getLinearUnit(), angularUnit,  GeodeticCurveType.GEODESIC).getDistance();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            multigeometryArea = GeometryEngine.areaGeodetic(multipart, getAreaUnit(), GeodeticCurveType.GEODESIC);
            perimetro += GeometryEngine.lengthGeodetic(multipart, getLinearUnit(), GeodeticCurveType.GEODESIC);
        }

        GeometryPartInfos partInfos = new GeometryPartInfos("poligono", multigeometryArea, perimetro, distancia);

        if(multigeometryArea > 0){
            tvArea.setText(partInfos.getFormattedArea(getAreaUnit().getAbbreviation()));
        } else{
            tvArea.setText("-");
        }

        if(perimetro > 0){
            tvPerimetro.setText(partInfos.getFormattedPerimeter(getLinearUnit().getAbbreviation()));
        } else{
            tvPerimetro.setText("-");
        }

        if(distancia > 0){
            tvDistancia.setText(partInfos.getFormattedDistance(getLinearUnit().getAbbreviation()));
        } else{
            tvDistancia.setText("-");
        }

        tvArea.setVisibility(View.VISIBLE);
        tvPerimetro.setVisibility(View.VISIBLE);
        tvDistancia.setVisibility(View.VISIBLE);
        return partInfos;
    }

    public GraphicsOverlay getGraphicsLayerCurrentEdit(){
        return graphicsLayerCurrentEdit;
    }

    public void toolDeleteGeometry_OnClick(){

    }

    /**
     * Dispatches taps first by selectedTool and then, for NONE and EDIT_VERTEX, by
     * geometryOperation.
     */
    private class MapViewTouch extends DefaultMapViewOnTouchListener {
        private Context context;

        MapViewTouch(Context context, MapView mapView) {
            super(context, mapView);
            this.context = context;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            android.graphics.Point screenPoint = new android.graphics.Point(Math.round(event.getX()), Math.round(event.getY()));
            // Any value other than -1 makes INSERT, UPDATE and UPDATE_INSERT ignore taps in NONE
            // mode.
            Boolean currentWorkflowTemGeometriaEditada = currentWorkflowRequest.getCdWorkflowItemEdicao() != -1;

            switch (selectedTool) {
                case NONE:

                    switch (geometryOperation) {
                        case INSERT:
                            if (!currentWorkflowTemGeometriaEditada)
                                selectInsertedFeature(event.getX(), event.getY());
                            break;
                        case SELECT:
                            selectFeature(event.getX(), event.getY());
                            zoomToCurrentGeometry();

                            break;
                        case UPDATE:
                            if (!currentWorkflowTemGeometriaEditada) {
                                selectToUpdateFeature(event.getX(), event.getY(), false);
                                zoomToCurrentGeometry();
                            }
                            break;
                        case AREA_SELECT:
                            final ProgressDialog progressDialog = new ProgressDialog(context);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.gisagri_share_loading));
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // The Handler posts to this thread's looper. The 50 ms delay lets the
                            // dialog draw before the selection work blocks the same thread. The
                            // button visibility is refreshed again inside, because the call after
                            // the switch has already run by then.
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            selectToUpdateFeature(event.getX(), event.getY(), false);
                                            zoomToCurrentGeometry();
                                            updateButtonMultigeometryVisibility();
                                            progressDialog.dismiss();
                                        }
                                    }, 50);
                            break;
                        case UPDATE_INSERT:
                            if (!currentWorkflowTemGeometriaEditada)
                                selectToUpdateInsertFeature(event.getX(), event.getY());
                            break;

                    }
                    break;

                case SELECT_BY_DRAWING:
                    drawToSelectFeatures(event.getX(), event.getY(), true);
                    break;
                case EDIT_VERTEX:
                    switch (geometryOperation) {
                        case INSERT:
                            insertFeature(event.getX(), event.getY());
                            break;
                        case SELECT:
                            selectFeature(event.getX(), event.getY());
                            break;
                        case UPDATE:
                            updateFeature(event.getX(), event.getY());
                            break;
                        case UPDATE_INSERT:
                            insertFeature(event.getX(), event.getY());
                            break;
                        case SELECT_NEW_AFFECTED_AREA:
                            newSelectFeature(event.getX(), event.getY());
                            break;
                    }

                    break;
                case INTERSECT:
                    drawToIntersectFeatures(event.getX(), event.getY(), true);
                    break;
                case SELECT_COPIED_ITEM_TO_GET_PROPERTIES:
                    selectCopiedFeatureToGetProperties(event.getX(), event.getY());
                    break;
                case SELECT_MERGED_ITEM_TO_GET_PROPERTIES:
                    selectMergedFeatureToGetProperties(event.getX(), event.getY());
                    break;
                case SELECT_ITEM:
                    selectItemFromMap(event.getX(), event.getY());
                    break;
                case REGROUP:
                    Point clickedPoint = mapView.screenToLocation(screenPoint);
                    workflowReagrupar.selectGeometry(clickedPoint, currentWorkflowRequestGeometry.getGeometryList());
                    break;
                case MERGE:
                    selectToMerge(event.getX(), event.getY());
                break;
                case COPY_ATTRIBUTES:
                    copyAttributes(event.getX(), event.getY());
                break;
                case SPLIT:
                    insertSplitPoint(event.getX(), event.getY());
                break;
                case COPY_GEOMETRY:
                    selectToCopyGeometry(event.getX(), event.getY());
                break;
            }


            updateButtonMultigeometryVisibility();
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public void onLongPress(MotionEvent event) {

            // A long press removes the touched entry from a multigeometry request. It does nothing
            // if the current geometry or the request is already spatially changed or flagged as an
            // affected area.
            if (!isMultigeometry() || currentWorkflowRequestGeometry.hasSpatialUpdate() || hasFlagAffectedArea()) {
                return;
            }

            android.graphics.Point screenPoint = new android.graphics.Point(Math.round(event.getX()), Math.round(event.getY()));
            Point mapPoint = mapView.screenToLocation(screenPoint);
            // The buffer distance is in the units of the map point's spatial reference.
            Polygon pol = GeometryEngine.buffer(mapPoint, TOUCH_BUFFER);

            int geometryCount = 0;
            boolean selectedOriginal = false;

            WorkflowRequestGeometry selectedGeometry = null;
            for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                if (selectedGeometry != null) {
                    break;
                }

                // When the loop stops, this holds the index of the matching entry. It is only used
                // when a match was found.
                geometryCount = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wrg);

                for (Geometry geo : wrg.getGeometryList()) {
                    if (GeometryEngine.intersects(pol, geo)) {
                        selectedOriginal = currentWorkflowRequestGeometry.equals(wrg);

                        selectedGeometry = wrg;
                        break;
                    }
                }
            }

            // Entries with a spatial update are never removed.
            if (selectedGeometry != null && !selectedGeometry.hasSpatialUpdate()) {
                currentWorkflowRequest.getWorkflowRequestGeometries().remove(geometryCount);
                currentWorkflowRequest.setPendingChanges(currentWorkflowRequest.hasPendingChanges() || currentWorkflowRequest.savedAttributes());
                currentWorkflowRequest.setHasSelectedFeature(currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0);

                // Removing the last entry resets the current geometry to an empty one and adds a
                // clone of it, so the list never stays empty and the position becomes 0.
                if (currentWorkflowRequest.getWorkflowRequestGeometries().size() == 0) {
                    currentWorkflowRequest.setHasSelectedFeature(false);
                    currentWorkflowRequestGeometry.setSpatialUpdate(false);
                    currentWorkflowRequestGeometry.setCdWorkflowGeometria(-1L);
                    currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                    currentWorkflowRequestGeometry.setCurrentGeometry(null);
                    currentWorkflowRequestGeometry.setAttributes(new HashMap<>());
                    currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
                    currentWorkflowRequestGeometryPosition = 0;

                    currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

                } else {
                    // If the removed entry was the current one, the last remaining entry becomes
                    // current. If it came before the current one, the position shifts down to keep
                    // the same entry: position 3 with index 1 removed becomes 2.
                    if (selectedOriginal) {
                        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
                        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();
                    } else if (geometryCount < currentWorkflowRequestGeometryPosition) {
                        currentWorkflowRequestGeometryPosition--;
                    }
                }

                printGeometries();
                updateButtonMultigeometryVisibility();
                zoomToCurrentGeometry();
            }
        }

        @Override
        public boolean onRotate(MotionEvent motionEvent, double v) {
            // The compass is only updated when the rotation differs from the last stored value.
            double currentRotation = mapView.getMapRotation();
            if (context instanceof MapActivity) {
                if (((MapActivity) context).lastRotationValue != currentRotation) {
                    ((MapActivity) context).mCompass.setRotationAngle(mapView.getMapRotation());
                    ((MapActivity) context).lastRotationValue = mapView.getMapRotation();
                }
            }
            return super.onRotate(motionEvent, v);
        }

    }

    /**
     * rings holds rings, each a list of points, each a list of coordinates.
     */
    private class RingsAux {
        RingsAux(List<List<List<Double>>> _rings, SpatialReference sr) {
            rings = _rings;
            spatialReference = sr;
        }
        public class SpatialReference {
            public String latestWkid;
            public String wkid;
        }

        public List<List<List<Double>>> rings;
        public SpatialReference spatialReference;
    }



}
