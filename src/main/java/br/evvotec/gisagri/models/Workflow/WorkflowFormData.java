/*
 * Models one field of a dynamic workflow form: its key, type, label, property map, select options,
 * subform children and one answer per form instance, held in listaResposta at index
 * formInstanceID. setResposta and getValueResposta convert date answers so that the list keeps
 * pt-BR patterns while callers see the device language's patterns for en or zh. setResposta and
 * setValueResposta fire the RespostaChangeListener after they write an answer; initResposta,
 * clearResposta and the addResposta overloads write without notifying. The private date-pattern
 * helpers choose patterns from the display setting, or, when display names neither date nor time,
 * from the shape of the string itself. clone copies subform children recursively but shares the
 * answer objects.
 */
package br.evvotec.gisagri.models.Workflow;

import br.evvotec.gisagri.fragments.DynamicFormFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class WorkflowFormData implements  Cloneable {

    /**
     * Keys looked up in the properties map; the FIELD_ constants are compared against field or
     * type values instead.
     */
    public static final String PROPERTY_NAME_GEOMETRY_VALUE = "geometry_value";
    public static final String PROPERTY_NAME_USE_GEOMETRY_VALUE = "use_geometry_value";
    public static final String PROPERTY_NAME_NAME = "name";
    public static final String PROPERTY_NAME_SELECTION_FIELD = "selectionField";
    public static final String PROPERTY_DEFAULT_MOBILE_VALUE = "default_mobile_value";
    public static final String PROPERTY_MOBILE_VALUE = "mobile_value";
    public static final String PROPERTY_HIDDEN = "hidden";
    public static final String PROPERTY_PARENT_SELECT = "parent_select";
    public static final String PROPERTY_AUTOSELECT = "autoSelect";
    public static final String FIELD_FLAG_ENTIRE_LAND_USE_SELECTED = "flag_entire_land_use_selected";
    public static final String FIELD_ID = "GEOMETRY_ID";
    public static final String FIELD_PROJECT = "CD_PROJETO";
    public static final String FIELD_MAP = "map";
    public static final String PROPERTY_TYPE_REQUIRED = "required";
    public static final String PROPERTY_TYPE_SUBFORM = "subform";
    public static final String FIELD_GEOMETRY_SIZE = "geometry_length";
    public static final String FIELD_PERCENT_GEOMETRY_SIZE = "percent_geometry_size";
    public static final String FIELD_GEO_ABREV = "UNIT_MEASURE_ABREV";
    public static final String FIELD_FLAG_SPATIAL_UPDATE = "flag_spatial_update";

    /**
     * Only stored and returned here; clone shares the same fragment reference with the copy.
     */
    private DynamicFormFragment context;
    private int id;
    private String processDefinitionKey;
    private String taskKey;
    private String field;
    private String type;
    private String label;
    /**
     * Kept separately from the map, so nothing here keeps it equal to properties.size().
     */
    private int propertyCount;
    /**
     * May be null; hasPropety, getPropertyValue and isAlwaysInvisible allow for that, but the
     * subform and geometry checks call containsKey directly.
     */
    private HashMap<String, String> properties;
    private List<WorkflowFormDataSelect> select;
    /**
     * One entry per form instance, index equal to formInstanceID; it may be null until the first
     * addResposta or setResposta.
     */
    private ArrayList<WorkflowResposta> listaResposta;
    private RespostaChangeListener onRespostaChangeListener;
    private boolean isSelectAndHasChildren;
    private String idDataSource;
    /**
     * Starts empty rather than null; getSubform returns this live list, so callers add children
     * through it.
     */
    private ArrayList<WorkflowFormData> subform = new ArrayList<>();
    /**
     * Starts true; isValid treats a hidden field as valid whatever its error text.
     */
    private boolean visible = true;
    private boolean previousVisibility;
    private boolean readOnly = false;
    private boolean required = false;


    /**
     * Only stored here; nothing in this class checks it before firing the listener.
     */
    private boolean onChangeEventEnabled;

    /**
     * display drives the date-pattern choice: "date" and "time" fix the pattern, while "" or any
     * other value lets the string's shape decide.
     */
    private String mask = "";
    private String display = "";

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public static final String TYPE_SUBFORM = "subform";
    public static final String TYPE_DATE = "date";
    public static final String DISPLAYDATE_DATE = "date";
    public static final String DISPLAYDATE_DATETIME = "datetime";
    public static final String DISPLAYDATE_TIME = "time";
    /**
     * pt-BR patterns are the storage format; the en and zh sets are what the user sees on devices
     * in those languages.
     */
    static String DISPLAYDATE_FORMAT_PT_DATE = "dd/MM/yyyy";
    static String DISPLAYDATE_FORMAT_PT_TIME = "HH:mm";
    static String DISPLAYDATE_FORMAT_PT_DEFAULT = "dd/MM/yyyy HH:mm";
    static String DISPLAYDATE_FORMAT_EN_DATE = "M/dd/yy";
    static String DISPLAYDATE_FORMAT_EN_TIME = "HH:mm";
    static String DISPLAYDATE_FORMAT_EN_DEFAULT = "M/dd/yy HH:mm";
    static String DISPLAYDATE_FORMAT_ZH_DATE = "yy/MM/dd";
    static String DISPLAYDATE_FORMAT_ZH_TIME = "HH:mm";
    static String DISPLAYDATE_FORMAT_ZH_DEFAULT = "yy/MM/dd HH:mm";

    public void setContext(DynamicFormFragment context) {
        this.context = context;
    }

    public DynamicFormFragment getContext() {
        return context;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProcessDefinitionKey() {
        return processDefinitionKey;
    }

    public void setProcessDefinitionKey(String processDefinitionKey) {
        this.processDefinitionKey = processDefinitionKey;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPropertyCount() {
        return propertyCount;
    }

    public void setPropertyCount(int propertyCount) {
        this.propertyCount = propertyCount;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Returns false for a null or empty map, so callers need no null check of their own.
     */
    public boolean hasPropety(String property_name) {
        if (null == this.properties || this.properties.size() == 0) {
            return false;
        }
        return this.properties.containsKey(property_name);
    }

    public List<WorkflowFormDataSelect> getSelect() {
        return select;
    }

    public void setSelect(List<WorkflowFormDataSelect> select) {
        this.select = select;
    }

    public ArrayList<WorkflowResposta> getListaResposta() {
        return listaResposta;
    }

    public void setListaResposta(ArrayList<WorkflowResposta> listaResposta) {
        this.listaResposta = listaResposta;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    /**
     * Seeds an empty answer when the list exists but is empty, which also fires the listener.
     * After that, an index inside the list returns that instance's answer, converted from pt-BR
     * for date fields, and any other index returns null. Example: with 2 answers, index 1 gives
     * the second answer and index 2 gives null.
     */
    public String getValueResposta(int formInstanceID) {
        if (null != listaResposta && listaResposta.size() == 0) {
            setResposta("", 0);
        }
        if (getListaResposta().size() > formInstanceID) {
            String value = getListaResposta().get(formInstanceID).getResposta();
            if (isDateForm()) {
                return formatDateFromPt(value);
            }
            return value;
        } else {
            return null;
        }
    }

    public void setResposta(String resposta, int formInstanceID) {

        WorkflowResposta workflowResposta;

        // For non-empty date input, nothing is written or notified when the new value equals the
        // current answer either as displayed or as stored in pt-BR. Reading the displayed value
        // may first seed index 0 through getValueResposta.
        if(isDateForm() && !resposta.equals("")) {
            String resp = listaResposta != null ? getValueResposta(formInstanceID) : null;
            if (resposta.equals(resp)) {
                return;
            }
            if (resp != null && resposta.equals(listaResposta.get(formInstanceID).getResposta())) {
                return;
            }
            resposta = formatDateToPt(resposta);
        }
        // A null list is created holding this value; for index 0 the next branch then overwrites
        // that same new entry.
        if (listaResposta == null) {
            addResposta(resposta);
        }
        // An index past the end appends a single entry at the next free slot, not at
        // formInstanceID itself. For example, with size 1 and index 3 the new answer lands at
        // index 1.
        if (formInstanceID < listaResposta.size()) {
            workflowResposta = listaResposta.get(formInstanceID);
            workflowResposta.setResposta(resposta);
        } else {
            workflowResposta = new WorkflowResposta();
            workflowResposta.setResposta(resposta);
            workflowResposta.setIdQuestao(getField());
            this.addResposta(workflowResposta);
        }
        // Fires on every call that reaches here, even when a non-date value did not change.
        if (onRespostaChangeListener != null) {
            onRespostaChangeListener.onRespostaChange();
        }
    }

    /**
     * Blanks the entry instead of removing it, so the other instances keep their indexes. Indexes
     * out of range and a null list are ignored, and no listener is called.
     */
    public void clearResposta(int formInstanceID) {
        try {
            if (listaResposta == null) {
                return;
            }
            if (formInstanceID < listaResposta.size()) {
                WorkflowResposta workflowResposta = listaResposta.get(formInstanceID);
                workflowResposta.setResposta("");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Applies no date conversion and never grows the list; the listener fires only if an existing
     * entry was updated.
     */
    public void setValueResposta(String novaResposta, int formInstanceID) {

        boolean terminou = initResposta(novaResposta, formInstanceID);
        if (terminou) {
            if(onRespostaChangeListener != null) {
                onRespostaChangeListener.onRespostaChange();
            }
        }
    }

    /**
     * Writes in place without notifying; returns false and leaves the list unchanged when the
     * index is out of range. It needs listaResposta to be non-null.
     */
    public boolean initResposta(String novaResposta, int formInstanceID){
        if(formInstanceID < listaResposta.size()){
            WorkflowResposta resposta = listaResposta.get(formInstanceID);
            resposta.setResposta(novaResposta);
            return true;
        }
        return false;
    }

    public void addResposta(WorkflowResposta resposta) {
        if (listaResposta == null) {
            listaResposta = new ArrayList<>();
        }
        listaResposta.add(resposta);
    }

    /**
     * Tags the new answer with this field's key as its question id. The value is stored as given,
     * with no date conversion and no listener call.
     */
    public void addResposta(String resposta) {
        WorkflowResposta workflowResposta = new WorkflowResposta();
        workflowResposta.setResposta(resposta);
        workflowResposta.setIdQuestao(getField());
        if (listaResposta == null) {
            listaResposta = new ArrayList<>();
        }
        listaResposta.add(workflowResposta);
    }

    /**
     * Creates a LinkedList lazily on first use; setSelect can still install any List
     * implementation.
     */
    public void addSelect(WorkflowFormDataSelect select) {
        if (this.select == null) {
            this.select = new LinkedList<>();
        }
        this.select.add(select);
    }

    /**
     * Gives null both when the map is null and when the key is absent.
     */
    public String getPropertyValue(String propertyName) {
        if (properties == null) {
            return null;
        }
        return properties.get(propertyName);
    }

    public String getIdDataSource() {
        return idDataSource;
    }

    public void setIdDataSource(String idDataSource) {
        this.idDataSource = idDataSource;
    }

    public RespostaChangeListener getRespostaChangeListener() {
        return onRespostaChangeListener;
    }

    public void setRespostaChangeListener(RespostaChangeListener onRespostaChangeListener) {
        this.onRespostaChangeListener = onRespostaChangeListener;
    }

    public boolean isSelectAndHasChildren() {
        return isSelectAndHasChildren;
    }

    public void setSelectAndHasChildren(boolean isSelectAndHasChildren) {
        this.isSelectAndHasChildren = isSelectAndHasChildren;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isPreviousVisibility() {
        return previousVisibility;
    }

    public WorkflowFormData setPreviousVisibility(boolean previousVisibility) {
        this.previousVisibility = previousVisibility;
        return this;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Example: error "x" with visible false is valid; error "x" with visible true is not. The
     * error text comes only from setError.
     */
    public boolean isValid() {
        return (error.equals("") || !visible);
    }

    private String error = "";

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    /**
     * Checks the argument, not this instance's field, and accepts two spellings, ignoring case.
     */
    public boolean isGeometrySize(String field) {
        return field.equalsIgnoreCase(FIELD_GEOMETRY_SIZE) || field.equalsIgnoreCase("geometry_size");
    }


    public List<WorkflowFormData> getSubform() {
        return subform;
    }

    /**
     * True as soon as any child has either geometry property key; an empty subform gives false.
     */
    public boolean subFormHasGeometry() {
        for(WorkflowFormData form : subform) {
            if(form.getProperties().containsKey(WorkflowFormData.PROPERTY_NAME_USE_GEOMETRY_VALUE)
            || form.getProperties().containsKey(WorkflowFormData.PROPERTY_NAME_GEOMETRY_VALUE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Widens the subform check to this field itself, and also counts map-type fields and the
     * percent-geometry-size field.
     */
    public boolean hasPropGeometryValueOrIsMap() {
        return getProperties().containsKey(WorkflowFormData.PROPERTY_NAME_USE_GEOMETRY_VALUE)
                || getProperties().containsKey(WorkflowFormData.PROPERTY_NAME_GEOMETRY_VALUE)
                || getType().equalsIgnoreCase(WorkflowFormData.FIELD_MAP)
                || getField().equalsIgnoreCase(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE);
    }


    /**
     * A child is marked by the presence of the subform key, whatever its value; a parent is marked
     * by its type instead.
     */
    public boolean isSubformChild() {
        if(getProperties().containsKey(WorkflowFormData.PROPERTY_TYPE_SUBFORM)) {
            return true;
        }
        return false;
    }

    public boolean isSubformParent() {
        if(type.equalsIgnoreCase(WorkflowFormData.TYPE_SUBFORM)) {
            return true;
        }
        return false;
    }

    public boolean isDateForm() {
        if(type.equalsIgnoreCase(WorkflowFormData.TYPE_DATE)) {
            return true;
        }
        return false;
    }
    /**
     * With display "date" or "time" the pattern is fixed. Otherwise a string with both "/" and ":"
     * gets the date-time pattern, one without ":" gets the date pattern, and any other string (it
     * has ":" but no "/") gets the time pattern. Example: "21/05/03" with display "" has no colon,
     * so it maps to yy/MM/dd.
     */
    private String getZhDateFormat(String date) {
        String dateFormat = DISPLAYDATE_FORMAT_ZH_DEFAULT;
        switch (display) {
            case DISPLAYDATE_DATE: {
                dateFormat = DISPLAYDATE_FORMAT_ZH_DATE;
                break;
            }
            case DISPLAYDATE_TIME:
                dateFormat = DISPLAYDATE_FORMAT_ZH_TIME;
                break;
            default:
                if(date.contains("/") && date.contains(":")){
                    dateFormat = DISPLAYDATE_FORMAT_ZH_DEFAULT;
                } else if(!date.contains(":")){
                    dateFormat = DISPLAYDATE_FORMAT_ZH_DATE;
                } else if(!date.contains("/")){
                    dateFormat = DISPLAYDATE_FORMAT_ZH_TIME;
                }
        }
        return dateFormat;
    }
    /**
     * Same selection as the zh helper using the en patterns; "5/03/21 14:30" with display "" maps
     * to M/dd/yy HH:mm.
     */
    private String getEnDateFormat(String date)
    {
        String dateFormat = DISPLAYDATE_FORMAT_EN_DEFAULT;
        switch (display) {
            case DISPLAYDATE_DATE: {
                dateFormat = DISPLAYDATE_FORMAT_EN_DATE;
                break;
            }
            case DISPLAYDATE_TIME:
                dateFormat = DISPLAYDATE_FORMAT_EN_TIME;
                break;
            default:
                if(date.contains("/") && date.contains(":")){
                    dateFormat = DISPLAYDATE_FORMAT_EN_DEFAULT;
                } else if(!date.contains(":")){
                    dateFormat = DISPLAYDATE_FORMAT_EN_DATE;
                } else if(!date.contains("/")){
                    dateFormat = DISPLAYDATE_FORMAT_EN_TIME;
                }
        }
        return dateFormat;
    }
    /**
     * Same selection using the pt-BR patterns; both converters call it to build the stored side of
     * the conversion.
     */
    private String getPtDateFormat(String date)
    {
        String dateFormat = DISPLAYDATE_FORMAT_PT_DEFAULT;
        switch (display) {
            case DISPLAYDATE_DATE: {
                dateFormat = DISPLAYDATE_FORMAT_PT_DATE;
                break;
            }
            case DISPLAYDATE_TIME:
                dateFormat = DISPLAYDATE_FORMAT_PT_TIME;
                break;
            default:
                if(date.contains("/") && date.contains(":")){
                    dateFormat = DISPLAYDATE_FORMAT_PT_DEFAULT;
                } else if(!date.contains(":")){
                    dateFormat = DISPLAYDATE_FORMAT_PT_DATE;
                } else if(!date.contains("/")){
                    dateFormat = DISPLAYDATE_FORMAT_PT_TIME;
                }
        }
        return dateFormat;
    }
    // Answers are stored in pt-BR format; en and zh device locales are converted to and from it.
    private String formatDateToPt(String date) {
        // Parses with the device-language pattern and formats with the pt-BR pattern. Example: en
        // with display "date" turns "5/03/21" into "03/05/2021". Languages other than en and zh
        // return the input unchanged, and on a ParseException the stack trace is printed and the
        // input is returned as is.
        if(Locale.getDefault().getLanguage().equals("en")) {
            try {
                String sourceFormat = getEnDateFormat(date);
                String destinationFormat = getPtDateFormat(date);
                SimpleDateFormat formatterSource = new SimpleDateFormat(sourceFormat, Locale.getDefault());
                SimpleDateFormat formatterDestination = new SimpleDateFormat(destinationFormat, Locale.forLanguageTag("pt-BR"));
                date = formatterDestination.format(formatterSource.parse(date));
            }catch(ParseException e) {
                e.printStackTrace();
            }
        } else if(Locale.getDefault().getLanguage().equals("zh")) {
            try {
                String sourceFormat = getZhDateFormat(date);
                String destinationFormat = getPtDateFormat(date);
                SimpleDateFormat formatterSource = new SimpleDateFormat(sourceFormat, Locale.getDefault());
                SimpleDateFormat formatterDestination = new SimpleDateFormat(destinationFormat, Locale.forLanguageTag("pt-BR"));
                date = formatterDestination.format(formatterSource.parse(date));
            }catch(ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }
    /**
     * Reverse of formatDateToPt: it parses the stored string with the pt-BR pattern and formats it
     * with the device-language pattern. Example: en with display "date" turns "03/05/2021" into
     * "5/03/21". With display "", both patterns are picked from the stored string's shape.
     */
    private String formatDateFromPt(String date) {
        if(Locale.getDefault().getLanguage().equals("en")) {
            try {
                String newFormat = getEnDateFormat(date);
                String oldFormat = getPtDateFormat(date);
                SimpleDateFormat formatterOld = new SimpleDateFormat(newFormat, Locale.getDefault());
                SimpleDateFormat formatterNew = new SimpleDateFormat(oldFormat, Locale.forLanguageTag("pt-BR"));
                date = formatterOld.format(formatterNew.parse(date));
            }catch(ParseException e) {
                e.printStackTrace();
            }
        } else if(Locale.getDefault().getLanguage().equals("zh")) {
            try {
                String newFormat = getZhDateFormat(date);
                String oldFormat = getPtDateFormat(date);
                SimpleDateFormat formatterOld = new SimpleDateFormat(newFormat, Locale.getDefault());
                SimpleDateFormat formatterNew = new SimpleDateFormat(oldFormat, Locale.forLanguageTag("pt-BR"));
                date = formatterOld.format(formatterNew.parse(date));
            }catch(ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public boolean isOnChangeEventEnabled() {
        return onChangeEventEnabled;
    }

    public void setOnChangeEventEnabled(boolean onChangeEventEnabled) {
        this.onChangeEventEnabled = onChangeEventEnabled;
    }

    /**
     * True only when the visible property is "false", ignoring case, and the field is currently
     * hidden. Any exception, such as a null map or a null property value, yields false.
     */
    public boolean isAlwaysInvisible() {

        try
        {
            if(getProperties().containsKey("visible")
                    && getPropertyValue("visible").equalsIgnoreCase("false") && !visible){
                return true;
            }
        }catch(Exception e)
        {
            return false;
        }
        return  false;
    }

    /**
     * Called by setResposta on every write and by setValueResposta only when an existing entry
     * changed.
     */
    public interface RespostaChangeListener {
        void onRespostaChange();
    }

    /**
     * super.clone shares the properties map, select list, listener and context with the original.
     * The answer list is copied but still holds the same WorkflowResposta objects, so changing an
     * existing answer in the copy also changes the original. Returns null if cloning is refused.
     */
    @Override
    public Object clone() {
        try {
            ArrayList<WorkflowFormData> newSubForm;
            ArrayList<WorkflowResposta> newRespostas;
            if (this.subform != null) {
                newSubForm = (ArrayList<WorkflowFormData>) this.subform.clone();
            } else {
                newSubForm = null;
            }
            if(this.listaResposta != null) {
                newRespostas = (ArrayList<WorkflowResposta>) this.listaResposta.clone();
            } else {
                newRespostas = null;
            }
            // Empties the copied list and refills it with clones of each child, so parent and copy
            // do not share subform fields.
            newSubForm.clear();
            for (WorkflowFormData form : this.subform) {
                newSubForm.add((WorkflowFormData) form.clone());
            }

            WorkflowFormData cloneForm = (WorkflowFormData) super.clone();
            cloneForm.listaResposta = newRespostas;
            cloneForm.subform = newSubForm;

            return cloneForm;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }


}
