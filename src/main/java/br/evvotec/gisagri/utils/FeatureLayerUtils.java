package br.evvotec.gisagri.utils;

import com.esri.arcgisruntime.data.FeatureType;
import com.esri.arcgisruntime.data.Field;
import com.esri.arcgisruntime.mapping.view.Graphic;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FeatureLayerUtils {

    /**
     * Object id, geometry, binary, raster, GUID and XML fields are left out even when marked
     * editable, because they cannot be entered as text.
     */
    public static boolean isFieldValidForEditing(Field field) {
        Field.Type fieldType = field.getFieldType();
        return field.isEditable() &&
                fieldType != Field.Type.OID &&
                fieldType != Field.Type.GEOMETRY &&
                fieldType != Field.Type.BLOB &&
                fieldType != Field.Type.RASTER &&
                fieldType != Field.Type.GUID &&
                fieldType != Field.Type.XML;
    }

    /**
     * Seta um atributo de uma feição verificando se é válido
     * @param changes    mapa ao qual o atributo será adicionado
     * @param feature   feição possuidora do atributo
     * @param field campo do atributo
     * @param value texto do atributo retirado do campo
     * @param dateFormat formato usado para interpretar campos de data
     * @return true se o atributo é diferente do que está na feição, ou é um atributo novo
     */
    public static boolean setAttribute(Map<String, Object> changes, Graphic feature, Field field, String value, DateFormat dateFormat) {
        // value must not be null. Each branch compares against the feature's current attribute and
        // writes to changes only on a difference; field types that determineFieldType does not map
        // fall through to false.
        if (FieldType.determineFieldType(field) == FieldType.STRING) {
            //verifica se o valor do campo é equivalente ao valor anterior.
            if (!value.equals(feature.getAttributes().get(field.getName()))) {
                //apenas punha o valor se ele tenha mudado da versão anterior.
                changes.put(field.getName(), value);
                return true;
            }
        }
        else if (FieldType.determineFieldType(field) == FieldType.NUMBER) {
            //em caso de EditText vazio o valor de int é ZERO, apenas atualiza e coloca um zero.
            if (value.equals("")) {
                // Only an Integer zero counts as unchanged; a zero held as another numeric type
                // counts as a change.
                if (!Integer.valueOf(0).equals(feature.getAttributes().get(field.getName()))) {
                    changes.put(field.getName(), 0);
                    return true;
                }
                return false;
            }
            //tenta transformar o valor do campo para int
            int fieldValue = Integer.parseInt(value);
            //pega o atributo correspondente na feature (convertendo o valor em String pra int);
            Integer featureAttribute = null;
            if (feature.getAttributes().get(field.getName()) != null)
                featureAttribute = Integer.parseInt(feature.getAttributes().get(field.getName()).toString());
            // verifica se o valor do campo e o mesmo ve valor na ultima edicao
            if (featureAttribute == null || fieldValue != featureAttribute) {
                //apenas punha o valor se ele tenha mudado da versão anterior.
                changes.put(field.getName(), fieldValue );
                return true;
            }
        }
        else if (FieldType.determineFieldType(field) == FieldType.DECIMAL) {
            //em caso de EditText vazio o valor de double é ZERO, apenas atualiza e coloca um zero.
            if (value.equals("") && feature.getAttributes().get(field.getName()) != Double.valueOf(0.00)) {
                changes.put(field.getName(), 0.00);
                return true;
            }
            //tenta transformar o valor do campo pra double
            double fieldValue = Double.parseDouble(value);
            //pega o atributo correspondente na feature (convertendo o valor em String pra double);
            Double featureAttribute = null;
            if (feature.getAttributes().get(field.getName()) != null)
                featureAttribute = Double.parseDouble(feature.getAttributes().get(field.getName()).toString());
            // verifica se o valor do campo e o mesmo ve valor na ultima edicao
            if (featureAttribute == null || fieldValue != featureAttribute) {
                //apenas punha o valor se ele tenha mudado da versão anterior.
                changes.put(field.getName(), fieldValue );
                return true;
            }
        }
        else if (FieldType.determineFieldType(field) == FieldType.DATE) {
                //instancia um calendário que sera utilizado pra tentar transformar o texto do campo em data, e entao o pegar o milissegundo (epch).
                Calendar calendar = Calendar.getInstance();
                try {
                    // The text is parsed with the caller's format and kept as epoch milliseconds.
                    // A parse failure leaves changes untouched and returns false.
                    calendar.setTime(dateFormat.parse(value));
                    //gera o milisegundo colocado no calendario.
                    long fieldValue = calendar.getTimeInMillis();
                    Long featureAttribute = null;
                    if (feature.getAttributes().get(field.getName()) != null)
                        featureAttribute = Long.parseLong(feature.getAttributes().get(field.getName()).toString());
                    if (featureAttribute == null || fieldValue != featureAttribute) {
                        //apenas punha o valor se ele tenha mudado da versão anterior.
                        changes.put(field.getName(), fieldValue);
                        return true;
                    }
                }
                catch (ParseException ignored) {

                }
            }

        return false;
    }

    /**
     * Returns the id, as text, of the first type with that exact name, or null when none matches.
     */
    public static String returnTypeIdFromTypeName(FeatureType[] featureTypes, String name) {
        for (FeatureType type:featureTypes) {
            if (type.getName().equals(name))
                return type.getId().toString();
        }

        return null;
    }

    /**
     * Indexes of the fields that pass isFieldValidForEditing, in their original order; if only
     * fields 1 and 3 qualify the result is {1, 3}.
     */
    public static int[] createArrayOfFieldIndexes(Field[] fields) {
        ArrayList<Integer> listFields = new ArrayList<>();
        int size = 0;
        for (int i = 0; i < fields.length; i++) {
            if (isFieldValidForEditing(fields[i])) {
                listFields.add(i);
                size++;
            }
        }
        int[] arrayFields = new int[size];
        int i = 0;
        while (i<listFields.size()) {
            arrayFields[i] = listFields.get(i);
            i++;
        }
        return arrayFields;
    }

    public static String[] createTypeNameArray(FeatureType[] types) {
        // Names keep the order of types, so a position in this array maps back to the same
        // position in types.
        String[] typeNames = new String[types.length];
        int i = 0;
        for (FeatureType type:types) {
            typeNames[i] = type.getName();
            i++;
        }
        return typeNames;
    }

    public static HashMap<String, FeatureType> createTypeMapByValue(FeatureType[] types) {
        // Keyed by id text; when two types share an id, the later one wins.
        HashMap<String, FeatureType> map = new HashMap<>();
        for (FeatureType type: types) {
                map.put(type.getId().toString(),type);
        }
        return map;
    }

    /**
     *Enumerador auxiliar para determinação do tipo de campo no aplicativo.
     */
    public enum FieldType {
        NUMBER,
        STRING,
        DECIMAL,
        DATE,
        ;

        /**
         * SHORT and INTEGER both map to NUMBER; any other type gives null.
         */
        public static FieldType determineFieldType(Field field) {
            FieldType fieldType;
            if (field.getFieldType() == Field.Type.TEXT)
                fieldType = STRING;
            else if (field.getFieldType() == Field.Type.SHORT || field.getFieldType() == Field.Type.INTEGER)
                fieldType = NUMBER;
            else if (field.getFieldType() == Field.Type.DOUBLE)
                fieldType = DECIMAL;
            else if (field.getFieldType() == Field.Type.DATE)
                fieldType = DATE;
            else
                return null;

            return fieldType;
        }
    }
}
