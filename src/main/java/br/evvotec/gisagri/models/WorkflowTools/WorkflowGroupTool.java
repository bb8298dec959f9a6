/*
 * Holds a group's id, its name and a growing list of its tools.
 */
package br.evvotec.gisagri.models.WorkflowTools;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of workflow tools. Tools are shown in the order they are added.
 */
public class WorkflowGroupTool {

    private String id;
    private String name;
    /**
     * Starts empty and is never null. getTools returns this same list, so adding to what it
     * returns changes the group.
     */
    private List<WorkflowTool> tools = new ArrayList<>();

    public WorkflowGroupTool(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<WorkflowTool> getTools() {
        return tools;
    }

    public void addTool(WorkflowTool tool) {
        tools.add(tool);
    }
}
