/*
 * Renders a dynamic workflow form in an Android fragment and keeps each question's read-only,
 * visible and required state, computed values and error codes in step with the answers. The
 * WorkflowFormData list goes to QuestionBuilder, which creates tagged views. setFlags then
 * evaluates each item's property strings, either literal true/false or scripts run through
 * JavaScriptHelper with this fragment passed in, and stores a short error code that applyError
 * turns into messages. A map built from the scripts' getVariable('field') text lets a changed
 * field re-evaluate only the items that read it. Subform rows are handled by walking their tagged
 * views and pointing lastSubFormChanged at each row in turn. Attachments come from the camera or
 * gallery into an anexos work folder, and saveFormData rewrites the edited item's stored answers,
 * packing each subform into a JSON array.
 */
package br.evvotec.gisagri.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.RecyclerviewAttachmentAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.Workflow.WorkflowRespostaDAO;
import br.evvotec.gisagri.fragments.tools.NavigationCallback;
import br.evvotec.gisagri.fragments.tools.WorkflowTool;
import br.evvotec.gisagri.interfaces.OnWorkflowListFormDataChangeListener;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowFormDataSelect;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.JavaScriptHelper;
import br.evvotec.gisagri.utils.MemoryUsage;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.SearchableSpinner;
import br.evvotec.gisagri.utils.questionBuilder.QuestionBuilder;
import br.evvotec.gisagri.utils.questionBuilder.enums.TypeQuestion;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeJavaObject;

/**
 * Holds the state of one edited workflow item: the definitions in listFormData, the attribute map
 * in fields and the item id cdWorkflowItemEdicao. The chained setters are meant to run before the
 * view is created, because onCreateView reads workflowTool, formHeaderEnable and copyAllOnInit
 * directly.
 */
@SuppressWarnings({"ConstantConditions", "ALL"})
public class DynamicFormFragment extends Fragment {
    // Subfolder of the current work folder that receives attachment images. The camera path
    // creates files in it, the gallery path copies files into it, and both create it when it is
    // missing.
    private static final String FOLDER_ANEXO_NAME = "anexos";
    // Request code for the camera capture. onActivityResult branches on the request code, so this
    // value must differ from SELECT_PICTURE.
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    // MIME type used when creating the empty file that the camera writes into.
    private static final String JPEG_MIME_TYPE = "image/jpeg";
    // Request code for the gallery pick. A result with any other code skips both branches of
    // onActivityResult and only refreshes the attachment list.
    private static final int SELECT_PICTURE = 1;
    // region Instance Variables
    public static final String TASK_KEY_START = "Start";
    // Builder of the current views. It is replaced on every createList and rebuildAll, and it
    // reports switch, spinner and text changes through the listener that createList registers.
    QuestionBuilder qb;
    private final Map<String, Boolean> stateVisibilites = new HashMap<>();
    // Question definitions together with their answers. dependecesArrayMap stores positions in the
    // list it was built from. createList reloads this list from Database when it is null or when
    // display mode is on.
    private List<WorkflowFormData> listFormData;
    private String processDefinitionKey;
    // Third key of the definition query, next to processDefinitionKey and cdWorkflowItemEdicao.
    private String taskKey = TASK_KEY_START;
    // Attribute values of the edited feature, looked up by field name in exact, upper-case and
    // lower-case spelling. Geometry fields and empty answers fall back to this map, and refresh
    // copies values from it into the answers.
    private Map<String, Object> fields;
    private TextView formSubTitle;
    // True from onCreateView until the first onResume. It is passed to QuestionBuilder, and in
    // setFlagsViewsSubForm it makes every subform row be re-evaluated instead of only the last
    // changed row.
    private boolean onCreate = true;
    // File the camera writes into. It is set before the camera starts and read back in
    // onActivityResult, so it must still hold that file when the result arrives.
    private File imageFile;
    // Container the questions are built into. Every lookup by the group_question_ and field_ tags
    // searches beneath it.
    private LinearLayout viewGroup;
    NestedScrollView scrollView;
    // Tag of the attachment button clicked last. onActivityResult uses it to find the RecyclerView
    // tagged recyclerview_<tag> and as the question id of the new answer.
    private String questaoAtual;
    // Geometry count handed to QuestionBuilder on each build. setCount sets it, so setCount must
    // be called before the view is built.
    private int totalGeo;
    // Read only in onCreateView, so setDynamicFormHeaderActions must run before the view is
    // created for the header to appear.
    private boolean formHeaderEnable;
    private String formHeaderTitle;
    // The save button only checks this for null. When it is set, saving validates the form and
    // closes through workflowTool.
    private ParameterRunnable onSave;
    private ParameterRunnable onClose;
    // Progress dialog shown while the form builds. It is dismissed after the first global layout,
    // and null means there is nothing to dismiss.
    private ProgressDialog loadingDynamicForm;
    private WorkflowTool workflowTool;
    // Index of the subform row changed most recently, as reported by QuestionBuilder. getResposta
    // reads subform columns at this row, and after creation setFlagsViewsSubForm re-evaluates only
    // this row. setFlagsErrorSubform moves it temporarily and then restores it.
    private int lastSubFormChanged;
    // Maps a field name to the positions in listFormData of the items whose readonly, visible,
    // required or mobile_value script reads that field through getVariable. It is null after a
    // failed build, which makes setFlagsOnDependents re-evaluate the whole form.
    private ArrayMap<String, ArrayList<Integer>> dependecesArrayMap = new ArrayMap<>();
    // Item navigation bar. workflowTool drives its visibility and texts through the
    // NavigationCallback installed in onCreateView.
    private LinearLayout llItens;
    private TextView tvItens;
    private TextView tvItemDate;
    private ImageButton ibItemBack;
    private ImageButton ibItemNext;

    // The caller shows this dialog while the form builds. The global layout listener in
    // onCreateView dismisses it.
    public void setLoadingDynamicForm(ProgressDialog loadingDynamicForm) {
        this.loadingDynamicForm = loadingDynamicForm;
    }

    // Must be called before onCreateView, which dereferences workflowTool to wire the navigation
    // buttons and the navigation callback.
    public DynamicFormFragment setWorkflowTool(WorkflowTool workflowTool) {
        this.workflowTool = workflowTool;
        return this;
    }

    // When true, the first createList passes force to refresh, which copies every attribute value
    // in fields into the answers. onCreateView then resets the flag, so the rebuild in onResume
    // does not copy again.
    public void setCopyAllOnInit(boolean copyAllOnInit) {
        this.copyAllOnInit = copyAllOnInit;
    }

    private boolean copyAllOnInit;

    // Display mode makes createList reload the definitions from Database on every build. This
    // setter also resets cdWorkflowItemEdicao to -1, so call it before setCdWorkflowItemEdicao or
    // the item id is lost.
    public DynamicFormFragment setModoExibicao(boolean modoExibicao) {
        this.modoExibicao = modoExibicao;
        // Limpa a variável de seleção
        this.cdWorkflowItemEdicao = -1L;
        return this;
    }

    // Uses the given definitions as they are and indexes their script dependencies. The recorded
    // positions refer to this exact list.
    public DynamicFormFragment setProcessDefinitionKey(String processDefinitionKey, List<WorkflowFormData> listFormData) {
        this.processDefinitionKey = processDefinitionKey;
        this.listFormData = listFormData;
        GetListFormDataJavascriptDependeces(listFormData);
        return this;
    }

    // Loads the definitions for the key using the current cdWorkflowItemEdicao and taskKey. Those
    // setters must run first for their values to be used in the query.
    public DynamicFormFragment setProcessDefinitionKey(String processDefinitionKey) {
        this.processDefinitionKey = processDefinitionKey;
        this.listFormData = Database.TABLE_FORM_DATA.getFormData(processDefinitionKey, cdWorkflowItemEdicao, taskKey);
        GetListFormDataJavascriptDependeces(listFormData);
        return this;
    }

    // Only affects later queries. Definitions that are already loaded are not reloaded by this
    // call.
    public DynamicFormFragment setTaskKey(String taskKey) {
        this.taskKey = taskKey;
        return this;
    }

    // Content URI handed to the camera as EXTRA_OUTPUT. It points at imageFile through
    // FileProvider.
    private Uri fileUri;

