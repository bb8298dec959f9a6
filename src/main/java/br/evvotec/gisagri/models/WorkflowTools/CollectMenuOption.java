/*
 * Immutable pair of a process definition and its thumbnail bitmap.
 */
package br.evvotec.gisagri.models.WorkflowTools;

import android.graphics.Bitmap;

import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;

/**
 * A process definition the user can start a workflow from, with its thumbnail for display.
 */
public class CollectMenuOption {

    private WorkflowProcessDefinition workflowProcessDefinition;
    /**
     * Held by reference, so the same Bitmap object is shared with the code that created it.
     */
    private Bitmap thumbnail;

    public CollectMenuOption(WorkflowProcessDefinition workflowProcessDefinition, Bitmap thumbnail) {
        this.workflowProcessDefinition = workflowProcessDefinition;
        this.thumbnail = thumbnail;
    }

    public WorkflowProcessDefinition getWorkflowProcessDefinition() {
        return workflowProcessDefinition;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
