/*
 * Pairs a process key with a map identifier and a filter string, all held as given with no
 * parsing. Its idWorkflowMapa has the same name and type as the field in WorkflowMapa.
 */
package br.evvotec.gisagri.models.Workflow;

public class WorkflowProcessoMapa {
    private long cdWorkflowProcMapa;
    private String processKey;
    private String idWorkflowMapa;
    /**
     * Stored and returned as an opaque string; nothing in this class reads or checks its content,
     * and null is accepted.
     */
    private String filter;


    /**
     * Leaves cdWorkflowProcMapa at 0, which getCdWorkflowProcMapa returns until
     * setCdWorkflowProcMapa assigns a value.
     */
    public WorkflowProcessoMapa(String processKey, String idWorkflowMapa, String filter) {
        this.processKey = processKey;
        this.idWorkflowMapa = idWorkflowMapa;
        this.filter = filter;
    }

    public WorkflowProcessoMapa(long cdWorkflowProcMapa, String processKey, String idWorkflowMapa, String filter) {
        this.cdWorkflowProcMapa = cdWorkflowProcMapa;
        this.processKey = processKey;
        this.idWorkflowMapa = idWorkflowMapa;
        this.filter = filter;
    }

    public String getProcessKey() {
        return processKey;
    }

    public void setProcessKey(String processKey) {
        this.processKey = processKey;
    }

    public String getIdWorkflowMapa() {
        return idWorkflowMapa;
    }

    public void setIdWorkflowMapa(String idWorkflowMapa) {
        this.idWorkflowMapa = idWorkflowMapa;
    }

    public long getCdWorkflowProcMapa() {
        return cdWorkflowProcMapa;
    }

    public void setCdWorkflowProcMapa(long cdWorkflowProcMapa) {
        this.cdWorkflowProcMapa = cdWorkflowProcMapa;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