    // Builds dependecesArrayMap in two passes. The first pass gathers, for each position, the
    // readonly, visible, required and mobile_value texts that mention execution.getVariable. The
    // second pass records that position under every form field whose getVariable call appears in
    // those texts. Any exception during the build leaves the map null.
    public void GetListFormDataJavascriptDependeces(List<WorkflowFormData> listFormData) {
        try {
            // Maps each position to the script texts gathered for it in the first pass.
            ArrayMap<Integer, ArrayList<String>> j = new ArrayMap<>();

            //Percorre todos os FormData
            for (WorkflowFormData wfd : listFormData) {
                // This position is the key that setFlagsOnDependents later passes to
                // listFormData.get.
                int i = listFormData.indexOf(wfd);

                //Verifica se a prop readonly contem execution.getVariable
                if (wfd.getProperties().get("readonly") != null && wfd.getPropertyValue("readonly").contains("execution.getVariable")) {
                    // Only scripts that mention execution.getVariable are collected. Literal
                    // true/false values and other scripts never enter the map, so a field change
                    // cannot reach those items through it.
                    ArrayList<String> jsItens = new ArrayList<>();

                    // Reuses the list already started for this position, so one definition with
                    // several script properties keeps all of them under one key.
                    if (j.containsKey(i)) {
                        jsItens = j.get(i);
                    }

                    jsItens.add(wfd.getPropertyValue("readonly"));

                    j.put(i, jsItens);
                }

                //Verifica se a prop visible contem execution.getVariable
                if (wfd.getProperties().get("visible") != null && wfd.getPropertyValue("visible").contains("execution.getVariable")) {
                    ArrayList<String> jsItens = new ArrayList<>();

                    if (j.containsKey(i)) {
                        jsItens = j.get(i);
                    }

                    jsItens.add(wfd.getPropertyValue("visible"));

                    j.put(i, jsItens);
                }

                //Verifica se a prop required contem execution.getVariable
                if (wfd.getProperties().get("required") != null && wfd.getPropertyValue("required").contains("execution.getVariable")) {
                    ArrayList<String> jsItens = new ArrayList<>();

                    if (j.containsKey(i)) {
                        jsItens = j.get(i);
                    }

                    jsItens.add(wfd.getPropertyValue("required"));

                    j.put(i, jsItens);
                }

                //Verifica se a prop mobile_value contem execution.getVariable
                if (wfd.getProperties().get("mobile_value") != null && wfd.getPropertyValue("mobile_value").contains("execution.getVariable")) {
                    // mobile_value is scanned too, because a computed value can depend on another
                    // field in the same way the flags do.
                    ArrayList<String> jsItens = new ArrayList<>();

                    if (j.containsKey(i)) {
                        jsItens = j.get(i);
                    }

                    jsItens.add(wfd.getPropertyValue("mobile_value"));

                    j.put(i, jsItens);
                }
            }

            //Itera sobre o Arraymap que contem listas de JS para verificar seus dependentes
            for (Integer key : j.keySet()) {
                //Lista de JS do WFD
                String jsItens = j.get(key).toString();

                //Percorre todos os FormData
                for (WorkflowFormData workflowFormData : listFormData) {
                    String getK = workflowFormData.getField();
                    // The position's scripts were joined by ArrayList.toString into one text such
                    // as [script1, script2], which is enough for substring tests. Both quote
                    // styles are matched. The closing quote keeps a field such as AREA from
                    // matching getVariable('AREA_TOTAL').
                    String chamadaAspasSimples = "getVariable('" + workflowFormData.getField() + "')";
                    String chamadaAspasDuplas = "getVariable(\"" + workflowFormData.getField() + "\")";
                    // Example: if position 4 has visible = return execution.getVariable('TIPO') ==
                    // 'A', the map gets TIPO -> [4]. A later change of TIPO then re-evaluates only
                    // position 4.
                    if (jsItens.contains(chamadaAspasSimples) || jsItens.contains(chamadaAspasDuplas)) {
                        //Lista do int da posição do FormData
                        ArrayList<Integer> celulasDependentes = new ArrayList<>();
                        if (dependecesArrayMap.containsKey(getK)) {
                            celulasDependentes = dependecesArrayMap.get(getK);
                        }

                        // Skips positions already recorded, so a field read by several properties
                        // of the same item still triggers a single re-evaluation.
                        if (!celulasDependentes.contains(key)) {
                            celulasDependentes.add(key);
                        }

                        dependecesArrayMap.put(getK, celulasDependentes);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // A null map signals the failure. setFlagsOnDependents treats null the same as an
            // empty map and falls back to a full re-evaluation.
            dependecesArrayMap = null;
        }
    }

    // Re-evaluates only the items whose scripts read field, applying visibility and never painting
    // errors. A null or empty map, or a failed lookup, re-evaluates every item instead. A
    // populated map with no entry for field re-evaluates nothing.
    private void setFlagsOnDependents(String field) {

        if (dependecesArrayMap != null && dependecesArrayMap.size() > 0) {
            try {
                if (dependecesArrayMap.containsKey(field) && dependecesArrayMap.get(field) != null && dependecesArrayMap.get(field).size() > 0) {
                    for (Integer wfdPosicao : dependecesArrayMap.get(field)) {
                        WorkflowFormData workflowFormData = listFormData.get(wfdPosicao);
                        // Change events are switched back on before the evaluation.
                        // applyVisibility switches them off again if the item is still hidden
                        // afterwards.
                        workflowFormData.setOnChangeEventEnabled(true);
                        setFlags(workflowFormData, false, true);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                setFlags(false, true);
            }

        } else {
            setFlags(false, true);
        }
    }

    /**
     * Cria / remove o listener de alteracao nos Edits e Spinners de acordo com o parâmetro onInit
     */
    private void setOnRespostaChangeListener(boolean onInit) {

        // Sets or clears the per-answer listener on every top-level item and on subform columns
        // that are not map or geometry-valued. onInit true removes the listeners. createList and
        // rebuildAll do this while views are built and flags are first evaluated, so programmatic
        // answer changes cannot trigger re-evaluation.
        for (WorkflowFormData wfd : listFormData) {
            setOnRespostaChangeListener(wfd, onInit);

            if (wfd.isSubformParent()) {
                for (final WorkflowFormData swfd : wfd.getSubform()) {
                    if (!swfd.hasPropGeometryValueOrIsMap()) {
                        setOnRespostaChangeListener(swfd, onInit);
                    }
                }
            }
        }
    }

    // Single-item version. The installed listener re-evaluates only wfd, with visibility on and
    // errors off, and then paints that item's error. Other items react only through the
    // QuestionBuilder callbacks.
    private void setOnRespostaChangeListener(final WorkflowFormData wfd, boolean onInit) {

        if (onInit) {
            wfd.setRespostaChangeListener(null);
        } else {
            wfd.setRespostaChangeListener(new WorkflowFormData.RespostaChangeListener() {
                @Override
                public void onRespostaChange() {
                    // Hands this fragment to the item. The two following calls go back through
                    // that context.
                    wfd.setContext(DynamicFormFragment.this);
                    wfd.getContext().setFlags(wfd, false, true);
                    wfd.getContext().applyError(wfd);
                }
            });
        }

    }

    // Enables the header with its title and its close and save actions. It takes effect only when
    // called before onCreateView, which reads formHeaderEnable.
    public DynamicFormFragment setDynamicFormHeaderActions(String fragmentTitle, ParameterRunnable onSave, ParameterRunnable onClose) {
        formHeaderTitle = fragmentTitle;
        formHeaderEnable = true;
        this.onSave = onSave;
        this.onClose = onClose;
        return this;
    }

    // -1 means no item. The value is a key of the definition query and is stamped on every saved
    // answer whose own item id is zero or negative.
    private long cdWorkflowItemEdicao = -1;

    public long getCdWorkflowItemEdicao() {
        return cdWorkflowItemEdicao;
    }

    public DynamicFormFragment setCdWorkflowItemEdicao(long cdWorkflowItemEdicao) {
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
        return this;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public DynamicFormFragment setFields(Map<String, Object> fields) {
        this.fields = fields;
        return this;
    }

    public List<WorkflowFormData> getListFormData() {
        return listFormData;
    }

    public void setListFormData(List<WorkflowFormData> listFormData) {
        this.listFormData = listFormData;
    }

    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps listFormData, the answers and the pending camera file
        // across configuration changes while the view is recreated.
        setRetainInstance(true);
    }

    // Inflates the container and wires the item navigation to workflowTool. It then shows the
    // header if enabled, builds the form, and dismisses the loading dialog after the first layout.
    // workflowTool must be set before this runs.
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.view_page_container, container, false);

        viewGroup = view.findViewById(R.id.container);
        scrollView = view.findViewById(R.id.scrollView);

        llItens = view.findViewById(R.id.fragment_workflow_tool_ll_itens);
        tvItens = view.findViewById(R.id.fragment_workflow_tool_tv_itens);
        tvItemDate = view.findViewById(R.id.fragment_workflow_tool_tv_date);
        ibItemBack = view.findViewById(R.id.fragment_workflow_tool_ib_itens_back);
        ibItemNext = view.findViewById(R.id.fragment_workflow_tool_ib_itens_next);

        // The buttons step the workflow tool between items. The tool reports back through the
        // callback below to update the bar.
        ibItemBack.setOnClickListener(view -> workflowTool.back());
        ibItemNext.setOnClickListener(view -> workflowTool.forward());

        workflowTool.setNavigationCallback(new NavigationCallback() {
            @Override
            public void itensContainerVisibility(int visibility) {
                llItens.setVisibility(visibility);
            }

            @Override
            public void textViewItensText(String text) {
                tvItens.setText(text);
            }

            @Override
            public void textViewItemDate(String text, int visibility) {
                // A null text changes only the visibility and leaves the earlier date text in the
                // view.
                tvItemDate.setVisibility(visibility);

                if (text != null) {
                    tvItemDate.setText(text);
                }
            }

            @Override
            public void ibItemBackVisibility(int visibility) {
                ibItemBack.setVisibility(visibility);
            }

            @Override
            public void ibItemNextVisibility(int visibility) {
                ibItemNext.setVisibility(visibility);
            }
        });

        if (formHeaderEnable) {
            enableFormHeader(view);
        }

        // Set so that the first onResume builds the form once more, this time with copyAllOnInit
        // already cleared.
        this.onCreate = true;
        this.createList();

        // The forced copy from fields applies only to the build just done.
        if (copyAllOnInit == true) {
            copyAllOnInit = false;
        }

        // Runs after the navigation callback is installed and the form is built.
        this.workflowTool.setItensBox();

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so the dismissal happens on the first
                // layout pass only.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final Runnable r = new Runnable() {
                    public void run() {
                        if (loadingDynamicForm != null)
                            loadingDynamicForm.dismiss();
                    }
                };
                new Thread(r).start();
            }
        });

