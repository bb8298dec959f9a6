/*
 * Shows a date picker dialog that opens on today's date and writes the chosen date as dd/MM/yyyy
 * into a target EditText set by setDateTime. On save, the fragment stores the target's view id.
 * After recreation, when the reference is lost, onDateSet finds the view in the activity again by
 * that id.
 */
package br.evvotec.gisagri.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    EditText dateTime;
    private int dateTimeId = View.NO_ID;

    /**
     * Returns this for chaining. Call it before the dialog is shown, because onDateSet writes to
     * dateTime.
     */
    public DatePickerFragment setDateTime(EditText editText) {
        this.dateTime = editText;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            dateTimeId = savedInstanceState.getInt("dateTimeId", View.NO_ID);
        }
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dateTimeId", dateTime != null ? dateTime.getId() : dateTimeId);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // After recreation, dateTime is null, so the saved id is looked up in the activity; a
        // missing view or one that is not an EditText leaves nothing written.
        if (dateTime == null && dateTimeId != View.NO_ID && getActivity() != null) {
            View found = getActivity().findViewById(dateTimeId);
            if (found instanceof EditText) {
                dateTime = (EditText) found;
            }
        }
        if (dateTime == null) {
            return;
        }
        // The picker's month is zero-based, hence the +1, and values below 10 get a leading zero;
        // for example, day 5 with month index 0 gives "05/01/" followed by the year.
        dateTime.setText((day<10?"0":"")+day+"/"+((month+1)<10?"0":"")+((month+1))+"/"+year);
    }
}
