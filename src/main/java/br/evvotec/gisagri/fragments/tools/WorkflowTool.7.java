package br.evvotec.gisagri.fragments.tools;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.GPSUtils;
import br.evvotec.gisagri.utils.ResourcesUtil;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import java.util.ArrayList;

/**
 * Map tool that collects and edits the vertices of the current workflow geometry, split lines and
 * selection drawings, and draws them into separate graphics overlays.
 */
public class WorkflowTool extends FragmentTool {

    /**
     * These colors are read once when the class loads and are shared by all instances.
     */
    private static int LINE_SPLIT_COLOR = ResourcesUtil.getColorFromResources(R.color.workflow_line_split);
    private static int LAST_VERTEX_SPLIT_COLOR = ResourcesUtil.getColorFromResources(R.color.workflow_last_vertex_split);

    private boolean showMiddleVertex = true;
    /**
     * Undo history of snapshots of getGeoPoints(), indexed by currentPosition.
     */
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();

    private boolean isGeometryDeleted = false;
    /**
     * The value -1 means no snapshot has been stored yet.
     */
    int currentPosition = -1;

    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    /**
     * The value -1 until a geometry is chosen. Commits in drawLine write back at this index.
     */
    public int currentWorkflowRequestGeometryPosition = -1;
    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;
    private GraphicsOverlay graphicsLayerSplit;
    private GraphicsOverlay graphicsLayerCurrentEdit;
    private GraphicsOverlay graphicsLayerCurrentEditHist;
    private GraphicsOverlay graphicsLayerDrawTool;
    private ToolEnum selectedTool;
    private MapView mapView;

    /**
     * Distance in map units within which a GPS fix counts as a repeat of the last point. The value
     * 0 means an exact match.
     */
    private double gpsBuffer;

    boolean swichedNewAffectedAreaCollectMode;

