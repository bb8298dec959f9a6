/*
 * Renders each workflow map task as a card whose body is a TableLayout built at bind time.
 * onBindViewHolder takes the item's table model and edition, wires the row click to the shared
 * listener, then setCardItem adds a fixed workflow ID row and one TableRow per model line. Each
 * column adds a label TextView, a content TextView, both or neither, and customizeColumn styles
 * each one from the item's size, typeface, alignment, color, line limit and span.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.WorkflowMapTask.WorkFlowMapTaskTable;
import br.evvotec.gisagri.models.WorkflowMapTask.WorkflowMapTaskColuna;
import br.evvotec.gisagri.models.WorkflowMapTask.WorkflowMapTaskColunaItem;
import br.evvotec.gisagri.models.WorkflowMapTask.WorkflowMapTaskColunas;
import br.evvotec.gisagri.models.WorkflowMapTask.WorkflowMapTaskItem;

import java.util.ArrayList;
import java.util.List;

public class WorkflowMapTaskRecyclerViewAdapter extends RecyclerView.Adapter<WorkflowMapTaskRecyclerViewAdapter.ViewHolder> {

    private final List<WorkflowMapTaskItem> mValues;
    /**
     * Static, so every instance shares it: each constructor call replaces it, and click handlers
     * that are already bound read it when the click happens.
     */
    public static TaskOnItemClickListener onClick;

    public interface TaskOnItemClickListener {
        void onItemClick(WorkFlowMapTaskTable workFlowMapTaskTable, WorkflowEdicao workflowEdicao);
    }

    public WorkflowMapTaskRecyclerViewAdapter(List<WorkflowMapTaskItem> mValues, TaskOnItemClickListener onClick) {
        this.mValues = mValues;
        WorkflowMapTaskRecyclerViewAdapter.onClick = onClick;
    }

    @Override
    public WorkflowMapTaskRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                            int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_workflow_map_task_item, parent, false);

        return new ViewHolder(view);

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }


    @Override
    public void onBindViewHolder(final WorkflowMapTaskRecyclerViewAdapter.ViewHolder holder, final int position) {

        try {
            // Each bind appends rows to the holder's table without removing earlier ones, so
            // holders are kept out of recycling; reusing one would stack a second task's rows
            // under the first.
            holder.setIsRecyclable(false);

            final WorkflowEdicao workflowEdicao = mValues.get(position).getWorkflowEdicao();

            final WorkFlowMapTaskTable workFlowMapTaskTable = mValues.get(position).getWorkFlowMapTaskTable();

            holder.itemView.setOnClickListener(view -> onClick.onItemClick(workFlowMapTaskTable, workflowEdicao));

            setCardItem(holder, workFlowMapTaskTable);

        } catch (Exception e) {
            // A failure while building rows is only printed, and the card keeps any rows already
            // added.
            e.printStackTrace();
        }
    }

    private void setCardItem(ViewHolder holder, WorkFlowMapTaskTable workFlowMapTaskTable) {

        final Context context = holder.table.getContext();

        final TableLayout tableLayout = holder.table;

        tableLayout.addView(getStaticRowWorkflowID(context, workFlowMapTaskTable));

        // One TableRow per model line; its TextViews are collected first and then added in column
        // order.
        for (WorkflowMapTaskColunas workflowMapTaskColunas : workFlowMapTaskTable.linhas) {

            int colunas = workflowMapTaskColunas.colunas.size();

            ArrayList<TextView> rowItens = new ArrayList<>();

            int i = 0;

            for (WorkflowMapTaskColuna workflowMapTaskColuna : workflowMapTaskColunas.colunas) {

                // An even column count lets a column that has only a label or only content span
                // two table columns. With 2 columns a label-only column gets span 2; with 3
                // columns nothing is widened this way.
                boolean columnMultiplier = colunas % 2 == 0;

                boolean addLabel = false;
                // A part is shown only when its text is non-null and non-empty, so a column with
                // neither part adds no view to the row.
                if (workflowMapTaskColuna.label.texto != null && !workflowMapTaskColuna.label.texto.isEmpty())
                    addLabel = true;

                boolean addConteudo = false;
                if (workflowMapTaskColuna.conteudo.texto != null && !workflowMapTaskColuna.conteudo.texto.isEmpty())
                    addConteudo = true;

                // Column 0 keeps its natural width; each later index is marked stretchable so it
                // can take spare row width.
                if (i != 0 && i != colunas)
                    tableLayout.setColumnStretchable(i, true);

                if (addLabel)
                    rowItens.add(customizeColumn(context, workflowMapTaskColuna.label, !addConteudo && columnMultiplier));

                if (addConteudo)
                    rowItens.add(customizeColumn(context, workflowMapTaskColuna.conteudo, !addLabel && columnMultiplier));

                i++;
            }

            final TableRow tableRow = new TableRow(context);

            for (TextView textView : rowItens)
                tableRow.addView(textView);

            tableLayout.addView(tableRow);
        }
    }

    private TextView customizeColumn(Context context, WorkflowMapTaskColunaItem item, boolean hasConteudo) {

        TextView textView = new TextView(context);

        try {
            TableRow.LayoutParams columnLabel = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);

            // The model size is offset by 12 and passed to setTextSize, which reads it as scaled
            // pixels: tamanhoPixel 2 gives 14sp, and 0 gives 12sp.
            int textSize = item.tamanhoPixel + 12;

            textView.setText(item.texto);
            textView.setPadding(3, 5, 3, 5);
            textView.setTypeface(null, ColumnTypeFace.getTypeFace(item.formatacao));
            textView.setGravity(ColumnAligment.getGravity(item.alinhamento));
            textView.setTextSize(textSize);
            // Color.parseColor throws on a string it can't parse; the catch below then returns the
            // TextView with only the settings applied so far.
            if (item.corHex.texto != null)
                textView.setTextColor(Color.parseColor(item.corHex.texto));

            // A zero or negative qtdQuebrar gives one line.
            if (item.qtdQuebrar > 0) textView.setMaxLines(item.qtdQuebrar);
            else textView.setMaxLines(1);

            if (hasConteudo) columnLabel.span = 2;
            // An explicit colspan above 1 wins over the doubled span. If widening is requested and
            // colspan is 3, the span is 3; with colspan 1 it stays 2.
            if (item.colspan > 1) columnLabel.span = item.colspan;

            textView.setLayoutParams(columnLabel);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return textView;
    }

    private TableRow getStaticRowWorkflowID(Context context, WorkFlowMapTaskTable workFlowMapTaskTable) {

        // Header row added before any model line, with a bold fixed label and the task's
        // identification, both at 12sp.
        final TableRow workflowIdentification = new TableRow(context);

        final TextView id = new TextView(context);
        id.setText("Workflow ID: ");
        id.setTypeface(null, Typeface.BOLD);
        id.setTextSize(12);

        final TextView identification = new TextView(context);
        identification.setText(workFlowMapTaskTable.workFlowIdentification);
        identification.setTextSize(12);

        workflowIdentification.addView(id);
        workflowIdentification.addView(identification);

        return workflowIdentification;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TableLayout table;

        public ViewHolder(View view) {
            super(view);

            // The TableLayout that setCardItem fills on each bind.
            table = view.findViewById(R.id.workflow_map_task_item);

        }
    }

    public static class ViewHolderEmpty extends ViewHolder {
        public ViewHolderEmpty(View view) {
            super(view);
        }
    }
}
