/*
 * Shows the items of one stored workflow edition as read-only dynamic forms in a ViewPager, one
 * page per item. A "position of total" label and left/right arrow buttons go with it. onCreate
 * loads the WorkflowEdicao by the CD_WORKFLOW_EDICAO extra, then sets up the toolbar, the pager
 * adapter and the arrow listeners. The adapter and the arrows share actualPosition: showPosition
 * writes it and refreshes the label and arrows, and the arrow handlers read it to pick the
 * neighbouring page. workflowEdicao must be set before the adapter is attached, because getItem
 * and getCount read it.
 */
package br.evvotec.gisagri;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.fragments.DynamicFormFragment;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;

public class WorkflowDetailsActivity extends AppCompatActivity {
    private WorkflowDetailPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private WorkflowEdicao workflowEdicao;
    private ImageButton navLeft;
    private ImageButton navRight;
    private TextView displayPosition;
    /**
     * Index of the page the adapter last reported; adjustArrows hides each arrow at its own end of
     * the list.
     */
    private int actualPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_worflow_details);

        navLeft = (ImageButton)findViewById(R.id.image_button_nav_left_workflow_details);
        navRight = (ImageButton)findViewById(R.id.image_button_nav_right_workflow_details);
        displayPosition = (TextView)findViewById(R.id.text_title_workflow_details);

        long cdWorkflowEdicao;
        // Both branches read the launching intent. The second falls back to 0 when the extra is
        // absent.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            cdWorkflowEdicao = extras.getLong("CD_WORKFLOW_EDICAO");
        }
        else
            cdWorkflowEdicao = getIntent().getLongExtra("CD_WORKFLOW_EDICAO", 0);

        // Loaded before the toolbar is set up, because the title comes from this record's
        // description.
        setWorkflowEdicao(Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(cdWorkflowEdicao));

        // Configurando toolbar na activity inicial de colaboração
        toolbar = (Toolbar) findViewById(R.id.toolbar_workflow_detail);
        toolbar.setTitle(workflowEdicao.getDcrWorkflowEdicao());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pagerAdapter = new WorkflowDetailPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.viewpager_workflow_details);
        viewPager.setAdapter(pagerAdapter);

        navLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The arrow builds a new fragment for the neighbouring index through getItem,
                // which also moves actualPosition and the label to that index. It then places the
                // fragment in the pager's container with a fragment transaction, outside the
                // pager's own paging.
                ft.replace(R.id.viewpager_workflow_details, pagerAdapter.getItem(actualPosition - 1));
                ft.commit();
            }
        });
        navRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.viewpager_workflow_details, pagerAdapter.getItem(actualPosition + 1));
                ft.commit();
            }
        });

        // On first layout actualPosition is 0, so the left arrow is hidden. The right one is
        // hidden too when there is a single item (0 == 1 - 1).
        adjustArrows();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Método que seta o objeto da classe WorkflowEdicao para receber os dados escolhidos na Activity anterior
     */
    public void setWorkflowEdicao(WorkflowEdicao workflowEdicao){
        this.workflowEdicao = workflowEdicao;
    }

    private class WorkflowDetailPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Starts at -1 so that the first setPrimaryItem call, for position 0, always counts as a
         * change and refreshes the label.
         */
        private int primaryPosition = -1;

        public WorkflowDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            DynamicFormFragment fragment = new DynamicFormFragment();
            fragment.setModoExibicao(true);
            fragment.setProcessDefinitionKey(WorkflowDetailsActivity.this.workflowEdicao.getProcessId());
            // position indexes getWorkflowItemEdicaoList directly; that item's code selects which
            // form the fragment shows in display mode.
            fragment.setCdWorkflowItemEdicao(WorkflowDetailsActivity.this.workflowEdicao.getWorkflowItemEdicaoList().get(position).getCdWorkflowItemEdicao());

            // getItem also sets actualPosition, the "n de total" label and the arrows, which the
            // arrow buttons rely on. setPrimaryItem sets them again for the page the pager shows.
            showPosition(position);

            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Only a change of the page shown by the pager updates the label and arrows here.
            if (position != primaryPosition) {
                primaryPosition = position;
                showPosition(position);
            }
        }

        private void showPosition(int position) {
            WorkflowDetailsActivity.this.actualPosition = position;
            // Example: position 2 with 5 items shows "3", then the R.string.de text, then "5".
            WorkflowDetailsActivity.this.displayPosition.setText(
                    (position + 1) + " " +
                            getResources().getString(R.string.de) + " " +
                            getCount());

            adjustArrows();
        }

        @Override
        public int getCount() {
            int count = 0;

            // Zero when the edition or its item list is null, so the pager then has no pages.
            if (WorkflowDetailsActivity.this.workflowEdicao != null &&
                    WorkflowDetailsActivity.this.workflowEdicao.getWorkflowItemEdicaoList() != null)
                count = WorkflowDetailsActivity.this.workflowEdicao.getWorkflowItemEdicaoList().size();

            return count;
        }
    }

    private void adjustArrows(){
        if (actualPosition == 0){
            navLeft.setVisibility(View.INVISIBLE);
            navLeft.setClickable(false);
        }
        else{
            navLeft.setVisibility(View.VISIBLE);
            navLeft.setClickable(true);
        }

        // The last index is getCount() - 1; with 4 items, the right arrow hides at position 3.
        if (actualPosition == (pagerAdapter.getCount() - 1)){
            navRight.setVisibility(View.INVISIBLE);
            navRight.setClickable(false);
        }
        else{
            navRight.setVisibility(View.VISIBLE);
            navRight.setClickable(true);
        }
    }
}