        return view;
    }

    public void setCount(int totalGeo) {
        this.totalGeo = totalGeo;
    }

    private boolean modoExibicao = false;

    // Builds the form in a fixed order. It loads the definitions if needed and copies attribute
    // values (all of them only with copyAllOnInit). It then detaches the answer listeners, builds
    // the views, and evaluates every item with visibility applied and errors not painted. Finally
    // it reattaches the listeners and subscribes to builder changes. Reattaching only after
    // setFlags keeps the first evaluation from firing per-answer re-evaluations.
    private void createList() {
        if (listFormData == null || modoExibicao == true) {//mudar a logica de otimização
            listFormData = Database.TABLE_FORM_DATA.getFormData(processDefinitionKey, cdWorkflowItemEdicao, taskKey);
        }

        // Runs before the builder, so the views show the copied values.
        refresh(copyAllOnInit);

        setOnRespostaChangeListener(true);

        qb = new QuestionBuilder(getContext(), listFormData, totalGeo, onCreate)
                .setImageOnClickListener(clickAnexo)
                .setModoExibicao(modoExibicao)
                .setFields(fields)
                .setWorkflowTool(workflowTool);

        qb.buildQuestions(viewGroup, scrollView);

        setFlags(false, true);
        setOnRespostaChangeListener(false);

        // Each callback records the changed row. While the builder is still populating, the whole
        // form is re-evaluated. After that, only the items whose scripts read the changed field
        // are re-evaluated.
        qb.setOnWorkflowListFormDataChangeListener(new OnWorkflowListFormDataChangeListener() {
            @Override
            public void onSwitchChanged(String field, int lastSubFormChanged, Boolean onInit) {
                DynamicFormFragment.this.lastSubFormChanged = lastSubFormChanged;

                if (onInit) {
                    setFlags(false, true);
                } else {
                    setFlagsOnDependents(field);
                }
            }

            @Override
            public void onSpinnerChanged(String field, int lastSubFormChanged, Boolean onInit) {
                DynamicFormFragment.this.lastSubFormChanged = lastSubFormChanged;

                if (onInit) {
                    setFlags(false, true);
                } else {
                    setFlagsOnDependents(field);
                }
            }

            @Override
            public void onEditTextChanged(String field, int lastSubFormChanged, Boolean onInit) {
                DynamicFormFragment.this.lastSubFormChanged = lastSubFormChanged;

                if (onInit) {
                    setFlags(false, true);
                } else {
                    setFlagsOnDependents(field);
                }
            }

            // A row change on its own re-evaluates nothing. The next answer change uses the
            // recorded row.
            @Override
            public void onLastSubFormChanged(String field, int lastSubFormChanged, Boolean onInit) {
                DynamicFormFragment.this.lastSubFormChanged = lastSubFormChanged;
            }
        });
    }

    // On the first resume after the view is created, the container is cleared and the form is
    // built a second time. Later resumes only refresh the subtitle.
    @Override
    public void onResume() {
        super.onResume();
        refreshSubTitle();

        if (onCreate) {
            onCreate = false;
            viewGroup.removeAllViews();
            this.createList();
        }
    }

    // Shows the multigeometry subtitle in two cases: the affected-area flag is set and the tool
    // holds more than one request, or, without that flag, the tool is multigeometry and the
    // current request has more than one geometry. Does nothing until the header exists.
    private void refreshSubTitle() {
        if (formSubTitle != null) {
            if (workflowTool.hasFlagAffectedArea()) {
                if (workflowTool.listWorkflowRequest != null && workflowTool.listWorkflowRequest.size() > 1) {
                    formSubTitle.setVisibility(View.VISIBLE);
                    formSubTitle.setText(getString(R.string.workflow_tool_multigeometry));
                } else {
                    formSubTitle.setVisibility(View.GONE);
                }
            } else {
                if (workflowTool != null && workflowTool.isMultigeometry() && workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1) {
                    formSubTitle.setVisibility(View.VISIBLE);
                    formSubTitle.setText(getString(R.string.workflow_tool_multigeometry));
                } else {
                    formSubTitle.setVisibility(View.GONE);
                }
            }
        }
    }

    // Shows the header and wires its buttons. Close detaches the navigation callback, clears the
    // subform geometry selection and runs onClose. Save re-evaluates every item without touching
    // the views. It then closes through toolEditAttributes_OnClose when the form is valid, or
    // after the user confirms despite errors.
    private void enableFormHeader(View view) {
        if (view == null)
            return;

        try {
            // The header is looked up in the inflated fragment view held in the field.
            LinearLayout lyDynamicFormHeader = this.view.findViewById(R.id.ly_dynamic_form_header);
            lyDynamicFormHeader.setVisibility(View.VISIBLE);
            ImageView imgClose = lyDynamicFormHeader.findViewById(R.id.dynamic_form_close);
            TextView tvSave = lyDynamicFormHeader.findViewById(R.id.dynamic_form_save);
            TextView tvTitle = lyDynamicFormHeader.findViewById(R.id.dynamic_form_title);
            formSubTitle = lyDynamicFormHeader.findViewById(R.id.dynamic_form_subtitle);

            // dynamic_form_title_text is a format string that receives the title given to
            // setDynamicFormHeaderActions.
            tvTitle.setText(String.format(getString(R.string.dynamic_form_title_text), formHeaderTitle));

            refreshSubTitle();

            imgClose.setOnClickListener(v -> {

                workflowTool.setNavigationCallback(null);

                // Limpa a seleção de geometria do subform ao fechar
                try {
                    workflowTool.clearSelectedSubFormGeometry();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (onClose != null) {
                    onClose.run();
                }

            });

            tvSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Every item's error code is recomputed here, but the codes are painted
                        // only in the invalid branch below, through applyErrors.
                        setFlags(false, false);

                    } catch (Exception ex) {
                        ExceptionManager.writeLog(getClass().getName(), "enableFormHeader > onClick", ex);
                    }
                    // Limpa a seleção de geometria do subform ao salvar
                    try {
                        workflowTool.clearSelectedSubFormGeometry();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // onSave is not run here. Its presence alone turns on the
                        // validate-and-close path.
                        if (onSave != null) {
                            // hasFormError clears the error of optional subform parents before
                            // checking, so those parents never block saving.
                            if (!hasFormError()) {
                                workflowTool.setNavigationCallback(null);
                                workflowTool.toolEditAttributes_OnClose(true);
                            } else {
                                // Errors are painted before the question is asked, so the wrong
                                // fields are visible while the user decides. Yes closes the same
                                // way as the valid path, and no only closes the dialog.
                                applyErrors();

                                DialogUtils.showConfirmDialog(getContext(),
                                        getString(R.string.label_workflow),
                                        getString(R.string.workflow_form_validation),
                                        getString(R.string.label_sim),
                                        (dialog, which) -> {
                                            workflowTool.setNavigationCallback(null);
                                            workflowTool.toolEditAttributes_OnClose(true);
                                        },
                                        getString(R.string.label_nao),
                                        (dialog, which) -> dialog.dismiss());
                            }

                        }
                    } catch (Exception e) {
                        ExceptionManager.writeLog(getClass().getName(), "enableFormHeader > onClick", e);
                        Toast.makeText(getContext(), getString(R.string.dlg_error), Toast.LENGTH_LONG).show();
                    }

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Shared click handler for the attachment buttons. The button's tag names the question and is
    // kept in questaoAtual for onActivityResult. It logs memory usage and offers camera or gallery
    // in a dialog that can be cancelled.
    View.OnClickListener clickAnexo = new View.OnClickListener() {
        @Override
        @SuppressLint("WrongConstant")
        public void onClick(View view) {
            try {
                // A button without a tag throws here, and the click ends in the error toast.
                questaoAtual = view.getTag().toString();

                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .create();

                View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_attachment_choice, null);
                LinearLayout llAttachCamera = viewDialog.findViewById(R.id.attach_camera_select);
                LinearLayout llAttachGallery = viewDialog.findViewById(R.id.attach_gallery_select);

                String memoryInfo = MemoryUsage.getMemoryUsage(getContext());
                ExceptionManager.writeLog(getClass().getName(), "clickAnexo", "Memory usage: " + memoryInfo);

                llAttachCamera.setOnClickListener((view1) -> {
                    dialog.dismiss();
                    attachImageFromCamera();
                });

                llAttachGallery.setOnClickListener((view1) -> {
                    dialog.dismiss();
                    attachImageFromGallery();
                });

                // Caso nenhuma das opções seja clicada, o dialog pode ser cancelado
                dialog.setView(viewDialog);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            } catch (Exception ex) {
                ExceptionManager.writeLog(getClass().getName(), "clickAnexo", ex);
                Toast.makeText(getContext(), getString(R.string.dlg_error), Toast.LENGTH_SHORT).show();
            }

        }
    };

    // Creates an empty JPEG named by a yyyyMMdd_HHmmss timestamp in the anexos folder, exposes it
    // through FileProvider and asks the camera to write into it. The camera is started only when a
    // File was obtained from the created document.
    private void attachImageFromCamera() {

        try {
            Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            DocumentFile workFolder = FileManager.getCurrentWorkFolder();
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("pt", "BR"));
            String timeStamp = dateFormat.format(new java.util.Date());
            String fileName = timeStamp;

            DocumentFile fileImg = null;
            try {
                DocumentFile folderAnexo = workFolder.findFile(FOLDER_ANEXO_NAME);

                if (folderAnexo == null)
                    folderAnexo = workFolder.createDirectory(FOLDER_ANEXO_NAME);

                fileImg = folderAnexo.createFile(JPEG_MIME_TYPE, fileName);
            } catch (Exception ex) {
                ExceptionManager.writeLog("NewEventActivity", "camImg.setOnClickListener", ex);
            }

            imageFile = FileManager.getFileFromDocumentFile(fileImg);

            if (imageFile != null) {
                // The authority is the package name plus .provider. FileProvider resolves it only
                // when a provider with that authority is declared.
                fileUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", imageFile);

                captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                // start the image capture Intent
                startActivityForResult(captureImageIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "attachImageFromCamera", ex);
            Toast.makeText(getContext(), getString(R.string.dlg_error), Toast.LENGTH_SHORT).show();
        }
    }

    // Lets the user pick any image through a chooser. The picked content URI arrives in
    // onActivityResult under SELECT_PICTURE.
    private void attachImageFromGallery() {

        try {
            Intent intent = new Intent();
            // Select image from gallery
            intent.setType("image/*");

            intent.setAction(Intent.ACTION_GET_CONTENT);

            // Select image from gallery
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture_msg)), SELECT_PICTURE);

        } catch (Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "attachImageFromCamera", ex);
            Toast.makeText(getContext(), getString(R.string.dlg_error), Toast.LENGTH_SHORT).show();
        }
    }

    // Adds the captured or picked image as an answer in the attachment list of questaoAtual. The
    // list is found by the tag recyclerview_<question>. The adapter is refreshed for every result,
    // cancelled ones included.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        RecyclerviewAttachmentAdapter adapter;
        RecyclerView rvItemContactGrid = (RecyclerView) view.findViewWithTag("recyclerview_" + questaoAtual);
        adapter = (RecyclerviewAttachmentAdapter) rvItemContactGrid.getAdapter();
        WorkflowResposta workflowResposta = new WorkflowResposta();
        workflowResposta.setIdQuestao(questaoAtual);

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (imageFile != null) {
                        try {
                            // Recompresses the photo in place at quality 50 before the size check.
                            // A failed compression is logged, and the original file is still
                            // validated.
                            FileManager.compress(imageFile, 50);
                        } catch (IOException ex) {
                            ExceptionManager.writeLog(getClass().getName(), "onActivityResult", ex);
                        }

                        // validaAnexo decides whether the file is accepted. On rejection the toast
                        // shows the adapter's size limit.
                        if (adapter.validaAnexo(imageFile)) {
                            workflowResposta.setResposta(imageFile.getAbsolutePath());
                            adapter.addAnexo(workflowResposta);
                        } else {
                            Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_msg_size_att_file), adapter.getMaxFileSize()), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    ExceptionManager.writeLog(getClass().getName(), "onActivityResult > 1st if", ex);
                }

            }
        } else if (requestCode == SELECT_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The picked image is copied into anexos, so the answer stores a path under
                    // the work folder instead of the picker's URI.
                    Uri selectedImageUri = data.getData();
                    DocumentFile workFolder = FileManager.getCurrentWorkFolder();
                    DocumentFile folderAnexo = workFolder.findFile(FOLDER_ANEXO_NAME);

                    if (folderAnexo == null) {
                        // When DocumentFile finds no folder, the folder is made through a plain
                        // File built from the tree URI's path and then looked up again. If it
                        // still cannot be found, no answer is added.
                        File fileAnexo = new File(workFolder.getUri().getPath() + "/" + FOLDER_ANEXO_NAME);

                        if (!fileAnexo.exists()) {
                            fileAnexo.mkdirs();
                        }

                        folderAnexo = workFolder.findFile(FOLDER_ANEXO_NAME);
                    }

                    if (folderAnexo != null) {
                        DocumentFile copyToAnexo = FileManager.copy(selectedImageUri, folderAnexo);
                        File file = FileManager.getFileFromDocumentFile(copyToAnexo);

                        // Compressed at quality 50, the same as camera captures.
                        FileManager.compress(file, 50);

                        if (file != null) {
                            if (adapter.validaAnexo(file)) {
                                workflowResposta.setResposta(file.getAbsolutePath());
                                adapter.addAnexo(workflowResposta);
                            } else {
                                Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_msg_size_att_file), adapter.getMaxFileSize()), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ExceptionManager.writeLog(getClass().getName(), "onActivityResult", ex);
                }
            }
        }
        // Runs after either branch so the list redraws with whatever was added.
        adapter.notifyDataSetChanged();
    }

    // True when every column passes isRequiredFormReallyFilled. An empty list counts as filled.
    private boolean isRequiredSubFormItemReallyFilled(List<WorkflowFormData> row) {
        for (WorkflowFormData col : row) {
            if (!isRequiredFormReallyFilled(col))
                return false;
        }

        return true;
    }

    // Returns false when the item has no answer list, even if the item is optional. Otherwise an
    // optional item passes. A required item fails when it has no answers, or when any answer is
    // empty and flagged required. Example: answers "x" and an empty one flagged required give
    // false. The same answers with the empty one not flagged give true.
    private boolean isRequiredFormReallyFilled(WorkflowFormData wfd) {
        if (wfd.getListaResposta() != null) {
            //Caso campo seje obrigatório faz o tratamento
            boolean preenchido = true;
            if (wfd.isRequired()) {

                List<WorkflowResposta> listaRespostas = wfd.getListaResposta();

                if (listaRespostas.size() > 0) {
                    for (WorkflowResposta wr : listaRespostas) {
                        if (wr.getResposta().equals("") && wr.isRequired())
                            preenchido = false;
                    }
                } else preenchido = false;

            }

            return preenchido;
        } else return false;
    }

    // Walks the subform views of wfd: group_question_<id>, then subform_container, then one child
    // per row tagged SubFormContainerItem_<row>, then tagged rows of input views. An input's
    // position within its row selects wfd.getSubform().get(input), so the builder's view order
    // must match the column order. Scripts run only for the last changed row, or for every row
    // while onCreate is true. The second argument repaints errors on the inputs that were not
    // re-run.
    private void setFlagsViewsSubForm(WorkflowFormData wfd, Boolean atualizaVisibilidade, Boolean onInit) {
        String tagGroupQuestion = "group_question_" + wfd.getId();
        try {
            View viewGroupQuestion = viewGroup.findViewWithTag(tagGroupQuestion);

            LinearLayout subform_container = (LinearLayout) viewGroupQuestion.findViewById(R.id.subform_container);
            // The child count is taken as the number of rows. Each row is then found by its tag,
            // and a row without a tag is skipped.
            int subFormRows = subform_container.getChildCount();

            for (int subformRow = 0; subformRow < subFormRows; subformRow += 1) {
                LinearLayout subform_collun = (LinearLayout) subform_container.findViewWithTag("SubFormContainerItem_" + subformRow);

                if (subform_collun == null) continue;
                if (subform_collun.getTag() == null) continue;

                int subform_collunChildCount = subform_collun.getChildCount();
                for (int fields_collun = 0; fields_collun < subform_collunChildCount; fields_collun += 1) {
                    LinearLayout fields_row = (LinearLayout) subform_collun.getChildAt(fields_collun);

                    if (fields_row.getTag() == null) continue;

                    int fields_rowChildCount = fields_row.getChildCount();
                    for (int input = 0; input < fields_rowChildCount; input += 1) {
                        View input_field = fields_row.getChildAt(input);

                        if (input_field.getTag() == null) continue;

                        WorkflowFormData subWfd = wfd.getSubform().get(input);
                        // Only the changed row is re-evaluated. During creation,
                        // lastSubFormChanged is moved to each row in turn, so getResposta and the
                        // per-row required flags below read that row.
                        if (subformRow == lastSubFormChanged || onCreate) {

                            if (onCreate) {
                                lastSubFormChanged = subformRow;
                            }

                            String enabledReq = subWfd.getPropertyValue("readonly");
                            String visibleReq = subWfd.getPropertyValue("visible");
                            String requireReq = subWfd.getPropertyValue("required");

                            boolean atualSubFormAtualizado = false;

                            //readonly
                            if (enabledReq != null && !enabledReq.equals("")) {
                                // Literal true or false sets the flag directly, and any other text
                                // runs as a script. A null script result falls back to not
                                // read-only, with a toast naming the script.
                                if (enabledReq.equalsIgnoreCase("true")) {
                                    subWfd.setReadOnly(true);

                                } else if (enabledReq.equalsIgnoreCase("false")) {
                                    subWfd.setReadOnly(false);
                                } else {
                                    atualSubFormAtualizado = true;
                                    JavaScriptHelper jsh = new JavaScriptHelper();
                                    Object result = jsh.getResultFromJS(enabledReq, this, null);

                                    //TODO refatorar esse pedaço

                                    if (result == null) {
                                        result = false;
                                        Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_invalid_script), enabledReq), Toast.LENGTH_LONG).show();
                                    }

                                    // Boolean.valueOf accepts only "true" in any letter case, so a
                                    // result such as 1 or yes gives false.
                                    subWfd.setReadOnly(Boolean.valueOf(result.toString()));
                                }
                            }

                            //visible
                            if (visibleReq != null && !visibleReq.equals("")) {
                                // A failing visible script leaves the input shown, because its
                                // fallback is true.
                                if (visibleReq.equalsIgnoreCase("true")) {
                                    subWfd.setVisible(true);
                                } else if (visibleReq.equalsIgnoreCase("false")) {
                                    subWfd.setVisible(false);
                                } else {
                                    atualSubFormAtualizado = true;
                                    JavaScriptHelper jsh = new JavaScriptHelper();
                                    Object result = jsh.getResultFromJS(visibleReq, this, null);

                                    //TODO oq fazer quando der erro???
                                    if (result == null) {
                                        result = true;
                                        Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_invalid_script), visibleReq), Toast.LENGTH_LONG).show();
                                    }

                                    subWfd.setVisible(Boolean.valueOf(result.toString()));
                                }
                            }

                            // Required is stored twice: on the answer of the current row and on
                            // the definition. applyVisibilitySubform reads the definition's flag
                            // for the marker.
                            if (requireReq != null && !requireReq.equals("")) {
                                if (requireReq.equalsIgnoreCase("true")) {
                                    subWfd.getListaResposta().get(lastSubFormChanged).setRequired(true);
                                    subWfd.setRequired(true);
                                } else if (requireReq.equalsIgnoreCase("false")) {
                                    subWfd.getListaResposta().get(lastSubFormChanged).setRequired(false);
                                    subWfd.setRequired(false);
                                } else {
                                    atualSubFormAtualizado = true;
                                    JavaScriptHelper jsh = new JavaScriptHelper();
                                    Object result = jsh.getResultFromJS(requireReq, this, null);

                                    //TODO oq fazer quando der erro???
                                    if (result == null) {
                                        result = false;
                                        Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_invalid_script), requireReq), Toast.LENGTH_LONG).show();
                                    }

                                    subWfd.getListaResposta().get(lastSubFormChanged).setRequired(Boolean.valueOf(result.toString()));

                                    subWfd.setRequired(Boolean.valueOf(result.toString()));
                                }
                            }

                            // Records whether a computed value was written, so the row's error and
                            // visibility are refreshed even when no flag script ran.
                            boolean mobileValueAplicado = false;

                            //mobile_value
                            try {
                                String propName = "mobile_value";
                                // Falls back to the plain value property when mobile_value is
                                // missing or empty.
                                if (subWfd.getProperties().get(propName) == null || subWfd.getProperties().get(propName).equals("")) {
                                    propName = "value";
                                }

                                if (subWfd.getProperties().get(propName) != null && !subWfd.getProperties().get(propName).equals("")) {
                                    JavaScriptHelper jsh = new JavaScriptHelper();
                                    String value = subWfd.getProperties().get(propName);
                                    Object result;

                                    // An @ marks the value as a script, and without it the text is
                                    // used literally. A null script result becomes an empty
                                    // string.
                                    boolean hasJs = value.contains("@");

                                    if (hasJs) {
                                        result = jsh.getResultFromJS(value, this, null);

                                        value = "";
                                        if (result != null) {
                                            // Rhino can return wrapped Java objects. Unwrapping
                                            // yields the Java value's own text instead of the
                                            // wrapper's.
                                            if (result instanceof NativeJavaObject) {
                                                value = ((NativeJavaObject) result).unwrap().toString();
                                            } else {
                                                value = String.valueOf(result);
                                            }
                                        }

                                    }

                                    // Change events are switched off before the write.
                                    // applyVisibilitySubform switches them back on for visible
                                    // inputs.
                                    subWfd.setOnChangeEventEnabled(false);

                                    TypeQuestion tq = TypeQuestion.Companion.getType(subWfd.getType());

                                    switch (tq) {
                                        case SELECT:
                                        case BOOLEAN:
                                            // Select and boolean inputs take only script results.
                                            // A literal value leaves their answer untouched.
                                            if (hasJs) {
                                                subWfd.setResposta(value, lastSubFormChanged);
                                            }
                                            break;
                                        default:
                                            // With a precision property the text shows the value
                                            // rounded to precision with the UNIT_MEASURE_ABREV from
                                            // fields appended, while the stored answer keeps the
                                            // unrounded value.
                                            String valueFormatted = value;

                                            try {
                                                if (subWfd.getProperties().get("precision") != null) {
                                                    valueFormatted = QuestionBuilder.roundValue(value, subWfd.getPropertyValue("precision")) + " " + fields.get("UNIT_MEASURE_ABREV");
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                            TextInputLayout tilRight = input_field.findViewById(R.id.txtInputField);

                                            // Expects a TextInputLayout with id txtInputField
                                            // inside the input. Without it, the surrounding catch
                                            // skips the write and mobileValueAplicado stays false.
                                            EditText et = tilRight.getEditText();

                                            // The cursor offset is saved before the text is
                                            // replaced and restored afterwards, so typing into a
                                            // recomputed input does not jump the cursor.
                                            int cursorPosition = et.getSelectionStart();

                                            et.setText(valueFormatted);

                                            // The answer keeps the unformatted value for this row,
                                            // while the field shows the formatted text.
                                            subWfd.setResposta(value, lastSubFormChanged);

                                            // mantem a posição do cursor durante a atualização
                                            et.setSelection(cursorPosition);
                                            break;
                                    }

                                    mobileValueAplicado = true;
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Error and visibility are refreshed here, and the trailing error step
                            // is skipped because it would repeat the same work.
                            if (atualSubFormAtualizado || mobileValueAplicado) {
                                applyErrorSubform(subWfd, input_field, subformRow);
                                applyVisibilitySubform(subWfd, input_field, subformRow);
                                continue;
                            }
                        }

                        // aplica novamente o erro de formulário
                        if (atualizaVisibilidade) {
                            // Inputs that were not re-evaluated still get their error colour
                            // refreshed when the caller asked for error painting.
                            applyErrorSubform(subWfd, input_field, subformRow);
                        }

                    }
                }
            }
        } catch(
                Exception ex)

        {
            ex.printStackTrace();
        }
    }

    /**
     * Define o erro do FormData.
     *
     * @param wfd
     * @return
     */
    public String setFlagsErrorSubform(WorkflowFormData wfd, int currentLastSubFormChanged) {
        // salvar valor de lastSubFormChanged
        int bkpLastFormChanged = this.lastSubFormChanged;
        // Points lastSubFormChanged at the row being checked, so scripts and getResposta read that
        // row's answers. The previous value is put back before returning. The flags are evaluated
        // the same way as in setFlags, but against this row.
        this.lastSubFormChanged = currentLastSubFormChanged;

        String enabledReq = wfd.getPropertyValue("readonly");
        String visibleReq = wfd.getPropertyValue("visible");
        String readonlyReq = wfd.getPropertyValue("required");

        // The mask is copied onto the definition whenever one is present.
        String mask = wfd.getPropertyValue("mask");

        if (mask != null) {
            wfd.setMask(mask);
        }

        //readonly
        if (enabledReq != null && !enabledReq.equals("")) {
            if (enabledReq.equalsIgnoreCase("true")) {
                wfd.setReadOnly(true);

            } else if (enabledReq.equalsIgnoreCase("false")) {
                wfd.setReadOnly(false);
            } else {
                JavaScriptHelper jsh = new JavaScriptHelper();
                Object result = jsh.getResultFromJS(enabledReq, this, null);

                //TODO refatorar esse pedaço
                if (result == null) {
                    result = false;
                    Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_invalid_script), enabledReq), Toast.LENGTH_LONG).show();
                }

                wfd.setReadOnly(Boolean.valueOf(result.toString()));
            }
        }

        //visible
        if (visibleReq != null && !visibleReq.equals("")) {
            if (visibleReq.equalsIgnoreCase("true")) {
                wfd.setVisible(true);
            } else if (visibleReq.equalsIgnoreCase("false")) {
                wfd.setVisible(false);
            } else {
                JavaScriptHelper jsh = new JavaScriptHelper();
                Object result = jsh.getResultFromJS(visibleReq, this, null);

                //TODO oq fazer quando der erro???
                if (result == null) {
                    result = true;
                    Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_invalid_script), visibleReq), Toast.LENGTH_LONG).show();
                }

                wfd.setVisible(Boolean.valueOf(result.toString()));
            }
        }

        //required
        if (readonlyReq != null && !readonlyReq.equals("")) {
            if (readonlyReq.equalsIgnoreCase("true")) {
                wfd.setRequired(true);
            } else if (readonlyReq.equalsIgnoreCase("false")) {
                wfd.setRequired(false);
            } else {
                JavaScriptHelper jsh = new JavaScriptHelper();
                Object result = jsh.getResultFromJS(readonlyReq, this, null);

                //TODO oq fazer quando der erro???
                if (result == null) {
                    result = false;
                    Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_invalid_script), readonlyReq), Toast.LENGTH_LONG).show();
                }

                wfd.setRequired(Boolean.valueOf(result.toString()));
            }
        }

        // Collects the error code characters: * for a missing required value, < and > for text
        // shorter than minlength or longer than maxlength, and [ and ] for a number below min or
        // above max. applyError maps these characters to messages, so any new code needs a
        // matching branch there.
        StringBuilder sbTest = new StringBuilder();

        Double min = null;
        String minString = null;
        // min and max are either literal numbers or scripts containing execution.getVariable. A
        // script result is unwrapped and also rounded with the precision property for display. A
        // non-numeric result leaves the bound null.
        if (wfd.getPropertyValue("min") != null) {
            if (wfd.getPropertyValue("min").contains("execution.getVariable")) {
                try {
                    JavaScriptHelper jsh = new JavaScriptHelper();
                    Object result = jsh.getResultFromJS(wfd.getPropertyValue("min"), this, null);
                    if (result != null) {
                        min = Double.valueOf(((NativeJavaObject) result).unwrap().toString());

                        if (min != null) {
                            minString = QuestionBuilder.roundValue(String.valueOf(min), wfd.getPropertyValue("precision"));
                        }
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                min = wfd.getPropertyValue("min") != null ? Double.valueOf(wfd.getPropertyValue("min")) : null;
            }
        }

        Double max = null;
        String maxString = null;
        if (wfd.getPropertyValue("max") != null) {
            if (wfd.getPropertyValue("max").contains("execution.getVariable")) {
                try {
                    JavaScriptHelper jsh = new JavaScriptHelper();
                    Object result = jsh.getResultFromJS(wfd.getPropertyValue("max"), this, null);
                    if (result != null) {
                        max = Double.valueOf(((NativeJavaObject) result).unwrap().toString());

                        if (max != null) {
                            maxString = QuestionBuilder.roundValue(String.valueOf(max), wfd.getPropertyValue("precision"));
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                max = wfd.getPropertyValue("max") != null ? Double.valueOf(wfd.getPropertyValue("max")) : null;
            }
        }
        // Reads the checked row directly, so that row must exist in the column's answer list.
        String respostaSubform = wfd.getListaResposta().get(currentLastSubFormChanged).getResposta();

        // geometry_length and GEOMETRY_ID are marked missing unless fields holds them under the
        // upper-case or lower-case name. Example: field geometry_length with key GEOMETRY_LENGTH
        // passes. A missing mark stops every other check.
        if (wfd.getField().equals("geometry_length") || wfd.getField().equals("GEOMETRY_ID")) {
            if (this.fields == null || !this.fields.containsKey(wfd.getField().toUpperCase()) && !this.fields.containsKey(wfd.getField().toLowerCase())) {
                sbTest.append("*");
            }
        }

        // Caso não tenha sido preenchido nenhum erro ainda faz a validação
        if (sbTest.length() == 0) {

            // A nested subform counts as filled only when the subform itself and every one of its
            // columns pass isRequiredFormReallyFilled.
            if (wfd.getType().equalsIgnoreCase("subform")) {
                boolean preenchido;

                if (isRequiredFormReallyFilled(wfd)) {
                    preenchido = isRequiredSubFormItemReallyFilled(wfd.getSubform());
                } else {
                    preenchido = false;
                }

                if (!preenchido)
                    sbTest.append("*");
            } else if (respostaSubform != null && !respostaSubform.equals("")) {
                if (TypeQuestion.Companion.getType(wfd.getType()) == TypeQuestion.DATE) {
                    // Campos de data não possuem validação
                } else {
                    Integer minlength = wfd.getPropertyValue("minlength") != null ? Integer.valueOf(wfd.getPropertyValue("minlength")) : null;
                    Integer maxlength = wfd.getPropertyValue("maxlength") != null ? Integer.valueOf(wfd.getPropertyValue("maxlength")) : null;

                    // LONG checks the lengths first and compares the number only when both length
                    // tests passed. A value that is too long therefore reports > rather than ].
                    if (TypeQuestion.Companion.getType(wfd.getType()) == TypeQuestion.LONG) {

                        if (minlength != null && respostaSubform.length() < minlength)
                            sbTest.append("<");

                        if (maxlength != null && respostaSubform.length() > maxlength)
                            sbTest.append(">");

                        // Caso não tenha o erro de < ou > verifica min e max
                        if (sbTest.length() == 0) {
                            Double tamanhoCampo = Double.valueOf(respostaSubform);

                            if (min != null && tamanhoCampo < min)
                                sbTest.append("[");

                            if (max != null && tamanhoCampo > max)
                                sbTest.append("]");
                        }

                    } else if (TypeQuestion.Companion.getType(wfd.getType()) == TypeQuestion.STRING) {
                        if (minlength != null && respostaSubform.length() < minlength)
                            sbTest.append("<");

                        if (maxlength != null && respostaSubform.length() > maxlength)
                            sbTest.append(">");

                    } else if (TypeQuestion.Companion.getType(wfd.getType()) == TypeQuestion.NUMBER) {
                        try {
                            // Every character except digits and dots is stripped before parsing,
                            // so 1,234.5 m becomes 1234.5. Only one of [ or ] can be added,
                            // because the max test runs only when the min test passed. A value
                            // with no digits fails to parse and adds no error.
                            Double tamanhoCampo = Double.valueOf(wfd.getValueResposta(currentLastSubFormChanged).replaceAll("[^\\.0123456789]", ""));

                            if (min != null && tamanhoCampo < min) {
                                if (minString != null && !minString.equals("")) {
                                    sbTest.append("[");
                                } else {
                                    sbTest.append("[");
                                }
                            } else {
                                if (max != null && tamanhoCampo > max) {
                                    if (maxString != null && !maxString.equals("")) {
                                        sbTest.append("]");
                                    } else {
                                        sbTest.append("]");
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                    }
                }

                //Não foi preenchido e a pergunta seje obrigatória adiciona erro.
            } else {
                //Caso campo seje obrigatório faz o tratamento
                if (wfd.isRequired()) {
                    // An empty answer counts as an error only for a required item.
                    sbTest.append("*");
                }
            }
        }

        String errorText = sbTest.toString();

        // voltar valor de lastSubFormChanged
        this.lastSubFormChanged = bkpLastFormChanged;

        return errorText;
    }

    // Computes and stores the row's error code. It then colours the ll_required panel inside the
    // input view: white when there is no error, the required background otherwise.
    public void applyErrorSubform(WorkflowFormData wfd, View subFormViewItem, int lastSubFormChanged) {
        String error = setFlagsErrorSubform(wfd, lastSubFormChanged);
        wfd.setError(error);

        View subFormContainerItem = subFormViewItem.findViewWithTag("field_" + wfd.getId() + "_R" + lastSubFormChanged);

        LinearLayout pnItem = subFormViewItem.findViewById(R.id.ll_required);

        if (error.equals("")) {
            if (pnItem != null) {
                pnItem.setBackgroundColor(Color.WHITE);
            }

        } else {
            if (pnItem != null) {
                pnItem.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.form_required_background));
            }
        }
    }

    // Map inputs are always hidden. A visible input re-enables change events and is enabled unless
    // it is read-only; a read-only input is also reset. The required marker is shown only for
    // required inputs, and INVISIBLE keeps its space in the layout. Hidden inputs are set to GONE.
    public void applyVisibilitySubform(WorkflowFormData wfd, View view, int lastSubFormChanged) {

        if (wfd.getType().equals("map")) {
            view.setVisibility(View.GONE);
        } else if (wfd.isVisible()) {
            view.setVisibility(View.VISIBLE);
            wfd.setOnChangeEventEnabled(true);
            // A row's field views carry the tag field_<id>_R<row>.
            View fieldView = view.findViewWithTag("field_" + wfd.getId() + "_R" + lastSubFormChanged);
            if (fieldView != null) {
                if (wfd.isReadOnly()) {
                    fieldView.setEnabled(false);
                    resetQuestion(wfd);
                } else {
                    fieldView.setEnabled(true);
                }
            }

            FrameLayout flRequired = view.findViewById(R.id.fl_required);
            if (flRequired != null) {
                if (wfd.isRequired()) {
                    flRequired.setVisibility(View.VISIBLE);
                } else {
                    flRequired.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    // Only writes debug log lines that pair each subform input's view tag with its definition and
    // row answer. No data and no view is changed. It uses the same view walk and
    // column-to-definition mapping as setFlagsViewsSubForm.
    public void syncSubFormFormDataWithViews() {
        // Registra no log as respostas de cada subform junto às views correspondentes

        if (viewGroup == null) return;
        if (listFormData == null) return;

        for (WorkflowFormData wfd : listFormData) {

            if (wfd.getType().equalsIgnoreCase("subform")) {
                String tagGroupQuestion = "group_question_" + wfd.getId();
                View viewGroupQuestion = viewGroup.findViewWithTag(tagGroupQuestion);

                LinearLayout vgSubformFields = (LinearLayout) viewGroupQuestion.findViewById(R.id.subform_container);

                logChildFromLinearLayoutWithTag(vgSubformFields, "Log from " + tagGroupQuestion);

                int subFormRows = vgSubformFields.getChildCount();

                for (int subformRow = 0; subformRow < subFormRows; subformRow += 1) {
                    LinearLayout vgSubformColumn = (LinearLayout) vgSubformFields.findViewWithTag("SubFormContainerItem_" + subformRow);

                    if (vgSubformColumn == null) continue;
                    if (vgSubformColumn.getTag() == null) continue;

                    logChildFromLinearLayoutWithTag(vgSubformColumn, "Log from: " + vgSubformColumn.getTag().toString());

                    int subform_collunChildCount = vgSubformColumn.getChildCount();
                    for (int fields_collun = 0; fields_collun < subform_collunChildCount; fields_collun += 1) {
                        LinearLayout vgSubformRow = (LinearLayout) vgSubformColumn.getChildAt(fields_collun);

                        if (vgSubformRow.getTag() == null) continue;

                        logChildFromLinearLayoutWithTag(vgSubformRow, "testes");

                        int fields_rowChildCount = vgSubformRow.getChildCount();
                        for (int input = 0; input < fields_rowChildCount; input += 1) {
                            View vwSubform = vgSubformRow.getChildAt(input);

                            if (vwSubform.getTag() == null) continue;

                            WorkflowFormData wfdChild = wfd.getSubform().get(input);

                            logWorkFlowRespostaWithForm(wfdChild, vwSubform, subformRow);
                        }
                    }
                }
            }
        }
    }

    // bulletPoint is the row index and must exist in the answer list.
    public void logWorkFlowRespostaWithForm(WorkflowFormData wfd, View vwSubform, int bulletPoint) {
        String respostaFormData = wfd.getListaResposta().get(bulletPoint).getResposta();

        Log.d("Testes", "FormData.Label: " + wfd.getLabel()
                + " FormData ID: " + wfd.getId()
                + " FormData Reps: " + respostaFormData
                + " View Tag: " + vwSubform.getTag().toString()
        );

    }

    // Logs only the tagged children, since logViewGroup reads each child's tag.
    public void logChildFromLinearLayoutWithTag(LinearLayout vgChild, String labelSender) {
        int childCount = vgChild.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View vwChild = vgChild.getChildAt(i);

            if (vwChild.getTag() == null) continue;

            logViewGroup(vwChild, i, labelSender);
        }
    }

    public void logViewGroup(View v, int i, String labelSender) {
        Log.d("Testes", "View [" + i + "] " +
                "Possui TAG[" + v.getTag().toString() + "] " +
                "- " +
                labelSender
        );
    }

    public void logFormData(WorkflowFormData wfd, String labelSender) {
        Log.d("Testes", "Formdata [" + wfd.getId() + "] é SUBFORM"
                + labelSender
        );
    }

    // Re-evaluates every top-level item in list order. Subform columns are handled through their
    // parents.
    public void setFlags(boolean aplicaErro, boolean aplicaVisibilidade) {

        if (listFormData != null) {
            for (WorkflowFormData wfd : listFormData) {
                setFlags(wfd, aplicaErro, aplicaVisibilidade);
            }
        }
    }

    // Evaluates one item: its read-only, visible and required flags, its computed default and live
    // values, and its error code. Subform parents also check every column row and refresh their
    // row views. For top-level items, aplicaVisibilidade updates the views' visibility and
    // aplicaErro paints the error. A question that has just become hidden is usually cleared.
    public void setFlags(final WorkflowFormData wfd, boolean aplicaErro, boolean aplicaVisibilidade) {

        // All-geometries mode: a multigeometry edit without the affected-area flag whose current
        // request holds more than one geometry.
        boolean modoTodos = false;

        // VERIFICAR
        if (workflowTool != null
                && workflowTool.isMultigeometry()
                && !workflowTool.hasFlagAffectedArea()
                && workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries() != null
                && workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1
        ) {
            modoTodos = true;
        }

        // Saved before the scripts run, so the code below can tell whether this evaluation changed
        // the visibility.
        wfd.setPreviousVisibility(wfd.isVisible());

        // Campos derivados da geometria ficam ocultos e não são validados nesse modo
        if ((modoTodos || this.workflowTool.hasAffectedArea())
                && (wfd.getPropertyValue("use_geometry_value") != null || wfd.getField().equalsIgnoreCase("flag_spatial_update") || wfd.getField().equalsIgnoreCase("percent_geometry_size"))) {
            // In this branch the stored error code is left unchanged.
            wfd.setVisible(false);
        } else {

            String enabledReq = wfd.getPropertyValue("readonly");
            String visibleReq = wfd.getPropertyValue("visible");
            String readonlyReq = wfd.getPropertyValue("required");

            String mask = wfd.getPropertyValue("mask");

            if (mask != null) {
                wfd.setMask(mask);
            }

            //readonly
            if (enabledReq != null && !enabledReq.equals("")) {
                if (enabledReq.equalsIgnoreCase("true")) {
                    wfd.setReadOnly(true);

                } else if (enabledReq.equalsIgnoreCase("false")) {
                    wfd.setReadOnly(false);
                } else {
                    JavaScriptHelper jsh = new JavaScriptHelper();
                    Object result = jsh.getResultFromJS(enabledReq, this, null);

                    //TODO refatorar esse pedaço
                    if (result == null) {
                        result = false;
                        // The toast names the item as label-field instead of quoting the script.
                        Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_invalid_script), wfd.getLabel() + "-" + wfd.getField()), Toast.LENGTH_LONG).show();
                    }

                    // Script results can arrive as wrapped Java objects, and unwrapping lets a
                    // Java Boolean or String be read as its own text. Boolean.valueOf then accepts
                    // only "true" in any letter case, so a result of 1.0 gives false.
                    if (result instanceof NativeJavaObject) {
                        wfd.setReadOnly(Boolean.valueOf(((NativeJavaObject) result).unwrap().toString()));
                    } else {
                        wfd.setReadOnly(Boolean.valueOf(result.toString()));
                    }
                }
            }

            //visible
            if (visibleReq != null && !visibleReq.equals("")) {
                if (visibleReq.equalsIgnoreCase("true")) {
                    wfd.setVisible(true);
                } else if (visibleReq.equalsIgnoreCase("false")) {
                    wfd.setVisible(false);
                } else {
                    JavaScriptHelper jsh = new JavaScriptHelper();
                    Object result = jsh.getResultFromJS(visibleReq, this, null);

                    //TODO oq fazer quando der erro???
                    if (result == null) {
                        // A failing visible script leaves the item shown, while failing readonly
                        // and required scripts fall back to false.
                        result = true;
                        Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_invalid_script), wfd.getLabel() + "-" + wfd.getField()), Toast.LENGTH_LONG).show();
                    }

                    if (result instanceof NativeJavaObject) {
                        wfd.setVisible(Boolean.valueOf(((NativeJavaObject) result).unwrap().toString()));
                    } else {
                        wfd.setVisible(Boolean.valueOf(result.toString()));
                    }
                }
            }

            //required
            if (readonlyReq != null && !readonlyReq.equals("")) {
                if (readonlyReq.equalsIgnoreCase("true")) {
                    wfd.setRequired(true);
                } else if (readonlyReq.equalsIgnoreCase("false")) {
                    wfd.setRequired(false);
                } else {
                    JavaScriptHelper jsh = new JavaScriptHelper();
                    Object result = jsh.getResultFromJS(readonlyReq, this, null);

                    //TODO oq fazer quando der erro???
                    if (result == null) {
                        result = false;
                        Toast.makeText(getContext(), String.format(getString(R.string.workflow_form_invalid_script), wfd.getLabel() + "-" + wfd.getField()), Toast.LENGTH_LONG).show();
                    }

                    if (result instanceof NativeJavaObject) {
                        wfd.setRequired(Boolean.valueOf(((NativeJavaObject) result).unwrap().toString()));
                    } else {
                        wfd.setRequired(Boolean.valueOf(result.toString()));
                    }
                }
            }

            // Value scripts are skipped while the fragment is detached, because date formatting
            // and error messages need a context.
            if (getContext() != null) {
                applyJSDefaultValueInField(wfd);
                applyJSValueInField(wfd);
            }

            StringBuilder sbTest = new StringBuilder();

            // getResposta falls back to fields for empty answers, so a value held only in the
            // attributes counts as filled.
            String resposta = getResposta(wfd);

            if (wfd.getField().equals("geometry_length") || wfd.getField().equals("GEOMETRY_ID")) {
                if (this.fields == null || !this.fields.containsKey(wfd.getField().toUpperCase()) && !this.fields.containsKey(wfd.getField().toLowerCase())) {
                    sbTest.append("*");
                }
            }

            // Caso não tenha sido preenchido nenhum erro ainda faz a validação
            if (sbTest.length() == 0) {

                if (wfd.getType().equalsIgnoreCase("subform")) {

                    List<WorkflowFormData> rows = wfd.getSubform();

                    // Each column gets at least one empty answer row, then the error code of every
                    // row is appended. Example: two columns with three rows each make six checks,
                    // and any non-empty piece makes the parent invalid.
                    for (WorkflowFormData swfd : rows) {

                        if (swfd.getListaResposta() == null) {
                            swfd.setResposta("", 0);
                        }

                        for (int row = 0; row <= swfd.getListaResposta().size() - 1; row++) {
                            sbTest.append(setFlagsErrorSubform(swfd, row));
                        }

                    }

                    // The parent also needs its own answer, whether or not it is required.
                    if (resposta == null || resposta.equals("")) {
                        sbTest.append("*");
                    }

                } else if (resposta != null && !resposta.equals("")) {
                    if (TypeQuestion.Companion.getType(wfd.getType()) == TypeQuestion.DATE) {
                        // Campos de data não possuem validação
                    } else {
                        // A bound that fails to parse is dropped to null, so only the remaining
                        // checks apply.
                        Double min = null;
                        try {
                            if (wfd.getPropertyValue("min") != null) {
                                if (wfd.getPropertyValue("min").contains("execution.getVariable")) {
                                    JavaScriptHelper jsh = new JavaScriptHelper();
                                    Object result = jsh.getResultFromJS(wfd.getPropertyValue("min"), this, null);
                                    if (result != null) {
                                        min = Double.valueOf(((NativeJavaObject) result).unwrap().toString());
                                    }
                                } else {
                                    min = Double.valueOf(wfd.getPropertyValue("min"));
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            min = null;
                        }
                        Double max = null;
                        try {
                            if (wfd.getPropertyValue("max") != null) {
                                if (wfd.getPropertyValue("max").contains("execution.getVariable")) {
                                    JavaScriptHelper jsh = new JavaScriptHelper();
                                    Object result = jsh.getResultFromJS(wfd.getPropertyValue("max"), this, null);
                                    if (result != null) {
                                        max = Double.valueOf(((NativeJavaObject) result).unwrap().toString());
                                    }
                                } else {
                                    max = wfd.getPropertyValue("max") != null ? Double.valueOf(wfd.getPropertyValue("max")) : null;
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            max = null;
                        }

                        Integer minlength = wfd.getPropertyValue("minlength") != null ? Integer.valueOf(wfd.getPropertyValue("minlength")) : null;
                        Integer maxlength = wfd.getPropertyValue("maxlength") != null ? Integer.valueOf(wfd.getPropertyValue("maxlength")) : null;

                        if (TypeQuestion.Companion.getType(wfd.getType()) == TypeQuestion.LONG) {

                            if (minlength != null && resposta.length() < minlength)
                                sbTest.append("<");

                            if (maxlength != null && resposta.length() > maxlength)
                                sbTest.append(">");

                            // Caso não tenha o erro de < ou > verifica min e max
                            if (sbTest.length() == 0) {
                                // Values containing a dot are compared as Double and the rest as
                                // Long. Example: 12.5 against min 10 passes, while 7 against min
                                // 10 adds [.
                                if (resposta.contains(".")) {
                                    Double tamanhoCampo = Double.valueOf(resposta);

                                    if (min != null && tamanhoCampo < min)
                                        sbTest.append("[");

                                    if (max != null && tamanhoCampo > max)
                                        sbTest.append("]");

                                } else {
                                    Long tamanhoCampo = Long.valueOf(resposta);

                                    if (min != null && tamanhoCampo < min)
                                        sbTest.append("[");

                                    if (max != null && tamanhoCampo > max)
                                        sbTest.append("]");
                                }
                            }


                        } else if (TypeQuestion.Companion.getType(wfd.getType()) == TypeQuestion.STRING) {
                            if (minlength != null && resposta.length() < minlength)
                                sbTest.append("<");

                            if (maxlength != null && resposta.length() > maxlength)
                                sbTest.append(">");

                        } else if (TypeQuestion.Companion.getType(wfd.getType()) == TypeQuestion.NUMBER) {
                            try {
                                // Stripped the same way as subform numbers, so grouping characters
                                // and units are ignored.
                                Double tamanhoCampo = Double.valueOf(resposta.replaceAll("[^\\.0123456789]", ""));

                                if (min != null && tamanhoCampo < min)
                                    sbTest.append("[");

                                if (max != null && tamanhoCampo > max)
                                    sbTest.append("]");
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    //Não foi preenchido e a pergunta seje obrigatória adiciona erro.
                } else {
                    //Caso campo seje obrigatório faz o tratamento
                    if (wfd.isRequired()) {
                        sbTest.append("*");
                    }
                }
            }

            // Stored even when empty, which clears an earlier error.
            wfd.setError(sbTest.toString());
        }

        // Subform parents refresh their row views. The apply-error flag decides whether rows that
        // were not re-run get their error colour again.
        if (wfd.isSubformParent()) {
            setFlagsViewsSubForm(wfd, aplicaErro, aplicaVisibilidade);
        }

        // Compared with the visibility saved at the start, after the script and value steps have
        // run.
        boolean visChanged = wfd.isPreviousVisibility() != wfd.isVisible();

        // Subform columns are shown and painted by the row walk instead of here.
        if (!wfd.isSubformChild()) {
            if (aplicaVisibilidade) {
                applyVisibility(wfd);

                boolean reset = false;

                if (visChanged && !wfd.hasPropGeometryValueOrIsMap()) {

                    String strMobileValue = wfd.getPropertyValue("mobile_value");

                    // Se o valor do mobile for vazio podemos usar o valor default como o valor do mobile
                    if (strMobileValue == null || strMobileValue.isEmpty()) {
                        strMobileValue = wfd.getPropertyValue("default_mobile_value");
                    }

                    // Three kinds of item keep their input when hidden: read-only items carrying a
                    // mobile or default value without @{ and return, always-invisible items, and
                    // date items. Any other item that has just become hidden has its input
                    // cleared.
                    boolean hasJs = strMobileValue != null && !strMobileValue.contains("@{") && !strMobileValue.contains("return") && wfd.isReadOnly();

                    if (!wfd.isAlwaysInvisible() && !wfd.isDateForm()) {
                        reset = hasJs;
                        if (!reset && !wfd.isVisible()) {
                            resetQuestion(wfd);
                        }
                    }
                }
            }

            if (aplicaErro) {
                applyError(wfd);
            }
        }
    }

    // Fills in a default only when this evaluation has just made the item visible. A
    // default_mobile_value script containing @{ and return is run and its result written into an
    // EditText or spinner; date scripts produce the context's date format plus HH:mm. Separately,
    // a hidden non-date spinner that has a default gets its first answer cleared. A missing view
    // ends in the catch.
    void applyJSDefaultValueInField(WorkflowFormData wfd) {

        try {
            // True when this evaluation changed the item's visibility.
            boolean preVisible = wfd.isPreviousVisibility() != wfd.isVisible();
            String strDefaultMobileValue = wfd.getPropertyValue("default_mobile_value");

            View linearLayout = viewGroup.findViewWithTag("group_question_" + wfd.getId());
            View fieldView = linearLayout.findViewWithTag("field_" + wfd.getId());

            boolean isDate = wfd.getType().equalsIgnoreCase(TypeQuestion.DATE.toString());

            if (preVisible && wfd.isVisible()) {
                String strDefaultMobileValueResult = "";

                if (strDefaultMobileValue != null && !strDefaultMobileValue.isEmpty()) {
                    if (strDefaultMobileValue.contains("@{") &&
                            strDefaultMobileValue.contains("return")) {
                        if (isDate) {
                            JavaScriptHelper jsh = new JavaScriptHelper();
                            // Value scripts run against the current request's attribute fragment,
                            // not against this fragment.
                            Date dueDate = jsh.getDateFromJs(strDefaultMobileValue, workflowTool.currentWorkflowRequest.getAttributeFragment(), null);

                            if (dueDate != null) {
                                java.text.DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(getContext());
                                DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                                strDefaultMobileValueResult = dateFormatter.format(dueDate) + " " + timeFormat.format(dueDate);
                            }

                        } else {
                            strDefaultMobileValueResult = readJSCode(strDefaultMobileValue);
                        }
                    }

                    if (strDefaultMobileValueResult != null
                            && !strDefaultMobileValueResult.isEmpty()) {
                        if (fieldView instanceof EditText) {
                            setValueJSFieldEditText(wfd, fieldView, strDefaultMobileValueResult);
                        } else if (fieldView instanceof SearchableSpinner) {
                            setValueJSFieldSpinner(wfd, fieldView, strDefaultMobileValueResult);
                        }
                    }
                }
            }

            if (strDefaultMobileValue != null) {
                if (!wfd.isVisible() && !isDate) {
                    if (fieldView instanceof SearchableSpinner) {
                        wfd.clearResposta(0);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // Writes the result of a mobile_value script containing @{ and return into the item's EditText
    // or Switch. The item's answer listener is removed for the duration and restored in finally,
    // so the write does not re-trigger evaluation of this item. A value without those markers
    // writes nothing.
    void applyJSValueInField(WorkflowFormData wfd) {

        try {
            setOnRespostaChangeListener(wfd, true);

            String strMobileValue = wfd.getPropertyValue("mobile_value");

            String strMobileValueResult = "";

            boolean isDate = wfd.getType().equalsIgnoreCase(TypeQuestion.DATE.toString());

            if (strMobileValue != null && !strMobileValue.isEmpty()) {

                if (strMobileValue.contains("@{") &&
                        strMobileValue.contains("return")) {

                    if (isDate) {
                        JavaScriptHelper jsh = new JavaScriptHelper();
                        Date dueDate = jsh.getDateFromJs(strMobileValue, workflowTool.currentWorkflowRequest.getAttributeFragment(), null);

                        if (dueDate != null) {
                            java.text.DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(getContext());
                            DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                            strMobileValueResult = dateFormatter.format(dueDate) + " " + timeFormat.format(dueDate);
                        }

                    } else {
                        strMobileValueResult = readJSCode(strMobileValue);
                    }
                }

                // An empty or null result leaves the field unchanged.
                if (strMobileValueResult != null && !strMobileValueResult.isEmpty()) {

                    View linearLayout = viewGroup.findViewWithTag("group_question_" + wfd.getId());
                    View fieldView = linearLayout.findViewWithTag("field_" + wfd.getId());

                    if (fieldView instanceof EditText) {
                        setValueJSFieldEditText(wfd, fieldView, strMobileValueResult);
                    } else if (fieldView instanceof Switch) {
                        setValueJSFieldSwitch(wfd, fieldView, strMobileValueResult);
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            setOnRespostaChangeListener(wfd, false);
        }
    }

    // Writes the value to the text and to answer row 0 only when it differs ignoring case, then
    // clears the item's error highlight. A null value instead marks the field as required.
    void setValueJSFieldEditText(WorkflowFormData wfd, View fieldView, String strMobileValueResult) {
        EditText et = ((EditText) fieldView);
        String currentValue = et.getText().toString();

        if (strMobileValueResult != null && !currentValue.equalsIgnoreCase(strMobileValueResult)) {
            et.setText(strMobileValueResult);

            wfd.setResposta(strMobileValueResult, 0);
        }

        if (strMobileValueResult == null) {
            setErrorForFieldJS(wfd, getString(R.string.workflow_msg_required));
        } else {
            clearErrorForFieldJS(wfd);
        }
    }

    // Keeps the switch and answer row 0 in line with a computed true or false. An empty current
    // answer takes the value as it is and sets the switch from it, and then any mismatch between
    // the value and the checked state is corrected. Example: answer false, value true, switch off:
    // the second block checks the switch and stores true. A value other than true or false applies
    // only when the answer was empty.
    void setValueJSFieldSwitch(WorkflowFormData wfd, View fieldView, String strMobileValueResult) {
        String currentValue = wfd.getValueResposta(0);
        boolean isDifferent = !currentValue.equalsIgnoreCase(strMobileValueResult);

        if (isDifferent) {
            // Debaixo de dois cenários
            boolean clearValue = currentValue.isEmpty();

            if (clearValue) {
                wfd.setResposta(strMobileValueResult, 0);

                ((Switch) fieldView).setChecked(strMobileValueResult.equalsIgnoreCase("true"));
                ((Switch) fieldView).setText(strMobileValueResult.equalsIgnoreCase("true") ? R.string.label_sim : R.string.label_nao);
            }

            if (strMobileValueResult.equalsIgnoreCase("true") && !((Switch) fieldView).isChecked()) {
                wfd.setResposta(strMobileValueResult, 0);
                ((Switch) fieldView).setChecked(true);
                ((Switch) fieldView).setText(R.string.label_sim);
                return;
            }

            if (strMobileValueResult.equalsIgnoreCase("false") && ((Switch) fieldView).isChecked()) {
                wfd.setResposta(strMobileValueResult, 0);
                ((Switch) fieldView).setChecked(false);
                ((Switch) fieldView).setText(R.string.label_nao);
            }

        }
    }

    // Resets the spinner to its first item, clears answer row 0, then selects the first item whose
    // label equals the value ignoring case. The answer is stored only when one of the item's
    // select options has that value. When the value equals the label selected before the call, the
    // reset state is kept.
    void setValueJSFieldSpinner(WorkflowFormData wfd, View fieldView, String strMobileValueResult) {
        SearchableSpinner sp = ((SearchableSpinner) fieldView);

        String currentValue = sp.getSelectedItem().toString();

        wfd.clearResposta(0);
        ((SearchableSpinner) fieldView).setSelection(0, false);

        if (strMobileValueResult != null && !currentValue.equalsIgnoreCase(strMobileValueResult)) {
            for (int i = 0; i < sp.getCount(); i++) {
                String itemAtual = sp.getItemAtPosition(i).toString();

                if (itemAtual.equalsIgnoreCase(strMobileValueResult)) {
                    ((SearchableSpinner) fieldView).setSelection(i);
                    break;
                }
            }

            for (WorkflowFormDataSelect wfdSelect : wfd.getSelect()) {
                if (wfdSelect.getValue().equalsIgnoreCase(strMobileValueResult)) {
                    wfd.setResposta(strMobileValueResult,0);
                    break;
                }
            }
        }
    }

    // Paints the question's group with the required background and sets the message on its
    // EditText. A field that is not an EditText ends in the catch, with the background already
    // changed.
    void setErrorForFieldJS(WorkflowFormData wfd, CharSequence error) {
        try {
            View linearLayout = viewGroup.findViewWithTag("group_question_" + wfd.getId());
            View fieldView = linearLayout.findViewWithTag("field_" + wfd.getId());
            linearLayout.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.form_required_background));

            ((EditText) fieldView).setError(error);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Restores the white group background and removes the EditText's error message.
    void clearErrorForFieldJS(WorkflowFormData wfd) {
        try {
            View linearLayout = viewGroup.findViewWithTag("group_question_" + wfd.getId());
            View fieldView = linearLayout.findViewWithTag("field_" + wfd.getId());
            linearLayout.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.white));

            ((EditText) fieldView).setError(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Runs a script against the current request's attribute fragment and returns its text,
    // unwrapping Rhino's Java wrappers. Returns null for a null result or any failure, which
    // callers treat as no value.
    private String readJSCode(String rhinoCode) {
        try {
            JavaScriptHelper jsh = new JavaScriptHelper();
            Object result = jsh.getResultFromJS(rhinoCode, workflowTool.currentWorkflowRequest.getAttributeFragment(), null);

            if (result != null) {
                if (result instanceof NativeJavaObject) {
                    return ((NativeJavaObject) result).unwrap().toString();
                } else {
                    return String.valueOf(result);
                }

            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private String getErrorSubform() {
        return "";
    }

    // Applies visibility to every top-level item. Does nothing before the view exists.
    public void applyVisibility() {
        if (viewGroup != null && listFormData != null) {

            for (WorkflowFormData wfd : listFormData) {
                applyVisibility(wfd);
            }
        }
    }

    // Hides the question group for map items and for hidden items; hidden items also stop their
    // change events. Otherwise it shows the group, marks the field activated unless it is
    // read-only, and shows the required marker only for required items. The field is searched by
    // field_<id> under the whole container, while the marker is searched inside the group.
    public void applyVisibility(WorkflowFormData wfd) {
        View linearLayout = viewGroup.findViewWithTag("group_question_" + wfd.getId());

        if (linearLayout != null) {

            if (wfd.getType().equals("map")) {
                linearLayout.setVisibility(View.GONE);
            } else if (wfd.isVisible()) {
                linearLayout.setVisibility(View.VISIBLE);
                View fieldView = viewGroup.findViewWithTag("field_" + wfd.getId());
                if (fieldView != null) {
                    fieldView.setActivated(!wfd.isReadOnly());
                }

                FrameLayout flRequired = linearLayout.findViewById(R.id.fl_required);
                if (flRequired != null) {
                    if (wfd.isRequired()) {
                        flRequired.setVisibility(View.VISIBLE);
                    } else {
                        flRequired.setVisibility(View.INVISIBLE);
                    }
                }

            } else {
                linearLayout.setVisibility(View.GONE);
                wfd.setOnChangeEventEnabled(false);
            }
        }
    }

    // Clears a question's input: an EditText is emptied, except for geometry_length and
    // percent_geometry_size, and a spinner goes back to position 0. Items with use_geometry_value
    // are left alone. The answer listener is off during the reset and restored in finally, so it
    // is reinstalled even after the early return.
    public void resetQuestion(WorkflowFormData wfd) {
        try {
            setOnRespostaChangeListener(wfd, true);

            if (wfd.getProperties().containsKey("use_geometry_value")) {
                return;
            } else if (viewGroup != null) {
                final View linearLayout = viewGroup.findViewWithTag("group_question_" + wfd.getId());

                if (linearLayout != null) {
                    final View fieldView = linearLayout.findViewWithTag("field_" + wfd.getId());
                    if (fieldView != null) {

                        if (fieldView instanceof EditText && !wfd.getField().equalsIgnoreCase("geometry_length") && !wfd.getField().equalsIgnoreCase("percent_geometry_size")) {
                            ((EditText) fieldView).setText("");
                        } else if (fieldView instanceof SearchableSpinner) {
                            ((SearchableSpinner) fieldView).setSelection(0);
                        }

                    }
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } finally {
            setOnRespostaChangeListener(wfd, false);
        }
    }

    // Paints the error of every top-level item. Subform parents also repaint their rows with error
    // painting on.
    public void applyErrors() {
        if (viewGroup != null && listFormData != null) {

            for (WorkflowFormData wfd : listFormData) {

                if (wfd.isSubformParent()) {
                    applyError(wfd);
                    setFlagsViewsSubForm(wfd, true, false);
                } else {
                    applyError(wfd);
                }
            }
        }
    }

    // Colours the question panel and, for invalid non-date EditText fields, turns the error code
    // into one message. The checks run in priority order *, [, ], <, >, so a required error hides
    // all others. Example: code [ with a literal min of 10 shows the too-small message with 10.0,
    // while a script min shows its value rounded by precision.
    public void applyError(final WorkflowFormData wfd) {
        final View linearLayout = viewGroup.findViewWithTag("group_question_" + wfd.getId());
        if (linearLayout == null) return;

        final View fieldView = linearLayout.findViewWithTag("field_" + wfd.getId());
        final LinearLayout pnItem = linearLayout.findViewById(R.id.ll_required);

        if (wfd.isValid()) {
            if (pnItem != null) {
                // The panel colour of subform columns is left to the row walk.
                if (!wfd.isSubformChild()) {
                    pnItem.setBackgroundColor(Color.WHITE);
                }
            }
        } else {
            if (pnItem != null) {
                if (!wfd.isSubformChild()) {
                    pnItem.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.form_required_background));
                }
            }


            if (fieldView != null && fieldView instanceof EditText && !wfd.getType().equalsIgnoreCase(TypeQuestion.DATE.toString())) {

                Integer minlength = wfd.getPropertyValue("minlength") != null ? Integer.valueOf(wfd.getPropertyValue("minlength")) : null;
                Integer maxlength = wfd.getPropertyValue("maxlength") != null ? Integer.valueOf(wfd.getPropertyValue("maxlength")) : null;

                String errorOutput = "";
                if (wfd.getError().contains("*")) {
                    errorOutput = getString(R.string.workflow_msg_required);
                } else if (wfd.getError().contains("[")) {
                    Double min;
                    String minFormated = null;

                    // When both [ and ] are present, the raw min and max property texts are shown
                    // as the allowed range.
                    if (wfd.getError().contains("]")) {
                        errorOutput = String.format(getString(R.string.workflow_msg_value_in), wfd.getPropertyValue("min"), wfd.getPropertyValue("max"));
                    } else {

                        min = null;
                        if (wfd.getPropertyValue("min") != null) {
                            if (wfd.getPropertyValue("min").contains("execution.getVariable")) {
                                try {
                                    JavaScriptHelper jsh = new JavaScriptHelper();
                                    Object result = jsh.getResultFromJS(wfd.getPropertyValue("min"), this, null);
                                    if (result != null) {
                                        min = Double.valueOf(((NativeJavaObject) result).unwrap().toString());

                                        if (min != null) {
                                            minFormated = QuestionBuilder.roundValue(String.valueOf(min), wfd.getPropertyValue("precision"));
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                min = wfd.getPropertyValue("min") != null ? Double.valueOf(wfd.getPropertyValue("min")) : null;
                            }
                        }
                        if (minFormated != null && !minFormated.equals("")) {
                            errorOutput = String.format(this.getContext().getString(R.string.workflow_msg_too_small), minFormated);
                        } else {
                            errorOutput = String.format(this.getContext().getString(R.string.workflow_msg_too_small), min.toString());
                        }
                    }

                } else if (wfd.getError().contains("]")) {

                    Double max = null;
                    String maxFormated = null;
                    if (wfd.getPropertyValue("max") != null) {
                        if (wfd.getPropertyValue("max").contains("execution.getVariable")) {
                            try {
                                JavaScriptHelper jsh = new JavaScriptHelper();
                                Object result = jsh.getResultFromJS(wfd.getPropertyValue("max"), this, null);
                                if (result != null) {
                                    max = Double.valueOf(((NativeJavaObject) result).unwrap().toString());

                                    if (max != null) {
                                        maxFormated = QuestionBuilder.roundValue(String.valueOf(max), wfd.getPropertyValue("precision"));
                                    }
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            max = wfd.getPropertyValue("max") != null ? Double.valueOf(wfd.getPropertyValue("max")) : null;
                        }
                    }

                    if (maxFormated != null && !maxFormated.equals("")) {
                        errorOutput = String.format(this.getContext().getString(R.string.workflow_msg_too_big), maxFormated);
                    } else {
                        errorOutput = String.format(this.getContext().getString(R.string.workflow_msg_too_big), max.toString());
                    }

                } else if (wfd.getError().contains("<")) {
                    // When both length codes are present, equal bounds give the exact-length
                    // message (singular when the length is 1) and different bounds give the
                    // between message.
                    if (wfd.getError().contains(">")) {
                        if (Objects.equals(minlength, maxlength)) {
                            if (minlength.intValue() == 1){
                                errorOutput = String.format(getString(R.string.workflow_msg_must_be), minlength);
                            } else
                                errorOutput = String.format(getString(R.string.workflow_msg_must_be_s), minlength);
                        } else {
                            errorOutput = String.format(getString(R.string.workflow_msg_between), minlength, maxlength);
                        }
                    } else {
                        errorOutput = String.format(getString(R.string.workflow_msg_too_short), minlength);
                    }
                } else if (wfd.getError().contains(">")) {
                    errorOutput = String.format(getString(R.string.workflow_msg_too_long), maxlength);
                }

                if (!errorOutput.equals("") && fieldView != null) {
                    ((EditText) fieldView).setError(errorOutput);


                }
            }
        }
    }

    // True when any top-level item is invalid. Optional subform parents have their error cleared
    // and are skipped, so only required ones can block. A null list counts as no error.
    public boolean hasFormError() {
        boolean requireAny = false;
        if (listFormData == null) {
            return requireAny;
        }

        for (WorkflowFormData wfd : listFormData) {
            if (wfd.isSubformParent() && !wfd.isRequired()) {
                wfd.setError("");
                continue;
            }

            if (!wfd.isValid()) {
                requireAny = true;
            }
        }
        return requireAny;
    }

    // Persists the answers of the edited item. All stored answers of cdWorkflowItemEdicao are
    // removed first, then every answer is inserted again. Subform columns store their answers one
    // by one, and the parent's answer list is replaced by a single answer holding a JSON array
    // with one object per row. Failures are logged and rethrown.
    public void saveFormData() {
        final WorkflowRespostaDAO tbWorkflowResposta = Database.TABLE_WORKFLOW_RESPOSTA;
        try {
            tbWorkflowResposta.removeWorkflowResposta(cdWorkflowItemEdicao);

            for (WorkflowFormData wfd : listFormData) {

                // Every item gets at least one answer, possibly empty, so that it is saved.
                if (wfd.getListaResposta() == null || wfd.getListaResposta().size() == 0) {
                    WorkflowResposta wr = new WorkflowResposta();
                    wr.setIdQuestao(wfd.getField());
                    wr.setResposta("");
                    wfd.addResposta(wr);
                }

                // A hidden item with a default has answer row 0 cleared instead of saving the
                // default.
                if (wfd.getPropertyValue("default_mobile_value") != null && !wfd.isVisible()){
                    wfd.clearResposta(0);
                }

                try {
                    // Geometry fields take their value from fields, rounded when precision is set,
                    // and their answer keeps the field name as question id. A failure here is
                    // logged and affects only this item.
                    if (fields.get(wfd.getField()) != null && (wfd.getField().equals("geometry_length") || wfd.getField().equals("percent_geometry_size") || wfd.getField().equals("GEOMETRY_ID"))) {
                        String precision = wfd.getPropertyValue("precision");
                        if (precision != null) {
                            wfd.setValueResposta(QuestionBuilder.roundValue(fields.get(wfd.getField()).toString(), precision), 0);
                        } else {
                            wfd.setValueResposta(fields.get(wfd.getField()).toString(), 0);
                        }
                        wfd.getListaResposta().get(0).setIdQuestao(wfd.getField());
                    }
                } catch (Exception ex) {
                    ExceptionManager.writeLog(getClass().getName(), "saveFormData", ex);
                }

                if (wfd.getSubform() != null && wfd.getSubform().size() > 0) {
                    // salva o subform no banco

                    Gson gson = new Gson();
                    List<Map<String, String>> rowsSubForm = new LinkedList<>();

                    for (WorkflowFormData swfd : wfd.getSubform()) {

                        // rowSubForm is the answer's row index. It advances for every answer,
                        // skipped ones included, so a kept answer lands in the object of its own
                        // row.
                        int rowSubForm = 0;
                        for (WorkflowResposta wr : swfd.getListaResposta()) {

                            // Empty answers of required columns are neither put into the JSON nor
                            // stored.
                            if (!swfd.isRequired() || !wr.getResposta().isEmpty()) {

                                if (rowSubForm > rowsSubForm.size() - 1) {
                                    rowsSubForm.add(new HashMap<String, String>());
                                }

                                rowsSubForm.get(rowSubForm)
                                        .put(swfd.getField(), wr.getResposta());

                                if (wr.getCdWorkflowItemEdicao() <= 0) {
                                    wr.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                                }

                                tbWorkflowResposta.insertOrUpdateWorkflowResposta(wr);
                            }

                            rowSubForm += 1;
                        }
                    }

                    // Example: columns NOME and IDADE with two rows give
                    // [{"NOME":"a","IDADE":"1"},{"NOME":"b","IDADE":"2"}]. The key order inside
                    // each object follows the HashMap and can differ.
                    JsonElement jeRow = gson.toJsonTree(rowsSubForm);
                    String formatted = jeRow.toString();

                    WorkflowResposta wr = new WorkflowResposta();
                    wr.setIdQuestao(wfd.getField());
                    wr.setResposta(formatted);

                    // Redefinindo a lista de respostas para ser salva
                    ArrayList<WorkflowResposta> list = new ArrayList<>();
                    list.add(wr);
                    // From here on the parent holds only the JSON answer, which the loop below
                    // stores.
                    wfd.setListaResposta(list);
                }

                for (WorkflowResposta wr : wfd.getListaResposta()) {
                    // Answers without an item id take cdWorkflowItemEdicao, so new answers belong
                    // to the edited item.
                    if (wr.getCdWorkflowItemEdicao() <= 0) {
                        wr.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                    }

                    tbWorkflowResposta.insertOrUpdateWorkflowResposta(wr);
                }

            }
        } catch (Exception ex) {
            ExceptionManager.writeLog("DynamicFormFragment", "saveFormData", ex);
            throw ex;
        }
    }

    // Hides the soft keyboard for the fragment's window. Does nothing when no view was created,
    // and failures are only logged.
    public void prepareToDispose() {

        try {
            if (view == null)
                return;

            InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "prepareToDispose", ex);
        }
    }

    // Rebuilds every view from the current definitions after copying each attribute in fields into
    // the answers, in the same listener order as createList. Unlike createList, it registers no
    // change listener on the new builder. It does nothing before the view exists or without a
    // context.
    public void rebuildAll(Context context) {
        if (view == null || viewGroup == null || context == null)
            return;

        refresh(true);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            viewGroup.getChildAt(i).isEnabled();
        }

        viewGroup.removeAllViews();

        setOnRespostaChangeListener(true);

        qb = new QuestionBuilder(context, listFormData, totalGeo, onCreate)
                .setImageOnClickListener(clickAnexo)
                .setModoExibicao(modoExibicao)
                .setFields(fields)
                .setWorkflowTool(workflowTool);

        qb.buildQuestions(viewGroup, scrollView);

        setFlags(false, true);
        setOnRespostaChangeListener(false);
    }

    // Copies attribute values into answer row 0 of each top-level item, or of each column for
    // subform items. With force every eligible field is copied; otherwise only the geometry-flag
    // fields are.
    public void refresh(boolean force) {

        for (WorkflowFormData wfd : listFormData) {
            if (wfd.getType().equalsIgnoreCase("subform")) {

                for (WorkflowFormData swfd : wfd.getSubform()) {
                    refresh(force, swfd, 0);
                }
            } else {
                refresh(force, wfd, 0);
            }
        }
    }

    // flag is true for flag_spatial_update, for percent_geometry_size and for items whose
    // use_geometry_value is true. fieldGeometry is false for geometry_length,
    // percent_geometry_size, GEOMETRY_ID and map. A value is copied when force or flag holds,
    // fields has a value, and fieldGeometry is true. Example: percent_geometry_size passes the
    // first test but fails fieldGeometry, so this method never copies it.
    private void refresh(boolean force, WorkflowFormData wfd, int bulletPoint) {
        boolean flag = (wfd.getField().toUpperCase().equals(("flag_spatial_update").toUpperCase()))
                || (wfd.getField().toUpperCase().equals(("percent_geometry_size").toUpperCase()))
                || (wfd.getProperties().containsKey("use_geometry_value") && wfd.getProperties().get("use_geometry_value").equals(Boolean.TRUE.toString()));

        boolean fieldGeometry = !wfd.getField().toUpperCase().equals(("geometry_length").toUpperCase())
                && !wfd.getField().toUpperCase().equals(("percent_geometry_size").toUpperCase())
                && !wfd.getField().toUpperCase().equals(("GEOMETRY_ID").toUpperCase())
                && !wfd.getField().toUpperCase().equals(("map").toUpperCase());

        if ((force || flag) && fieldsHasValue(wfd.getField()) && fieldGeometry) {
            String resposta = getRespostaFromFields(wfd);

            // Overwrites the given row when answers exist. Otherwise it adds a new answer tied to
            // the edited item.
            if (wfd.getListaResposta().size() > 0) {
                wfd.getListaResposta().get(bulletPoint).setResposta(resposta);
            } else {
                WorkflowResposta workflowResposta = new WorkflowResposta();
                workflowResposta.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                workflowResposta.setCdWorkflowResposta(0);
                workflowResposta.setIdQuestao(wfd.getField());
                workflowResposta.setResposta(resposta);
                wfd.addResposta(workflowResposta);
            }
        }
    }

    // True when fields holds a non-null value under the upper-case or the exact name.
    private boolean fieldsHasValue(String field) {
        return (fields.containsKey(field.toUpperCase()) && fields.get(field.toUpperCase()) != null)
                || (fields.containsKey(field) && fields.get(field) != null);
    }

    // Returns every row answer of a subform column as a list, with empty strings for null answers.
    // Example: rows a, null and c give [a, , c]. Returns null when the parent or the column is not
    // found, and an empty list when the column has no answers.
    public Object getSubFormVariable(String field, String subItem) {

        for (WorkflowFormData wfd : listFormData) {
            if (wfd.isSubformParent() && wfd.getField().equalsIgnoreCase(field)) {
                for (WorkflowFormData swfd : wfd.getSubform()) {
                    if (swfd.isSubformChild() && swfd.getField().equalsIgnoreCase(subItem)) {

                        ArrayList<String> respostas = new ArrayList<>();

                        if (swfd.getListaResposta() != null && swfd.getListaResposta().size() > 0) {
                            for (WorkflowResposta wr : swfd.getListaResposta()) {

                                if (wr.getResposta() != null) {
                                    respostas.add(wr.getResposta());
                                } else {
                                    respostas.add("");
                                }
                            }
                        }

                        return respostas;
                    }
                }
            }
        }

        return null;
    }

    // Walks the list in order, checking each item and then, for subform parents, their columns,
    // and returns the first match's answer through getResposta. A subform column yields its answer
    // at row lastSubFormChanged. Returns null when nothing matches or the search fails.
    public Object getVariable(String field) {

        try {
            for (WorkflowFormData wfd : listFormData) {
                if (wfd.getField().equalsIgnoreCase(field)) {
                    return getResposta(wfd);
                } else {

                    if (wfd.isSubformParent()) {
                        for (WorkflowFormData swfd : wfd.getSubform()) {
                            if (swfd.getField().equalsIgnoreCase(field)) {
                                return getResposta(swfd);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return null;
    }

    // Returns the matching item's properties as an org.json JSONObject, made by serializing the
    // property map with Gson. Uses the same search order as getVariable, and returns null when
    // nothing matches or the JSON cannot be parsed.
    public Object getObject(String field) {
        for (WorkflowFormData wfd : listFormData) {
            if (wfd.getField().equalsIgnoreCase(field)) {
                try {
                    Gson gson = new Gson();
                    String str = gson.toJson(wfd.getProperties());
                    return new JSONObject(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

            } else {

                if (wfd.isSubformParent()) {
                    for (WorkflowFormData swfd : wfd.getSubform()) {
                        if (swfd.getField().equalsIgnoreCase(field)) {
                            try {
                                Gson gson = new Gson();
                                String str = gson.toJson(swfd.getProperties());
                                return new JSONObject(str);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    // Searches only top-level items and returns the answer through getResposta.
    public Object getVariableSubForm(String field, int bulletPoint) {
        for (WorkflowFormData wfd : listFormData) {
            if (wfd.getField().equalsIgnoreCase(field)) {
                return getResposta(wfd);
            }
        }

        return null;
    }

    // Searches only top-level items and returns true only for an answer of "true" in any letter
    // case. A missing field throws an Exception whose message is VariableNotFoundException.
    public boolean getBooleanVariable(String field) throws Exception {
        for (WorkflowFormData wfd : listFormData) {
            if (wfd.getField().equalsIgnoreCase(field)) {
                String resposta = getResposta(wfd);

                return Boolean.valueOf(resposta);
            }
        }

        throw new Exception("VariableNotFoundException");
    }

    // Writes value, cast to String, into answer row 0 when getVariable finds the field. Since
    // getVariable returns "" for an item with an empty answer, such items are written too. Unknown
    // fields are ignored.
    public void setVariable(String field, Object value) {
        Object varType = getVariable(field);

        if (varType != null) {
            findFormData(field).setValueResposta((String) value, 0);
        }
    }

    // Uses the same search order as getVariable but returns the definition itself.
    private WorkflowFormData findFormData(String field) {
        for (WorkflowFormData wfd : listFormData) {
            if (wfd.getField().equalsIgnoreCase(field)) {
                return wfd;
            }
            if (wfd.isSubformParent()) {
                for (WorkflowFormData swfd : wfd.getSubform()) {
                    if (swfd.getField().equalsIgnoreCase(field)) {
                        return swfd;
                    }
                }
            }
        }
        return null;
    }

    // A found item with an empty answer still counts, because getVariable returns "" for it.
    public boolean hasVariableLocal(String field) {
        Object varType = getVariable(field);

        return varType != null;
    }

    // Geometry-derived fields come from fields for top-level items, and from the
    // lastSubFormChanged row for subform columns. Other items read that row (for columns) or row
    // 0, and an empty answer falls back to fields. Example: an empty answer with fields AREA = 3.5
    // for field area gives "3.5". A null answer stays null, and a failure returns whatever had
    // been read so far, starting from "".
    private String getResposta(WorkflowFormData wfd) {
        String resposta = "";
        try {
            if (wfd.getField().equalsIgnoreCase("geometry_length") || wfd.getField().equalsIgnoreCase("percent_geometry_size") || wfd.getField().equalsIgnoreCase("flag_spatial_update")) {
                if (wfd.isSubformChild()) {
                    resposta = wfd.getListaResposta().get(lastSubFormChanged).getResposta();
                } else {
                    resposta = getRespostaFromFields(wfd);
                }

            } else if (wfd.getListaResposta() != null && wfd.getListaResposta().size() > 0) {

                if (wfd.isSubformChild()) {
                    resposta = wfd.getListaResposta().get(lastSubFormChanged).getResposta();
                } else {
                    resposta = wfd.getListaResposta().get(0).getResposta();
                }

                if (resposta != null && resposta.equals(""))
                    resposta = getRespostaFromFields(wfd);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resposta;
    }

    // Looks up fields by the exact, then upper-case, then lower-case name and returns the value's
    // text. Returns "" when fields is null or empty, when nothing matches, or when the matching
    // value is null; that case throws inside the try and is caught.
    private String getRespostaFromFields(WorkflowFormData wfd) {
        try {

            if (fields != null && fields.size() > 0 && wfd != null && wfd.getField() != null) {

                if (fields.containsKey(wfd.getField())) {
                    return fields.get(wfd.getField()).toString();
                } else if (fields.containsKey(wfd.getField().toUpperCase())) {
                    return fields.get(wfd.getField().toUpperCase()).toString();
                } else if (fields.containsKey(wfd.getField().toLowerCase())) {
                    return fields.get(wfd.getField().toLowerCase()).toString();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

}