    /**
     * Adds the current GPS location according to the active tool. For vertex, split and drawing
     * tools, it skips a fix that repeats the last point within the buffer. When no location is
     * available, it shows the settings alert instead.
     */
    public void addGPSPoint(ToolEnum activeTool, boolean centerGPS) {
        boolean autoAdd = activeTool == ToolEnum.AUTO_COLLECT;

        if (!mapView.getLocationDisplay().isStarted()) {
            mapView.getLocationDisplay().startAsync();
        }

        GPSUtils gps = new GPSUtils(getContext());

        if (gps.canGetLocation()) {
            Point mapLocation = mapView.getLocationDisplay().getMapLocation();
            if (centerGPS)
                zoomToPoint(mapLocation);
            Geometry gpsGeom;
            // A buffer of 0 compares the exact fix. Otherwise a fix within gpsBuffer map units of
            // the last vertex counts as the same spot and is skipped. With a buffer of 5, a fix 3
            // units away adds nothing.
            if (gpsBuffer == 0) {
                gpsGeom = mapLocation;
            } else {
                gpsGeom = GeometryEngine.buffer(mapLocation, gpsBuffer);
            }
            if (this.isNewAffectedArea() && geometryOperation == WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
                zoomToPoint(mapLocation);
                newSelectFeature((float) mapLocation.getX(), (float) mapLocation.getY());
            } else if (activeTool == ToolEnum.EDIT_VERTEX || autoAdd) {
                // This is the part chosen by getSelectedGeoPointIndex. New GPS vertices are
                // appended to it.
                ArrayList<Point> geoPoints = currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints();
                if (currentWorkflowRequestGeometry.getGeoPoints() == null || geoPoints.isEmpty() || !GeometryEngine.intersects(geoPoints.get(geoPoints.size() - 1), gpsGeom)) {
                    if (geometryType == WorkflowGeometryType.POINT) {
                        // A POINT geometry keeps a single vertex. After clearing, the empty-list
                        // branch below starts a new part.
                        currentWorkflowRequestGeometry.getGeoPoints().clear();
                    }
                    // The first snapshot records the state before any addition, so undo can return
                    // to it. currentPosition moves from -1 to 0 here and to 1 below.
                    if (this.cachedPoints == null || cachedPoints.isEmpty()) {
                        cachedPoints.add(++currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }
                    if(currentWorkflowRequestGeometry.getGeoPoints().isEmpty()){
                        GeoPoint points = new GeoPoint();
                        points.getPoints().add(mapLocation);
                        currentWorkflowRequestGeometry.getGeoPoints().add(points);
                    } else {
                        geoPoints.add(mapLocation);
                    }
                    currentPosition++;
                    // ArrayList.clone copies the list of parts but not the GeoPoint objects inside
                    // it.
                    cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    // The draw methods only add graphics, so the overlay is emptied first to avoid
                    // duplicates.
                    graphicsLayerCurrentEdit.getGraphics().clear();
                    drawLine(true);
                    drawVertex();
                    setUpOptions();
                    zoomToCurrentGeometry();
                }

            } else if (activeTool == ToolEnum.SPLIT_AUTO_COLLECT) {
                // A split point is added unless the last split point already lies within the GPS
                // geometry.
                if (!(this.currentWorkflowRequest.getSplitPoints() != null && !this.currentWorkflowRequest.getSplitPoints().isEmpty() && GeometryEngine
                        .intersects(currentWorkflowRequest.getSplitPoints().get(currentWorkflowRequest.getSplitPoints().size() - 1), gpsGeom))) {
                    // insertSplitPoint takes screen coordinates, so the map location is converted
                    // first.
                    android.graphics.Point mapPoint = mapView.locationToScreen(mapLocation);
                    insertSplitPoint((float) mapPoint.x, (float) mapPoint.y);
                }
            } else if (activeTool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT || activeTool == ToolEnum.INTERSECT_AUTO_COLLECT) {
                if (currentWorkflowRequest.getDrawPoints() == null || currentWorkflowRequest.getDrawPoints().isEmpty() ||
                        !GeometryEngine.intersects(currentWorkflowRequest.getDrawPoints().get(currentWorkflowRequest.getDrawPoints().size() - 1), gpsGeom)) {
                    android.graphics.Point mapPoint = mapView.locationToScreen(mapLocation);
                    if (activeTool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT) {
                        drawToSelectFeatures((float) mapPoint.x, (float) mapPoint.y, false);
                    } else {
                        drawToIntersectFeatures((float) mapPoint.x, (float) mapPoint.y, false);
                    }
                }
            }
        } else {
            gps.showSettingsAlert();
        }
    }

    public void addGPSPointInSelectionTool() {
        if (!mapView.getLocationDisplay().isStarted()) {
            mapView.getLocationDisplay().startAsync();
        }

        GPSUtils gps = new GPSUtils(getContext());

        if (gps.canGetLocation()) {
            Point mapLocation = mapView.getLocationDisplay().getMapLocation();
            // On the first point, an empty snapshot is stored first so undo can return to no
            // drawing. The position is incremented before each insert, so each snapshot lands at
            // the new position.
            if (currentWorkflowRequest.getDrawPoints() == null || currentWorkflowRequest.getDrawPoints().size() == 0) {
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
            }
            // Unlike addGPSPoint, every fix is appended, even one equal to the last point.
            currentWorkflowRequest.getDrawPoints().add(mapLocation);
            currentWorkflowRequest.incCurrentDrawPosition();
            currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
            graphicsLayerDrawTool.getGraphics().clear();
            drawSelectionToolLine();
            drawSelectionToolVertex();
            setUpOptions();


        } else {
            gps.showSettingsAlert();
        }
    }

    private void drawLine(boolean commit) {
        Graphic lineGraphic = null;
        // This requires at least one part in getGeoPoints(). Drawing starts only once part 0 has
        // two vertices.
        if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 1) {
            if (geometryType == WorkflowGeometryType.POLYGON) {
                ArrayList<Point> points = new ArrayList<>(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints());
                Polygon poly = new Polygon(new PointCollection(points));
                // A negative area from GeometryEngine.area empties points. With several parts, the
                // polygon is then built only from all parts joined in order below.
                if (GeometryEngine.area(poly) < 0) {
                    points.clear();
                }
                if (currentWorkflowRequestGeometry.getGeoPoints().size() > 1) {
                    for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
                        points.addAll(currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints());
                    }
                    poly = new Polygon(new PointCollection(points));
                }

                SimpleFillSymbol polylineFillSymbol = getSelectedSymbol();
                lineGraphic = new Graphic(poly, polylineFillSymbol);
                graphicsLayerCurrentEdit.getGraphics().add(lineGraphic);
            } else if (geometryType == WorkflowGeometryType.LINE) {
                ArrayList<Point> points = new ArrayList<>(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints());

                Polyline polyline = new Polyline(new PointCollection(points));
                // Lines use the outline of the selected fill symbol.
                lineGraphic = new Graphic(polyline, getSelectedSymbol().getOutline());
                graphicsLayerCurrentEdit.getGraphics().add(lineGraphic);
            }
            if (commit) {
                // The index is looked up before setCurrentGeometry replaces the current geometry,
                // because it must find the previous geometry's slot in the list.
                int index = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
                Geometry geometry = copyGeometry(lineGraphic.getGeometry());
                currentWorkflowRequestGeometry.setCurrentGeometry(geometry);
                // If the previous geometry had a slot, it is overwritten in place. After a delete,
                // the new geometry is appended instead and the flag is reset.
                if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && index != -1) {
                    if (isGeometryDeleted) {
                        isGeometryDeleted = false;
                        currentWorkflowRequestGeometry.getGeometryList().add(geometry);
                    } else {
                        currentWorkflowRequestGeometry.getGeometryList().set(index, geometry);
                    }
                } else if(selectedTool.equals(ToolEnum.EDIT_VERTEX) && !currentWorkflowRequestGeometry.getGeometryList().isEmpty() && !isGeometryDeleted && !swichedNewAffectedAreaCollectMode) {
                    currentWorkflowRequestGeometry.getGeometryList().set(0, geometry);
                } else {
                    isGeometryDeleted = false;
                    currentWorkflowRequestGeometry.getGeometryList().add(geometry);
                }
                // The edited geometry is written back as a clone, so this position must already
                // name an existing entry. With the initial -1, the write fails.
                currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
            }
            // One-shot flag. It is cleared after any draw with two or more vertices, whether or
            // not that draw commits.
            swichedNewAffectedAreaCollectMode = false;

        } else if(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().isEmpty() && commit) {
            currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
        } else if (geometryType == WorkflowGeometryType.POINT && commit && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 1) {
            lineGraphic = new Graphic(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0), getLastVertexSymbol());
            Geometry geometry = copyGeometry(lineGraphic.getGeometry());
            int index = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequestGeometry.setCurrentGeometry(geometry);
            if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && index != -1) {
                currentWorkflowRequestGeometry.getGeometryList().set(index, geometry);
            } else {
                currentWorkflowRequestGeometry.getGeometryList().add(geometry);
            }
            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
        }
    }

    private void drawSplitLine() {
        Graphic lineGraphic;
        if (currentWorkflowRequest.getSplitPoints().size() > 1) {
             ArrayList<Point> points = new ArrayList<>();
            for (int i = 0; i < currentWorkflowRequest.getSplitPoints().size(); i++) {
                points.add(currentWorkflowRequest.getSplitPoints().get(i));
            }
            Polyline polyline = new Polyline(new PointCollection(points));
            // The split line is drawn 2 pixels wide. Fewer than two split points draw nothing.
            lineGraphic = new Graphic(polyline, new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, LINE_SPLIT_COLOR, 2));
            graphicsLayerSplit.getGraphics().add(lineGraphic);
        }
    }

    private void drawVertex() {
        // Mid points are added first, so the vertex markers come later in the overlay.
        if ((geometryType == WorkflowGeometryType.LINE || geometryType == WorkflowGeometryType.POLYGON) && showMiddleVertex) {
            drawMidPoints(-1, false);
        }
        Graphic mapPoint = null;
        for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
            for (int j = 0; j < currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size(); j++) {
                Point geoPoint = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(j);
                // Only the last vertex of part 0 gets the last-vertex symbol. The last vertices of
                // other parts use the normal symbol.
                if (i == 0 && j == currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() - 1) {
                    mapPoint = new Graphic(geoPoint, getLastVertexSymbol());
                    graphicsLayerCurrentEdit.getGraphics().add(mapPoint);
                } else {
                    mapPoint = new Graphic(geoPoint, getVertexSymbol());
                    graphicsLayerCurrentEdit.getGraphics().add(mapPoint);
                }
            }
        }
        updateArea(true);
    }

    private void drawHistGeometry(Geometry geometry) {
        if(geometry != null) {
            if (this.graphicsLayerCurrentEditHist == null) {
                this.graphicsLayerCurrentEditHist = new GraphicsOverlay();
                // insert the history overlay at the position of the current edit overlay, below it
                int position = 0;
                for (int i = 0; i < mapView.getGraphicsOverlays().size(); i++) {
                    if (graphicsLayerCurrentEdit.equals(mapView.getGraphicsOverlays().get(i))) {
                        position = i;
                        break;
                    }
                }
                mapView.getGraphicsOverlays().add(position, this.graphicsLayerCurrentEditHist);
            } else {
                // Only one history graphic is kept, and each call replaces it. A null geometry
                // leaves everything unchanged.
                this.graphicsLayerCurrentEditHist.getGraphics().clear();
            }
            Graphic histPointGraphic = null;
            histPointGraphic = new Graphic(geometry, getHistSymbol());
            this.graphicsLayerCurrentEditHist.getGraphics().add(histPointGraphic);
        }
    }

    /**
     * The mid point list is rebuilt on every call, one GeoPoint per part with two or more
     * vertices.
     */
    private void drawMidPoints(int index, boolean isSelectedMidPoint) {
        currentWorkflowRequestGeometry.setMidPoints(new ArrayList<>());
        for (int j = 0; j < currentWorkflowRequestGeometry.getGeoPoints().size(); j++) {
            if (currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().size() > 1) {
                currentWorkflowRequestGeometry.getMidPoints().add(new GeoPoint(j));
                for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().size(); i++) {
                    Point point1 = currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().get(i - 1);
                    Point point2 = currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().get(i);
                    Point midpoint = null;

                    // The mid point of (0,0) and (10,4) is (5,2), in the map's spatial reference.
                    midpoint = new Point((point1.getX() + point2.getX()) / 2, (point1.getY() + point2.getY()) / 2, mapView.getSpatialReference());
                    currentWorkflowRequestGeometry.getMidPoints().get(j).getPoints().add(midpoint);
                }
                // A polygon also gets the mid point of its closing edge between the last and first
                // vertex. A triangle gives three mid points; a three-vertex line gives two.
                if (geometryType == WorkflowGeometryType.POLYGON) {
                    Point point1 = currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().get(0);
                    Point point2 = currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().get(currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().size() - 1);
                    Point midpoint = new Point((point1.getX() + point2.getX()) / 2, (point1.getY() + point2.getY()) / 2, mapView.getSpatialReference());
                    currentWorkflowRequestGeometry.getMidPoints().get(j).getPoints().add(midpoint);
                }
                int t = 0;
                for (Point geomPoint : currentWorkflowRequestGeometry.getMidPoints().get(j).getPoints()) {
                    // index is compared with the mid point's position inside each part.
                    if (isSelectedMidPoint && index == t) {
                        graphicsLayerCurrentEdit.getGraphics().add(new Graphic(geomPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, getSelectedSymbol().getOutline().getColor(), 15)));
                    } else {
                        graphicsLayerCurrentEdit.getGraphics().add(new Graphic(geomPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, getMiddleVertexSymbol().getColor(), 15)));
                    }
                    t++;
                }
            }
        }
    }

    private void drawSplitVertex() {
        Graphic mapPoint = null;
        for (Point geoPoint : currentWorkflowRequest.getSplitPoints()) {
            if (currentWorkflowRequest.getSplitPoints().indexOf(geoPoint) == currentWorkflowRequest.getSplitPoints().size() - 1) {
                // The last split point is told apart by color, and all markers are 20 pixels.
                mapPoint = new Graphic(geoPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, LAST_VERTEX_SPLIT_COLOR, 20));
                graphicsLayerSplit.getGraphics().add(mapPoint);
            } else {
                mapPoint = new Graphic(geoPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, LINE_SPLIT_COLOR, 20));
                graphicsLayerSplit.getGraphics().add(mapPoint);
            }
        }
    }

    /**
     * Two points give a polyline drawn with the outline symbol. Three or more give a filled
     * polygon. The result becomes the request's draw geometry. With fewer than two points, nothing
     * is drawn and the draw geometry is left as it was.
     */
    private void drawSelectionToolLine() {
        Graphic geometryGraphic;
        if (currentWorkflowRequest.getDrawPoints().size() > 1) {
            ArrayList<Point> points = new ArrayList<>();
            for (int i = 0; i < currentWorkflowRequest.getDrawPoints().size(); i++) {
                points.add(currentWorkflowRequest.getDrawPoints().get(i));
            }
            PointCollection lineCollection = new PointCollection(points);
            Multipart line;
            if (currentWorkflowRequest.getDrawPoints().size() == 2) {
                line = new Polyline(lineCollection);
            } else {
                //POLYGON
                line = new Polygon(lineCollection);

            }
            geometryGraphic = new Graphic(line, currentWorkflowRequest.getDrawPoints().size() == 2 ? getSelectedSymbol().getOutline() : getSelectedSymbol());
            currentWorkflowRequest.setDrawGeometry(geometryGraphic.getGeometry());
            graphicsLayerDrawTool.getGraphics().add(geometryGraphic);
        }
    }

    private void drawSelectionToolVertex() {
        Graphic mapPoint;
        int i = 0;
        for (Point geoPoint : currentWorkflowRequest.getDrawPoints()) {
            if (i == currentWorkflowRequest.getDrawPoints().size() - 1) {
                //LAST VTX
                mapPoint = new Graphic(geoPoint, getLastVertexSymbol());
                graphicsLayerDrawTool.getGraphics().add(mapPoint);
            } else {
                mapPoint = new Graphic(geoPoint, getVertexSymbol());
                graphicsLayerDrawTool.getGraphics().add(mapPoint);
            }
            i++;
        }
    }

    private void drawSelectToDrawVertexAndMarkSelected(int selectedVtxIndex) {
        Graphic mapPoint = null;
        int index = 0;
        for (Point geoPoint : currentWorkflowRequest.getDrawPoints()) {
            if (index == selectedVtxIndex) {
                mapPoint = new Graphic(geoPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, getSelectedSymbol().getOutline().getColor(), 20));
            } else {
                Graphic vertexGraphic = new Graphic(geoPoint, getVertexSymbol());
                graphicsLayerDrawTool.getGraphics().add(vertexGraphic);
            }
            index++;
        }
        // The selected vertex is added last, so it comes after all plain vertices in the overlay.
        if (mapPoint != null) {
            graphicsLayerDrawTool.getGraphics().add(mapPoint);
        }
    }

    private void drawVertexAndMarkSelected(int selectedVtxIndex, boolean isSelectedMidPoint) {
        if ((geometryType == WorkflowGeometryType.LINE || geometryType == WorkflowGeometryType.POLYGON) && showMiddleVertex) {
            drawMidPoints(selectedVtxIndex, isSelectedMidPoint);
        }
        Graphic mapPoint = null;
        for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
            int index = 0;
            for (Point geoPoint : currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints()) {
                // A vertex is highlighted only in the part chosen by getSelectedGeoPointIndex, and
                // only when a real vertex rather than a mid point is selected.
                if (i == currentWorkflowRequest.getSelectedGeoPointIndex() && !isSelectedMidPoint && index == selectedVtxIndex) {
                    mapPoint = new Graphic(geoPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, getSelectedSymbol().getOutline().getColor(), 20));
                } else {
                    Graphic vertexGraphic = new Graphic(geoPoint, getVertexSymbol());
                    graphicsLayerCurrentEdit.getGraphics().add(vertexGraphic);
                }
                index++;
            }
        }
        // The selected vertex is added after all others.
        if (mapPoint != null) {
            graphicsLayerCurrentEdit.getGraphics().add(mapPoint);
        }
    }

    private void clearSelection() {
        graphicsLayerCurrentEdit.getGraphics().clear();
    }

    /**
     * A value of 0 removes the bound on its side. The layer counts as visible when the map scale
     * is at most minScale and at least maxScale. With minScale 50000 and maxScale 1000, the layer
     * is visible at 20000 but not at 100000 or 500.
     */
    private boolean checkLayerVisibleAtActualScale(Layer layer) {
        boolean layerScaleIfZeroMustBeVisibleAlways = layer.getMinScale() == 0 ? true : mapView.getMapScale() <= layer.getMinScale();
        boolean layerScaleIfZeroMustBeInvisibleAlways = layer.getMaxScale() == 0 ? true : mapView.getMapScale() >= layer.getMaxScale();
        return layerScaleIfZeroMustBeVisibleAlways && layerScaleIfZeroMustBeInvisibleAlways;
    }
}
