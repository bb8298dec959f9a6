package br.evvotec.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.ResourcesUtil;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkflowTool extends FragmentTool {

    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;


    private GraphicsOverlay graphicsLayerCurrentEdit;
    private GraphicsOverlay graphicsLayerExtra;
    public List<WorkflowRequest> listWorkflowRequest;
    private MapView mapView;

    private GraphicsOverlay graphicsLayerSplit;

    private Geometry originalGeometry;
    private void splitFeatures() {
        new AsyncTask<Void, Void, Void>() {
            private Dialog dialog;
            private WorkflowRequest oldCurrentWorkflowRequest;
            private WorkflowRequestGeometry oldcurrentWorkflowRequestGeometry;
            private com.esri.arcgisruntime.geometry.SpatialReference spatialReference;
            private Multipart splitLine;
            private List<Geometry> multiPaths;

            @Override
            protected void onPreExecute() {
                spatialReference = mapView.getSpatialReference();
                // Snapshots taken before the background work so onCancelled can restore them.
                oldcurrentWorkflowRequestGeometry = currentWorkflowRequestGeometry;
                oldCurrentWorkflowRequest = currentWorkflowRequest;
                dialog = showToolInProgressDialog(
                        getString(R.string.workflow_tool_split),
                        getString(R.string.workflow_tool_split_in_progress),
                        ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_split),
                        dialog -> {
                            // cancel(false) does not interrupt doInBackground. Once it returns,
                            // onCancelled runs in place of onPostExecute, but the geometry list
                            // may already have been changed by then.
                            cancel(false);
                        }
                );
                graphicsLayerSplit.getGraphics().clear();
                List<Point> splitPoints = currentWorkflowRequest.getSplitPoints();
                ArrayList<Point> arrayList = new ArrayList<>(splitPoints);
                PointCollection pointCollection = new PointCollection(arrayList);
                splitLine = new Polyline(pointCollection);
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    originalGeometry = currentWorkflowRequestGeometry.getCurrentGeometry();
                    multiPaths = (GeometryEngine.cut(currentWorkflowRequestGeometry.getCurrentGeometry(),
                                    (Polyline)splitLine));
                    // Filtering reads multiPaths, so it must run after the cut. Its result is used
                    // only when the cut produced pieces.
                    List<Geometry> newList = filterGeometries();

                    if(multiPaths.size() > 0) {
                        multiPaths = newList;
                        Geometry toDelete = null;
                        // The current geometry is matched by geometric equality, not by reference.
                        // Only the first equal entry is removed.
                        for(Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
                            if(GeometryEngine.equals(geometry, currentWorkflowRequestGeometry.getCurrentGeometry())) {
                                toDelete = geometry;
                                break;
                            }
                        }
                        if(toDelete != null) {
                            currentWorkflowRequestGeometry.getGeometryList().remove(toDelete);
                        }
                    }


                    return null;
                } catch (Exception ex) {
                    Log.e("CUT", ex.toString());
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Void result) {

                // Layers are redrawn only when the cut produced pieces; otherwise the tool just
                // reselects and closes.
                if(multiPaths != null && multiPaths.size() > 0) {
                    graphicsLayerCurrentEdit.getGraphics().clear();
                    graphicsLayerExtra.getGraphics().clear();
                    // Drawn before the pieces are added, so this covers only the geometries left
                    // after the current one was removed.
                    for(Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
                        graphicsLayerExtra
                                .getGraphics()
                                .add(new Graphic(geometry, getExtraSymbol()));
                    }

                    try {

                        int i = 1;
                        for(Geometry geometry : multiPaths) {
                            currentWorkflowRequestGeometry.getGeometryList().add(geometry);

                            // A piece becomes the current geometry only when its part count equals
                            // its 1-based position. Pieces from filterGeometries usually have one
                            // part, so with counts [1,1,1] only the first is selected. With [2,1],
                            // neither matches and nothing is selected. A piece that is not a
                            // Multipart throws here; the catch below ends the loop, so later
                            // pieces are neither added nor drawn.
                            if(((Multipart)geometry).getParts().size() == i) {
                                // The current geometry holds a copy, while the list and the
                                // graphic keep the piece itself.
                                Geometry copyGeometry = copyGeometry(geometry);
                                currentWorkflowRequestGeometry.setCurrentGeometry(copyGeometry);
                                graphicsLayerCurrentEdit
                                        .getGraphics()
                                        .add(new Graphic(geometry, getSelectedSymbol()));
                            } else {
                                graphicsLayerExtra
                                        .getGraphics()
                                        .add(new Graphic(geometry, getExtraSymbol()));
                            }
                            i++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A single piece means the line did not split anything, so no change is
                    // flagged.
                    if(multiPaths.size() > 1) {
                        currentWorkflowRequestGeometry.setSpatialUpdate(true);
                        currentWorkflowRequest.setPendingChanges(true);
                    }
                    // Both positions must point at existing entries; -1 makes set() throw.
                    currentWorkflowRequest.getWorkflowRequestGeometries()
                            .set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                }
                selectEditableGeometry();
                deselectTool();
                if(dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onCancelled() {
                try {
                    currentWorkflowRequestGeometry = oldcurrentWorkflowRequestGeometry;
                    currentWorkflowRequest = oldCurrentWorkflowRequest;
                    graphicsLayerCurrentEdit
                            .getGraphics()
                            .add(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getSelectedSymbol()));
                    deselectTool();
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    ExceptionManager.writeLog(WorkflowTool.class.getSimpleName(), "splitFeatures", ex);
                }
            }

            // Breaks every cut piece into one single-ring polygon per ring by round-tripping
            // through Esri JSON. It then rebuilds pieces that had holes: when one ring polygon
            // lies within another, their difference replaces both.
            private List<Geometry> filterGeometries() {
                List<Geometry> newMultiPaths = new ArrayList<>();
                for(Geometry geometry : multiPaths) {
                    String json = geometry.toJson();
                    Gson gson = new Gson();
                    RingsAux object = gson.fromJson(json, RingsAux.class);

                    // Rebuilt from the piece's own wkid, not the map's. A missing wkid makes
                    // parseInt throw, and that is caught in doInBackground.
                    com.esri.arcgisruntime.geometry.SpatialReference spatialReference = com.esri.arcgisruntime.geometry.SpatialReference.create(Integer.parseInt(object.spatialReference.wkid));
                    for(List<List<Double>> ring : object.rings) {
                        RingsAux value = new RingsAux(Collections.singletonList(ring), object.spatialReference);
                        String newGeomString = gson.toJson(value);
                        newMultiPaths.add(Geometry.fromJson(newGeomString, spatialReference));
                    }
                }
                List<Geometry> finalGeometry = new ArrayList<>();
                List<Geometry> deletedGeometries = new ArrayList<>();
                for (Geometry geometry1 : newMultiPaths) {
                    // Verifica quais peças estão dentro de outra peça.
                    for (Geometry geometry2 : newMultiPaths) {
                        // within() is true for a geometry against itself, which is why equal pairs
                        // are skipped just below.
                        if (GeometryEngine.within(geometry2, geometry1)) {
                            // Se a geometria dentro for diferente da geometria original
                            if (!GeometryEngine.equals(geometry1, geometry2)) {
                                // An outer ring minus a ring inside it gives the outer area with a
                                // hole; both source rings are marked deleted and only the
                                // difference is kept.
                                Geometry dif = GeometryEngine.difference(geometry1, geometry2);
                                List<Geometry> cpMultiPaths = new ArrayList<>();
                                // Iterates over a snapshot because finalGeometry is modified
                                // inside the loop.
                                cpMultiPaths.addAll(finalGeometry);

                                if (!finalGeometry.isEmpty()) {
                                    // Corta as partes da geometria para que não se sobreponha
                                    for (Geometry g1 : cpMultiPaths) {
                                        // When the new difference overlaps a result already kept,
                                        // only their intersection is kept so that results do not
                                        // overlap. This is what happens with rings nested more
                                        // than one level deep.
                                        if (GeometryEngine.overlaps(g1, dif)) {

                                            Geometry intersection = GeometryEngine.intersection(g1, dif);

                                            finalGeometry.remove(g1);
                                            if (finalGeometry.contains(dif)) {
                                                finalGeometry.remove(dif);
                                            }

                                            if (!finalGeometry.contains(intersection)) {
                                                finalGeometry.add(intersection);
                                            }

                                            // Adiciona a peça cortada a uma lista de geometrias excluídas
                                            deletedGeometries.add(geometry2);
                                        } else {
                                            deletedGeometries.add(geometry2);
                                            deletedGeometries.add(geometry1);
                                            /*
                                             * Procura uma peça que sobreponha a diferença; se houver, usa a
                                             * interseção no lugar dessa peça, senão usa a própria diferença.
                                             */
                                            Geometry piece = dif;
                                            if (!finalGeometry.isEmpty()) {
                                                List<Geometry> cpMultiPaths2 = new ArrayList<>();
                                                cpMultiPaths2.addAll(cpMultiPaths);
                                                for (Geometry g2 : cpMultiPaths2) {
                                                    if (GeometryEngine.overlaps(g2, dif)) {
                                                        if (!GeometryEngine.equals(g2, dif)) {
                                                            piece = GeometryEngine.intersection(g2, dif);

                                                            finalGeometry.remove(g2);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            if (!finalGeometry.contains(piece)) {
                                                finalGeometry.add(piece);
                                            }
                                        }
                                    }
                                } else {
                                    deletedGeometries.add(geometry1);
                                    deletedGeometries.add(geometry2);
                                    finalGeometry.add(dif);
                                }
                            }
                        }
                    }
                }

                if (!deletedGeometries.isEmpty()) {
                    List<Geometry> cpMultiPaths2 = new ArrayList<>();
                    cpMultiPaths2.addAll(newMultiPaths);
                    for (Geometry g2 : deletedGeometries) {
                        for (Geometry g3 : cpMultiPaths2) {
                            // Remove as peças excluídas da lista de geometrias
                            if (g2.equals(g3) && newMultiPaths.contains(g2)) {
                                newMultiPaths.remove(g2);
                            }
                        }
                    }
                }
                // Result order is the untouched single rings first, then the rebuilt pieces. The
                // selection rule in onPostExecute depends on this order.
                newMultiPaths.addAll(finalGeometry);
                return newMultiPaths;
            }

        }.execute();
    }
    private Dialog showToolInProgressDialog(String title, String content, Drawable drawable,
                                            DialogInterface.OnCancelListener onCancelListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // getContext() must be an Activity here or the cast throws.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tool_in_progress, null);
        builder.setView(dialogView);

        ImageView img = dialogView.findViewById(R.id.dlg_tool_in_progress_img);
        // Tints the passed drawable in place before showing it.
        ColorUtils.colorizeDrawable(drawable, ResourcesUtil.getColorFromResources(R.color.white));
        img.setImageDrawable(drawable);

        TextView txtTitle = dialogView.findViewById(R.id.dlg_tool_in_progress_title);
        txtTitle.setText(title);

        TextView txtContent = dialogView.findViewById(R.id.dlg_tool_in_progress_description);
        txtContent.setText(content);

        Button btnCancel = dialogView.findViewById(R.id.dlg_tool_in_progress_cancel_button);

        // Back and outside taps cannot dismiss the dialog; the only way to cancel is the button,
        // and dialog.cancel() fires the OnCancelListener.
        builder.setCancelable(false);

        AlertDialog dialog = builder.show();
        if(onCancelListener != null){
            dialog.setOnCancelListener(onCancelListener);
            btnCancel.setOnClickListener(view -> {
                try {
                    dialog.cancel();
                } catch (Exception ex) {
                    ExceptionManager.writeLog(WorkflowTool.class.getSimpleName(),
                            "showToolInProgressDialog", ex);
                }
            });
            btnCancel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout when no cancel action is given.
            btnCancel.setVisibility(View.INVISIBLE);
        }
        return dialog;
    }
    /**
     * Gson mapping for polygon JSON. Its nested SpatialReference shadows the ArcGIS class, so the
     * constructor parameter is this inner type.
     */
    private class RingsAux {
        RingsAux(List<List<List<Double>>> rings, SpatialReference spatialReference) {
            this.rings = rings;
            this.spatialReference = spatialReference;
        }

        public List<List<List<Double>>> rings;
        public SpatialReference spatialReference;
        public class SpatialReference {
            public String wkid;
            public String latestWkid;
        }
    }
    /**
     * Returns the index within the first GeoPoint that has a hit, not the nearest point across all
     * of them. As a side effect it stores which GeoPoint matched on the current request.
     */
    public int getSelectedGeoPointIndex(double x, double y,
                                            ArrayList<GeoPoint> multiPoint,
                                            MapView mapView) {
        if (multiPoint == null || multiPoint.size() == 0) {
            return -1;
        }
        for (int idx = 0; idx < multiPoint.size(); idx++) {
            GeoPoint gp = multiPoint.get(idx);
            int selectedPoint = getSelectedPointIndex(x, y, gp.getPoints(), mapView);
            if (selectedPoint > -1) {
                currentWorkflowRequest.setSelectedGeoPointIndex(idx);
                return selectedPoint;
            }
        }
        return -1;
    }
    public int getSelectedPointIndex(double x, double y,
                                         ArrayList<Point> pointCollection,
                                         MapView mapView) {
        if (pointCollection == null || pointCollection.size() == 0) {
            return -1;
        }
        double distance = Double.MAX_VALUE;
        int point = -1;
        for (int idx = 0; idx < pointCollection.size(); idx++) {
            Point pointAux = pointCollection.get(idx);
            android.graphics.Point screenPointAux = mapView.locationToScreen(pointAux);
            // Squared distance in screen pixels; x and y must be screen coordinates.
            double tmpDistance = ((screenPointAux.x - x) * (screenPointAux.x - x)) +
                    ((screenPointAux.y - y) * (screenPointAux.y - y));
            if (tmpDistance < distance) {
                distance = tmpDistance;
                point = idx;
            }
        }
        // A hit means within 40 px. For example, 30 px across and 20 px down gives 900 + 400 =
        // 1300 < 1600, a hit; 30 and 30 gives 1800, a miss. On ties, strict < keeps the earlier
        // index.
        if (distance < 40 * 40) {
            return point;
        }
        return -1;
    }

    private void showMultigeometryDialog() {
        DialogInterface.OnClickListener onConfirmListener = (dialogInterface, i) -> {
            finishCollectMultigeometry();
        };
        // Does nothing, so the dialog simply closes and collection continues.
        DialogInterface.OnClickListener onBackListener = (dialogInterface, i) -> {
        };
        DialogUtils.showConfirmDialog(
                getContext(),
                getString(R.string.workflow_tool_multigeometry),
                getString(R.string.workflow_tool_multigeometry_finish_collect),
                getString(R.string.workflow_tool_multigeometry_finish_collect_label),
                onConfirmListener,
                getString(R.string.label_ok),
                onBackListener,
                R.drawable.ic_dialog_workflow_multigeometry
        );
    }

    private void finishCollectMultigeometry() {
        List<WorkflowRequest> listRequestSplit = splitRequestGeometries(
                currentWorkflowRequest,
                currentWorkflowRequest
                        .getAttributeFragment()
                        .getListFormData());

        for (WorkflowRequest workflowRequest : listRequestSplit) {

            for (WorkflowFormData formData : currentWorkflowRequest.getAttributeFragment().getListFormData()) {

                // Assumes each split request's form data is in the same order as the original's.
                // indexOf returns the first equal entry.
                int index = currentWorkflowRequest.getAttributeFragment().getListFormData().indexOf(formData);
                WorkflowFormData itemSplitAttr = workflowRequest.getAttributeFragment().getListFormData().get(index);

                // Non-empty answers that are not geometry or map fields are copied into each split
                // request with id 0 and that request's edition code.
                if (formData.getListaResposta().size() != 0 &&
                        !formData.hasPropGeometryValueOrIsMap()) {

                    ArrayList<WorkflowResposta> listaFilhasOrig = new ArrayList<>();
                    for (WorkflowResposta resp : formData.getListaResposta()) {
                        WorkflowResposta filhaSplit = new WorkflowResposta();
                        filhaSplit.setResposta(resp.getResposta());
                        filhaSplit.setCdWorkflowItemEdicao(workflowRequest.getAttributeFragment().getCdWorkflowItemEdicao());
                        filhaSplit.setCdWorkflowResposta((long) 0);
                        filhaSplit.setIdQuestao(itemSplitAttr.getField());
                        listaFilhasOrig.add(filhaSplit);
                    }
                    itemSplitAttr.setListaResposta(listaFilhasOrig);

                } else {

                    if (itemSplitAttr.getType().equalsIgnoreCase("map")) {

                        try {
                            WorkflowResposta mapArea = new WorkflowResposta();
                            mapArea.setCdWorkflowItemEdicao(workflowRequest.getAttributeFragment().getCdWorkflowItemEdicao());
                            mapArea.setCdWorkflowResposta((long) 0);
                            mapArea.setIdQuestao(itemSplitAttr.getField());
                            // Map and percent answers are recomputed from each split request's
                            // first geometry instead of being copied. A failure skips only that
                            // field.
                            refreshGISAttributesMultGeometry(workflowRequest, workflowRequest.getWorkflowRequestGeometries().get(0));
                            mapArea.setResposta(workflowRequest.getAttributeFragment().getFields().get("map").toString());
                            itemSplitAttr.getListaResposta().clear();
                            itemSplitAttr.addResposta(mapArea);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (itemSplitAttr.getField().equalsIgnoreCase("percent_geometry_size")) {
                        try {
                            WorkflowResposta mapArea = new WorkflowResposta();
                            mapArea.setCdWorkflowItemEdicao(workflowRequest.getAttributeFragment().getCdWorkflowItemEdicao());
                            mapArea.setCdWorkflowResposta((long) 0);
                            mapArea.setIdQuestao(itemSplitAttr.getField());
                            refreshGISAttributesMultGeometry(workflowRequest, workflowRequest.getWorkflowRequestGeometries().get(0));
                            mapArea.setResposta(workflowRequest.getAttributes().get("percent_geometry_size").toString());
                            itemSplitAttr.getListaResposta().clear();
                            itemSplitAttr.addResposta(mapArea);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // The original request is replaced by its splits at the end of the list, so requests after
        // the old position move down by one.
        listWorkflowRequest.remove(currentWorkflowRequestPosition);
        listWorkflowRequest.addAll(listRequestSplit);
        // The last split becomes current, and its last geometry is selected.
        currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;
        currentWorkflowRequest = (WorkflowRequest) listWorkflowRequest.get(currentWorkflowRequestPosition).clone();
        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.size() - 1;
        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();

        printGeometries();
        printOuterPaths();
        setItensBox();
    }

}
