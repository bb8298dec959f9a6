/*
 * Shows the logged user's workflow editions in a vertical list. onCreateView inflates the layout,
 * attaches a LinearLayoutManager and loads the list, and refresh reloads it later. Both paths go
 * through setUpRecyclerView, which queries the database for the current user and swaps in a new
 * adapter, so the screen always shows a fresh snapshot rather than an updated one.
 */
package br.evvotec.gisagri.fragments.main.menus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.WorkflowEdicaoAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Workflow.WorkflowViewObject;
import br.evvotec.gisagri.utils.GISagriApplication;

import java.util.List;

/**
 * The logged user's workflow editions, shown by GISagriMobileActivity under nav_event when the
 * workflow tool is present. The activity's fab sends the closed ones and then calls refresh.
 */
public class MenuWorkflowEdicao extends Fragment {

    /**
     * Null until onCreateView runs.
     */
    RecyclerView mRecyclerView;
    List<WorkflowViewObject> workflowEdicaoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View val = inflater.inflate(R.layout.fragment_menu_workflow_edicao, container, false);

        mRecyclerView = (RecyclerView) val.findViewById(R.id.workflow_edicao_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        setUpRecyclerView();
        return val;
    }

    /**
     * Atualiza a lista com os status gravados após a sincronização
     */
    public void refresh() {
        // Skips the reload when the view was never created, because setUpRecyclerView dereferences
        // mRecyclerView.
        if (mRecyclerView != null) {
            setUpRecyclerView();
        }
    }

    /**
     * Reloads the editions from the database on every call and replaces the adapter.
     */
    private void setUpRecyclerView() {
        // Needs a logged user, because the result of getLoggedUser is dereferenced directly.
        workflowEdicaoList = Database.TABLE_WORKFLOW_EDICAO.getWorkflowViewObjectList(GISagriApplication.getLoggedUser().getCdUsuario());

        // A new adapter is built on each call, so the old one and its list are dropped.
        mRecyclerView.setAdapter(new WorkflowEdicaoAdapter(getActivity(), workflowEdicaoList));
    }
}
