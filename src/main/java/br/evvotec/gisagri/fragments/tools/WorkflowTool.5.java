package br.evvotec.gisagri.fragments.tools;
import android.content.DialogInterface;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.utils.DialogUtils;
import com.esri.arcgisruntime.data.ArcGISFeature;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import com.esri.arcgisruntime.mapping.view.MapView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class WorkflowTool extends FragmentTool {
    private MapView mapView;
    private GraphicsOverlay graphicsLayerDrawTool;
    private FeatureLayer workflowLayer;
    /**
     * Used as a map-unit buffer distance in GeometryEngine.buffer and as a screen-pixel tolerance
     * in identifyGraphicsOverlayAsync, so the same number means different sizes in each place.
     */
    private static int TOUCH_BUFFER = 10;
    private GraphicsOverlay graphicsLayerInactive;
    /**
     * Undo snapshots of the edit points, indexed by currentPosition. -1 means no snapshot.
     */
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    private HashMap<Integer, Boolean> cachedDeletes = new HashMap<>();
    int currentPosition = -1;

    // cache das solicitações
    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;
    /**
     * -1 means no request, inactive request or geometry is selected.
     */
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestInactivePosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;


    private WorkflowGeometryType geometryType;

    private WorkflowEdicao workflowEdicao;

    /**
     * Edição espacial à partir do click no mapa
     * @param screenX coordenada x da tela (em pixels)
     * @param screenY coordenada y da tela (em pixels)
     */
    private void drawToSelectFeatures(float screenX, float screenY, boolean select) {

        // android.graphics.Point holds integers, so pixel coordinates are rounded.
        android.graphics.Point screenPoint = new android.graphics.Point(
                Math.round(screenX),
                Math.round(screenY));

        // recuperar o Map Point & adicioná-lo ao array de pontos
        Point mapPoint = mapView.screenToLocation(screenPoint);

        // agora, selecionar o melhor ponto
        currentWorkflowRequest.setSelectedIndex(getSelectedPointIndex(screenX, screenY, currentWorkflowRequest.getDrawPoints(), mapView));

        // With select false a tap never holds a vertex; it always adds or moves.
        if (currentWorkflowRequest.getSelectedIndex() != -1 && select) {

            // A non-null selected draw point only marks that a vertex is held. The next tap moves
            // the vertex at lastIndex to the new location.
            currentWorkflowRequest.setSelectedDrawPoint(mapPoint);
            currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());

            graphicsLayerDrawTool.getGraphics().clear();

            // desenhar polígono
            drawSelectionToolLine();

            // desenhar vértices, sendo selecionado um destacado
            drawSelectToDrawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex());

            // setar os botões visíveis ou não
            setUpOptions();

        } else {

            // nenhum vértice selecionado: adicionar novo ponto
            if (currentWorkflowRequest.getSelectedDrawPoint() == null) {

                // adicionar ponto de desenho e forçar atualização da tela
                // nunca fez um insert, estou iniciando

                if (currentWorkflowRequest.getCachedDrawPoints().size() == 0) {
                    // adicionar dados do ponto atual
                    currentWorkflowRequest.incCurrentDrawPosition();
                    // The state before the first point is stored at history index 0, so undo can
                    // go back to an empty or unedited drawing. The clone is needed because
                    // drawPoints is changed right after. ArrayList.clone copies the list but
                    // shares the Point objects, which ArcGIS geometries never change.
                    currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                }

                currentWorkflowRequest.getDrawPoints().add(mapPoint);

                currentWorkflowRequest.incCurrentDrawPosition();
                // add(index, ...) inserts at the current position and shifts any later entries
                // right; it does not drop them.
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());

                graphicsLayerDrawTool.getGraphics().clear();

                // desenhar polígono
                drawSelectionToolLine();

                // desenhar vértices
                drawSelectionToolVertex();

                // setar os botões visíveis ou não
                setUpOptions();
            } else {

                // mover o vértice selecionado para a nova posição
                currentWorkflowRequest.getDrawPoints().set(currentWorkflowRequest.getLastIndex(), mapPoint);
                // Clearing the selection makes the next tap add a point instead of moving the
                // vertex again.
                currentWorkflowRequest.setSelectedDrawPoint(null);

                // guardar o estado atual no cache
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());

                // desenhar polígono
                graphicsLayerDrawTool.getGraphics().clear();
                // Graphics are cleared before redrawing so earlier lines and vertices do not
                // linger.
                drawSelectionToolLine();

                // desenhar vertice
                drawSelectionToolVertex();

                setUpOptions();

            }
        }
    }

    /**
     * Edição espacial à partir do click no mapa
     * @param screenX coordenada x da tela (em pixels)
     * @param screenY coordenada y da tela (em pixels)
     */
    private void drawToIntersectFeatures(float screenX, float screenY, boolean select) {

        // Until a feature is selected, and outside multigeometry mode, the first tap picks an
        // existing feature to edit. Once one is selected, taps edit vertices exactly as in
        // drawToSelectFeatures.
        if (!currentWorkflowRequest.hasSelectedFeature() && !isMultigeometry()) {
            // não tem selecionado ainda?
            selectToUpdateFeature(screenX, screenY, false);
        } else {
        android.graphics.Point screenPoint = new android.graphics.Point(
                Math.round(screenX),
                Math.round(screenY));

        // recuperar o Map Point & adicioná-lo ao array de pontos
        Point mapPoint = mapView.screenToLocation(screenPoint);

        // agora, selecionar o melhor ponto
        currentWorkflowRequest.setSelectedIndex(getSelectedPointIndex(screenX, screenY, currentWorkflowRequest.getDrawPoints(), mapView));

        if (currentWorkflowRequest.getSelectedIndex() != -1 && select) {

            currentWorkflowRequest.setSelectedDrawPoint(mapPoint);
            currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());

            graphicsLayerDrawTool.getGraphics().clear();

            // desenhar polígono
            drawSelectionToolLine();

            // desenhar vértices, sendo selecionado um destacado
            drawSelectToDrawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex());

            // setar os botões visíveis ou não
            setUpOptions();

        } else {

            // nenhum vértice selecionado: adicionar novo ponto
            if (currentWorkflowRequest.getSelectedDrawPoint() == null) {

                // adicionar ponto de desenho e forçar atualização da tela
                // nunca fez um insert, estou iniciando

                if (currentWorkflowRequest.getCachedDrawPoints().size() == 0) {
                    // adicionar dados do ponto atual
                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                }

                currentWorkflowRequest.getDrawPoints().add(mapPoint);

                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());

                graphicsLayerDrawTool.getGraphics().clear();

                // desenhar polígono
                drawSelectionToolLine();

                // desenhar vértices
                drawSelectionToolVertex();

                // setar os botões visíveis ou não
                setUpOptions();
            } else {

                // mover o vértice selecionado para a nova posição
                currentWorkflowRequest.getDrawPoints().set(currentWorkflowRequest.getLastIndex(), mapPoint);
                currentWorkflowRequest.setSelectedDrawPoint(null);

                // guardar o estado atual no cache
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());

                // desenhar polígono
                graphicsLayerDrawTool.getGraphics().clear();
                drawSelectionToolLine();

                // desenhar vertice
                drawSelectionToolVertex();

                setUpOptions();

            }
        }

        }
    }

    /**
     * Seleciona uma geometria já inserida na solicitação corrente, tocando em cima dela.
     * Se nenhuma for tocada, pergunta se deve ser criada uma nova geometria.
     * @param screenX coordenada x da tela (em pixels)
     * @param screenY coordenada y da tela (em pixels)
     */
    private void selectInsertedFeature(float screenX, float screenY) {

        // área afetada com edição já registrada: não editar
        if (hasFlagAffectedArea() && (workflowEdicao != null && workflowEdicao.getCdWorkflowEdicao() > -1)) {
            // An affected area whose edit is already registered (code above -1) cannot be
            // re-selected here.
            return;
        }

        android.graphics.Point screenPoint = new android.graphics.Point(
                Math.round(screenX),
                Math.round(screenY));

        Point point = mapView.screenToLocation(screenPoint);
        // The buffer distance is in the map units of the tapped point's spatial reference, not
        // pixels. So the on-screen hit area grows and shrinks with zoom; for example, 10 units in
        // a metre-based projection is a 10 m radius.
        Polygon polygon = GeometryEngine.buffer(point, TOUCH_BUFFER);

        boolean found = false;

        // The first intersecting geometry in list order is taken.
        for (WorkflowRequestGeometry wrGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            if (found) {
                break;
            }
            for (Geometry cadaGeometry : wrGeometry.getGeometryList()) {
                if (GeometryEngine.intersects(cadaGeometry, polygon)) {
                    // seleciona a geometria tocada
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wrGeometry);
                    // Edits go to a clone, which is stored back at the same index further down.
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();

                    // copiar a geometria
                    Geometry newGeometry = copyGeometry(cadaGeometry);

                    currentWorkflowRequestGeometry.setCurrentGeometry(newGeometry);
                    currentWorkflowRequest.setSavedGeometry(newGeometry);

                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

                    cachedPoints = new ArrayList<>();
                    cachedDeletes.clear();

                    // A POINT geometry is cast to Point. Every other type must be a Multipart
                    // (polygon or polyline), or the cast fails.
                    if (geometryType == WorkflowGeometryType.POINT) {
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add((Point) newGeometry);
                    } else {

                        Multipart newMultipart = (Multipart) newGeometry;
                        // Only the vertices of the first part become edit points; other parts of a
                        // multipart geometry are left out.
                        for (int k = 0; k < newMultipart.getParts().get(0).getPointCount(); k++) {
                            currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(newMultipart.getParts().get(0).getPoint(k));
                        }
                    }
                    currentWorkflowRequest.setSavedPoints((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                    cachedPoints.add((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    // The undo history restarts with a single entry at position 0.
                    currentPosition = 0;

                    currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

                    found = true;
                    break;
                }
            }
        }

        // A hit only redraws and zooms; the new-geometry dialog is not offered.
        if (found) {
            printGeometries();
            zoomToCurrentGeometry();
            return;
        }

        // não selecionou geometria: perguntar se deve iniciar uma nova, exceto quando for área afetada
        if (isMultigeometry() || !currentWorkflowRequest.getWasModified()) {

            // The map location is resolved from the saved screen coordinates when the user
            // confirms. If the map moved meanwhile, the new geometry starts at a different place
            // than the one tapped.
            DialogInterface.OnClickListener onClickA = (d, s) -> {
                android.graphics.Point screenPoint1 = new android.graphics.Point(
                        Math.round(screenX),
                        Math.round(screenY));

                newGeometry(mapView.screenToLocation(screenPoint1));
            };
            DialogInterface.OnClickListener onClickB = (d, s) -> {};

            // With the affected-area flag set, no dialog is shown and an empty tap does nothing.
            if (!hasFlagAffectedArea()) {
                DialogUtils.showConfirmDialog(getContext(),
                        getString(R.string.workflow_tool_new_geometry),
                        getString(R.string.workflow_tool_ask_new_geometry),
                        getString(R.string.label_sim), onClickA,
                        getString(R.string.label_nao), onClickB,
                        R.drawable.ic_view_add_64);
            }
        }
    }

    /**
     * Edição espacial à partir do click no mapa
     * @param screenX coordenada x da tela (em pixels)
     * @param screenY coordenada y da tela (em pixels)
     */
    private void selectToUpdateInsertFeature(float screenX, float screenY) {
        try {
            android.graphics.Point screenPoint = new android.graphics.Point(
                    Math.round(screenX),
                    Math.round(screenY));

            // recuperar o Map Point
            Point point = mapView.screenToLocation(screenPoint);

            // verificar se tocou em algum feature da camada do workflow
            IdentifyLayerResult identifyFuture = mapView.identifyLayerAsync(workflowLayer, screenPoint, 25, false, 1).get();
            boolean found = false;
            // With no layer hit, the current request's own geometries count only once a feature
            // has been selected.
            if (identifyFuture.getElements().isEmpty()) {
                Polygon polygon = GeometryEngine.buffer(point, TOUCH_BUFFER);

                // Pesquisar se existe nas solicitações corrente
                if (currentWorkflowRequest.hasSelectedFeature()) {

                    for (WorkflowRequestGeometry wrGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {

                        if (found) {
                            break;
                        }

                        for (Geometry geometry : wrGeometry.getGeometryList()) {

                            if (GeometryEngine.intersects(geometry, polygon)) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
            } else {
                found = true;
            }

            if (!found) {
                // encontrar geometrias da camada inativa
                IdentifyGraphicsOverlayResult identifyInactiveFeature = mapView.identifyGraphicsOverlayAsync(graphicsLayerInactive, screenPoint, 25, false, 1).get();
                found = !identifyInactiveFeature.getGraphics().isEmpty();
            }

            // encontrou alguma geometria? Então é update
            if (found) {
                selectToUpdateFeature(screenX, screenY, false);
                zoomToCurrentGeometry();
            } else {
                // nada encontrado: perguntar se deve criar uma nova geometria
                if ((isMultigeometry() || !currentWorkflowRequest.getWasModified())) {

                    // Unlike selectInsertedFeature, the new geometry uses the map point captured
                    // at the tap.
                    DialogInterface.OnClickListener onClickA = (d, s) -> newGeometry(point);
                    DialogInterface.OnClickListener onClickB = (d, s) -> {};

                    DialogUtils.showConfirmDialog(getContext(),
                            getString(R.string.workflow_tool_new_geometry),
                            getString(R.string.workflow_tool_ask_new_geometry),
                            getString(R.string.label_sim), onClickA,
                            getString(R.string.label_nao), onClickB,
                            R.drawable.ic_view_add_64);
                }
            }
        } catch (ExecutionException ex) {
            // Identify failures are only logged. Neither a selection nor the dialog follows.
            ex.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seleciona para edição a geometria tocada no mapa
     * @param screenX coordenada x da tela (em pixels)
     * @param screenY coordenada y da tela (em pixels)
     */
    private void selectToUpdateFeature(float screenX, float screenY, boolean select) {

        android.graphics.Point screenPoint = new android.graphics.Point(
                Math.round(screenX),
                Math.round(screenY));

        // recuperar o Map Point
        Point point = mapView.screenToLocation(screenPoint);

        Polygon polygon = GeometryEngine.buffer(point, TOUCH_BUFFER);

        // se já tem geometria selecionada
        if (currentWorkflowRequest.hasSelectedFeature()) {

            boolean found = false;
            for (WorkflowRequestGeometry wrGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {

                if (found) {
                    break;
                }
                for (Geometry geometry : wrGeometry.getGeometryList()) {
                    if (GeometryEngine.intersects(geometry, polygon)) {

                        // se tiver mais dados, trocar para a da vez, caso tenha mais de uma de objeto
                        if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1) {
                            currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wrGeometry);
                            currentWorkflowRequestGeometry = (WorkflowRequestGeometry) wrGeometry.clone();
                        }

                        selectEditableGeometry(geometry);
                        printGeometries();
                        found = true;
                        break;
                    }
                }
            }
            if (found)
                return;
        }

        // verificar se o toque atinge geometria de outra solicitação
        boolean found = false;
        for (WorkflowRequest wRequest : listWorkflowRequest) {

            // With a single request there are no other requests to check.
            if (listWorkflowRequest.size() == 1) {
                break;
            }

            if (found) {
                break;
            }

            // pular a solicitação atual
            if (wRequest.equals(currentWorkflowRequest)) {
                continue;
            }
            for (WorkflowRequestGeometry wrGeometry : wRequest.getWorkflowRequestGeometries()) {

                if (found) {
                    break;
                }

                for (Geometry geometry : wrGeometry.getGeometryList()) {
                    // contains and the later list matching rely on Geometry.equals, so geometries
                    // must be equal by value, not just overlap.
                    if (!currentWorkflowRequestGeometry.getGeometryList().contains(geometry)) {
                        if (GeometryEngine.intersects(geometry, polygon)) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }

        if (found) {
            return;
        }

        // ainda sem feature selecionado, sem atualização espacial ou multigeometria
        if (!currentWorkflowRequest.hasSelectedFeature() || !currentWorkflowRequestGeometry.hasSpatialUpdate() || isMultigeometry()) {

            if (workflowLayer == null) {
                return;
            }

            try {
                // Pesquisar features
                IdentifyLayerResult identifyFuture = mapView.identifyLayerAsync(workflowLayer, screenPoint, 5, false, 1).get();

                if (!identifyFuture.getElements().isEmpty()) {

                    // In multigeometry mode with a feature already selected, a new geometry entry
                    // takes the tapped feature instead of replacing the current one.
                    if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                        // cria uma nova geometria, porque podem fazer vários polígonos ou linhas
                        newWorkflowRequestGeometry();
                    }

                    // recuperar o feature identificado
                    ArcGISFeature feature = (ArcGISFeature) identifyFuture.getElements().get(0);

                    // carregar o feature
                    feature.loadAsync();

                    // aguardar load
                    while (feature.getLoadStatus() != LoadStatus.LOADED) {
                        Thread.sleep(100);
                    }

                    currentWorkflowRequestGeometry.setGeometryOrigin(getChave(feature));
                    currentWorkflowRequestGeometry.setAttributes(feature.getAttributes());
                    currentWorkflowRequest.setAtivo("S");

                    Multipart multipart;
                    // Any type other than POLYGON is read as a polyline.
                    if (geometryType == WorkflowGeometryType.POLYGON) {
                        multipart = (Polygon) feature.getGeometry();
                    } else {
                        multipart = (Polyline) feature.getGeometry();
                    }

                    // Geodesic measures give ground length or area in the chosen unit whatever the
                    // map projection. LINE uses length; every other type uses area.
                    if (geometryType == WorkflowGeometryType.LINE) {
                        // Calculate geodetic length of line
                        double lineLength = GeometryEngine.lengthGeodetic(multipart, getLinearUnit(), GeodeticCurveType.GEODESIC);
                        currentWorkflowRequestGeometry.setOriginalGeometrySize(lineLength);
                    } else {
                        // Calculate geodetic area of polygon
                        double polygonArea = GeometryEngine.areaGeodetic(multipart, getAreaUnit(), GeodeticCurveType.GEODESIC);
                        currentWorkflowRequestGeometry.setOriginalGeometrySize(polygonArea);
                    }

                    // forçar somente o setGeometrySize.
                    currentWorkflowRequestGeometry.setGeometrySize(currentWorkflowRequestGeometry.getOriginalGeometrySize());
                    // The current size starts equal to the original, so the ratio is 100 percent.
                    currentWorkflowRequestGeometry.setPercentGeometrySize(100.0);

                    // agora já pego as coordenadas do polígono e armazenar
                    currentWorkflowRequestGeometry.setGeometryList(adjustStand(multipart));

                    // Only the part that intersects the tap becomes editable. If none does, no
                    // part is selected.
                    for (Geometry geometry: currentWorkflowRequestGeometry.getGeometryList())
                        if (GeometryEngine.intersects(geometry, polygon)) {
                            selectEditableGeometry(geometry);
                            break;
                        }

                    // desenhar geometrias
                    printGeometries();

                    currentWorkflowRequest.setHasSelectedFeature(true);
                    currentWorkflowRequest.setSavedPoints((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    // The saved geometry is the feature's full geometry, not the adjusted list.
                    currentWorkflowRequest.setSavedGeometry(feature.getGeometry());

                    cachedPoints.add((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    currentPosition = 0;

                    // substituir
                    currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                    // Both write-backs need currentWorkflowRequestGeometryPosition and
                    // currentWorkflowRequestPosition to be valid indices. With -1 they throw, and
                    // the catch below only logs the exception.
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                    return;

                } else if (graphicsLayerInactive != null) {

                    // The inactive overlay is searched when not in multigeometry mode, or when
                    // nothing is selected yet.
                    if (!isMultigeometry() || currentWorkflowRequest.hasSelectedFeature() == false) {
                        // encontrar geometrias da camada inativa
                        IdentifyGraphicsOverlayResult identifyInactiveFeature = mapView.identifyGraphicsOverlayAsync(graphicsLayerInactive, screenPoint, TOUCH_BUFFER, false, 1).get();
                        if (!identifyInactiveFeature.getGraphics().isEmpty()) {

                            Multipart multipart = (Multipart) identifyInactiveFeature.getGraphics().get(0).getGeometry();
                            List<Geometry> geometriesToDraw = getGeometriesFromMultipart(multipart);

                            for (WorkflowRequest wReq : listWorkflowRequestInactive) {
                                if (found) {
                                    break;
                                }
                                for (WorkflowRequestGeometry wRGeometry : wReq.getWorkflowRequestGeometries()) {
                                    if (found) {
                                        // Matching is by equality between the overlay graphic's
                                        // parts and stored geometries.
                                        break;
                                    }
                                    for (Geometry geometry : wRGeometry.getGeometryList()) {
                                        if (geometriesToDraw.contains(geometry)) {

                                            currentWorkflowRequestInactivePosition = listWorkflowRequestInactive.indexOf(wReq);

                                            // "N" marks the current request as taken from an
                                            // inactive request.
                                            currentWorkflowRequest.setAtivo("N");
                                            currentWorkflowRequest.setHasSelectedFeature(true);

                                            if (currentWorkflowRequestGeometry.getGeoPoints() != null) {
                                                currentWorkflowRequest.setSavedPoints((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                                            }

                                            currentWorkflowRequest.setAttributeFragment(wReq.getAttributeFragment());

                                            // copiar a geometria salva da solicitação inativa
                                            if (wReq.getSavedGeometry() != null) {
                                                Geometry newGeometry = copyGeometry(wReq.getSavedGeometry());
                                                currentWorkflowRequest.setSavedGeometry(newGeometry);
                                            }

                                            currentWorkflowRequestGeometry.setSpatialUpdate(wReq.hasSpatialUpdate());

                                            currentWorkflowRequestGeometry.setGeometryList((ArrayList<Geometry>) wRGeometry.getGeometryList().clone());
                                            currentWorkflowRequestGeometry.setGeometryOrigin((ArrayList<String>) wRGeometry.getGeometryOrigin().clone());

                                            // pegar o tamanho registrado na solicitação inativa
                                            currentWorkflowRequestGeometry.setPercentGeometrySize(wRGeometry.getPercentGeometrySize());

                                            // A registered request has its attributes rebuilt from
                                            // the first answer of each form field, and fields
                                            // without answers are skipped. Otherwise the stored
                                            // original attributes are used.
                                            if (wReq.getCdWorkflowItemEdicao() > -1L || wReq.savedAttributes()) {
                                                // se estiver registrado
                                                currentWorkflowRequestGeometry.setAttributes(new HashMap<>());

                                                for (WorkflowFormData workflowFormData : wReq.getAttributeFragment().getListFormData()) {
                                                    if (workflowFormData.getListaResposta() != null && workflowFormData.getListaResposta().size() != 0) {
                                                        currentWorkflowRequestGeometry.getAttributes().put(workflowFormData.getField(), workflowFormData.getListaResposta().get(0).getResposta());
                                                    }
                                                }
                                            } else {
                                                // forçar atributos originais
                                                currentWorkflowRequestGeometry.setAttributes(wRGeometry.getAttributes());
                                            }

                                            if (currentWorkflowRequestGeometry.getGeoPoints() != null) {
                                                cachedPoints.add((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                                            }
                                            currentPosition = 0;

                                            drawGeometryInactive(currentWorkflowRequestGeometry.getGeometryList(), point, select);
                                            found = true;
                                            break;

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including failed casts or an interrupted sleep, is only logged.
                e.printStackTrace();
            }
        }
    }
}
