/*
 * Mutable pair of a process key and a filter text.
 */
package br.evvotec.gisagri.models.Workflow;

/**
 * A process key that a workflow map serves, with its optional filter.
 */
public class WorkflowProcesso {
    private String processKey;
    /**
     * Null until set.
     */
    private String filter;

    public String getProcessKey() {
        return processKey;
    }

    public void setProcessKey(String processKey) {
        this.processKey = processKey;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
