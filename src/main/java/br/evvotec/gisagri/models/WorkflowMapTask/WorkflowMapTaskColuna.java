/*
 * Pairs one content item with one label item in a single column.
 */
package br.evvotec.gisagri.models.WorkflowMapTask;

public class WorkflowMapTaskColuna {
    public WorkflowMapTaskConteudo conteudo;
    public WorkflowMapTaskLabel label;
}
