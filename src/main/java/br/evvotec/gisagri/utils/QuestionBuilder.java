package br.evvotec.gisagri.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.RecyclerviewAttachmentAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ProjetoUnidadeMedidaDAO;
import br.evvotec.gisagri.dao.UserPreferenceDAO;
import br.evvotec.gisagri.fragments.tools.WorkflowTool;
import br.evvotec.gisagri.interfaces.OnWorkflowListFormDataChangeListener;
import br.evvotec.gisagri.models.UserPreference;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowFormDataSelect;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.mozilla.javascript.NativeJavaObject;

public class QuestionBuilder {

    /**
     * Prefix of the tag put on each subform item container, followed by the index of that item's
     * answer in the parent question's list; the remove handler looks for children of the subform
     * layout whose tag starts with this text to clear every item before rebuilding.
     */
    private final String SubformContainerItem = "SubFormContainerItem_";
    /**
     * Prefix of the tag on the inner layout that holds one subform item's question views, followed
     * by the same index as the matching SubformContainerItem tag.
     */
    private final String SubforItems = "SubformItems_";
    LinearLayout viewContainer;
    NestedScrollView scrollView;
    /**
     * Last date and time pickers created by a date field click. The date listener opens dlgTime
     * for a dateTime display, which works because the click handler builds the time dialog in the
     * same click, before the user can confirm the date dialog.
     */
    DatePickerDialog dlgDate = null;
    TimePickerDialog dlgTime = null;
    /**
     * Number of geometries; for a subform that has geometry, buildSubform creates exactly this
     * many items, one per geometry, and hides the controls for adding and removing items.
     */
    private final int geometriesCount;
    /**
     * When true, the text watcher of every input returns at once, so text set on the views does
     * not write answers, validate ranges or fire change events.
     */
    private final boolean onCreate;
    /**
     * Display mode: when true, inputs are made non-focusable or non-clickable, no date or time
     * picker is attached, selects ignore touch and attachment blocks are hidden entirely.
     */
    private boolean modoExibicao;
    private int position;
    /**
     * Select questions that depend on a parent select. Recreated at the start of buildQuestions,
     * filled by questionSpinner, and searched by filterChildren and filterDependentSubFormSpinner
     * to find which spinners to reload.
     */
    private List<WorkflowSelectFamily> spinnerList;
    private final Context context;
    private WorkflowTool workflowTool;
    private OnWorkflowListFormDataChangeListener onWorkflowListFormDataChangeListener;
    private final List<WorkflowFormData> dynamicForm;
    /**
     * The geometry_length input, kept so that refresh can rewrite it later with the current length
     * and unit.
     */
    private EditText editTextAreaValue;
    private View.OnClickListener focusableOnClickListener, imageOnClickListener;
    /**
     * Values supplied by the caller, keyed by names such as geometry_length,
     * percent_geometry_size, GEOMETRY_ID, map and UNIT_MEASURE_ABREV, with subform variants
     * suffixed "_R" plus the item index. The CD_PROJETO select writes UNIT_MEASURE_ABREV back into
     * this same map.
     */
    private Map<String, Object> fields;
    /**
     * Text produced by evaluating a question's "max" property. The date picker parses it at click
     * time and uses it as the picker's maximum date. It is one field for the whole builder, so the
     * value from the last evaluated max applies to every date picker opened afterwards.
     */
    private String maxDateLimit = "";


