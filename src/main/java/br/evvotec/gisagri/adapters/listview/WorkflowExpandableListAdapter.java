/*
 * Presents workflow editions as an expandable list of checkboxes grouped under header strings, and
 * tracks which editions are ticked. The ticked state lives in checkList, which is keyed by edition
 * code and shared with the caller. Each header and child keeps one cached view for the adapter's
 * lifetime. A header click pushes its state to its group's children, and a child click recomputes
 * the header. saveState copies the map and every cached checkbox into a saved map and twin views,
 * and cancelState copies them back; setContext must run before any view is bound.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class WorkflowExpandableListAdapter extends BaseExpandableListAdapter{

    private static final String TAG = "WorkflowExpandableListAdapter";
    private Context context;
    private List<String> listHeader;
    private HashMap<String, List<WorkflowEdicao>> listChild;
    /**
     * The caller's map is stored without copying, so every state written here is visible to the
     * caller; an edition code with no entry leaves its checkbox in whatever state it already has.
     */
    private HashMap<Long, Boolean> checkList;
    /**
     * Snapshot of the states at construction, exposed by getCheckListOld and not written again by
     * this class.
     */
    private HashMap<Long, Boolean> checkListOld;
    /**
     * Copy that cancelState restores; until the first saveState it holds the states given to the
     * constructor.
     */
    private HashMap<Long, Boolean> checkListSaved;

    /**
     * Indexed by group position; each slot keeps that group's header checkbox, which
     * ON_CLICK_CHILD sets and ON_CLICK_PARENT reads.
     */
    private CheckBox[] listCheckboxHeader;
    private ImageView[] listImageSelector;
    /**
     * Set once a group's last child has been bound; until then a header click does not touch the
     * child views.
     */
    private boolean[] isCreated;

    private Drawable expand;
    private Drawable collapse;

    /**
     * Live views and their twins are appended in pairs, so index i of headerViews and
     * headerViewsSaved, and of views and viewsSaved, refers to the same position.
     */
    private List<HeaderView> headerViews;
    private List<HeaderView> headerViewsSaved;
    private List<ChildView> views;
    private List<ChildView> viewsSaved;

    /**
     * Event codes passed to changeAllCheckboxes to choose what it updates.
     */
    private final int ON_CLICK_PARENT = 0;
    private final int ON_SHOW = 1;
    private final int ON_CLICK_CHILD = 2;



    /**
     * The three arrays are sized by the header count here, so the header list must not gain
     * entries after construction or the per-group indexing runs past their ends.
     */
    public WorkflowExpandableListAdapter(List<String> listHeader, HashMap<String, List<WorkflowEdicao>> listChild, HashMap<Long, Boolean> checkList) {
        this.listHeader = listHeader;
        this.listChild = listChild;
        this.checkList = checkList;

        this.checkListOld = new HashMap<>();
        this.checkListSaved = new HashMap<>(checkList);

        for(Long key : checkList.keySet()) {
            checkListOld.put(key, checkList.get(key));
        }

        this.listCheckboxHeader = new CheckBox[listHeader.size()];
        this.listImageSelector = new ImageView[listHeader.size()];
        this.headerViews = new LinkedList<>();
        this.headerViewsSaved = new LinkedList<>();
        this.views = new LinkedList<>();
        this.viewsSaved = new LinkedList<>();
        this.isCreated = new boolean[listHeader.size()];
    }

    public HashMap<Long, Boolean> getCheckList() {
        return checkList;
    }

    public HashMap<Long, Boolean> getCheckListOld() {
        return checkListOld;
    }

    @Override
    public int getGroupCount() {
        return listHeader.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Every header must be a key in listChild; a missing key makes get return null and this
        // call throw.
        return listChild.get(listHeader.get(i)).size();
    }

    @Override
    public Object getGroup(int i) {
        return listHeader.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return listChild.get(listHeader.get(i)).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are just positions, which is why hasStableIds reports false.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);
        // The recycled convertView passed in is ignored; each group keeps the one view inflated on
        // its first bind, found by position, so its checkbox and listener persist between binds.
        convertView = getGroupView(groupPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.workflow_list_group, null);
            headerViews.add(new HeaderView(groupPosition, convertView));

            // A twin layout that is never shown; its checkbox stores the header's state for
            // saveState and cancelState.
            View convertViewSaved = layoutInflater.inflate(R.layout.workflow_list_group, null);
            headerViewsSaved.add(new HeaderView(groupPosition, convertViewSaved));
        }

        final ExpandableListView listView = (ExpandableListView) parent;
        TextView lblListHeader = convertView.findViewById(R.id.text_workflow_list_header);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        final CheckBox checkBox = convertView.findViewById(R.id.checkbox_workflow_group);
        // Starts checked and unchecks on the first child whose entry is false; children with no
        // entry do not count. Example: codes 10 true and 11 absent give checked, and adding 12
        // false gives unchecked.
        checkBox.setChecked(true);
        for (WorkflowEdicao w : listChild.get(listHeader.get(groupPosition))) {
            if (checkList.containsKey(w.getCdWorkflowEdicao())) {
                if (!checkList.get(w.getCdWorkflowEdicao())) {
                    checkBox.setChecked(false);
                    break;
                }
            }
        }

        // Because the view is cached, the checkbox stored on the first bind is the same one found
        // on later binds.
        if (listCheckboxHeader[groupPosition] == null) {
            listCheckboxHeader[groupPosition] = checkBox;
        }

        final int color = ContextCompat.getColor(context, R.color.asbestos);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When onClick runs the checkbox has already toggled, so isChecked is the new
                // state, written for every edition in the group.
                for (WorkflowEdicao w : listChild.get(listHeader.get(groupPosition))) {
                    checkList.put(w.getCdWorkflowEdicao(), checkBox.isChecked());
                }
                // Expanding makes the group's children bind, and a child binding for the first
                // time reads its new state from checkList.
                listView.expandGroup(groupPosition);
                changeAllCheckboxes(groupPosition, ON_CLICK_PARENT);
            }
        });

        listImageSelector[groupPosition] = convertView
                .findViewById(R.id.image_workflow_group_selector);

        // The same two drawable instances serve every group, so the tint is applied to the shared
        // objects on each bind.
        DrawableCompat.setTint(expand, color);
        DrawableCompat.setTint(collapse, color);

        // An expanded group shows the collapse icon and a collapsed one the expand icon.
        if (isExpanded) {
            listImageSelector[groupPosition].setImageDrawable(collapse);
        } else {
            listImageSelector[groupPosition].setImageDrawable(expand);
        }

        Log.d("WorkflowExpandableListA", headerTitle + ": " + listCheckboxHeader[groupPosition].isChecked());
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean b, View view, ViewGroup viewGroup) {
        final WorkflowEdicao child = (WorkflowEdicao) getChild(groupPosition, childPosition);
        String childTitle = child.getDcrWorkflowEdicao();
        long cdWorkflowEdicao = ((WorkflowEdicao) getChild(groupPosition, childPosition)).getCdWorkflowEdicao();


        // As with headers, the recycled view is ignored; each group and child position keeps the
        // view inflated on its first bind.
        view = getChildView(groupPosition, childPosition);
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.workflow_list_item, null);
            views.add(new ChildView(groupPosition, childPosition, cdWorkflowEdicao, view));

            View viewSaved = layoutInflater.inflate(R.layout.workflow_list_item, null);
            viewsSaved.add(new ChildView(groupPosition, childPosition, cdWorkflowEdicao, viewSaved));
        }

        TextView txtListChild = view.findViewById(R.id.text_workflow_list_item);
        txtListChild.setText(childTitle);

        CheckBox checkBox = view.findViewById(R.id.checkbox_workflow_item);
        // The edition code on the tag lets the click listener and ON_CLICK_PARENT key checkList
        // from the checkbox alone.
        checkBox.setTag(child.getCdWorkflowEdicao());


        if (checkList.containsKey(child.getCdWorkflowEdicao())) {
            checkBox.setChecked(checkList.get(child.getCdWorkflowEdicao()));
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header is recomputed from the cached child checkboxes, which already show
                // the toggled state; checkList is written afterwards, and that computation does
                // not read it.
                changeAllCheckboxes(groupPosition, ON_CLICK_CHILD);
                checkList.put((Long) view.getTag(), ((CheckBox) view).isChecked());
            }
        });

        // b is the isLastChild flag; binding the last child marks the group created, so later
        // header clicks reach the cached child views.
        if (b) {
            changeAllCheckboxes(groupPosition, ON_SHOW);
            isCreated[groupPosition] = true;
        }

        return view;
    }

    /**
     * Dispatches on the event code; a code without a case leaves everything unchanged.
     */
    private void changeAllCheckboxes(int groupPosition, int whereItIs) {
        switch (whereItIs) {
            case ON_CLICK_PARENT:
                // Runs only after the group's last child has been bound; before that, the children
                // take the header's state from checkList when they bind.
                if (isCreated[groupPosition]) {
                    for(View view : getChildViews(groupPosition)) {
                        CheckBox checkBox = view.findViewById(R.id.checkbox_workflow_item);
                        checkBox.setChecked(listCheckboxHeader[groupPosition].isChecked());
                        // Changing the box from code does not go through the child's onClick, so
                        // checkList is written here directly.
                        checkList.put((Long) checkBox.getTag(), checkBox.isChecked());
                    }
                }
                break;
            case ON_CLICK_CHILD:
                // The header shows whether every bound child is ticked; the group's header must
                // already have been bound so that its slot is filled.
                if (isAllChecked(groupPosition)) {
                    listCheckboxHeader[groupPosition].setChecked(true);
                } else {
                    listCheckboxHeader[groupPosition].setChecked(false);
                }
                break;
        }
    }

    /**
     * Reads only cached child views, so the group needs at least one bound child, and unbound
     * children are not considered. Example: boxes true, true, false return false at i = 2; a
     * single ticked box returns true at the size check.
     */
    private boolean isAllChecked(int groupPosition) {
        boolean allChecked = ((CheckBox) getChildViews(groupPosition).get(0).findViewById(R.id.checkbox_workflow_item)).isChecked();

        int size = getChildViews(groupPosition).size();

        if (allChecked) {
            if (size == 1) return true;
        } else {
            return false;
        }

        for (int i = 1; i < size; i++) {
            if (!((CheckBox) getChildViews(groupPosition).get(i).findViewById(R.id.checkbox_workflow_item)).isChecked()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Linear search by position; null means the group has not been bound yet, and the caller then
     * inflates its view.
     */
    private View getGroupView(int groupPosition) {
        for (HeaderView hView : headerViews) {
            if (hView.getGroupPosition() == groupPosition) {
                return hView.getConvertView();
            }
        }
        return null;
    }

    private View getChildView(int groupPosition, int childPosition) {
        for (ChildView hView : views) {
            if (hView.getGroupPosition() == groupPosition && hView.getChildPosition() == childPosition) {
                return hView.getConvertView();
            }
        }
        return null;
    }

    /**
     * Returns the group's child views in bind order, which need not match child order.
     */
    private List<View> getChildViews(int groupPosition) {
        List<View> view = new LinkedList<>();
        for (ChildView hView : views) {
            if (hView.getGroupPosition() == groupPosition) {
                view.add(hView.getConvertView());
            }
        }
        return view;
    }


    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    /**
     * Must run before the first getGroupView, which uses the context and tints these drawables.
     */
    public void setContext(Context context) {
        this.context = context;
        expand = ContextCompat.getDrawable(context, R.drawable.ic_action_expand);
        collapse = ContextCompat.getDrawable(context, R.drawable.ic_action_expand_less);

    }

    /**
     * Only child views that have been bound are examined, so a checkList entry for a child never
     * shown does not count. Each ticked code is looked up in the database, and codes with no
     * record are skipped.
     */
    public List<WorkflowEdicao> getSelected() {
        List<WorkflowEdicao> all = new LinkedList<>();
        for (ChildView v : views) {

            if (((CheckBox) v.getConvertView().findViewById(R.id.checkbox_workflow_item)).isChecked()) {
                WorkflowEdicao w = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(v.getCdWorkflowEdicao());
                if (w != null) all.add(w);

            }
        }
        // An empty result is returned as null, not as an empty list.
        return all.size() == 0 ? null : all;
    }

    public void saveState() {
        // A copy, so that later writes to checkList do not change the saved state.
        checkListSaved = new HashMap<>(checkList);
        // Pairs views by index, relying on the live and twin lists having been filled together.
        for (int i = 0; i < headerViews.size(); i++) {
            ((CheckBox) headerViewsSaved.get(i).getConvertView().findViewById(R.id.checkbox_workflow_group)).setChecked(((CheckBox) headerViews.get(i).getConvertView().findViewById(R.id.checkbox_workflow_group)).isChecked());
        }
        for (int i = 0; i < views.size(); i++) {
            ((CheckBox) viewsSaved.get(i).getConvertView().findViewById(R.id.checkbox_workflow_item)).setChecked(((CheckBox) views.get(i).getConvertView().findViewById(R.id.checkbox_workflow_item)).isChecked());
        }
    }

    /**
     * Restores the live checkboxes from the twins. setChecked does not fire the click listeners,
     * so checkList is restored from the copy taken by saveState.
     */
    public void cancelState() {
        checkList.clear();
        checkList.putAll(checkListSaved);
        // Before any saveState, the twins hold only the state they were inflated with.
        for (int i = 0; i < headerViewsSaved.size(); i++) {
            ((CheckBox) headerViews.get(i).getConvertView().findViewById(R.id.checkbox_workflow_group)).setChecked(((CheckBox) headerViewsSaved.get(i).getConvertView().findViewById(R.id.checkbox_workflow_group)).isChecked());
        }
        for (int i = 0; i < viewsSaved.size(); i++) {
            ((CheckBox) views.get(i).getConvertView().findViewById(R.id.checkbox_workflow_item)).setChecked(((CheckBox) viewsSaved.get(i).getConvertView().findViewById(R.id.checkbox_workflow_item)).isChecked());
        }
    }

    /**
     * Pairs a group position with its cached header view for lookup by position.
     */
    private class HeaderView {
        private int groupPosition;
        private View convertView;

        public HeaderView(int groupPosition, View convertView) {
            this.groupPosition = groupPosition;
            this.convertView = convertView;
        }

        public int getGroupPosition() {
            return groupPosition;
        }

        public void setGroupPosition(int groupPosition) {
            this.groupPosition = groupPosition;
        }

        public View getConvertView() {
            return convertView;
        }

        public void setConvertView(View convertView) {
            this.convertView = convertView;
        }
    }

    /**
     * Pairs a child position with its cached view and the edition code that getSelected looks up.
     */
    private class ChildView {
        private int groupPosition;
        private int childPosition;
        private long cdWorkflowEdicao;
        private View convertView;

        public ChildView(int groupPosition, int childPosition, long cdWorkflowEdicao, View convertView) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
            this.cdWorkflowEdicao = cdWorkflowEdicao;
            this.convertView = convertView;
        }

        public int getGroupPosition() {
            return groupPosition;
        }

        public void setGroupPosition(int groupPosition) {
            this.groupPosition = groupPosition;
        }

        public int getChildPosition() {
            return childPosition;
        }

        public void setChildPosition(int childPosition) {
            this.childPosition = childPosition;
        }

        public long getCdWorkflowEdicao() {
            return cdWorkflowEdicao;
        }

        public void setCdWorkflowEdicao(long cdWorkflowEdicao) {
            this.cdWorkflowEdicao = cdWorkflowEdicao;
        }

        public View getConvertView() {
            return convertView;
        }

        public void setConvertView(View convertView) {
            this.convertView = convertView;
        }
    }

}
