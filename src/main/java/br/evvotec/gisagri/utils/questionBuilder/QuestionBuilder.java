/*
 * Turns a list of workflow form questions into Android input views, choosing a widget per question
 * type: a masked text field (with date and time pickers), a searchable select, a switch, an
 * attachment strip, or a subform with repeatable rows. Each widget writes its answer back into its
 * question's answer list at a row index (0 for top-level questions, the row slot for subform
 * children) and reports edits to an optional change listener. Selects that name a parent_select
 * are collected in spinnerList during building, and a parent's selection reloads their options
 * from the database. The setters, above all setWorkflowTool and setFields, should be called before
 * buildQuestions, because the handlers it installs read workflowTool and fields; refresh re-reads
 * fields into views already built.
 */
package br.evvotec.gisagri.utils.questionBuilder;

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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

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
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.DecimalPlacesInputFilter;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.JavaScriptHelper;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.SearchableSpinner;
import br.evvotec.gisagri.utils.questionBuilder.enums.TypeQuestion;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vicmikhailau.maskededittext.MaskedEditText;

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
import java.util.Set;
import java.util.TimeZone;

import org.mozilla.javascript.NativeJavaObject;

/**
 * Each instance builds one form and keeps the shared state that its view handlers read later: the
 * select registry, the geometry values and the pending date limit.
 */
public class QuestionBuilder
{
	private final Context context;
	private final List<WorkflowFormData> dynamicForm;
	/**
	 * Set on each attachment question's camera row; that row's tag carries the question id, so one
	 * listener can tell the questions apart.
	 */
	private View.OnClickListener imageOnClickListener;

	/**
	 * When true, inputs are made non-focusable or non-clickable, no date picker is installed and
	 * attachment questions are hidden.
	 */
	private boolean modoExibicao;
	/**
	 * The geometry_length text field built while fields was set; refresh rewrites its text, and
	 * the CD_PROJETO branch of a select checks it.
	 */
	private EditText editTextAreaValue;
	/**
	 * Values keyed by field name, such as geometry_length, percent_geometry_size, GEOMETRY_ID, map
	 * and UNIT_MEASURE_ABREV, plus keys with an "_R<row>" suffix for subform rows; the select
	 * handler writes the unit back into it.
	 */
	private Map<String, Object> fields;
	/**
	 * While true, text watchers return at once, so typing stores no answer, runs no validation and
	 * sends no notification.
	 */
	private final boolean onCreate;
	private int position;

	/**
	 * Registry of selects that declare a parent_select; buildQuestions replaces it with a new
	 * empty list, and row removal drops its subform entries before rows are rebuilt.
	 */
	private List<WorkflowSelectFamily> spinnerList;

	/**
	 * Prefix of the tag on each subform row's outer layout; the row slot is appended, e.g.
	 * "SubFormContainerItem_2".
	 */
	private final String SubformContainerItem = "SubFormContainerItem_";
	/**
	 * Prefix of the tag on the layout that holds a subform row's child questions, also followed by
	 * the row slot.
	 */
	private final String SubforItems = "SubformItems_";

	private WorkflowTool workflowTool;

	private OnWorkflowListFormDataChangeListener onWorkflowListFormDataChangeListener;

	/**
	 * Number of subform rows built for subforms whose rows follow geometries; one row per
	 * geometry.
	 */
	private final int geometriesCount;

	/**
	 * Kept as a field so the date listener can open the time dialog afterwards when the display is
	 * dateTime.
	 */
	DatePickerDialog dlgDate = null;

	TimePickerDialog dlgTime = null;
	/**
	 * Upper date limit produced by evaluating a question's "max" script; empty means no limit. It
	 * is shared by every date field and read when a date dialog is opened, so the value last
	 * evaluated at that moment applies.
	 */
	private String maxDateLimit = "";

	/**
	 * Captured by buildQuestions; scrollOnLayoutChange scrolls it after a subform row is added.
	 */
	NestedScrollView scrollView;

	LinearLayout viewContainer;

	/**
	 * Keeps the given list itself, so answers written by the views land in the caller's question
	 * objects.
	 */
	public QuestionBuilder(Context context, List<WorkflowFormData> dynamicFormData, int geometriesCount, boolean onCreate){
		this.context = context;
		this.dynamicForm = dynamicFormData;
		this.geometriesCount = geometriesCount;
		this.onCreate = onCreate;
	}

	public void setOnWorkflowListFormDataChangeListener(OnWorkflowListFormDataChangeListener onWorkflowListFormDataChangeListener) {
		this.onWorkflowListFormDataChangeListener = onWorkflowListFormDataChangeListener;
	}

