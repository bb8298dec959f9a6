/*
 * Table of rows of columns, tagged with a workflow identification string.
 */
package br.evvotec.gisagri.models.WorkflowMapTask;

import java.util.List;

public class WorkFlowMapTaskTable {
    public List<WorkflowMapTaskColunas> linhas;
    public String workFlowIdentification = "";
}
