/*
 * Content side of a column, marked by isLabel returning false.
 */
package br.evvotec.gisagri.models.WorkflowMapTask;

public class WorkflowMapTaskConteudo extends WorkflowMapTaskColunaItem {

    @Override
    boolean isLabel() {
        return false;
    }
}
