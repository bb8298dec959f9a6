/*
 * Holds an option's id and display value, and orders options by that value.
 */
package br.evvotec.gisagri.models.Workflow;

/**
 * One option of a select question. The spinner shows toString, which is the value. Options sort
 * by value, ignoring case, with a null value first.
 */
public class WorkflowFormDataSelect implements Comparable<WorkflowFormDataSelect> {
    private String id;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int compareTo(WorkflowFormDataSelect other) {
        if (value == null || other.value == null) {
            // When either value is null: both null compare as 0, a null here against a value there
            // gives -1, and the reverse gives 1.
            return value == null ? (other.value == null ? 0 : -1) : 1;
        }
        // Case is ignored, so "apple" sorts before "Banana". Plain compareTo would put the
        // uppercase B first.
        return value.compareToIgnoreCase(other.value);
    }

    @Override
    public String toString() {
        // Returns null when value is unset.
        return value;
    }
}
