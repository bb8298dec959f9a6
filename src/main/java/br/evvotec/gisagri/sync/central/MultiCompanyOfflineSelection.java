/*
 * Lets the user pick which management-unit groups to keep for offline use, loading them from the
 * database as EmpresaSelection entries shown as switches in a RecyclerView. When only one group
 * exists, it is selected and saved at once and the main activity opens without showing the list.
 * Otherwise an AsyncTask checks intranet connectivity to choose between the list and an offline
 * view, while a background thread asks the server for download sizes so the estimated total
 * (baseSize plus selectionSize) can be shown. Confirming saves the chosen ids to PreferenceManager
 * and, when reselecting, deletes local files of groups no stored user keeps offline.
 */
package br.evvotec.gisagri.sync.central;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.GrupoUnidadeGestao;
import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.sync.auth.AbstractGisRestSecurity;
import br.evvotec.gisagri.sync.auth.GisagriMobile;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.FileSizeUtils;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.RecyclerViewBottomSpaceItemDecoration;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiCompanyOfflineSelection extends AppCompatActivity
{
    /**
     * Intent extra key read in onCreate; its value picks OPTIONS_FIRST_USE, where every switch
     * starts unchecked, or OPTIONS_RESELECT, where switches start from the saved offline companies
     * and confirming also deletes dropped groups' data and asks the main activity to show
     * downloads.
     */
    public static String OPTIONS = "OPTIONS";
    public static int OPTIONS_FIRST_USE = 0;
    public static int OPTIONS_RESELECT = 1;

    RecyclerView empresas;
    ArrayList<EmpresaSelection> empresaSelections;
    FloatingActionButton okButton;
    TextView totalDownload;
    ProgressBar loading;
    /**
     * baseSize comes from the server's top-level "size" and selectionSize is the running sum of
     * the sizes of checked rows; the label shows their sum, so a base of 10 MB with checked rows
     * of 5 MB and 3 MB reads 18 MB.
     */
    long baseSize = 0;
    long selectionSize = 0;
    /**
     * Stays OPTIONS_FIRST_USE when the intent carries no extras.
     */
    int senderOption =0;
    NestedScrollView offLineScrollView;
    RelativeLayout offlineView;

    Button reloadButton;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_options);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            senderOption = extras.getInt(OPTIONS, OPTIONS_FIRST_USE);
        }

        final List<GrupoUnidadeGestao> gruposUnidadesGestao = Database.TABLE_GIS_GRUPO_UNIDADE_GESTAO.getGrupoUnidadeGestaoByLoggedUser();

        empresas = findViewById(R.id.recycler_view_empresas);
        totalDownload = findViewById(R.id.tv_total_mb);
        offLineScrollView = findViewById(R.id.sv_offline_clients);
        offlineView = findViewById(R.id.rl_sync_center_offline);

        okButton = findViewById(R.id.multiclient_confirm_button);
        // The listener captures gruposUnidadesGestao so the same group list is used for deletion.
        // Selections are saved before deleteUnselectedCompaniesData runs, and that method reads
        // offline companies back from PreferenceManager.
        okButton.setOnClickListener(view ->
        {
            if (isSelectionValid())
            {
                saveSelections();
                Intent intent = new Intent(this, GISagriMobileActivity.class);

                if (senderOption == OPTIONS_RESELECT )
                {
                    intent.putExtra(GISagriMobileActivity.NOTIFICATION_ACTION, GISagriMobileActivity.NOTIFICATION_ACTION_SHOW_DOWNLOAD);
                    deleteUnselectedCompaniesData(gruposUnidadesGestao);
                }

                // Finishing first removes this screen from the back stack, so pressing back in the
                // main activity does not return here.
                finish();
                startActivity(intent);
            }
            else
            {
                DialogUtils.showAlertDialog(this, getResources().getString(R.string.edit_ftr_tit_msg_alert), getResources().getString(R.string.msg_select_at_least_one));
            }
        });

        // Must run after okButton is looked up, because startEmpresas shows or hides it.
        startEmpresas(gruposUnidadesGestao);

        // With exactly one group there is nothing to choose: it is checked, saved and the main
        // activity opens without the download extra and without deleting anything, and the return
        // skips the adapter, size check and connectivity task. An empty group list takes the else
        // branch and shows an empty list.
        if (empresaSelections.size() == 1)
        {
            empresaSelections.get(0).setSelected(true);
            saveSelections();
            Intent intent = new Intent(this, GISagriMobileActivity.class);
            finish();
            startActivity(intent);
            return;
        }
        else
        {
            EmpresaAdapter empresaAdapter = new EmpresaAdapter(empresaSelections);
            empresas.setAdapter(empresaAdapter);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            // Auto-measure plus disabled nested scrolling let the RecyclerView grow to its full
            // height inside offLineScrollView, which does the scrolling.
            linearLayoutManager.setAutoMeasureEnabled(true);
            empresas.setLayoutManager(linearLayoutManager);
            empresas.setNestedScrollingEnabled(false);
            empresas.setHasFixedSize(false);

            int spaceInPixels = getResources().getDimensionPixelSize(R.dimen.recycler_view_bottom_space);
            empresas.addItemDecoration(new RecyclerViewBottomSpaceItemDecoration(spaceInPixels));
        }

        loading = findViewById(R.id.pb_loading_size);
        // Starts the download-size request on a worker thread; its listeners fill totalDownload
        // later.
        checkSize(loading, totalDownload);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        // A blocking spinner is shown while the intranet check runs off the UI thread; when
        // connected the list and OK button appear, otherwise the offline view does. The OK button
        // is shown here whatever is checked, so isSelectionValid is what guards confirmation.
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... voids)
            {
                return RestConnectionManager.isConnectedIntranet(MultiCompanyOfflineSelection.this);
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                progressDialog.dismiss();
                if (result)
                {
                    okButton.show();
                    offLineScrollView.setVisibility(View.VISIBLE);
                    offlineView.setVisibility(View.GONE);
                }
                else
                {
                    okButton.hide();
                    offLineScrollView.setVisibility(View.GONE);
                    offlineView.setVisibility(View.VISIBLE);
                }

                reloadButton =  findViewById(R.id.bt_reload_fragment);
                // Recreating the activity runs onCreate again, repeating the group load, size
                // request and connectivity check.
                reloadButton.setOnClickListener(view -> recreate());
            }

        }.execute();
    }



    /**
     * Builds the union of offline company ids saved for every user in the user table, then deletes
     * data only for groups in the given list that no user keeps. Example: user 1 keeps {3, 5} and
     * user 2 keeps {5, 7}; with groups 3, 5, 7 and 9 only group 9 is deleted.
     */
    private void deleteUnselectedCompaniesData(List<GrupoUnidadeGestao> gruposUnidadesGestao)
    {
        Set<Integer> usersClients = new HashSet<>();
        List<Usuario> usuarios = Database.TABLE_SEG_USUARIO.listAll();
        for(Usuario usuario:usuarios)
        {
            usersClients.addAll(PreferenceManager.getInstance().getOfflineCompanies(String.valueOf(usuario.getCdUsuario())));
        }

        for(GrupoUnidadeGestao grupoUnidadeGestao: gruposUnidadesGestao)
        {
            if (!usersClients.contains(grupoUnidadeGestao.getCdGrupoUnidadeGestao()))
            {
                deleteOfflineData(grupoUnidadeGestao);
            }
        }
    }

    /**
     * Each file record returned for the group is removed from disk and then from the database; an
     * exception from either step is logged and the loop moves on to the next record. Afterwards
     * the group's "<id>_workflow" entry in the work folder is deleted if present.
     */
    private void deleteOfflineData(GrupoUnidadeGestao grupoUnidadeGestao)
    {
        List<File> files = Database.TABLE_FILE.getFilesToDelete(grupoUnidadeGestao.getCdGrupoUnidadeGestao());
        for(File f: files)
        {
            try
            {
                java.io.File file;
                if (f.getType().equals(File.Type.METADADO_DB))
                {
                    // metadata databases are removed together with their parent folder
                    java.io.File f1 = new java.io.File(f.getLocalPath());
                    // The parent directory of the metadata database path is removed, not just the
                    // database file.
                    file = new java.io.File(f1.getParent());

                    deleteRecursive(file);
                }
                else
                {
                    file = new java.io.File(f.getLocalPath());
                    deleteRecursive(file);
                }

                // Runs only when the disk step did not throw, so a record whose deletion failed
                // stays in the database.
                Database.TABLE_FILE.delete(f.getId());
            }
            catch (Exception e)
            {
                ExceptionManager.writeLog(getClass().getName(), "deleteOfflineData", e);
            }
        }


        String wfPath = String.format("%s/%d_workflow", FileManager.getCurrentWorkFolderOnlyToRead(), grupoUnidadeGestao.getCdGrupoUnidadeGestao());

        java.io.File workflow = new java.io.File(wfPath);
        if(workflow.exists())
        {
            workflow.delete();
        }
    }

    /**
     * Deletes depth-first, children before their directory, since java.io.File.delete does not
     * remove a directory that still has entries.
     */
    private void deleteRecursive(java.io.File fileOrDirectory) {

        if (fileOrDirectory.isDirectory())
            for (java.io.File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();

    }

    /**
     * Creates one unchecked-or-checked entry per group in database order. On first use all start
     * unchecked; on reselect a group is checked when its id is in the saved offline list. The OK
     * button depends only on whether any companies were saved, not on senderOption.
     */
    private void startEmpresas( List<GrupoUnidadeGestao> gruposUnidadesGestao)
    {
        empresaSelections = new ArrayList<>();
        List<Integer> grupos = PreferenceManager.getInstance().getOfflineCompanies();
        for (GrupoUnidadeGestao g : gruposUnidadesGestao)
        {
            EmpresaSelection empresaSelection = new EmpresaSelection();
            empresaSelection.setEmpresa(g);

            if (senderOption == OPTIONS_FIRST_USE)
            {
                empresaSelection.setSelected(false);
            }
            else
            {
                empresaSelection.setSelected(grupos.contains(g.getCdGrupoUnidadeGestao()));
            }
            empresaSelections.add(empresaSelection);
        }

        if (grupos.size() > 0) okButton.show();
        else okButton.hide();
    }

    /**
     * True as soon as one entry is checked; an empty list or no checked entry returns false and
     * the confirm click shows an alert instead.
     */
    private boolean isSelectionValid()
    {
        for (EmpresaSelection e : empresaSelections)
        {
            if(e.isSelected()) return true;
        }

        return false;
    }

    /**
     * Stores every checked id as a string set, and the first checked entry in list order also
     * becomes the client preference. Example: with groups 4 and 9 checked in that order, the
     * client is 4 and the offline set is {"4", "9"}.
     */
    private void saveSelections()
    {
        boolean firsReg = false;
        Set<String> companies = new HashSet<String>();
        for (EmpresaSelection e : empresaSelections)
        {
            if (e.isSelected())
            {
                companies.add(String.valueOf(e.getEmpresa().getCdGrupoUnidadeGestao()));

                if (!firsReg)
                {
                    PreferenceManager.getInstance().setClientPreferences( e.getEmpresa().getCdGrupoUnidadeGestao(), e.getEmpresa().getDcrGrupoUnidadeGestao());
                    firsReg = true;
                }
            }
        }
        PreferenceManager.getInstance().setOfflinePreferences(companies);
    }

    /**
     * Per-row state shared by the adapter and the activity; size stays 0 until setSizes matches
     * the row to a server filter.
     */
    public class EmpresaSelection
    {
        GrupoUnidadeGestao empresa;
        boolean selected;
        long size;

        public GrupoUnidadeGestao getEmpresa()
        {
            return empresa;
        }

        public void setEmpresa(GrupoUnidadeGestao empresa)
        {
            this.empresa = empresa;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public long getSize()
        {
            return size;
        }

        public void setSize(long size)
        {
            this.size = size;
        }
    }

    /**
     * Holds the name label and selection switch inflated from adapter_sync_empresas.
     */
    public class EmpresaViewHolder extends RecyclerView.ViewHolder
    {
        public TextView empresa;
        public Switch selection;

        public EmpresaViewHolder(View view)
        {
            super(view);
            empresa = view.findViewById(R.id.tv_empresa);
            selection = view.findViewById(R.id.sw_empresa_selection);
        }
    }

    /**
     * Receives the same list instance as empresaSelections, so switch changes made here are seen
     * by isSelectionValid and saveSelections.
     */
    public class EmpresaAdapter extends RecyclerView.Adapter<EmpresaViewHolder>
    {
        ArrayList<EmpresaSelection> empresas;

        public EmpresaAdapter(ArrayList<EmpresaSelection> empresas)
        {
            this.empresas = empresas;
        }

        @Override
        public EmpresaViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_sync_empresas, parent, false);
            return new EmpresaViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EmpresaViewHolder holder, int position)
        {
            final EmpresaSelection empresa = empresas.get(position);
            holder.empresa.setText(empresa.getEmpresa().getDcrGrupoUnidadeGestao());
            // The listener is replaced on every bind so a reused holder updates this position's
            // entry.
            holder.selection.setChecked(empresa.selected);
            holder.selection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean value)
                {
                    empresa.setSelected(value);

                    if (value)
                    {
                        // Keeps selectionSize in step with the switches: checking a 4 MB row adds
                        // 4 MB, unchecking it subtracts the same amount.
                        selectionSize += empresa.size;
                    }
                    else
                    {
                        selectionSize -= empresa.size;
                    }

                    // Both helpers post to the UI thread, so they can also be called from the
                    // size-fetch thread.
                    showHideOkButton(hasEmpresaSelected());
                    updateSizes();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return empresas.size();
        }

        /**
         * Same test as isSelectionValid, run over the adapter's reference to the shared list.
         */
        public boolean hasEmpresaSelected()
        {
            for(EmpresaSelection e : empresas)
            {
                if(e.isSelected()) return true;
            }
            return false;
        }
    }

    /**
     * When the progress bar is invisible because a previous result was shown, the label is hidden
     * and the bar shown again before a new request starts. A fresh GisagriMobile is created on a
     * new thread each call, and its listeners post their UI changes with runOnUiThread.
     */
    private void checkSize(ProgressBar loading, TextView totalDownload)
    {
        if (loading.getVisibility() == View.INVISIBLE)
        {
            totalDownload.setVisibility(View.INVISIBLE);
            loading.setVisibility(View.VISIBLE);
        }

        Thread thread = new Thread(() ->
        {
            GisagriMobile gisagri = new GisagriMobile();
            setListeners(gisagri, loading, totalDownload);

            gisagri.getDownloadSize();
        });
        thread.start();
    }

    private void setListeners(GisagriMobile gisagriMobile, final ProgressBar pbLoading, final TextView tvSize)
    {
        gisagriMobile.setOnSuccessListener(getOnSuccessListener(pbLoading, tvSize));
        gisagriMobile.setOnFailListener(getOnFailListener(pbLoading, tvSize));
    }

    /**
     * On a JSONObject result the top-level "size" becomes baseSize, any "filters" array fills
     * per-row sizes, and updateSizes writes the total. Any other result shows the unknown label
     * and makes the label tap-to-retry. A missing "size" key throws JSONException, which is logged
     * and sets the retry listener, but the progress bar is left visible because the hiding
     * runnable is never posted.
     */
    private AbstractGisRestSecurity.SuccessListener getOnSuccessListener(final ProgressBar pbLoading, final TextView tvSize)
    {
        return new AbstractGisRestSecurity.SuccessListener()
        {
            @Override
            public void onSuccess(final Object object, int id)
            {
                try
                {
                    String text = "";
                    if (object != null && object instanceof JSONObject)
                    {
                        // Clears a retry listener left by an earlier failed attempt, so tapping
                        // the label no longer restarts the request.
                        runOnUiThread(() -> tvSize.setOnClickListener(null));
                        JSONObject jsonObject = (JSONObject) object;
                        baseSize = jsonObject.getLong("size");

                        if (jsonObject.has("filters"))
                        {
                            JSONArray jsonArray = jsonObject.getJSONArray("filters");
                            setSizes(jsonArray);
                        }

                        updateSizes();
                    }
                    else
                    {
                        text = getResources().getString(R.string.label_unknow);
                        tvSize.setOnClickListener(getRetryClickListener());
                    }

                    final String finalText = text;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pbLoading.setVisibility(View.INVISIBLE);
                            tvSize.setVisibility(View.VISIBLE);
                            // An empty text means success, so the total already written by
                            // updateSizes is kept.
                            if (!finalText.equals("")) tvSize.setText(finalText);
                        }
                    });

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    ExceptionManager.writeLog(getClass().getName(), "getOnSuccessListener", e);
                    tvSize.setOnClickListener(getRetryClickListener());
                }

            }
        };
    }

    /**
     * On failure the progress bar is hidden and the label shows a retry text; tapping it runs
     * checkSize again.
     */
    private AbstractGisRestSecurity.FailListener getOnFailListener(final ProgressBar pbLoading, final TextView tvSize)
    {
        return new AbstractGisRestSecurity.FailListener()
        {
            @Override
            public void onFail(String msgError, int id)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pbLoading.setVisibility(View.INVISIBLE);
                        tvSize.setVisibility(View.VISIBLE);
                        tvSize.setText(getResources().getString(R.string.label_retry));
                        tvSize.setOnClickListener(getRetryClickListener());
                    }
                });
            }
        };
    }

    /**
     * For each filter with an "id", finds the first row whose non-null group id equals it, stores
     * the filter's "size" and, if that row is already checked (as on reselect), adds it to
     * selectionSize. Example: filter {id: 7, size: 2000} with row 7 checked adds 2000. Filters
     * without "id" and unmatched ids are skipped, and a JSONException stops processing the
     * remaining filters.
     */
    private void setSizes(JSONArray filters)
    {
        try
        {
            for (int i = 0; i < filters.length(); i++)
            {
                JSONObject filter = filters.getJSONObject(i);
                if (filter.has("id"))
                {
                    for (int j=0; j < empresaSelections.size(); j++)
                    {
                        // The null check prevents unboxing a null Integer in the == comparison
                        // with the int from the filter.
                        if (empresaSelections.get(j).getEmpresa().getCdGrupoUnidadeGestao() != null &&
                            empresaSelections.get(j).getEmpresa().getCdGrupoUnidadeGestao() == filter.getInt("id"))
                        {
                            if (filter.has("size"))
                            {
                                empresaSelections.get(j).size = filter.getLong("size");

                                if (empresaSelections.get(j).isSelected())
                                {
                                    selectionSize += empresaSelections.get(j).getSize();
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            ExceptionManager.writeLog(getClass().getName(), "setSizes", e);
        }
    }

    private void showHideOkButton(final boolean show)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (show) okButton.show();
                else okButton.hide();
            }
        });
    }

    private void updateSizes()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String str = getString(R.string.multiclient_estimated_download_size);
                long finalSize = baseSize + selectionSize;
                // A total of zero clears the label; otherwise the byte count is made readable by
                // FileSizeUtils and inserted into the estimated-size string.
                totalDownload.setText(finalSize == 0 ? "" : String.format(str, FileSizeUtils.readableFileSize(finalSize)));
            }
        });
    }

    /**
     * Reuses the activity's loading bar and total label, so a retry restarts the same size request
     * as onCreate.
     */
    private View.OnClickListener getRetryClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkSize(loading, totalDownload);
            }
        };
    }
}
