package br.evvotec.gisagri.fragments.tools;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowReagrupar;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.DialogUtils;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.PartCollection;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class WorkflowTool extends FragmentTool {
    private Toolbar toolbar;
    private LinearLayout lnltPanelStatus;
    private LinearLayout lnltPanelInfo;
    private LinearLayout lnltPanelStatusExtraInfo;

    private Timer timerGPSAuto;

    private MapView mapView;
    public WorkflowRequest currentWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequest;
    public String workflowEdicaoNome;
    public WorkflowProcessDefinition workflowProcessDefinition;
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    private GraphicsOverlay graphicsLayerExtra;
    private GraphicsOverlay graphicsLayerSplit;
    private GraphicsOverlay graphicsLayerCurrentEdit;
    private GraphicsOverlay graphicsLayerCurrentEditHist;
    private GraphicsOverlay graphicsLayerAllItemPaths;
    private GraphicsOverlay graphicsLayerDrawTool;

    private ToolEnum selectedTool;
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;

    private WorkflowReagrupar workflowReagrupar;
    private LinearLayout llSelectLayer;

    /**
     * Redraws the edited request. Geometries match the current one by JSON text, not by reference,
     * so an equal copy is drawn as selected.
     */
    private void printGeometries() {
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();

        // Sibling geometries of the same request are drawn only when there is more than one,
        // skipping the current one and any without a list.
        if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1) {
            for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                if (wrg.getGeometryList() != null && !wrg.equals(currentWorkflowRequestGeometry)) {
                    for (Geometry g : wrg.getGeometryList()) {
                        if (geometryType == WorkflowGeometryType.POINT)
                            graphicsLayerExtra.getGraphics().add(new Graphic(g, getVertexSymbol()));
                        else if (geometryType == WorkflowGeometryType.LINE)
                            graphicsLayerExtra.getGraphics().add(new Graphic(g, getOtherGeometrySymbol().getOutline()));
                        else
                            graphicsLayerExtra.getGraphics().add(new Graphic(g, getOtherGeometrySymbol()));
                    }
                }

            }
        }

        for (Geometry g : currentWorkflowRequestGeometry.getGeometryList()) {
            if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && g.toJson().equals(currentWorkflowRequestGeometry.getCurrentGeometry().toJson())) {
                // A current polygon is inserted at the front of the overlay list, while points and
                // lines are appended.
                if (geometryType == WorkflowGeometryType.POINT)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, getVertexSymbol()));
                else if (geometryType == WorkflowGeometryType.LINE)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, getSelectedSymbol().getOutline()));
                else
                    graphicsLayerCurrentEdit.getGraphics().add(0, new Graphic(g, getSelectedSymbol()));
            } else {
                // Non-current lines go to the current edit overlay, while points and polygons go
                // to the extra overlay.
                if (geometryType == WorkflowGeometryType.POINT)
                    graphicsLayerExtra.getGraphics().add(new Graphic(g, getVertexSymbol()));
                else if (geometryType == WorkflowGeometryType.LINE)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, geometryOperation == WorkflowGeometryOperation.SELECT ? getSelectedSymbol().getOutline() : getExtraSymbol().getOutline()));
                else
                    graphicsLayerExtra.getGraphics().add(new Graphic(g, geometryOperation == WorkflowGeometryOperation.SELECT ? getSelectedSymbol() : getExtraSymbol()));
            }
        }
    }

    /**
     * Same drawing rules as above, but only for the given list and without sibling geometries.
     */
    private void printGeometries(List<Geometry> gList) {
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();

        for (Geometry g : gList) {
            if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && g.toJson().equals(currentWorkflowRequestGeometry.getCurrentGeometry().toJson())) {
                if (geometryType == WorkflowGeometryType.POINT)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, getVertexSymbol()));
                else if (geometryType == WorkflowGeometryType.LINE)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, getSelectedSymbol().getOutline()));
                else
                    graphicsLayerCurrentEdit.getGraphics().add(0, new Graphic(g, getSelectedSymbol()));
            } else {
                if (geometryType == WorkflowGeometryType.POINT)
                    graphicsLayerExtra.getGraphics().add(new Graphic(g, getVertexSymbol()));
                else if (geometryType == WorkflowGeometryType.LINE)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, geometryOperation == WorkflowGeometryOperation.SELECT ? getSelectedSymbol().getOutline() : getExtraSymbol().getOutline()));
                else
                    graphicsLayerExtra.getGraphics().add(new Graphic(g, geometryOperation == WorkflowGeometryOperation.SELECT ? getSelectedSymbol() : getExtraSymbol()));
            }
        }
    }

    /**
     * Draws every request except the current one. Points use the outer vertex symbol, and lines
     * and polygons use the outer symbol.
     */
    private void printOuterPaths() {
        graphicsLayerAllItemPaths.getGraphics().clear();

        int pos = 0;
        for (WorkflowRequest request : listWorkflowRequest) {
            if (pos != currentWorkflowRequestPosition) {
                for (WorkflowRequestGeometry g : request.getWorkflowRequestGeometries()) {
                    if (g.getGeometryList() != null) {
                        for (Geometry geometry : g.getGeometryList())
                            if (geometryType == WorkflowGeometryType.POINT)
                                graphicsLayerAllItemPaths.getGraphics().add(new Graphic(geometry, getOuterVertexSymbol()));
                            else
                                graphicsLayerAllItemPaths.getGraphics().add(new Graphic(geometry, getOuterSymbol()));
                    }
                }

            }
            // The counter advances for skipped requests too, so it stays aligned with
            // currentWorkflowRequestPosition.
            pos++;
        }
    }

    /**
     * Ends the active tool. The toolbar is restored and the geometries are redrawn before
     * tool-specific cleanup.
     */
    private void deselectTool() {
        {
            toolbar.setTitle(workflowEdicaoNome);

            if (workflowProcessDefinition != null)
                toolbar.setSubtitle(workflowProcessDefinition.getName());

            MenuItem item = toolbar.getMenu().findItem(R.id.action_workflow_edit);
            if (item != null) item.setVisible(false);

            item = toolbar.getMenu().findItem(R.id.action_workflow_affected_area_collect_mode);
            if (item != null) item.setVisible(false);
        }
        if (hasFlagAffectedArea())
            printAffectedAreaGeometries();
        else printGeometries();

        // Each case releases what its tool started: location display, GPS timer, and temporary
        // overlays.
        switch (selectedTool) {
            case COPY_GEOMETRY:
                llSelectLayer.setVisibility(View.GONE);
                break;
            case INTERSECT:
                graphicsLayerDrawTool.getGraphics().clear();
                // The draw overlay is nulled, so the next drawing tool must create a new one.
                graphicsLayerDrawTool = null;
                if (mapView.getLocationDisplay().isStarted()) {
                    mapView.getLocationDisplay().stop();
                }
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                break;
            case EDIT_VERTEX:
                if (mapView.getLocationDisplay().isStarted()) {
                    mapView.getLocationDisplay().stop();
                }
                if (graphicsLayerCurrentEditHist != null) {
                    graphicsLayerCurrentEditHist.getGraphics().clear();
                    mapView.getGraphicsOverlays().remove(graphicsLayerCurrentEditHist);
                    graphicsLayerCurrentEditHist = null;
                }
                break;
            case SELECT_BY_DRAWING:
                graphicsLayerDrawTool.getGraphics().clear();
                graphicsLayerDrawTool = null;
                if (mapView.getLocationDisplay().isStarted()) {
                    mapView.getLocationDisplay().stop();
                }
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                break;
            case SPLIT:
                graphicsLayerSplit = null;
                if (mapView.getLocationDisplay().isStarted()) {
                    mapView.getLocationDisplay().stop();
                }
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                break;
            case AUTO_COLLECT:
                if (mapView.getLocationDisplay().isStarted()) {
                    mapView.getLocationDisplay().stop();
                }
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                if (graphicsLayerCurrentEditHist != null) {
                    graphicsLayerCurrentEditHist.getGraphics().clear();
                    mapView.getGraphicsOverlays().remove(graphicsLayerCurrentEditHist);
                    graphicsLayerCurrentEditHist = null;
                }
                break;
            case REGROUP:
                if (lnltPanelStatus != null)
                    lnltPanelStatus.setVisibility(View.GONE);
                if (lnltPanelStatusExtraInfo != null)
                    lnltPanelStatusExtraInfo.setVisibility(View.GONE);

                // The regroup helper is finished before the reference is dropped.
                workflowReagrupar.finishTool();
                workflowReagrupar = null;
                break;
            default:
                break;
        }

        lnltPanelInfo.setVisibility(View.GONE);

        // NONE must be set before the visibility and toolbox updates, which follow the selected
        // tool.
        selectedTool = ToolEnum.NONE;
        updateButtonMultigeometryVisibility();
        showHideToolBox(false);
        setItensBox();
    }

    /**
     * Cancelling only dismisses the dialog and leaves all state unchanged.
     */
    private DialogInterface.OnClickListener updateMergeFeatureCancel() {
        return (dialog, id) -> {

        };
    }

    /**
     * Confirms a merge. Simplification comes before selecting the editable geometry, so the
     * selection sees the simplified parts.
     */
    private DialogInterface.OnClickListener updateMergeFeatureConfirm() {
        return (dialog, id) -> {
            if (geometryType != WorkflowGeometryType.POINT) {
                currentWorkflowRequestGeometry.setGeometryList(simplifyMultipah());
                selectEditableGeometry();
            }

            currentWorkflowRequest.setHasSelectedFeature(true);
            currentWorkflowRequest.setPendingChanges(true);
            currentWorkflowRequestGeometry.setSpatialUpdate(true);

            // Clones are stored, so later edits to the working objects do not change the saved
            // entries until they are written again.
            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
            listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());

            deleteUsedGeometriesFromLayer();

            printOuterPaths();
            deselectTool();
        };
    }

    /**
     * Resolves nesting among parts. A part within another is dropped, and each remaining part has
     * every part within it subtracted. For example, A containing B with C apart gives [A minus B,
     * C]. A containing B containing C gives only A minus B minus C, because B and C are both
     * within another part.
     */
    private ArrayList<Geometry> adjustStand(List<Geometry> geometries) {
        ArrayList<Geometry> geometryAdjustList = new ArrayList<>();
        for (Geometry g1 : geometries) {
            boolean isInner = false;

            ArrayList<Geometry> listAuxInner = new ArrayList<>();

            for (Geometry g2 : geometries) {
                // Equal geometries skip each other, so exact duplicates are both kept.
                if (g1.equals(g2)) {
                    continue;
                }

                if(GeometryEngine.within(g1, g2)){
                    isInner = true;
                    break;
                }


                if (GeometryEngine.within(g2, g1))
                    listAuxInner.add(g2);
            }

            if(!isInner){
                Geometry g1Aux = copyGeometry(g1);

                if (listAuxInner.size() > 0) {

                    for (Geometry g : listAuxInner) {
                        g1Aux = GeometryEngine.difference(g1Aux, g);
                    }
                }

                geometryAdjustList.add(g1Aux);
            }
        }

        // This also draws the result on the current edit overlay with the extra symbol, and only
        // the list overload does so.
        for (Geometry gGraphic : geometryAdjustList)
            graphicsLayerCurrentEdit.getGraphics().add(new Graphic(gGraphic, getExtraSymbol()));

        return geometryAdjustList;
    }

    private ArrayList<Geometry> adjustStand(Multipart multipart) {
        int partSize = multipart.getParts().size();
        ArrayList<Geometry> geometries = getGeometriesFromMultipart(multipart);

        // A single part has nothing to nest, so it is returned without drawing.
        if (partSize > 1) {
            geometries = adjustStand(geometries);
        }

        return geometries;
    }

    /**
     * Rebuilds the edited multipart from its pieces and simplifies it. Every geometry in the list
     * must be a Multipart. Pieces of the simplified result that overlap an original geometry by a
     * positive length or area are kept. When kept pieces intersect, only the larger one survives.
     */
    private ArrayList<Geometry> simplifyMultipah() {
        try {
            PartCollection newParts = new PartCollection(mapView.getSpatialReference());
            for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
                List<Point> pointList = new ArrayList<>();
                // getPartsAsPoints yields the vertices of all parts in order, so each source
                // geometry becomes one single part here, whatever its part count.
                for (Point point : ((Multipart) geometry).getParts().getPartsAsPoints()) {
                    pointList.add(point);
                }
                newParts.add(new PointCollection(pointList));
            }

            // POLYGON builds a Polygon; every other type, POINT included, builds a Polyline. The
            // merge confirm path never calls this for POINT.
            Geometry geomSimplify = GeometryEngine.simplify(geometryType == WorkflowGeometryType.POLYGON ? new Polygon(newParts) : new Polyline(newParts));
            ArrayList<Geometry> geometries = getGeometriesFromMultipart((Multipart) geomSimplify);

            ArrayList<Geometry> geometriesMultiparts = new ArrayList<>();
            ArrayList<Geometry> geometriesResult = new ArrayList<>();

            for (Geometry g : geometries) {
                boolean isMultiPart = false;
                for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
                    Geometry auxInter = GeometryEngine.intersection(g, geometry);
                    // A touching intersection measures 0 and does not count as overlap.
                    if (auxInter != null && getGeometrySize(auxInter) > 0) {
                        isMultiPart = true;
                        break;
                    }
                }

                if (isMultiPart) {

                    Geometry gAux = null;
                    for (Geometry gA : geometriesMultiparts) {
                        if (GeometryEngine.intersects(g, gA)) {
                            gAux = gA;
                            break;
                        }
                    }


                    if (gAux == null)
                        geometriesMultiparts.add(g);

                    else {
                        // With the same overlap, the piece already stored is kept, because the
                        // test is strictly greater.
                        if (getGeometrySize(g) > getGeometrySize(gAux))
                            geometriesMultiparts.set(geometriesMultiparts.indexOf(gAux), g);
                    }

                } else {
                    geometriesResult.add(g);
                }

            }

            // Pieces without overlap with the original geometries are cut out of the kept parts
            for (Geometry gR : geometriesResult) {
                for (Geometry gM : geometriesMultiparts) {
                    if (GeometryEngine.intersects(gM, gR)) {
                        geometriesMultiparts.set(geometriesMultiparts.indexOf(gM), GeometryEngine.difference(gM, gR));
                        break;
                    }
                }
            }

            return geometriesMultiparts;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception leaves the geometry list as it was, after the stack trace is printed.
        return currentWorkflowRequestGeometry.getGeometryList();
    }

    /**
     * Lines are measured by geodesic length and everything else by geodesic area, so a point
     * measures 0.
     */
    private double getGeometrySize(Geometry geometry) {
        return geometryType == WorkflowGeometryType.LINE ? GeometryEngine.lengthGeodetic(geometry, getLinearUnit(), GeodeticCurveType.GEODESIC) : GeometryEngine.areaGeodetic(geometry, getAreaUnit(), GeodeticCurveType.GEODESIC);
    }

    /**
     * Adds the request's merge geometries to the current request geometry, then asks the user to
     * pick the item whose properties are kept.
     */
    private void mergeFeatures() {
        // This must be read before the merge geometries are appended, since it decides whether a
        // current geometry and vertex list are built.
        boolean newFeature = currentWorkflowRequestGeometry.getGeometryList().size() == 0;
        graphicsLayerExtra.getGraphics().clear();
        graphicsLayerCurrentEdit.getGraphics().clear();
        // The outer paths overlay is cleared here and not redrawn in this method.
        graphicsLayerAllItemPaths.getGraphics().clear();

        currentWorkflowRequestGeometry.setSpatialUpdate(currentWorkflowRequestGeometry.hasSpatialUpdate() || currentWorkflowRequest.getMergeGeometries().size() > 0);
        currentWorkflowRequest.setPendingChanges(currentWorkflowRequest.hasPendingChanges() || currentWorkflowRequest.getMergeGeometries().size() > 0);
        // Geometries already in the list are skipped, but origins below are appended without that
        // check.
        for (Geometry geometry : currentWorkflowRequest.getMergeGeometries())
            if (!currentWorkflowRequestGeometry.getGeometryList().contains(geometry))
                currentWorkflowRequestGeometry.getGeometryList().add(geometry);
        currentWorkflowRequestGeometry.getGeometryOrigin().addAll(currentWorkflowRequest.getMergeGeometriesOrigin());

        if (newFeature) {
            // The list was empty, so its size is the number of merge geometries just added. Three
            // distinct merges pick index 2, the last one.
            currentWorkflowRequestGeometry.setCurrentGeometry(copyGeometry(currentWorkflowRequest.getMergeGeometries().get(currentWorkflowRequestGeometry.getGeometryList().size() - 1)));
            Multipart m = (Multipart) currentWorkflowRequestGeometry.getCurrentGeometry();
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            // All vertices of all parts go into one GeoPoint, in part order.
            for (int i = 0; i < m.getParts().size(); i++) {
                for (Point p : m.getParts().get(i).getPoints()) {
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(p);
                }
            }
        }
        printGeometries();

        // Clones are stored into the request and the request list, so both must hold valid
        // positions, not the default -1.
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());

        DialogUtils.showSuccessDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.workflow_tool_select_geo_to_get_prop));
        showGenericInfo(getString(R.string.workflow_select_geometry_to_copy_attrb));
        // The next map tap is then handled as choosing the property source.
        selectedTool = ToolEnum.SELECT_MERGED_ITEM_TO_GET_PROPERTIES;
    }
}
