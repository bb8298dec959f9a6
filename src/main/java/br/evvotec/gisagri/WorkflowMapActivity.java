/*
 * Hosts a bottom-navigation screen that swaps one of three fragments (collect, task, draft) into a
 * single container. The option lists and click listeners are static fields. Each showPage method
 * copies them into the matching fragment's static fields, then replaces the container's fragment
 * by class. onCreate wires the toolbar back arrow and the navigation listener, and opens the
 * collect page first.
 */
package br.evvotec.gisagri;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.evvotec.gisagri.adapters.cardview.CardCollectAdapter;
import br.evvotec.gisagri.adapters.cardview.CardRecentAdapter;
import br.evvotec.gisagri.adapters.listview.WorkflowMapTaskRecyclerViewAdapter;
import br.evvotec.gisagri.fragments.tools.WorkflowMapCollectFragment;
import br.evvotec.gisagri.fragments.tools.WorkflowMapDraftFragment;
import br.evvotec.gisagri.fragments.tools.WorkflowMapTaskFragment;
import br.evvotec.gisagri.models.RecentMenuOption;
import br.evvotec.gisagri.models.WorkflowTools.CollectMenuOption;

import com.google.android.material.navigation.NavigationBarView;

import java.util.ArrayList;
import java.util.List;

public class WorkflowMapActivity extends AppCompatActivity
        implements NavigationBarView.OnItemSelectedListener {
    /**
     * Static and shared by every instance of this activity; the lists start empty.
     */
    static List<CollectMenuOption> collectOptionList = new ArrayList<>();
    static List<RecentMenuOption> recentOptionList = new ArrayList<>();
    public static CardCollectAdapter.CardCollectOnItemClickListener onProcessDefinitionListClicked;
    public static CardRecentAdapter.CardRecentOnItemClickListener onRecentListClicked;
    public static WorkflowMapTaskRecyclerViewAdapter.TaskOnItemClickListener onTaskClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        // The toolbar arrow goes to onBackPressed, which only defers to the default back handling.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        setListeners();

        showPageCollect();
    }

    private void setListeners(){
        try {
            NavigationBarView navigationBarView =  findViewById(R.id.workflowMapBottomNavigationView);
            // If this lookup or the registration throws, the stack trace is printed and tapping
            // the bottom bar switches no pages.
            navigationBarView.setOnItemSelectedListener(this);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try {
            // Marcando a página selecionada a partir do BottomNavigationView
            int itemId = item.getItemId();

            // Item ids other than these three fall through without changing the page.
            if (itemId == R.id.workflow_map_collect) {
                showPageCollect();

            } else if (itemId == R.id.workflow_map_task) {
                showPageTask();

            } else if (itemId == R.id.workflow_map_draft) {
                showPageDraft();

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Returning true marks the tapped item as selected, even when the page switch threw.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Mostrar a página Colect e todas as suas configurações
    private void showPageCollect(){
        try {
            // Mostrar contéudo da página
            WorkflowMapCollectFragment.workflowProcessDefinitionList = collectOptionList;
            WorkflowMapCollectFragment.onClickCollect = onProcessDefinitionListClicked;

            // commitAllowingStateLoss does not throw once the activity state has been saved, but
            // the replacement may then be lost on restore.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_workflow, WorkflowMapCollectFragment.class, null)
                    .commitAllowingStateLoss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Mostrar a página Task e todas as suas configurações
    private void showPageTask(){
        try {
            // Mostrar contéudo da página
            WorkflowMapTaskFragment.onItemClickListener = onTaskClicked;

            // A plain commit throws IllegalStateException after the state has been saved; here
            // that exception is caught and printed.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_workflow, WorkflowMapTaskFragment.class, null).commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Mostrar a página Draft e todas as suas configurações
    private void showPageDraft(){
        try {
            // Mostrar contéudo da página
            WorkflowMapDraftFragment.recentOptionList = recentOptionList;
            WorkflowMapDraftFragment.onRecentListClicked = onRecentListClicked;
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_workflow, WorkflowMapDraftFragment.class, null)
                    .commitAllowingStateLoss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
