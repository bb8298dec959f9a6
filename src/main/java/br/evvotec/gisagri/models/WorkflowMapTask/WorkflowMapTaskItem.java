/*
 * The table reference is fixed at construction, while the workflow edit object can be replaced
 * later through a setter that returns the same item.
 */
package br.evvotec.gisagri.models.WorkflowMapTask;

import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;

/**
 * WorkflowMapTaskItem armazena WorkflowEdicao e WorkFlowMapTaskTable.
 */
public class WorkflowMapTaskItem {
    private final WorkFlowMapTaskTable workFlowMapTaskTable;
    private WorkflowEdicao workflowEdicao;

    public WorkflowMapTaskItem(WorkFlowMapTaskTable workFlowMapTaskTable, WorkflowEdicao workflowEdicao) {
        this.workFlowMapTaskTable = workFlowMapTaskTable;
        this.workflowEdicao = workflowEdicao;
    }

    public WorkFlowMapTaskTable getWorkFlowMapTaskTable() {
        return workFlowMapTaskTable;
    }

    public WorkflowEdicao getWorkflowEdicao() {
        return workflowEdicao;
    }

    /**
     * Returns this so the call can be chained, e.g. new WorkflowMapTaskItem(t,
     * e).setWorkflowEdicao(e2) yields the item now holding e2.
     */
    public WorkflowMapTaskItem setWorkflowEdicao(WorkflowEdicao workflowEdicao) {
        this.workflowEdicao = workflowEdicao;
        return this;
    }

}
