package br.evvotec.gisagri.fragments.tools;

import android.util.Log;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.fragments.DynamicFormFragment;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.utils.ExceptionManager;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.PartCollection;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.mapping.view.MapView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowTool extends FragmentTool {
    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;
    private MapView mapView;
    public WorkflowProcessDefinition workflowProcessDefinition;

    private void saveWorkflowGeometria(WorkflowRequest workflowRequest, WorkflowRequestGeometry workflowRequestGeometry, long cdWorkflowItemEdicao) {
        String json;
        // A point request stores only its first geometry, and the list must not be empty.
        if (this.geometryType == WorkflowGeometryType.POINT) {
            json = ((Geometry) workflowRequestGeometry.getGeometryList().get(0)).toJson();
        } else {
            PartCollection partCollection = new PartCollection(this.mapView.getSpatialReference());
            for (Geometry geometry : workflowRequestGeometry.getGeometryList()) {
                ArrayList arrayList = new ArrayList();
                // Non-point geometries must be Multipart (line or polygon), otherwise this cast
                // throws.
                Iterator it = ((Multipart) geometry).getParts().getPartsAsPoints().iterator();
                while (it.hasNext()) {
                    arrayList.add((Point) it.next());
                }
                partCollection.add(new PointCollection(arrayList));
            }
            // Polygons are saved as the union of all geometries. Lines are saved as one polyline
            // holding every part, in the map view's spatial reference.
            if (this.geometryType == WorkflowGeometryType.POLYGON) {
                json = GeometryEngine.union(workflowRequestGeometry.getGeometryList()).toJson();
            } else {
                json = new Polyline(partCollection).toJson();
            }
        }
        // A non-negative id means the row already exists. Its origin rows are deleted and rebuilt
        // from the current origins, so stale origins never survive an update.
        if (workflowRequestGeometry.getCdWorkflowGeometria() > -1) {
            WorkflowGeometria workflowGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometria(workflowRequestGeometry.getCdWorkflowGeometria());
            workflowGeometria.setGeometriaJson(json);
            for (WorkflowGeometriaOrigem workflowGeometriaOrigem : workflowGeometria.getWorkflowGeometriaOrigemList()) {
                Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.deleteWorkflowGeometriaOrigem(workflowGeometriaOrigem);
            }
            ArrayList origemList = new ArrayList();
            for (String origin : workflowRequestGeometry.getGeometryOrigin()) {
                origemList.add(new WorkflowGeometriaOrigem(workflowRequestGeometry.getCdWorkflowGeometria(), 0, origin, workflowRequestGeometry.getOriginalGeometrySize()));
            }
            workflowGeometria.setWorkflowGeometriaOrigemList(origemList);
            Database.TABLE_WORKFLOW_GEOMETRIA.updateWorkflowGeometria(workflowGeometria);
            return;
        }
        ArrayList newOrigemList = new ArrayList();
        for (String origin : workflowRequestGeometry.getGeometryOrigin()) {
            newOrigemList.add(new WorkflowGeometriaOrigem(0, 0, origin, workflowRequestGeometry.getOriginalGeometrySize()));
        }
        long insertWorkflowGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.insertWorkflowGeometria(new WorkflowGeometria(0, cdWorkflowItemEdicao, json, newOrigemList));
        // The new id is written back only when the insert succeeds. A later save of the same
        // geometry then takes the update path instead of inserting again.
        if (insertWorkflowGeometria > -1) {
            workflowRequest.getWorkflowRequestGeometries().get(workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry)).setCdWorkflowGeometria(insertWorkflowGeometria);
        }
    }

    private void saveWorkflowResposta(DynamicFormFragment dynamicFormFragment, long cdWorkflowItemEdicao) {
        // The item id must be set before saving so the form data is stored against that item.
        dynamicFormFragment.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
        dynamicFormFragment.saveFormData();
    }

    /**
     * Matches by id, not by name. Returns null for a null or empty list, or when no item matches.
     */
    private WorkflowFormData getWorkflowFormDataByName(List<WorkflowFormData> list, int id) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (WorkflowFormData workflowFormData : list) {
            if (workflowFormData.getId() == id) {
                return workflowFormData;
            }
        }
        return null;
    }

    private void copyListFormData(WorkflowRequest workflowRequest, List<WorkflowFormData> list) {
        ArrayList arrayList = new ArrayList();
        Map<String, Object> map = null;
        for (WorkflowFormData workflowFormData : list) {
            WorkflowFormData copiedFormData = (WorkflowFormData) workflowFormData.clone();
            copiedFormData.setListaResposta(new ArrayList<>());
            // With more than one geometry, answers are taken from the second geometry's
            // attributes. Otherwise the map stays null and no geometry-derived answers are used.
            if (workflowRequest.getWorkflowRequestGeometries().size() > 1) {
                map = workflowRequest.getWorkflowRequestGeometries().get(1).getAttributes();
            }
            // For a subform, only its child items receive answers. The subform item itself is
            // added with an empty answer list.
            if (copiedFormData.getType().equalsIgnoreCase("subform")) {
                for (WorkflowFormData subformData : copiedFormData.getSubform()) {
                    subformData.setListaResposta(new ArrayList<>());
                    setRespostaToFormDataOnCopy(workflowRequest, subformData, map);
                }
            } else {
                setRespostaToFormDataOnCopy(workflowRequest, copiedFormData, map);
            }
            arrayList.add(copiedFormData);
        }
        workflowRequest.getAttributeFragment().setListFormData(arrayList);
    }

    private void setRespostaToFormDataOnCopy(WorkflowRequest workflowRequest, WorkflowFormData workflowFormData, Map<String, Object> map) {
        String field = workflowFormData.getField();
        WorkflowResposta workflowResposta = new WorkflowResposta();
        workflowResposta.setIdQuestao(workflowFormData.getField());
        workflowResposta.setCdWorkflowItemEdicao(workflowRequest.getCdWorkflowItemEdicao());
        workflowResposta.setCdWorkflowResposta(0);
        boolean hasMapValue = true;
        // Only fields derived from the geometry take their answer from the geometry attributes
        boolean usesGeometryValue = workflowFormData.getField().equalsIgnoreCase("flag_spatial_update") || workflowFormData.getField().equalsIgnoreCase("percent_geometry_size") || workflowFormData.getProperties().containsKey("use_geometry_value");
        // A value counts only if it is non-null under either the upper-cased field name or the
        // field name as written.
        if (map == null || map.isEmpty() || ((!map.containsKey(field.toUpperCase()) || map.get(field.toUpperCase()) == null) && (!map.containsKey(field) || map.get(field) == null))) {
            hasMapValue = false;
        }
        String respostaText = "";
        if (!hasMapValue || !usesGeometryValue) {
            if (workflowFormData.getListaResposta() != null && !workflowFormData.getListaResposta().isEmpty() && !workflowFormData.getListaResposta().get(0).getResposta().isEmpty()) {
                if (workflowFormData.getListaResposta() != null && !workflowFormData.getListaResposta().isEmpty()) {
                    respostaText = workflowFormData.getListaResposta().get(0).getResposta();
                }
                workflowResposta.setResposta(respostaText);
                workflowFormData.addResposta(workflowResposta);
            }
        } else {
            // The upper-case key wins. The exact key is read only when the upper-case value is
            // null, and the check above guarantees it is non-null in that case.
            if (map.get(field.toUpperCase()) == null) {
                respostaText = map.get(field).toString();
            } else {
                respostaText = map.get(field.toUpperCase()).toString();
            }
            workflowResposta.setResposta(respostaText);
            // The last existing answer is replaced instead of appended, so a geometry-derived
            // field keeps a single current answer.
            int size = workflowFormData.getListaResposta().size();
            if (size > 0) {
                workflowFormData.getListaResposta().set(size - 1, workflowResposta);
            } else {
                workflowFormData.addResposta(workflowResposta);
            }
        }
        // A new affected-area request is marked invalid when "cd_talhao" ends up with no answer.
        if (isNewAffectedArea() && workflowFormData.getField().equals("cd_talhao") && workflowFormData.getListaResposta().isEmpty()) {
            workflowRequest.setValidNewAffectedAreaRequest(false);
        }
        // Visibility, read-only and required flags follow the form item with the same id in the
        // current form.
        WorkflowFormData workflowFormDataByName = getWorkflowFormDataByName(workflowRequest.getAttributeFragment().getListFormData(), workflowFormData.getId());
        if (workflowFormDataByName != null) {
            workflowFormData.setVisible(workflowFormDataByName.isVisible());
            workflowFormData.setReadOnly(workflowFormDataByName.isReadOnly());
            workflowFormData.setRequired(workflowFormDataByName.isRequired());
        }
    }

    private void refreshGISAttributes(WorkflowRequest workflowRequest) {
        // Runs at most once per request: nothing happens without a form fragment or once
        // attributes were already saved.
        if (workflowRequest.getAttributeFragment() == null) {
            return;
        }
        if (workflowRequest.savedAttributes()) {
            return;
        }
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            if (!workflowRequest.getWorkflowRequestGeometries().isEmpty()) {
                // When the first geometry has an affected area and there are exactly two
                // geometries, attributes come from the second geometry.
                boolean useAffectedArea = hasAffectedArea(workflowRequest.getWorkflowRequestGeometries().get(0)) && workflowRequest.getWorkflowRequestGeometries().size() == 2;
                Map<String, Object> attributes = workflowRequest.getWorkflowRequestGeometries().get(useAffectedArea ? 1 : 0).getAttributes();
                if (attributes != null) {
                    // Keep only the attributes whose values agree across all geometries
                    for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                        ArrayList arrayList = new ArrayList();
                        for (String key : attributes.keySet()) {
                            if (workflowRequestGeometry.getAttributes() != null && workflowRequestGeometry.getAttributes().containsKey(key) && attributes.get(key) != null && workflowRequestGeometry.getAttributes().get(key) != null && !attributes.get(key).equals(workflowRequestGeometry.getAttributes().get(key))) {
                                arrayList.add(key);
                            }
                        }
                        Iterator it = arrayList.iterator();
                        while (it.hasNext()) {
                            attributes.remove((String) it.next());
                        }
                    }
                    for (String key : attributes.keySet()) {
                        // Null values are dropped and the others are stored as strings.
                        if (attributes.get(key) != null) {
                            hashMap.put(key, String.valueOf(attributes.get(key)));
                        }
                    }
                }
                workflowRequest.getAttributeFragment().setFields(hashMap);
                workflowRequest.getAttributeFragment().refresh(false);
                // Marks the attributes as applied so later calls return early. The no-geometry
                // path below does not set it, so a later call tries again.
                workflowRequest.setSavedAttributes(true);
                return;
            }
            // Reached only when the request has no geometries.
            Log.i("Error", "CD_ITEM_MEDICAO " + workflowRequest.getCdWorkflowItemEdicao() + " não encontrado em GIS_WORKFLOW_GEOMETRIA");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AREA_SELECT never flags an update. INSERT flags one only without the affected-area flag.
     * UPDATE and UPDATE_INSERT flag one only if the request has a spatial update. Every other
     * case, including INSERT with the affected-area flag, returns false.
     */
    private boolean getFlagSpatialUpdate() {
        if (this.geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
            return false;
        }
        if (this.geometryOperation == WorkflowGeometryOperation.INSERT && !hasFlagAffectedArea()) {
            return true;
        }
        if ((this.geometryOperation != WorkflowGeometryOperation.UPDATE && this.geometryOperation != WorkflowGeometryOperation.UPDATE_INSERT) || !this.currentWorkflowRequest.hasSpatialUpdate()) {
            return false;
        }
        return true;
    }

    public void refreshGISAttributes() {
        if (this.currentWorkflowRequest.getAttributeFragment() == null) {
            return;
        }
        String parentId = UUID.randomUUID().toString();
        JSONArray mapArray = new JSONArray();
        String childId = null;
        try {
            if (this.currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0) {
                JSONObject parentJson = new JSONObject();
                parentJson.put("id", parentId);
                // Android's org.json drops the key when put is given a null value, so root entries
                // carry no "parentId" key at all rather than a JSON null. The same applies to
                // childId below whenever fewer than two geometries exist.
                parentJson.put("parentId", null);
                // A full geometry is sent as one union entry. Otherwise every geometry of the
                // first request geometry becomes its own entry, all sharing the same parent id.
                if (isFullGeometry()) {
                    Geometry union = GeometryEngine.union(this.currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList());
                    parentJson.put("geometry", new JSONObject(union.toJson()));
                    mapArray.put(parentJson);
                } else {
                    for (Geometry geometry : this.currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList()) {
                        JSONObject partJson = new JSONObject();
                        partJson.put("id", parentId);
                        partJson.put("parentId", null);
                        partJson.put("geometry", new JSONObject(geometry.toJson()));
                        mapArray.put(partJson);
                    }
                }
            }
            if (this.currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && this.currentWorkflowRequest.getWorkflowRequestGeometries().get(1) != null) {
                // Entries from the second request geometry share one child id and point to the
                // parent entry.
                childId = UUID.randomUUID().toString();
                for (Geometry geometry : this.currentWorkflowRequest.getWorkflowRequestGeometries().get(1).getGeometryList()) {
                    JSONObject childJson = new JSONObject();
                    childJson.put("id", childId);
                    childJson.put("parentId", parentId);
                    childJson.put("geometry", new JSONObject(geometry.toJson()));
                    mapArray.put(childJson);
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "refreshGISAttributes", e);
        }
        this.currentWorkflowRequest.getAttributes().put("map", mapArray.toString());
        double totalSize = 0.0d;
        try {
            if (this.geometryType != WorkflowGeometryType.POINT) {
                // Each part of every geometry gets its own numbered pair of keys, and the index
                // runs on across geometries. For example, two geometries of two parts each yield
                // "geometry_length_R0" through "geometry_length_R3" and "map_R0" through "map_R3".
                if (!hasFlagAffectedArea() || this.currentWorkflowRequest.getWorkflowRequestGeometries().size() != 2) {
                    Iterator<WorkflowRequestGeometry> it = this.currentWorkflowRequest.getWorkflowRequestGeometries().iterator();
                    int index = 0;
                    totalSize = 0.0d;
                    while (it.hasNext()) {
                        for (Geometry geometry : it.next().getGeometryList()) {
                            totalSize += getGeometrySize(geometry);
                            JSONObject geometryJson = new JSONObject();
                            geometryJson.put("id", UUID.randomUUID().toString());
                            geometryJson.put("parentId", childId);
                            geometryJson.put("geometry", new JSONObject(geometry.toJson()));
                            this.currentWorkflowRequest.getAttributes().put("geometry_length_R" + index, String.valueOf(getGeometrySize(geometry)));
                            this.currentWorkflowRequest.getAttributes().put("map_R" + index, geometryJson.toString());
                            index++;
                        }
                    }
                } else {
                    // With the affected-area flag and exactly two geometries, only the second
                    // geometry is measured and numbered, so the size excludes the first one.
                    int index = 0;
                    totalSize = 0.0d;
                    for (Geometry geometry : this.currentWorkflowRequest.getWorkflowRequestGeometries().get(1).getGeometryList()) {
                        totalSize += getGeometrySize(geometry);
                        JSONObject geometryJson = new JSONObject();
                        geometryJson.put("id", UUID.randomUUID().toString());
                        geometryJson.put("parentId", childId);
                        geometryJson.put("geometry", new JSONObject(geometry.toJson()));
                        this.currentWorkflowRequest.getAttributes().put("geometry_length_R" + index, String.valueOf(getGeometrySize(geometry)));
                        this.currentWorkflowRequest.getAttributes().put("map_R" + index, geometryJson.toString());
                        index++;
                    }
                }
            } else {
                totalSize = 0.0d;
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "refreshGISAttributes", e);
        }
        // Stored even after a failure in the loop, in which case it holds only the parts summed
        // before the exception.
        this.currentWorkflowRequestGeometry.setGeometrySize(totalSize);
        HashMap hashMap = new HashMap();
        this.currentWorkflowRequest.getAttributes().put("geometry_length", String.valueOf(this.currentWorkflowRequestGeometry.getGeometrySize()));
        // A unit already present is kept. Lines use the linear unit, polygons the area unit, and
        // points an empty string.
        if (this.currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV") == null) {
            this.currentWorkflowRequest.getAttributes().put("UNIT_MEASURE_ABREV", this.geometryType == WorkflowGeometryType.LINE ? getLinearUnit().getAbbreviation() : this.geometryType == WorkflowGeometryType.POLYGON ? getAreaUnit().getAbbreviation() : "");
        }
        // The spatial-update flag and percentage are published only for a single-geometry request,
        // or when the tool is not in multigeometry mode.
        if (!isMultigeometry() || this.currentWorkflowRequest.getWorkflowRequestGeometries().size() < 2) {
            this.currentWorkflowRequest.getAttributes().put("flag_spatial_update", Boolean.toString(getFlagSpatialUpdate()));
            // The percentage is recomputed only when both sizes are positive, which keeps a zero
            // original size out of the division. Otherwise the geometry keeps whatever percentage
            // it already held.
            if (totalSize > 0.0d && this.currentWorkflowRequestGeometry.getOriginalGeometrySize() > 0.0d) {
                this.currentWorkflowRequestGeometry.setPercentGeometrySize(getPercentSize(totalSize, this.currentWorkflowRequestGeometry.getOriginalGeometrySize()));
            }
            this.currentWorkflowRequest.getAttributes().put("percent_geometry_size", String.valueOf(this.currentWorkflowRequestGeometry.getPercentGeometrySize()));
        }
        WorkflowRequest workflowRequest = this.currentWorkflowRequest;
        if (workflowRequest != null && !workflowRequest.savedAttributes() && this.currentWorkflowRequestGeometry.getAttributes() != null) {
            // Works on a copy of the current geometry's attributes, so dropping disagreeing keys
            // leaves the geometry itself unchanged.
            Map<String, Object> geometryAttributes = new HashMap<>();
            geometryAttributes.putAll(this.currentWorkflowRequestGeometry.getAttributes());
            // Keep only the attributes whose values agree across all geometries
            for (WorkflowRequestGeometry workflowRequestGeometry : this.currentWorkflowRequest.getWorkflowRequestGeometries()) {
                ArrayList differingKeys = new ArrayList();
                for (String key : geometryAttributes.keySet()) {
                    if (workflowRequestGeometry.getAttributes() != null && workflowRequestGeometry.getAttributes().containsKey(key) && geometryAttributes.get(key) != null && workflowRequestGeometry.getAttributes().get(key) != null && !geometryAttributes.get(key).equals(workflowRequestGeometry.getAttributes().get(key))) {
                        differingKeys.add(key);
                    }
                }
                Iterator it = differingKeys.iterator();
                while (it.hasNext()) {
                    geometryAttributes.remove((String) it.next());
                }
            }
            for (String key : geometryAttributes.keySet()) {
                if (geometryAttributes.get(key) != null) {
                    hashMap.put(key, String.valueOf(geometryAttributes.get(key)));
                }
            }
        }
        // Attributes to copy are applied once and then cleared, so they do not leak into the next
        // refresh.
        if (this.currentWorkflowRequest.getAttributesToCopy() != null) {
            for (String key : this.currentWorkflowRequest.getAttributesToCopy().keySet()) {
                if (this.currentWorkflowRequest.getAttributesToCopy().get(key) != null) {
                    hashMap.put(key, String.valueOf(this.currentWorkflowRequest.getAttributesToCopy().get(key)));
                }
            }
            this.currentWorkflowRequest.setAttributesToCopy(null);
        }
        // Request attributes are copied last, so they override the geometry attributes and the
        // attributes to copy under the same key. This is how "map", "geometry_length" and the
        // flags always win.
        for (String key : this.currentWorkflowRequest.getAttributes().keySet()) {
            hashMap.put(key, this.currentWorkflowRequest.getAttributes().get(key));
        }
        this.currentWorkflowRequest.getAttributeFragment().setFields(hashMap);
        if (this.currentWorkflowRequest.isCopiedFromForm()) {
            this.currentWorkflowRequest.setCopiedFromForm(false);
            // Copying from a form is one-shot: the flag is cleared, and a fresh form fragment is
            // built from the merged fields and told to copy everything on init.
            this.currentWorkflowRequest.setAttributeFragment(new DynamicFormFragment().setProcessDefinitionKey(this.workflowProcessDefinition.getId()).setFields(hashMap).setWorkflowTool(this).setDynamicFormHeaderActions(this.workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes()));
            this.currentWorkflowRequest.getAttributeFragment().setCopyAllOnInit(true);
        }
    }
}
