package br.evvotec.gisagri.fragments.tools;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ResourcesUtil;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Part;
import com.esri.arcgisruntime.geometry.PartCollection;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.mapping.view.MapView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class WorkflowTool extends FragmentTool {

    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public List<WorkflowRequest> listWorkflowRequest;
    /**
     * -1 means no request is selected yet.
     */
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;
    private MapView mapView;
    private FeatureLayer workflowLayer; // Camada de workflow
    private WorkflowGeometryType geometryType; // Tipo de feição
    private WorkflowGeometryOperation geometryOperation; // Área de intervenção ou Inserção

    private void doSelectByDrawing() {
        AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
            private Dialog dialog;
            private WorkflowRequestGeometry oldcurrentWorkflowRequestGeometry;
            private WorkflowRequest oldCurrentWorkflowRequest;

            // The progress dialog cancels with cancel(false), which does not interrupt
            // doInBackground. The background work still changes the shared fields, and onCancelled
            // then replaces them with the snapshots taken here.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Clona o formulário atual, para poder restaurar o formulário original
                // caso seja cancelado o processo.
                oldcurrentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone();
                oldCurrentWorkflowRequest = (WorkflowRequest) currentWorkflowRequest.clone();

                // Mostra o dialog de progresso
                dialog = showToolInProgressDialog(
                        getString(R.string.workflow_group_tool_selection),
                        getString(R.string.workflow_tool_select_by_drawing_in_progress),
                        ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_select_by_drawing),
                        dialog -> cancel(false));
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // Se o formulário não possui feição selecionada, reinicia a lista de geometrias
                if (!currentWorkflowRequest.hasSelectedFeature()) {
                    // When a feature is already selected, new hits are appended to the existing
                    // geometries instead of replacing them.
                    currentWorkflowRequest.setWorkflowRequestGeometries(new ArrayList<>());
                }

                // Seta o item de edição como -1
                currentWorkflowRequest.setCdWorkflowItemEdicao(-1L);

                try {

                    // SELECT para camada baseado na geometria desenhada
                    QueryParameters queryParameters = new QueryParameters();
                    queryParameters.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
                    queryParameters.setGeometry(currentWorkflowRequest.getDrawGeometry());
                    queryParameters.setReturnGeometry(true);
                    // Reusing the definition expression limits matches to features the layer
                    // currently shows.
                    queryParameters.setWhereClause(workflowLayer.getDefinitionExpression()); // Set Where clause
                    // SelectionMode.NEW replaces the layer selection. It is cleared after the loop
                    // so the query leaves no highlight behind.
                    ListenableFuture<FeatureQueryResult> result = workflowLayer.selectFeaturesAsync(queryParameters, FeatureLayer.SelectionMode.NEW);
                    // Results are filtered with instanceof, and each geometry is cast to
                    // Multipart. The layer must hold polygons or polylines.
                    for (Object feature : result.get()) {
                        if (feature instanceof Feature) {
                            Feature f = (Feature) feature;
                            Multipart geometry = (Multipart) f.getGeometry();
                            // false marks these as plain selections, not clipped results.
                            // Duplicates already held by any request are skipped.
                            newWorkflowRequestGeometry(geometry, f, false);
                        }
                    }
                    // Necessário para deselecionar do Layer
                    workflowLayer.clearSelection();

                    // Verifica o resultado da seleção, se existe feição selecionada
                    if (!currentWorkflowRequest.getWorkflowRequestGeometries().isEmpty()) {

                        // Marca a flag "temFeatureSelecionada" para true
                        currentWorkflowRequest.setHasSelectedFeature(true);

                        // Atualiza o objeto currentWorkflowRequestGeometry
                        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
                        // A clone is edited so the list entry changes only when
                        // selectEditableGeometry writes it back.
                        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();

                        // Carrega a geometria editável
                        selectEditableGeometry();
                    } else {

                        // Se não houver geometria selecionada, cria uma geometria em branco.
                        currentWorkflowRequestGeometryPosition = 0;
                        currentWorkflowRequestGeometry = new WorkflowRequestGeometry();
                        currentWorkflowRequestGeometry.setCurrentGeometry(null);
                        currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
                        currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
                        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                        // One empty GeoPoint is kept so editing always has a part at index 0.
                        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                        currentWorkflowRequestGeometry.setGeometrySize(0.0);
                        currentWorkflowRequestGeometry.setSelectedPoint(null);

                        // Cria novo registro
                        currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                    }

                } catch (InterruptedException | ExecutionException e) {
                    // On failure the state is only logged. The code below still clears the
                    // drawing.
                    Log.w("WorkflowTool - doSelectByDrawing", e.getMessage());
                }

                // Limpa o desenho vetorial
                currentWorkflowRequest.setCachedDrawPoints(null);
                // The drawing is cleared on every path, including the exception path.
                currentWorkflowRequest.setDrawPoints(null);
                currentWorkflowRequest.setDrawGeometry(null);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                deselectTool();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                // Recupera o formulário original
                currentWorkflowRequestGeometry = (WorkflowRequestGeometry) oldcurrentWorkflowRequestGeometry.clone();

                // Recupera o formulário original
                currentWorkflowRequest = (WorkflowRequest) oldCurrentWorkflowRequest.clone();

                // Deseleciona a tool
                deselectTool();
                // The snapshots are cloned again so they stay untouched if restored objects are
                // later edited.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

        };

        myTask.execute();
    }

    /**
     * For every request, including the current one, each form field whose id matches a field of
     * the current request gets that field's answer list. Fields without a match keep their
     * answers.
     */
    public void copyAllAtrributesToAll() {
        for (WorkflowRequest requestUpdate : listWorkflowRequest) {
            for (WorkflowFormData workflowFormData : requestUpdate.getAttributeFragment().getListFormData()) {
                for (WorkflowFormData myWorkflowData :currentWorkflowRequest.getAttributeFragment().getListFormData()) {
                    if (workflowFormData.getId() == myWorkflowData.getId()) {
                        workflowFormData.setListaResposta(myWorkflowData.getListaResposta());
                        break;
                    }
                }
            }
        }
    }

    /**
     * With no multigeometry and no cropping, the current request's own geometries are clipped in
     * place. Otherwise the layer is queried and the clipped features are added as new entries.
     * Remainders are created only when createRemainder is set.
     */
    private void intersect(boolean createRemainder, boolean cropIfIsSingleGeometry) {
        AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
            private boolean hasIntersection;
            private WorkflowRequest oldCurrentWorkflowRequest;
            private WorkflowRequestGeometry oldcurrentWorkflowRequestGeometry;
            private Dialog dialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // This flag alone decides whether onPostExecute commits the result or shows the
                // no-intersection alert.
                hasIntersection = false;

                // Clona o formulário atual, para poder restaurar o formulário original
                // caso seja cancelado o processo.
                oldcurrentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone();
                oldCurrentWorkflowRequest = (WorkflowRequest) currentWorkflowRequest.clone();

                // Mostra o dialog de progresso
                dialog = showToolInProgressDialog(
                        getString(R.string.workflow_group_tool_selection),
                        getString(R.string.workflow_tool_intersect_in_progress),
                        ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_intersect),
                        dialog -> cancel(false));
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // Na inserção usa a geometria atual, senão a geometria desenhada
                Geometry geometry = (geometryOperation == WorkflowGeometryOperation.INSERT) ? currentWorkflowRequestGeometry.getCurrentGeometry() :
                        currentWorkflowRequest.getDrawGeometry();

                // Se não for multigeometria e não for para recortar, intersecta as geometrias da requisição atual
                if (!isMultigeometry() && !cropIfIsSingleGeometry) {

                    // Entries are changed in place here; nothing is removed, so iterating the live
                    // list is allowed.
                    for (WorkflowRequestGeometry workflowGeom : currentWorkflowRequest.getWorkflowRequestGeometries()) {

                        Multipart multiGeom;
                        // The rebuilt geometry takes the map's spatial reference, so the stored
                        // geometries are assumed to already be in it.
                        PartCollection partCollection = new PartCollection(mapView.getSpatialReference());
                        for (Geometry part : workflowGeom.getGeometryList()) {
                            ArrayList<Point> listPoint = new ArrayList<>();
                            // getPartsAsPoints merges every part of one element into a single
                            // point collection. For example, a list of two single-ring polygons
                            // gives a collection of two parts, one per element.
                            for (Point point : ((Multipart) part).getParts().getPartsAsPoints()) {
                                listPoint.add(point);
                            }
                            partCollection.add(new PointCollection(listPoint));
                        }
                        if (geometryType == WorkflowGeometryType.POLYGON) {
                            // Every type other than POLYGON is rebuilt as a Polyline.
                            multiGeom = new Polygon(partCollection);
                        } else {
                            multiGeom = new Polyline(partCollection);
                        }
                        Geometry geomIntersect = GeometryEngine.intersection(geometry, multiGeom);

                        ArrayList<Geometry> listGeom = getGeometriesFromMultipart((Multipart) geomIntersect);

                        if (listGeom != null && listGeom.size() > 0) {
                            hasIntersection = true;
                            workflowGeom.setSpatialUpdate(true);
                            workflowGeom.setGeometryList(listGeom);
                            // The percentage is relative to the size stored when the feature was
                            // first selected. If the clipped share is 40, the remainder below gets
                            // 100 - 40 = 60.
                            workflowGeom.setPercentGeometrySize(getPercentGeometry(workflowGeom.getOriginalGeometrySize(), (Multipart) geomIntersect));
                            if(createRemainder) {
                                // Cria uma requisição com o restante da geometria
                                multiGeom = (Multipart) GeometryEngine.difference(multiGeom, (Multipart) geomIntersect);
                                listGeom = getGeometriesFromMultipart((Multipart) multiGeom);
                                createRemainderRequest(listGeom, false, -1,
                                        (100.0 - workflowGeom.getPercentGeometrySize()));
                            }
                        }
                    }
                } else {
                    // SELECT para camada baseado na geometria
                    QueryParameters queryParameters = new QueryParameters();
                    queryParameters.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
                    queryParameters.setGeometry(geometry);
                    queryParameters.setReturnGeometry(true);
                    // Same filter as the layer, so hidden features are never clipped.
                    queryParameters.setWhereClause(workflowLayer.getDefinitionExpression()); // Set Where clause
                    // The query starts before the removal loop runs. result.get() below blocks the
                    // background thread until the query finishes.
                    ListenableFuture<FeatureQueryResult> result = workflowLayer.selectFeaturesAsync(queryParameters, FeatureLayer.SelectionMode.NEW);

                    // Limpa a lista antes de desenhar a interseção
                    // Clona a lista de geometria para poder remover durante a iteração
                    List<WorkflowRequestGeometry> cloneWorkGeoms = (List<WorkflowRequestGeometry>) currentWorkflowRequest.getWorkflowRequestGeometries().clone();
                    for (WorkflowRequestGeometry workflowGeom : cloneWorkGeoms) {
                        for (Geometry g : workflowGeom.getGeometryList()) {
                            // One intersecting sub-geometry is enough to drop the whole entry.
                            if (GeometryEngine.intersects(geometry, g)) {
                                currentWorkflowRequest.getWorkflowRequestGeometries().remove(workflowGeom);
                                break;
                            }
                        }
                    }
                    // Processa as feições selecionadas
                    try {
                        // Any exception, including a failed Multipart cast, stops processing the
                        // remaining features. Features already added are kept, and the drawing is
                        // still cleared.
                        for (Object feature : result.get()) {
                            if (feature instanceof Feature) {
                                Feature f = (Feature) feature;
                                Multipart geometryMultipart = (Multipart) f.getGeometry();
                                // Geometria da feição, usada para calcular o restante
                                Multipart multipartLayer = (Multipart) f.getGeometry();
                                Geometry geomIntersect = GeometryEngine.intersection(geometry, geometryMultipart);

                                ArrayList<Geometry> listGeom = getGeometriesFromMultipart((Multipart) geomIntersect);


                                if (listGeom != null && listGeom.size() > 0) {
                                    // The uniqueness result is ignored. hasIntersection is set
                                    // even when the clipped geometry already existed and was not
                                    // added.
                                    newWorkflowRequestGeometry((Multipart) geomIntersect, f, true);
                                    hasIntersection = true;
                                    if(createRemainder) {
                                        // Cria uma requisição com o restante da geometria
                                        multipartLayer = (Multipart) GeometryEngine.difference(multipartLayer, (Multipart) geomIntersect);
                                        listGeom = getGeometriesFromMultipart((Multipart) multipartLayer);

                                        // The original size is measured geodesically on the whole
                                        // feature: length for lines, area otherwise. The
                                        // percentage passed is the remainder's share of that size.
                                        double originalSize = (geometryType == WorkflowGeometryType.LINE) ?
                                                GeometryEngine.lengthGeodetic(f.getGeometry(), getLinearUnit(), GeodeticCurveType.GEODESIC) :
                                                GeometryEngine.areaGeodetic(f.getGeometry(), getAreaUnit(), GeodeticCurveType.GEODESIC);
                                        createRemainderRequest(listGeom, false, -1,
                                                getPercentGeometry(originalSize, multipartLayer),
                                                f.getAttributes(), getChave(f));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Limpa o desenho vetorial
                currentWorkflowRequest.setCachedDrawPoints(null);
                currentWorkflowRequest.setDrawPoints(null);
                currentWorkflowRequest.setDrawGeometry(null);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Existe intersecção?
                if (hasIntersection) {

                    // Marca a flag "temFeatureSelecionada" para true
                    currentWorkflowRequest.setHasSelectedFeature(true);

                    // Se for inserção ou a geometria atual estiver vazia, remove a geometria atual
                    if (geometryOperation == WorkflowGeometryOperation.INSERT || currentWorkflowRequestGeometry.getGeometryList() == null || currentWorkflowRequestGeometry.getGeometryList().size() == 0) {
                        // ArrayList.remove matches by equals, and currentWorkflowRequestGeometry
                        // is a clone of a list entry, so an entry is removed here only if
                        // WorkflowRequestGeometry.equals treats the clone as equal to it.
                        currentWorkflowRequest.getWorkflowRequestGeometries().remove(currentWorkflowRequestGeometry);
                    }

                    // Atualiza o objeto currentWorkflowRequestGeometry
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
                    // At least one geometry must remain in the list. Otherwise the position is -1
                    // and get throws.
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();

                    // Atualiza a requisição na lista
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());

                    // Carrega a geometria editável
                    selectEditableGeometry();

                    // Runs after the updated request is stored back into listWorkflowRequest.
                    deleteUsedGeometriesFromLayer();

                    printInactiveGeometries();

                } else {

                    // A geometria desenhada não intersecta nenhuma feição
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.workflow_tool_drawn_geo_doesnt_intersect_select_stand));
                }

                deselectTool();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                // Recupera o formulário original
                currentWorkflowRequestGeometry = (WorkflowRequestGeometry) oldcurrentWorkflowRequestGeometry.clone();

                // Recupera o formulário original
                currentWorkflowRequest = (WorkflowRequest) oldCurrentWorkflowRequest.clone();

                // Deseleciona a tool
                deselectTool();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        myTask.execute();
    }

    /**
     * AREA_SELECT always keeps the remainder. Other operations ask the user first: yes keeps it,
     * no discards it. Cropping is off in both cases.
     */
    private void intersect() {
        if(geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
            intersect(true, false);
        } else {
            DialogInterface.OnClickListener positiveClick = (dialog, which) ->{
                intersect(true, false);
            };

            DialogInterface.OnClickListener negativeClick = (dialog, which) ->{
                intersect(false, false);
            };

            DialogUtils.showConfirmDialog(getContext(),
                    getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_keep_remainder),
                    getString(R.string.label_sim),
                    positiveClick,
                    getString(R.string.label_nao),
                    negativeClick);
        }
    }

    /**
     * Rebuilds the GeoPoints with one entry per part, then writes a clone back into the list. The
     * geometry must be a Multipart, and currentWorkflowRequestGeometryPosition must index an
     * existing entry, or set throws.
     */
    private void selectEditableGeometry(Geometry featureGeometry) {

        // Inicializa a lista de Geo Points
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());

        // Clona a feature geometry para não replicar pontos
        Geometry clonedFeatureGeometry = copyGeometry(featureGeometry);

        // Seta a geometria
        currentWorkflowRequestGeometry.setCurrentGeometry(clonedFeatureGeometry);

        // Percorre todas as parts
        int index = 0;

        // index matches the GeoPoint position, because the list was emptied above. A polygon with
        // two rings gives GeoPoints 0 and 1.
        for (Part part : ((Multipart) clonedFeatureGeometry).getParts()) {

            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint(index));

            // Percore todos os pontos
            for (Point point : part.getPoints()) {
                currentWorkflowRequestGeometry.getGeoPoints().get(index).getPoints().add(point);
            }

            // Incrementa o indice
            index++;
        }


        // Atualiza o registro no objeto principal
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

    }

    private void selectEditableGeometry() {
        ArrayList<Geometry> listGeo = currentWorkflowRequestGeometry.getGeometryList();
        // Edits the last element of the geometry list. An empty list makes get(-1) throw.
        selectEditableGeometry(copyGeometry(currentWorkflowRequestGeometry.getGeometryList().get(listGeo.size() - 1)));
    }

    /**
     * Appends a blank geometry and makes it current. With 3 existing entries the position becomes
     * 3, the index of the new entry.
     */
    private void newWorkflowRequestGeometry() {

        // Inicializa o objeto
        WorkflowRequestGeometry workflowRequestGeometry = new WorkflowRequestGeometry();
        workflowRequestGeometry.setCdWorkflowGeometria(-1L);
        workflowRequestGeometry.setGeometryList(new ArrayList<>());
        workflowRequestGeometry.setCurrentGeometry(null);
        workflowRequestGeometry.setGeoPoints(new ArrayList<>());
        workflowRequestGeometry.getGeoPoints().add(new GeoPoint());
        workflowRequestGeometry.setAttributes(new HashMap<>());
        workflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
        workflowRequestGeometry.setSpatialUpdate(false);

        // Inicializa o objeto copia
        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) workflowRequestGeometry.clone();

        // Atualiza a posicao para o atual
        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size();
        // The position is taken before the add, so it equals the new entry's index.
        currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) workflowRequestGeometry.clone());

    }

    /**
     * Adds a geometry built from the feature unless any of its sub-geometries already exists in
     * some request. Matching uses List.contains, so it relies on Geometry equals. Returns true
     * also when the geometry list is empty and nothing was added.
     */
    private boolean newWorkflowRequestGeometry(Multipart featureGeometry, Feature feature, boolean hasIntersection) {
        ArrayList<Geometry> listGeometry = getGeometriesFromMultipart(featureGeometry);
        boolean isUnique = true;
        boolean isSpatialUpdate = hasIntersection;
        int position = 0;

        // Percorre as listas de requisições
        for (WorkflowRequest request : listWorkflowRequest) {
            if (!isUnique) {
                break;
            }
            // Requisições diferentes da atual
            if (currentWorkflowRequestPosition != position) {
                // Percorre todas as geometrias da respectiva requisição
                for (WorkflowRequestGeometry workflowRequestGeometry : request.getWorkflowRequestGeometries()) {

                    if (!isUnique) {
                        break;
                    }
                    // Percorre todas listas de sub geometria da respectiva requisição
                    for (Geometry g : workflowRequestGeometry.getGeometryList()) {
                        if (listGeometry.contains(g)) {
                            isUnique = false;
                            break;
                        }
                    }
                }
            } else {
                // Na requisição atual percorre as geometrias do objeto em edição
                for (WorkflowRequestGeometry workflowRequestGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                    if (!isUnique) {
                        break;
                    }
                    // Percorre todas listas de sub geometria da respectiva requisição
                    for (Geometry g : workflowRequestGeometry.getGeometryList()) {
                        if (listGeometry.contains(g)) {
                            isUnique = false;
                            break;
                        }
                    }
                }
            }
            position++;
        }
        if (isUnique) {
            // Inicializa o objeto
            WorkflowRequestGeometry workflowRequestGeometry = new WorkflowRequestGeometry();
            workflowRequestGeometry.setGeometryList(listGeometry);
            workflowRequestGeometry.setCdWorkflowGeometria(-1L);
            workflowRequestGeometry.setSelectedPoint(null);

            workflowRequestGeometry.setAttributes(feature.getAttributes());
            // Se não for inserção, guarda a chave da geometria de origem
            if(geometryOperation != WorkflowGeometryOperation.INSERT)
                workflowRequestGeometry.setGeometryOrigin(getChave(feature));

            workflowRequestGeometry.setGeoPoints(new ArrayList<>());
            workflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            workflowRequestGeometry.setCurrentGeometry(null);

            // Processa dados de intersecção
            if(geometryOperation == WorkflowGeometryOperation.AREA_SELECT){
                if(geometryType ==  WorkflowGeometryType.LINE){
                    workflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.lengthGeodetic(feature.getGeometry(), getLinearUnit(), GeodeticCurveType.GEODESIC));
                } else {
                    workflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.areaGeodetic(feature.getGeometry(), getAreaUnit(), GeodeticCurveType.GEODESIC));
                }
                workflowRequestGeometry.setPercentGeometrySize(getPercentGeometry(workflowRequestGeometry.getOriginalGeometrySize(), featureGeometry));
                if(hasIntersection && workflowRequestGeometry.getPercentGeometrySize() < 100) {
                    isSpatialUpdate = true;
                } else {
                    isSpatialUpdate = false;
                }
            }
            workflowRequestGeometry.setSpatialUpdate(isSpatialUpdate);
            // An empty clipped result is not stored, though the method still reports it as unique.
            if (workflowRequestGeometry.getGeometryList().size() > 0) {
                // Adiciona a geometria à requisição atual
                currentWorkflowRequest.getWorkflowRequestGeometries().add(workflowRequestGeometry);

            }
        }
        return isUnique;
    }

}
