/*
 * Immutable holder for a process definition's id, key, name, description and version, together
 * with its workflow maps.
 */
package br.evvotec.gisagri.models.Workflow;

import java.util.List;

/**
 * A process definition of the workflow database, with the workflow maps of all its process-map
 * links. The same key may exist in several versions.
 */
public class WorkflowProcessDefinition {
    private String id;
    private String key;
    private String description;
    private String name;
    /**
     * A boxed Long filled from the constructor's primitive long, so getVersion never returns null
     * for an object built here.
     */
    private Long version;
    /**
     * Kept by reference as passed in.
     */
    private List<WorkflowMapa> workflowMapas;

    public WorkflowProcessDefinition(String id, String key, String description, String name, long version, List<WorkflowMapa> workflowMapas) {
        this.id = id;
        this.key = key;
        this.description = description;
        this.name = name;
        this.version = version;
        this.workflowMapas = workflowMapas;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Long getVersion() {
        return version;
    }
}
