/*
 * Shows an expandable list of workflow filters in a dialog, using an adapter supplied through
 * setListAdapter, which must be called before the view is created. Cancel rolls the adapter back,
 * unchecks the events item in the navigation drawer and reports the old check map. Confirm redraws
 * the workflows on MapActivity, saves the adapter state and reports the new check map. Both
 * buttons call the OnLeaveListener, so it must be set before the dialog is used.
 */
package br.evvotec.gisagri.fragments.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import androidx.fragment.app.DialogFragment;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.WorkflowExpandableListAdapter;

import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;

public class WorkflowFilterDialogFragment extends DialogFragment {

    WorkflowExpandableListAdapter listAdapter;
    ExpandableListView expandableListView;
    OnLeaveListener onLeaveListener;

    public OnLeaveListener getOnLeaveListener() {
        return onLeaveListener;
    }

    public void setOnLeaveListener(OnLeaveListener onLeaveListener) {
        this.onLeaveListener = onLeaveListener;
    }

    /**
     * Receives the checked state for each id when the dialog closes through either button.
     */
    public interface OnLeaveListener{
        public void onLeave(HashMap<Long, Boolean> check);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_workflow_filter, container, false);
        Button buttonCancel = (Button) v.findViewById(R.id.button_workflow_filter_cancelar);
        Button buttonConfirm = (Button) v.findViewById(R.id.button_workflow_filter_confirmar);
        expandableListView = (ExpandableListView) v.findViewById(R.id.expandable_list_workflow);

        // The adapter is given the inflated view's context before it is attached to the list.
        listAdapter.setContext(v.getContext());

        expandableListView.setAdapter(listAdapter);
        int width = getDialog().getWindow().getDecorView().getWidth();
        buttonCancel.setOnClickListener((clickedView) -> {
            listAdapter.cancelState();
            dismiss();
            NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
            if (navigationView != null) {
                Menu menu = navigationView.getMenu();
                MenuItem properties = menu.findItem(R.id.nav_events);
                // Unchecking the events menu item tells the drawer that the filter was left
                // without applying changes.
                properties.setChecked(false);
            }
            onLeaveListener.onLeave(listAdapter.getCheckListOld());
        });

        buttonConfirm.setOnClickListener((clickedView) -> {
            ((MapActivity)getActivity()).drawWorkflows();
            listAdapter.saveState();
            dismiss();
            onLeaveListener.onLeave(listAdapter.getCheckList());
        });
        return v;
    }

    public void setListAdapter(WorkflowExpandableListAdapter listAdapter){
        this.listAdapter = listAdapter;
    }

}
