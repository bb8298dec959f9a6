/*
 * Lists three geometry kinds with lowercase strings under the shared key "geometry_type".
 * WorkflowGeometria parses POLYGON as rings.
 */
package br.evvotec.gisagri.models.Workflow;

public enum WorkflowGeometryType {
    POINT("point"),
    LINE("line"),
    POLYGON("polygon");

    private String propertyValue;

    WorkflowGeometryType(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public static String getPropertyName() {
        return "geometry_type";
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
