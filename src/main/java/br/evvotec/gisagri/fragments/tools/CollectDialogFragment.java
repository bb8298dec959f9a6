/*
 * Shows a dialog that lists collect options as cards and reports the user's choice through
 * listeners the caller sets. createInstance passes the options through init into a plain field,
 * not the argument bundle, so a recreated instance has none and onCreate closes it. Picking a
 * card, pressing the cancel button or pressing back each calls the matching listener when one is
 * set, then dismisses the dialog.
 */
package br.evvotec.gisagri.fragments.tools;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.cardview.CardCollectAdapter;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.WorkflowTools.CollectMenuOption;

import java.util.List;

public class CollectDialogFragment extends DialogFragment {

    /**
     * Set only through init, so it is null after the system recreates the fragment.
     */
    private List<CollectMenuOption> optionList;
    private CardCollectAdapter.CardCollectOnItemClickListener cardCollectOnItemClickListener;
    private CardCollectAdapter cardCollectAdapter;
    private Button cancelButton;
    private RecyclerView recyclerView;
    /**
     * Called on cancel-button and back presses; the back press passes a null view.
     */
    private View.OnClickListener onCancelListener;

    public void setCardCollectOnItemClickListener(CardCollectAdapter.CardCollectOnItemClickListener onItemClickListener){
        this.cardCollectOnItemClickListener = onItemClickListener;
    }

    public void setOnCancelListener(View.OnClickListener onCancelListener){
        this.onCancelListener = onCancelListener;
    }

    /**
     * Options go through init rather than setArguments, so they are not restored on recreation;
     * listeners must be set separately after this call.
     */
    public static CollectDialogFragment createInstance(List<CollectMenuOption> itemList){
        CollectDialogFragment collectDialog = new CollectDialogFragment();
        collectDialog.init(itemList);
        return collectDialog;
    }

    public void init(List<CollectMenuOption> itemList){
        optionList = itemList;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (e.g. on rotation), init and the listeners have not run again:
        // with no options to list, the dialog closes.
        if (savedInstanceState != null && optionList == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_collect, container,false);

        recyclerView = view.findViewById(R.id.recycler_view_collect);
        // Before the view is attached, its root view is the top of the inflated layout, so the
        // cancel button is found anywhere in that tree.
        View dialogView = recyclerView.getRootView();
        cancelButton = dialogView.findViewById(R.id.button_collect);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(CollectDialogFragment.this.onCancelListener != null)
                    CollectDialogFragment.this.onCancelListener.onClick(view);
                CollectDialogFragment.this.dismiss();
            }
        });

        // Wraps the caller's listener so that every card tap also dismisses the dialog, even when
        // no listener was set.
        CardCollectAdapter.CardCollectOnItemClickListener itemClickListener = new CardCollectAdapter.CardCollectOnItemClickListener() {
            @Override
            public void onItemClick(WorkflowProcessDefinition pd) {
                if(CollectDialogFragment.this.cardCollectOnItemClickListener != null)
                    CollectDialogFragment.this.cardCollectOnItemClickListener.onItemClick(pd);
                CollectDialogFragment.this.dismiss();
            }
        };
        cardCollectAdapter = new CardCollectAdapter(optionList, itemClickListener);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getDialog().getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(cardCollectAdapter);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A Dialog subclass so the back key reports a cancel to onCancelListener, the same way the
        // cancel button does, before dismissing.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                if(CollectDialogFragment.this.onCancelListener != null)
                    CollectDialogFragment.this.onCancelListener.onClick(null);
                dismiss();
            }
        };
    }
}
