package br.evvotec.gisagri.models;

/**
 * One attribute row of an identify result: the field's alias and its value as text.
 */
public class IdentifyAttributeValue {

    private String attribute;
    private String value;

    public IdentifyAttributeValue(String attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getValue() {
        return value;
    }
}
