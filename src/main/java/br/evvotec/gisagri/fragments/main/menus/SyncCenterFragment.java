/*
 * Checks intranet reachability off the main thread, then shows either an offline block with a
 * reload button or a searching block while update metadata loads. Loading runs on its own thread,
 * filters the remote files by offline company, and hands the resulting blocks to the adapter on
 * the UI thread. After that, setButtonsVisibility restores the FAB, the search action and
 * pull-to-refresh. Downloads started through the adapter hide those controls. When a download
 * completes, it either ends the mandatory first access or rebuilds the blocks from the stored
 * remoteFiles. The adapter, remoteFiles, the menu items and the static hubException are shared
 * between these callbacks.
 */
package br.evvotec.gisagri.fragments.main.menus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.evvotec.gisagri.Exceptions.EvvotecHubConnectionException;
import br.evvotec.gisagri.Exceptions.EvvotecHubPreferencesException;
import br.evvotec.gisagri.Exceptions.SerialNameException;
import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.SyncCenterAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.SyncCenterDAO;
import br.evvotec.gisagri.interfaces.OnFailDownloadWorkflowListener;
import br.evvotec.gisagri.interfaces.SyncCenterReloadCallback;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.SyncCenter.Bloco;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.NotificationUtils;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.RecyclerViewBottomSpaceItemDecoration;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class SyncCenterFragment extends Fragment {

    /**
     * Created only when the connectivity check finishes, so it is null until then; the online
     * branch gives it a SEARCHING block and the offline branch gives it an OFFLINE block.
     */
    private SyncCenterAdapter adapter;
    /**
     * Assigned in onCreateOptionsMenu and toggled by the download start listener and by
     * setButtonsVisibility, so both must run after the menu exists.
     */
    private MenuItem actionCancelAll, actionSearch;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The host activity itself, cast in onAttach; the offline block's reload button calls it.
     */
    private SyncCenterReloadCallback mSyncCenterReloadCallback;

    /**
     * Written on the load thread from the filtered update result and read on the UI thread to
     * rebuild blocks after each completed download.
     */
    private ArrayList<File> remoteFiles;
    /**
     * Panel shown only while the user's first access is pending; hidden once the first sync
     * succeeds.
     */
    private RelativeLayout lyFirstSync;
    /**
     * Belongs to the activity layout, not this fragment's view, so it is looked up through
     * getActivity().
     */
    private FloatingActionButton fabSync;

    /**
     * Static, so one value is shared by every instance; if it is non-null when a first-access
     * download completes, its mapped message replaces the generic failure text.
     */
    public static Exception hubException = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // SyncCenterReloadCallback.
        mSyncCenterReloadCallback = (SyncCenterReloadCallback) context;
    }

    public SyncCenterFragment() {
    }

    public static SyncCenterFragment newInstance() {
        SyncCenterFragment fragment = new SyncCenterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.sync_center_fragment, container, false);
        setHasOptionsMenu(true);
        // Without setHasOptionsMenu, onCreateOptionsMenu would not run and
        // actionSearch/actionCancelAll would stay null; the drawer is then locked closed until a
        // load or offline result unlocks it.
        setRetainInstance(true);
        ((GISagriMobileActivity) getActivity()).getNavigationDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        fabSync = getActivity().findViewById(R.id.fab);
        fabSync.hide();

        lyFirstSync = view.findViewById(R.id.painel_first_sync);

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        // Pull-to-refresh stays off until blocks are loaded, the update check fails or a download
        // ends; setButtonsVisibility turns it back on.
        swipeRefreshLayout.setEnabled(false);


        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Takes the smaller of 120 dp and 60% of the parent's height; with density 2 and a 1000 px
        // parent, that is min(240, 600) = 240 px.
        final Float maxHeight = Math.min(displayMetrics.density * 120, ((View) swipeRefreshLayout.getParent()).getHeight() * 0.6f);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // The spinner is cleared at once because the refresh goes through the navigation item
        // rather than loading in place.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            searchUpdates();
        });

        // On first access the panel covers the screen and the action bar is hidden, leaving the
        // first sync as the only path.
        if (PreferenceManager.getInstance().isUserFirstAccess()) {
            lyFirstSync.setVisibility(View.VISIBLE);
            ((GISagriMobileActivity) getActivity()).getSupportActionBar().hide();
        }
        // Blocking spinner shown for the connectivity check; touches outside it do not dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // doInBackground runs the network check on a pool thread, while onPreExecute and
        // onPostExecute run on the UI thread, so the views are touched only there.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return RestConnectionManager.isConnectedIntranet(getContext());
            }

            protected void onPostExecute(Boolean isConnected) {
                progressDialog.dismiss();
                // The user may have left the screen while the check ran.
                if (getActivity() == null)
                    return;
                // When connected, a single SEARCHING block fills the list while load() runs;
                // building that block also sets the window's keep-screen-on flag.
                if (isConnected) {
                    adapter = new SyncCenterAdapter(getActivity(), new ArrayList<Bloco>() {{
                        add(new Bloco() {{
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            setName(getString(R.string.buscando_atualizacoes));
                            isShowSearch(true);
                            setType(BlocoType.SEARCHING);
                        }});
                    }});

                    final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    int bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.recycler_view_bottom_space);
                    recyclerView.addItemDecoration(new RecyclerViewBottomSpaceItemDecoration(bottomBarHeight));

                    // Called after the adapter is set, because load's callbacks replace the
                    // adapter's blocks.
                    load();

                    // Wrapped in runOnUiThread so the listener can be fired from any thread;
                    // during a download the FAB, search and refresh are off and only cancel-all is
                    // offered.
                    adapter.setDownloadStartListener(() -> getActivity().runOnUiThread(() -> {
                        fabSync.hide();
                        actionSearch.setVisible(false);
                        actionCancelAll.setVisible(true);
                        swipeRefreshLayout.setEnabled(false);
                    }));

                    // A failed database download only shows an error dialog; the blocks and
                    // buttons are left as they are.
                    adapter.getDownloadManager().setOnFailDownloadWorkflowListener(new OnFailDownloadWorkflowListener() {
                        @Override
                        public void onDatabaseFaildDownload() {
                            getActivity().runOnUiThread(() -> {
                                new DialogUtils();
                                DialogUtils.showErrorDialog(view.getContext(), GISagriApplication.getAppContext().getString(R.string.workflow_sync_maps_tool_title), GISagriApplication.getAppContext().getString(R.string.download_mapa_download_erro));
                            });
                        }
                    });

                    // There are three outcomes. A failed first access shows an alert that ends the
                    // process. A successful first access leaves this screen. Any other completion
                    // rebuilds the blocks.
                    adapter.setDownloadCompleteListener(() -> {

                        if (PreferenceManager.getInstance().isUserFirstAccess()) {
                            // Failure is either a recorded hubException or the file log reporting
                            // that the first-access sync did not succeed; either one takes this
                            // branch.
                            if (hubException != null || !Database.TABLE_FILE_LOG.isFirstAccessSyncDoneSuccessful()) {
                                SyncCenterFragment.this.getActivity().runOnUiThread(() -> {
                                    String msg = getString(R.string.falha_sync_inicial);

                                    if (hubException != null) {
                                        msg = getHubErrorMessage(hubException);
                                    }

                                    DialogUtils.showAlertDialogWithAction(getContext(),
                                            "GISagri",
                                            msg,
                                            (dialogInterface, i) -> System.exit(1));
                                });
                            } else {
                                // Registered before the UI switch, so any later load takes the
                                // normal, non-first-access path.
                                PreferenceManager.getInstance().registerUserFirstAccess();
                                SyncCenterFragment.this.getActivity().runOnUiThread(() -> {
                                    lyFirstSync.setVisibility(View.GONE);
                                    //Destrava o menu
                                    ((GISagriMobileActivity) SyncCenterFragment.this.getActivity()).getNavigationDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    //Se tiver ferramenta de mapas, a mesma vem por padrão, se não vem o item de download
                                    int navItemTool = CheckTools.hasWorkflowTool() ? R.id.nav_map : R.id.nav_download;
                                    // Checking the item and calling onNavigationItemSelected
                                    // mimics a user tap, opening the map tool when a workflow tool
                                    // exists, otherwise the download screen.
                                    MenuItem item = ((GISagriMobileActivity) SyncCenterFragment.this.getActivity()).getNavigationView().getMenu().findItem(navItemTool);
                                    item.setChecked(true);
                                    ((GISagriMobileActivity) SyncCenterFragment.this.getActivity()).onNavigationItemSelected(item);
                                    Snackbar snackbar = Snackbar
                                            .make(getView(), getString(R.string.gisagri_first_use_finish), Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                });
                            }
                        } else {
                            SyncCenterFragment.this.getActivity().runOnUiThread(() -> {
                                SyncCenterDAO syncDAO = new SyncCenterDAO();
                                // Rebuilds from the last loaded remoteFiles, so the blocks show
                                // the new local state without a fresh remote check.
                                adapter.setBlocos(syncDAO.load(remoteFiles));
                                setButtonsVisibility(adapter.getBlocos());
                            });
                        }
                    });

                } else {
                    // When offline, only the OFFLINE block is shown and load() is not called, so
                    // the search action, FAB and pull-to-refresh stay off. The drawer is unlocked
                    // so the user can leave.
                    adapter = new SyncCenterAdapter(getActivity(), new ArrayList<Bloco>() {{
                        add(new Bloco() {{
                            setType(BlocoType.OFFLINE);
                        }});
                    }});

                    adapter.setReloadFragment(v -> mSyncCenterReloadCallback.onButtonSyncCenterClicked());

                    final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

                    ((GISagriMobileActivity) getActivity()).getNavigationDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                }
            }
        };
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    /**
     * Logs the exception, then maps its type to a message. Connection errors and unrecognised
     * types both fall back to getMessage(), which can be null.
     */
    private String getHubErrorMessage(Exception ex) {
        ExceptionManager.writeLog(getClass().getSimpleName(), "getHubErrorMessage", ex);

        String msg;
        if (ex instanceof EvvotecHubConnectionException) {
            msg = ex.getMessage();
        } else if (ex instanceof EvvotecHubPreferencesException) {
            msg = getString(R.string.msg_hub_info_not_found);
        } else if (ex instanceof SerialNameException) {
            msg = getString(R.string.msg_unable_to_find_device);
        } else {
            msg = ex.getMessage();
        }
        return msg;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        // The menu is cleared first so that only this screen's items appear.
        inflater.inflate(R.menu.menu_sync_center, menu);

        actionCancelAll = menu.findItem(R.id.action_cancel_all);
        // Both actions stay hidden until blocks are loaded or the update check fails;
        // setButtonsVisibility then shows search and hides cancel-all.
        actionCancelAll.setVisible(false);
        actionSearch = menu.findItem(R.id.action_search);
        actionSearch.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns true only for the two handled actions; false lets other handlers process the
        // item.
        switch (id) {
            case R.id.action_cancel_all:
                cancelAll();
                return true;
            case R.id.action_search:
                searchUpdates();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * After cancelling, no download is running, so the idle controls are restored.
     */
    private void cancelAll() {
        adapter.cancelAllRunningSyncs();
        setButtonsVisibility(adapter.getBlocos());
    }

    private void syncAll() {
        adapter.syncAll();
    }

    /**
     * Re-selects the sync navigation item through the activity's handler instead of calling load()
     * directly.
     */
    private void searchUpdates() {
        MenuItem item = ((GISagriMobileActivity) getActivity()).getNavigationView().getMenu().findItem(R.id.nav_sync);
        item.setChecked(true);
        ((GISagriMobileActivity) getActivity()).onNavigationItemSelected(item);
    }

    /**
     * Runs syncMetadados and then checkForUpdates on a new thread. Both callbacks switch to the UI
     * thread before touching views, and each returns early if the fragment is detached.
     */
    private void load() {
        Thread loadThread = new Thread(() -> {
            final SyncCenterDAO syncCenterDAO = new SyncCenterDAO();
            syncCenterDAO.syncMetadados(getContext());
            syncCenterDAO.checkForUpdates(new SyncCenterDAO.SyncDoneListener() {
                @Override
                public void onSuccessCallBack(final ArrayList<File> files) {
                    // Stored before the detach check, so remoteFiles is updated even when the UI
                    // is no longer shown.
                    remoteFiles = getFilteredFiles(files);
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(() -> {
                        // On first access the blocks come from loadUserFirstAccess, and the drawer
                        // and buttons stay locked until the download completion listener finishes
                        // the first sync.
                        if (!PreferenceManager.getInstance().isUserFirstAccess()) {
                            adapter.setBlocos(syncCenterDAO.load(remoteFiles));
                            ((GISagriMobileActivity) getActivity()).getNavigationDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            setButtonsVisibility(adapter.getBlocos());
                        } else {
                            adapter.setBlocos(syncCenterDAO.loadUserFirstAccess(remoteFiles));
                        }
                    });
                }

                @Override
                public void onFailureCallBack(String message) {
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        // The searching block is dropped. On the mandatory first access the failure
                        // ends the app as a failed first sync does; otherwise the drawer, search and
                        // pull-to-refresh come back, so the user can search again.
                        adapter.setBlocos(new ArrayList<>());
                        if (PreferenceManager.getInstance().isUserFirstAccess()) {
                            DialogUtils.showAlertDialogWithAction(getContext(), "GISagri", getString(R.string.falha_sync_inicial), (dialogInterface, i) -> System.exit(1));
                        } else {
                            ((GISagriMobileActivity) getActivity()).getNavigationDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            setButtonsVisibility(adapter.getBlocos());
                        }
                    });
                }
            });
        });
        loadThread.start();
    }

    /**
     * Keeps a file when its filter is null or is listed among the offline companies, preserving
     * order. With offline companies [3, 7] and filters null, 3 and 5, the first two are kept and
     * the last is dropped; an empty input gives an empty list.
     */
    private ArrayList<File> getFilteredFiles(ArrayList<File> files) {
        ArrayList<File> newFiles = new ArrayList<>();

        List<Integer> offlineCompanies = PreferenceManager.getInstance().getOfflineCompanies();

        for (File file : files) {
            if (file.getFilter() != null && !offlineCompanies.contains(file.getFilter())) {
                continue;
            }

            newFiles.add(file);
        }

        return newFiles;
    }

    /**
     * The FAB is shown if at least one block is NEED_TO_UPDATE or OTHERS, and an empty list hides
     * it. Search is always shown, cancel-all hidden and refresh enabled, which requires the menu
     * to have been created.
     */
    private void setButtonsVisibility(ArrayList<Bloco> blocos) {
        boolean fabVisible = false;
        for (Bloco bloco : blocos) {

            if (fabVisible || bloco.getType() == Bloco.BlocoType.NEED_TO_UPDATE || bloco.getType() == Bloco.BlocoType.OTHERS) {
                fabVisible = true;
            }
        }

        if (fabVisible) {
            fabSync.show();
        } else {
            fabSync.hide();
        }
        actionSearch.setVisible(true);
        actionCancelAll.setVisible(false);

        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Delegates to the adapter's syncAll.
     */
    public void fabSyncOnClick() {
        syncAll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs the licence notification check against the activity once this view is destroyed.
        NotificationUtils.checkNotificationForLicence(getActivity());
    }
}
