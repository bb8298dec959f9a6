/*
 * Turns the column and value arrays of one cube row into description and value pairs and lists
 * them in a vertical RecyclerView, with the row title shown in the action bar.
 */
package br.evvotec.gisagri;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.adapters.listview.CuboItemDetailAdapter;
import br.evvotec.gisagri.models.ColunaCubo;
import br.evvotec.gisagri.models.IdentifyAttributeValue;

import java.util.LinkedList;
import java.util.List;

/**
 * Shows every column of one cube row, opened from InsightCuboDetailActivity with "PARAM_TITLE",
 * the columns under "PARAM_COLUMNS" and the row's values, in the same order, under "PARAM_VALUES".
 */
public class CuboItemDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_cubo_item_detail);

        // getExtras() must not be null; the title is read from it before anything else.
        Bundle extras = getIntent().getExtras();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(extras.getString("PARAM_TITLE"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The elements are cast one by one further down, so the arrays may arrive as Object[];
        // colunas must hold ColunaCubo and valores must hold String.
        Object[] colunas = (Object[]) extras.getSerializable("PARAM_COLUMNS");
        Object[] valores = (Object[]) extras.getSerializable("PARAM_VALUES");

        // One row per column: its description and the value at the same index.
        List<IdentifyAttributeValue> atributos = new LinkedList<>();
        if (colunas != null && valores != null) {
            // Stops at the shorter array: 5 columns and 4 values give 4 rows. Either array missing
            // gives an empty list.
            for (int i = 0; i < colunas.length && i < valores.length; i++) {
                atributos.add(new IdentifyAttributeValue(((ColunaCubo) colunas[i]).getDcrCol(), (String) valores[i]));
            }
        }

        RecyclerView recyclerView = findViewById(R.id.cubo_item_detail_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new CuboItemDetailAdapter(atributos));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow only closes the screen; nothing is returned.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
