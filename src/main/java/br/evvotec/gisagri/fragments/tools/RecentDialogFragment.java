/*
 * A dialog that lists recent workflow edits with a cancel button and a new-workflow button. The
 * caller supplies the lists through createInstance and the callbacks through the setters. Each
 * callback is read from its field only when clicked, so a setter may be called any time before the
 * click. Every action runs its optional callback and then dismisses the dialog. The window is
 * sized to 90% of the display width on each resume.
 */
package br.evvotec.gisagri.fragments.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.cardview.CardRecentAdapter;
import br.evvotec.gisagri.models.RecentMenuOption;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.WorkflowTools.CollectMenuOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentDialogFragment extends DialogFragment {
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewNew;
    private Button cancelButton;
    private CardRecentAdapter cardRecentAdapter;
    private CardRecentAdapter cardNewAdapter;
    /**
     * Caller's callback for a chosen recent item. It is called through the wrapper built in
     * onCreateView, which reads this field at click time.
     */
    private CardRecentAdapter.CardRecentOnItemClickListener cardRecentOnItemClickListener;
    private View.OnClickListener onCancelListener;
    private View.OnClickListener onNewWorkflowClick;

    private Fragment currentTool;

    private List<RecentMenuOption> recentList;
    private List<CollectMenuOption> optionList;

    public void setOnNewWorkflowClick(View.OnClickListener onNewWorkflowClick) {
        this.onNewWorkflowClick = onNewWorkflowClick;
    }

    public void setCardRecentOnItemClickListener(CardRecentAdapter.CardRecentOnItemClickListener cardRecentOnItemClickListener) {
        this.cardRecentOnItemClickListener = cardRecentOnItemClickListener;
    }

    public void setOnCancelListener(View.OnClickListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * The lists are stored by reference in fields, not in the arguments Bundle. An instance
     * recreated by the system through the no-argument constructor therefore starts with null
     * lists.
     */
    public static RecentDialogFragment createInstance(List<RecentMenuOption> recentList, List<CollectMenuOption> optionList) {
        RecentDialogFragment recentDialogFragment = new RecentDialogFragment();
        recentDialogFragment.init(recentList, optionList);

        return recentDialogFragment;
    }

    public void init(List<RecentMenuOption> recentList, List<CollectMenuOption> optionList) {
        this.recentList = recentList;
        this.optionList = optionList;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.dialog_fragment_recent, container, false);

        recyclerView        = view.findViewById(R.id.recycler_view_recent);
        recyclerViewNew     = view.findViewById(R.id.recycler_view_recent_new);

        cancelButton = view.findViewById(R.id.button_recent);

        // The caller's listener runs before dismiss(), while the dialog is still showing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (onCancelListener != null) {
                    onCancelListener.onClick(v);
                }
                dismiss();
            }
        });

        // This local variable shadows the field of the same name, so the field is reached through
        // RecentDialogFragment.this. A null caller listener still dismisses the dialog.
        CardRecentAdapter.CardRecentOnItemClickListener cardRecentOnItemClickListener = new CardRecentAdapter.CardRecentOnItemClickListener() {
            @Override
            public void onItemClick(WorkflowEdicao edicaoWF) {
                if (RecentDialogFragment.this.cardRecentOnItemClickListener != null) {
                    RecentDialogFragment.this.cardRecentOnItemClickListener.onItemClick(edicaoWF);
                }
                dismiss();
            }
        };

        cardRecentAdapter = new CardRecentAdapter(this.recentList, cardRecentOnItemClickListener);

        // INVISIBLE hides the second list but keeps its space in the layout, unlike GONE.
        recyclerViewNew.setVisibility(View.INVISIBLE);

        LinearLayout button = view.findViewById(R.id.workflow_new_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onNewWorkflowClick != null) {
                    onNewWorkflowClick.onClick(v);
                }
                dismiss();
            }
        });

        // Builds one placeholder entry for the new-item adapter. It has zero ids, an empty text,
        // the label_nova_ocorrencia text as its name and the current date. Its adapter has a null
        // click listener.
        List<RecentMenuOption> newOption = new ArrayList<>();

        Drawable drawable = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.ic_view_add);
        // The bitmap takes the drawable's intrinsic width and minimum height, and setBounds makes
        // the drawable fill it before drawing.
        Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getMinimumHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bm);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        String nomeDefault = String.valueOf(getResources().getText(R.string.label_nova_ocorrencia));
        Date today = new Date();
        WorkflowEdicao edicaoWF = new WorkflowEdicao(0L, null, 0L, null, 0L, nomeDefault, "", today, "", null, null, null);

        RecentMenuOption menuOption = new RecentMenuOption((edicaoWF), null);
        newOption.add(menuOption);
        cardNewAdapter = new CardRecentAdapter(newOption, null);

        Context context;
        LinearLayoutManager layoutManager;
        // onCreateDialog runs before onCreateView, so getDialog() already holds the dialog here
        // when the fragment is shown as a dialog.
        context = getDialog().getContext();
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        context = getDialog().getContext();
        // Each RecyclerView needs its own LayoutManager instance; attaching one manager to two
        // lists throws.
        LinearLayoutManager pendingLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewNew.setLayoutManager(pendingLayoutManager);
        recyclerView.setAdapter(cardRecentAdapter);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window's content is set; calling it right after the
        // dialog is created meets that rule.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        Point size = new Point();

        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // The width is 90% of the display's pixel width: a 1080 px display gives 972. The height
        // wraps the content, and the window is centered.
        int width = (int) (size.x * 0.90);
        window.setLayout(width, RecyclerView.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    public Fragment getCurrentTool() {
        return currentTool;
    }

    public void setCurrentTool(Fragment currentTool) {
        this.currentTool = currentTool;
    }
}
