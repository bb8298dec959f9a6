/*
 * Builds the settings screen. Each switch is loaded from PreferenceManager and writes back on
 * every toggle, so there is no save step. It also lists area and distance unit choices through a
 * RecyclerView adapter and lets the GPS buffer, in metres, be edited in a dialog stored under the
 * GPS_BUFFER key. Sections that do not apply are hidden: a single management group, no sync
 * center, or no stored geofences. When started with the ASK_TO_DISABLE_OFFLINE_MODE extra,
 * onResume asks once whether to turn offline mode off, and either answer closes the screen.
 */
package br.evvotec.gisagri;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.adapters.listview.PreferenceAdapter;
import br.evvotec.gisagri.components.CustomNumberPicker;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Preferences.PreferenceItem;
import br.evvotec.gisagri.models.Preferences.PreferenceOption;
import br.evvotec.gisagri.sync.central.MultiCompanyOfflineSelection;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.NotificationUtils;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.UnidadeMedidaUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PreferencesActivity extends AppCompatActivity {


    /**
     * Positive answer to the disable-offline prompt. It clears the offline flag and removes its
     * notification, matching what the offline switch does when unchecked, then closes the screen.
     */
    private DialogInterface.OnClickListener adDisableOfflineModeOnPositiveClick = (DialogInterface dialog, int which) -> {
        PreferenceManager.setOfflineModeOnMobileConnection(false);
        NotificationUtils.cancelNotificationForOfflineMode(PreferencesActivity.this);
        PreferencesActivity.this.finish();
    };

    /**
     * Declining keeps offline mode on but still closes the screen, so both answers end the
     * activity.
     */
    private DialogInterface.OnClickListener adDisableOfflineModeOnNegativeClick = (DialogInterface dialog, int which) -> {
        PreferencesActivity.this.finish();
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_preferences);

        // Set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.preferences_toolbar);
        ColorUtils.colorizeToolbar(toolbar, ResourcesUtil.getColorFromResources(this, R.color.white));
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);

            // getSupportActionBar is non-null here because a toolbar was just installed as the
            // action bar.
            this.getSupportActionBar().setTitle(this.getString(R.string.txt_menu_preferences));
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // *****************************************************************************************
        // Mapa de Base offline
        // Pegar status da preferência de mapa de base offline local
        boolean preferenceMapOffline = PreferenceManager.getInstance().isBasemapOffline();
        // Atualizar a informação no screen
        showUnidadesPreferences();

        // *****************************************************************************************
        Switch list = (Switch) findViewById(R.id.basemap_offline);
        if(list != null) {
            // The stored value is applied before the listener is attached, so loading the screen
            // does not write the preference back.
            list.setChecked(preferenceMapOffline);

            list.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getInstance().setBasemapOfflinePreference(isChecked));
        }

        // *****************************************************************************************
        // Option for AUTO UPDATE
        boolean autoUpdate = PreferenceManager.getInstance().isAutoUpdate();
        Switch swAutoUpdate = (Switch) findViewById(R.id.atualizacoes_automaticas);
        if(swAutoUpdate != null) {
            // Same load-then-listen order as the basemap switch: the initial setChecked does not
            // trigger a write.
            swAutoUpdate.setChecked(autoUpdate);

            swAutoUpdate.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getInstance().setAutoUpdateOption(isChecked));
        }
        // *****************************************************************************************


        
        // *****************************************************************************************
        // Option for Offline Mode
        boolean isOfflineMode = PreferenceManager.isOfflineMode();

        TextView txtMultiEmpresaOffline = (TextView) findViewById(R.id.txt_selecionar_clientes_offline);

        // Opens the company selection in reselect mode so that an existing offline client choice
        // can be changed.
        txtMultiEmpresaOffline.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), MultiCompanyOfflineSelection.class);
            i.putExtra(MultiCompanyOfflineSelection.OPTIONS, MultiCompanyOfflineSelection.OPTIONS_RESELECT);
            startActivity(i);
        });

        // With exactly one management group for the logged user there is nothing to choose, so the
        // link, its label, separator and container are hidden. Zero or several groups leave them
        // as laid out.
        if (Database.TABLE_GIS_GRUPO_UNIDADE_GESTAO.getGrupoUnidadeGestaoByLoggedUser().size() == 1) {
            txtMultiEmpresaOffline.setVisibility(View.GONE);

            TextView lblClientesOffline = (TextView) findViewById(R.id.lbl_clientes_offline);
            LinearLayout lnlClientes = (LinearLayout) findViewById(R.id.lnl_clientes_offline);
            findViewById(R.id.viw_clientes_offline).setVisibility(View.GONE);
            lblClientesOffline.setVisibility(View.GONE);
            lnlClientes.setVisibility(View.GONE);
        }

        Switch swOfflineMode = (Switch) findViewById(R.id.modo_offline);
        if(swOfflineMode != null) {
            // Set before the listener so that restoring the state does not post or cancel a
            // notification.
            swOfflineMode.setChecked(isOfflineMode);

            swOfflineMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The preference is written first, then the notification is shown or cancelled to
                // match the new state.
                PreferenceManager.setOfflineModeOnMobileConnection(isChecked);

                if (isChecked)
                    NotificationUtils.notifyOfflineMode(this);
                else
                    NotificationUtils.cancelNotificationForOfflineMode(this);
            });
        }

        // Show the multi-company offline option for multi-client users
        if (CheckTools.isMulticlient()) {
            // Only multi-client users get this container made visible; otherwise it keeps the
            // layout's own visibility.
            LinearLayout multiEmpresa = (LinearLayout) findViewById(R.id.multiempresa_offline);
            multiEmpresa.setVisibility(View.VISIBLE);
        }

        // Without a sync center the whole auto-update row is hidden, even though its switch was
        // already bound above.
        if (!PreferenceManager.hasSyncCenter()) {
            LinearLayout llAutomaticUpdates = (LinearLayout) findViewById(R.id.ll_automatic_updates);
            llAutomaticUpdates.setVisibility(View.GONE);

        }


        // GPS and geofence sections are set up last. The geofence one may hide itself and return
        // early.
        initGpsSection();
        initGeofencesSection();

    }

    /**
     * The geofence controls are shown only when at least one geofence is stored. Otherwise the
     * container is hidden and nothing is bound.
     */
    private void initGeofencesSection() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_geofences);

        //verificar se existe geofences cadastrados antes de excibir os controles
        if(!Database.TABLE_GEOFENCE.any()){
            ll.setVisibility(View.GONE);
            return;
        }

        Switch swBkgGeofenceNotification = (Switch) findViewById(R.id.sw_geofence_bkg_notification);
        boolean geofenceNotificationIsSet = PreferenceManager.notifyBkgGeofences();
        swBkgGeofenceNotification.setChecked(geofenceNotificationIsSet);
        swBkgGeofenceNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {


            }
        });

    }

    private void initGpsSection() {

        TextView tvGpsBuffer = (TextView) findViewById(R.id.tv_gps_buffer);

        // GPS_BUFFER is stored as text and defaults to "10" when unset. Null, empty or "0" show
        // the no-buffer label; any other value shows with an " m" suffix, e.g. "25" becomes "25
        // m".
        String gpsBuffer = PreferenceManager.getInstance().getGeneralPreferences("GPS_BUFFER", "10");

        tvGpsBuffer.setText((gpsBuffer == null || gpsBuffer.isEmpty() || gpsBuffer.equals("0")) ? getString(R.string.txt_pref_buffer_gps_sem_buffer) : gpsBuffer + " m");

        LinearLayout llGpsBuffer = (LinearLayout) findViewById(R.id.ll_buffer_gps);
        // The label is handed to the listener so the dialog can refresh it after OK.
        llGpsBuffer.setOnClickListener(llGpsBuffer_OnClick(tvGpsBuffer));
    }

    /**
     * Builds a fresh dialog on each tap and re-reads GPS_BUFFER, so it starts from the saved value
     * rather than from a previous dialog's unsaved edits.
     */
    private View.OnClickListener llGpsBuffer_OnClick(TextView tvGpsBuffer) {


        return  view -> {

                View li = getLayoutInflater().inflate(R.layout.dialog_gps_buffer, null);

                CustomNumberPicker dlgGpsBuffer = (CustomNumberPicker) li.findViewById(R.id.dlg_gps_buffer_value);
                String gpsBuffer = PreferenceManager.getInstance().getGeneralPreferences("GPS_BUFFER", "10");
                // Null or empty stored text starts the picker at "0".
                dlgGpsBuffer.setText((gpsBuffer == null || gpsBuffer.isEmpty()) ? "0" : gpsBuffer);

                final CustomNumberPicker dlgGpsBufferFinal = dlgGpsBuffer;
                dlgGpsBuffer.setDrawableClickListener(target -> {
                    switch (target) {
                        case LEFT:

                            // Unparseable text counts as 0. The decrement applies only when the
                            // result stays at 0 or above, so 5 becomes 4 while 0 stays 0.
                            int num = 0;
                            try {
                                num = Integer.parseInt(dlgGpsBufferFinal.getText().toString());
                            } catch (Exception ex) {

                            }
                            num--;
                            if(num >= 0)
                                dlgGpsBufferFinal.setText(String.valueOf(num));
                            break;

                        case RIGHT:

                            // Same fallback to 0 for unparseable text; the increment always
                            // applies, so garbage becomes 1 and there is no upper limit.
                            int num2 = 0;
                            try {
                                num2 = Integer.parseInt(dlgGpsBufferFinal.getText().toString());
                            } catch (Exception ex) {

                            }
                            num2++;
                            dlgGpsBufferFinal.setText(String.valueOf(num2));
                            break;
                    }
                });

                final CustomNumberPicker dlgGpsBufferFinalValue = dlgGpsBuffer;

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreferencesActivity.this);

                alertDialogBuilder.setPositiveButton(getString(R.string.label_ok), (dialog, id) -> {
                    // Stores the picker's text as it stands, then formats the label with the same
                    // no-buffer / " m" rule used in initGpsSection.
                    PreferenceManager.getInstance().setGeneralPreferences("GPS_BUFFER", dlgGpsBufferFinalValue.getText().toString());

                    String gpsBufferValue = dlgGpsBufferFinalValue.getText().toString();

                    tvGpsBuffer.setText((gpsBufferValue.isEmpty() || gpsBufferValue.equals("0")) ? getString(R.string.txt_pref_buffer_gps_sem_buffer) : gpsBufferValue + " m");

                    dialog.dismiss();
                });

                // Cancel leaves both the stored value and the label unchanged.
                alertDialogBuilder.setNegativeButton(getString(R.string.label_cancel),
                        (dialog, id) -> dialog.dismiss());

                final AlertDialog alertDialog = alertDialogBuilder.create();
                // The custom layout is attached after create() and before show().
                alertDialog.setView(li);
                alertDialog.setCancelable(true);

                alertDialog.show();


        };
    }



    @Override
    protected void onResume() {
        super.onResume();

        // The extra is removed right after it is read, so the prompt appears once rather than on
        // every later resume of the same intent.
        if (this.getIntent().getBooleanExtra("ASK_TO_DISABLE_OFFLINE_MODE", false)) {
            this.getIntent().removeExtra("ASK_TO_DISABLE_OFFLINE_MODE");
            DialogUtils.showConfirmDialog(this, this.getString(R.string.txt_disable_offline_mode_title),
                    this.getString(R.string.txt_disable_offline_mode_message),

                    this.getString(R.string.label_sim), adDisableOfflineModeOnPositiveClick,
                    this.getString(R.string.label_nao), adDisableOfflineModeOnNegativeClick);
        }
    }



    /**
     * Builds two preference rows, one for area units and one for distance units. Each unit becomes
     * an option carrying its name and abbreviation. Both lists are sorted with PreferenceOption's
     * comparator, then the local default descriptor is inserted at index 0.
     */
    private void showUnidadesPreferences() {

        // List items
        List<PreferenceItem> listItems = new LinkedList<>();

        List<PreferenceOption> unidadeAreas = new LinkedList<>();
        List<PreferenceOption> unidadeDistancias = new LinkedList<>();

        List<UnidadeMedidaUtils.UnidadeMedida> areas = UnidadeMedidaUtils.getAllUnidadesArea();
        for(UnidadeMedidaUtils.UnidadeMedida area : areas){
            PreferenceOption option = new PreferenceOption(area.getName(), "", area.getAbrev());
            unidadeAreas.add(option);
        }

        List<UnidadeMedidaUtils.UnidadeMedida> distancias = UnidadeMedidaUtils.getAllUnidadesDistancia();
        for(UnidadeMedidaUtils.UnidadeMedida distancia : distancias){
            PreferenceOption option = new PreferenceOption(
                    distancia.getName(), "",
                    distancia.getAbrev());
            unidadeDistancias.add(option);
        }

        // Sorting happens before the index-0 insert, so the default option always heads each list
        // instead of being placed by the comparator.
        Collections.sort(unidadeAreas, PreferenceOption.getComparator());
        Collections.sort(unidadeDistancias, PreferenceOption.getComparator());


        UnidadeMedidaUtils.UnidadeMedida descLocal = UnidadeMedidaUtils.DescritivoPadraoLocal();


        // Separate option objects are built for each list from the same default descriptor.
        PreferenceOption descritivoArea = new PreferenceOption(descLocal.getName(), "",descLocal.getAbrev());
        unidadeAreas.add(0,descritivoArea);


        PreferenceOption descritivoDistancia = new PreferenceOption(descLocal.getName(), "", descLocal.getAbrev());
        unidadeDistancias.add(0,descritivoDistancia);


        // Add item
        listItems.add(new PreferenceItem("PREF_UNIDADE_AREA", this.getString(R.string.txt_pref_secao_medidas_area), unidadeAreas));

        // Add item
        listItems.add(new PreferenceItem("PREF_UNIDADE_DISTANCIA", this.getString(R.string.txt_pref_secao_medidas_distancia), unidadeDistancias));



        // Rows carry the keys PREF_UNIDADE_AREA and PREF_UNIDADE_DISTANCIA along with their option
        // lists into PreferenceAdapter.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.lst_pref_secao_medidas);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Create adapter
        PreferenceAdapter albAdapter = new PreferenceAdapter(this, listItems);
        // Set adapter on recycler view
        recyclerView.setAdapter(albAdapter);
        // Items do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes the screen in the same way as back.
        if (id == android.R.id.home) { this.finish(); return true; }

        return super.onOptionsItemSelected(item);
    }
}
