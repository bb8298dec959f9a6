/*
 * Holds one feature attribute: its ArcGIS field, the value shown to the user and the view that
 * edits it. For coded-value domains it converts between the shown name and the stored code by
 * turning the field's JSON into Gson maps and scanning the domain's codedValues list.
 */
package br.evvotec.gisagri.utils;

import android.view.View;

import com.esri.arcgisruntime.data.Field;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;

public class AttributeItem {

    private Field field;
    private Object value;
    private View view;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Returns the code of the first entry whose name text equals the current value's text; gives
     * null when there is no coded-value domain, no entry matches, or anything throws, including
     * when the value is null.
     */
    public Object getSelectedAttributeCode() {
        Object value = null;
        try {
            Gson gson = (new GsonBuilder().create());

            Map map = gson.fromJson(getField().toJson(), Map.class);

            if (map.containsKey("domain")) {
                Map domain = (Map) map.get("domain");
                if (domain.containsKey("type") && domain.get("type").toString().equals("codedValue")) {

                    List list = (List) domain.get("codedValues");

                    for (Object object : list) {
                        Map mapItem = (Map) object;
                        Object nameObject = mapItem.get("name");
                        if (nameObject.toString().equals(this.value.toString())) {
                            value = mapItem.get("code");
                            break;
                        }
                    }

                    // Códigos numéricos lidos do JSON vêm como Double e são convertidos para Short
                    if (value instanceof Double) {
                        // For example, a code read as 3.0 becomes the short 3; any fractional part
                        // is dropped.
                        Short shortValue = ((Double) value).shortValue();
                        value = shortValue;
                    }
                }
            }
            return value;
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * True only when the field JSON has a domain whose type is codedValue; a parse error counts as
     * false.
     */
    public boolean isCodedValue() {
        try {
            Gson gson = (new GsonBuilder().create());

            Map map = gson.fromJson(getField().toJson(), Map.class);

            if (map.containsKey("domain")) {
                Map domain = (Map) map.get("domain");
                if (domain.containsKey("type") && domain.get("type").toString().equals("codedValue")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The reverse of getSelectedAttributeCode: it strips ".0" from each code's text, so 3.0
     * becomes "3" and matches a selectedAttCode of 3 or "3", then returns that entry's name; gives
     * null if this item's value is null, nothing matches, or anything throws.
     */
    public Object getSelectedAttributeValue(Object selectedAttCode) {
        try {
            //Converte para MAP
            Gson gson = (new GsonBuilder().create());
            Map map = gson.fromJson(getField().toJson(), Map.class);

            //Verifica se property domain e o valor existe
            if (map.containsKey("domain") && this.value != null) {
                Map domain = (Map) map.get("domain");
                //Verifica se dominio importado é do tipo CODED VALUE
                if (domain.containsKey("type") && domain.get("type").toString().equals("codedValue")) {
                    List<Map> list = (List<Map>) domain.get("codedValues");

                    for (Object object : list) {
                        Map mapItem = (Map) object;
                        Object code = mapItem.get("code");

                        String codeStr = code.toString().replace(".0", "");
                        if (codeStr.equals(selectedAttCode.toString())) {
                            return mapItem.get("name");
                        }
                    }
                }
            }

        } catch (Exception e) {
        }

        return null;
    }
}
