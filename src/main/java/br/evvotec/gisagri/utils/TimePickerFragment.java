/*
 * Shows a time picker that starts at the current time and appends the chosen time to a target
 * EditText's existing text. The target is passed through setDateTime before the dialog is shown.
 * Recreating the fragment loses that reference, so only the view id is saved in the instance state
 * and then looked up in the hosting activity when a time is picked.
 */
package br.evvotec.gisagri.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    EditText dateTime;
    /**
     * Id of the target view, restored after recreation; NO_ID when none is known.
     */
    private int dateTimeId = View.NO_ID;

    public TimePickerFragment setDateTime(EditText dateTime) {
        this.dateTime = dateTime;
        return (this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            dateTimeId = savedInstanceState.getInt("dateTimeId", View.NO_ID);
        }

        // Usa a hora atual como padrão
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Cria a nova instância do TimePickerDialog e retorna
        return new TimePickerDialog
                (getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the live field's id when it is present, otherwise the restored id, so the id
        // survives repeated recreation.
        outState.putInt("dateTimeId", dateTime != null ? dateTime.getId() : dateTimeId);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The lookup runs only when the direct reference is gone, which happens after the fragment
        // is recreated.
        if (dateTime == null && dateTimeId != View.NO_ID && getActivity() != null) {
            View found = getActivity().findViewById(dateTimeId);
            if (found instanceof EditText) {
                dateTime = (EditText) found;
            }
        }
        // If no target can be resolved, the picked time is silently dropped.
        if (dateTime == null) {
            return;
        }
        // Hour and minute below 10 get a leading zero, so 9 and 5 append " - 09:05".
        dateTime.setText(dateTime.getText() + " - " + (hourOfDay < 10 ? "0" : "") + hourOfDay + ":" + (minute < 10 ? "0" : "") + minute);
    }
}
