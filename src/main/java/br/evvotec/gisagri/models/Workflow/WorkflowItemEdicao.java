/*
 * Holds one workflow item record: numeric and string identifiers, status and activity strings, an
 * update date, and two child lists (the geometries and the form responses). The constructor
 * guarantees that both lists are non-null, so code reading them right after construction can
 * iterate without a null check. The setters do not keep that guarantee. Every field can be changed
 * through a plain setter, and no value is validated.
 */
package br.evvotec.gisagri.models.Workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkflowItemEdicao {
    private long cdWorkflowItemEdicao;
    private long cdWorkflowEdicao;
    private String cdItem;
    private String workflowId;
    private String workflowIdentification;
    /**
     * Not a constructor argument, so it stays null until setGuid is called.
     */
    private String guid;
    private String status;
    private Date dataAtz;
    private String estReg;
    private String ativo;
    private String taskKey;

    /**
     * Stored by reference: later changes to the list by whoever passed it in are seen through
     * getGeometriaJsonList, and the reverse.
     */
    private List<WorkflowGeometria> geometriaJsonList;
    private List<WorkflowResposta> workflowFormRespostasList;
    private String processInstanceEnded;
    private String processInstanceSuspended;

    /**
     * Argument order differs from field order: processInstanceEnded and processInstanceSuspended
     * come before taskKey, and the two lists come last. Swapping adjacent String arguments still
     * compiles, so check call sites when adding a parameter.
     */
    public WorkflowItemEdicao(long cdWorkflowItemEdicao, long cdWorkflowEdicao, String cdItem, String workflowId, String workflowIdentification, String status,
                              Date dataAtz, String estReg, String ativo, String processInstanceEnded, String processInstanceSuspended ,String taskKey,
                              List<WorkflowGeometria> geometriaJsonList, List<WorkflowResposta> workflowFormRespostasList) {
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
        this.cdWorkflowEdicao = cdWorkflowEdicao;
        this.cdItem = cdItem;
        this.workflowId = workflowId;
        this.workflowIdentification = workflowIdentification;
        this.status = status;
        this.dataAtz = dataAtz;
        this.estReg = estReg;
        this.ativo = ativo;
        this.taskKey = taskKey;

        // A null list is replaced by a new empty ArrayList, so passing null yields an item with
        // zero geometries rather than a null field.
        if (geometriaJsonList != null){
            this.geometriaJsonList = geometriaJsonList;
        } else {
            this.geometriaJsonList = new ArrayList<>();
        }

        // The same rule applies to the form responses: null becomes an empty ArrayList, and a
        // non-null list is kept as the same instance.
        if (workflowFormRespostasList != null) {
            this.workflowFormRespostasList = workflowFormRespostasList;
        } else {
            this.workflowFormRespostasList = new ArrayList<>();
        }

        this.processInstanceEnded = processInstanceEnded;
        this.processInstanceSuspended = processInstanceSuspended;
    }

    public long getCdWorkflowItemEdicao() {
        return cdWorkflowItemEdicao;
    }

    public void setCdWorkflowItemEdicao(long cdWorkflowItemEdicao) {
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
    }

    public long getCdWorkflowEdicao() {
        return cdWorkflowEdicao;
    }

    public void setCdWorkflowEdicao(long cdWorkflowEdicao) {
        this.cdWorkflowEdicao = cdWorkflowEdicao;
    }

    public String getCdItem() {
        return cdItem;
    }

    public void setCdItem(String cdItem) {
        this.cdItem = cdItem;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the stored Date instance itself, so mutating it through setTime changes this item's
     * value.
     */
    public Date getDataAtz() {
        return dataAtz;
    }

    public void setDataAtz(Date dataAtz) {
        this.dataAtz = dataAtz;
    }

    public String getEstReg() {
        return estReg;
    }

    public void setEstReg(String estReg) {
        this.estReg = estReg;
    }

    public String getAtivo() {
        return ativo;
    }

    public void setAtivo(String ativo) {
        this.ativo = ativo;
    }

    public List<WorkflowGeometria> getGeometriaJsonList() {
        return geometriaJsonList;
    }

    /**
     * Assigns the argument as given, so passing null here undoes the constructor's empty-list
     * replacement and later getters return null.
     */
    public void setGeometriaJsonList(List<WorkflowGeometria> geometriaJsonList) {
        this.geometriaJsonList = geometriaJsonList;
    }

    public String getProcessInstanceEnded() {
        return processInstanceEnded;
    }

    public void setProcessInstanceEnded(String processInstanceEnded) {
        this.processInstanceEnded = processInstanceEnded;
    }

    public String getProcessInstanceSuspended() {
        return processInstanceSuspended;
    }

    public void setProcessInstanceSuspended(String processInstanceSuspended) {
        this.processInstanceSuspended = processInstanceSuspended;
    }

    public List<WorkflowResposta> getWorkflowFormRespostasList() {
        return workflowFormRespostasList;
    }

    /**
     * Likewise stores null unchanged.
     */
    public void setWorkflowFormRespostasList(List<WorkflowResposta> workflowFormRespostasList) {
        this.workflowFormRespostasList = workflowFormRespostasList;
    }

    public String getWorkflowIdentification() {
        return workflowIdentification;
    }

    public void setWorkflowIdentification(String workflowIdentification) {
        this.workflowIdentification = workflowIdentification;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
