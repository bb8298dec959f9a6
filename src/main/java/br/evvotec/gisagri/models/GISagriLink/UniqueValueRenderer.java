/*
 * Extends SimpleRenderer with a field name and an ordered list of UniqueValue entries; the type
 * argument goes to the superclass constructor.
 */
package br.evvotec.gisagri.models.GISagriLink;

import java.util.ArrayList;

public class UniqueValueRenderer extends SimpleRenderer {

    private String field;
    private ArrayList<UniqueValue> render_values;

    public UniqueValueRenderer(String type, String field, ArrayList<UniqueValue> render_values) {
        super(type);
        this.field = field;
        this.render_values = render_values;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public ArrayList<UniqueValue> getRender_values() {
        return render_values;
    }

    public void setRender_values(ArrayList<UniqueValue> render_values) {
        this.render_values = render_values;
    }

    /**
     * Appends to the list given at construction or through the setter, so that list must be
     * non-null and mutable.
     */
    public void addUniqueValue(UniqueValue value){
        this.render_values.add(value);
    }

    /**
     * An index past the end returns null instead of throwing, so with 2 values index 2 gives null.
     * A negative index still reaches ArrayList.get and throws IndexOutOfBoundsException.
     */
    public UniqueValue getUniqueValue(int i){
        if (i < render_values.size()){
            return this.render_values.get(i);
        }
        return null;
    }
}
