/*
 * Lists each cube filter column as a title followed by a horizontal row of its values, and sends
 * the same array back when the apply button is pressed. The filters are read from the intent's
 * extras, and each column gets a RecyclerView whose adapter changes the values inside the shared
 * filters field. The fab puts that field, with those changes, into a RESULT_OK intent, while the
 * up arrow only finishes.
 */
package br.evvotec.gisagri;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.adapters.listview.CuboFilterValuesAdapter;
import br.evvotec.gisagri.models.CuboFilter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Lets the user switch the values of each cube filter column on and off. InsightCuboDetailActivity
 * sends its filters under PARAM_FILTER and reads the edited array back from the result under the
 * same key. Leaving with back returns no result, so the filters there stay as they were.
 */
public class CuboFilterActivity extends AppCompatActivity {

    /**
     * Key used for the extra both ways, in the incoming intent and in the result.
     */
    public static final String PARAM_FILTER = "FILTER";

    /**
     * Owned by this screen; the adapters change its values in place and the fab returns this same
     * array.
     */
    private CuboFilter[] filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_cubo_filter);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.cubo_filtros));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Each element is cast on its own, so this works whether the array comes back typed or as
        // a plain Object[].
        Object[] ofilters = (Object[]) getIntent().getExtras().getSerializable(PARAM_FILTER);
        filters = new CuboFilter[ofilters != null ? ofilters.length : 0];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = (CuboFilter) ofilters[i];
        }

        LinearLayout container = findViewById(R.id.cubo_filter_container);
        for (CuboFilter filter : filters) {
            // Null elements are skipped here, but they stay in the array that is returned.
            if (filter == null) continue;

            TextView title = new TextView(this);
            title.setText(filter.getColuna().getDcrCol());
            title.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            // Padding is in pixels: 16 px above each title separates it from the previous column's
            // values.
            title.setPadding(0, 16, 0, 0);
            container.addView(title);

            // Without a listener the adapter flips each tapped value in place, in this array.
            RecyclerView values = new RecyclerView(this);
            values.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            values.setAdapter(new CuboFilterValuesAdapter(filter.getValues(), null));
            container.addView(values);
        }

        FloatingActionButton fab = findViewById(R.id.cubo_filter_apply);
        fab.setOnClickListener(view -> {
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable(PARAM_FILTER, filters);
            data.putExtras(bundle);
            // RESULT_OK carries the whole array, changed or not; the caller reads it back under
            // PARAM_FILTER.
            setResult(RESULT_OK, data);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing without setResult leaves RESULT_CANCELED, so no edited array is sent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
