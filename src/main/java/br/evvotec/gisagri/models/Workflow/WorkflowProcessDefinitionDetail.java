/*
 * Immutable name-value row tied to a process definition id; only the name and the value can be
 * read back.
 */
package br.evvotec.gisagri.models.Workflow;

/**
 * One property (name and value) of a process definition, e.g. its geometry type or operation.
 */
public class WorkflowProcessDefinitionDetail {
    private long id;
    private String idProcessDefinition;
    private String propertyName;
    private String propertyValue;

    public WorkflowProcessDefinitionDetail(long id, String idProcessDefinition, String propertyName, String propertyValue) {
        this.id = id;
        this.idProcessDefinition = idProcessDefinition;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * The value is text, so callers parse it if they need a number or a flag.
     */
    public String getPropertyValue() {
        return propertyValue;
    }
}