    /**
     * Layout listener added to a subform container when an item is added. On each layout pass it
     * scrolls the outer scroll view so that the bottom of the changed view is in sight. For
     * example, a container height of 1200, a view height of 400 and a bottom of 380 scroll to y =
     * 1200 - 400 + 380 = 1180.
     */
    final View.OnLayoutChangeListener func = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        int scrollTo = viewContainer.getHeight() - v.getHeight() + bottom;
        scrollView.scrollTo(0, scrollTo);
    };

    /**
     * Keeps the question list by reference, so the answers written by the builders land in the
     * caller's own WorkflowFormData objects and can be read back through getDynamicForm.
     */
    public QuestionBuilder(Context ctx, List<WorkflowFormData> dynamicForm, int geometriesCount, boolean onCreate) {
        this.context = ctx;
        this.dynamicForm = dynamicForm;
        this.geometriesCount = geometriesCount;
        this.onCreate = onCreate;
    }

    public void setOnWorkflowListFormDataChangeListener(OnWorkflowListFormDataChangeListener onWorkflowListFormDataChangeListener) {
        this.onWorkflowListFormDataChangeListener = onWorkflowListFormDataChangeListener;
    }

    public int getSize() {
        return this.dynamicForm.size();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public QuestionBuilder setWorkflowTool(WorkflowTool wf) {
        this.workflowTool = wf;
        return this;
    }

    public QuestionBuilder setFocusableOnClickListener(View.OnClickListener onClick) {
        this.focusableOnClickListener = onClick;
        return this;
    }

    public QuestionBuilder setFields(Map<String, Object> fields) {
        this.fields = fields;
        return this;
    }

    public QuestionBuilder setModoExibicao(boolean exibicao) {
        this.modoExibicao = exibicao;
        return this;
    }

    /**
     * Linear search by question id that returns the first match, or null when no question has that
     * id. Only the top-level list is searched; subform children are not visited.
     */
    public WorkflowFormData getQuestao(int idQuestao) {
        WorkflowFormData questao = null;
        for (WorkflowFormData quest : this.dynamicForm) {
            if (quest.getId() == idQuestao) {
                questao = quest;
                break;
            }
        }
        return questao;
    }

    public List<WorkflowFormData> getDynamicForm() {
        return this.dynamicForm;
    }

    public QuestionBuilder setImageOnClickListener(View.OnClickListener imageOnClickListener) {
        this.imageOnClickListener = imageOnClickListener;
        return this;
    }

    /**
     * -------------------------------------------------------------------
     * PUBLIC METHODS
     * -------------------------------------------------------------------
     */


    public void buildQuestions(LinearLayout viewContainer, NestedScrollView scrollView) {

        // The scroll view and container are stored first because the layout listener added by the
        // subform add button uses both of them.
        this.scrollView = scrollView;
        this.viewContainer = viewContainer;

        // A fresh dependency list for each build, so spinners registered by an earlier build are
        // not filtered by selections made in the new views.
        this.spinnerList = new ArrayList<>();

        for (WorkflowFormData q : this.dynamicForm) {

            // hasPropety is tested first so that getPropertyValue is only read for questions that
            // define hidden; any value other than "true" keeps the question.
            if (q.hasPropety("hidden") && q.getPropertyValue("hidden").equals("true"))
                continue;

            // Top-level questions always use answer slot 0, while subform children receive their
            // item index from addSubformItem. Most builders return null when the question has no
            // field, and then no view is added.
            ViewGroup questao = (ViewGroup) getQuestao(q, 0);
            if (questao != null) {
                viewContainer.addView(questao);
            }
        }
    }


    private ViewGroup getQuestao(final WorkflowFormData questao, int position) {
        // getType maps the type text; every type it does not list, including "text" and "map",
        // ends up in the edit text builder through the default branch.
        switch (TypeQuestion.getType(questao.getType())) {
            case SELECT:
                return questionSpinner(questao, position);
            case ANEXO:
                return questionAttachment(questao);
            case BOOLEAN:
                return questionSwitch(questao, position);
            case SUBFORM:
                return questionSubform(questao);
            case NUMBER:
            case DATE:
            case LONG:
            case STRING:
            default:
                return questionEditText(questao, position);
        }
    }

    /**
     * Used in place of the text input for a map question inside a subform. It shows the field
     * label with a map icon, and a tap collapses the form fragment and zooms the map to the
     * geometry of the given subform item.
     */
    private ViewGroup QuestionMapFocuser(final WorkflowFormData questao, final int index) {
        if (questao.getField() == null || questao.getField().isEmpty()) {
            return null;
        }

        final LinearLayout layoutCamera = (LinearLayout) View.inflate(context, R.layout.question_builder_zoomable, null);
        ImageView logo = (ImageView) layoutCamera.findViewById(R.id.igvwField);
        logo.setImageResource(R.drawable.icon_map);
        ColorUtils.colorizeDrawable(logo.getDrawable(), ResourcesUtil.getColorFromResources(this.context, R.color.asbestos));
        TextView label = (TextView) layoutCamera.findViewById(R.id.txvwField);
        label.setText(questao.getLabel());

        LinearLayout layoutMenuCamera = (LinearLayout) layoutCamera.findViewById(R.id.ll_menu_camera);
        layoutMenuCamera.setTag(questao.getId());
        layoutMenuCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowTool.collapseDynamicFormFragment();
                workflowTool.zoomToSubFormGeometry(index);
            }
        });
        return layoutCamera;
    }

    /**
     * Shows the required marker only for required questions. INVISIBLE rather than GONE keeps the
     * row's spacing the same either way, and layouts without fl_required are left untouched.
     */
    private void applyRequiredIndicator(WorkflowFormData questao, View view) {
        FrameLayout fl_required = (FrameLayout) view.findViewById(R.id.fl_required);
        if (questao.isRequired()) {
            if (fl_required != null) fl_required.setVisibility(View.VISIBLE);
        } else {
            if (fl_required != null) fl_required.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Long press, which copies a value to every request, is refused for flag_spatial_update and
     * percent_geometry_size, compared ignoring case, and for any question that has a
     * use_geometry_value property.
     */
    private boolean validateLongPressQuestionItem(WorkflowFormData questao) {
        if (questao.getField().toUpperCase().equals("flag_spatial_update".toUpperCase())
                || questao.getField().toUpperCase().equals("percent_geometry_size".toUpperCase())
                || questao.getProperties().containsKey("use_geometry_value")
        ) {
            //O long press não está habilitado para essas questões.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes the same answer into every workflow request held by workflowTool. Questions are
     * matched by id in each request's form data list, and the answer goes to the given subform
     * index in each match.
     */
    private void copyRespostaFromAllRequest(WorkflowFormData questao, String resposta, int subformIndex) {
        int questId = questao.getId();
        for (WorkflowRequest wReq : workflowTool.listWorkflowRequest) {
            List<WorkflowFormData> listQ = wReq.getAttributeFragment().getListFormData();
            for (WorkflowFormData questToSet : listQ) {
                if (questToSet.getId() == questId) {
                    questToSet.setResposta(resposta, subformIndex);
                }
            }
        }
    }

    /**
     * --------------------------------------------------------------------
     * QUESTIONS
     * --------------------------------------------------------------------
     */
    private ViewGroup questionEditText(final WorkflowFormData questao, final int position) {
        // A prefix or suffix that contains both "@" and "{" is dropped, so expression text is not
        // shown as a label around the input.
        String prefix = questao.getPropertyValue("prefix");
        String suffix = questao.getPropertyValue("suffix");
        if ((prefix != null) && prefix.contains("@") && prefix.contains("{")) {
            prefix = null;
        }
        if ((suffix != null) && suffix.contains("@") && suffix.contains("{")) {
            suffix = null;
        }
        if (questao.getField() == null || questao.getField().isEmpty()) {
            return null;
        }

        // The group tag "group_question_" plus the question id lets callers find the whole row of
        // this question later.
        LinearLayout layEditText = (LinearLayout) View.inflate(context, R.layout.question_builder_input, null);
        layEditText.setTag("group_question_" + questao.getId());
        TextInputLayout txtInputField = (TextInputLayout) layEditText.findViewById(R.id.txtInputField);
        txtInputField.setHint(questao.getLabel());

        if (prefix != null) {
            TextView txtPrefix = layEditText.findViewById(R.id.txtPrefix);
            txtPrefix.setText(prefix);
        }
        if (suffix != null) {
            TextView txtSuffix = layEditText.findViewById(R.id.txtSufix);
            txtSuffix.setText(suffix);
            txtSuffix.setVisibility(View.VISIBLE);
        }

        final EditText editTextField = txtInputField.getEditText();
        LinearLayout ll_edittext = (LinearLayout) layEditText.findViewById(R.id.etLinearLayout);
        final boolean isSubformField = questao.isSubformChild();

        // Inside a subform the same question appears once per item, so its tag gets "_R" plus the
        // item index and the view id is that tag's hashCode. Top-level fields use the question id
        // directly. For example, question 15 in item 2 is tagged "field_15_R2".
        if (isSubformField) {
            applyRequiredIndicator(questao, layEditText);
            String tag = "field_" + questao.getId() + "_R" + position;
            editTextField.setTag(tag);
            editTextField.setId(tag.hashCode());
        } else {
            editTextField.setTag("field_" + questao.getId());
            editTextField.setId(questao.getId());
        }

        // Long press on the row offers to copy the current text to all requests. It does nothing
        // for subform fields or for fields refused by validateLongPressQuestionItem, and returning
        // false leaves the event to other handlers.
        ll_edittext.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isSubformField || !validateLongPressQuestionItem(questao))
                    return false;

                new AlertDialog.Builder(context)
                        .setTitle("")
                        .setMessage(workflowTool.getString(R.string.apply_to_all_requests))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // continue with copying this field to all requests
                                String res = editTextField.getText().toString();
                                // Empty text is never copied to the other requests; the field is
                                // set to empty text instead.
                                if (res != null && !res.equals("")) {
                                    copyRespostaFromAllRequest(questao, res, position);
                                } else {
                                    editTextField.setText("");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return false;
            }
        });

        // applyProperties may install input filters and an input type. The type branches below can
        // override that input type again, for example for LONG and NUMBER.
        editTextField.clearFocus();
        applyProperties(questao, editTextField);

        ImageView logo = (ImageView) layEditText.findViewById(R.id.igvwField);

        TextView txvwPrefix = null, txvwSuffix = null;
        if (prefix != null) {
            txvwPrefix = (TextView) layEditText.findViewById(R.id.txtPrefix);
            txvwPrefix.setText(prefix);
        }
        if (suffix != null) {
            txvwSuffix = (TextView) layEditText.findViewById(R.id.txtSufix);
            txvwSuffix.setVisibility(View.VISIBLE);
        }

        final EditText editText = editTextField;

        // The type is resolved once and reused by the icon choice, the date picker setup, the
        // rounding of stored answers and the mobile_value formatting further down.
        final TypeQuestion tipo = TypeQuestion.getType(questao.getType());

        // Text fields are multi-line. A few known geometry fields get their own icon, and a
        // question whose type is "map" (which getType maps to STRING) hides its whole row.
        if (tipo == TypeQuestion.STRING) {
            editText.setSingleLine(false);

            if (questao.getField().equals("geometry_length")) {
                logo.setImageResource(R.drawable.ic_question_ruler);
            } else if (questao.getField().equals("percent_geometry_size")) {
                logo.setImageResource(R.drawable.ic_question_percent);
            } else if (questao.getField().equals("GEOMETRY_ID")) {
                logo.setImageResource(R.drawable.ic_question_key);
            } else if (questao.getType().toUpperCase().equals("map".toUpperCase())) {
                layEditText.setVisibility(View.GONE);
            } else {
                logo.setImageResource(R.drawable.ic_question_text);
            }
        } else if (tipo == TypeQuestion.LONG || tipo == TypeQuestion.NUMBER) {
            if (tipo == TypeQuestion.LONG) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            editText.setSingleLine(true);
            if (questao.getField().equals("geometry_length")) {
                logo.setImageResource(R.drawable.ic_question_ruler);
            } else if (questao.getField().equals("percent_geometry_size")) {
                logo.setImageResource(R.drawable.ic_question_percent);
            } else {
                logo.setImageResource(R.drawable.ic_question_numeric);
            }
        } else if (tipo == TypeQuestion.DATE) {
            editText.setSingleLine(true);
            editText.setFocusable(false);
            logo.setImageResource(R.drawable.ic_question_calendar_today);
            if (!modoExibicao) {
                editText.setOnClickListener((v) -> {
                    // The text before any dialog opens is kept, so cancelling either picker
                    // restores it.
                    String prev = editText.getText().toString();
                    String display = questao.getDisplay();

                    // On confirmation the chosen date is formatted with the device's short date
                    // format, shown and stored as the answer at this position. For a dateTime
                    // display the time dialog follows; otherwise the change listener is told at
                    // once.
                    DatePickerDialog.OnDateSetListener datePickerListner = (view, selectedYear, selectedMonth, selectedDay) -> {
                        // The date is only taken while the picker view is still shown; the
                        // dateTime follow-up and the notification below run either way.
                        if (view.isShown()) {
                            view.updateDate(selectedYear, selectedMonth, selectedDay);

                            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                            Calendar cal = Calendar.getInstance();
                            cal.set(selectedYear, selectedMonth, selectedDay);

                            String textDate = dateFormat.format(cal.getTime());

                            editText.setText(textDate);
                            questao.setResposta(dateFormat.format(cal.getTime()), position);
                        }
                        if (questao.getDisplay().equalsIgnoreCase("dateTime")) {
                            dlgTime.show();
                        } else {
                            if (onWorkflowListFormDataChangeListener != null) {
                                onWorkflowListFormDataChangeListener.onEditTextChanged(questao.getField(), position);
                            }
                        }
                    };

                    // Both pickers open at the current date and time, not at the value already
                    // stored in the field.
                    final Calendar calendar = Calendar.getInstance();

                    // With display "date" only the date dialog is made. With "time" only the time
                    // dialog is made and shown. With "dateTime" both are made, and the time dialog
                    // is opened from the date listener. An empty display builds both, but only the
                    // date dialog is shown.
                    if (display.equals("date") || display.equalsIgnoreCase("dateTime") || display.equals("")) {
                        dlgDate = new DatePickerDialog(v.getContext(), datePickerListner,
                                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
                        // A non-empty maxDateLimit is parsed with an English date pattern that
                        // carries a GMT offset, and becomes the picker's maximum date in
                        // milliseconds. A parse failure is printed and leaves the picker without a
                        // maximum.
                        try {
                            String strMaxdate = maxDateLimit;
                            DateFormat date = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.ENGLISH);
                            date.setTimeZone(TimeZone.getTimeZone("BRT"));

                            if (!strMaxdate.isEmpty()) {
                                Date maxDate;
                                maxDate = date.parse(strMaxdate);
                                dlgDate.getDatePicker().setMaxDate(maxDate.getTime());
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Cancelling the date dialog puts back the text saved before the click.
                        dlgDate.setOnCancelListener(d -> {
                            editText.setText(prev);
                        });
                        dlgDate.show();
                    }
                    if (display.equals("time") || display.equalsIgnoreCase("dateTime") || display.equals("")) {
                        Boolean isDateTime = display.equalsIgnoreCase("dateTime");
                        Boolean isTime = display.equals("time");

                        // validateNumDate pads both parts to two digits, so 9 and 5 give "09:05".
                        // For "time" the text is replaced; for dateTime the time is appended after
                        // the date already written, giving the date, a space and "09:05". The
                        // answer itself is then written by the text watcher.
                        TimePickerDialog.OnTimeSetListener timePickerListner = (view, hourOfDay, minuteOfHour) -> {
                            if (view.isShown()) {
                                try {
                                    DateFormat date2 = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.ENGLISH);
                                    date2.setTimeZone(TimeZone.getTimeZone("BRT"));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (isTime) {
                                    editText.setText(validateNumDate(hourOfDay) + ":" + validateNumDate(minuteOfHour));
                                } else {
                                    editText.setText(editText.getText() + " " + validateNumDate(hourOfDay) + ":" + validateNumDate(minuteOfHour));
                                }
                                if (onWorkflowListFormDataChangeListener != null) {
                                    onWorkflowListFormDataChangeListener.onEditTextChanged(questao.getField(), position);
                                }
                            }
                        };
                        // The time picker uses 24-hour mode; cancelling it restores the saved text
                        // as well.
                        dlgTime = new TimePickerDialog(v.getContext(), timePickerListner, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                        dlgTime.setOnCancelListener(d -> editText.setText(prev));

                        if (display.equals("time")) {
                            dlgTime.show();
                        }

                    }
                });
            }
        }
        // Fills an empty answer from default_mobile_value before the stored answer is copied into
        // the text below, so the default shows up in the field.
        applyDefaultValue(questao, position);

        ColorUtils.colorizeDrawable(logo.getDrawable(), ResourcesUtil.getColorFromResources(this.context, R.color.asbestos));

        // geometry_length is read-only and fed from fields. The shown text is cut to the precision
        // property and followed by the unit abbreviation, while the raw value is stored as the
        // answer. The filters are cleared first so that a maxlength or precision filter cannot cut
        // the text with the unit.
        if (questao.getField().toUpperCase().equals("geometry_length".toUpperCase())) {
            editText.setFocusable(false);

            if (fields != null) {
                editTextAreaValue = editText;
                editText.setFilters(new InputFilter[]{});
                String strVal = "";
                String strValToShow = "";
                // Inside a subform the values are read under keys suffixed "_R" plus the item
                // index; a missing key leaves both strings empty.
                if (isSubformField) {
                    try {
                        strVal = fields.get("geometry_length" + "_R" + position).toString();
                        strValToShow = roundValue(this.fields.get("geometry_length" + "_R" + position).toString(), questao.getPropertyValue("precision"));
                        strValToShow += " " + this.fields.get("UNIT_MEASURE_ABREV");
                    } catch (Exception err) {
                    }
                } else {
                    strVal = this.fields.get("geometry_length" + "_R" + position).toString();
                    strValToShow = roundValue(this.fields.get("geometry_length").toString(), questao.getPropertyValue("precision"));
                    strValToShow += " " + this.fields.get("UNIT_MEASURE_ABREV");
                }
                // A value printed with a negative exponent is a very small number; it is replaced
                // by "0.0000", so neither the stored answer nor the shown text contains exponent
                // notation.
                if (strVal.contains("E-")) {
                    strVal = "0.0000";
                    strValToShow = roundValue(strVal, questao.getPropertyValue("precision"));
                    strValToShow += " " + this.fields.get("UNIT_MEASURE_ABREV");
                }
                editTextAreaValue.setText(strValToShow);
                questao.setResposta(strVal, position);
            }
        } else if (questao.getField().toUpperCase().equals("percent_geometry_size".toUpperCase())
                && questao.getListaResposta().size() > position) {
            Object percentValue = this.fields.get("percent_geometry_size");
            String resposta = "";
            String strValToShow = "";
            try {
                strValToShow = roundValue(percentValue.toString(), questao.getPropertyValue("precision"));
                resposta = this.fields.get("percent_geometry_size").toString();
            } catch (Exception err) {
                strValToShow = "";
            }

            editText.setText(strValToShow);
            questao.setResposta(resposta, position);
        } else if (questao.getField().equals("GEOMETRY_ID")) {
            editText.setFocusable(false);
            if (this.fields != null) {
                editText.setText(this.fields.get("GEOMETRY_ID").toString());
            }
        } else if (questao.getType().toUpperCase().equals("map".toUpperCase())) {
            editText.setFocusable(false);
            editText.setVisibility(View.GONE);
            String map = "";
            if (isSubformField) {
                try {
                    map = this.fields.get("map_R" + position).toString();
                } catch (Exception err) {
                }
            } else {
                map = this.fields.get("map").toString();
            }
            editText.setText("_");

            questao.setResposta(map, position);
        } else if (questao.getListaResposta() != null && (questao.getListaResposta().size() > position)) {
            String resposta = questao.getValueResposta(position);
            if (editText.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)) {
                if (questao.getPropertyValue("precision") != null) {
                    resposta = roundValue(resposta, questao.getPropertyValue("precision"));
                }
            }
            if (tipo == TypeQuestion.DATE) {
                if (resposta.matches("[0-9]+$")) {
                    resposta = android.text.format.DateFormat.getDateFormat(context).format(Long.valueOf(resposta));
                }
            }
            editText.setText(resposta);
        }

        // A display property overrides the question's display. The date click handler reads the
        // display when clicked, so setting it after the handler was attached still takes effect.
        if ((questao.getProperties().get("display") != null) && !questao.getProperties().get("display").equals("")) {
            questao.setDisplay((String) questao.getProperties().get("display"));
        }
        // A max containing "@" is run as JavaScript, with execution.getCurrentDate rewritten to
        // new Date, and its text becomes maxDateLimit for the date picker. Errors are printed and
        // leave the previous limit in place.
        if ((questao.getProperties().get("max") != null) && (questao.getProperties().get("max") != "")) {
            if (questao.getProperties().get("max").contains("@")) {
                JavaScriptHelper js = new JavaScriptHelper();
                String maxValue = (String) questao.getProperties().get("max");
                if (maxValue.contains("execution.getCurrentDate")) {
                    maxValue = maxValue.replace("execution.getCurrentDate", "new Date");
                }
                try {
                    maxDateLimit = js.getJs(maxValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A mobile_value without "@" is used as literal text; one with "@" is evaluated against
        // the current request's attribute fragment. Java objects are unwrapped, DATE results
        // become the device date plus HH:mm, and other results use String.valueOf. A null result
        // leaves the text "Vazio". The result is shown, and stored as the answer only when the
        // question is not visible.
        try {
            String result = "Vazio";
            if (questao.getProperties().get("mobile_value") != null && !questao.getProperties().get("mobile_value").equals("")) {
                JavaScriptHelper js = new JavaScriptHelper();
                String js_script = (String) questao.getProperties().get("mobile_value");

                if (!js_script.contains("@")) {
                    result = js_script;
                } else {
                    Object ret = js.getResultFromJS(js_script, workflowTool.currentWorkflowRequest.getAttributeFragment(), null);
                    if (ret != null) {
                        if (ret instanceof NativeJavaObject) {
                            NativeJavaObject b = (NativeJavaObject) ret;
                            result = b.unwrap().toString();
                        } else {
                            switch (tipo) {
                                case DATE:
                                    Date teste = js.getDateFromJs(ret);
                                    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                                    DateFormat clock = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                                    result = dateFormat.format(teste) + " " + clock.format(teste);
                                    break;
                                default:
                                    result = String.valueOf(ret);
                                    break;
                            }
                        }
                    }
                }

                editText.setText(result);
                if (!questao.isVisible()) {
                    questao.setResposta(result, position);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A mask that contains "9" and none of "*", "a" or "?" switches the input to the number
        // type.
        String mask = (String) questao.getProperties().get("mask");
        if ((mask != "") && (mask != null)) {
            if (mask.contains("9") && !mask.contains("*") && !mask.contains("a") && !mask.contains("?")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }

        final TextView finalTxvwPrefix = txvwPrefix;
        final ImageView finalLogo = logo;
        // The watcher is attached only after all the text set above, so the values filled during
        // the build are not processed by it.
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Everything below is skipped when the builder was created with onCreate set to
                // true.
                if (onCreate) return;

                // With a mask, the cursor is moved before the first space, or to the end, and the
                // text is run through Mask. If the masked text differs, it is set and the method
                // returns. That setText runs this watcher again with the masked text, which then
                // passes unchanged and goes on to store the answer.
                String currentMask = (String) questao.getProperties().get("mask");
                String originText = editText.getText().toString();
                if ((currentMask != "") && (currentMask != null)) {
                    // Sets the cursor position before the first space, or at the end
                    if (originText.length() > 0) {

                        int indexOfVirgula = originText.indexOf(" ");
                        if (indexOfVirgula != -1) {
                            editText.setSelection(indexOfVirgula);
                        } else {
                            editText.setSelection(originText.length());
                        }
                    }

                    Mask maskUsed = new Mask(editText.getContext(), mask);
                    maskUsed.setText(originText);
                    String newText = maskUsed.getText(false).toString();
                    if (!newText.equals(originText)) {
                        editText.setText(newText);
                        return;
                    }
                }

                // geometry_length and percent_geometry_size store the raw value from fields rather
                // than the rounded text on screen; every other field stores the text as typed.
                if (questao.getListaResposta() != null && questao.getListaResposta().size() != 0) {
                    if (questao.getField().toUpperCase().equals("geometry_length".toUpperCase())) {
                        String resposta = fields.get("geometry_length").toString();
                        questao.setValueResposta(resposta, position);
                    } else if (questao.getField().toUpperCase().equals("percent_geometry_size".toUpperCase())) {
                        String resposta = fields.get("percent_geometry_size").toString();
                        questao.setValueResposta(resposta, position);
                    } else {
                        if (questao.isDateForm()) {
                            questao.setResposta(originText, position);
                        } else {
                            questao.setResposta(originText, position);
                        }
                    }
                } else {
                    questao.setResposta(originText, position);
                }

                // The required row's background is used below to flag values out of range or
                // missing.
                LinearLayout llRequired = (LinearLayout) layEditText.findViewById(R.id.ll_required);
                // Subform fields report every edit through onLastSubFormChanged, whether or not
                // change events are enabled.
                if (questao.isSubformChild()) {
                    if (onWorkflowListFormDataChangeListener != null) {
                        onWorkflowListFormDataChangeListener.onLastSubFormChanged(questao.getField(), position);
                    }
                }

                // Once the text changes, the prefix label is hidden and the icon shown.
                try {
                    if (finalTxvwPrefix != null) {
                        finalTxvwPrefix.setVisibility(View.GONE);
                        finalLogo.setVisibility(View.VISIBLE);
                    }

                    //VALIDATE MIN AND MAX SUBFORM
                    if (questao.isSubformChild()) {
                        // Each bound comes from the min or max property. One that contains
                        // execution.getVariable is evaluated as JavaScript and also cut for
                        // display; otherwise it is parsed as a number. A literal bound that fails
                        // to parse throws NumberFormatException into the outer catch, which skips
                        // the rest of the validation.
                        Double valueMin = null;
                        Double valueMax = null;
                        String valueMinToShow = null;
                        String valueMaxToShow = null;
                        if (questao.getPropertyValue("min") != null) {
                            if (questao.getPropertyValue("min").contains("execution.getVariable")) {
                                try {
                                    JavaScriptHelper js = new JavaScriptHelper();
                                    Object ret = js.getResultFromJS(questao.getPropertyValue("min"), workflowTool.currentWorkflowRequest.getAttributeFragment(), null);
                                    if (ret != null) {
                                        Object b = ret instanceof NativeJavaObject ? ((NativeJavaObject) ret).unwrap() : ret;
                                        valueMin = Double.valueOf(b.toString());
                                        valueMinToShow = roundValue(String.valueOf(valueMin), questao.getPropertyValue("precision"));
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else if (questao.getPropertyValue("min") != null) {
                                valueMin = Double.valueOf(questao.getPropertyValue("min"));
                            }

                        }
                        if (questao.getPropertyValue("max") != null) {
                            if (questao.getPropertyValue("max").contains("execution.getVariable")) {
                                try {
                                    JavaScriptHelper js = new JavaScriptHelper();
                                    Object ret = js.getResultFromJS(questao.getPropertyValue("max"), workflowTool.currentWorkflowRequest.getAttributeFragment(), null);
                                    if (ret != null) {
                                        Object b = ret instanceof NativeJavaObject ? ((NativeJavaObject) ret).unwrap() : ret;
                                        valueMax = Double.valueOf(b.toString());
                                        valueMaxToShow = roundValue(String.valueOf(valueMax), questao.getPropertyValue("precision"));
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else if (questao.getPropertyValue("max") != null) {
                                valueMax = Double.valueOf(questao.getPropertyValue("max"));
                            }
                        }

                        // Only digits and dots are kept, so "12.5 ha" is read as 12.5. Empty text
                        // throws NumberFormatException into the outer catch, which also skips the
                        // required check below.
                        Double valueCurr = Double.valueOf(editText.getText().toString().replaceAll("[^\\.0123456789]", ""));
                        // A value below min sets an error naming the display bound when there is
                        // one, otherwise the raw Double. Above max works the same way, and a value
                        // in range resets the row to white. For example, a literal min of "10"
                        // with text "8" gives the too-small message with "10.0".
                        if (valueMin != null && (valueCurr < valueMin)) {
                            if (valueMinToShow != null && !valueMinToShow.equals("")) {
                                editText.setError(String.format(context.getString(R.string.workflow_msg_too_small), valueMinToShow));
                            } else {
                                editText.setError(String.format(context.getString(R.string.workflow_msg_too_small), valueMin.toString()));
                            }
                            llRequired.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.form_required_background));
                        } else if (valueMax != null && (valueCurr > valueMax)) {
                            if (valueMaxToShow != null && !valueMaxToShow.equals("")) {
                                editText.setError(String.format(context.getString(R.string.workflow_msg_too_big), valueMaxToShow));
                            } else {
                                editText.setError(String.format(context.getString(R.string.workflow_msg_too_big), valueMax.toString()));
                            }
                            llRequired.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.form_required_background));
                        } else {
                            llRequired.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.white));
                        }

                    }
                    // Empty text is flagged as required only when the question has no mobile_value
                    // and the required marker is visible; applyRequiredIndicator sets that
                    // visibility for subform fields.
                    String mobileValueVar = (String) questao.getPropertyValue("mobile_value");
                    if ((mobileValueVar == null || mobileValueVar.isEmpty())
                            && layEditText.findViewById(R.id.fl_required).getVisibility() == View.VISIBLE
                            && "".equals(editText.getText().toString())) {
                        llRequired.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.form_required_background));
                        editText.setError(context.getString(R.string.workflow_msg_required));
                    }
                } catch (NumberFormatException e) {
                }
                // Notifica a mudança do campo
                if (questao.isOnChangeEventEnabled()) {
                    // A subform field with change events enabled notifies here, and the next block
                    // notifies again, since onCreate is always false when this code runs.
                    if (questao.isSubformChild()) {
                        if (onWorkflowListFormDataChangeListener != null) {
                            onWorkflowListFormDataChangeListener.onEditTextChanged(questao.getField(), position);
                        }
                    }
                }
                if (questao.isOnChangeEventEnabled() && !onCreate) {
                    if (onWorkflowListFormDataChangeListener != null) {
                        onWorkflowListFormDataChangeListener.onEditTextChanged(questao.getField(), position);
                    }
                }
                // Change events are enabled after each edit, so a question whose flag starts off
                // only notifies from its second edit on.
                questao.setOnChangeEventEnabled(true);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // A field left empty after every source above gets an explicit empty answer at this
        // position.
        if (editText.getText().toString() == null || editText.getText().toString().equals("")) {
            questao.setResposta("", position);
        }
        if (modoExibicao) {
            editText.setFocusable(false);
        }

        // A map question inside a subform returns the map focuser instead; the answer stored above
        // for it stays in place.
        if (questao.isSubformChild() && questao.getType().equalsIgnoreCase("map")) {
            return QuestionMapFocuser(questao, position);
        } else {
            return layEditText;
        }
    }


    /**
     * Builds a searchable select whose options are the question's select list with an empty entry
     * first. It restores the stored answer, writes selections back, and registers the select for
     * parent-child filtering when it names a parent_select.
     */
    private ViewGroup questionSpinner(final WorkflowFormData questao, final int position) {
        if (questao.getField() == null || questao.getField().isEmpty()) {
            return null;
        }

        final WorkflowResposta opcao = new WorkflowResposta();

        LinearLayout spinnerlayout = (LinearLayout) View.inflate(context, R.layout.question_builder_spinner, null);
        spinnerlayout.setTag("group_question_" + questao.getId());
        ImageView logo = (ImageView) spinnerlayout.findViewById(R.id.igvwField);
        logo.setImageResource(R.drawable.ic_question_select);
        logo.setVisibility(View.INVISIBLE);
        TextView label = (TextView) spinnerlayout.findViewById(R.id.txvwField);
        label.setText(questao.getLabel());

        final SearchableSpinner spinner = (SearchableSpinner) spinnerlayout.findViewById(R.id.ssField);

        final LinearLayout ll_spinner = (LinearLayout) spinnerlayout.findViewById(R.id.ssLinearLayout);
        final boolean isSubformField = questao.isSubformChild();

        // Same tag and id scheme as the text input: a per-item tag with "_R" plus the index inside
        // a subform, and the question id at top level.
        if (isSubformField) {
            applyRequiredIndicator(questao, spinnerlayout);
            String tag = "field_" + questao.getId() + "_R" + position;
            spinner.setTag(tag);
            spinner.setId(tag.hashCode());
        } else {
            spinner.setTag("field_" + questao.getId());
            spinner.setId(questao.getId());
        }


        // Long press copies the id of the currently selected option to every request, with the
        // same exclusions as the text input.
        ll_spinner.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isSubformField || !validateLongPressQuestionItem(questao))
                    return false;

                new AlertDialog.Builder(context)
                        .setTitle("")
                        .setMessage(workflowTool.getString(R.string.apply_to_all_requests))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // continue with copying this field to all requests
                                WorkflowFormDataSelect questaoSelected = (WorkflowFormDataSelect) spinner.getSelectedItem();
                                copyRespostaFromAllRequest(questao, questaoSelected.getId(), position);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return false;
            }
        });


        // The options are a shallow copy of the question's select list, so inserting the empty
        // entry and sorting do not change the question's own list. A question with no select list
        // gets an empty list.
        List<WorkflowFormDataSelect> opcoes = questao.getSelect() == null ? new LinkedList<WorkflowFormDataSelect>() : (List<WorkflowFormDataSelect>) ((ArrayList) questao.getSelect()).clone();

        // collection.parameters.sort is a JSON array, and only the first entry's direction is
        // read. The options are sorted by their natural order and reversed when the direction
        // starts with "des". A parse failure leaves the order unchanged.
        if (questao.hasPropety("collection.parameters.sort")) {
            try {
                String jsonString = questao.getPropertyValue("collection.parameters.sort");
                JsonParser parser = new JsonParser();
                JsonArray jsonArray = (JsonArray) parser.parse(jsonString);
                String sortDirection = jsonArray.get(0).getAsJsonObject().get("direction").getAsString();

                Collections.sort(opcoes);
                if (sortDirection.startsWith("des")) {
                    Collections.reverse(opcoes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An empty entry with id "" is always inserted at index 0, so adapter position 0 means no
        // answer and real options start at 1.
        WorkflowFormDataSelect empty = new WorkflowFormDataSelect();
        empty.setValue(context.getString(R.string.label_empty));
        empty.setId("");


        opcoes.add(0, empty);
        ArrayAdapter<WorkflowFormDataSelect> adapter = new ArrayAdapter<WorkflowFormDataSelect>(context, android.R.layout.simple_spinner_item, opcoes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The id is set back to the question id here, replacing the hashed id given to subform
        // spinners above; the per-item tag stays.
        spinner.setId(questao.getId());


        applyProperties(questao, spinner);

        // In display mode the spinner ignores clicks, focus and touch.
        if (modoExibicao) {
            spinner.setClickable(false);
            spinner.setFocusable(false);
            spinner.setTouch(false);
        }

        // The stored answer at this position is matched against the option ids and selected. The
        // listener set below still receives this initial selection when the spinner is laid out,
        // and that call sees lastAnswer as " ".
        if (questao.getListaResposta() != null && (questao.getListaResposta().size() > position)) {
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                WorkflowFormDataSelect selected = (WorkflowFormDataSelect) spinner.getAdapter().getItem(i);

                if (selected.getId().equals(questao.getListaResposta().get(position).getResposta())) {
                    spinner.setOnItemSelectedListener(null);
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        // One-element array so the anonymous listener can update it. The initial " " marks the
        // first callback, which is treated as a filter call and stores the answer with
        // initResposta instead of setResposta.
        final String[] lastAnswer = {" "};

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                boolean isFilterCall = " ".equals(lastAnswer[0]);

                boolean isDefinedAsAutoCompleteField = false;

                // Choosing any real option, position above 0, resets the required background to
                // white.
                if (arg2 > 0) {
                    LinearLayout llRequired = (LinearLayout) spinnerlayout.findViewById(R.id.ll_required);
                    llRequired.setBackgroundColor(Color.WHITE);
                }
                WorkflowFormDataSelect questaoSelected = (WorkflowFormDataSelect) arg0.getItemAtPosition(arg2);

                // A question with default_mobile_value processes every selection, even one that
                // repeats the last id.
                if (questao.getProperties().get("default_mobile_value") != null) {
                    isDefinedAsAutoCompleteField = true;
                }

                // Repeating the last selected id skips the answer and filtering work, but the
                // change listener, the auto-select below and the default_mobile_value store still
                // run.
                if (!questaoSelected.getId().equals(lastAnswer[0]) || isDefinedAsAutoCompleteField) {
                    lastAnswer[0] = questaoSelected.getId();
                    // A select that has children and a data source reloads the options of its
                    // dependent selects with the chosen id; on the first callback the subform
                    // children are not filtered.
                    if (questao.getIdDataSource() != null && questao.isSelectAndHasChildren()) {
                        filterChildren(questaoSelected.getId(), questao.getIdDataSource(), isFilterCall);
                    }

                    // For CD_PROJETO with existing answers, a non-blank project id is looked up
                    // for its unit abbreviation. Without one, the logged user's AREA_UNIT
                    // preference is used, and "ha" is used when reading the preferences throws.
                    // The abbreviation goes into fields for the geometry_length display.
                    if (questao.getListaResposta() != null && questao.getListaResposta().size() != 0) {
                        if (questao.getField().toUpperCase().equals("CD_PROJETO".toUpperCase())) {
                            if (fields != null) {
                                if (!questaoSelected.getId().trim().equals("")) {
                                    try {
                                        ProjetoUnidadeMedidaDAO daoProj = new ProjetoUnidadeMedidaDAO();
                                        String unidadeMedidaAbrev = daoProj.getUnidadeMedidaAbrevByProject(Integer.parseInt(questaoSelected.getId()));
                                        if (unidadeMedidaAbrev == null) {
                                            try {
                                                UserPreferenceDAO prefUserDAO = new UserPreferenceDAO();
                                                List<UserPreference> listUserPreferences = prefUserDAO.getLoggedUserPreference();
                                                if (listUserPreferences.size() > 0) {
                                                    for (UserPreference userPref : listUserPreferences) {
                                                        if (userPref.getPreferenceKey().equals("AREA_UNIT")) {
                                                            unidadeMedidaAbrev = userPref.getUnit().getAbbreviation();
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (Exception err) {
                                                unidadeMedidaAbrev = "ha";
                                            }
                                        }
                                        fields.put("UNIT_MEASURE_ABREV", unidadeMedidaAbrev);

                                        if (editTextAreaValue != null) {
                                            List<WorkflowFormData> listForm = dynamicForm;
                                            for (WorkflowFormData questAreaValue : listForm) {
                                                if (!questAreaValue.getField().toUpperCase().equals("geometry_length".toUpperCase())) {
                                                    continue;
                                                } else {
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception err) {
                                        err.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        // With no answers yet, the choice is recorded in the local opcao object
                        // rather than in the question.
                        opcao.setIdQuestao(questao.getField());
                        opcao.setResposta(questaoSelected.getId());
                    }

                    // mobile_value is taken literally unless it contains "@", in which case it is
                    // evaluated. Errors and a null result give "".
                    String mobileValueResult = "";
                    try {
                        if (questao.getProperties().get("mobile_value") != null && !questao.getProperties().get("mobile_value").equals("")) {
                            JavaScriptHelper js = new JavaScriptHelper();

                            String js_script = (String) questao.getProperties().get("mobile_value");
                            mobileValueResult = js_script;

                            if (js_script.contains("@")) {
                                Object ret = js.getResultFromJS(js_script, workflowTool.currentWorkflowRequest.getAttributeFragment(), null);
                                if (ret != null) {
                                    if (ret instanceof NativeJavaObject) {
                                        NativeJavaObject b = (NativeJavaObject) ret;
                                        mobileValueResult = b.unwrap().toString();
                                    } else {
                                        mobileValueResult = String.valueOf(ret);
                                    }
                                } else {
                                    mobileValueResult = "";
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mobileValueResult = "";
                    }

                    boolean applyRenderFormValue = false;
                    int formValue = 0;

                    // A result that parses as a positive integer replaces the chosen id as the
                    // answer, so "3" stores "3" whatever option was picked. Zero, negative numbers
                    // and non-numbers are ignored.
                    if (!mobileValueResult.equalsIgnoreCase("")) {
                        try {
                            formValue = Integer.parseInt(mobileValueResult);
                            if (formValue > 0) {
                                applyRenderFormValue = true;
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // The first callback always uses initResposta; later ones use setResposta
                    // unless a mobile_value number applies.
                    if (isFilterCall) {
                        if (applyRenderFormValue) {
                            questao.initResposta(String.valueOf(formValue), position);
                        } else {
                            questao.initResposta(questaoSelected.getId(), position);
                        }
                    } else {
                        if (applyRenderFormValue) {
                            questao.initResposta(String.valueOf(formValue), position);
                        } else {
                            questao.setResposta(questaoSelected.getId(), position);
                        }
                    }
                }

                //deve ficar depois do setResposta
                if (onWorkflowListFormDataChangeListener != null) {
                    onWorkflowListFormDataChangeListener.onSpinnerChanged(questao.getField(), position);
                }
                // Runs after every selection, including repeated ones.
                setFirstValueForSelectInput(arg0);

                // For default_mobile_value questions the picked id is stored last, so it overrides
                // any answer written earlier in this call, including the auto-selected one.
                if (isDefinedAsAutoCompleteField == true) {
                    questao.setResposta(questaoSelected.getId(), position);
                }
            }

            // When autoSelect is on, which is the default unless the property is other than
            // "true", and the adapter holds exactly two entries (the empty entry plus one real
            // option), that option is stored and selected. setSelection(1, true) delivers a new
            // selection to this same listener.
            private void setFirstValueForSelectInput(AdapterView<?> arg0) {
                try {
                    boolean autoSelect = true;

                    if (questao.hasPropety("autoSelect")) {
                        autoSelect = questao.getPropertyValue("autoSelect").equalsIgnoreCase("true");
                    }
                    if (autoSelect && spinner.getAdapter().getCount() == 2) {
                        WorkflowFormDataSelect questaoSelectedPos1 = (WorkflowFormDataSelect) arg0.getItemAtPosition(arg0.getCount() - 1);
                        questao.setResposta(questaoSelectedPos1.getId(), position);
                        spinner.setSelection(1, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Questions with parent_select and a data source are registered in spinnerList. Top-level
        // ones are added on every build. A subform child is added once per spinner tag, so once
        // per item index; it gets the empty entry's text as its answer when its slot is empty, and
        // is filtered at once by its parent's current value.
        if ((questao.getProperties().get("parent_select") != null)) {
            String parentSelect = (String) questao.getProperties().get("parent_select");
            //Mantem o filho em si somente o familiar mais antigo
            if (questao.getIdDataSource() != null) {
                if (!questao.isSubformChild()) {
                    spinnerList.add(new WorkflowSelectFamily(spinnerList.size(), parentSelect, questao, spinner, position));
                } else {

                    boolean jaFoiAdd = false;
                    for (WorkflowSelectFamily spinnerAdded : this.spinnerList) {
                        if ((spinnerAdded.spinner.getTag().toString()).equals(spinner.getTag().toString())) {
                            jaFoiAdd = true;
                            break;
                        }
                    }
                    if (!jaFoiAdd) {
                        if (questao.getValueResposta(position) == null || questao.getValueResposta(position).equals("")) {
                            questao.setResposta(empty.toString(), position);
                        }
                        spinnerList.add(new WorkflowSelectFamily(spinnerList.size(), parentSelect, questao, spinner, position));
                        applyFilterInDependentSubformSpinner(parentSelect, position);
                    }
                }
            }
        }

        // When the selection is the empty entry or has empty text, the answer at this position is
        // set to "".
        if (spinner.getSelectedItem().toString().equals(empty.toString())
                || spinner.getSelectedItem().toString().equals("")
                || spinner.getSelectedItem() == null)
            questao.setResposta("", position);

        return spinnerlayout;
    }


    /**
     * Builds the subform frame: a label and arrow that toggle the item list, an add button, and
     * the items built by buildSubform.
     */
    private ViewGroup questionSubform(WorkflowFormData questao) {

        LinearLayout subForm = (LinearLayout) View.inflate(context, R.layout.question_builder_subform, null);

        LinearLayout containerItemsSubform = (LinearLayout) subForm.findViewById(R.id.subform_container);

        TextView txvSubformLabel = (TextView) subForm.findViewById(R.id.txvwFieldLabel);
        ImageButton imbtAddSubform = (ImageButton) subForm.findViewById(R.id.imbt_add_subform);
        subForm.setTag("group_question_" + questao.getId());

        buildSubform(questao, subForm, containerItemsSubform, txvSubformLabel, imbtAddSubform);

        return subForm;
    }

    /**
     * Toggles the item list, with the arrow pointing down while the list is hidden and up while it
     * is shown.
     */
    private void setListVisible(LinearLayout container, ImageView logo) {
        if (container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
            logo.setImageResource(R.drawable.arrow_down);
        } else {
            container.setVisibility(View.VISIBLE);
            logo.setImageResource(R.drawable.arrow_up);
        }
    }

    /**
     * Prepares the child answers for a new geometry item at index. A child that already has
     * answers, but no more than index of them, gets one copy of its first answer appended when it
     * is flag_spatial_update, percent_geometry_size or has use_geometry_value. The geometry fields
     * in the inner test are skipped, so percent_geometry_size is never copied.
     */
    private void copyRespToSubItemIfUseGeoValue(WorkflowFormData questao, int index) {
        List<WorkflowFormData> listSubItems = questao.getSubform();
        for (WorkflowFormData quest : listSubItems) {
            // For example, with index 2, a child holding 2 answers passes this test and grows to
            // 3, while one holding 3 answers is left as it is.
            if (quest.getListaResposta().size() > 0 && (quest.getListaResposta().size() <= index)) {
                if (quest.getField().toUpperCase().equals("flag_spatial_update".toUpperCase())
                        || quest.getField().toUpperCase().equals("percent_geometry_size".toUpperCase())
                        || quest.getProperties().containsKey("use_geometry_value")) {
                    if (quest.getField().toUpperCase().equals("geometry_length".toUpperCase())
                            || quest.getField().toUpperCase().equals("percent_geometry_size".toUpperCase())
                            || quest.getField().toUpperCase().equals("GEOMETRY_ID".toUpperCase())
                            || quest.getField().toUpperCase().equals("map".toUpperCase())) {
                        continue;
                    }
                    String resposta = quest.getListaResposta().get(0).getResposta();
                    quest.getListaResposta().add(new WorkflowResposta().setResposta(resposta));
                }
            }
        }
    }

    /**
     * Builds the items of a subform into layForm and is called again after a removal. With
     * geometry, exactly geometriesCount items are built, and items cannot be added or removed.
     * Without geometry, one item is built per existing parent answer, and the add controls are
     * shown.
     */
    private void buildSubform(final WorkflowFormData questao, final LinearLayout layForm, final LinearLayout containerItemsSubform,
                              final TextView txvSubformLabel, final ImageButton imbtAddSubform) {

        ImageView igvwField = layForm.findViewById(R.id.igvwField);
        TextView txvAddSubformField = layForm.findViewById(R.id.text_add_subform);

        igvwField.setOnClickListener(v -> setListVisible(containerItemsSubform, igvwField));
        txvSubformLabel.setOnClickListener(v -> setListVisible(containerItemsSubform, igvwField));
        txvSubformLabel.setText(questao.getLabel());

        if (questao.subFormHasGeometry()) {
            imbtAddSubform.setVisibility(View.GONE);
            if (txvAddSubformField != null) txvAddSubformField.setVisibility(View.GONE);
            // Missing parent answers are added with the 1-based index as their text. For
            // geometriesCount 3 and one stored answer, answers "2" and "3" are added, and the
            // items are labeled 1, 2 and 3.
            for (int i = 0; i < this.geometriesCount; i++) {
                String indice = "" + (i + 1);
                if (questao.getListaResposta().size() <= i) {
                    questao.getListaResposta().add(new WorkflowResposta().setResposta(indice));
                    copyRespToSubItemIfUseGeoValue(questao, i);
                }
                WorkflowResposta value = questao.getListaResposta().get(i);
                addSubformItem(questao, containerItemsSubform, layForm, txvSubformLabel, imbtAddSubform, value, indice);
            }

        } else {
            imbtAddSubform.setVisibility(View.VISIBLE);
            if (txvAddSubformField != null) txvAddSubformField.setVisibility(View.VISIBLE);
            for (int i = 0; i < questao.getListaResposta().size(); i++) {
                WorkflowResposta value = questao.getListaResposta().get(i);
                String indice = "" + (i + 1);
                addSubformItem(questao, containerItemsSubform, layForm, txvSubformLabel, imbtAddSubform, value, indice);
            }
        }

        if (txvAddSubformField != null) {
            txvAddSubformField.setOnClickListener(v -> {
                imbtAddSubform.performClick();
            });
        }

        // Adds a parent answer whose text is the next 1-based index, builds its item, opens the
        // list and turns the arrow up. The scroll listener is removed before being added, so it is
        // never attached twice.
        imbtAddSubform.setOnClickListener(v -> {
            String indice = "" + (questao.getListaResposta().size() + 1);
            containerItemsSubform.removeOnLayoutChangeListener(func);
            containerItemsSubform.addOnLayoutChangeListener(func);
            questao.getListaResposta().add(new WorkflowResposta().setResposta(indice));
            WorkflowResposta resposta = questao.getListaResposta().get(questao.getListaResposta().size() - 1);
            addSubformItem(questao, containerItemsSubform, layForm, txvSubformLabel, imbtAddSubform, resposta, indice);
            containerItemsSubform.setVisibility(View.VISIBLE);
            igvwField.setImageResource(R.drawable.arrow_up);
        });
    }

    /**
     * Inflates one subform item and builds every child question into it, with the item's index as
     * the answer slot.
     */
    private void addSubformItem(WorkflowFormData questao, LinearLayout containerItemsSubform, LinearLayout layForm, TextView txvSubformLabel, ImageButton imbtAddSubform, WorkflowResposta resposta, String indice) {
        LinearLayout subformItem = (LinearLayout) View.inflate(context, R.layout.container_subform_item, null);
        LinearLayout layoutItemsSubform = (LinearLayout) subformItem.findViewById(R.id.subform_items);
        TextView txtSubformIndicator = (TextView) subformItem.findViewById(R.id.txvw_subform_indicator);
        ImageButton imbtRemoveSubform = (ImageButton) subformItem.findViewById(R.id.imbt_remove_subform);

        txtSubformIndicator.setText(indice);
        // The index is the answer's position in the parent list. It tags the item and is passed as
        // the answer slot to each child builder, so the child answers at that index belong to this
        // item.
        int subformIndex = questao.getListaResposta().indexOf(resposta);
        subformItem.setTag(SubformContainerItem + subformIndex);
        layoutItemsSubform.setTag(SubforItems + subformIndex);

        // Listener para quando vazio só garantir que o container fique aberto
        txtSubformIndicator.setOnClickListener(view -> {
            if (subformItem.getVisibility() != View.VISIBLE)
                subformItem.setVisibility(View.VISIBLE);
        });

        for (WorkflowFormData q : questao.getSubform()) {
            ViewGroup quest = (ViewGroup) getQuestao(q, subformIndex);
            layoutItemsSubform.addView(quest);
        }

        // After confirmation the answer is removed from the parent list and the matching child
        // answers from each child. Then every item view is removed from layForm, the subform child
        // entries are dropped from spinnerList, and the subform is rebuilt, so the remaining items
        // are numbered again from 1.
        imbtRemoveSubform.setOnClickListener(v -> {
            DialogUtils.showConfirmDialog(context, context.getString(R.string.label_workflow), context.getString(R.string.deletar_item_subform),
                    context.getString(R.string.label_sim), (dialog, which) -> {

                        // The slot is read before the removal, because indexOf no longer finds the
                        // answer once it has been removed.
                        int slot = questao.getListaResposta().indexOf(resposta);
                        questao.getListaResposta().remove(resposta);
                        try {
                            if (questao.isSubformParent()) {
                                for (WorkflowFormData q : questao.getSubform()) {
                                    // idx is one more than the item's slot in the parent list, so
                                    // idx - 1 is the child answer slot. A child with fewer than
                                    // idx answers is left as is.
                                    int idx = slot + 1;
                                    if (idx > 0 && q.getListaResposta().size() >= idx) {
                                        q.getListaResposta().remove(idx - 1);
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // Walking backwards keeps the remaining child indices valid while views
                        // are removed.
                        for (int i = layForm.getChildCount() - 1; i >= 0; i--) {
                            Object itemTag = layForm.getChildAt(i).getTag();
                            if (itemTag != null && itemTag.toString().startsWith(SubformContainerItem)) {
                                layForm.removeViewAt(i);
                            }
                        }
                        // Subform child selects are registered again as the items are rebuilt, so
                        // the old entries are cleared first.
                        clearAllDependentSubformSpinnerList();
                        buildSubform(questao, layForm, containerItemsSubform, txvSubformLabel, imbtAddSubform);


                    },
                    context.getString(R.string.label_nao),
                    (dialog, which) ->

                            dialog.dismiss());
        });

        // Geometry items are tied to geometries and cannot be removed; INVISIBLE keeps the
        // button's space.
        if (questao.subFormHasGeometry())
            imbtRemoveSubform.setVisibility(View.INVISIBLE);
        else
            imbtRemoveSubform.setVisibility(View.VISIBLE);

        layForm.addView(subformItem);
    }




    /**
     * Reloads the options of every registered select whose parent_select equals the changed
     * select's data source, with the chosen value as the filter. An empty value loads no options
     * besides the empty entry. With eliminarFilhosSubForm true, the loop stops at the first
     * subform child entry, so the entries after it are not filtered either.
     */
    private void filterChildren(String value, String idDataSource, boolean eliminarFilhosSubForm) {
        if (spinnerList != null) {
            for (WorkflowSelectFamily s : this.spinnerList) {

                if (s.getQuestao().isSubformChild() && eliminarFilhosSubForm) {
                    return;
                }

                if (s.getParentSelect().equals(idDataSource)) {
                    List<WorkflowFormDataSelect> opcoes = null;
                    if (!value.equals("")) {
                        opcoes = Database.TABLE_WORKFLOW_DATA_SELECT.get(s.getQuestao().getIdDataSource(), s.getQuestao().getId(), value);
                    }

                    if (opcoes == null) {
                        opcoes = new ArrayList<>();
                    }

                    s.getQuestao().setSelect(opcoes);
                    WorkflowResposta valueAntigo = null;
                    // The first answer is kept if its id is among the new options and blanked
                    // otherwise. A blanked answer then matches the empty entry's id "", so the
                    // question keeps one blank answer and position 0 is selected.
                    if (s.getQuestao().getListaResposta() != null && s.getQuestao().getListaResposta().size() > 0) {
                        valueAntigo = s.getQuestao().getListaResposta().get(0);
                        boolean existsValueAntigo = false;
                        for (WorkflowFormDataSelect item : s.getQuestao().getSelect()) {
                            if (item.getId().equals(s.getQuestao().getListaResposta().get(0).getResposta())) {
                                existsValueAntigo = true;
                                break;
                            }
                        }
                        if (!existsValueAntigo) valueAntigo.setResposta("");
                    }
                    // The answer list is replaced by an empty list, and the old answer object is
                    // added back only once it is matched below.
                    s.getQuestao().setListaResposta(new ArrayList<WorkflowResposta>());
                    WorkflowFormDataSelect empty = new WorkflowFormDataSelect();
                    empty.setValue(context.getString(R.string.label_empty));
                    empty.setId("");
                    opcoes.add(0, empty);
                    ArrayAdapter<WorkflowFormDataSelect> adapter = new ArrayAdapter<WorkflowFormDataSelect>(context, android.R.layout.simple_spinner_item, opcoes);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    s.spinner.setAdapter(adapter);

                    if (valueAntigo != null) {
                        for (int i = 0; i < opcoes.size(); i++) {
                            if (opcoes.get(i).getId().equals(valueAntigo.getResposta())) {
                                s.getQuestao().addResposta(valueAntigo);
                                // The animated selection calls the child spinner's listener, which
                                // can in turn filter that child's own dependents.
                                s.spinner.setSelection(i, true);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a yes/no switch whose text follows its state and whose answer is stored as "true" or
     * "false".
     */
    private ViewGroup questionSwitch(final WorkflowFormData questao, final int position) {
        if (questao.getField() == null || questao.getField().isEmpty()) {
            return null;
        }

        LinearLayout booleanLayout = (LinearLayout) View.inflate(context, R.layout.question_builder_boolean, null);
        booleanLayout.setTag("group_question_" + questao.getId());
        TextView label = (TextView) booleanLayout.findViewById(R.id.txvwField);
        label.setText(questao.getLabel());

        final Switch boolSwitch = (Switch) booleanLayout.findViewById(R.id.swField);

        LinearLayout ll_switch = (LinearLayout) booleanLayout.findViewById(R.id.swLinearLayout);
        final boolean isSubformField = questao.isSubformChild();

        if (isSubformField) {
            applyRequiredIndicator(questao, booleanLayout);
            String tag = "field_" + questao.getId() + "_R" + position;
            boolSwitch.setTag(tag);
            boolSwitch.setId(tag.hashCode());
        } else {
            boolSwitch.setTag("field_" + questao.getId());
            boolSwitch.setId(questao.getId());
        }

        // Long press copies "true" or "false", taken from the switch state, to every request, with
        // the same exclusions as the other builders.
        ll_switch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isSubformField || !validateLongPressQuestionItem(questao))
                    return false;

                new AlertDialog.Builder(context)
                        .setTitle("")
                        .setMessage(workflowTool.getString(R.string.apply_to_all_requests))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // continue with copying this field to all requests
                                String resposta = (boolSwitch.isChecked() ? Boolean.TRUE : Boolean.FALSE).toString();
                                copyRespostaFromAllRequest(questao, resposta, position);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return false;
            }
        });


        // The text starts as "no" and is set to match the state once the initial value is known.
        boolSwitch.setText(R.string.label_nao);
        applyProperties(questao, boolSwitch);
        if (modoExibicao) {
            boolSwitch.setClickable(false);
            boolSwitch.setFocusable(false);
        }
        // mobile_value is evaluated the same way as in the select builder: literal text without
        // "@", the script result with "@", and "" on error or a null result.
        String mobileValueResult = "";
        try {
            if (questao.getProperties().get("mobile_value") != null && !questao.getProperties().get("mobile_value").equals("")) {
                JavaScriptHelper js = new JavaScriptHelper();

                String js_script = (String) questao.getProperties().get("mobile_value");
                mobileValueResult = js_script;

                if (js_script.contains("@")) {
                    Object ret = js.getResultFromJS(js_script, workflowTool.currentWorkflowRequest.getAttributeFragment(), null);
                    if (ret != null) {
                        if (ret instanceof NativeJavaObject) {
                            NativeJavaObject b = (NativeJavaObject) ret;
                            mobileValueResult = b.unwrap().toString();
                        } else {
                            mobileValueResult = String.valueOf(ret);
                        }
                    } else {
                        mobileValueResult = "";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mobileValueResult = "";
        }

        // A mobile_value result of true or false, in any case, sets the switch and is stored only
        // for questions that are not visible. Otherwise the stored answer at this position is
        // used. With neither, the answer list is created if missing and "false" is stored.
        if (!mobileValueResult.equals("")
                && (mobileValueResult.equalsIgnoreCase(Boolean.TRUE.toString()) || mobileValueResult.equalsIgnoreCase(Boolean.FALSE.toString()))) {
            boolean valueResposta = Boolean.TRUE.toString().equalsIgnoreCase(mobileValueResult);
            boolSwitch.setText(valueResposta ? R.string.label_sim : R.string.label_nao);
            boolSwitch.setChecked(valueResposta);
            if (!questao.isVisible()) {
                questao.setResposta(mobileValueResult, position);
            }
        } else if (questao.getListaResposta() != null && (questao.getListaResposta().size() > position)) {
            boolean valueResposta = Boolean.TRUE.toString().equalsIgnoreCase(questao.getListaResposta().get(position).getResposta());
            boolSwitch.setText(valueResposta ? R.string.label_sim : R.string.label_nao);
            boolSwitch.setChecked(valueResposta);
        } else {
            if (questao.getListaResposta() == null) {
                questao.setListaResposta(new ArrayList<WorkflowResposta>());
            }
            questao.setResposta("false", position);
        }

        // On a tap the switch toggles before this click handler runs, so the checked-change
        // listener below notifies first and this handler then writes the answer and notifies
        // again.
        boolSwitch.setOnClickListener(v -> {
            boolean isChecked = boolSwitch.isChecked();
            boolSwitch.setText(isChecked ? R.string.label_sim : R.string.label_nao);
            String resposta = (isChecked ? Boolean.TRUE : Boolean.FALSE).toString();
            if (questao.getListaResposta() != null && questao.getListaResposta().size() != 0) {
                questao.setValueResposta(resposta, position);
            } else {
                questao.setResposta(resposta, position);
            }

            if (onWorkflowListFormDataChangeListener != null) {
                onWorkflowListFormDataChangeListener.onSwitchChanged(questao.getField(), position);
            }

        });
        // Also reports state changes made in code after the build, such as setChecked calls made
        // elsewhere.
        boolSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (onWorkflowListFormDataChangeListener != null) {
                onWorkflowListFormDataChangeListener.onSwitchChanged(questao.getField(), position);
            }
        });
        return booleanLayout;

    }

    /**
     * Builds the attachment row: a camera button wired to imageOnClickListener, and a horizontal
     * list of the question's answers.
     */
    private ViewGroup questionAttachment(final WorkflowFormData questao) {

        if (questao.getField() == null || questao.getField().isEmpty()) {
            return null;
        }

        LinearLayout attachmentLayout = (LinearLayout) View.inflate(context, R.layout.question_builder_attachment, null);
        attachmentLayout.setTag("group_question_" + questao.getId());
        ImageView logo = (ImageView) attachmentLayout.findViewById(R.id.igvwField);
        logo.setImageResource(R.drawable.ic_question_paperclip);
        ColorUtils.colorizeDrawable(logo.getDrawable(), ResourcesUtil.getColorFromResources(this.context, R.color.asbestos));
        if (modoExibicao) {
            attachmentLayout.setVisibility(View.GONE);
        }

        TextView label = (TextView) attachmentLayout.findViewById(R.id.txvwField);
        label.setText(questao.getLabel());

        RecyclerviewAttachmentAdapter rc;
        if (questao.getListaResposta() != null) {
            questao.setListaResposta(questao.getListaResposta());
        } else {
            questao.setListaResposta(new ArrayList<WorkflowResposta>());
        }
        LinearLayout buttonCall = (LinearLayout) attachmentLayout.findViewById(R.id.ll_menu_camera);
        buttonCall.setTag(questao.getId());
        buttonCall.setOnClickListener(imageOnClickListener);

        // The adapter receives the question's own answer list, and the camera button, whose tag
        // carries the question id.
        rc = new RecyclerviewAttachmentAdapter(questao.getListaResposta(), context, buttonCall,questao);
        if (questao.getPropertyCount() > 0 && questao.getProperties().containsKey("maxFiles")) {
            // The camera button is disabled once the count reaches maxFiles; for example, maxFiles
            // "3" with 3 attachments disables it. The check runs only while the view is built.
            boolean isEnabled = questao.getListaResposta().size() < Integer.parseInt((String) questao.getProperties().get("maxFiles"));
            buttonCall.setEnabled(isEnabled);
        }

        RecyclerView recyclerView = (RecyclerView) attachmentLayout.findViewById(R.id.horizontal_recycler_view);
        recyclerView.setTag("recyclerview_" + questao.getId());
        recyclerView.setId(questao.getId());

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(rc);


        return attachmentLayout;
    }


    /**
     * Returns true unless a non-empty visible property differs from "true"; "false" and also
     * "TRUE" both give false. Errors are logged and count as visible.
     */
    private boolean isQuestionVisible(WorkflowFormData questao) {
        HashMap<String, String> prop = questao.getProperties();
        if (prop == null) return true;
        try {
            String visible = prop.get("visible");
            if (!TextUtils.isEmpty(visible)) {
                return Boolean.TRUE.toString().equals(visible);
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "isQuestionVisible", e);
        }
        return true;
    }


    /**
     * Applies a series of properties to the question item based on properties data
     *
     * @param wfd The question data
     * @param v   the actual view
     */
    private void applyProperties(WorkflowFormData wfd, View v) {
        // readonly "true" disables the view, and any other non-empty value enables it. textArea
        // "true" sets the multi-line flag on an EditText.
        HashMap<String, String> prop = wfd.getProperties();
        if (prop == null) return;

        try {
            String readOnly = prop.get("readonly");
            if (!TextUtils.isEmpty(readOnly)) {
                v.setEnabled(!Boolean.TRUE.toString().equals(readOnly));
            }

            String textArea = prop.get("textArea");
            if (!TextUtils.isEmpty(textArea) && Boolean.TRUE.toString().equals(textArea)) {
                if (v instanceof EditText) {
                    ((EditText) v).setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                }
            }

            String maxLength = prop.get("maxlength");
            if (!TextUtils.isEmpty(maxLength)) {
                if (v instanceof EditText) {
                    try {
                        int length = Integer.parseInt(maxLength);
                        ((EditText) v).setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
                    } catch (Exception e) {
                        ExceptionManager.writeLog(this.getClass().getName(), "applyProperties / maxLength", e);
                    }
                }
            }

            // maxlength and precision each set a new filter array. precision is applied second, so
            // when both are present only the decimal places filter remains. Values that are not
            // integers are logged and ignored.
            String precision = prop.get("precision");
            if (!TextUtils.isEmpty(precision)) {
                if (v instanceof EditText) {
                    try {
                        int decimals = Integer.parseInt(precision);
                        ((EditText) v).setFilters(new InputFilter[]{new DecimalPlacesInputFilter(decimals)});
                    } catch (Exception e) {
                        ExceptionManager.writeLog(this.getClass().getName(), "applyProperties / precision", e);
                    }
                }
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "applyProperties", e);
        }


    }

    /**
     * Pads a one-digit value with a leading zero: 7 gives "07", while 12 stays "12".
     */
    private String validateNumDate(int value) {
        String result = "";
        if (String.valueOf(value).length() == 1) {
            result += "0" + value;
        } else {
            result += value;
        }

        return result;
    }


    /**
     * Faz a telagem dos dados dos campos
     *
     * @param viewGroup view container
     */
    public void refresh(LinearLayout viewGroup) {
        // Writes the raw geometry length and the unit into the stored geometry_length input, then
        // puts each fields value into the view whose tag equals its key. Each key is expected to
        // match an EditText tag inside viewGroup.
        if (editTextAreaValue != null) {
            editTextAreaValue.setText((fields.get("geometry_length") + " " + fields.get("UNIT_MEASURE_ABREV")));
        }
        for (String tag : fields.keySet()) {
            EditText editText = (EditText) viewGroup.findViewWithTag(tag);
            editText.setText(fields.get(tag).toString());
        }
    }


    /**
     * Cuts the decimal part instead of rounding. The value is returned unchanged when either
     * argument is null or empty, when it has no point, or when the precision is not an integer.
     */
    public static String roundValue(String val, String preci) {
        if (val == null || val.equals("")) {
            return val;
        }
        if (preci == null || preci.equals("")) {
            return val;
        }
        try {
            String r = "";
            String fracao = "";
            // A precision of 0 keeps only the point, so "3.14159" gives "3.".
            Integer prec = Integer.valueOf(preci);
            int indexOfPoint = val.lastIndexOf(".");
            if (indexOfPoint != -1) {
                r = val.substring(0, indexOfPoint);
                fracao = val.substring(indexOfPoint);
                if (fracao.length() > 3) {
                    // The end is prec + 1, capped at the fraction's length, which keeps the point
                    // plus up to prec digits and cuts the rest without rounding. For example, "12.34567" with
                    // precision "2" gives fracao ".34567", which is cut to ".34", so the result is
                    // "12.34". A fraction of at most three characters is returned unchanged
                    // whatever the precision, so "1.25" with precision "1" stays "1.25".
                    fracao = fracao.substring(0, Math.min(fracao.length(), prec + 1));
                    String result = r + fracao;
                    return result;
                } else {
                    return r + fracao;
                }
            }
        } catch (NumberFormatException err) {
            ExceptionManager.writeLog("QuestionBuilder", "roundValue", err);
        }
        return val;
    }


    /**
     * @param question
     */
    public void applyDefaultValue(WorkflowFormData question, int position) {
        // Only when there is no mobile_value, a default_mobile_value exists and the answer at this
        // position is empty is the default evaluated and stored. Any exception thrown on the way
        // is ignored.
        try {
            boolean hasPropety = question.hasPropety("mobile_value");
            boolean hasPropetyDeafault = question.hasPropety("default_mobile_value");
            String answer = question.getValueResposta(position);
            boolean answerEmpty = answer.equals("");
            if (!hasPropety) {
                if (hasPropetyDeafault & answerEmpty) {
                    answer = getAnswerFromJs(question, "default_mobile_value");
                    question.setResposta(answer, position);
                }
            }
        } catch (Exception err) {
        }
    }

    /**
     * Starts from the raw text of the property and returns it unless the script passes
     * isValidJavaScriptExpression. Java objects are unwrapped, DATE results become the device date
     * plus HH:mm, and errors are printed, with the value reached so far returned from the finally
     * block.
     */
    public String getAnswerFromJs(WorkflowFormData question, String prop) {
        String defaultValue = "";
        String property = question.getPropertyValue(prop);
        defaultValue = property;
        try {
            if (question.getProperties().get(prop) != null && !question.getProperties().get(prop).equals("")) {
                JavaScriptHelper js = new JavaScriptHelper();
                // The script run here is always the default_mobile_value property.
                String js_script = (String) question.getProperties().get("default_mobile_value");

                if (!isValidJavaScriptExpression(js_script)) {
                    defaultValue = property;
                } else {
                    Object ret = js.getResultFromJS(js_script, workflowTool.currentWorkflowRequest.getAttributeFragment(), null);
                    if (ret != null) {
                        if (ret instanceof NativeJavaObject) {
                            NativeJavaObject b = (NativeJavaObject) ret;
                            defaultValue = b.unwrap().toString();
                        } else {
                            TypeQuestion tipo = TypeQuestion.getType(question.getType());
                            switch (tipo) {
                                case DATE:
                                    Date teste = js.getDateFromJs(ret);
                                    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                                    DateFormat clock = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                                    defaultValue = dateFormat.format(teste) + " " + clock.format(teste);
                                    break;
                                default:
                                    defaultValue = String.valueOf(ret);
                                    break;
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return defaultValue;
        }
    }

    /**
     * Requires both "@{" and "return" in the expression, so "@{x}" alone is treated as plain text.
     */
    public boolean isValidJavaScriptExpression(String expression) {
        String validator1 = "@{";
        String validator2 = "return";
        return expression.contains(validator1) && expression.contains(validator2);
    }

    /**
     * Filtra o spinner dependente do subform pelo valor atual do select pai
     *
     * @param parentIdDataSource
     */
    private void applyFilterInDependentSubformSpinner(String parentIdDataSource, int position) {
        // Takes the answer at slot 0 of the first top-level question whose data source equals the
        // parent id, or "" when there is none, and filters the dependent selects of the given
        // subform item with it. Errors are printed.
        try {
            String valor = "";
            for (WorkflowFormData q : dynamicForm) {
                if (q.getIdDataSource() != null) {
                    if (q.getIdDataSource().equals(parentIdDataSource)) {
                        valor = q.getValueResposta(0);
                        break;
                    }
                }
            }
            filterDependentSubFormSpinner(valor, parentIdDataSource, position);


        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Works like filterChildren, but only for entries registered for the given subform item index.
     * It reads and clears the answer at that index instead of slot 0 and keeps the answer list as
     * it is.
     */
    private void filterDependentSubFormSpinner(String value, String idDataSource, int indexOfSubformItem) {
        if (spinnerList != null) {
            for (WorkflowSelectFamily s : this.spinnerList) {


                // Both the parent id and the item index must match, so filtering one subform item
                // leaves the same select in other items alone.
                if (s.getParentSelect().equals(idDataSource) && indexOfSubformItem == s.subformIndex) {
                    List<WorkflowFormDataSelect> opcoes = null;
                    if (!value.equals("")) {
                        opcoes = Database.TABLE_WORKFLOW_DATA_SELECT.get(s.getQuestao().getIdDataSource(), s.getQuestao().getId(), value);
                    }

                    if (opcoes == null) {
                        opcoes = new ArrayList<>();
                    }

                    s.getQuestao().setSelect(opcoes);
                    WorkflowResposta valueAntigo = null;
                    if (s.getQuestao().getListaResposta() != null && s.getQuestao().getListaResposta().size() > 0) {
                        valueAntigo = s.getQuestao().getListaResposta().get(indexOfSubformItem);
                        boolean existsValueAntigo = false;
                        for (WorkflowFormDataSelect item : s.getQuestao().getSelect()) {
                            if (item.getId().equals(s.getQuestao().getListaResposta().get(indexOfSubformItem).getResposta())) {
                                existsValueAntigo = true;
                                break;
                            }
                        }
                        if (!existsValueAntigo) {
                            valueAntigo.setResposta("");
                            s.getQuestao().setResposta("", indexOfSubformItem);
                        }
                    }
                    WorkflowFormDataSelect empty = new WorkflowFormDataSelect();
                    empty.setValue(context.getString(R.string.label_empty));
                    empty.setId("");
                    opcoes.add(0, empty);
                    ArrayAdapter<WorkflowFormDataSelect> adapter = new ArrayAdapter<WorkflowFormDataSelect>(context, android.R.layout.simple_spinner_item, opcoes);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    s.spinner.setAdapter(adapter);

                    if (valueAntigo != null) {
                        for (int i = 0; i < opcoes.size(); i++) {
                            if (opcoes.get(i).getId().equals(valueAntigo.getResposta())) {

                                s.spinner.setSelection(i, true);
                                break;
                            }
                        }
                    }
                }
            }
        }


    }

    /**
     * Entries are collected first and removed afterwards, because removing inside the for-each
     * loop would throw ConcurrentModificationException.
     */
    private void clearAllDependentSubformSpinnerList() {
        List<WorkflowSelectFamily> toDelete = new ArrayList<>();


        for (WorkflowSelectFamily spinnerAdded : this.spinnerList) {
            if (spinnerAdded.getQuestao().isSubformChild()) {
                toDelete.add(spinnerAdded);
            }
        }

        for (WorkflowSelectFamily spinnerallowed : toDelete) {
            spinnerList.remove(spinnerallowed);
        }
    }

    /**
     * Identifies the type of question based on the answer.<br/>
     * Types of questions:
     * <ul>
     * <li> STRING ("text" on workflow definition) </li>
     * <li> LONG "long" on workflow definition)
     * <li> DATE ("date" on workflow definition)
     * <li> ANEXO ("attachment" on workflow definition)
     * <li> BOOLEAN ("boolean" on workflow definition)
     * <li> SELECT
     * </ul>
     * Final answer sent to backend is based on this type.
     */
    public enum TypeQuestion {
        /**
         * The order of these constants is not used; getType chooses a constant by name.
         */
        STRING, LONG, SELECT, DATE, ANEXO, BOOLEAN, NUMBER, SUBFORM;

        /**
         * This is a undecided; if the response is simple text, then the answer is typed as STRING and the type is returned;
         * if a numeric input is intended, then the answer is LONG </br>
         * if a selection is intended, the answer is type SELECT </br>
         * if it is a file, the answer is type ANEXO.</br>
         * if it is a boolean the type is BOOLEAN
         *
         * @param character The type from the definition.
         * @return Enumarion STRING,LONG,SELECT or ANEXO
         */
        public static TypeQuestion getType(String character) {
            // The type is lowercased first, so "Date" and "DATE" both give DATE. Any unlisted
            // text, such as "map", gives STRING.
            switch (character.toLowerCase()) {
                case "long":
                    return LONG;
                case "number":
                    return NUMBER;
                case "enum":
                    return SELECT;
                case "date":
                    return DATE;
                case "attachment":
                    return ANEXO;
                case "boolean":
                    return BOOLEAN;
                case "subform":
                    return SUBFORM;
                case "text":
                default:
                    return STRING;
            }
        }
    }

    /**
     * Wrapper class to deal with spinners and their dependencies
     */
    public class WorkflowSelectFamily {
        /**
         * Position of this entry in spinnerList when it was registered.
         */
        private int index;
        private String parentSelect;
        private WorkflowFormData questao;
        private SearchableSpinner spinner;
        /**
         * Subform item index the spinner belongs to, or 0 for top-level questions, since
         * buildQuestions builds those with position 0; filterDependentSubFormSpinner compares it
         * with the item being filtered.
         */
        private int subformIndex;

        /**
         * Wrapper class to deal with spinners and their dependencies
         */
        public WorkflowSelectFamily(int index, String parentSelect, WorkflowFormData questao, SearchableSpinner spinner, int subformIndex) {
            this.index = index;
            this.parentSelect = parentSelect;
            this.questao = questao;
            this.spinner = spinner;
            this.subformIndex = subformIndex;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getParentSelect() {
            return parentSelect;
        }

        public WorkflowFormData getQuestao() {
            return questao;
        }

        public void setQuestao(WorkflowFormData questao) {
            this.questao = questao;
        }

        public void setParentSelect(String parentSelect) {
            this.parentSelect = parentSelect;
        }

        public SearchableSpinner getSpinner() {
            return spinner;
        }

        public void setSpinner(SearchableSpinner spinner) {
            this.spinner = spinner;
        }
    }
}
