/*
 * Task status record that Gson fills from the StatusWorkflow response through the JSON names Id,
 * TaskName and Status; updateItemWorkflow copies it onto the matching locally stored workflow
 * item.
 */
package br.evvotec.gisagri.utils.EvvotecHub;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;

import com.google.gson.annotations.SerializedName;

public class WorkflowInstanceTask {

    public static final String WORKFLOW_ITEM_STATUS_ENDED = "ENDED";
    public static final String WORKFLOW_ITEM_STATUS_SUSPENDED = "SUSPENDED";

    @SerializedName("Id")
    private String idProcessInstance;

    @SerializedName("TaskName")
    private String taskName;

    @SerializedName("Status")
    private Status status;

    public WorkflowInstanceTask(String idProcessInstance, String taskName, Status status) {
        this.idProcessInstance = idProcessInstance;
        this.taskName = taskName;
        this.status = status;
    }

    /**
     * Looks up the stored item by process instance id and does nothing if none exists; a null
     * status leaves the ended and suspended values unchanged, while taskName is written as the
     * item status even when null.
     */
    public void updateItemWorkflow() {
        WorkflowItemEdicao workflowItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(idProcessInstance);

        if (workflowItemEdicao == null) {
            return;
        }

        if (status != null) {
            workflowItemEdicao.setProcessInstanceEnded(status.ended);
            workflowItemEdicao.setProcessInstanceSuspended(status.suspended);
        }

        workflowItemEdicao.setStatus(taskName);

        Database.TABLE_WORKFLOW_ITEM_EDICAO.updateWorkflowItemEdicao(workflowItemEdicao);
    }

    public class Status {
        @SerializedName("Ended")
        public String ended;

        @SerializedName("Suspended")
        public String suspended;
    }
}
