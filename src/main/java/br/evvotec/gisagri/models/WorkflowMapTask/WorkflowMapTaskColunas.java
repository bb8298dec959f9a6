/*
 * One table row, held as a list of columns.
 */
package br.evvotec.gisagri.models.WorkflowMapTask;

import java.util.List;

public class WorkflowMapTaskColunas {
    public List<WorkflowMapTaskColuna> colunas;
}
