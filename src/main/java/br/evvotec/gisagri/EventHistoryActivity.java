/*
 * Shows the stored sync events as a vertical list of cards. onCreate sets up the toolbar with an
 * up arrow. loadEvents then reads the event table on a background thread and, back on the UI
 * thread, attaches the adapter. showLoading switches between the spinner, the list and the
 * empty-history text according to eventoSyncList.
 */
package br.evvotec.gisagri;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.adapters.cardview.CardEventHistoryAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.EventoSync;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

public class EventHistoryActivity extends AppCompatActivity {

    ProgressBar loadingBar;
    RecyclerView recyclerViewDays;
    /**
     * Starts as an empty list so showLoading can read its size even when the database read fails.
     */
    List<EventoSync> eventoSyncList;
    TextView noHistoryText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_event_sync_hist);
        Toolbar toolbar = findViewById(R.id.event_history_toolbar);
        ColorUtils.colorizeToolbar(toolbar, ResourcesUtil.getColorFromResources(this, R.color.white));


        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setTitle( getString( R.string.menu_event_history ) );
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerViewDays = findViewById( R.id.rv_evento_sync_hist);
        loadingBar = findViewById(R.id.pb_event_history);
        noHistoryText = findViewById(R.id.tv_event_no_history);

        eventoSyncList = new ArrayList<>();

        loadEvents(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any exception from the database read is swallowed and reported as false. The list then stays
     * empty, so the no-history text is shown.
     */
    private void loadEvents(Context context){
        new AsyncTask<Context, Void,  Boolean>() {
            @Override
            protected void onPreExecute() {
                showLoading(true);
            }

            @Override
            protected  Boolean doInBackground(Context... contexts) {
                try {
                    eventoSyncList = Database.TABLE_GIS_EVENTO_SYNC.getEventoSyncList();
                    return true;
                }catch (Exception e){

                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    // The layout manager and adapter are attached only after a successful read.
                    recyclerViewDays.setLayoutManager(new LinearLayoutManager(EventHistoryActivity.this, LinearLayoutManager.VERTICAL,false));
                    recyclerViewDays.setAdapter(new CardEventHistoryAdapter(eventoSyncList));
                }
                showLoading(false);
                if (!success)
                    showError();
            }
        }.execute(context);
    }

    /**
     * Expects eventoSyncList to be non-null. After loading, a non-empty list shows the recycler
     * and an empty one shows the no-history message.
     */
    private void showLoading(boolean showLoading){
        if (showLoading){
            loadingBar.setVisibility(View.VISIBLE);
            recyclerViewDays.setVisibility(View.GONE);
            noHistoryText.setVisibility(View.GONE);
        }else{
            loadingBar.setVisibility(View.GONE);
            if (eventoSyncList.size() > 0){
                recyclerViewDays.setVisibility(View.VISIBLE);
                noHistoryText.setVisibility(View.GONE);
            }else{
                recyclerViewDays.setVisibility(View.GONE);
                noHistoryText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showError(){
    }

}
