/*
 * Reads the grid point index from the extras, shows it in the action bar title and fills a
 * vertical list with InspecaoAdapter; the up arrow closes the screen.
 */
package br.evvotec.gisagri;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.adapters.listview.InspecaoAdapter;

/**
 * Inspection form of one grid point, opened by InspectTool with the point's index under
 * "PARAM_PTO". Its items come from InspecaoAdapter.
 */
public class InspecaoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspecao);

        // getInt returns 0 when the extra is absent, the same start value InspectTool sends.
        Bundle extras = getIntent().getExtras();
        int pontoInspecao = extras != null ? extras.getInt("PARAM_PTO") : 0;

        if (getSupportActionBar() != null) {
            // The index is only used as the title string's format argument. The adapter is built
            // without it, so the listed items are the same for every point.
            getSupportActionBar().setTitle(getString(R.string.inspecao_titulo, pontoInspecao));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = findViewById(R.id.inspecao_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new InspecaoAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
