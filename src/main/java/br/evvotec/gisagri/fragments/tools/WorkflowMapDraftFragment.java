/*
 * Shows recent workflow drafts in a vertical RecyclerView built from two static fields that
 * outside code fills in. Because the fields are static, every instance shares them, and each
 * onCreateView reads whatever they hold at that moment.
 */
package br.evvotec.gisagri.fragments.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.cardview.CardRecentAdapter;
import br.evvotec.gisagri.adapters.listview.WorkflowMapDraftRecyclerViewAdapter;
import br.evvotec.gisagri.models.RecentMenuOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recent workflow drafts. The static list and click listener must be set before the
 * fragment is created, as WorkflowMapActivity does.
 */
public class WorkflowMapDraftFragment extends Fragment {

    /**
     * Shared by all instances. Assigning a new list after the view exists does not reach the
     * adapter already built, which holds the old reference.
     */
    public static List<RecentMenuOption> recentOptionList = new ArrayList<>();
    /**
     * May be null; it is passed to the adapter as is.
     */
    public static CardRecentAdapter.CardRecentOnItemClickListener onRecentListClicked;

    /**
     * The empty public constructor lets the fragment manager recreate the fragment; its data lives
     * in the static fields instead of arguments.
     */
    public WorkflowMapDraftFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_workflow_map_drafts, container, false);

        RecyclerView recycler = (RecyclerView) v.findViewById(R.id.recycler_workflow_map_view_draft);
        // The adapter needs a non-null list; an empty one shows its "no data" row.
        WorkflowMapDraftRecyclerViewAdapter adapterDraft = new WorkflowMapDraftRecyclerViewAdapter(
                recentOptionList != null ? recentOptionList : new ArrayList<>(), onRecentListClicked);
        recycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recycler.setAdapter(adapterDraft);

        return v;
    }
}
