/*
 * Immutable holder for an item's code, name and status, plus two process-instance values kept as
 * text.
 */
package br.evvotec.gisagri.models.Workflow;

/**
 * One active item of a workflow edition, as listed under the edition.
 */
public class WorkflowItemViewObject {
    private long codigo;
    private String nome;
    private String status;
    /**
     * Kept as the text it was given, not parsed to a boolean.
     */
    private String processInstanceEnded;
    private String processInstanceSuspended;

    public WorkflowItemViewObject(long codigo, String nome, String status, String processInstanceEnded, String processInstanceSuspended) {
        this.codigo = codigo;
        this.nome = nome;
        this.status = status;
        this.processInstanceEnded = processInstanceEnded;
        this.processInstanceSuspended = processInstanceSuspended;
    }

    public String getNome() {
        return nome;
    }

    public String getStatus() {
        return status;
    }

    public String getProcessInstanceEnded() {
        return processInstanceEnded;
    }

    public String getProcessInstanceSuspended() {
        return processInstanceSuspended;
    }
}
