/*
 * Shows one editable row for each editable field of a feature in a RecyclerView, and collects the
 * edited values back into an attribute map. getItem builds an AttributeItem for each row the first
 * time it is asked for that row, taking the value from the graphic's attributes, or from the map
 * given to setAttributes when no graphic is set, and caches it in items. getItemViewType picks an
 * editor for each field and onBindViewHolder wires it, so user changes are written into the cached
 * items. The editors mostly store raw text, so getAttributes converts each value back to its
 * field's declared type. A graphic or attribute map must be set before any row is bound or read.
 */
package br.evvotec.gisagri.adapters.listview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.interfaces.TypeChangedListener;
import br.evvotec.gisagri.utils.AttributeItem;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FeatureLayerUtils;

import com.esri.arcgisruntime.data.CodedValue;
import com.esri.arcgisruntime.data.CodedValueDomain;
import com.esri.arcgisruntime.data.FeatureType;
import com.esri.arcgisruntime.data.Field;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.RangeDomain;
import com.esri.arcgisruntime.mapping.view.Graphic;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * getItemViewType returns codes 0 to 6 and onCreateViewHolder builds a holder for each of them, so
 * the two switches must stay in step. onBindViewHolder then chooses how to bind a row by the
 * holder's class.
 */
public class EditAttributeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    LayoutInflater lInflator;
    /**
     * Name of the field whose row gets the feature type spinner (view type 0); it is matched
     * before any type or domain check.
     */
    String typeIdFieldName;
    Field[] fields;
    FeatureType[] types;
    String[] typeNames;
    HashMap<String, FeatureType> typeMap;
    /**
     * Maps a row position to an index in fields, so row p shows fields[editableFieldIndexes[p]]
     * and the array length is the row count.
     */
    int[] editableFieldIndexes;
    public GeodatabaseFeatureTable geodatabaseFeature;
    /**
     * Date buttons show their text in this short date-and-time form, and parseDateText and the
     * date click handler read the text back with it, so display and parsing must use the same
     * instance.
     */
    public DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Used only to print the allowed date bounds in the out-of-range toast.
     */
    public DateFormat shortFormatter = DateFormat.getDateInstance();
    public Graphic graphic;
    /**
     * Value source that getItem reads only while graphic is null.
     */
    private Map<String, Object> attributes;
    /**
     * One cached item per row, the same length as editableFieldIndexes. Entries stay null until
     * getItem first reads that row, and the editors' listeners write into them.
     */
    AttributeItem[] items;
    private TypeChangedListener typeChangedListener;
    /**
     * Last type name and id chosen in a SHORT type id spinner. They are passed as the old values
     * on the next change, and are null before the first one.
     */
    private String oldSpinnerValue;
    private Object oldSpinnerValueCode;

    /**
     * Builds the row indexes, type names and type map through FeatureLayerUtils. items is only
     * sized here; values are read later from the graphic or the attribute map.
     */
    public EditAttributeAdapter(Context context, Field[] fields, FeatureType[] types, String typeIdFieldName) {
        this.context = context;
        this.lInflator = LayoutInflater.from(context);
        this.fields = fields;
        this.types = types;
        this.typeIdFieldName = typeIdFieldName;
        this.editableFieldIndexes = FeatureLayerUtils.createArrayOfFieldIndexes(fields);
        this.typeNames = FeatureLayerUtils.createTypeNameArray(this.types);
        this.typeMap = FeatureLayerUtils.createTypeMapByValue(this.types);
        this.items = new AttributeItem[this.editableFieldIndexes.length];
    }

    public void setTypeChangedListener(TypeChangedListener typeChangedListener){
        this.typeChangedListener = typeChangedListener;
    }

    /**
     * Replaces the schema and starts with a new empty items array, so any edits not yet read
     * through getAttributes are dropped. typeIdFieldName, the graphic and the attribute map are
     * kept.
     */
    public void setFields(Field[] fields, FeatureType[] types){
        this.fields = fields;
        this.types = types;
        this.editableFieldIndexes = FeatureLayerUtils.createArrayOfFieldIndexes(fields);
        this.typeNames = FeatureLayerUtils.createTypeNameArray(this.types);
        this.typeMap = FeatureLayerUtils.createTypeMapByValue(this.types);
        this.items = new AttributeItem[this.editableFieldIndexes.length];
    }

    /**
     * The order of the checks decides the editor. A DECIMAL field with a range domain gets 4, the
     * decimal box with its own range check, and not 6. A STRING field with a coded value domain
     * gets 5 and not 2. A field that matches no rule gets -1. Calling getItem here can create the
     * row's cached item.
     */
    @Override
    public int getItemViewType(int position) {
        AttributeItem item = (AttributeItem) getItem(position);
        if (item.getField().getName().equals(typeIdFieldName)) {
            return 0;
        }

        if (FeatureLayerUtils.FieldType.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.DATE) {
            return 1;
        }

        if (FeatureLayerUtils.FieldType.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.DECIMAL) {
            return 4;
        }

        if (item.getField().getDomain() != null && item.getField().getDomain() instanceof CodedValueDomain) {
            return 5;
        }

        if (item.getField().getDomain() != null && item.getField().getDomain() instanceof RangeDomain) {
            return 6;
        }

        if (FeatureLayerUtils.FieldType.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.STRING) {
            return 2;
        }

        if (FeatureLayerUtils.FieldType.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.NUMBER) {
            return 3;
        }

        return -1;

    }

    /**
     * Codes 0 and 5 inflate the same spinner layout but get different holder classes, because the
     * type id row and the coded value rows are bound differently.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder temp = null;
        View rowView;
        switch (viewType) {
            case 0:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_edt_item_spinner, parent, false);
                temp = new EditIDHolder(rowView);
                break;
            case 1:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_edt_item_date, parent, false);
                temp = new EditDateHolder(rowView);
                break;
            case 2:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_edt_item_text, parent, false);
                temp = new EditTextHolder(rowView);
                break;
            case 3:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_edt_item_number, parent, false);
                temp = new EditNumberHolder(rowView);
                break;
            case 4:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_edt_item_decimal, parent, false);
                temp = new EditDecimalHolder(rowView);
                break;
            case 5:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_edt_item_spinner, parent, false);
                temp = new SpinnerHolder(rowView);
                break;
            case 6:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_edt_item_numberpicker, parent, false);
                temp = new NumberPickerHolder(rowView);
                break;
            default:
                break;
        }
        return temp;
    }

    /**
     * The holder classes don't overlap, so exactly one branch below binds the row. Any exception
     * thrown while binding is logged in the catch at the end, and the row is left as far as it
     * got.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View viewTemp = null;
        try {
        // The item is read through getItem, so the first bind of a row is what creates its cached
        // entry.
        final AttributeItem item = (AttributeItem) this.getItem(holder.getBindingAdapterPosition());
        if (holder instanceof EditIDHolder) {
            // typeMap is keyed by the type id as text, so the stored value's toString must be one
            // of its keys. Otherwise get returns null and the exception ends the binding in the
            // catch.
            String selectedName = typeMap.get(item.getValue().toString()).getName();
            ((EditIDHolder) holder).fieldAlias.setText(item.getField().getAlias());
            ((EditIDHolder) holder).spinner.setPrompt(item.getField().getAlias());
            // The spinner lists every type name in the order createTypeNameArray returned them.
            final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, typeNames);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((EditIDHolder) holder).spinner.setAdapter(spinnerAdapter);
            ((EditIDHolder) holder).spinner.setSelection(spinnerAdapter.getPosition(selectedName), false);
            item.setView(((EditIDHolder) holder).spinner);
            ((EditIDHolder) holder).spinner.setOnItemSelectedListener
                (new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // For a SHORT type field, the selected name is mapped to its type, the
                        // type's id is stored, and the listener is told the old and new name and
                        // id. For example, if types A (id 1) and B (id 2) exist and A was chosen
                        // last, picking B calls change("A", "B", 1, 2). On the first change the
                        // old values are null.
                        if (item.getField().getFieldType() == Field.Type.SHORT) {
                            // typeMap is keyed by type id; look up the key whose type has the selected name
                            String matchedKey = null;
                            for (String val : typeMap.keySet()) {
                                if (typeMap.get(val) != null && typeMap.get(val).getName().equals(spinnerAdapter.getItem(position))) {
                                    matchedKey = val;
                                    break;
                                }
                            }
                            if (matchedKey == null) {
                                return;
                            }
                            // Writes through items at the holder's current binding position rather
                            // than the captured item, so the value goes to the row that this
                            // recycled holder now shows.
                            items[holder.getBindingAdapterPosition()].setValue(typeMap.get(matchedKey).getId());
                            if (items[holder.getBindingAdapterPosition()].getValue() != null) {
                                if (typeChangedListener != null) {
                                    typeChangedListener.change(oldSpinnerValue,
                                            spinnerAdapter.getItem(position),
                                            oldSpinnerValueCode , (Short) typeMap.get(matchedKey).getId());
                                }
                                oldSpinnerValue = spinnerAdapter.getItem(position);
                                oldSpinnerValueCode = typeMap.get(matchedKey).getId();
                            }
                        } else {
                            // For other type id fields, the id of the type with the selected name is stored.
                            for (FeatureType type : types) {
                                if (type.getName().equals(spinnerAdapter.getItem(position))) {
                                    items[holder.getBindingAdapterPosition()].setValue(type.getId());
                                    break;
                                }
                            }
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        } else if (holder instanceof EditDateHolder) {
            // A stored date can be text written by formatter, a "dd/MM/yyyy HH:mm" string, a
            // GregorianCalendar, or epoch milliseconds as text. Each form is converted to millis here.
            Long value = null;

                // A GregorianCalendar is used as it is, text of digits only such as
                // "1700000000000" is taken as epoch millis, and any other text goes through
                // parseDateText. If that parse fails, the ParseException ends the binding in the
                // catch.
                if (item.getValue() != null) {
                    Calendar cal = Calendar.getInstance();
                    if(!(item.getValue() instanceof GregorianCalendar) && !item.getValue().toString().matches("-?\\d+")){
                        cal.setTime(parseDateText(item.getValue().toString()));
                    }else {
                        if(item.getValue() instanceof GregorianCalendar){
                            cal = (Calendar) item.getValue();
                        }else {
                            cal.setTimeInMillis(Long.parseLong(item.getValue().toString()));
                        }

                    }

                    value = (Long) cal.getTimeInMillis();
                }

                ((EditDateHolder) holder).fieldAlias.setText(item.getField().getAlias());

                // With no stored value the button shows the current time, while the item keeps its
                // null value. getAttributes also turns a null date into the current time.
                if (value == null) {
                        Date d = new Date();
                        ((EditDateHolder) holder).dateButton.setText(formatter.format(d.getTime()));
                    } else {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(value);
                        ((EditDateHolder) holder).dateButton.setText(formatter.format(cal.getTime()));
                    }


                // A click opens a date picker and then a time picker, and the chosen result is
                // written back as button text that the watcher below stores.
                this.addListenersToDateButton(((EditDateHolder) holder).dateButton, item.getField());

                ((EditDateHolder) holder).dateButton.addTextChangedListener
                        (new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Stores the text as formatted by formatter, not a calendar.
                                // getAttributes parses it back with formatter.
                                items[holder.getAdapterPosition()].setValue(s.toString());
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                item.setView(((EditDateHolder) holder).dateButton);

        }

        // Only view type 6, which requires a RangeDomain, builds this holder. The bounds come from
        // the field's JSON "range" object and are truncated to int, so a range from 0.5 to 10.9
        // gives a picker from 0 to 10.
        if (holder instanceof NumberPickerHolder) {
            Double minRangeDbl, maxRangeDbl;

            ((NumberPickerHolder) holder).fieldAlias.setText(item.getField().getAlias());
            JSONObject fieldJSON = new JSONObject(item.getField().toJson());

            minRangeDbl = Double.parseDouble(fieldJSON.getJSONObject("range").get("minValue").toString());
            maxRangeDbl = Double.parseDouble(fieldJSON.getJSONObject("range").get("maxValue").toString());

            ((NumberPickerHolder) holder).numberPicker.setMinValue(minRangeDbl.intValue());
            ((NumberPickerHolder) holder).numberPicker.setMaxValue(maxRangeDbl.intValue());

            // The stored value must be a Number, such as an Integer or a Short.
            if (item.getValue() != null) {
                ((NumberPickerHolder) holder).numberPicker.setValue(((Number) item.getValue()).intValue());
            }

            ((NumberPickerHolder) holder).numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                // Stores an Integer on the captured item. getAttributes passes it through unless
                // the field type is SHORT or TEXT, where it is converted from its text.
                item.setValue(((NumberPickerHolder) holder).numberPicker.getValue());
            });

        }

        // The first label is the empty entry, and label i (i ≥ 1) is the name of codes.get(i - 1).
        // The selection listener undoes this offset.
        if (holder instanceof SpinnerHolder) {
            ((SpinnerHolder) holder).fieldAlias.setText(item.getField().getAlias());
            ((SpinnerHolder) holder).spinner.setPrompt(item.getField().getAlias());
            CodedValueDomain domain = (CodedValueDomain) item.getField().getDomain();
            List<CodedValue> codes = domain.getCodedValues();
            List<String> labels = new ArrayList<>();
            labels.add(context.getString(R.string.label_empty));
            CodedValue selValue = null;
            for (CodedValue codedValue : codes) {
                labels.add(codedValue.getName());
            }
            final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((SpinnerHolder) holder).spinner.setAdapter(spinnerAdapter);

            ((SpinnerHolder) holder).spinner.setSelection(spinnerAdapter.getPosition(context.getString(R.string.label_empty)));
            // A stored value matches a code if getSelectedAttributeValue gives that code's name,
            // or if the value's text already equals the name. If nothing matches, the empty entry
            // stays selected.
            if (item.getValue() != null) {
                for (CodedValue codedValue : codes) {
                    String selectedValue = (String) item.getSelectedAttributeValue(item.getValue());
                    if ((selectedValue != null && selectedValue.equals(codedValue.getName()))
                            || codedValue.getName().equals(item.getValue().toString())) {
                        selValue = codedValue;
                        break;
                    }

                }
                if (selValue != null) {
                    ((SpinnerHolder) holder).spinner.setSelection(spinnerAdapter.getPosition(selValue.getName()));
                }else{
                    ((SpinnerHolder) holder).spinner.setSelection(spinnerAdapter.getPosition(context.getString(R.string.label_empty)));
                }
            }

            ((SpinnerHolder) holder).spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // With codes [X, Y], position 2 stores the name "Y" and position 0 stores
                    // null. A name, not a code, is stored, and getAttributes writes
                    // getSelectedAttributeCode in its place when that is non-null.
                    if(position != 0) {
                        items[holder.getAdapterPosition()].setValue(codes.get(position - 1).getName());
                    }else{
                        items[holder.getAdapterPosition()].setValue(null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    items[holder.getAdapterPosition()].setValue(1);
                }
            });

            item.setView(((SpinnerHolder) holder).spinner);

        }else {
            // The length filter caps input at the field's declared length. setFilters replaces
            // every earlier filter on the box, so a recycled box does not keep an older cap. A
            // field with length 0 adds no filter.
            if(holder instanceof  EditTextHolder) {
            ((EditTextHolder) holder).fieldAlias.setText(item.getField().getAlias());
            if (item.getField().getLength() > 0) {
                InputFilter.LengthFilter filterTemp = new InputFilter.LengthFilter(item.getField().getLength());
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = filterTemp;
                ((EditTextHolder) holder).fieldValue.setFilters(filterArray);
            }
            if (item.getValue() != null) {
                ((EditTextHolder) holder).fieldValue.setText(item.getValue().toString(), TextView.BufferType.EDITABLE);
            } else {
                ((EditTextHolder) holder).fieldValue.setText("", TextView.BufferType.EDITABLE);
            }
            ((EditTextHolder) holder).fieldValue.addTextChangedListener
                    (new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Stores the text as a String. getItem and getAttributes turn it back
                            // into a number where the field type calls for it.
                            items[holder.getAdapterPosition()].setValue(s.toString());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
            ((EditTextHolder) holder).fieldValue.setOnEditorActionListener(this.getEventNextFocus());
            viewTemp = ((EditTextHolder) holder).fieldValue;
            }else if(holder instanceof  EditNumberHolder) {

            ((EditNumberHolder) holder).fieldAlias.setText(item.getField().getAlias());
            // Same as the text row but with the number layout. For INTEGER fields, getItem turns
            // the stored text back into an Integer on the next read.
            if (item.getField().getLength() > 0) {
                InputFilter.LengthFilter filterTemp = new InputFilter.LengthFilter(item.getField().getLength());
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = filterTemp;
                ((EditNumberHolder) holder).fieldValue.setFilters(filterArray);
            }
            if (item.getValue() != null) {
                ((EditNumberHolder) holder).fieldValue.setText(item.getValue().toString(), TextView.BufferType.EDITABLE);
            } else {
                ((EditNumberHolder) holder).fieldValue.setText("", TextView.BufferType.EDITABLE);
            }
            ((EditNumberHolder) holder).fieldValue.addTextChangedListener
                    (new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            items[holder.getAdapterPosition()].setValue(s.toString());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
            ((EditNumberHolder) holder).fieldValue.setOnEditorActionListener(this.getEventNextFocus());
            viewTemp = ((EditNumberHolder) holder).fieldValue;
            }else if(holder instanceof  EditDecimalHolder) {

            ((EditDecimalHolder) holder).fieldAlias.setText(item.getField().getAlias());
            ((EditDecimalHolder) holder).fieldValue.removeTextChangedListener(((EditDecimalHolder) holder).watcher);
            if (item.getField().getLength() > 0) {
                InputFilter.LengthFilter filterTemp = new InputFilter.LengthFilter(item.getField().getLength());
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = filterTemp;
                ((EditDecimalHolder) holder).fieldValue.setFilters(filterArray);
            }
            if (item.getValue() != null) {
                ((EditDecimalHolder) holder).fieldValue.setText(item.getValue().toString(), TextView.BufferType.EDITABLE);
            } else {
                ((EditDecimalHolder) holder).fieldValue.setText("", TextView.BufferType.EDITABLE);
            }
            // A one-element array lets the anonymous watcher read this flag, since locals captured
            // by inner classes must be effectively final.
            final boolean[] isDomain = {false};
            if (item.getField().getDomain() != null) {
                isDomain[0] = true;
            }
            ((EditDecimalHolder) holder).watcher =
                    (new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Stores the live CharSequence itself rather than a String copy.
                            // getAttributes reads it through toString.
                            items[holder.getAdapterPosition()].setValue(s);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Any domain leads to a read of the "range" JSON. With range 0 to 100,
                            // typing "150" shows the range toast and clears the box, which stores
                            // empty text. Empty text or a domain without a range throws here and
                            // is only printed.
                            if (isDomain[0]) {
                                try {
                                    JSONObject fieldJSON = new JSONObject(item.getField().toJson());
                                    Double minRangeDbl = Double.parseDouble(fieldJSON.getJSONObject("range").get("minValue").toString());
                                    Double maxRangeDbl = Double.parseDouble(fieldJSON.getJSONObject("range").get("maxValue").toString());
                                    Double currentValue = Double.parseDouble(s.toString());
                                    if (currentValue < minRangeDbl || currentValue > maxRangeDbl) {
                                        String text = String.format(context.getString(R.string.toast_value_range), "" + minRangeDbl, "" + maxRangeDbl);
                                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                                        s.clear();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            ((EditDecimalHolder) holder).fieldValue.addTextChangedListener(((EditDecimalHolder) holder).watcher);
            ((EditDecimalHolder) holder).fieldValue.setOnEditorActionListener(this.getEventNextFocus());
            viewTemp = ((EditDecimalHolder) holder).fieldValue;
            }
            item.setView(viewTemp);
        }

        }catch (Exception ex){
            Log.i("Erro","Exception:::: " + ex.getMessage());
        }

    }

    /**
     * Returning false leaves the editor action unconsumed, so the system's default handling of
     * that action still runs.
     */
    private TextView.OnEditorActionListener getEventNextFocus(){
        return (v, actionId,  event) -> false;
    }

    /**
     * Parses date text written by formatter, falling back to the "dd/MM/yyyy HH:mm" form.
     */
    private Date parseDateText(String text) throws ParseException {
        try {
            // The first try uses the locale-dependent short form from formatter. Only if that
            // fails is the fixed "dd/MM/yyyy HH:mm" pattern tried, and its ParseException goes to
            // the caller.
            return formatter.parse(text);
        } catch (ParseException e) {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(text);
        }
    }


    @Override
    public int getItemCount() {
        // One row per editable field, counted from the index array built in the constructor or in
        // setFields.
        return editableFieldIndexes.length;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they identify rows only until the schema is replaced by
        // setFields.
        return position;
    }

    /**
     * On the first read of a row, the value comes from the graphic's attributes if a graphic is
     * set, or else from the attribute map. When both are null this throws. On later reads, stored
     * text is turned back into a number: "42" in an INTEGER field becomes Integer 42. Empty or
     * unparsable text is left as it is.
     */
    public Object getItem(int position) {
        int index = editableFieldIndexes[position];
        AttributeItem itemTemp = new AttributeItem();
        itemTemp.setField(fields[index]);
        if (this.items[position] == null) {
            AttributeItem item = new AttributeItem();
            item.setField(fields[index]);
            item.setValue( (graphic != null) ? graphic.getAttributes().get(fields[index].getName()):  attributes.get(fields[index].getName()) );
            this.items[position] = item;
        }else{
            if(items[position].getValue() != null) {
                if (items[position].getField().getFieldType().name().equals("INTEGER") ) {
                    if (! items[position].getValue().toString().isEmpty()) {
                        try {
                            items[position].setValue(Integer.parseInt(items[position].getValue().toString()));
                        }catch (NumberFormatException ex){

                        }
                    }
                } else if (items[position].getField().getFieldType().name().equals("SHORT")) {
                    try {
                        items[position].setValue(Short.valueOf(items[position].getValue().toString()));
                    }catch (Exception ex){

                    }
                }
            }
        }
        return this.items[position];
    }

    /**
     * Cached items are not cleared here, so rows already read keep their values from the earlier
     * source. Only rows not yet created read from the new graphic.
     */
    public void setGraphic(Graphic graphic){
        this.graphic = graphic;
    }

    /**
     * Returns the adapter so calls can be chained. The map is read only for rows created while no
     * graphic is set.
     */
    public EditAttributeAdapter setAttributes(Map<String, Object> attributes){
        this.attributes = attributes;
        return this;
    }

    /**
     * After a date is picked it is checked against the picker's own bounds, and a time picker then
     * completes the value. The chosen calendar keeps the current time of day, because only the
     * year, month and day are set. A date that is not strictly between the bounds shows a toast,
     * and the button is set to the maximum date.
     */
    private void addListenersToDateButton(final Button button, Field field) {
        final DatePickerDialog.OnDateSetListener listener = (view, year, monthOfYear, dayOfMonth) -> {
            Calendar chosenDate = Calendar.getInstance();
            chosenDate.set(year, monthOfYear, dayOfMonth);
            Calendar minDate = Calendar.getInstance();
            Calendar maxDate = Calendar.getInstance();
            minDate.setTimeInMillis(view.getMinDate());
            maxDate.setTimeInMillis(view.getMaxDate());
            if (!chosenDate.after(minDate) || !chosenDate.before(maxDate)) {
                String text = String.format(
                        context.getString(R.string.toast_date_range),
                        shortFormatter.format(minDate.getTime()),
                        shortFormatter.format(maxDate.getTime()));
                Toast.makeText(context, text, Toast.LENGTH_LONG).
                        show();
                // The new button text fires the row's text watcher, so the maximum date becomes
                // the stored value.
                button.setText(formatter.format(maxDate.getTime()));
                return;
            }
            ListOnTimeSetListener myTimeListener = new ListOnTimeSetListener(button, year, monthOfYear, dayOfMonth);
            // The time picker opens at 00:00 in 24-hour mode, and ListOnTimeSetListener writes the
            // combined date and time to the button.
            TimePickerDialog tp = new TimePickerDialog(context,
                    myTimeListener, 0, 0, true);

            tp.show();
        };

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog opens on the date shown on the button. If that text can't be parsed,
                // the error is logged and the dialog opens on the current date.
                Calendar cal = Calendar.getInstance();
                formatter.setCalendar(cal);
                try {
                    Button button = (Button) v;
                    cal.setTime(formatter.parse(button.getText().toString()));

                } catch (ParseException e) {
                    ExceptionManager.writeLog(this.getClass().getName(),
                            "addListenersToDateButton", e);
                }
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(
                        context,
                        listener,
                        year, month, day);
                // Bounds are read as epoch millis from the field's JSON "range". A field without
                // one throws, the exception is only printed, and the picker keeps its default
                // bounds.
                if(field != null){
                try {
                    JSONObject fieldJSON = new JSONObject(field.toJson());
                    Long minRangeDbl = fieldJSON.getJSONObject("range").getLong("minValue");
                    Long maxRangeDbl = fieldJSON.getJSONObject("range").getLong("maxValue");

                    dialog.getDatePicker().setMinDate( minRangeDbl);
                    dialog.getDatePicker().setMaxDate( maxRangeDbl);
                } catch (Exception e) {
                        e.printStackTrace();
                }
                    }

                    dialog.show();
            }
        });
    }


    /**
     * Builds the attribute map to save, keyed by field name. Each item is read through getItem,
     * which creates any that is missing. Editors store raw text, so each
     * value is converted back to the type its field declares.
     */
    public Map<String, Object> getAttributes() {
        Map<String, Object> attrs = new HashMap<>();

        // Loops by position instead of over items, so getItem creates and fills any row that was
        // never bound.
        for (int position = 0; position < items.length; position++) {
            AttributeItem item = (AttributeItem) getItem(position);
            Object value = item.getValue();
            // Example conversions: "7" in a SHORT field becomes Short 7, "2.5" in a DOUBLE field
            // becomes 2.5, and text stays text. "" or a single space becomes null. DOUBLE text
            // that Double.parseDouble rejects, such as "1,5", throws NumberFormatException out of
            // this method.
            if (value != null) {
                String valueTemp = value.toString();
                if (item.getField().getFieldType().name().equals("SHORT") ) {
                    try {
                        value = Short.valueOf(valueTemp);
                    }catch (Exception ex){

                    }
                } else if (item.getField().getFieldType().name().equals("TEXT")) {
                    value = valueTemp;
                } else if (item.getField().getFieldType().name().equals("DOUBLE")) {
                        if(!valueTemp.equals("")){
                            value = Double.parseDouble(value.toString());
                        }
                }
                if(value.toString().equals("") || value.toString().equals(" ")){
                    value = null;
                }
            }

            try {
                if(value instanceof  SpannableStringBuilder) {
                    if(!value.toString().equals("")) {
                        if (item.getField().getFieldType().name().equals("DOUBLE")) {
                            value = Double.parseDouble(value.toString());
                        }
                    }
                }
            } catch (Exception e) {
                Toast.makeText(context,e.getMessage(), Toast.LENGTH_LONG).show();
            }


            // A code reported by the item takes the place of the value, so coded value rows save
            // the code rather than the shown name.
            Object codeValue = item.getSelectedAttributeCode();
            if (codeValue != null) {
                    attrs.put(item.getField().getName(), codeValue);
                } else {

                    // Dates come back as a GregorianCalendar, text written by formatter or in
                    // "dd/MM/yyyy HH:mm" form, or digits. A calendar is kept as is. Text that is not
                    // only digits is parsed, and digits become null. A failed parse leaves the
                    // calendar already created at the current time.
                    if (item.getField().getFieldType().name().equals("DATE")) {

                        if (value != null) {
                            if(value instanceof GregorianCalendar){
                                value = (Calendar) value;
                            }else {
                                Calendar cal = null;
                                try {
                                    if(!value.toString().matches("-?\\d+")) {
                                        cal = Calendar.getInstance();
                                        cal.setTime(parseDateText(value.toString()));
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                value = cal;
                            }
                        } else {
                            // A missing date is saved as the current time, the same time the
                            // button shows when no value is stored.
                            value = Calendar.getInstance();
                        }
                    }

                attrs.put(item.getField().getName(), value);
            }
        }
        return attrs;
    }

    /**
     * Fills the alias and value into a row found by its view ids. The value is written only when
     * the box is empty, so text already typed is kept. The same length filter rule as the bound
     * rows applies.
     */
    View createAttributeRow(View itemView, Field field, Object value) {
        TextView fieldAlias = (TextView) itemView.findViewById(R.id.field_alias_txt);
        EditText fieldValue = (EditText) itemView.findViewById(R.id.field_value_txt);
        fieldAlias.setText(field.getAlias());
        if (field.getLength() > 0) {
            InputFilter.LengthFilter filterTemp = new InputFilter.LengthFilter(field.getLength());
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = filterTemp;
            fieldValue.setFilters(filterArray);
        }
        if (fieldValue.getText() == null || fieldValue.getText().toString().isEmpty()) {
            if (value != null) {
                fieldValue.setText(value.toString(), TextView.BufferType.EDITABLE);
            } else {
                fieldValue.setText("", TextView.BufferType.EDITABLE);
            }
        }
        return fieldValue;
    }

    /**
     * Views of the type id row. It uses the same layout as SpinnerHolder but is bound as a type
     * chooser.
     */
    class EditIDHolder extends  RecyclerView.ViewHolder{
        TextView fieldAlias;
        Spinner spinner;
        public EditIDHolder(@NonNull View itemView) {
            super(itemView);
            fieldAlias = (TextView) itemView.findViewById(R.id.field_alias_txt);
            spinner =  (Spinner) itemView.findViewById(R.id.field_value_spinner);
        }
    }
    /**
     * Views of a date row. The button's text is both what is shown and what gets stored.
     */
    class EditDateHolder extends  RecyclerView.ViewHolder{
        TextView fieldAlias;
        Button dateButton;
        public EditDateHolder(@NonNull View itemView) {
            super(itemView);
            fieldAlias = (TextView) itemView.findViewById(R.id.field_alias_txt);
            dateButton =  (Button) itemView.findViewById(R.id.field_date_btn);
        }
    }
    class EditTextHolder extends  RecyclerView.ViewHolder{
        TextView fieldAlias;
        EditText fieldValue;
        public EditTextHolder(@NonNull View itemView) {
            super(itemView);
            fieldAlias = (TextView) itemView.findViewById(R.id.field_alias_txt);
            fieldValue =  (EditText) itemView.findViewById(R.id.field_value_txt);
        }
    }
    class EditNumberHolder extends  RecyclerView.ViewHolder{
        TextView fieldAlias;
        EditText fieldValue;
        public EditNumberHolder(@NonNull View itemView) {
            super(itemView);
            fieldAlias = (TextView) itemView.findViewById(R.id.field_alias_txt);
            fieldValue =  (EditText) itemView.findViewById(R.id.field_value_txt);
        }
    }
    /**
     * watcher holds the text watcher added at the last bind, so the next bind can remove it before
     * adding a new one.
     */
    class EditDecimalHolder extends  RecyclerView.ViewHolder{
        TextView fieldAlias;
        EditText fieldValue;
        TextWatcher watcher;
        public EditDecimalHolder(@NonNull View itemView) {
            super(itemView);
            fieldAlias = (TextView) itemView.findViewById(R.id.field_alias_txt);
            fieldValue =  (EditText) itemView.findViewById(R.id.field_value_txt);
        }
    }
    class SpinnerHolder extends  RecyclerView.ViewHolder{
        TextView fieldAlias;
        Spinner spinner;
        public SpinnerHolder(@NonNull View itemView) {
            super(itemView);
            fieldAlias = (TextView) itemView.findViewById(R.id.field_alias_txt);
            spinner =  (Spinner) itemView.findViewById(R.id.field_value_spinner);
        }
    }

    /**
     * Views of a range domain row, which edits whole numbers only.
     */
    class NumberPickerHolder extends  RecyclerView.ViewHolder{
        TextView fieldAlias;
        NumberPicker numberPicker;
        public NumberPickerHolder(@NonNull View itemView) {
            super(itemView);
            fieldAlias = (TextView) itemView.findViewById(R.id.field_alias_txt);
            numberPicker =  (NumberPicker) itemView.findViewById(R.id.field_value_number);
        }
    }

    /**
     * Joins the picked date with the picked time and writes the result to the button as formatter
     * text.
     */
    class ListOnTimeSetListener implements TimePickerDialog.OnTimeSetListener{
        Button button;
        int year, month, day;
        public ListOnTimeSetListener(Button button, int year, int monthOfYear, int dayOfMonth){
            this.button = button;
            this.year = year;
            this.month = monthOfYear;
            this.day = dayOfMonth;
        }
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar chosenDateTime = Calendar.getInstance();
            // Seconds and milliseconds keep their current values because set only changes the
            // fields given. The short format drops them, so the value read back from the text has
            // zero seconds.
            chosenDateTime.set(year, month, day, hourOfDay, minute);
            button.setText(formatter.format(chosenDateTime.getTime()));
        }
    }

}
