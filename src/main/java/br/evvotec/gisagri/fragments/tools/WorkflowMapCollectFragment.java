/*
 * Lists, as cards in a vertical RecyclerView, the workflow collect options that the mobile app is
 * allowed to start. The source options and the card click listener are static fields that callers
 * set before the fragment is created. onCreate filters the options through a database property
 * lookup. onCreateView then passes the filtered list and the listener to the card adapter.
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
import br.evvotec.gisagri.adapters.cardview.CardCollectAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.WorkflowTools.CollectMenuOption;

import java.util.ArrayList;
import java.util.List;

public class WorkflowMapCollectFragment extends Fragment {

    /**
     * Shared by all instances. It must be filled before onCreate runs, or no cards appear.
     */
    public static List<CollectMenuOption> workflowProcessDefinitionList = new ArrayList<>();
    public static CardCollectAdapter.CardCollectOnItemClickListener onClickCollect;

    private List<CollectMenuOption> filteredWorkflowProcessDefinitionList = new ArrayList<>();

    public WorkflowMapCollectFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An exception during filtering is printed, and the list keeps whatever was filtered so
        // far, so the fragment still shows.
        try {
            if (workflowProcessDefinitionList != null) {
                filteredWorkflowProcessDefinitionList = getProcessDefinitionsAbleToStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_workflow_map_collection, container, false);

        RecyclerView recycler = (RecyclerView) v.findViewById(R.id.recycler_workflow_map_view_collect);
        CardCollectAdapter adapterCollect = new CardCollectAdapter(filteredWorkflowProcessDefinitionList, onClickCollect);
        recycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recycler.setAdapter(adapterCollect);

        return v;
    }

    /**
     * Appends to the instance list and returns that same list. An option is kept when its
     * allows_start_workflow_events_by_mobile_app value is empty or anything other than "false".
     * For example, "true" or "" keep the option and "false" drops it. The comparison is
     * case-sensitive, so "False" also keeps it.
     */
    private List<CollectMenuOption> getProcessDefinitionsAbleToStart() {

        for (CollectMenuOption item : workflowProcessDefinitionList) {
            String cdProcessDefinitionStr = item.getWorkflowProcessDefinition().getId();

            String propertyValue = Database.TABLE_GIS_WORKFLOW_PROCESS_DEFINITION_DETAIL.getPropertyValueByIdProcessDefinition(cdProcessDefinitionStr, "allows_start_workflow_events_by_mobile_app");

            boolean isAble = false;

            if (propertyValue.isEmpty() || !propertyValue.equals("false"))
                isAble = true;

            if (isAble)
                filteredWorkflowProcessDefinitionList.add(item);
        }

        return filteredWorkflowProcessDefinitionList;
    }
}
