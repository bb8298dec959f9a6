/*
 * Full-screen dialog that lets the user pick a date range and untick workflow options, then passes
 * the result to a callback as a WorkflowFilterDTO. createInstance stores the options and the
 * callback and ticks every option. onCreateView then fills the date fields (start one month back,
 * end today), builds the option list and wires the buttons. Tick changes update the options and a
 * list of unticked process keys, and the date pickers write into the two Calendar fields. The save
 * button checks the range, submits and dismisses; a cleared date is recognised by its year falling
 * back to 1970.
 */
package br.evvotec.gisagri.fragments.tools;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.DTO.WorkflowFilterDTO;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.WorkflowMapTaskFilterRecyclerViewAdapter;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.utils.DialogUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class WorkflowMapTaskFilterDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Static, so it is shared by all instances and each init call replaces it.
     */
    private static WorkflowFilterTaskInterface mFilterTask;
    /**
     * Shared by both date fields; a Calendar at day 5 with month index 2 shows as 05/03 followed
     * by the four-digit year.
     */
    private final SimpleDateFormat calendarFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Despite its name, this holds the process keys of options the user has unticked:
     * onCheckedChanged adds a key on untick and removes it on re-tick. It is never reset, so it
     * survives reopening the same instance.
     */
    private final List<String> selectedProccessKey = new ArrayList<>();
    /**
     * The adapter renders these same list objects, so setOnChecked calls here change the state it
     * displays.
     */
    private List<WorkflowEdicao> options;
    private View mRootView;
    /**
     * Starts at the current instant and is then overwritten with a date in
     * configCalendarDateStart; Calendar.set with year, month and day keeps the time of day.
     */
    private final Calendar dtStart = Calendar.getInstance();
    private final Calendar dtEnd = Calendar.getInstance();

    /**
     * Options and callback only arrive through init, so an instance built without this factory has
     * neither.
     */
    public static WorkflowMapTaskFilterDialogFragment createInstance(List<WorkflowEdicao> options, WorkflowFilterTaskInterface callback) {
        WorkflowMapTaskFilterDialogFragment workflowMapTaskFilterDialogFragment = new WorkflowMapTaskFilterDialogFragment();
        workflowMapTaskFilterDialogFragment.init(options, callback);
        return workflowMapTaskFilterDialogFragment;

    }

    /**
     * If the options list is null, the tick loop fails inside setDefaultSelectedIds, which only
     * prints the error.
     */
    public void init(List<WorkflowEdicao> options, WorkflowFilterTaskInterface callback) {
        try {
            this.mFilterTask = callback;
            this.options = options;
            setDefaultSelectedIds();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sizing is done here because it needs the dialog's window, and it is reapplied on every
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        setLargeDialog();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view creation resets both dates to their defaults, so dates picked in an earlier
        // showing of the same instance are lost while option ticks are kept.
        mRootView = inflater.inflate(R.layout.dialog_fragment_workflow_map_task_filter, container, false);
        configCalendars();
        createOptionsFilterList();
        setListeners();
        return mRootView;
    }

    /**
     * All four buttons route to onClick, which dispatches by view id.
     */
    private void setListeners() {
        try {
            FloatingActionButton fabSave = (FloatingActionButton) mRootView.findViewById(R.id.map_workflow_task_btn_filter);
            MaterialButton btnClose = (MaterialButton) mRootView.findViewById(R.id.map_workflow_task_btn_filter_close);
            ImageButton dtStartClearInput = (ImageButton) mRootView.findViewById(R.id.workflow_map_task_filter_dt_start_clear);
            ImageButton dtEndClearInput = (ImageButton) mRootView.findViewById(R.id.workflow_map_task_filter_dt_end_clear);

            fabSave.setOnClickListener(this);
            btnClose.setOnClickListener(this);
            dtStartClearInput.setOnClickListener(this);
            dtEndClearInput.setOnClickListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every option starts ticked, so with no user change the unticked-key list stays empty.
     */
    private void setDefaultSelectedIds() {
        try {
            for (WorkflowEdicao workflowEdicao : options) {
                workflowEdicao.setOnChecked(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The adapter reports tick changes through onCheckedChanged, which reads the process key from
     * the toggled view's tag.
     */
    private void createOptionsFilterList() {
        try {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            RecyclerView recyclerView = (RecyclerView) mRootView.findViewById(R.id.workflow_map_task_filter_list_options);

            WorkflowMapTaskFilterRecyclerViewAdapter adapter = new WorkflowMapTaskFilterRecyclerViewAdapter(options, this::onCheckedChanged);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Stretches the dialog window to full screen; requireNonNull throws when there is no dialog,
     * and that exception is only printed.
     */
    private void setLargeDialog() {
        try {
            WindowManager.LayoutParams lp = Objects.requireNonNull(getDialog()).getWindow().getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(lp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void configCalendars() {
        configCalendarDateStart();
        configCalendarDateEnd();
    }

    /**
     * Sets the start to one month before today and opens a DatePickerDialog when the field is
     * tapped; the picked date is written back into dtStart and the field.
     */
    private void configCalendarDateStart() {
        try {
            EditText dtStartInput = (EditText) mRootView.findViewById(R.id.workflow_map_task_filter_dt_start);

            // The start field is today minus one month; the end field below is today.
            LocalDate dtNow = LocalDate.now().minusMonths(1);

            // LocalDate months run 1 to 12 and Calendar months 0 to 11, so month 3 becomes index
            // 2. minusMonths clamps the day, so day 31 taken back into a 30-day month becomes day
            // 30.
            dtStart.set(dtNow.getYear(), dtNow.getMonthValue() - 1, dtNow.getDayOfMonth());
            dtStartInput.setText(calendarFormat.format(dtStart.getTime()));

            // The picker already supplies a zero-based month, so it goes into dtStart unchanged.
            DatePickerDialog.OnDateSetListener date = (view, year, month, day) -> {
                dtStart.set(year, month, day);
                dtStartInput.setText(calendarFormat.format(dtStart.getTime()));
            };

            dtStartInput.setOnClickListener(view -> {

                int day = dtStart.get(Calendar.DAY_OF_MONTH);
                int month = dtStart.get(Calendar.MONTH);
                int year = dtStart.get(Calendar.YEAR);

                // A cleared date opens the picker on today; the picker expects a zero-based month
                if (isCalendarEmpty(dtStart)) {
                    LocalDate dtNowForCalendar = LocalDate.now();
                    day = dtNowForCalendar.getDayOfMonth();
                    month = dtNowForCalendar.getMonthValue() - 1;
                    year = dtNowForCalendar.getYear();
                }

                new DatePickerDialog(getActivity(),
                        date,
                        year,
                        month,
                        day
                ).show();
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Same steps as configCalendarDateStart, applied to the end date, which defaults to today.
     */
    private void configCalendarDateEnd() {
        try {
            EditText dtEndInput = (EditText) mRootView.findViewById(R.id.workflow_map_task_filter_dt_end);

            LocalDate dtNow = LocalDate.now();

            dtEnd.set(dtNow.getYear(), dtNow.getMonthValue() - 1, dtNow.getDayOfMonth());
            dtEndInput.setText(calendarFormat.format(dtEnd.getTime()));

            DatePickerDialog.OnDateSetListener date = (view, year, month, day) -> {
                dtEnd.set(year, month, day);
                dtEndInput.setText(calendarFormat.format(dtEnd.getTime()));
            };

            dtEndInput.setOnClickListener(view -> {

                int day = dtEnd.get(Calendar.DAY_OF_MONTH);
                int month = dtEnd.get(Calendar.MONTH);
                int year = dtEnd.get(Calendar.YEAR);

                // A cleared date opens the picker on today; the picker expects a zero-based month
                if (isCalendarEmpty(dtEnd)) {
                    LocalDate dtNowForCalendar = LocalDate.now();
                    day = dtNowForCalendar.getDayOfMonth();
                    month = dtNowForCalendar.getMonthValue() - 1;
                    year = dtNowForCalendar.getYear();
                }

                new DatePickerDialog(getActivity(),
                        date,
                        year,
                        month,
                        day
                ).show();
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // A cleared Calendar falls back to the epoch year
    private boolean isCalendarEmpty(Calendar cal) {
        // Calendar.clear resets the year to 1970, so this returns true after a clear; a date
        // actually picked in 1970 also counts as empty.
        return (cal.get(Calendar.YEAR) == 1970);
    }

    /**
     * The loop does not stop at the first match, so every option sharing the key takes the new
     * state.
     */
    private void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        try {
            String key = compoundButton.getTag().toString();

            for (WorkflowEdicao workflowEdicao : options) {
                if (key.equals(workflowEdicao.getProcessKey())) {
                    workflowEdicao.setOnChecked(checked);
                }
            }

            if (checked) {
                // remove drops one occurrence, so the list stays in step as long as ticks and
                // unticks alternate for each key.
                selectedProccessKey.remove(key);
            } else {
                selectedProccessKey.add(key);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showAlert(String title, String msg) {
        DialogUtils.showAlertDialog(getContext(), title, msg);
    }

    /**
     * The order check only runs when an end date is set, and a cleared start reads as 1970, which
     * is never after the end. Example: a start of 10/05 and an end of 01/05 in the same year shows
     * the alert and keeps the dialog open.
     */
    private void onSubmitFilter(View view) {
        try {

            if (dtEnd.get(Calendar.YEAR) > 1970) {

                if (dtStart.after(dtEnd)) {
                    showAlert("Erro Formulario", "Data Inicial n\u00e3o pode ser maior que a Data Final");
                    return;
                }
            }

            // A cleared end becomes null, while a cleared start is passed as the cleared Calendar
            // itself.
            WorkflowFilterDTO filter = new WorkflowFilterDTO(selectedProccessKey, dtStart, isCalendarEmpty(dtEnd) ? null : dtEnd);


            // submit runs before dismiss, so if submit throws, the catch skips dismiss and the
            // dialog stays open.
            mFilterTask.submit(filter);
            dismiss();

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * After the clear, dtStart reads year 1970, and the picker uses that to open on today.
     */
    private void clearInputDateStart() {
        EditText dtStartInput = (EditText) mRootView.findViewById(R.id.workflow_map_task_filter_dt_start);

        dtStart.clear();
        dtStartInput.setText("");
    }

    private void clearInputDateEnd() {
        EditText dtEndInput = (EditText) mRootView.findViewById(R.id.workflow_map_task_filter_dt_end);

        dtEnd.clear();
        dtEndInput.setText("");
    }

    /**
     * Ids not matched below are ignored.
     */
    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.map_workflow_task_btn_filter) {
                onSubmitFilter(view);
            } else if (id == R.id.map_workflow_task_btn_filter_close) {
                dismiss();
            } else if (id == R.id.workflow_map_task_filter_dt_start_clear) {
                clearInputDateStart();
            } else if (id == R.id.workflow_map_task_filter_dt_end_clear) {
                clearInputDateEnd();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
