/*
 * Names geometry operations, each constant paired with a lowercase string. The static
 * getPropertyName gives the key "geometry_operation" to use alongside any constant's value.
 */
package br.evvotec.gisagri.models.Workflow;

public enum WorkflowGeometryOperation {
    INSERT("insert"),
    UPDATE("update"),
    SELECT("select"),
    UPDATE_INSERT("update_insert"),
    AREA_SELECT("area_select"),
    SELECT_NEW_AFFECTED_AREA("select_new_affected_area");

    private String propertyValue;

    WorkflowGeometryOperation(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public static String getPropertyName() {
        return "geometry_operation";
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
