/*
 * Holds one workflow edit record: process id, version and key, user code, description, status
 * string, update date, record state, error message, type name and the list of item edits. It also
 * carries two UI-side flags, onChecked and isWorkflowNovo, which the constructor does not set and
 * which therefore start false. The status constants name the values the status field is compared
 * against, but nothing here restricts status to them. Only isFlagAffectedArea reaches outside the
 * object: on each call it asks a DAO for a flag belonging to a process definition.
 */
package br.evvotec.gisagri.models.Workflow;

import br.evvotec.gisagri.dao.Workflow.WorkflowProcessDefinitionDetailDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkflowEdicao {
    /**
     * Plain string values for status; setStatus accepts any string, including null.
     */
    public static final String WORKFLOW_STATUS_ALL = "ALL";
    public static final String WORKFLOW_STATUS_CLOSED = "CLOSED";
    public static final String WORKFLOW_STATUS_OPENED = "OPENED";
    public static final String WORKFLOW_STATUS_SUSPENDED = "SUSPENDED";
    public static final String WORKFLOW_STATUS_NOT_SUSPENDED = "NOT_SUSPENDED";
    public static final String WORKFLOW_STATUS_ERROR = "ERROR";
    public static final String WORKFLOW_STATUS_SYNCRONIZED = "SYNCRONIZED";

    /**
     * UI selection state, left out of the constructor, so it is false until set.
     */
    private boolean onChecked;

    public boolean isOnChecked() {
        return onChecked;
    }

    /**
     * Returns this so the call can be chained while building or toggling an instance.
     */
    public WorkflowEdicao setOnChecked(boolean onChecked) {
        this.onChecked = onChecked;
        return this;
    }

    private long cdWorkflowEdicao;
    private String processId;
    private long processVersion;
    private String processKey;
    private long cdUsuario;
    private String dcrWorkflowEdicao;
    private String status;
    private Date dataAtz;
    private String estReg;
    /**
     * Also outside the constructor; false until setWorkflowNovo is called.
     */
    private boolean isWorkflowNovo;
    private List<WorkflowItemEdicao> workflowItemEdicaoList;
    private String msgErro;
    private String tipoNome;

    /**
     * A null item list is replaced by a new empty ArrayList, so right after construction
     * getWorkflowItemEdicaoList never returns null. A non-null list is stored by reference, so
     * later changes made through it show up here too.
     */
    public WorkflowEdicao(long cdWorkflowEdicao, String processId, long processVersion, String processKey, long cdUsuario, String dcrWorkflowEdicao, String status, Date dataAtz, String estReg, List<WorkflowItemEdicao> workflowItemEdicaoList, String msgErro, String tipoNome) {
        this.cdWorkflowEdicao = cdWorkflowEdicao;
        this.processId = processId;
        this.processVersion = processVersion;
        this.processKey = processKey;
        this.cdUsuario = cdUsuario;
        this.dcrWorkflowEdicao = dcrWorkflowEdicao;
        this.status = status;
        this.dataAtz = dataAtz;
        this.estReg = estReg;
        if (workflowItemEdicaoList != null) {
            this.workflowItemEdicaoList = workflowItemEdicaoList;
        }
        else {
            this.workflowItemEdicaoList = new ArrayList<>();
        }
        this.msgErro = msgErro;
        this.tipoNome = tipoNome;
    }

    public long getCdWorkflowEdicao() {
        return cdWorkflowEdicao;
    }

    public void setCdWorkflowEdicao(long cdWorkflowEdicao) {
        this.cdWorkflowEdicao = cdWorkflowEdicao;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public long getProcessVersion() {
        return processVersion;
    }

    public void setProcessVersion(long processVersion) {
        this.processVersion = processVersion;
    }

    public String getProcessKey() {
        return processKey;
    }

    public void setProcessKey(String processKey) {
        this.processKey = processKey;
    }

    public long getCdUsuario() {
        return cdUsuario;
    }

    public void setCdUsuario(long cdUsuario) {
        this.cdUsuario = cdUsuario;
    }

    public String getDcrWorkflowEdicao() {
        return dcrWorkflowEdicao;
    }

    public void setDcrWorkflowEdicao(String dcrWorkflowEdicao) {
        this.dcrWorkflowEdicao = dcrWorkflowEdicao;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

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

    public List<WorkflowItemEdicao> getWorkflowItemEdicaoList() {
        return workflowItemEdicaoList;
    }

    public String getMsgErro(){
        return msgErro;
    }

    public String getTipoNome(){
        return tipoNome;
    }

    /**
     * Unlike the constructor, this setter has no null check; passing null makes the getter return
     * null afterwards.
     */
    public void setWorkflowItemEdicaoList(List<WorkflowItemEdicao> workflowItemEdicaoList) {
        this.workflowItemEdicaoList = workflowItemEdicaoList;
    }

    /**
     * Ignores this record's own fields. Each call builds a new DAO and queries it with the given
     * definition's id, so the result is never cached. A null argument throws NullPointerException.
     */
    public boolean isFlagAffectedArea(WorkflowProcessDefinition workflowProcessDefinition) {
        return new WorkflowProcessDefinitionDetailDao().getFlagAffectedAreaByProcessdefinitionID(workflowProcessDefinition.getId());
    }

    public boolean isWorkflowNovo() {
        return isWorkflowNovo;
    }

    public void setWorkflowNovo(boolean workflowNovo) {
        isWorkflowNovo = workflowNovo;
    }
}
