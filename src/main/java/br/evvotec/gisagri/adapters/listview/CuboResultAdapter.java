package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.ColunaCubo;

import java.io.Serializable;
import java.util.List;

/**
 * Cubo Result adapter, handle the cubo table result details bound to the list view
 *
 */

public class CuboResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View type for the placeholder row. With null or empty data getItemCount reports one row, and
     * this placeholder is that row.
     */
    private static final int EMPTY_VIEW = 10;
    ColunaCubo[] colunas;
    ColunaCubo colunaPrincipal;
    List<CuboItem> dados;
    Context context;
    private final OnItemClickListener mOnClickListener;
    private final ItemTouchHelper mItemTouchHelper;

    // this member holds the position of the table the user has click on previously, so when the
    // activity has re-draw again on updating list, this position is process later on to scroll again
    // the list into the previously position
    Integer actualTablePosition;

    /**
     * The adapter keeps references to colunas and cuboData, not copies. Each item's values array
     * is indexed by the same positions as colunas.
     */
    public CuboResultAdapter(ColunaCubo[] colunas, List<CuboItem> cuboData,
                             OnItemClickListener listener, ItemTouchHelper mItemTouchHelper){
        this.colunas = colunas;
        this.dados = cuboData;
        // the first column is the main column until refreshView changes it
        if(colunas != null && colunas.length > 0){
            this.colunaPrincipal = colunas[0];
        }
        this.mItemTouchHelper = mItemTouchHelper;
        this.mOnClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The placeholder bypasses the normal row layout. It is never filled with data, because
        // onBindViewHolder only binds CuboResultViewHolder.
        if(viewType == EMPTY_VIEW) {
            return new CuboResultEmptyViewHolder(parent);
        }

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context is captured here for the layout managers and detail adapters created during
        // binding. It stays null until the first data row has been created.
        context = parent.getContext();
        View linha = inflater.inflate(R.layout.ly_row_list_cubo_result, parent, false);
        return new CuboResultViewHolder(linha);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof CuboResultViewHolder) {

            //Posicionando o item do cursor na linha a ser atualizada
            final CuboItem item = dados.get(position);
            CuboResultViewHolder cuboHolder = (CuboResultViewHolder) holder;
            cuboHolder.item = item;
            // The row title is the item's value at the main column's index, so every values array
            // needs at least as many entries as colunas.
            cuboHolder.cuboItemText.setText(item.getValues()[getColumnPosition()]);
            // When there is exactly one data row, its details are listed vertically and forced
            // open. The empty placeholder also counts as one row, but it never reaches this
            // branch.
            boolean isSubList = (this.getItemCount() == 1);
            if(isSubList){
                // A new layout manager is set on every bind, because a recycled holder may have
                // been bound in the other orientation before.
                cuboHolder.detailList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                item.setExpanded(true);
            }else{
                cuboHolder.detailList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            }

            // if the current item is expanded, make sure to expand view scroll to the last position
            if(actualTablePosition != null && item.isExpanded()){
                cuboHolder.detailList.getLayoutManager().scrollToPosition(actualTablePosition);
            }

            if (mOnClickListener != null) {
                cuboHolder.itemView.setOnClickListener(v -> mOnClickListener.onItemClick(item));
            }

            // Tapping a detail cell records its index and redraws the whole list, so the scroll
            // above is applied again on rebind.
            OnItemDetailClickListener mOnItemDetailClickListener = new OnItemDetailClickListener() {
                @Override
                public void onItemClick(int position) {
                    actualTablePosition = position;
                    notifyDataSetChanged();
                }
            };

            // Dragging starts on touch down of the reorder icon rather than on a long press.
            // Returning false lets the event reach other handlers.
            cuboHolder.reorderIcon.setOnTouchListener((v, e) -> {
                if (MotionEventCompat.getActionMasked(e) ==
                        MotionEvent.ACTION_DOWN) {
                    mItemTouchHelper.startDrag(holder);
                }
                return false;
            });

            // This must match the layout manager chosen above, since the detail adapter uses it to
            // pick the vertical or horizontal cell layout.
            DETAIL_LIST_ORIENTATION orientation = isSubList ? CuboResultAdapter.DETAIL_LIST_ORIENTATION.VERTICAL : CuboResultAdapter.DETAIL_LIST_ORIENTATION.HORIZONTAL;
            CuboResultDetailAdapter detailAdapter = new CuboResultDetailAdapter(colunas, item.getValues(), mOnItemDetailClickListener, orientation);
            cuboHolder.detailList.setAdapter(detailAdapter);
            // Visibility is reset from the item's flag on every bind, since a recycled holder
            // keeps the open state of its previous item.
            expandItem(cuboHolder, item.isExpanded());
            // The state is stored on the item as well as on the holder, so it survives recycling
            // and redraws.
            cuboHolder.btnExpandToggle.setOnClickListener(view ->{
                        expandItem(cuboHolder, !cuboHolder.open);
                        // set expanded
                        item.setExpanded(cuboHolder.open);
                    }
            );
        }
    }

    /**
     * Expand cubo result item, showing the list of details of the table
     *
     * @param holder The result view holder
     * @param open true to open and false to close up the details
     */
    private void expandItem(CuboResultViewHolder holder, boolean open) {
        // turn over expand button
        if (open) {
            holder.btnExpandToggle.setImageResource(R.drawable.ic_action_expand_less);
            holder.detailList.setVisibility(View.VISIBLE);
        } else {
            holder.btnExpandToggle.setImageResource(R.drawable.ic_action_expand);
            holder.detailList.setVisibility(View.GONE);
        }
        holder.open = open;
    }

    /**
     * @return the position of the main column the one which there are displayed at the top of the cubo table with
     * all details visible inside the element expand.
     */
    private int getColumnPosition(){
        // Columns are compared by reference. If colunaPrincipal is null or not one of the colunas
        // instances, index 0 is returned.
        int posicao = 0;
        if(colunaPrincipal != null) {
            for (int i = 0; i < colunas.length; i++) {
                if (colunas[i] == colunaPrincipal) {
                    posicao = i;
                    break;
                }
            }
        }
        return posicao;
    }

    /**
     * Update data on cubo main value table when the user change of column or re-order them
     *
     * @param colPrincipal The main column
     * @param valores List of data to be drawn on the list
     */
    public void refreshView(ColunaCubo colPrincipal, List<CuboItem> valores) {

        // A null main column keeps the current one, so callers can refresh only the data.
        if(colPrincipal != null) {
            this.colunaPrincipal = colPrincipal;
        }
        // The list is replaced by reference and every row is redrawn. The expanded state comes
        // from each CuboItem, not from the adapter.
        this.dados = valores;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // Null or empty data reports one row, so the EMPTY_VIEW placeholder has a slot. Use
        // getDataCollection for the real size.
        if(dados != null && dados.size() > 0)
            return dados.size();
        else
            return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(dados != null && dados.size() != 0)
            return super.getItemViewType(position);
        else
            return EMPTY_VIEW;
    }

    public List<CuboItem> getDataCollection() {
        return  dados;
    }

    /**
     * Unlike refreshView, this does not notify the RecyclerView, so the caller must request the
     * redraw.
     */
    public void setDataCollection(List<CuboItem> dados) {
        this.dados = dados;
    }


    /**
     * Display when the cubo table has no data available to be drawn.
     */
    class CuboResultEmptyViewHolder extends RecyclerView.ViewHolder {

        public CuboResultEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_cubo_empty, parent, false));
        }
    }

    /**
     * The cubo result list row view holder
     */
    private static class CuboResultViewHolder extends RecyclerView.ViewHolder {

        public TextView cuboItemText;
        public ImageButton btnExpandToggle;
        public RecyclerView detailList;
        public ImageView reorderIcon;
        public boolean open;
        public CuboItem item;

        public CuboResultViewHolder(View view) {
            super(view);
            cuboItemText = (TextView) view.findViewById(R.id.cubo_item_text);
            btnExpandToggle = (ImageButton) view.findViewById(R.id.cubo_item_btn_expand);
            reorderIcon = (ImageView) view.findViewById(R.id.cubo_item_btn_reorder);
            detailList = (RecyclerView) view.findViewById(R.id.cubo_item_list_detail);
        }

    }

    /**
     * Result of the cubo aggregate data showed bound to a list view adapter
     */
    public static class CuboItem implements Serializable{

        private String[] values;
        private boolean expanded;

        public CuboItem(String[] values){
            this.values = values;
        }

        public String[] getValues() {
            return values;
        }

        public void setValues(String[] values) {
            this.values = values;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    /**
     * Non-static because it reads the outer adapter's context, which is set only after the outer
     * onCreateViewHolder has run.
     */
    public class CuboResultDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private ColunaCubo[] colunaCubos;
        private String[] values;
        private final OnItemDetailClickListener listener;
        private DETAIL_LIST_ORIENTATION orientation;

        public CuboResultDetailAdapter(ColunaCubo[] colunaCubos, String[] values, OnItemDetailClickListener listener, DETAIL_LIST_ORIENTATION orientation){
            this.colunaCubos = colunaCubos;
            this.values = values;
            this.listener = listener;
            this.orientation = orientation;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if(DETAIL_LIST_ORIENTATION.VERTICAL.equals(this.orientation)){
                view = inflater.inflate(R.layout.adapter_item_cubo_result_detail_vertical, parent, false);
            }else{
                view = inflater.inflate(R.layout.adapter_item_cubo_result_detail, parent, false);
            }

            return new CuboResultDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Cells are indexed by column position, so values must be at least as long as
            // colunaCubos.
            ColunaCubo col = colunaCubos[position];
            String cuboValue = values[position];
            CuboResultDetailViewHolder cuboHolder = (CuboResultDetailViewHolder) holder;
            cuboHolder.cuboItemDetailField.setText(col.getDcrCol());
            cuboHolder.cuboItemDetailValue.setText(cuboValue);
            if (listener != null) {
                // The captured position is the column index. A new detail adapter is built on
                // every outer bind, so the index follows the current column order.
                holder.itemView.setOnClickListener(v -> listener.onItemClick(position));
            }
        }

        @Override
        public int getItemCount() {
            // One cell per column, whatever the length of the values array.
            return colunaCubos != null ? colunaCubos.length : 0;
        }

    }

    /**
     * The cubo result details list view holder
     */
    private static class CuboResultDetailViewHolder extends RecyclerView.ViewHolder {

        public TextView cuboItemDetailField;
        public TextView cuboItemDetailValue;

        public CuboResultDetailViewHolder(View view) {
            super(view);
            cuboItemDetailField = (TextView) view.findViewById(R.id.cubo_result_detail_field);
            cuboItemDetailValue = (TextView) view.findViewById(R.id.cubo_result_detail_value);
        }

    }

    /**
     * Simple interface implemented to fire click event feedback to the list view  when user hit them
     */
    public interface OnItemClickListener {
        void onItemClick(CuboItem item);
    }

    public interface OnItemDetailClickListener {
        void onItemClick(int position);
    }

    /**
     * Enum to will help to identify what's the orientation should the result list should be
     */
    public enum DETAIL_LIST_ORIENTATION {
        HORIZONTAL, VERTICAL;
    }
}
