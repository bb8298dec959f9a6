package br.evvotec.gisagri.fragments.tools;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowMapa;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.Workflow.WorkflowEditTheme;
import com.esri.arcgisruntime.data.ArcGISFeature;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.mapping.GeoElement;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

public class WorkflowTool extends FragmentTool {

    /**
     * The same number is used as the GeometryEngine.buffer distance, which is in map units, and as
     * the identify tolerance, which is in screen units. The two sizes differ.
     */
    private static int TOUCH_BUFFER = 10;

    public List<WorkflowRequest> listWorkflowRequest;
    public WorkflowRequest currentWorkflowRequest;
    /**
     * -1 means no request is selected.
     */
    public int currentWorkflowRequestPosition = -1;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    /**
     * -1 means no entry in the request's geometry list is the source of the current geometry.
     */
    public int currentWorkflowRequestGeometryPosition = -1;
    private MapView mapView;

    private FeatureLayer workflowLayer;

    /**
     * Graphics Overlay para desenhar elementos com coordenadas
     */
    private GraphicsOverlay graphicsLayerCurrentEdit;
    private GraphicsOverlay graphicsLayerExtra;
    private GraphicsOverlay graphicsLayerInactive;

    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;
    private ToolEnum selectedTool;
    private WorkflowMapa workflowMapa;
    private WorkflowEditTheme editTheme;


    /**
     * Selection flow for a tap. First, a tap on a geometry already in the current request
     * re-selects it. Next, a tap on a geometry of another request is ignored. Then, a modified
     * single-geometry request stays locked. Otherwise the feature directly under the tap is
     * identified and loaded. Requires currentWorkflowRequest and currentWorkflowRequestGeometry to
     * be non-null.
     */
    private void selectFeature(float x, float y) {
        if (workflowLayer == null) {
            return;
        }

        android.graphics.Point clickPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        com.esri.arcgisruntime.geometry.Point mapPoint = mapView.screenToLocation(clickPoint);

        //Verifica se o usuário está selecionando um item já selecionado
        if (currentWorkflowRequest.hasSelectedFeature()) {
            boolean isSameSelectedItem = false;
            for (WorkflowRequestGeometry requestGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                if (isSameSelectedItem) {
                    break;
                }
                for (Geometry geometry : requestGeometry.getGeometryList()) {
                    if (GeometryEngine.intersects(geometry, mapPoint)) {
                        isSameSelectedItem = true;
                        if (isMultigeometry() && (currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1)) {
                            //Se o item já existia e a operação é de seleção para area afetada com mais de uma geometria
                            currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(requestGeometry);
                            // The stored entry is not edited here: the current geometry becomes a
                            // clone, and its position records which list entry it came from.
                            currentWorkflowRequestGeometry = (WorkflowRequestGeometry) requestGeometry.clone();
                        }
                        selectEditableGeometry(geometry);
                        printGeometries();
                        break;
                    }
                }
            }
            if (isSameSelectedItem) {
                return;
            }
        }

        //Verifica se o usuário está tentando selecionar um item de outra requisição
        boolean isOtherRequest = false;
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            // With a single request there is no other request to collide with.
            if (listWorkflowRequest.size() == 1) {
                break;
            }
            if (isOtherRequest) {
                break;
            }
            if (workflowRequest.equals(currentWorkflowRequest)) {
                continue;
            }
            for (WorkflowRequestGeometry requestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                if (isOtherRequest) {
                    break;
                }
                for (Geometry geometry : requestGeometry.getGeometryList()) {
                    // Geometries that the current geometry already holds are skipped, so a shared
                    // geometry is not taken as belonging to another request.
                    if (currentWorkflowRequestGeometry.getGeometryList().contains(geometry)) {
                        continue;
                    }
                    if (GeometryEngine.intersects(geometry, mapPoint)) {
                        isOtherRequest = true;
                        break;
                    }
                }
            }
        }
        if (isOtherRequest) {
            return;
        }

        if (!isMultigeometry() && currentWorkflowRequest.hasSelectedFeature() && currentWorkflowRequest.getWasModified()) {
            //Se o item já existia, foi modificado e a operação não é de seleção para area afetada, não seleciona outro item
            return;
        }

