/*
 * Holds the options for a selection: a label, the field whose value is returned, a spatial
 * validation setting with its tolerance, and a maximum record count. The two numeric options are
 * Integer rather than int, so either may be null when not supplied.
 */
package br.evvotec.gisagri.models.GISagriLink;

public class ConfigSelect {

    private String label;

    private String return_field;

    private String spatial_validation;

    /**
     * Boxed so it can be null; unboxing a null value into an int throws NullPointerException.
     */
    private Integer spatial_validation_tolerance;

    /**
     * Upper bound on returned records; it may be null for the same reason as the tolerance.
     */
    private Integer max_records;

    public ConfigSelect(String label, String return_field, String spatial_validation, Integer spatial_validation_tolerance
            , Integer max_records) {
        this.label = label;
        this.return_field = return_field;
        this.spatial_validation = spatial_validation;
        this.spatial_validation_tolerance = spatial_validation_tolerance;
        this.max_records = max_records;
    }

    public String getReturn_field() {
        return return_field;
    }

    public void setReturn_field(String return_field) {
        this.return_field = return_field;
    }

    public String getSpatial_validation() {
        return spatial_validation;
    }

    public void setSpatial_validation(String spatial_validation) {
        this.spatial_validation = spatial_validation;
    }

    public Integer getSpatial_validation_tolerance() {
        return spatial_validation_tolerance;
    }

    public void setSpatial_validation_tolerance(Integer spatial_validation_tolerance) {
        this.spatial_validation_tolerance = spatial_validation_tolerance;
    }

    public Integer getMax_records() {
        return max_records;
    }

    public void setMax_records(Integer max_records) {
        this.max_records = max_records;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
