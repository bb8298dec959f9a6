package br.evvotec.gisagri.fragments.tools;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.UserPreferenceDAO;
import br.evvotec.gisagri.models.UserPreference;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.UnidadeMedidaUtils;
import br.evvotec.gisagri.utils.WorkflowTool.GeometryPartInfos;
import br.evvotec.gisagri.utils.WorkflowTool.GeometryPartsInfoManager;
import com.esri.arcgisruntime.geometry.AngularUnit;
import com.esri.arcgisruntime.geometry.AreaUnit;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.GeodeticDistanceResult;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.Unit;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkflowTool extends FragmentTool {

    public WorkflowRequest currentWorkflowRequest;

    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public List<WorkflowRequest> listWorkflowRequest;

    private MapView mapView;
    private ToolEnum selectedTool;
    private View.OnTouchListener oldSingleTapListener;
    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;
    private FeatureLayer workflowLayer;

    private GraphicsOverlay graphicsLayerCurrentEdit,
            graphicsLayerCurrentEditHist,
            graphicsLayerExtra,
            graphicsLayerAllItemPaths,
            graphicsLayerSplit,
            graphicsLayerInactive,
            graphicsLayerAffectedArea,
            graphicsLayerDrawTool,
            graphicsLayerSubFormGeometryExtra;

    public int currentWorkflowRequestGeometryPosition = -1;
    /**
     * -1 means no part is being collected. startNewPart sets it to 0 and
     * switchNewAffectedAreaCollectTool resets it to -1.
     */
    int currentPosition = -1;
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    private HashMap<Integer, Boolean> cachedDeletes = new HashMap<>();

    private GeometryPartsInfoManager partsInfoManager;
    Geometry auxNewGeometry, auxIntersectedGeometries;
    ArrayList<Geometry> auxNewAffectedAreaGeometries;
    GeometryPartInfos auxNewAffectedAreaPartInfos;
    boolean swichedNewAffectedAreaCollectMode;

    LinearLayout layoutPartes;

    TextView tvArea, tvDistancia, tvPerimetro,
            tvAreaTotal, tvDistanciaTotal, tvPerimetroTotal;
    /**
     * Loaded once when the fragment object is built, so preferences changed afterwards are not
     * seen by getLinearUnit.
     */
    private List<UserPreference> userPreferences = new UserPreferenceDAO().getLoggedUserPreference();


    /**
     * Collapses the list, in place, into one union geometry. Unless the operation is
     * SELECT_NEW_AFFECTED_AREA, the saved affected-area parts join the union too. For example,
     * list [A, B] with saved [C] becomes [A∪B∪C]. The result also becomes
     * auxIntersectedGeometries, the base that a later subtraction starts from.
     */
    private void doIntersectedPartOperation(ArrayList<Geometry> geometries) {
        ArrayList<Geometry> newGeometries = new ArrayList<>();
        if (geometryOperation != WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
            for (Geometry g : auxNewAffectedAreaGeometries) {
                geometries.add(g);
            }
        }
        newGeometries.add(GeometryEngine.union(geometries));
        // Cleared and refilled rather than replaced, so the caller's list object (the request
        // geometry's list) is the one that changes.
        geometries.clear();
        geometries.add(newGeometries.get(0));
        auxIntersectedGeometries = copyGeometry(newGeometries.get(0));
    }


    /**
     * Add choice of the add-or-subtract dialog. It does the same union as
     * doIntersectedPartOperation, then records the result as a saved part when the current part is
     * kept, and refreshes measures, options and drawing.
     */
    private void addIntersectedPartOperation(ArrayList<Geometry> geometries, boolean currentPartIsUp) {
        ArrayList<Geometry> newGeometries = new ArrayList<>();
        if (geometryOperation != WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
            for (Geometry g : auxNewAffectedAreaGeometries) {
                geometries.add(g);
            }
        }
        newGeometries.add(GeometryEngine.union(geometries));
        geometries.clear();
        geometries.add(newGeometries.get(0));
        auxIntersectedGeometries = copyGeometry(newGeometries.get(0));
        if (currentPartIsUp) {
            auxNewAffectedAreaGeometries.add(currentWorkflowRequestGeometry.getGeometryList().get(0));
        }

        setDistAreaPerim(currentWorkflowRequestGeometry.getGeometryList());
        setUpOptions();
        printGeometries();
    }


    /**
     * Subtract choice of the add-or-subtract dialog. The result is auxIntersectedGeometries minus
     * auxNewGeometry, and whatever the list held before is dropped, not merged. Both must be set,
     * and auxNewGeometry is only assigned in startNewPart once an intersection already exists. The
     * saved affected-area parts are replaced by this single result.
     */
    private void removeIntersectedPartOperation(ArrayList<Geometry> geometries, boolean currentPartIsUp) {
        ArrayList<Geometry> newGeometries = new ArrayList<>();
        geometries.clear();
        newGeometries.add(GeometryEngine.difference(auxIntersectedGeometries
                ,auxNewGeometry));
        auxNewAffectedAreaGeometries.clear();
        auxNewAffectedAreaGeometries.add(copyGeometry(newGeometries.get(0)));
        geometries.clear();
        geometries.add(newGeometries.get(0));
        auxIntersectedGeometries = copyGeometry(newGeometries.get(0));

        if (currentPartIsUp) {
            auxNewAffectedAreaGeometries.add(currentWorkflowRequestGeometry.getGeometryList().get(0));
        }
        setDistAreaPerim(currentWorkflowRequestGeometry.getGeometryList());
        setUpOptions();
        printGeometries();
    }


    /**
     * Closes the part being drawn and resets edit state for the next one. When currentPartIsUp is
     * true the part is kept: for non-point types, the first geometry of the first request geometry
     * is appended as a new part. When it is false, vertex editing is cancelled instead.
     */
    private void startNewPart(boolean currentPartIsUp, boolean showConfirm) {
        if (currentWorkflowRequestGeometry.getSelectedPoint() != null) {
            currentWorkflowRequestGeometry.setSelectedPoint(null);
        }
        cachedDeletes.clear();

        if (currentPartIsUp) {
            if (geometryType != WorkflowGeometryType.POINT) {//não tem agrupamento de partes para ponot
                Geometry g = currentWorkflowRequest.getWorkflowRequestGeometries()
                        .get(0).getGeometryList()
                        .get(0);//sempre pega a primeira geometria
                currentWorkflowRequestGeometry.getGeometryList().add(copyGeometry(g));

            }


            //Após salvar uma nova geometria, determina qual dessas geometrias é a nova, para salvar na interseção
            for (Geometry g : currentWorkflowRequestGeometry.getGeometryList()) {
                //se já existe interseção e a geometria é diferente dela, salva ela
                if (auxIntersectedGeometries != null && !g.toJson().equals(auxIntersectedGeometries.toJson())) {
                    auxNewGeometry = copyGeometry(g);
                    break;
                }
            }

            changedGeometryIfChangedPoints();
            deselectTool();

            if (geometryType != WorkflowGeometryType.POINT) {//não tem agrupamento de partes para ponot

                GeometryPartInfos infos = partsInfoManager.getTotals();
                if (geometryType != WorkflowGeometryType.LINE) {
                    tvAreaTotal.setText(infos.getFormattedArea(getAreaUnit().getAbbreviation()));
                    tvPerimetroTotal.setText(infos.getFormattedPerimeter(getLinearUnit().getAbbreviation()));
                    tvDistanciaTotal.setText(infos.getFormattedDistance(getLinearUnit().getAbbreviation()));
                } else if (geometryType == WorkflowGeometryType.LINE) {
                    tvDistanciaTotal.setText(infos.getFormattedDistance(getLinearUnit().getAbbreviation()));

                }
                layoutPartes.setVisibility(View.VISIBLE);

            }
        } else {
            cancelEditVextex();
        }

        selectTool(ToolEnum.EDIT_VERTEX);

        // Every list restarts with exactly one empty GeoPoint because updateArea and later steps
        // read getGeoPoints().get(0). Snapshot 0 in cachedPoints holds this empty state, and
        // currentPosition 0 marks it.
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
        currentWorkflowRequestGeometry.setMidPoints(new ArrayList<>());
        currentWorkflowRequestGeometry.getMidPoints().add(new GeoPoint());
        currentWorkflowRequestGeometry.setCurrentGeometry(null);
        currentWorkflowRequest.setSavedGeometry(null);
        currentWorkflowRequest.setSavedPoints(new ArrayList<>());
        currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
        currentPosition = 0;
        cachedPoints = new ArrayList<>();
        cachedDeletes.clear();
        cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

        if(isNewAffectedArea()) {

            // The dialog only appears when parts intersect and showConfirm is set. Its callbacks
            // run after this method returns, so printGeometries and setUpOptions below first run
            // on the list as it was before adding or subtracting. Without the dialog, the union is
            // applied at once.
            if ( checkIntersectedParts() && showConfirm) {

                DialogUtils.showConfirmDialog(getContext(),
                        getString(R.string.workflow_tool_title),
                        getString(R.string.workflow_dlg_editar_vertice_subtrair_ou_somar),
                        getString(R.string.workflow_editar_vertice_somar),
                        (dialog, which) -> addIntersectedPartOperation(currentWorkflowRequestGeometry.getGeometryList(), currentPartIsUp),
                        getString(R.string.workflow_editar_vertice_subtrair),
                        (dialog, which) -> removeIntersectedPartOperation(currentWorkflowRequestGeometry.getGeometryList(), currentPartIsUp));

            } else {
                doIntersectedPartOperation(currentWorkflowRequestGeometry.getGeometryList());
                if (currentPartIsUp){
                    auxNewAffectedAreaGeometries.add( currentWorkflowRequestGeometry.getGeometryList().get(0));
                }
                setDistAreaPerim(currentWorkflowRequestGeometry.getGeometryList());

            }
        }
        printGeometries();

        if((geometryType == WorkflowGeometryType.POINT)  || isNewAffectedArea()){
            setUpOptions();
        }
   }

    /**
     * Does nothing while currentPosition is -1, and it sets -1 itself, so a second call does
     * nothing until startNewPart runs again. With saved part infos, the list is rebuilt from the
     * saved affected-area parts. Without them, the saved parts are rebuilt from the list. The
     * infos are then set to null, so the next switch takes the second path.
     */
    private void switchNewAffectedAreaCollectTool() {
        if (currentPosition > -1) {
            auxNewGeometry = null;
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            cachedPoints.clear();
            cachedDeletes.clear();
            currentPosition = -1;

            // For points, only the last collected geometry is dropped, and an empty list is left
            // alone.
            if (geometryType == WorkflowGeometryType.POINT && currentWorkflowRequestGeometry.getGeometryList().size() >= 1) {
                currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getGeometryList().size() - 1);
            }

            graphicsLayerCurrentEdit.getGraphics().clear();

            for (Geometry g : currentWorkflowRequestGeometry.getGeometryList()) {
                if (currentWorkflowRequestGeometry.getCurrentGeometry() == g) {
                    currentWorkflowRequestGeometry.getGeometryList().remove(g);
                }
            }

            if (auxNewAffectedAreaPartInfos != null) {
                currentWorkflowRequestGeometry.getGeometryList().clear();
                for (Geometry g : auxNewAffectedAreaGeometries) {
                    Geometry g2 = copyGeometry(g);
                    currentWorkflowRequestGeometry.getGeometryList().add(g2);
                }
            } else {
                auxNewAffectedAreaGeometries = new ArrayList<>();
                for (Geometry g : currentWorkflowRequestGeometry.getGeometryList()) {
                    Geometry g2 = copyGeometry(g);
                    auxNewAffectedAreaGeometries.add(g2);
                }
            }

            currentWorkflowRequest.setHasSelectedFeature(false);
            drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
            drawLine(true);
            drawVertex();
            setUpOptions();
            swichedNewAffectedAreaCollectMode = true;
            auxNewAffectedAreaPartInfos = null;
        }
    }


    private View.OnClickListener ibEditVertexAddGpsPoint_OnClick() {
        return v -> addGPSPoint(selectedTool, false);

    }


    /**
     * Whether any request has pending changes is read once, before the dialog opens. That value
     * decides whether confirming closes at once or first asks about saving.
     */
    public void finishCurrentFragment() {
        boolean finish = true;
        for (WorkflowRequest wfr : listWorkflowRequest) {
            if (wfr.hasPendingChanges()) {
                finish = false;
                break;
            }
        }
        DialogUtils.showConfirmDialog(getContext(),
                getString(R.string.workflow_dlg_close_title),
                getString(R.string.workflow_dlg_close_message),
                getString(R.string.label_sim), dialogFinishConfirm(finish),
                getString(R.string.label_nao), dialogFinishCancel());
    }

    private DialogInterface.OnClickListener dialogFinishCancel() {
        return (dialog, which) -> {
        };
    }

    private DialogInterface.OnClickListener dialogFinishConfirm(boolean finish) {
        return (dialog, which) -> {
            if (finish) {
                finishFragment();
            } else {
                DialogUtils.showConfirmDialog(getContext(),
                        getString(R.string.workflow_dlg_close_title),
                        getString(R.string.workflow_dlg_unsaved_request),
                        getString(R.string.label_sim), dialogSaveConfirm(),
                        getString(R.string.label_nao), dialogSaveDiscard());
            }
        };
    }

    private DialogInterface.OnClickListener dialogSaveConfirm() {
        return (dialog, which) -> {
            // If validation fails, the dialog just closes and the fragment stays open.
            if (validate()) {
                showSaveWorkflowConfirm( true);
            }
        };
    }

    private DialogInterface.OnClickListener dialogSaveDiscard() {
        return (dialog, which) -> finishFragment();
    }

    /**
     * The map's touch listener and overlays are restored before the fragment is removed. commit()
     * and popBackStack() only schedule their work, so getActivity() still returns the activity for
     * the calls after them.
     */
    private void finishFragment() {
        deselectTool();
        removeWorkflowLayer();
        restoreOriginalLayerVisibility();
        if (oldSingleTapListener != null) {
            mapView.setOnTouchListener(oldSingleTapListener);
        }
        if (graphicsLayerCurrentEdit != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerCurrentEdit);
        if (graphicsLayerCurrentEditHist != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerCurrentEditHist);
        if (graphicsLayerExtra != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerExtra);
        if (graphicsLayerAllItemPaths != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerAllItemPaths);
        if (graphicsLayerSplit != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerSplit);
        if (graphicsLayerInactive != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerInactive);
        if (graphicsLayerAffectedArea != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerAffectedArea);
        if (graphicsLayerDrawTool != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerDrawTool);
        if (graphicsLayerSubFormGeometryExtra != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerSubFormGeometryExtra);


        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this);
        ft.commit();
        fm.popBackStack();

        ((MapActivity) getActivity()).drawWorkflows();
        ((MapActivity) getActivity()).finishTool();
    }

    private void removeWorkflowLayer() {
        if (workflowLayer != null) {
            mapView.getMap().getOperationalLayers().remove(workflowLayer);
        }
        //Remove também as demais camadas de workflow pelo prefixo do nome
        ArrayList<Layer> layersToRemove = new ArrayList<>();
        for (Layer l : mapView.getMap().getOperationalLayers()) {
            // Layers without a name are skipped, and the prefix test matches every workflow layer
            // besides workflowLayer.
            if (l.getName() != null && l.getName().startsWith("WKF_LAYER_")) {
                layersToRemove.add(l);
            }
        }
        // Removal happens after iteration, so the operational layer list is not modified while it
        // is being walked.
        for (Layer l : layersToRemove) {
            mapView.getMap().getOperationalLayers().remove(l);
        }
    }


    /**
     * Needs at least one point, because an empty list fails at get(0). With a single point, first
     * and last are the same point.
     */
    public double calcularDistanciaTotal(ArrayList<Point> points) {
        double distanciaTotal = 0.0;

        Point first = points.get(0);
        Point last = points.get(points.size() - 1);

        // 9001 = metros, 9102 = graus
        GeometryEngine.distanceGeodetic(first, last, (LinearUnit) Unit.fromUnitId(9001), (AngularUnit) Unit.fromUnitId(9102), GeodeticCurveType.GEODESIC);
        return distanciaTotal;
    }

    /**
     * Nothing is measured until the first GeoPoint has at least two vertices. Below that, the
     * measures stay 0 and are shown as "-".
     */
    public void updateArea(boolean currentPartIsUp) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        double area = 0.0;
        double distanciaTotal = 0.0;
        double perimetro = 0.0;
        // Só calcula área se tiver mais que 1 vértice

        if (currentWorkflowRequestGeometry.getGeoPoints() != null && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 1) {
            if (geometryType == WorkflowGeometryType.LINE) {
                ArrayList<Point> points = new ArrayList<>();
                for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    points.add((Point) currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                }

                Polyline polyline = new Polyline(new PointCollection(points));

                LinearUnit  linearUnit = getLinearUnit();
                linearUnit.getAbbreviation();

                double  linha = GeometryEngine.length(polyline);
                // The planar length is passed through toMeters of the chosen linear unit.
                distanciaTotal = linearUnit.toMeters(linha);

            } else {
                ArrayList<Point> points = new ArrayList<>();
                // 9102 = graus
                AngularUnit linearUnit2 = (AngularUnit) Unit.fromUnitId(9102);
                // Sums geodesic distances between consecutive vertices, without the closing edge.
                // For example, three vertices give two segments. A segment that throws is logged
                // and left out, so the total comes up short by that segment.
                for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    points.add((Point) currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                    if (i > 0) {


                        try {
                            GeodeticDistanceResult linha = null;
                            linha = GeometryEngine.distanceGeodetic(points.get(i), points.get(i-1), getLinearUnit(), linearUnit2, GeodeticCurveType.GEODESIC);
                            distanciaTotal += linha.getDistance();


                        }catch (Exception ec){
                            ec.printStackTrace();
                        }
                    }
                }
                Polygon polygon = new Polygon(new PointCollection(points));

                AreaUnit areaUnit = getAreaUnit();
                LinearUnit linearUnit = getLinearUnit();
                areaUnit.getAbbreviation();
                linearUnit.getAbbreviation();

                if (geometryType == WorkflowGeometryType.LINE) {
                    area = GeometryEngine.lengthGeodetic(polygon, getLinearUnit(), GeodeticCurveType.GEODESIC);
                } else {
                    area = GeometryEngine.areaGeodetic(polygon, areaUnit, GeodeticCurveType.GEODESIC);
                }

                // Perimeter needs three points. Its geodesic length is taken on the polygon, so
                // unlike distanciaTotal it can include the closing edge.
                if (points.size() > 2) {
                    try {
                        perimetro = GeometryEngine.lengthGeodetic(polygon, getLinearUnit(), GeodeticCurveType.GEODESIC);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
        }


        // Kept polygon parts are stored through addNewPartInfoIfNew and their measures displayed.
        // Lines store and show only distance. Points, and polygon parts that are not kept, show
        // "-" for everything.
        if (currentPartIsUp && geometryType != WorkflowGeometryType.POINT && geometryType !=WorkflowGeometryType.LINE) {

            GeometryPartInfos infos = new GeometryPartInfos("poligono", area, perimetro, distanciaTotal);

            // Salva as informações atualizadas
            partsInfoManager.addNewPartInfoIfNew(infos);
            // A zero or negative value is displayed as "-" rather than a formatted number.
            if (area > 0) {
                tvArea.setText(infos.getFormattedArea(getAreaUnit().getAbbreviation()));
            }else{
                tvArea.setText("-");
            }
            if (perimetro > 0) {
                tvPerimetro.setText(infos.getFormattedPerimeter(getLinearUnit().getAbbreviation()));
            }else{
                tvPerimetro.setText("-");
            }
            if (distanciaTotal > 0) {
                tvDistancia.setText(infos.getFormattedDistance(getLinearUnit().getAbbreviation()));
            } else {
                tvDistancia.setText("-");
            }

            tvArea.setVisibility(View.VISIBLE);
            tvPerimetro.setVisibility(View.VISIBLE);
            tvDistancia.setVisibility(View.VISIBLE);
        } else  if (geometryType == WorkflowGeometryType.LINE) {
            GeometryPartInfos infos = new GeometryPartInfos("poligono", area, perimetro, distanciaTotal);

            // Salva as informações atualizadas
            partsInfoManager.addNewPartInfoIfNew(infos);
            if (distanciaTotal > 0) {

                tvDistancia.setText(infos.getFormattedDistance(getLinearUnit().getAbbreviation()));
            } else {
                tvDistancia.setText("-");
            }


        } else {
            tvArea.setText("-");
            tvDistancia.setText("-");
            tvPerimetro.setText("-");
        }

        if (currentWorkflowRequestGeometryPosition >0) {

            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition,
                    (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

        }

    }


    /**
     * Lookup order: a non-empty UNIT_MEASURE_ABREV attribute on the request, then the first user
     * preference keyed LINEAR_UNIT, then the default distance unit. A lookup exception is logged
     * and falls through to the default, and so does a unit that is not a LinearUnit.
     */
    public LinearUnit getLinearUnit() {

        LinearUnit lAreaUnit;
        Unit unit = null;
        try {

            if (currentWorkflowRequest.getAttributes() != null && currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV") != null &&
                    !currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV").equals("")) {
                unit = UnidadeMedidaUtils.getUnidadeMedidaByAbrev(currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV").toString()).getUnit();
            } else if (userPreferences.size() > 0) {
                for (UserPreference p : userPreferences) {
                    if (p.getPreferenceKey().equals("LINEAR_UNIT")) {
                        unit = p.getUnit();
                        break;
                    }
                }
            }

        }catch (Exception e){
            ExceptionManager.writeLog(getClass().getName(), "getLinearUnit", e);
        }

        // Se o unit não for nulo e for um LinearUnit, retornamos esse unit
        if (unit != null && unit instanceof LinearUnit) {
            lAreaUnit = (LinearUnit) unit;
        } else {
            // Se não encontrar um LinearUnit válido, usamos o padrão
            lAreaUnit = (LinearUnit) UnidadeMedidaUtils.getUnidadeDistanciaPadrao().getUnit();
        }

        return lAreaUnit;
    }

}