        try {
            // A tolerance of 0 returns only a feature directly under the tap, and at most 1
            // result. The get() call blocks until the identify completes. Any failure is printed
            // and leaves the selection as it was.
            IdentifyLayerResult identifyLayerResult = mapView.identifyLayerAsync(workflowLayer, clickPoint, 0, false, 1).get();
            if (workflowLayer != null && !identifyLayerResult.getElements().isEmpty()) {
                // In multigeometry mode with something already selected, a new geometry entry is
                // started, so the tapped feature is added to the existing ones rather than
                // replacing them.
                if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                    newWorkflowRequestGeometry();
                }
                clearSelection();
                ArcGISFeature feature = (ArcGISFeature) identifyLayerResult.getElements().get(0);
                currentWorkflowRequestGeometry.setAttributes(feature.getAttributes());
                Multipart multipart;
                // Any geometry type other than POLYGON is read as a polyline.
                if (geometryType == WorkflowGeometryType.POLYGON) {
                    multipart = (com.esri.arcgisruntime.geometry.Polygon) feature.getGeometry();
                } else {
                    multipart = (com.esri.arcgisruntime.geometry.Polyline) feature.getGeometry();
                }
                // The original size is measured geodesically on the whole feature before it is
                // split into parts: length for LINE, area otherwise.
                if (geometryType == WorkflowGeometryType.LINE) {
                    double mmlw = GeometryEngine.lengthGeodetic(multipart, getLinearUnit(), GeodeticCurveType.GEODESIC);
                    currentWorkflowRequestGeometry.setOriginalGeometrySize(mmlw);
                } else {
                    double mmlw = GeometryEngine.areaGeodetic(multipart, getAreaUnit(), GeodeticCurveType.GEODESIC);
                    currentWorkflowRequestGeometry.setOriginalGeometrySize(mmlw);
                }
                currentWorkflowRequestGeometry.setGeometryList(adjustStand(multipart));
                // Only the part under the tap becomes editable. If no part intersects, nothing is
                // made editable, but the feature still counts as selected.
                for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
                    if (GeometryEngine.intersects(geometry, mapPoint)) {
                        selectEditableGeometry(geometry);
                        break;
                    }
                }
                printGeometries();
                currentWorkflowRequest.setHasSelectedFeature(true);
            } else {
                // An empty identify clears the selection only when nothing was modified and the
                // mode is not multigeometry. This way taps on empty map space do not discard edits
                // or gathered geometries.
                if (!currentWorkflowRequest.getWasModified() && !isMultigeometry()) {
                    clearSelection();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One point geometry per vertex. An empty multipoint gives an empty list.
     */
    private ArrayList<Geometry> getGeometriesFromMultipoint(Multipoint geometry) {
        ArrayList<Geometry> geometries = new ArrayList<>();
        for (Point point : geometry.getPoints()) {
            geometries.add(point);
        }
        return geometries;
    }

    /**
     * Splits a multipart into single-part geometries, one per part. Each becomes a polygon when
     * geometryType is POLYGON and a polyline otherwise, whatever the input type. For example, a
     * three-part polyline in POLYGON mode gives three polygons.
     */
    private ArrayList<Geometry> getGeometriesFromMultipart(Multipart geometry) {
        ArrayList<Geometry> geometries = new ArrayList<>();
        for (int i = 0; i < geometry.getParts().size(); i++) {
            ArrayList<Point> polygonPoints = new ArrayList<>();
            for (com.esri.arcgisruntime.geometry.Point point : geometry.getParts().get(i).getPoints()) {
                polygonPoints.add(point);
            }
            com.esri.arcgisruntime.geometry.PointCollection pCollection = new com.esri.arcgisruntime.geometry.PointCollection(polygonPoints);
            if (geometryType == WorkflowGeometryType.POLYGON) {
                com.esri.arcgisruntime.geometry.Polygon polygon = new com.esri.arcgisruntime.geometry.Polygon(pCollection);
                geometries.add(polygon);
            } else {
                com.esri.arcgisruntime.geometry.Polyline polyline = new com.esri.arcgisruntime.geometry.Polyline(pCollection);
                geometries.add(polyline);
            }
        }
        return geometries;
    }

    /**
     * Toggles the parts of a tapped feature in or out of the current request's merge list, along
     * with its main-field key. Taps within the buffer of the current request's own geometries are
     * ignored. Any exception ends the method silently.
     */
    private void selectToMerge(float x, float y) {
        android.graphics.Point clickPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        com.esri.arcgisruntime.geometry.Point mapPoint = mapView.screenToLocation(clickPoint);

        Polygon buffer = GeometryEngine.buffer(mapPoint, TOUCH_BUFFER);

        boolean isOwner = false;
        for (WorkflowRequestGeometry requestGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            if (isOwner) {
                break;
            }
            for (Geometry geometry : requestGeometry.getGeometryList()) {
                if (GeometryEngine.intersects(geometry, buffer)) {
                    isOwner = true;
                    break;
                }
            }
        }
        if (isOwner) {
            return;
        }
        if (workflowLayer == null) {
            return;
        }

        try {
            // A wider tolerance of 25 is used than in selectFeature, so features near the tap can
            // be picked for merging.
            IdentifyLayerResult identifyLayerResult = mapView.identifyLayerAsync(workflowLayer, clickPoint, 25, false, 1).get();
            if (workflowLayer != null && !identifyLayerResult.getElements().isEmpty()) {
                ArcGISFeature feature = (ArcGISFeature) identifyLayerResult.getElements().get(0);
                // The feature geometry is cast to Polygon whatever geometryType is.
                Polygon multipart = (Polygon) feature.getGeometry();
                // Stays true only while no geometry of any request, the current one included, lies
                // within the buffer. Parts are merged only in that case.
                boolean isOtherRequest = true;
                for (WorkflowRequest workflowRequest : listWorkflowRequest) {
                    if (!isOtherRequest) {
                        break;
                    }
                    for (WorkflowRequestGeometry requestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                        if (!isOtherRequest) {
                            break;
                        }
                        for (Geometry geometry : requestGeometry.getGeometryList()) {
                            if (GeometryEngine.intersects(geometry, buffer)) {
                                isOtherRequest = false;
                                break;
                            }
                        }
                    }
                }
                if (isOtherRequest) {
                    for (int i = 0; i < multipart.getParts().size(); i++) {
                        ArrayList<Point> polygonPoints = new ArrayList<>();
                        for (com.esri.arcgisruntime.geometry.Point point : multipart.getParts().get(i).getPoints()) {
                            polygonPoints.add(point);
                        }
                        com.esri.arcgisruntime.geometry.PointCollection pCollection = new com.esri.arcgisruntime.geometry.PointCollection(polygonPoints);
                        Multipart graphicMultipart;
                        if (geometryType == WorkflowGeometryType.POLYGON) {
                            com.esri.arcgisruntime.geometry.Polygon polygon = new com.esri.arcgisruntime.geometry.Polygon(pCollection);
                            graphicMultipart = polygon;
                        } else {
                            com.esri.arcgisruntime.geometry.Polyline polyline = new com.esri.arcgisruntime.geometry.Polyline(pCollection);
                            graphicMultipart = polyline;
                        }
                        // A second tap on the same part removes it again. This relies on equals
                        // between the newly built part and the stored one.
                        if (currentWorkflowRequest.getMergeGeometries().contains(graphicMultipart)) {
                            currentWorkflowRequest.getMergeGeometries().remove(graphicMultipart);
                            removeChave(feature);
                        } else {
                            // Parts that the current geometry already holds are never added to the
                            // merge list.
                            if(!currentWorkflowRequestGeometry.getGeometryList().contains(graphicMultipart)){
                                currentWorkflowRequest.getMergeGeometries().add(graphicMultipart);
                                addChave(feature);
                            }
                        }
                    }
                    // Redraws from scratch: merge parts with the selected symbol, then the
                    // remaining geometries.
                    graphicsLayerCurrentEdit.getGraphics().clear();
                    graphicsLayerExtra.getGraphics().clear();
                    for (Geometry geometry : currentWorkflowRequest.getMergeGeometries()) {
                        Graphic pntGraphic = new Graphic(geometry, getSelectedSymbol());
                        graphicsLayerCurrentEdit.getGraphics().add(pntGraphic);
                    }
                    printOtherGeometries();
                }
            } else {
                // With no layer feature under the tap, the inactive overlay is checked instead.
                // Its graphics carry their keys in the "ORIGIN" attribute.
                if (graphicsLayerInactive != null) {
                    IdentifyGraphicsOverlayResult overlayResult = mapView.identifyGraphicsOverlayAsync(graphicsLayerInactive, clickPoint, TOUCH_BUFFER, false, 1).get();
                    //See if we got results
                    if (!overlayResult.getGraphics().isEmpty()) {
                        Graphic graphicElement = overlayResult.getGraphics().get(0);
                        ArrayList<Geometry> geometries = getGeometriesFromMultipart((Multipart) graphicElement.getGeometry());
                        // Each part is toggled on its own. Removing any one part drops all of the
                        // graphic's keys, and adding any one part adds all of them.
                        for (Geometry geometry : geometries) {
                            if (currentWorkflowRequest.getMergeGeometries().contains(geometry)) {
                                currentWorkflowRequest.getMergeGeometries().remove(geometry);
                                if (graphicElement.getAttributes().get("ORIGIN") != null) {
                                    String json = (String) graphicElement.getAttributes().get("ORIGIN");
                                    Gson gson = new Gson();
                                    // Parsed into a raw ArrayList whose entries are then used as
                                    // strings, so ORIGIN must hold a JSON array of strings.
                                    ArrayList<String> originKey = gson.fromJson(json, ArrayList.class);
                                    removeChave(originKey);
                                }
                            } else {
                                if(!currentWorkflowRequestGeometry.getGeometryList().contains(geometry)){
                                    currentWorkflowRequest.getMergeGeometries().add(geometry);
                                    if (graphicElement.getAttributes().get("ORIGIN") != null) {
                                        String json = (String) graphicElement.getAttributes().get("ORIGIN");
                                        Gson gson = new Gson();
                                        ArrayList<String> originKey = gson.fromJson(json, ArrayList.class);
                                        addChave(originKey);
                                    }
                                }
                            }
                        }
                        graphicsLayerCurrentEdit.getGraphics().clear();
                        graphicsLayerExtra.getGraphics().clear();
                        for (Geometry geometry : currentWorkflowRequest.getMergeGeometries()) {
                            Graphic pntGraphic = new Graphic(geometry, getSelectedSymbol());
                            graphicsLayerCurrentEdit.getGraphics().add(pntGraphic);
                        }
                        printOtherGeometries();
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns zero or one key. The list is empty when no main field is configured or the feature
     * has no value in it.
     */
    private ArrayList<String> getChave(Feature feature) {
        ArrayList<String> chave = new ArrayList<>();
        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object campoPrincipal = feature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (campoPrincipal != null) {
                chave.add(String.valueOf(campoPrincipal));
            }
        }
        return chave;
    }

    /**
     * The key is the main field's value passed through String.valueOf, so an integer 42 is stored
     * as "42". Duplicates are not added.
     */
    private void addChave(Feature feature) {
        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object campoPrincipal = feature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (campoPrincipal != null) {
                if (!currentWorkflowRequest.getMergeGeometriesOrigin().contains(String.valueOf(campoPrincipal))) {
                    currentWorkflowRequest.getMergeGeometriesOrigin().add(String.valueOf(campoPrincipal));
                }
            }
        }
    }

    private void addChave(List<String> chaveList) {
        for (String chave : chaveList) {
            if (!currentWorkflowRequest.getMergeGeometriesOrigin().contains(chave)) {
                currentWorkflowRequest.getMergeGeometriesOrigin().add(String.valueOf(chave));
            }
        }

    }

    /**
     * Removes one occurrence of the key. Nothing happens when no main field is configured or the
     * value is null.
     */
    private void removeChave(Feature feature) {
        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object campoPrincipal = feature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (campoPrincipal != null) {
                currentWorkflowRequest.getMergeGeometriesOrigin().remove(String.valueOf(campoPrincipal));
            }
        }
    }

    private void removeChave(List<String> chaveList) {
        for (String chave : chaveList) {
            currentWorkflowRequest.getMergeGeometriesOrigin().remove(String.valueOf(chave));
        }
    }

    /**
     * The first geometry within the buffer wins, in list order. With the affected-area flag, the
     * first geometry entry of each request is skipped. Unlike selectFeature, the current request
     * and geometry become the stored objects themselves.
     */
    private void selectItemFromMap(final float x, final float y) {
        android.graphics.Point clickGraphicsPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        com.esri.arcgisruntime.geometry.Point clickMapPoint = mapView.screenToLocation(clickGraphicsPoint);
        Polygon buffer = GeometryEngine.buffer(clickMapPoint, TOUCH_BUFFER);
        boolean isSelected = false;
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            if (isSelected) {
                break;
            }
            for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                if (hasFlagAffectedArea() && workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry) == 0) {
                    continue;
                }
                if (isSelected) {
                    break;
                }
                for (Geometry geometry : workflowRequestGeometry.getGeometryList()) {
                    if (GeometryEngine.intersects(geometry, buffer)) {
                        isSelected = true;
                        currentWorkflowRequest = workflowRequest;
                        currentWorkflowRequestPosition = listWorkflowRequest.indexOf(workflowRequest);
                        currentWorkflowRequestGeometry = workflowRequestGeometry;
                        // The current geometry is the result of copyGeometry, not the list element
                        // itself.
                        Geometry currentGeometry = copyGeometry(geometry);
                        currentWorkflowRequestGeometry.setCurrentGeometry(currentGeometry);
                        // GeoPoints is reset to one empty GeoPoint. For POINT it then receives the
                        // tapped point, and the cast holds because geometryType is POINT.
                        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                        GeoPoint tempGeoPoint = new GeoPoint();
                        currentWorkflowRequestGeometry.getGeoPoints().add(tempGeoPoint);
                        if (geometryType == WorkflowGeometryType.POINT) {
                            currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add((com.esri.arcgisruntime.geometry.Point) currentGeometry);
                        } else {
                            if (!hasFlagAffectedArea()) {
                                selectEditableGeometry(currentGeometry);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // The selected path is changed and the tool released only when something was hit. A miss
        // keeps the tool active.
        if (isSelected) {
            changeSelectedItemPath();
            deselectTool();
        }
    }

    /**
     * attributesToCopy is cleared first, so a tap on nothing leaves nothing to copy. When several
     * features intersect, the last one's attributes win. Requires a current geometry, which is
     * drawn last so it sits on top.
     */
    private void selectCopiedFeatureToGetProperties(float x, float y) {
        android.graphics.Point clickGraphicsPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        com.esri.arcgisruntime.geometry.Point clickMapPoint = mapView.screenToLocation(clickGraphicsPoint);
        Polygon buffer = GeometryEngine.buffer(clickMapPoint, TOUCH_BUFFER);
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();
        currentWorkflowRequest.setAttributesToCopy(null);

        for (com.esri.arcgisruntime.data.Feature feature : currentWorkflowRequest.getIntersectedFeatures()) {
            if (GeometryEngine.intersects(feature.getGeometry(), buffer)) {
                currentWorkflowRequest.setAttributesToCopy(feature.getAttributes());
                Graphic pntGraphic = new Graphic(feature.getGeometry(), editTheme.getToolSelectedSymbol());
                graphicsLayerCurrentEdit.getGraphics().add(pntGraphic);
            } else {
                Graphic extraGraphic = new Graphic(feature.getGeometry(), getExtraSymbol());
                graphicsLayerExtra.getGraphics().add(extraGraphic);
            }
        }
        Graphic outerGraphic = new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getOuterSymbol());
        graphicsLayerCurrentEdit.getGraphics().add(outerGraphic);
    }

    /**
     * Makes the first part within the buffer the current geometry and loads the vertices of all
     * its parts into one GeoPoint. A tap that hits no part changes nothing.
     */
    private void selectMergedFeatureToGetProperties(float x, float y) {
        android.graphics.Point clickGraphicsPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        com.esri.arcgisruntime.geometry.Point clickMapPoint = mapView.screenToLocation(clickGraphicsPoint);
        Polygon buffer = GeometryEngine.buffer(clickMapPoint, TOUCH_BUFFER);

        for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
            if (GeometryEngine.intersects(geometry, buffer)) {
                currentWorkflowRequestGeometry.setCurrentGeometry(geometry);
                Multipart currentGeometry = (Multipart) currentWorkflowRequestGeometry.getCurrentGeometry();

                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                GeoPoint tempGeoPoint = new GeoPoint();
                currentWorkflowRequestGeometry.getGeoPoints().add(tempGeoPoint);

                for (int i = 0; i < currentGeometry.getParts().size(); i++) {
                    for (com.esri.arcgisruntime.geometry.Point p : currentGeometry.getParts().get(i).getPoints()) {
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(p);
                    }
                }
                graphicsLayerExtra.getGraphics().clear();
                graphicsLayerCurrentEdit.getGraphics().clear();
                try {
                    IdentifyLayerResult identifyLayerResult = mapView.identifyLayerAsync(workflowLayer, clickGraphicsPoint, TOUCH_BUFFER, false, 1).get();
                    // If the identify finds no feature, the earlier attributes are kept.
                    if (!identifyLayerResult.getElements().isEmpty()) {
                        GeoElement element = identifyLayerResult.getElements().get(0);
                        currentWorkflowRequestGeometry.setAttributes(element.getAttributes());
                    }

                    for (Geometry localGeometry : currentWorkflowRequestGeometry.getGeometryList()) {
                        if (localGeometry.equals(currentWorkflowRequestGeometry.getCurrentGeometry())) {
                            Graphic pntGraphic = new Graphic(localGeometry, editTheme.getToolSelectedSymbol());
                            graphicsLayerCurrentEdit.getGraphics().add(pntGraphic);
                        } else {
                            Graphic extraGraphic = new Graphic(localGeometry, getExtraSymbol());
                            graphicsLayerExtra.getGraphics().add(extraGraphic);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Drops the current geometry and resets GeoPoints to a single empty GeoPoint. All parts are
     * then drawn as extras.
     */
    private void clearSelectionToGetProperties() {
        graphicsLayerExtra.getGraphics().clear();
        graphicsLayerCurrentEdit.getGraphics().clear();
        currentWorkflowRequestGeometry.setCurrentGeometry(null);

        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
        GeoPoint tempGeoPoint = new GeoPoint();
        currentWorkflowRequestGeometry.getGeoPoints().add(tempGeoPoint);

        for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
            Graphic extraGraphic = new Graphic(geometry, getExtraSymbol());
            graphicsLayerExtra.getGraphics().add(extraGraphic);
        }
    }

    /**
     * Finds the geometry nearest the tap by growing a buffer around the point, makes it the
     * current geometry and redraws every other geometry as an extra. The loop stops only on a pass
     * where at least one geometry intersects the buffer. If several intersect on the same pass,
     * each one overwrites the GeoPoints in turn, so the last in list order stays current.
     */
    private void drawGeometryInactive(List<Geometry> listGeometry, com.esri.arcgisruntime.geometry.Point point, boolean vertex) {
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();
        boolean selected = false;
        double i = 1.0;
        // Grows the touch buffer until some geometry is hit
        while (!selected) {
            List<Graphic> tempGraphics = new ArrayList<>();
            Polygon pointBuffer = GeometryEngine.buffer(point, TOUCH_BUFFER * i);
            for (Geometry geometry : listGeometry) {
                if (GeometryEngine.intersects(geometry, pointBuffer)) {
                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                    GeoPoint tempGeoPoint = new GeoPoint();
                    currentWorkflowRequestGeometry.getGeoPoints().add(tempGeoPoint);

                    // Only the vertices of the first part are loaded into the single GeoPoint; any
                    // other parts of a multipart geometry are not editable here.
                    for (com.esri.arcgisruntime.geometry.Point p : ((Multipart) geometry).getParts().get(0).getPoints()) {
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(p);
                    }
                    drawLine(false);
                    currentWorkflowRequestGeometry.setCurrentGeometry(geometry);
                    if (vertex && selectedTool != ToolEnum.SPLIT) {
                        drawVertex();
                    }
                    selected = true;
                } else {
                    Graphic extraGraphic = new Graphic(geometry, (geometryOperation==WorkflowGeometryOperation.SELECT) ? getSelectedSymbol() : getExtraSymbol());
                    tempGraphics.add(extraGraphic);
                }
            }
            // Misses are gathered again on every pass, so only the misses from the pass that found
            // a hit get drawn. Under the SELECT operation they use the selected symbol, not the
            // extra one.
            if (selected) {
                for (Graphic extraGraphic : tempGraphics) {
                    graphicsLayerExtra.getGraphics().add(extraGraphic);
                }
            } else {
                // Each pass grows the radius by a tenth of TOUCH_BUFFER: 10, 11, 12 and so on,
                // reaching 20 on the eleventh pass.
                i = i + 0.1;
            }
        }
        printGeometries();
    }
}
