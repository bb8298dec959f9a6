/*
 * Enumerates the workflow tools; each constant stores the int given to its constructor, which
 * getName returns unchanged and which is a string resource id for every constant except NONE and
 * SEARCH.
 */
package br.evvotec.gisagri.models.WorkflowTools;

import br.evvotec.gisagri.R;

public enum ToolEnum {
    /**
     * NONE and SEARCH carry the plain numbers 0 and 1, not R.string ids.
     */
    NONE(0),
    SEARCH(1),
    SELECT_BY_DRAWING(R.string.workflow_tool_select_by_drawing),
    INTERSECT(R.string.workflow_tool_intersect),
    EDIT_VERTEX(R.string.workflow_tool_vtx_edit),
    AUTO_COLLECT(R.string.workflow_tool_auto_collect),
    COPY_GEOMETRY(R.string.workflow_tool_copy_geometry),
    MERGE(R.string.workflow_tool_merge),
    SPLIT(R.string.workflow_tool_split),
    EDIT_ATTRIBUTES(R.string.workflow_tool_edit_attrb),
    COPY_ATTRIBUTES(R.string.workflow_tool_copy_attributes),
    REGROUP(R.string.workflow_tool_regroup),
    HISTORY(R.string.workflow_tool_history),
    NEW_GEOMETRY(R.string.workflow_tool_new_geometry),
    NEW_ITEM(R.string.workflow_tool_new_item),
    SELECT_ITEM(R.string.workflow_tool_select_item),
    /**
     * These two constants share one string resource, so getName alone cannot tell them apart.
     */
    SELECT_MERGED_ITEM_TO_GET_PROPERTIES(R.string.workflow_tool_select_item_to_get_properties),
    SELECT_COPIED_ITEM_TO_GET_PROPERTIES(R.string.workflow_tool_select_item_to_get_properties),
    SPLIT_AUTO_COLLECT(R.string.workflow_tool_split_auto_collect),
    SELECT_BY_DRAWING_AUTO_COLLECT(R.string.workflow_tool_select_by_drawing_auto_collect),
    INTERSECT_AUTO_COLLECT(R.string.workflow_tool_intersect_auto_collect);

    /**
     * An int, not text: the resource id or plain number passed to the constructor.
     */
    private int name;

    ToolEnum(int name) {
        this.name = name;
    }

    public int getName() {
        return name;
    }
}
