/*
 * Label side of a column, marked by isLabel returning true.
 */
package br.evvotec.gisagri.models.WorkflowMapTask;

public class WorkflowMapTaskLabel extends WorkflowMapTaskColunaItem {
    @Override
    boolean isLabel() {
        return true;
    }
}
