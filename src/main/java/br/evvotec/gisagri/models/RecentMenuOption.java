package br.evvotec.gisagri.models;

import android.graphics.Bitmap;

import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;

/**
 * Holds a recent workflow option and its thumbnail for display.
 */
public class RecentMenuOption {

    private WorkflowEdicao option;
    private WorkflowProcessDefinition processDefinition;
    private Bitmap thumbnail;

    public RecentMenuOption(){

    }

    /**
     * Leaves processDefinition null; use the three-argument constructor or setProcessDefinition
     * when one is needed.
     */
    public RecentMenuOption(WorkflowEdicao option, Bitmap thumbnail) {
        this.thumbnail = thumbnail;
        this.option = option;
    }
    /**
     * Sets all three fields; any of them may still be replaced later through the setters.
     */
    public RecentMenuOption(WorkflowEdicao option, WorkflowProcessDefinition processDefinition, Bitmap thumbnail) {
        this.thumbnail = thumbnail;
        this.option = option;
        this.processDefinition = processDefinition;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public WorkflowEdicao getOption() {
        return option;
    }

    public void setOption(WorkflowEdicao option) {
        this.option = option;
    }

    public WorkflowProcessDefinition getProcessDefinition() {
        return processDefinition;
    }

    public void setProcessDefinition(WorkflowProcessDefinition processDefinition) {
        this.processDefinition = processDefinition;
    }
}
