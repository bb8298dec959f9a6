/*
 * Shows the mobile workflow answers as a searchable list and reloads them through a filter dialog.
 * onCreateView loads the answers in a background AsyncTask under a progress dialog and then builds
 * the RecyclerView. getRespostas turns each answer's JSON into a list item and records a
 * lowercased search string at the same position. Typing in the search view filters taskList by
 * those positions. The filter button opens one reused WorkflowMapTaskFilterDialogFragment, whose
 * callback reloads taskList with the chosen filter and clears the search.
 */
package br.evvotec.gisagri.fragments.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.DTO.WorkflowFilterDTO;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.WorkflowMapTaskRecyclerViewAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.Workflow.GisWorkflowEdicaoDAO;
import br.evvotec.gisagri.dao.Workflow.GisWorkflowRespostaDAO;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.models.WorkflowMapTask.WorkFlowMapTaskTable;
import br.evvotec.gisagri.models.WorkflowMapTask.WorkflowMapTaskItem;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class WorkflowMapTaskFragment extends Fragment implements
        SearchView.OnQueryTextListener,
        View.OnClickListener {

    private View mRootView;
    private ProgressDialog progressDialog;
    private ArrayList<WorkflowMapTaskItem> taskList;
    private TextView noTaskText;
    /**
     * Maps a position in taskList to its search text; each reload overwrites entries but never
     * removes them, and filterTerm only reads keys below taskList's size.
     */
    final ArrayMap<Integer, String> taskForSearchIndexes = new ArrayMap<>();
    /**
     * Static and set from outside; while it is null, createList always shows the empty-state text.
     */
    public static WorkflowMapTaskRecyclerViewAdapter.TaskOnItemClickListener onItemClickListener;
    /**
     * Created on first use and then kept, so ticks and unticked keys in the dialog persist between
     * openings.
     */
    private WorkflowMapTaskFilterDialogFragment singleFilterDialog;

    public WorkflowMapTaskFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_workflow_map_task, container, false);
        noTaskText = (TextView) mRootView.findViewById(R.id.text_view_no_workflow_task);
        setListeners();

        // The answers are read off the main thread, while onPreExecute and onPostExecute run on
        // the main thread, where the views are changed.
        AsyncTask<Void, Integer, Void> loadTask = new AsyncTask<Void, Integer, Void>() {

            Exception exception;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                noTaskText.setVisibility(View.GONE);
                progressDialog = ProgressDialog.show(getContext(), getString(R.string.gisagri_share_loading), getString(R.string.msg_gisagri_link_identify_loading), false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A null filter is used for the first load; if an exception is thrown,
                    // taskList stays null and createList shows the empty state.
                    taskList = getRespostas(null);
                } catch (Exception ex) {
                    exception = ex;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                createList(taskList);
            }
        };
        loadTask.execute();
        return mRootView;
    }

    /**
     * Parses one answer's JSON into the table model with a new Gson instance.
     */
    private WorkFlowMapTaskTable taskMapList(String json) {

        Gson gson = new Gson();
        return gson.fromJson(json, WorkFlowMapTaskTable.class);

    }

    private void createList(ArrayList<WorkflowMapTaskItem> taskList) {
        try {
            // This tests the field taskList, not the parameter, so a search with no matches still
            // installs an adapter with an empty list whenever the full list is non-empty. The
            // empty-state text is hidden only in onPreExecute.
            if (onItemClickListener != null && this.taskList != null && this.taskList.size() > 0) {
                Context context = getContext();
                WorkflowMapTaskRecyclerViewAdapter workflowMapTaskRecyclerViewAdapter = new WorkflowMapTaskRecyclerViewAdapter(taskList, onItemClickListener);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
                getContainerList().setLayoutManager(layoutManager);
                getContainerList().setAdapter(workflowMapTaskRecyclerViewAdapter);
            } else {
                getContainerList().setAdapter(null);
                noTaskText.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs on the AsyncTask's worker thread for the first load and on the main thread when called
     * from onFilterTask.
     */
    ArrayList<WorkflowMapTaskItem> getRespostas(WorkflowFilterDTO filter) {
        List<WorkflowResposta> tasks = new GisWorkflowRespostaDAO().getRespostasByMobileTask(filter);
        ArrayList<WorkflowMapTaskItem> result = new ArrayList<>();

        int taskForSearchIndex = 0;
        GisWorkflowEdicaoDAO workflowEdicaoDAO = new GisWorkflowEdicaoDAO();

        for (WorkflowResposta task : tasks) {
            // Each answer reaches its workflow edition through its item edition.
            WorkflowEdicao workflowEdicao = workflowEdicaoDAO.getWorkflowEdicaoByCdWorkflowEdicao(
                    Database.TABLE_GIS_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(task.getCdWorkflowItemEdicao()).getCdWorkflowEdicao());

            // Answers whose edition has status "C" in any case are skipped and get no search
            // entry, so the index counts kept items only and matches positions in result.
            if (workflowEdicao.getEstReg().equalsIgnoreCase("C")) {
                continue;
            }

            String itemResponse = task.getResposta();

            WorkFlowMapTaskTable workFlowMapProperties = taskMapList(itemResponse);
            workFlowMapProperties.workFlowIdentification = task.getWorkFlowIdentification();

            WorkflowMapTaskItem item = new WorkflowMapTaskItem(workFlowMapProperties, workflowEdicao);

            result.add(item);

            // The search text is the answer JSON plus the workflow identification, lowercased.
            String dataForSearch = (itemResponse + " " + task.getWorkFlowIdentification()).toLowerCase();

            // Example: the third kept answer is stored under key 2, its position in result.
            taskForSearchIndexes.put(taskForSearchIndex, dataForSearch);
            taskForSearchIndex++;

        }

        return result;

    }

    private void setListeners() {

        try {
            SearchView search = (SearchView) mRootView.findViewById(R.id.workflow_map_task_search);
            FloatingActionButton fabOpenFilter = (FloatingActionButton) mRootView.findViewById(R.id.map_workflow_draft_btn_filter);
            search.setOnQueryTextListener(this);
            fabOpenFilter.setOnClickListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches by substring against lowercase text, so the caller must lowercase the query; an
     * empty query matches every item.
     */
    private ArrayList<WorkflowMapTaskItem> filterTerm(String query) {
        ArrayList<WorkflowMapTaskItem> tasks = new ArrayList<>();

        if (taskList == null) {
            return tasks;
        }

        for (int i = 0; i < taskList.size(); i++) {
            try {

                String taskForSearchData = taskForSearchIndexes.get(i);

                if (taskForSearchData == null) {
                    continue;
                }

                if (taskForSearchData.contains(query)) {
                    tasks.add(taskList.get(i));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return tasks;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {

        String searchTerm = query.toLowerCase();

        ArrayList<WorkflowMapTaskItem> result = filterTerm(searchTerm);
        createList(result);

        return false;
    }

    private void clearInputSearch() {
        SearchView search = (SearchView) mRootView.findViewById(R.id.workflow_map_task_search);

        search.setQuery("", false);
        search.clearFocus();
    }

    private RecyclerView getContainerList() {
        return (RecyclerView) mRootView.findViewById(R.id.workflow_map_task_recycler_view);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.map_workflow_draft_btn_filter) {
            openFilterDialog();
        }
    }

    /**
     * Callback given to the filter dialog; it reloads on the calling thread with the filter,
     * rebuilds the list and empties the search box.
     */
    private void onFilterTask(WorkflowFilterDTO filter) {
        try {
            taskList = getRespostas(filter);
            createList(taskList);
            clearInputSearch();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openFilterDialog() {
        try {
            // Options are read from the DAO only when the dialog is first created; later openings
            // show the same list and states.
            if (singleFilterDialog == null) {
                GisWorkflowEdicaoDAO workflowEdicaoDAO = new GisWorkflowEdicaoDAO();
                List<WorkflowEdicao> options = workflowEdicaoDAO.getList();

                singleFilterDialog = WorkflowMapTaskFilterDialogFragment.createInstance(options, this::onFilterTask);
            }

            // The tag names the dialog in the activity's fragment manager.
            singleFilterDialog.show(requireActivity().getSupportFragmentManager(), "Dialog Filter Workflow Tasks Fragment");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