	public int getSize() {
		return dynamicForm.size();
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Returns this so the setters can be chained before buildQuestions.
	 */
	public QuestionBuilder setWorkflowTool(WorkflowTool workflowTool) {
		this.workflowTool = workflowTool;
		return this;
	}

	public QuestionBuilder setFields(Map<String, Object> fields)
	{
		this.fields = fields;
		return  this;
	}

	public QuestionBuilder setModoExibicao(boolean modoExibicao)
	{
		this.modoExibicao = modoExibicao;
		return  this;
	}

	public QuestionBuilder setImageOnClickListener(View.OnClickListener imageOnClickListener){
		this.imageOnClickListener = imageOnClickListener;
		return this;
	}


	/**
	 * Stores the scroll view and container for later scrolling, resets the select registry, and
	 * then appends one view per question in list order.
	 */
	public void buildQuestions(LinearLayout view, NestedScrollView scrollview){
		 scrollView = scrollview;
		 viewContainer = view;
		spinnerList = new ArrayList<>();

		for (WorkflowFormData pergunta : dynamicForm) {
			// A question is skipped only when its hidden property equals "true" exactly; a missing
			// property or any other value, including "TRUE", keeps it.
			if (( ! pergunta.hasPropety("hidden") || ( pergunta.hasPropety("hidden") && ! pergunta.getPropertyValue("hidden").equals("true") ))) {
				// Top-level questions use answer slot 0; only subform rows pass other indexes.
				view.addView(getQuestao(pergunta, 0));
			}
		}

	}

	/**
	 * Dispatches on the type string: SELECT, ANEXO, BOOLEAN and SUBFORM get their own widgets and
	 * every other type, dates, numbers and map included, goes to the text builder. Attachments and
	 * subforms take no row index because they manage their own answer lists.
	 */
	private ViewGroup getQuestao(WorkflowFormData pergunta, int index) {
		switch (TypeQuestion.Companion.getType(pergunta.getType())) {
			case SELECT:
				return questionSpinner(pergunta, index);
			case ANEXO:
				return questionAttachment(pergunta);
			case BOOLEAN:
				return questionSwitch(pergunta, index);
			case SUBFORM:
				return questionSubform(pergunta);
			default:
				return questionEditText(pergunta, index);
		}
	}

	/**
	 * Used in place of the text layout for map questions inside a subform row: the row shows a map
	 * icon and the label, and a tap focuses that row's geometry. Returns null when the question
	 * has no field name.
	 */
	private ViewGroup QuestionMapFocuser(WorkflowFormData pergunta, int index) {

		if (pergunta.getField() == null || pergunta.getField().isEmpty()) return null;

		LinearLayout cameraLayout = (LinearLayout) View.inflate(context, R.layout.question_builder_zoomable, null);
		ImageView imageView = cameraLayout.findViewById(R.id.igvwField);
		imageView.setImageResource(R.drawable.icon_map);
		ColorUtils.colorizeDrawable(imageView.getDrawable(), ResourcesUtil.getColorFromResources(context, R.color.asbestos));

		TextView label = cameraLayout.findViewById(R.id.txvwField);
		label.setText(pergunta.getLabel());


		LinearLayout layoutCamera = cameraLayout.findViewById(R.id.ll_menu_camera);
		layoutCamera.setTag(pergunta.getId());

		layoutCamera.setOnClickListener(new View.OnClickListener() { //Clique no icone do mapa: foca a geometria do item
			@Override
			public void onClick(View view) {
				// The form is collapsed before zooming so the map is visible; index is the subform
				// row, which the tool maps to a geometry.
				workflowTool.collapseDynamicFormFragment();
				workflowTool.zoomToSubFormGeometry(index);
			}
		});

		return cameraLayout;
	}

	/**
	 * Only subform children call this. INVISIBLE rather than GONE keeps the marker's space, so
	 * labels stay aligned between required and optional questions; the text watcher later checks
	 * this marker's visibility to decide whether an empty value is an error.
	 */
	private void applyRequiredIndicator(WorkflowFormData question, View cameraLayout) {
		FrameLayout requiredLayout = cameraLayout.findViewById(R.id.fl_required);

		if (question.isRequired()) {
			if (requiredLayout != null) {
				requiredLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (requiredLayout != null) {
				requiredLayout.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Returns false for geometry-derived questions (flag_spatial_update, percent_geometry_size, or
	 * any with a use_geometry_value property), so their values are never offered for copying to
	 * every request. Field names are compared case-insensitively by uppercasing both sides.
	 */
	private boolean validateLongPressQuestionItem(WorkflowFormData pergunta) {
		boolean validate = true;

		if (pergunta.getField().toUpperCase().equals("flag_spatial_update".toUpperCase()) ||
				pergunta.getField().toUpperCase().equals("percent_geometry_size".toUpperCase()) ||
				pergunta.getProperties().containsKey("use_geometry_value")
		) {
			validate = false;
		}

		return validate;
	}

	/**
	 * Writes the answer into every question with the same id in every request held by the workflow
	 * tool, at the same slot; questions are matched by id, not by field name.
	 */
	private void copyRespostaFromAllRequest(WorkflowFormData pergunta, String resposta, int index) {
		int questionId = pergunta.getId();

		for (WorkflowRequest request : workflowTool.listWorkflowRequest) {
			for (WorkflowFormData formData : request.getAttributeFragment().getListFormData()) {
				if (formData.getId() == questionId) {
					formData.setResposta(resposta, index);
				}
			}
		}

	}

	/**
	 * Builds the text-based input for strings, whole and decimal numbers, dates and map values. It
	 * fills the field from the geometry values, stored answers or an evaluated script, applies
	 * mask and properties, and attaches a watcher that stores later edits and validates min, max
	 * and required. For a map question in a subform the finished layout is discarded in favour of
	 * the map row.
	 */
	private ViewGroup questionEditText(final WorkflowFormData pergunta, int index)
	{
		String prefix = pergunta.getPropertyValue("prefix");
		String sufix = pergunta.getPropertyValue("suffix");
		// A prefix that contains both "@" and "{" is an unevaluated expression and is dropped:
		// "@{unit}" is discarded while "R$" is shown.
		if (prefix != null) {
			if (prefix.contains("@") && prefix.contains("{")) {
				prefix = null;
			}
		}

		if (sufix != null) {
			if (sufix.contains("@") && sufix.contains("{")) {
				sufix = null;
			}
		}


		// Questions without a field name get no view; this check comes after the prefix and suffix
		// parsing, which has no side effects.
		if (pergunta.getField() == null || pergunta.getField().isEmpty()) return null;

		LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.question_builder_input, null);
		// The "group_question_<id>" tag lets other code find the whole question block by id.
		layout.setTag("group_question_" + pergunta.getId());

		TextInputLayout txtInputField = layout.findViewById(R.id.txtInputField);
		txtInputField.setHint(pergunta.getLabel());

		MaskedEditText edtxField;
		ImageView imageView;

		if (prefix != null) {
			TextView txtPrefix = layout.findViewById(R.id.txtPrefix);
			txtPrefix.setText(prefix);
		}
		if (sufix != null) {
			TextView txtSufix = (TextView)layout.findViewById(R.id.txtSufix);
			txtSufix.setText(sufix);
			txtSufix.setVisibility(View.VISIBLE);
		}

		edtxField = txtInputField.findViewById(R.id.edtxField);
		LinearLayout etLinearLayout = layout.findViewById(R.id.etLinearLayout);
		final boolean subformChild = pergunta.isSubformChild();
		// Subform rows share a question, so the tag gets the row suffix, e.g. question 42 in row 3
		// becomes "field_42_R3", and the view id is that tag's hash so each row's field has its
		// own id; top-level fields use the question id directly.
		if (subformChild) {
			applyRequiredIndicator(pergunta, layout);

			String fieldName = "field_" + pergunta.getId() + "_R" + index;

			edtxField.setTag(fieldName);
			edtxField.setId(fieldName.hashCode());
		} else {
			edtxField.setTag("field_" + pergunta.getId());
			edtxField.setId(pergunta.getId());
		}

		// The prompt appears only for top-level, non-geometry questions; returning false leaves
		// the long press unconsumed for other handlers.
		etLinearLayout.setOnLongClickListener(new View.OnLongClickListener() { //Long press na zona da resposta
			@Override
			public boolean onLongClick(View view) {
				if ( ! subformChild && validateLongPressQuestionItem(pergunta)) {
					new AlertDialog.Builder(context)
							.setTitle("")
							.setMessage(workflowTool.getString(R.string.apply_to_all_requests))
							.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
								String resposta = edtxField.getText().toString();
								// An empty field is not copied to other requests; the field is
								// just cleared.
								if (resposta == null || resposta.equals("")) {
									edtxField.setText("");
								} else {
									copyRespostaFromAllRequest(pergunta, resposta, index);
								}
							}).setNegativeButton(android.R.string.no, null)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				}
				return false;
			}

		});


		// applyProperties sets enabled from read-only, multi-line input for textArea, and length
		// or decimal filters; the type-specific input types below are applied after it and
		// override it.
		edtxField.clearFocus();
		applyProperties(pergunta, edtxField);
		TypeQuestion type = TypeQuestion.Companion.getType(pergunta.getType());

		imageView = layout.findViewById(R.id.igvwField);

		TextView txtPrefix = null;
		if (prefix != null) {
			txtPrefix = layout.findViewById(R.id.txtPrefix);
			txtPrefix.setText(prefix);
		}

		if (sufix != null) {
			TextView txtSufix = layout.findViewById(R.id.txtSufix);
			txtSufix.setVisibility(View.VISIBLE);
		}

		// Picks the leading icon by field name; a plain map question hides the whole layout
		// because its value comes from the geometry, not from typing.
		if (type == TypeQuestion.STRING) {
			edtxField.setSingleLine(false);

			if (pergunta.getField().equals("geometry_length")) {
				imageView.setImageResource(R.drawable.ic_question_ruler);
			} else if (pergunta.getField().equals("percent_geometry_size")) {
				imageView.setImageResource(R.drawable.ic_question_percent);
			} else if (pergunta.getField().equals("GEOMETRY_ID")) {
				imageView.setImageResource(R.drawable.ic_question_key);
			} else if(pergunta.getType().equalsIgnoreCase("map")) {
				layout.setVisibility(View.GONE);
			} else {
				imageView.setImageResource(R.drawable.ic_question_text);
			}
		} else if (type == TypeQuestion.LONG || type == TypeQuestion.NUMBER) {
			// LONG accepts digits only; NUMBER accepts signed decimals. That exact decimal flag
			// combination is compared later to decide whether the stored value is rounded for
			// display.
			if (type == TypeQuestion.LONG) {
				edtxField.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else {
				edtxField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
			}

			if (pergunta.getField().equals("geometry_length")) {
				imageView.setImageResource(R.drawable.ic_question_ruler);
			} else if (pergunta.getField().equals("percent_geometry_size")) {
				imageView.setImageResource(R.drawable.ic_question_percent);
			} else {
				imageView.setImageResource(R.drawable.ic_question_numeric);
			}

			edtxField.setSingleLine(true);
		} else if (type == TypeQuestion.DATE)
		{
			edtxField.setSingleLine(true);
			// Not focusable so no keyboard opens; the value can only come from the pickers opened
			// by the click below.
			edtxField.setFocusable(false);

			imageView.setImageResource(R.drawable.ic_question_calendar_today);

			// In display mode no picker is installed, so the date cannot be changed.
			if (!modoExibicao) {
				edtxField.setOnClickListener(view -> {

					// Captured at click time so cancelling either dialog puts back the text that
					// was shown before the click.
					final String oldDate = edtxField.getText().toString();

					String display = pergunta.getDisplay();

					// OnDateSetListener
					DatePickerDialog.OnDateSetListener dateListener = (DatePicker datePicker, int year, int month, int day) -> {
						final Calendar c;

						// The value is written only while the picker is still on screen.
						if (datePicker.isShown()) {
							datePicker.updateDate(year, month, day);

							// The date uses the device's short date format, and that same
							// formatted string is stored as the answer.
							java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

							c = Calendar.getInstance();
							c.set(year, month, day);

							edtxField.setText(dateFormat.format(c.getTime()));
							pergunta.setResposta(dateFormat.format(c.getTime()), index);
						}

						// For dateTime the time dialog follows the date dialog and appends the
						// time; for any other display the change is reported here because no time
						// step follows.
						if (pergunta.getDisplay().equalsIgnoreCase("dateTime")) {
							dlgTime.show();
						} else {
							//event datebox "var onChange" event
							if (onWorkflowListFormDataChangeListener != null) {
								onWorkflowListFormDataChangeListener.onEditTextChanged(pergunta.getField(), index, pergunta.isSubformChild());
							}

						}
					};


					Calendar calendar = Calendar.getInstance();
					// The date dialog is built for "date", "dateTime" (any case) or an empty
					// display, starting on today's date; "time" alone skips it.
					if (display.equals("date") || display.equalsIgnoreCase("dateTime") || display.equals("")) {
						dlgDate = new DatePickerDialog(view.getContext(), dateListener,
								calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH));

						try {
							final String maxDateLimit = this.maxDateLimit;
							// The limit string is expected as weekday, month name, day, year, time
							// and a "GMT" offset; the parsed offset fixes the instant. A parse
							// failure only logs and leaves the picker without a maximum.
							SimpleDateFormat parser = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.ENGLISH);

							parser.setTimeZone(TimeZone.getTimeZone("BRT"));
							if ( ! maxDateLimit.isEmpty()) {
								Date data = parser.parse(maxDateLimit);

								dlgDate.getDatePicker().setMaxDate(data.getTime());
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}

						// Cancelling restores the previous text; the watcher then stores that text
						// again.
						dlgDate.setOnCancelListener(dialogInterface -> edtxField.setText(oldDate));

						dlgDate.show();
					}

					// The time dialog is built for "time", "dateTime" and an empty display, but it
					// is shown here only for "time"; for dateTime the date listener shows it, and
					// for an empty display it is never shown.
					if (display.equals("time") || display.equalsIgnoreCase("dateTime") || display.equals("")) {

						// Decides whether the picked time replaces the text or is appended to the
						// date already shown.
						final boolean justTime = display.equals("time");

						// OnTimeSetListener
						TimePickerDialog.OnTimeSetListener timeListener = (TimePicker timePicker, int hour, int minute) -> {
							SimpleDateFormat parser;

							if (timePicker.isShown()) {

								try {
									parser = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.ENGLISH);
									parser.setTimeZone(TimeZone.getTimeZone("BRT"));
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (justTime) {
									// Zero-pads both parts, so hour 7 and minute 5 give "07:05".
									edtxField.setText(validateNumDate(hour) + ":" + validateNumDate(minute));
								} else {
									// Appends to the date text written by the date listener,
									// giving "<date> HH:mm"; the text watcher stores the combined
									// string.
									edtxField.setText(edtxField.getText() + " " + validateNumDate(hour) + ":" + validateNumDate(minute));
								}

								//event datebox "var onChange" event
								if (onWorkflowListFormDataChangeListener != null) {
									onWorkflowListFormDataChangeListener.onEditTextChanged(pergunta.getField(), index, pergunta.isSubformChild());
								}
							}
						};

						// Uses a 24-hour clock and opens at the current hour and minute.
						dlgTime = new TimePickerDialog(view.getContext(), timeListener,
								calendar.get(Calendar.HOUR_OF_DAY),
								calendar.get(Calendar.MINUTE), true);

						dlgTime.setOnCancelListener(dialogInterface -> edtxField.setText(oldDate));


						if (display.equals("time")){
							dlgTime.show();
						}
					}


				});

			}
		}

		// Runs before the field text is filled, so a default script only fills an answer slot that
		// is still empty.
		applyDefaultValue(pergunta, index);

		ColorUtils.colorizeDrawable(imageView.getDrawable(), ResourcesUtil.getColorFromResources(context, R.color.asbestos));
		final ImageView image = imageView;
		// geometry_length is read-only and filled from the geometry values. The input filters are
		// removed first because filters also act on setText, and the shown text carries a unit
		// suffix that a decimal filter could reject.
		if (pergunta.getField().equalsIgnoreCase("geometry_length")) { //Formulario de atrivutos do Poligono, Linha ou Ponto
			edtxField.setFocusable(false);

			if (fields != null) {
				editTextAreaValue = edtxField;
				edtxField.setFilters(new InputFilter[]{});


				String valorFormatado = "";
				String valorSalvo = "";

				if (subformChild) {
					try {
						// Subform rows read "geometry_length_R<row>". With precision 2, "12.3456"
						// and unit "ha" show "12.34 ha" while "12.3456" is stored.
						valorSalvo = fields.get("geometry_length" + "_R" + index).toString();
						valorFormatado = roundValue(fields.get("geometry_length" + "_R" + index).toString(), pergunta.getPropertyValue("precision"))
								+ " " + fields.get("UNIT_MEASURE_ABREV");
					} catch (Exception e) {
						valorSalvo = "";
					}
				} else {
					valorSalvo = fields.get("geometry_length").toString();
					valorFormatado = roundValue(fields.get("geometry_length").toString(), pergunta.getPropertyValue("precision"))
							+ " " + fields.get("UNIT_MEASURE_ABREV");
				}

				// Tiny values arrive in scientific notation such as "1.2E-5"; they are stored as
				// "0.0000" and shown rounded to the question's precision.
				if (valorSalvo.contains("E-")) {
					valorSalvo = "0.0000";
					valorFormatado = roundValue(valorSalvo, pergunta.getPropertyValue("precision"))
							+ " " + fields.get("UNIT_MEASURE_ABREV");
				}

				editTextAreaValue.setText(valorFormatado);
				pergunta.setResposta(valorSalvo, index);
			}
		} else if (pergunta.getField().equalsIgnoreCase("percent_geometry_size") && pergunta.getListaResposta().size() > index) {
			Object percentual = fields.get("percent_geometry_size");
			String valorFormatado = "";
			String valorSalvo = "";

			try {
				valorFormatado = roundValue(percentual.toString(), pergunta.getPropertyValue("precision"));
				valorSalvo = fields.get("percent_geometry_size").toString();
			} catch (Exception e) {
				valorFormatado = "";
			}

			edtxField.setText(valorFormatado);
			pergunta.setResposta(valorSalvo, index);
		} else if (pergunta.getField().equalsIgnoreCase("GEOMETRY_ID")) {
			edtxField.setFocusable(false);
			if (fields != null) {
				edtxField.setText(fields.get("GEOMETRY_ID").toString());
			}
		} else if (pergunta.getType().equalsIgnoreCase("map")) {
			// The map value is stored but never shown; the placeholder text "_" keeps the field
			// non-empty, so the empty-text reset below does not clear the stored answer.
			edtxField.setFocusable(false);
			edtxField.setVisibility(View.GONE);

			String respostaSalva = "";

			if (subformChild) {
				try {
					respostaSalva = fields.get("map" + "_R" + index).toString();
				} catch (Exception e) {

				}
			} else {
				respostaSalva = fields.get("map").toString();
			}

			edtxField.setText("_");
			pergunta.setResposta(respostaSalva, index);
		} else {
			// For all other questions the stored answer at this row is shown, rounded to the
			// precision for decimal fields.
			if (pergunta.getListaResposta() != null && pergunta.getListaResposta().size() > index) {

				String tempValue = pergunta.getValueResposta(index);
				if (edtxField.getInputType() == (InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER)) {
					if (pergunta.getPropertyValue("precision") != null) {
						tempValue = roundValue(tempValue, pergunta.getPropertyValue("precision"));
					}
				}

				if (type == TypeQuestion.DATE) {
					// A date answer made only of digits is taken as epoch milliseconds and shown
					// in the device's date format; an already formatted date is left as is.
					if (tempValue.matches("[0-9]+$")) { //Caso o valor seja de DataBase
						java.text.DateFormat dateToShowFormat = android.text.format.DateFormat.getDateFormat(context);
						tempValue = dateToShowFormat.format(Long.valueOf(tempValue));
					}
				}

				edtxField.setText(tempValue);

			}
		}


		// A non-empty display property is copied onto the question; the date click handler reads
		// the display when clicked, so it picks up this value.
		if( ! (pergunta.getProperties().get("display") == null || pergunta.getProperties().get("display").equals("")) ){
			pergunta.setDisplay(pergunta.getProperties().get("display"));
		}

		// A "max" holding a script is evaluated into the shared date limit;
		// "execution.getCurrentDate" is rewritten to "new Date" so the script yields the current
		// date. Failures only log.
		if (pergunta.getProperties().get("max") != null
				&& pergunta.getProperties().get("max") != ""
				&& pergunta.getProperties().get("max").contains("@")   ){
			JavaScriptHelper jsHelper = new JavaScriptHelper();

			String jsExp = pergunta.getProperties().get("max");
			if (jsExp.contains("execution.getCurrentDate")){
				jsExp = jsExp.replace("execution.getCurrentDate", "new Date");
			}

			try {
				maxDateLimit = jsHelper.getJs(jsExp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Interpreta expressão script
		try {
			// When the script returns null, the field shows the literal "Vazio".
			String tempResposta = "Vazio";
			if (pergunta.getProperties().get("mobile_value") != null
					&& !pergunta.getProperties().get("mobile_value").equals("")) {

				JavaScriptHelper jsHelper = new JavaScriptHelper();

				String jsExp = pergunta.getProperties().get("mobile_value");

				// Only values containing "@" are evaluated, against the current request's
				// attribute fragment; any other value is shown literally.
				if (jsExp.contains("@")) {
					Object result = jsHelper.getResultFromJS(jsExp, workflowTool.currentWorkflowRequest.getAttributeFragment(), null);
					if (result != null) {
						// Wrapped Java objects are unwrapped before toString; date questions show
						// the script's date as device date plus "HH:mm".
						if (result instanceof NativeJavaObject) {
							tempResposta = ((NativeJavaObject) result).unwrap().toString();
						} else {
							switch (type) {
								case DATE:
									Date date = jsHelper.getDateFromJs(result);

									java.text.DateFormat dateToShowFormat = android.text.format.DateFormat.getDateFormat(context);
									final SimpleDateFormat timeFormat  = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
									tempResposta = dateToShowFormat.format(date)  + " " + timeFormat.format(date);
									break;
								default:
									tempResposta = String.valueOf(result);
									break;
							}
						}
					}
				} else {
					tempResposta = jsExp;
				}

				edtxField.setText(tempResposta);
				// The watcher is attached further down, so this setText stores nothing; only
				// questions that are not visible store the interpreted value directly.
				if ( ! pergunta.isVisible()) {
					pergunta.setResposta(tempResposta, index);
				}
			}

		} catch (Exception e){
			e.printStackTrace();
		}

		//fin interpretação valor android

		String mask = pergunta.getProperties().get("mask");
		// The mask is applied after the initial text is set.
		if (mask != null) {
			TypeQuestion.Companion.setMask(edtxField, mask);
		}

		// Copied into a final local so the anonymous watcher can use it.
		TextView txtPrefix1 = txtPrefix;
		edtxField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
			{

			}

			public void afterTextChanged(Editable editable)
			{
				// Edits made while the builder is in onCreate mode are neither stored nor
				// validated.
				if (onCreate) return;

				if (pergunta.getListaResposta() != null && pergunta.getListaResposta().size() != 0) {
					// Geometry fields store the value from the geometry map, not the shown text
					// with its unit; these branches read the unsuffixed keys even for subform
					// rows.
					if (pergunta.getField().equalsIgnoreCase("geometry_length")) {

						pergunta.setValueResposta(fields.get("geometry_length").toString(), index);

					} else if (pergunta.getField().equalsIgnoreCase("percent_geometry_size")) {

						pergunta.setValueResposta(fields.get("percent_geometry_size").toString(), index);

					}
					else if (pergunta.isDateForm()) {
						pergunta.setResposta(editable.toString(), index);
					} else {
						pergunta.setResposta(editable.toString(), index);
					}
				} else {
					pergunta.setResposta(editable.toString(), index);
				}


				LinearLayout ll_required = layout.findViewById(R.id.ll_required);

				// Subform children report every edit so the owner can react to the latest changed
				// row.
				if (pergunta.isSubformChild() && onWorkflowListFormDataChangeListener != null) {
					onWorkflowListFormDataChangeListener.onLastSubFormChanged(pergunta.getField(), index, pergunta.isSubformChild());
				}

				try {
					// After the first edit the prefix is hidden and the icon shown in its place.
					final TextView prefix_temp = txtPrefix1;
					if (prefix_temp != null) {
						prefix_temp.setVisibility(View.GONE);
						image.setVisibility(View.VISIBLE);
					}

					// Range checks run only for subform children. A bound containing
					// "execution.getVariable" is evaluated as a script and also rounded to the
					// precision for the message; any other bound is parsed as a number.
					if (pergunta.isSubformChild()) { //Valida o Min and Max se for do subformulario
						Double min = null;
						String minFormat = null;
						if (pergunta.getPropertyValue("min") != null) {
							Double valor = 0.0;
							if (pergunta.getPropertyValue("min").contains("execution.getVariable")) {
								try{
									JavaScriptHelper jsHelper = new JavaScriptHelper();

									Object result = jsHelper.getResultFromJS(pergunta.getPropertyValue("min"), workflowTool.currentWorkflowRequest.getAttributeFragment(), null);
									if (result != null) {
										valor = Double.valueOf((result instanceof NativeJavaObject ? ((NativeJavaObject) result).unwrap() : result).toString());
										min = valor;
										minFormat = roundValue(String.valueOf(min), pergunta.getPropertyValue("precision"));
									}


								} catch (NumberFormatException nf){
									nf.printStackTrace();
								}
							} else if (pergunta.getPropertyValue("min") != null) {
								min = Double.valueOf(pergunta.getPropertyValue("min"));
							}
						}

						Double max = null;
						String maxFormat = null;
						if (pergunta.getPropertyValue("max") != null) {
							Double valor = 0.0;
							if (pergunta.getPropertyValue("max").contains("execution.getVariable")) {
								try{
									JavaScriptHelper jsHelper = new JavaScriptHelper();
									Object result = jsHelper.getResultFromJS(pergunta.getPropertyValue("max"), workflowTool.currentWorkflowRequest.getAttributeFragment(), null);
									if (result != null) {
										valor = Double.valueOf((result instanceof NativeJavaObject ? ((NativeJavaObject) result).unwrap() : result).toString());
										max = valor;
										maxFormat = roundValue(String.valueOf(max), pergunta.getPropertyValue("precision"));
									}

								} catch (NumberFormatException nf){
									nf.printStackTrace();
								}

							} else if (pergunta.getPropertyValue("max") != null) {
								max = Double.valueOf(pergunta.getPropertyValue("max"));
							}
						}

						String textValue = edtxField.getText().toString();
						// Only digits and dots are kept before parsing, so "12.5 ha" is checked as
						// 12.5 and "-3" as 3. An empty or unparsable result throws
						// NumberFormatException, which the surrounding catch swallows, skipping
						// the range and required checks for that edit.
						textValue = textValue.replaceAll("[^\\.0123456789]", "");
						Double value = Double.valueOf(textValue);
						// With min "5" and a typed "3" the error shows "5.0"; a scripted bound
						// shows its rounded form instead. Out-of-range values also tint the
						// required strip, and a value in range resets it to white.
						if (min != null && value < min) {
							if (minFormat != null && !minFormat.equals("")) {
								edtxField.setError(String.format(context.getString(R.string.workflow_msg_too_small), minFormat));
							} else {
								edtxField.setError(String.format(context.getString(R.string.workflow_msg_too_small), min.toString()));
							}

							ll_required.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.form_required_background));
						} else if (max != null && value > max) {
							if (maxFormat != null && !maxFormat.equals("")) {
								edtxField.setError(String.format(context.getString(R.string.workflow_msg_too_big), maxFormat));
							} else {
								edtxField.setError(String.format(context.getString(R.string.workflow_msg_too_big), max.toString()));
							}
							ll_required.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.form_required_background));
						} else {
							ll_required.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.white));
						}
					}

					//Valida se é obrigatório no Wokflow quando vindo do form_data
					String interpreted = pergunta.getPropertyValue("mobile_value");
					// The required check is skipped for script-valued questions and depends on the
					// required marker being visible, which only subform children set up.
					if (interpreted == null || interpreted.isEmpty()) {
						if (layout.findViewById(R.id.fl_required).getVisibility() == View.VISIBLE) {
							if ("".equals(edtxField.getText().toString())) {

								ll_required.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.form_required_background));
								edtxField.setError(context.getString(R.string.workflow_msg_required));
							}
						}
					}
				} catch (NumberFormatException e) { }

				// Reports changes for subform children once the question's change event is
				// enabled; the next check reports for every question with the event enabled, so a
				// subform child can reach both calls.
				if (pergunta.isOnChangeEventEnabled() && pergunta.isSubformChild() && onWorkflowListFormDataChangeListener != null) {
					onWorkflowListFormDataChangeListener.onEditTextChanged(pergunta.getField(), index, pergunta.isSubformChild());
				}

				if ((pergunta.isOnChangeEventEnabled()) && !onCreate && onWorkflowListFormDataChangeListener != null) {
					onWorkflowListFormDataChangeListener.onEditTextChanged(pergunta.getField(), index, pergunta.isSubformChild());
				}

				// The event flag is switched on after the first handled edit, so every later edit
				// is reported.
				pergunta.setOnChangeEventEnabled(true);
			}
		});

		// An empty field stores an empty answer at this row, so a stale value is not kept behind a
		// blank field.
		if (edtxField.getText().toString() == null || edtxField.getText().toString().equals("")) {
			pergunta.setResposta("", index);
		}

		if (modoExibicao) {
			edtxField.setFocusable(false);
		}

		// For a map question in a subform the text layout built above is dropped and the map row
		// returned; the answer it stored stays.
		if (pergunta.isSubformChild() && pergunta.getType().equalsIgnoreCase("map")) {
			return QuestionMapFocuser(pergunta, index);
		}

		return layout;
	}

	/**
	 * Builds a searchable select whose first entry is an empty choice. tag is the row index. The
	 * selection listener stores the chosen item id, reloads dependent selects and can override the
	 * answer with a script result.
	 */
	private ViewGroup questionSpinner(final WorkflowFormData pergunta, int tag){
		if (pergunta.getField() == null || pergunta.getField().isEmpty()) return null;

		final WorkflowResposta defaultResposta = new WorkflowResposta();

		LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.question_builder_spinner, null);
		layout.setTag("group_question_" + pergunta.getId());

		ImageView imageView = layout.findViewById(R.id.igvwField);
		imageView.setImageResource(R.drawable.ic_question_select);
		imageView.setVisibility(View.INVISIBLE);

		TextView label = layout.findViewById(R.id.txvwField);
		label.setText(pergunta.getLabel());
		// The spinner's tag follows the same row suffix rule as text fields.
		final SearchableSpinner spinner = layout.findViewById(R.id.ssField);
		LinearLayout ssLinearLayout = layout.findViewById(R.id.ssLinearLayout);
		final boolean subformField = pergunta.isSubformChild();
		if (subformField) {
			applyRequiredIndicator(pergunta, layout);

			String fieldName = "field_" + pergunta.getId() + "_R" + tag;

			spinner.setTag(fieldName);
			spinner.setId(fieldName.hashCode());
		} else {
			spinner.setTag("field_" + pergunta.getId());
			spinner.setId(pergunta.getId());
		}

		ssLinearLayout.setOnLongClickListener(new View.OnLongClickListener() { //Long press na zona da resposta
			@Override
			public boolean onLongClick(View view) {
				// Long press copies the selected option's id to every request; it is offered only
				// for top-level, non-geometry questions.
				if ( ! subformField && validateLongPressQuestionItem(pergunta)) {
					new AlertDialog.Builder(context)
							.setTitle("")
							.setMessage(workflowTool.getString(R.string.apply_to_all_requests))
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									WorkflowFormDataSelect selectedItem = (WorkflowFormDataSelect) spinner.getSelectedItem();

									copyRespostaFromAllRequest(pergunta, selectedItem.getId(), tag);
								}
							})
							.setNegativeButton(android.R.string.no, null)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				}
				return false;
			}

		});


		List<WorkflowFormDataSelect> select;

		if(pergunta.getSelect() == null ){
			select = new LinkedList<>();
		} else {
			// A shallow clone, so adding the empty item and sorting do not change the question's
			// own option list; the options must be an ArrayList at run time for this cast.
			select = (List) ( (ArrayList) pergunta.getSelect()).clone();
		}

		// The sort property is a JSON array whose first object's "direction" is read; options are
		// put in their natural order and reversed when the direction starts with "des", e.g.
		// "desc". Malformed JSON only logs and keeps the order.
		if (pergunta.hasPropety("collection.parameters.sort")) {
			try {
				String order = pergunta.getPropertyValue("collection.parameters.sort");

				JsonParser parser = new JsonParser();
				JsonArray array = (JsonArray) parser.parse(order);
				JsonObject inner = array.get(0).getAsJsonObject();
				String direction = inner.get("direction").getAsString();

				Collections.sort(select);
				if (direction.startsWith("des")) {
					Collections.reverse(select);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		//Item vazio no início da lista
		WorkflowFormDataSelect firstItem = new WorkflowFormDataSelect();
		firstItem.setValue(context.getString(R.string.label_empty));
		firstItem.setId("");
		select.add(0, firstItem);

		ArrayAdapter<WorkflowFormDataSelect> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, select);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// This resets the view id to the question id, including for subform rows, while the tag
		// keeps its row suffix.
		spinner.setId(pergunta.getId());
		applyProperties(pergunta, spinner);

		if (modoExibicao) {
			spinner.setClickable(false);
			spinner.setFocusable(false);
			spinner.setTouch(false);
		}

		// Preselects the option whose id equals the stored answer at this row; the listener is
		// cleared before the selection is set.
		if (pergunta.getListaResposta() != null && pergunta.getListaResposta().size() > tag) {
			String oldQuestion = pergunta.getListaResposta().get(tag).getResposta();
			for (int position = 0; position < spinner.getAdapter().getCount(); position++) {
				WorkflowFormDataSelect wfDataselect = (WorkflowFormDataSelect) spinner.getAdapter().getItem(position);
				if (wfDataselect.getId().equals(oldQuestion)) {
					spinner.setOnItemSelectedListener(null);
					spinner.setSelection(position);
					break;
				}
			}
		}

		//Controla para não ocorrer troca de valores na troca de fragments
		final String[] oldSelect = new String[] { " " };

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// starting is true only for the first callback after the spinner is built.
				final boolean starting = " ".equals(oldSelect[0]);

				if(position > 0)
				((LinearLayout)layout.findViewById(R.id.ll_required)).setBackgroundColor(Color.WHITE);

				WorkflowFormDataSelect itemBox = ((WorkflowFormDataSelect) parent.getItemAtPosition(position));
				// With a default_mobile_value the handling below runs even when the id is
				// unchanged, and the selected id is written again at the end of the callback.
				boolean race_ = false;
				if ( pergunta.getProperties().get("default_mobile_value") != null) {
					race_ = true;
				}
				// Repeated callbacks for the same id are ignored unless a default_mobile_value is
				// set.
				if (!itemBox.getId().equals(oldSelect[0]) || (race_)){

					oldSelect[0] = itemBox.getId();


					// A select with a data source and dependent selects reloads their options for
					// the new id; starting is passed so subform children are left alone on the
					// first callback.
					if(pergunta.getIdDataSource() != null) {
						if (pergunta.isSelectAndHasChildren()) {
							String dataSource = pergunta.getIdDataSource();
							filterChildren(itemBox.getId(), dataSource, starting);
						}
					}

					if (pergunta.getListaResposta() != null && pergunta.getListaResposta().size() != 0) {
						// Picking a project stores its area unit abbreviation in the geometry
						// values, falling back to the logged user's AREA_UNIT preference; if
						// reading preferences fails the unit becomes "ha". The project id must
						// parse as an integer, otherwise the outer catch logs and nothing is
						// stored.
						if (pergunta.getField().toUpperCase().equals("CD_PROJETO".toUpperCase())) {
							if (fields != null) {
								if (!itemBox.getId().trim().equals("")) {
									try {
										ProjetoUnidadeMedidaDAO projetoUnidadeMedidaDAO = new ProjetoUnidadeMedidaDAO();
										String projUnitMed = projetoUnidadeMedidaDAO.getUnidadeMedidaAbrevByProject(Integer.parseInt(itemBox.getId()));

										if (projUnitMed == null) {
											try {
												UserPreferenceDAO userPrefDAO = new UserPreferenceDAO();
												List<UserPreference> listPref = userPrefDAO.getLoggedUserPreference();


												if (listPref.size() > 0) {
													for (final UserPreference pref : listPref) {
														if (pref.getPreferenceKey().equals("AREA_UNIT")) {
															projUnitMed = pref.getUnit().getAbbreviation();
															break;
														}
													}
												}
											} catch (Exception e) {
												projUnitMed = "ha";
											}
										}

										fields.put("UNIT_MEASURE_ABREV", projUnitMed);

										if (editTextAreaValue != null) {
											for (WorkflowFormData data : dynamicForm) {
												if (data.getField().toUpperCase().equals("geometry_length".toUpperCase())) {
													break;
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

						}


					} else {
						// When the question has no answers yet, the choice is recorded in the
						// local default answer only.
						defaultResposta.setIdQuestao(pergunta.getField());
						defaultResposta.setResposta(itemBox.getId());
					}

					String objectSource = "";
					int resposta = 0;

					try {
						// A mobile_value script is evaluated like in text fields; its result
						// replaces the choice as the answer only when it parses as a positive
						// integer, e.g. "7" stores "7" whatever was picked, while "0" or "abc"
						// leave the picked id.
						if (pergunta.getProperties().get("mobile_value") != null
								&& !pergunta.getProperties().get("mobile_value").equals("")) {
							JavaScriptHelper jsHelper = new JavaScriptHelper();
							objectSource = pergunta.getProperties().get("mobile_value");
							boolean isValidJs = objectSource.contains("@");

							if (isValidJs) {
								Object result = jsHelper.getResultFromJS(objectSource, workflowTool.currentWorkflowRequest.getAttributeFragment(), null);

								if (result != null) {
									if (result instanceof NativeJavaObject) {
										objectSource = ((NativeJavaObject) result).unwrap().toString();
									} else {
										objectSource = String.valueOf(result);
									}
								} else {
									objectSource = "";
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						objectSource = "";
					}

					boolean validNumber = false;
					if (!objectSource.equalsIgnoreCase("")) {
						try {
							resposta = Integer.parseInt(objectSource);
							if (resposta > 0) {
								validNumber = true;
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

					// The first callback uses initResposta and later ones setResposta, except that
					// a script number always goes through initResposta.
					if (starting) {
						if (validNumber) {
							pergunta.initResposta(String.valueOf(resposta), tag);
						} else {
							pergunta.initResposta(itemBox.getId(), tag);
						}
					} else {
						if (validNumber) {
							pergunta.initResposta(String.valueOf(resposta), tag);
						} else {
							pergunta.setResposta(itemBox.getId(), tag);
						}
					}
				}

				// The listener is told on every callback, including repeats of the same id.
				if (onWorkflowListFormDataChangeListener != null) {
					onWorkflowListFormDataChangeListener.onSpinnerChanged(pergunta.getField(), tag, pergunta.isSubformChild());
				}

				// Runs on every callback, after the answer is stored.
				setFirstValueForSelectInput(parent);

				if (race_) {
					// As the last write, the selected id wins over the script number and the
					// auto-selection made in this callback.
					pergunta.setResposta(itemBox.getId(), tag);
				}
			}

			// With auto-select on, which holds unless the autoSelect property is other than
			// "true", a list of exactly two entries (the empty choice plus one option) selects and
			// stores that one option.
			private void setFirstValueForSelectInput(AdapterView<?> parent) {
				try  {
					Boolean autoSelect = true;

					if (pergunta.hasPropety("autoSelect")) {
						autoSelect = pergunta.getPropertyValue("autoSelect").equalsIgnoreCase("true");
					}

					if (autoSelect && spinner.getAdapter().getCount() == 2) {
						WorkflowFormDataSelect listItem = ((WorkflowFormDataSelect) parent.getItemAtPosition(parent.getCount() - 1));
						pergunta.setResposta(listItem.getId(), tag);
						spinner.setSelection(1, true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});



		// Selects with a parent and a data source join the registry so the parent can filter them.
		// Top-level selects are added on each build; a subform select is added once per tag, i.e.
		// once per row.
		String parentId = pergunta.getProperties().get("parent_select");
		if (parentId != null && pergunta.getIdDataSource() != null) {
			// Salvo o Select para ser utilizado no filtro do filho
			if(!subformField) {
				spinnerList.add(new WorkflowSelectFamily(spinnerList.size(), parentId, pergunta, spinner, tag));
			}else{
				boolean exit = false;
				for (WorkflowSelectFamily workflowSelectFamily : spinnerList){
				    if((workflowSelectFamily.spinner.getTag().toString().equals(spinner.getTag().toString()))){
					    exit = true;
					    break;
                    }
                }
                if(!exit){
                    // A new subform select with no answer gets the empty item's text as its answer
                    // before its options are filtered by the parent's current answer.
                    if(pergunta.getValueResposta(tag) == null || pergunta.getValueResposta(tag).equals("")) {
						pergunta.setResposta(firstItem.toString(), tag);
                        }
                    spinnerList.add(new WorkflowSelectFamily(spinnerList.size(), parentId, pergunta, spinner, tag));
                    applyFilterInDependentSubformSpinner(parentId, tag);
                }
            }
		}

		//Verifica se o select está vazio
		if (spinner.getSelectedItem().toString().equals( firstItem.toString())
				|| spinner.getSelectedItem().toString().equals("")
				|| spinner.getSelectedItem() == null) {
			pergunta.setResposta("",tag);
		}

		return layout;
	}

	/**
	 * The container and its children are passed to buildSubform, which is called again with the
	 * same views when a row is removed.
	 */
	private ViewGroup questionSubform(final WorkflowFormData pergunta) {
		LinearLayout subformContainer = (LinearLayout) View.inflate(context, R.layout.question_builder_subform, null);
		LinearLayout container_subform = subformContainer.findViewById(R.id.subform_container);
		TextView label = subformContainer.findViewById(R.id.txvwFieldLabel);
		ImageButton img_btn_add = subformContainer.findViewById(R.id.imbt_add_subform);
		subformContainer.setTag("group_question_" + pergunta.getId());

		buildSubform(pergunta, subformContainer, container_subform, label, img_btn_add);

		return subformContainer;
    }

	/**
	 * Toggles the row list between shown and gone, with the arrow pointing up while shown.
	 */
	private void setListVisible(LinearLayout linearLayout, ImageView img) {
		if (linearLayout.getVisibility() == View.VISIBLE) {
			linearLayout.setVisibility(View.GONE);
			img.setImageResource(R.drawable.arrow_down);
		} else {
			linearLayout.setVisibility(View.VISIBLE);
			img.setImageResource(R.drawable.arrow_up);
		}
	}

	/**
	 * When a geometry row is added, subform questions tagged as geometry-driven
	 * (flag_spatial_update or with a use_geometry_value property, other than the geometry value
	 * fields themselves) receive a copy of their row 0 answer. Only questions that already have
	 * answers but no slot for this row are extended, one copy per call.
	 */
	private void copyRespToSubItemIfUseGeoValue(WorkflowFormData pergunta, int index) {
		for (WorkflowFormData item : pergunta.getSubform()) {
			if (item.getListaResposta().size() > 0 && item.getListaResposta().size() <= index) {
				if (item.getField().toUpperCase().equals("flag_spatial_update".toUpperCase())
						|| item.getField().toUpperCase().equals("percent_geometry_size".toUpperCase())
						|| item.getProperties().containsKey("use_geometry_value")) {
					if ( ! item.getField().toUpperCase().equals("geometry_length".toUpperCase())
						&& ! item.getField().toUpperCase().equals("percent_geometry_size".toUpperCase())
						&& ! item.getField().toUpperCase().equals("GEOMETRY_ID".toUpperCase())
							&& ! item.getField().toUpperCase().equals("map".toUpperCase()) ) {
						String valor = item.getListaResposta().get(0).getResposta();
						WorkflowResposta resposta = new WorkflowResposta().setResposta(valor);
						item.getListaResposta().add(resposta);
					}
				}
			}
		}
	}

	/**
	 * Geometry subforms get exactly one fixed row per geometry and no add control; other subforms
	 * get one row per stored answer and an add control. Each parent answer is the row's number as
	 * text.
	 */
	private void buildSubform(final WorkflowFormData pergunta, LinearLayout subformContainer , LinearLayout container_subform, TextView label, ImageButton img_btn_add ) {
		final ImageView img_arrow = subformContainer.findViewById(R.id.igvwField);
		final TextView txt_add_subform = subformContainer.findViewById(R.id.text_add_subform);

		img_arrow.setOnClickListener(view -> setListVisible(container_subform, img_arrow));
		label.setOnClickListener(view -> setListVisible(container_subform, img_arrow));



		label.setText(pergunta.getLabel());

		if(pergunta.subFormHasGeometry()) {
			img_btn_add.setVisibility(View.GONE);
			if(txt_add_subform != null) {
				txt_add_subform.setVisibility(View.GONE);
			}


			String valor = "";
			// With two geometries and no answers, the answers "1" and "2" are created and each new
			// row's geometry-driven answers are copied from row 0.
			for (int i = 0; i < geometriesCount; i++) {
				valor = "" + (i + 1);
				if (pergunta.getListaResposta().size() <= i) {
					WorkflowResposta resposta = new WorkflowResposta().setResposta(valor);
					pergunta.getListaResposta().add(resposta);

					copyRespToSubItemIfUseGeoValue(pergunta, i);
				}
				addSubformItem(pergunta, container_subform, subformContainer, label, img_btn_add, pergunta.getListaResposta().get(i), valor);
			}



		} else {
			img_btn_add.setVisibility(View.VISIBLE);
			if(txt_add_subform != null) {
				txt_add_subform.setVisibility(View.VISIBLE);
			}

			String valor = "";
			for (int i = 0; i < pergunta.getListaResposta().size(); i++) {
				valor = "" + (i + 1);
				// A blank row answer is set to its 1-based position; the row label always shows
				// that position.
				if ( pergunta.getValueResposta(i).isEmpty()) {
					pergunta.setValueResposta(valor ,i );
				}
				addSubformItem(pergunta, container_subform, subformContainer, label, img_btn_add, pergunta.getListaResposta().get(i), valor);
			}

		}

		if (txt_add_subform != null) {
			txt_add_subform.setOnClickListener(view -> {

				// The caption only forwards to the add button, so both run the same code.
				img_btn_add.performClick();

			});
		}

		img_btn_add.setOnClickListener(view -> {
			// Removing before adding keeps one copy of the scroll listener however often the
			// button is tapped.
			container_subform.removeOnLayoutChangeListener(scrollOnLayoutChange);
			container_subform.addOnLayoutChangeListener(scrollOnLayoutChange);

			String valor;

			// A single blank answer is a placeholder and becomes row "1"; otherwise a new answer
			// numbered size+1 is appended, e.g. two rows give "3".
			if ( pergunta.getListaResposta().size() == 1 && pergunta.getValueResposta(0).isEmpty()) {
				valor = "1";
				pergunta.setValueResposta(valor ,0 );
			} else {
				valor = "" + (pergunta.getListaResposta().size() + 1);
				WorkflowResposta resposta = new WorkflowResposta().setResposta(valor);
				pergunta.getListaResposta().add(resposta);
			}
			WorkflowResposta resposta = pergunta.getListaResposta().get(pergunta.getListaResposta().size() - 1);
			addSubformItem(pergunta, container_subform, subformContainer, label, img_btn_add, resposta, valor);
			// The last answer is the one just added or filled; the list is expanded so the new row
			// can be seen.
			container_subform.setVisibility(View.VISIBLE);
			img_arrow.setImageResource(R.drawable.arrow_up);
		});
    }

    /**
     * Scrolls to the container height minus the changed view's height plus its new bottom,
     * bringing the end of the subform list into view. It stays registered, so later layout changes
     * of the list scroll again.
     */
    final View.OnLayoutChangeListener scrollOnLayoutChange = (view, left, top, right, bottom, oldLeft,  oldTop, oldRight, oldBottom) -> {
		int newScrollView = viewContainer.getHeight() - view.getHeight() + bottom;
		scrollView.scrollTo(0, newScrollView);
    };

	/**
	 * Builds one row: its number label, the child questions built for this row's slot, and a
	 * remove button. The slot is the answer's position in the parent's list, so child questions
	 * read and write that index.
	 */
	private void addSubformItem(WorkflowFormData pergunta, LinearLayout container_subform, LinearLayout subformContainer, TextView label, ImageButton img_btn_add, WorkflowResposta r, String valor) {

		LinearLayout textLayout = (LinearLayout) View.inflate(context, R.layout.container_subform_item, null);
		LinearLayout item_subform = textLayout.findViewById(R.id.subform_items);
		TextView textView = textLayout.findViewById(R.id.txvw_subform_indicator);
		ImageButton img_btn_remove = textLayout.findViewById(R.id.imbt_remove_subform);

		textView.setText(valor);
		int index = pergunta.getListaResposta().indexOf(r);

		textLayout.setTag(SubformContainerItem + index);
		item_subform.setTag(SubforItems + index);

		//Exibe formulario do subform no qual o indicador está.
		textView.setOnClickListener(view -> {
			// Tapping the number shows the row only if it was hidden.
			if (textLayout.getVisibility() != View.VISIBLE) {
				textLayout.setVisibility(View.VISIBLE);
			}
		});

		for (WorkflowFormData p : pergunta.getSubform()) {
			item_subform.addView(getQuestao(p, index));
		}

		//Fluxo para remover do subform
		img_btn_remove.setOnClickListener(view -> {

			DialogUtils.showConfirmDialog(context, context.getString(R.string.label_workflow),
					context.getString(R.string.deletar_item_subform),
					context.getString(R.string.label_sim), (DialogInterface.OnClickListener) (dialog, which) -> {
								// The removed row's slot in the answer list is the child answer
								// slot removed from each subform question.
								int slot = pergunta.getListaResposta().indexOf(r);
								pergunta.getListaResposta().remove(r);
								try {
						if (pergunta.isSubformParent()) {
							for (WorkflowFormData data : pergunta.getSubform()) {
								int id = slot + 1;

								// The slot is removed from a child question only when that
								// question has an answer for it.
								if (data.getListaResposta().size() >= id) {
									data.getListaResposta().remove(id - 1);
								}
							}

						}

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					//fluxo para mudar TAG
					container_subform.removeAllViews();

 			        // Registry entries hold views that are about to be discarded, and their row
 			        // indexes change with the rebuild.
 			        clearAllDependentSubformSpinnerList();

					buildSubform(pergunta, subformContainer, container_subform, label, img_btn_add);

				}
				, context.getString(R.string.label_nao), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss());

		});

		// Geometry rows follow the geometries, so they cannot be removed.
		if(pergunta.subFormHasGeometry()){
			img_btn_remove.setVisibility(View.INVISIBLE);
		} else {
			img_btn_remove.setVisibility(View.VISIBLE);
		}

		container_subform.addView(textLayout);
	}

	/**
	 * Reloads the options of every registered select whose parent_select equals the chosen
	 * parent's data source. An empty parent id gives only the empty choice. A child keeps its
	 * answer in slot 0 only if the new options contain it; otherwise it is blanked and ends up
	 * selecting the empty choice, since that id is "". Other answer slots are dropped when the
	 * answer list is replaced.
	 */
	private void filterChildren(String searchItem, String dataSource, boolean starting)
	{
		List<QuestionBuilder.WorkflowSelectFamily> spinnerList = this.spinnerList;

		if (spinnerList != null) {
			// Carregando respostas filhas do Select filho
			for (QuestionBuilder.WorkflowSelectFamily workflowSelectFamily : spinnerList) {
				// On the first callback the loop stops at the first subform child it meets,
				// leaving that entry and all later ones untouched.
				if (workflowSelectFamily.getQuestao().isSubformChild() && starting) {
					return;
				}
			    if (workflowSelectFamily.getParentSelect().equals(dataSource)) {
				    List<WorkflowFormDataSelect> selects = null;
				    if (!searchItem.equals("")) {
					    selects = Database.TABLE_WORKFLOW_DATA_SELECT.get(
							    workflowSelectFamily.getQuestao().getIdDataSource(),
							    workflowSelectFamily.getQuestao().getId(), searchItem);
				    }

				    if (selects == null) {
					    selects = new ArrayList<>();
				    }

				    workflowSelectFamily.getQuestao().setSelect(selects);

				    WorkflowResposta respostaAtual = null;
				    if (workflowSelectFamily.getQuestao().getListaResposta() != null) {
					    if (workflowSelectFamily.getQuestao().getListaResposta().size() > 0) {
						    respostaAtual = workflowSelectFamily.getQuestao().getListaResposta().get(0);

						    boolean found = false;
						    for (WorkflowFormDataSelect wfDataselect : workflowSelectFamily.getQuestao().getSelect()) {
							    if (wfDataselect.getId().equals(
									    workflowSelectFamily.getQuestao().getListaResposta().get(0).getResposta())) {
								    found = true;
								    break;
							    }
						    }
						    if (!found) {
							    respostaAtual.setResposta("");
						    }
					    }
				    }
				    workflowSelectFamily.getQuestao().setListaResposta(new ArrayList<>());

				    //Item vazio no início da lista
				    WorkflowFormDataSelect firstItem = new WorkflowFormDataSelect();
				    firstItem.setValue(context.getString(R.string.label_empty));
				    firstItem.setId("");
				    selects.add(0, firstItem);

				    ArrayAdapter<WorkflowFormDataSelect> adapter = new ArrayAdapter<>(
						    context, android.R.layout.simple_spinner_item, selects);
				    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				    workflowSelectFamily.spinner.setAdapter(adapter);

				    // If the child's answer is "12" and the new options lack it, the answer
				    // becomes "" and is re-added pointing at the empty choice at position 0.
				    if (respostaAtual != null) {
					    for (int i = 0; i < selects.size(); i++) {
						    if (selects.get(i).getId().equals(respostaAtual.getResposta())) {
							    workflowSelectFamily.getQuestao().addResposta(respostaAtual);
							    workflowSelectFamily.spinner.setSelection(i, true);
							    break;
						    }
					    }
				    }
			    }
            }
		}

	}

	/**
	 * Builds a yes/no switch whose answer is the text "true" or "false". A script in mobile_value
	 * or the stored answer sets the start state, and a question with neither stores "false".
	 */
	private ViewGroup questionSwitch(WorkflowFormData pergunta, final int index) {
		if (pergunta.getField() == null || pergunta.getField().isEmpty()) return null;

		LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.question_builder_boolean, null);

		layout.setTag("group_question_" + pergunta.getId());

		TextView label = layout.findViewById(R.id.txvwField);
		label.setText(pergunta.getLabel());
		final Switch swField = layout.findViewById(R.id.swField);
		LinearLayout swLinearLayout = layout.findViewById(R.id.swLinearLayout);
		final boolean subformField = pergunta.isSubformChild();
		if (subformField) {
			applyRequiredIndicator(pergunta, layout);

			// Subform rows use the same tag and hashed id rule as text fields.
			String fieldName = "field_" + pergunta.getId() + "_R" + index;

			swField.setTag(fieldName);
			swField.setId(fieldName.hashCode());
		} else {
			swField.setTag("field_" + pergunta.getId());
			swField.setId(pergunta.getId());
		}

		swLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if ( ! subformField && validateLongPressQuestionItem(pergunta)) {
					new AlertDialog.Builder(context)
							.setTitle("")
							.setMessage(workflowTool.getString(R.string.apply_to_all_requests))
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Long press copies the switch state as "true" or "false" to
									// every request.
									String resposta = (swField.isChecked()) ? Boolean.TRUE.toString() : Boolean.FALSE.toString();

									copyRespostaFromAllRequest(pergunta, resposta, index);
								}
							})
							.setNegativeButton(android.R.string.no, null)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				}
				return false;
			}

		});

		swField.setText(R.string.label_nao);

		applyProperties(pergunta, swField);

		if (modoExibicao) {
			swField.setClickable(false);
			swField.setFocusable(false);
		}

		String respInterpletada = "";

		// Interpreta expressão script
		try {
			if (pergunta.getProperties().get("mobile_value") != null
					&& !pergunta.getProperties().get("mobile_value").equals("")) {
				JavaScriptHelper jsHelper = new JavaScriptHelper();
				respInterpletada = pergunta.getProperties().get("mobile_value");
				boolean isValidJs = respInterpletada.contains("@");

				if (isValidJs) {
					Object result = jsHelper.getResultFromJS(respInterpletada, workflowTool.currentWorkflowRequest.getAttributeFragment(), null);

					if (result != null) {
						if (result instanceof NativeJavaObject) {
							respInterpletada = ((NativeJavaObject) result).unwrap().toString();
						} else {
							respInterpletada = String.valueOf(result);
						}
					} else {
						respInterpletada = "";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			respInterpletada = "";
		}
		//fin interpretação valor android

		if (!respInterpletada.equals("")
				&& (respInterpletada.equalsIgnoreCase(Boolean.TRUE.toString())
				|| respInterpletada.equalsIgnoreCase(Boolean.FALSE.toString()))) {
			boolean setTrue = Boolean.TRUE.toString().equalsIgnoreCase(respInterpletada);

			swField.setText((setTrue) ? R.string.label_sim : R.string.label_nao);
			// Set before any listener is attached, so the starting state sends no notification.
			swField.setChecked(setTrue);

			// Only questions that are not visible store the interpreted value; visible ones keep
			// their stored answer.
			if ( ! pergunta.isVisible()) {
				pergunta.setResposta(respInterpletada, index);
			}
		} else if (pergunta.getListaResposta() != null &&
				pergunta.getListaResposta().size() > index) {
			boolean setTrue = Boolean.TRUE.toString()
					.equalsIgnoreCase(pergunta.getListaResposta().get(index).getResposta());

			swField.setText((setTrue) ? R.string.label_sim : R.string.label_nao);
			swField.setChecked(setTrue);
		} else {
			if (pergunta.getListaResposta() == null) {
				pergunta.setListaResposta(new ArrayList<>());
			}

			pergunta.setResposta(Boolean.FALSE.toString(), index);
		}

		// A tap updates the label, stores the new state at this row and notifies the listener.
		swField.setOnClickListener(view -> {
			boolean isChecked = swField.isChecked();
			swField.setText((isChecked) ? R.string.label_sim : R.string.label_nao); //Label do switch

			String resposta = (isChecked) ? Boolean.TRUE.toString() : Boolean.FALSE.toString();

			if (pergunta.getListaResposta() != null && pergunta.getListaResposta().size() != 0) {
				pergunta.setValueResposta(resposta, index);
			} else { //Jogo resposta para a pergunta
				pergunta.setResposta(resposta, index);
			}

			if (onWorkflowListFormDataChangeListener != null) {
				onWorkflowListFormDataChangeListener.onSwitchChanged(pergunta.getField(), index, pergunta.isSubformChild());
			}

		});

		// A tap toggles the switch before the click listener runs, so this notification arrives
		// before the answer is stored and each tap notifies twice; setChecked from code also
		// triggers it.
		swField.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (onWorkflowListFormDataChangeListener != null) {
				onWorkflowListFormDataChangeListener.onSwitchChanged(pergunta.getField(), index, pergunta.isSubformChild());
			}
		});

		return layout;
	}

	/**
	 * Builds the attachment strip: the question's answer list doubles as the attachment list shown
	 * by a horizontal recycler, and the camera row uses the shared image click listener. A missing
	 * list is replaced with an empty one first.
	 */
	private ViewGroup questionAttachment(final WorkflowFormData pergunta)
	{
		if (pergunta.getField() == null || pergunta.getField().isEmpty()) return null;

		LinearLayout cameraLayout = (LinearLayout) View.inflate(context, R.layout.question_builder_attachment, null);

		cameraLayout.setTag("group_question_" + pergunta.getId());

		ImageView imageView = cameraLayout.findViewById(R.id.igvwField);
		imageView.setImageResource(R.drawable.ic_question_paperclip);
		ColorUtils.colorizeDrawable(imageView.getDrawable(), ResourcesUtil.getColorFromResources(context, R.color.asbestos));

		// Display mode hides attachments entirely.
		if (modoExibicao) {
			cameraLayout.setVisibility(View.GONE);
		}

		TextView label = cameraLayout.findViewById(R.id.txvwField);
		label.setText(pergunta.getLabel());

		if (pergunta.getListaResposta() != null) {
			pergunta.setListaResposta(pergunta.getListaResposta());
		} else {
			pergunta.setListaResposta(new ArrayList<WorkflowResposta>());
		}

		LinearLayout layoutCamera = cameraLayout.findViewById(R.id.ll_menu_camera);
		layoutCamera.setTag(pergunta.getId());
		layoutCamera.setOnClickListener(imageOnClickListener);

		RecyclerviewAttachmentAdapter adapter = new RecyclerviewAttachmentAdapter(pergunta.getListaResposta(), context, layoutCamera, pergunta);

		if( pergunta.getPropertyCount() > 0) {

	        // With maxFiles 3 and three answers the camera row is disabled; fewer answers keep it
	        // enabled.
	        if (pergunta.getProperties().containsKey("maxFiles")) {
				int maxFiles = Integer.parseInt(pergunta.getProperties().get("maxFiles"));
		        layoutCamera.setEnabled(pergunta.getListaResposta().size() < maxFiles);
			}
        }

		RecyclerView recyclerView = cameraLayout.findViewById(R.id.horizontal_recycler_view);
		recyclerView.setTag("recyclerview_" + pergunta.getId());
		recyclerView.setId(pergunta.getId());

		LinearLayoutManager horizontalLayoutManager
				= new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(horizontalLayoutManager);
		recyclerView.setAdapter(adapter);

		return cameraLayout;
	}

	/**
	 * Reads the visible property: missing properties or an empty value mean visible, "true" means
	 * visible and any other value, "TRUE" included, means hidden.
	 */
	private boolean isQuestionVisible(WorkflowFormData pergunta) {
		boolean visible = true;

		HashMap<String, String> props = pergunta.getProperties();

		if (props == null) return true;

		try {

			String value = props.get("visible");

			if (TextUtils.isEmpty(value)) return true;

			visible = Boolean.TRUE.toString().equals(value);

		} catch (Exception e) {
			ExceptionManager.writeLog(getClass().getName(), "isQuestionVisible", e);
		}

		return visible;
	}

	/**
	 * Applies shared properties to any widget: enabled comes from read-only; for text fields
	 * textArea switches to multi-line text, and maxlength and precision install input filters.
	 * Because setFilters replaces the whole filter array, a question with both keeps only the
	 * decimal filter; values that fail to parse only log.
	 */
	private void applyProperties(WorkflowFormData pergunta, View view) {

		HashMap<String, String> props = pergunta.getProperties();

		if (props == null) return;

		try {
			boolean enabled = !pergunta.isReadOnly();

			view.setEnabled(enabled);

            String value = props.get("textArea");

            if (!TextUtils.isEmpty(value)) {
                if (Boolean.TRUE.toString().equals(value)) {
                    if (view instanceof EditText) {
                        EditText editText = (EditText) view;

                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    }
                }
            }

            value = props.get("maxlength");

            if (!TextUtils.isEmpty(value)) {
                if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    try {
						int maxLength = Integer.parseInt(value);

						editText.setFilters(new InputFilter[]{
							new InputFilter.LengthFilter(maxLength)
						});

                    } catch (Exception e) {
                    	ExceptionManager.writeLog(getClass().getName(),"applyProperties / maxLength", e);
                    }
				}
            }

			value = props.get("precision");

			if (!TextUtils.isEmpty(value)) {
				if (view instanceof EditText) {
					EditText editText = (EditText) view;
					try {
						int precision = Integer.parseInt(value);

						editText.setFilters(new InputFilter[]{
								new DecimalPlacesInputFilter(precision)
						});

					} catch (Exception e) {
						ExceptionManager.writeLog(getClass().getName(), "applyProperties / precision", e);
					}
				}
			}
		} catch (Exception e) {
			ExceptionManager.writeLog(getClass().getName(), "applyProperties", e);
		}
	}

	/**
	 * Pads single-digit numbers with a leading zero: 5 becomes "05" and 12 stays "12".
	 */
	private String validateNumDate(int num)
	{
		if (String.valueOf(num).length() == 1) {
			return "0" + num;
		} else {
			return String.valueOf(num);
		}

	}

	/**
	 * Re-reads the geometry values into views already built. The area field gets the raw value and
	 * unit without rounding, e.g. "12.3456 ha". Then every key in fields is looked up as a view
	 * tag, so only keys equal to a view's tag, such as "field_42", update a field. fields must be
	 * set before calling.
	 */
	public void refresh(LinearLayout wfLayout)
	{
		if (editTextAreaValue != null) {
			String valorFormatado = fields.get("geometry_length")
					+ " "
					+ fields.get("UNIT_MEASURE_ABREV");

			editTextAreaValue.setText(valorFormatado);
		}

		Set<String> fieldSet = fields.keySet();

		for (String field : fieldSet) {
			EditText editText = wfLayout.findViewWithTag(field);
			if (editText != null) {
				editText.setText(fields.get(field).toString());
			}
		}
	}

	/**
	 * Shortens a decimal string by its text, without parsing it as a number. Null or empty input,
	 * a missing precision or a string without a dot come back unchanged; an unparsable precision
	 * is logged and the input returned.
	 */
	public static String roundValue(String str, String precision) {
		if (str == null || str.equals("") ) {
			return str;
		}

		if (precision == null || precision.equals("")) {
			return str;
		}

		try {
			Integer p = Integer.valueOf(precision);
			int indexPonto = str.lastIndexOf(".");

			if (indexPonto != -1) {
				String inteiro = str.substring(0, indexPonto);
				String decimal = str.substring(indexPonto);

				// Precision 1 rounds on the second decimal: "2.45" gives "2.5", "2.96" carries to
				// "3.0", "2.4" stays. A non-digit there, as in "2.4E-5", throws, is logged, and
				// the input is returned unchanged.
				if (p == 1 && decimal.length() >= 2) {
					if (decimal.length() >= 3) {
						char charRound = decimal.charAt(2);
						int decimalRound = Integer.valueOf(String.valueOf(charRound));
						int decimalValue = Integer.valueOf(String.valueOf(decimal.charAt(1)));

						decimalValue = (decimalRound >= 5) ? decimalValue + 1 : decimalValue;

						if (decimalValue >= 10) {
							int inteiroValue = Integer.parseInt(inteiro);
							inteiro = String.valueOf(inteiroValue+1) + ".0";
							return inteiro;
						} else {
							inteiro += "." + decimalValue;
						}
					} else {
						inteiro += decimal.substring(0, 2);
					}
				} else {
					// Other precisions truncate only when more than two decimals follow the dot:
					// "3.14159" with 2 gives "3.14", "3.14" stays as is, and "3.14159" with 0
					// gives "3.".
					if (decimal.length() > 3) {
						decimal = decimal.substring(0, Math.min(p + 1, decimal.length()));
					}
					inteiro += decimal;
				}

				str =  inteiro;
			}
		} catch (NumberFormatException e) {
			ExceptionManager.writeLog("QuestionBuilder", "roundValue", e);
		}

		return str;
	}

	/**
	 * Fills an empty answer at this row from default_mobile_value, but only when the question has
	 * no mobile_value. Any failure, such as no answer slot at this row, is swallowed and leaves
	 * the answer alone.
	 */
	public void applyDefaultValue(WorkflowFormData pergunta, int index) {

		try {
			boolean mobileValue = pergunta.hasPropety("mobile_value");
			boolean default_mobile_value = pergunta.hasPropety("default_mobile_value");
			boolean valueResponseIsEmpty = pergunta.getValueResposta(index).equals("");


			if (!mobileValue & (default_mobile_value & valueResponseIsEmpty)) {
				pergunta.setResposta(getAnswerFromJs(pergunta, "default_mobile_value"), index);
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Starts from the raw property value and replaces it with the script result when the
	 * default_mobile_value text is a valid expression and returns non-null. The script is always
	 * read from default_mobile_value whatever key is passed; the only caller here passes that key.
	 * Date questions get device date plus "HH:mm", and every failure returns the value reached so
	 * far.
	 */
	public String getAnswerFromJs(WorkflowFormData pergunta, String field) {

		String mobile_value = pergunta.getPropertyValue(field);
		JavaScriptHelper jsHelper;

		try {
			if (pergunta.getProperties().get(field) != null && !pergunta.getProperties().get(field).equals("")) {
				 jsHelper = new JavaScriptHelper();
				 String jsExp = pergunta.getProperties().get("default_mobile_value");

				 boolean isValidJs = isValidJavaScriptExpression(jsExp);

				 if (isValidJs) {
					 Object getResultFromJS = jsHelper.getResultFromJS(jsExp, workflowTool.currentWorkflowRequest.getAttributeFragment(), null);
				     TypeQuestion type;

				     if (getResultFromJS != null) {
				          if (getResultFromJS instanceof NativeJavaObject) {
					          mobile_value = ((NativeJavaObject) getResultFromJS).unwrap().toString();
				          } else {
					          type = TypeQuestion.Companion.getType(pergunta.getType());

					          switch (type) {
						          case DATE:
							          Date date = jsHelper.getDateFromJs(getResultFromJS);

							          java.text.DateFormat dateToShowFormat = android.text.format.DateFormat.getDateFormat(context);
							          final SimpleDateFormat timeFormat  = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
							          mobile_value = dateToShowFormat.format(date)  + " " + timeFormat.format(date);
							          break;
						          default:
							          mobile_value = String.valueOf(getResultFromJS);
							          break;
					             }
				                }
				     }

				 }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
		}

		return mobile_value;
	}

	public boolean isValidJavaScriptExpression(String expression) {
		if (expression.contains("@{") && expression.contains("return")) {
			return true;
		}
		return false;
	}



	/**
	 * Finds the first form question whose data source equals the parent id and filters the row's
	 * dependent select by that question's answer in slot 0; with no match, the search is empty and
	 * only the empty choice is offered.
	 */
	private void applyFilterInDependentSubformSpinner(String parentId, int index){
		try {
		WorkflowFormData parentSelect = null;
		String idResposta = "";

		for (WorkflowFormData item : dynamicForm) {

			if (item.getIdDataSource() != null && item.getIdDataSource().equals(parentId)) {
				parentSelect = item;
				idResposta = parentSelect.getValueResposta(0);
				break;
			}

		}

			filterDependentSubFormSpinner(idResposta, parentId, index);

		}catch (Exception e){
			e.printStackTrace();
		}
	   }
	/**
	 * Works like filterChildren but only for registered selects in the given row, reading and
	 * blanking the answer at that row without replacing the answer list. A row beyond the child's
	 * answers throws, which the caller logs, after the option list is set but before the spinner
	 * adapter changes.
	 */
	private void filterDependentSubFormSpinner(String searchItem, String parent, int index){

		List<QuestionBuilder.WorkflowSelectFamily> spinnerList = this.spinnerList;

		if (spinnerList != null) {

			for (QuestionBuilder.WorkflowSelectFamily workflowSelectFamily : spinnerList) {
				if( workflowSelectFamily.getParentSelect().equals(parent) && index == workflowSelectFamily.subformIndex) {

					List<WorkflowFormDataSelect> selects = null;
					if (!searchItem.equals("")) {
						selects = Database.TABLE_WORKFLOW_DATA_SELECT.get(workflowSelectFamily.getQuestao().getIdDataSource(),
								workflowSelectFamily.getQuestao().getId(), searchItem);
					}

					if (selects == null) {
						selects = new ArrayList<>();
					}

					workflowSelectFamily.getQuestao().setSelect(selects);
					WorkflowResposta respostaAtual = null;

					if (workflowSelectFamily.getQuestao().getListaResposta() != null) {
						if (workflowSelectFamily.getQuestao().getListaResposta().size() > 0) {
							respostaAtual = workflowSelectFamily.getQuestao().getListaResposta().get(index); //Recebo a resposta atual

							boolean found = false;
							for (WorkflowFormDataSelect wfDataselect : workflowSelectFamily.getQuestao().getSelect()) {
								if (wfDataselect.getId().equals(
										workflowSelectFamily.getQuestao().getListaResposta().get(index).getResposta())) {
									found = true;
									break;
								}
							}
							if (!found) {
								respostaAtual.setResposta("");
								workflowSelectFamily.getQuestao().setResposta("" ,index);
							}
						}
					}

					//Item vazio no início da lista
					WorkflowFormDataSelect firstItem = new WorkflowFormDataSelect();
					firstItem.setValue(context.getString(R.string.label_empty));
					firstItem.setId("");
					selects.add(0, firstItem);

					ArrayAdapter<WorkflowFormDataSelect> adapter = new ArrayAdapter<>(
							context, android.R.layout.simple_spinner_item, selects);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					workflowSelectFamily.spinner.setAdapter(adapter);

					if (respostaAtual != null) {
						for (int i = 0; i < selects.size(); i++) {
							if (selects.get(i).getId().equals(respostaAtual.getResposta())) {
								workflowSelectFamily.spinner.setSelection(i, true);
								break;
							}
						}
					}

				}
			}
		}

	}

	/**
	 * Matching entries are gathered first and removed afterwards, because removing from the list
	 * while iterating it would throw ConcurrentModificationException; top-level entries stay.
	 */
	private void clearAllDependentSubformSpinnerList(){
		List<QuestionBuilder.WorkflowSelectFamily> remSpinnerFamilies= new ArrayList<>();

		for (QuestionBuilder.WorkflowSelectFamily workflowSelectFamily : spinnerList) {
			if (workflowSelectFamily.getQuestao().isSubformChild()) {
				remSpinnerFamilies.add(workflowSelectFamily);
			}
		}

		for (QuestionBuilder.WorkflowSelectFamily workSpinnerFamily : remSpinnerFamilies){
			spinnerList.remove(workSpinnerFamily);
		}
	}

	/**
	 * One registry entry: index is the registry size when added, parentSelect is the child's
	 * parent_select compared against a parent's data source, and subformIndex is the row (0 for
	 * top-level selects).
	 */
	public class WorkflowSelectFamily
	{
		private int index;
		private String parentSelect;
		private WorkflowFormData questao;
		private SearchableSpinner spinner;
		private  int subformIndex;

		public WorkflowSelectFamily(int index, String parentSelect, WorkflowFormData questao, SearchableSpinner searchableSpinner, int subformIndex)
		{
			this.index = index;
			this.parentSelect = parentSelect;
			this.questao = questao;
			this.spinner = searchableSpinner;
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

		public SearchableSpinner getSpinner() {
			return spinner;
		}

		public void setSpinner(SearchableSpinner spinner) {
			this.spinner = spinner;
		}
	}


}
