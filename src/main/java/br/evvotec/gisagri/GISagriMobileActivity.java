/*
 * Runs the app's main screen: a navigation drawer whose entries swap fragments into the content
 * frame, and one floating action button whose icon, visibility and click handler are reset for
 * each entry to send maps, editable data, events or workflows. onCreate sends the user to the
 * splash screen when nobody is logged in. It builds the drawer header in single- or multi-client
 * form and registers a connectivity receiver, which onPause unregisters and onResume registers
 * again. The first fragment comes from first-access state or a notification extra. Background
 * AsyncTasks check whether the intranet can be reached, then show or hide the button or upload
 * data, and report back on the UI thread.
 */
package br.evvotec.gisagri;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.evvotec.gisagri.DTO.AutoUpdateStatus;
import br.evvotec.gisagri.DTO.FireBaseData;
import br.evvotec.gisagri.adapters.listview.SearchableDialogAdapter;
import br.evvotec.gisagri.components.SearchableListDialog;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.fragments.main.MenuDownloadMaps;
import br.evvotec.gisagri.fragments.main.MenuMyMaps;
import br.evvotec.gisagri.fragments.main.menus.MenuEditaveis;
import br.evvotec.gisagri.fragments.main.menus.MenuEventos;
import br.evvotec.gisagri.fragments.main.menus.MenuOfflineMaps;
import br.evvotec.gisagri.fragments.main.menus.MenuWorkflowEdicao;
import br.evvotec.gisagri.fragments.main.menus.SyncCenterFragment;
import br.evvotec.gisagri.fragments.tools.FileExplore;
import br.evvotec.gisagri.interfaces.DownloadReloadCallback;
import br.evvotec.gisagri.interfaces.NewDownloadReloadCallback;
import br.evvotec.gisagri.interfaces.SyncCenterReloadCallback;
import br.evvotec.gisagri.interfaces.SyncCompleteWorkflowListener;
import br.evvotec.gisagri.interfaces.SyncStartWorkflowListener;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.models.GrupoUnidadeGestao;
import br.evvotec.gisagri.models.GrupoUnidadeGestaoSearchableItem;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.services.UpdateCheckService;
import br.evvotec.gisagri.sync.BaseSync;
import br.evvotec.gisagri.sync.EventoSync;
import br.evvotec.gisagri.sync.WorkflowSync;
import br.evvotec.gisagri.sync.auth.AbstractGisRestSecurity;
import br.evvotec.gisagri.sync.auth.GisagriMobile;
import br.evvotec.gisagri.sync.central.MultiCompanyOfflineSelection;
import br.evvotec.gisagri.utils.AGOLUtils;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ConnectivityChangeReceiver;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.Extentions;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.GPSUtils;
import br.evvotec.gisagri.utils.IInternetChecker;
import br.evvotec.gisagri.utils.ImageUtils;
import br.evvotec.gisagri.utils.EvvotecHub.EvvotecHub;
import br.evvotec.gisagri.utils.EvvotecHub.WorkflowInstanceTask;
import br.evvotec.gisagri.utils.Licensing.GISagriLicensing;
import br.evvotec.gisagri.utils.NotificationUtils;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ProgressUtil;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drawer selections come in through onNavigationItemSelected, and the three reload callbacks each
 * replace the content frame with a new fragment instance. Workflow sending runs workflowSyncTask
 * first and then workflowUpdateTask, which pulls task statuses and refreshes the list.
 */
public class GISagriMobileActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, IInternetChecker, NewDownloadReloadCallback, DownloadReloadCallback, SyncCenterReloadCallback {
	private static final String TAG = "GISagriMobileActivity";
	/**
	 * Intent extra key read by selectCurrentFragment; when it is absent the default -1 opens the
	 * map entry, and any other value opens the sync center.
	 */
	public static String NOTIFICATION_ACTION = "NOTIFICATION_ACTION";
	/**
	 * With NOTIFICATION_ACTION_CANCEL_DOWNLOAD, selectCurrentFragment also cancels the running
	 * auto-update before it opens the sync center.
	 */
	public static int NOTIFICATION_ACTION_SHOW_DOWNLOAD = 1;
	public static int NOTIFICATION_ACTION_CANCEL_DOWNLOAD = 2;

	/**
	 * Gates the auto-update result snackbar in onCreate and is cleared at the end of onCreate.
	 */
	private boolean showSnack = true;

	/**
	 * Returns the fragment last built by onNavigationItemSelected; sync tasks use its view as the
	 * snackbar anchor and check its type before refreshing it.
	 */
	public Fragment getCurrentFragment() {
		return currentFragment;
	}

	/**
	 * Set to null at the start of every drawer selection and then filled by reflection from the
	 * chosen class, so it stays null for entries that only open another activity or the logout
	 * dialog.
	 */
	private Fragment currentFragment = null;

	/**
	 * Dialog opened by showProgressBar for workflowUpdateTask and closed by dismissProgressBar;
	 * each call to showProgressBar replaces the previous reference.
	 */
	private ProgressDialog loading;
	private DrawerLayout drawer;
	private NavigationView navigationView;
	/**
	 * Created once in onCreate and registered there and again in every onResume; onPause
	 * unregisters it and onDestroy detaches it, so registrations and unregistrations must stay
	 * paired across the lifecycle.
	 */
	private ConnectivityChangeReceiver cr = null;

	/**
	 * Static flag that decides whether showDialogCheckConnection may show the not-connected alert;
	 * onCreate and logout set it to true, and so does a connection coming back.
	 */
	public static boolean DIALOG_NOT_CONNECTION;
	/**
	 * Reset to false in onCreate and onResume; nothing in this class reads it.
	 */
	public static boolean MSG_LOST_CONNECTION=false;

	/**
	 * Instance used for the intranet check in refreshSyncEventosButtonVisibility and for the
	 * basemap probe; the other checks call the static RestConnectionManager methods.
	 */
	private RestConnectionManager RESTConnection;
	/**
	 * Header label that shows the "client" preference; which header view it points to depends on
	 * multi-client mode.
	 */
	private TextView nomeEmpresa = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Application folders and the default offline basemap are prepared before the login check,
		// so both exist even when the activity goes on to the splash screen.
		FileManager.createApplicationDirectories(false);
		Database.TABLE_GIS_BASEMAP_OFFLINE.setDefaultBasemap();	
		// Without a logged user the splash screen is started and this activity is finished.
		if(GISagriApplication.getLoggedUser() == null){
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		}
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		// Both static connection flags start fresh for each creation, so the first screen may show
		// the no-connection alert once.
		DIALOG_NOT_CONNECTION = true;
		MSG_LOST_CONNECTION=false;
		setContentView(R.layout.activity_gisagri);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		RESTConnection = new RestConnectionManager();

		// The receiver is created only once; the three-argument registerReceiver overload with
		// flags exists from API 26, and older versions use the two-argument form.
		if(cr==null) {
			cr = new ConnectivityChangeReceiver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				registerReceiver(cr,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), RECEIVER_EXPORTED);
			} else {
				registerReceiver(cr,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			}

		}
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		// On a switch to mobile data, shows an indefinite snackbar over the current fragment;
		// nothing is shown when no fragment has a view yet.
		cr.setConnectivityChangeListener(connectivityType -> {
				if(connectivityType == ConnectivityChangeReceiver.ConnectivityType.MOBILE) {
					if (getCurrentFragment() != null && getCurrentFragment().getView() != null) {
						final Snackbar snackbar = Snackbar.make(getCurrentFragment().getView(), getString(R.string.tipo_conexao_dados_moveis), Snackbar.LENGTH_INDEFINITE);
						snackbar.setAction("Ok",view -> snackbar.dismiss());
						snackbar.show();
					}
				}
		});

		// Removing the toggle before adding it keeps it from being registered twice on the drawer.
		drawer.removeDrawerListener(toggle);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		// The sync center entry is visible only when the sync center feature is enabled.
		MenuItem syncMenu = navigationView.getMenu().findItem(R.id.nav_sync);
		syncMenu.setVisible(PreferenceManager.hasSyncCenter());
		
		// onNavigationItemSelected makes the same workflow-tool check to choose between the
		// workflow list and the event list, so the title and the fragment stay consistent.
		if (CheckTools.hasWorkflowTool())
			navigationView.getMenu().findItem(R.id.nav_event).setTitle(getString(R.string.workflow));
		else
			navigationView.getMenu().findItem(R.id.nav_event).setTitle(getString(R.string.listevents));

		// A basic license hides the edit entry, so MenuEditaveis cannot be reached from the
		// drawer.
		String esriLicense = PreferenceManager.getInstance().getGeneralPreferences("ESRILicense");
		if (esriLicense.equals(EsriLoginActivity.BASIC_LICENSE)) {
			MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_edit);
			if (menuItem != null)
				menuItem.setVisible(false);
		}

		View headerLayout = navigationView.getHeaderView(0);

		// The client logo is loaded at 64 by 64 from the stored path; a read failure is logged and
		// the header keeps its default image.
		String pathLogo = PreferenceManager.getInstance().getGeneralPreferences("clientPathLogo");
		if (pathLogo != null && !pathLogo.isEmpty())
		{
			ImageView imageView = headerLayout.findViewById(R.id.menu_img_logo);

            try {
				ImageUtils.setImageViewFromPath(imageView, pathLogo, 64, 64);
            } catch (IOException e) {
                ExceptionManager.writeLog(TAG, "onCreate", e);
            }

		}

		// The selector icon is hidden in single-client mode and, when no client groups exist, in
		// multi-client mode as well.
		ImageView iv_selectClient = headerLayout.findViewById(R.id.iv_select_client);

		TextView menuTxtNomeUser = null;

		// In multi-client mode nomeEmpresa points to the company view and the current-user view
		// shows the user. In single-client mode these roles move: nomeEmpresa uses the
		// current-user view, the user goes into the client view, and the company view is hidden.
		if (CheckTools.isMulticlient()) {
			changeLayoutToMulticlientMode(headerLayout);
			menuTxtNomeUser = headerLayout.findViewById(R.id.menu_txt_current_user);
		}else {
			nomeEmpresa = headerLayout.findViewById(R.id.menu_txt_current_user);
			menuTxtNomeUser = headerLayout.findViewById(R.id.menu_txt_cliente);


			TextView nomeCliente =((TextView)headerLayout.findViewById(R.id.menu_txt_empresa));
			nomeCliente.setVisibility(View.INVISIBLE);

			iv_selectClient.setVisibility(View.INVISIBLE);
		}

		// In both modes nomeEmpresa receives the stored "client" preference; onResume refreshes it
		// when it is visible.
		nomeEmpresa.setText(PreferenceManager.getInstance().getGeneralPreferences("client"));

		// Falls back to the login when the full name is null or is the literal text "null".
		if(menuTxtNomeUser != null && GISagriApplication.getLoggedUser()!=null) {
			String nomeCompleto = GISagriApplication.getLoggedUser().getNome();
			menuTxtNomeUser.setText((nomeCompleto==null ||nomeCompleto.equals("null"))?GISagriApplication.getLoggedUser().getLogin():nomeCompleto);
		}

		// The basemap probe and the AGPS data download start before the first fragment is shown.
		checkOnlineBasemapsConnections();
		new GPSUtils(this).downloadAgpsData();

		// Picks and shows the first fragment; this must come after the drawer and menu are set up,
		// because it goes through onNavigationItemSelected.
		selectCurrentFragment(navigationView);

		// The offline-mode notification stays posted while offline mode is on and is removed
		// otherwise.
		if(PreferenceManager.isOfflineMode())
		{
			NotificationUtils.notifyOfflineMode(this);
		}else {
			NotificationUtils.cancelNotificationForOfflineMode(this);
		}

		// Shows the last auto-update result once, only when checkLogAutoUpdate returns a log:
		// green with the last sync date when local and server status are both OK, yellow when
		// local succeeded but the server reported an error, and red otherwise, with an action that
		// opens the sync center.
		if(showSnack && PreferenceManager.getInstance().isAutoUpdate()){
			AutoUpdateStatus log = PreferenceManager.getInstance().checkLogAutoUpdate();

			if(log != null){
				TSnackbar snackbar = TSnackbar.make(findViewById(R.id.flContent), "", Snackbar.LENGTH_INDEFINITE);
				View snackbarView = snackbar.getView();
				TextView snackTextView = snackbarView.findViewById(R.id.snackbar_text);
				// Allows up to four lines so the longer status texts are not cut off.
				snackTextView.setMaxLines(4);

				if(log.getStatus() == AutoUpdateStatus.Status.SUCCESS && log.getStatusServer() == FireBaseData.Status.OK){
					snackTextView.setText(Extentions.formatTextLastSync(log.getData()) );
					snackbarView.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.green_success));
					snackbar.setActionTextColor(ResourcesUtil.getColorFromResources(R.color.black));
					snackbar.setAction(R.string.label_entendi, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							snackbar.dismiss();
						}
					});
				}else if(log.getStatus() == AutoUpdateStatus.Status.SUCCESS && log.getStatusServer() == FireBaseData.Status.ERRO){
					snackTextView.setText(getString(R.string.geracao_com_erro));
					snackbarView.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.yellow_alert));
					snackbar.setActionTextColor(ResourcesUtil.getColorFromResources(R.color.black));
					snackbar.setAction(R.string.label_entendi, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							snackbar.dismiss();
						}
					});
				}else {
					snackTextView.setText(R.string.falha_att_auto);
					snackTextView.setTextColor(ResourcesUtil.getColorFromResources(R.color.white));
					snackbarView.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.red_error));
					snackbar.setAction(R.string.sync, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Checks the sync entry and runs the same path as a tap on it in the
							// drawer.
							navigationView.getMenu().findItem(R.id.nav_sync).setChecked(true);
							onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_sync));
						}
					});
				}
				snackbar.show();

			}
		}

		showSnack = false;



        // Geofence notification records are cleared each time this activity is created.
        Database.TABLE_GEOFENCE_NOTIFICATION.deleteAll();

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The license expiry warning runs after the view hierarchy is ready.
		mensagemVencimentoLicenca();
	}

	/**
	 * Toasts a license warning 2 seconds after start when at most 10 days remain; the per-second
	 * ticks are ignored. A negative count shows the expired text and 0 shows the expires-today
	 * text. A value of 1 gives the singular text, while 5 gives the plural text formatted with 5.
	 * Failures are logged under "onActivityCreated".
	 */
	private void mensagemVencimentoLicenca() {
		try {
			final Long diasRestantes = AGOLUtils.getTempoParaExpirar();
			if (diasRestantes != null && diasRestantes <= 10) {

				new CountDownTimer(2000, 1000) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						String texto = "";

						if (diasRestantes < 0) {
							texto = getString(R.string.about_txt_days_rest_lgn_nes_exp_txt);
						} else if (diasRestantes == 0) {
							texto = getString(R.string.about_txt_days_rest_lgn_nes_hj_txt);
						} else if (diasRestantes == 1) {
							texto = String.format(getString(R.string.about_txt_days_rest_one_txt_comp), diasRestantes);
						} else {
							texto = String.format(getString(R.string.about_txt_days_rest_txt_comp), diasRestantes);
						}
						Toast.makeText(GISagriMobileActivity.this, texto, Toast.LENGTH_LONG).show();
					}
				}.start();

			}

		} catch (Exception e) {
			ExceptionManager.writeLog(this.getClass().getName(), "onActivityCreated", e);
		}
	}

	/**
	 * Runs the licensing call on a background thread with the second argument false; exceptions
	 * are printed and swallowed, and nothing is reported back to the UI.
	 */
	public void doUpdateClientInfo(final String licenseKey) {
		new AsyncTask<Void, Integer, Void>() {
			GISagriLicensing licensing;
			@Override
			protected Void doInBackground(Void... voids) {

				try {
					licensing = new GISagriLicensing(GISagriMobileActivity.this);
					licensing.licensingApplication(licenseKey, false);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}

				return null;
			}
		}.execute();
	}

	/**
	 * Returns the position of the first checked top-level menu item, or -1 if none is checked; for
	 * example, a checked third item gives 2. It is used after a client change to run the current
	 * selection again.
	 */
	private int getCheckedItem(NavigationView navigationView) {
		Menu m = navigationView.getMenu();
		for (int i=0;i<m.size();i++) {
			MenuItem mi = m.getItem(i);
			if(mi.isChecked())
				return i;
		}
		return -1;
	}

	/**
	 * Shows the current client name and, when client groups exist, makes the header open a
	 * searchable list of them. With an empty list the selector icon is hidden and no click
	 * listener is attached.
	 */
	private void changeLayoutToMulticlientMode(View headerLayout) {
		nomeEmpresa = headerLayout.findViewById(R.id.menu_txt_empresa);
		TextView nomeCliente = headerLayout.findViewById(R.id.menu_txt_cliente);

		nomeCliente.setText(PreferenceManager.getInstance().getCurrentClientName());
		final TextView finalNomeCliente = nomeCliente;
		RelativeLayout multiclientSelectedClient = headerLayout.findViewById(R.id.multiclient_selected_client);

		final List<GrupoUnidadeGestao> lista = Database.TABLE_GIS_GRUPO_UNIDADE_GESTAO.getGrupoUnidadeGestaoOrdered();

		if(lista.size() == 0){
			ImageView iv_selectedClient = headerLayout.findViewById(R.id.iv_select_client);
			iv_selectedClient.setVisibility(View.INVISIBLE);
			return;
		}

		multiclientSelectedClient.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any earlier dialog tagged "dialog" is removed first so only one list is open;
				// this uses the framework FragmentManager, not the support one.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				android.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				List<GrupoUnidadeGestaoSearchableItem> items = new LinkedList<>();

				// Each group is marked selected when its code equals the stored current client
				// code, so the list highlights the active client.
				int idx = PreferenceManager.getInstance().getCurrentClientCode();

				for (GrupoUnidadeGestao item: lista) {
					items.add(new GrupoUnidadeGestaoSearchableItem(item.getCdGrupoUnidadeGestao(), item.getDcrGrupoUnidadeGestao(), item.getCdGrupoUnidadeGestao() == idx));
				}

				// Create and show the dialog.
				final SearchableListDialog dialogSearchGrupoUnidadeGestao = SearchableListDialog.newInstance()
						.setTitle(getString(R.string.label_select_client))
						.setPositiveButton(String.valueOf(getResources().getText(R.string.identify_close)), (dialog, which) -> {

						});

				SearchableDialogAdapter.SearchableItemOnClick searchableItemOnClick =new SearchableDialogAdapter.SearchableItemOnClick() {
					@Override
					public void onItemClick(GrupoUnidadeGestaoSearchableItem item) {
						// change client
						if(!item.isSelected()){
							// A client with offline data is switched in place, and the checked
							// drawer entry is selected again so its fragment reloads with the new
							// client's data. Other clients open the offline selection screen in
							// reselect mode.
							if(item.isOfflineAvailable()){
								changeClient(item);
								finalNomeCliente.setText(item.getDescription());
								int idx = getCheckedItem(navigationView);
								if(idx > -1){
									onNavigationItemSelected(navigationView.getMenu().getItem(idx));
								}
							}else {
								Intent intent = new Intent(getApplicationContext(), MultiCompanyOfflineSelection.class);
								Bundle bundle = new Bundle();
								bundle.putInt(MultiCompanyOfflineSelection.OPTIONS, MultiCompanyOfflineSelection.OPTIONS_RESELECT);
								intent.putExtras(bundle);
								startActivity(intent);
							}

						}
						// The dialog closes in every branch, including after the offline selection
						// screen is started.
						dialogSearchGrupoUnidadeGestao.dismiss();
					}
				};
				dialogSearchGrupoUnidadeGestao.setAdapter(new SearchableDialogAdapter(items,searchableItemOnClick));
				dialogSearchGrupoUnidadeGestao.show(ft, "dialog");
			}
		});
	}

	/**
	 * Stores the chosen client in preferences, then points the base register table at that
	 * client's database. For client id 7 the path is the work folder followed by
	 * "//7_basecadastro/7_basecadastro.db". The progress dialog is dismissed in finally even when
	 * saving fails, and the failure is only logged.
	 */
	private void changeClient(GrupoUnidadeGestaoSearchableItem client){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog dialog = DialogUtils.createProgressDialog(GISagriMobileActivity.this, getString(R.string.multiclient_change_cliente), null,true);
				try {
					PreferenceManager.getInstance().setClientPreferences(client.getId(), client.getDescription());
					String path_db = FileManager.getCurrentWorkFolderOnlyToRead()+"/"+String.format("/%s_basecadastro/%s_basecadastro.db", client.getId(), client.getId());
					Database.TABLE_CFG_BASE_CADASTRO.saveBaseToDB(path_db);
				}catch (Exception ex){
					ExceptionManager.writeLog(this.getClass().getName(),"changeClient -> run",ex);
				}finally {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Connectivity changes get no reaction through this interface; the receiver listener in
	 * onCreate handles the mobile-data case.
	 */
	@Override
	public void statusInternetChanged(Boolean connected) {
	}


	/**
	 * Exposes the drawer so fragments can work with it.
	 */
	public DrawerLayout getNavigationDrawer() {
		return drawer;
	}
	public NavigationView getNavigationView(){
		return navigationView;
	}
	/**
	 * On a first access with the sync center enabled, opens the sync center. Otherwise, with no
	 * notification extra (-1) it opens the map entry, and with any other action it opens the sync
	 * center.
	 */
	private void selectCurrentFragment(NavigationView navigationView)
	{
		if (PreferenceManager.hasSyncCenter() && PreferenceManager.getInstance().isUserFirstAccess())
		{
			navigationView.getMenu().findItem(R.id.nav_sync).setChecked(true);
			onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_sync));
		}else {
			int action = getIntent().getIntExtra(NOTIFICATION_ACTION, -1);
			Log.i("GISagriMobileAct", String.valueOf(action));
			if(action == -1){
				navigationView.getMenu().findItem(R.id.nav_map).setChecked(true);
				onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_map));
			}else {
				if(action == NOTIFICATION_ACTION_CANCEL_DOWNLOAD)
					UpdateCheckService.cancelAutoUpdate();
				navigationView.getMenu().findItem(R.id.nav_sync).setChecked(true);
				onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_sync));
			}
		}
	}

	/**
	 * Builds the dialog from the current fragment's view context, so a fragment with a view must
	 * be showing; the dialog cannot be cancelled by the user.
	 */
	private void showProgressBar(String title, String msg) {
		loading = new ProgressDialog(
				currentFragment.getView().getContext());
		loading.setIndeterminate(false);
		if (title.equals(""))
			loading.setTitle(title);
		loading.setMessage(msg);
		loading.setCancelable(false);
		loading.show();
	}

	/**
	 * Safe to call when no dialog was created or it is already closed.
	 */
	private void dismissProgressBar() {
		if (loading != null && loading.isShowing())
			loading.dismiss();
	}
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The first back press only closes an open drawer; the next one performs the normal back
		// action.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_gisagri_drawer, menu);
		// Returning false keeps the inflated menu from being displayed in the action bar.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings action is consumed with no effect.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Detaches the receiver; its unregistration already happened in onPause.
		if(cr!=null)
			cr.detach(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistered here because onResume registers it again on every return.
		if(cr!=null)
			unregisterReceiver(cr);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the company label only while it is visible, so a client name changed while the
		// activity was paused appears on return.
		MSG_LOST_CONNECTION=false;
		if (nomeEmpresa!=null && nomeEmpresa.getVisibility()==View.VISIBLE)
			nomeEmpresa.setText(PreferenceManager.getInstance().getGeneralPreferences("client"));
		if(cr!=null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				registerReceiver(cr,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), RECEIVER_EXPORTED);
			} else {
				registerReceiver(cr,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			}
		}
	}

	/**
	 * Resets currentFragment, shows the action bar unless this is the first access, and puts the
	 * sync icon back on the button. Each entry then picks a fragment class and sets up the button;
	 * the return value tells the drawer whether to mark the item selected. Entries that start
	 * another activity return false, and an unknown id returns true without changing anything.
	 */
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		Class<?> fragmentClass = null;

		currentFragment = null;

		if (!PreferenceManager.getInstance().isUserFirstAccess())
			getSupportActionBar().show();

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setImageDrawable(ResourcesUtil.getDrawableFromResources(GISagriMobileActivity.this, R.drawable.ic_menu_sync_white));

		switch (id) {
			case R.id.nav_map:
				// With the sync center enabled the map entry shows MenuMyMaps; otherwise
				// MenuOfflineMaps, whose sync button is set up by
				// refreshSyncButtonOfflineMapVisibility.
				fragmentClass = PreferenceManager.hasSyncCenter() ? MenuMyMaps.class : MenuOfflineMaps.class;
				fab.hide();
				refreshSyncButtonOfflineMapVisibility();
				break;
			case R.id.nav_edit:
				fragmentClass = MenuEditaveis.class;
				refreshSyncEditaveisButtonVisibility();
				fab.setOnClickListener(getClickListenerSyncEditaveis());
				// The item is unchecked here and then checked again by callFragment below.
				item.setChecked(false);
				showDialogCheckConnection();
				break;
			case R.id.nav_event:
				if (CheckTools.hasWorkflowTool()) {
					fragmentClass = MenuWorkflowEdicao.class;
					fab.setOnClickListener(getClickListenerSyncWorkflow());
				}
				else {
					fragmentClass = MenuEventos.class;
					fab.setOnClickListener(getClickListenerSyncEvents());
				}
				refreshSyncEventosButtonVisibility();
				showDialogCheckConnection();
				break;
			case R.id.nav_download:
				fragmentClass = PreferenceManager.hasSyncCenter() ? MenuDownloadMaps.class : br.evvotec.gisagri.fragments.main.menus.MenuDownloadMaps.class;
				// The button is hidden only when online; offline it keeps whatever visibility the
				// previous entry left.
				if(ConnectivityChangeReceiver.isOnline())
					fab.hide();
				break;
			case R.id.nav_sync:
				fragmentClass = SyncCenterFragment.class;
				fab.hide();
				fab.setImageDrawable(ResourcesUtil.getDrawableFromResources(GISagriMobileActivity.this, R.drawable.ic_menu_download_white));
				fab.setOnClickListener(getClickListenerSyncCenter());
				// On cellular data a confirmation is shown first. The fragment is built now so the
				// "yes" handler can show it through callFragment, and returning false leaves the
				// item unmarked until then; "no" does nothing.
				if (ConnectivityChangeReceiver.getConnectionType() == NetworkCapabilities.TRANSPORT_CELLULAR) {
					DialogUtils.showConfirmDialog(this, getString(R.string.edit_ftr_tit_msg_alert), getString(R.string.utilizando_dados_moveis_gostaria_continuar), getString(R.string.lgn_esri_btn_basic_yes), (dialogInterface, i) -> callFragment(item), getString(R.string.lgn_esri_btn_basic_no), (dialogInterface, i) -> {
					});
					try {
						currentFragment = (Fragment) fragmentClass.newInstance();
					} catch (Exception e) {
						ExceptionManager.writeLog(this.getClass().getName(), "onNavigationItemSelected", e);
					}
					return false;
				}
				break;
			case R.id.nav_logout:
				if (getApplicationContext() != null){
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both dialog buttons share this listener; only the positive one
							// clears the last user, removes the offline notification, re-arms the
							// connection alert and moves to the login screen, finishing this
							// activity.
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								PreferenceManager.getInstance().setLastUser("","");
								NotificationUtils.cancelNotificationForOfflineMode(GISagriMobileActivity.this);
								DIALOG_NOT_CONNECTION=true;
								PreferenceManager.getInstance().getEnvironmentPreference("FIREBASE_TOPIC");
								Intent intent = new Intent(getApplicationContext(), AppLoginActivity.class);
								startActivity(intent);
								GISagriMobileActivity.this.finish();
							}
						}
					};
					String exit = GISagriApplication.getAppContext().getResources().getString(R.string.act_exit_confirm);
					DialogUtils.showConfirmDialog(this,
							GISagriApplication.getAppContext().getResources().getString(R.string.act_exit),
							exit,
							GISagriApplication.getAppContext().getResources().getString(R.string.act_exit_y),
							onClickListener,
							GISagriApplication.getAppContext().getResources().getString(R.string.act_exit_n), onClickListener);
					// Returns before the fragment is built, so the logout entry never replaces the
					// content.
					return true;
				}
				break;
			case R.id.nav_fileExplorer:

				fragmentClass = FileExplore.class;
				fab.hide();
				break;
			case R.id.nav_settings:
				final Intent intent1 = new Intent(getApplicationContext(), PreferencesActivity.class);
				startActivity(intent1);
				// Settings and help open their own activities and return false, so the current
				// fragment stays in place.
				return false;
			case R.id.nav_gisagri_help:

				startActivity(new Intent(getApplicationContext(), HelpActivity.class));
				return false;
			default:
				return true;
		}

		// The fragment is built by reflection through its no-argument constructor; a failure is
		// logged and leaves currentFragment null.
		try {
			currentFragment = (Fragment) fragmentClass.newInstance();
		} catch (Exception e) {
			ExceptionManager.writeLog(this.getClass().getName(),"onNavigationItemSelected",e);
		}

		callFragment(item);
		return true;
	}

	/**
	 * Replaces the content frame with currentFragment, marks the item, sets the title and closes
	 * the drawer; currentFragment must already be set.
	 */
	private void callFragment(MenuItem item) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Insert the fragment by replacing any existing fragment
		fragmentManager.beginTransaction().replace(R.id.flContent, currentFragment).commit();

		// Highlight the selected item has been done by NavigationView
		item.setChecked(true);
		// Set action bar title
		setTitle(item.getTitle());
		// Close the navigation drawer
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
	}

	/**
	 * Online opens the offline-map sync options; offline shows an alert only when the connection
	 * itself is disabled.
	 */
	private View.OnClickListener getClickListenerSyncMaps() {
		final Activity currentActivity = this;
		return view -> {
			if (ConnectivityChangeReceiver.isOnline()) {
				MenuOfflineMaps.showSyncOptions(currentActivity,null);
			} else {
				if (!ConnectivityChangeReceiver.isConnectionEnable())
					DialogUtils.showAlertDialog(currentActivity, getString(R.string.txt_no_internet_alert), getString(R.string.txt_no_internet_msg));
			}
		};
	}

	/**
	 * The reachability check runs in the background. The no-internet download alert appears when
	 * the intranet is unreachable or the sync center is enabled, unless offline mode is on.
	 */
	private View.OnLongClickListener getLongClickListenerSyncMaps() {
		final Activity currentActivity = this;
		return view -> {
			new AsyncTask<Void, Integer, Void>() {
				boolean online = false;

				@Override
				protected Void doInBackground(Void... params) {
					online = RestConnectionManager.isConnectedIntranet(currentActivity);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if ((!online || PreferenceManager.hasSyncCenter()) && !PreferenceManager.isOfflineMode())
					{
						DialogUtils.showAlertDialog(currentActivity, getString(R.string.txt_no_internet_ttl), getString(R.string.txt_no_internet_down_map));
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return false;
		};
	}

	/**
	 * Collects the user's editions with status "CLOSED" and marks each one as new or not through
	 * isEdicaoNovo before sending. An empty list sends nothing, so this path never reaches the
	 * status-only branch of enviarWorkFlow.
	 */
	private View.OnClickListener getClickListenerSyncWorkflow() {
		return view -> {
			List<WorkflowEdicao> workflowEdicaoListSync = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(GISagriApplication.getLoggedUser().getCdUsuario(), "CLOSED");
			List<WorkflowEdicao> list = new ArrayList<>();
			for (WorkflowEdicao w : workflowEdicaoListSync) {
				isEdicaoNovo(w);
				list.add(w);
			}
			if (!list.isEmpty())
			{
				enviarWorkFlow(list);
			}
		};
	}

	/**
	 * A non-empty list asks for confirmation and then runs workflowSyncTask; a null or empty list
	 * skips sending and only refreshes the statuses of pending items.
	 */
	private void enviarWorkFlow(List<WorkflowEdicao> workflowEdicaoListSync) {
		if(workflowEdicaoListSync != null && workflowEdicaoListSync.size() > 0){
			DialogInterface.OnClickListener yes = (dialogInterface, i) -> new workflowSyncTask(workflowEdicaoListSync).execute();
			DialogInterface.OnClickListener no = (dialogInterface, i) -> {};
			DialogUtils.showConfirmDialog(this,getString(R.string.label_workflow),getString(R.string.workflow_tool_sync_workflow),getString(R.string.label_sim), yes, getString(R.string.label_nao), no);
		}else {
			List<WorkflowItemEdicao> workflowItemEdicaoListSync = Database.TABLE_WORKFLOW_ITEM_EDICAO.getItemsForSync(GISagriApplication.getLoggedUser().getCdUsuario());
			new workflowUpdateTask(workflowItemEdicaoListSync).execute();
		}
	}



	/**
	 * An edition counts as new when its item has no task key or its key is "Start" in any case;
	 * "start" gives true and "Review" gives false. workflowSyncTask uses this flag to decide
	 * whether to start a workflow.
	 */
	private boolean isEdicaoNovo(WorkflowEdicao w) {
		WorkflowItemEdicao item = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(w.getCdWorkflowEdicao());
		w.setWorkflowNovo((item.getTaskKey()!= null)? item.getTaskKey().equalsIgnoreCase("Start"):true);
		return w.isWorkflowNovo();
	}

	/**
	 * These three callbacks replace the content directly and leave currentFragment unchanged.
	 */
	@Override
	public void onButtonNewDownloadClicked() {
		getSupportFragmentManager().beginTransaction().replace(R.id.flContent, new MenuDownloadMaps() ).commit();
	}
	@Override
	public void onButtonDownloadClicked() {
		getSupportFragmentManager().beginTransaction().replace(R.id.flContent, new br.evvotec.gisagri.fragments.main.menus.MenuDownloadMaps() ).commit();
	}
	@Override
	public void onButtonSyncCenterClicked() {
		getSupportFragmentManager().beginTransaction().replace(R.id.flContent, new SyncCenterFragment() ).commit();
	}


	/**
	 * Collects the hub workflow ids of the given items and asks the hub for their task statuses;
	 * each returned task updates its local item. Hub errors are printed and swallowed, and the
	 * list is still refreshed afterwards.
	 */
	private class workflowUpdateTask extends AsyncTask<Void, Integer, Void> {

		List<WorkflowItemEdicao> workflowItemEdicaoListSync;

		workflowUpdateTask(List<WorkflowItemEdicao> workflowItemEdicaoListSync)
		{
			this.workflowItemEdicaoListSync = workflowItemEdicaoListSync;
		}

		@Override
		protected void onPreExecute()
		{
			// Opens the progress dialog, so a fragment with a view must be showing when this task
			// starts.
			showProgressBar("", getString(R.string.workflow_tool_loading));
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			List<String> workflowsIds = new ArrayList<>();
			for (WorkflowItemEdicao workflowItemEdicao : workflowItemEdicaoListSync)
			{
				workflowsIds.add(workflowItemEdicao.getWorkflowId());
			}

			PreferenceManager.getInstance().getEnvironmentPreference("EVVOTEC_HUB_CD_EMPRESA");
			try
			{
				EvvotecHub evvotecHub = new EvvotecHub();
				List<WorkflowInstanceTask> tasks= evvotecHub.getWorkflowInstancesTasksStatus(workflowsIds);
				for (WorkflowInstanceTask task: tasks) {
					task.updateItemWorkflow();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			dismissProgressBar();
			// The workflow list is refreshed only when it is the fragment on screen.
			if (currentFragment instanceof MenuWorkflowEdicao)
			{
				runOnUiThread(() -> ((MenuWorkflowEdicao)currentFragment).refresh());
			}
		}
	}

	/**
	 * For each edition, every item that has a hub workflow id completes its current task, and
	 * items of a new edition without an id start a workflow. Items that match neither branch are
	 * skipped but still advance the progress bar. An edition is marked "SYNCRONIZED" only when
	 * none of its items failed.
	 */
	private class workflowSyncTask extends AsyncTask<Void, Integer, Void> {

		List<WorkflowEdicao> workflowEdicaoList;

		ProgressDialog progressDialog;

		workflowSyncTask(List<WorkflowEdicao> workflowEdicaoList)
		{
			this.workflowEdicaoList = workflowEdicaoList;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// onPreExecute already runs on the UI thread, so the dialog is created right away,
			// before doInBackground uses it.
			runOnUiThread(() ->
			{
				progressDialog = ProgressUtil.downloadProgressDialog(GISagriMobileActivity.this,getString(R.string.sync_workflow_message), getString(R.string.sync_workflow_titulo));
				progressDialog.setMax(workflowEdicaoList.size());
				progressDialog.show();
			});
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				for (WorkflowEdicao workflowEdicao : workflowEdicaoList)
				{
					// Starts true for each edition; a failure in any item turns it false, and the
					// edition then keeps its status for a later attempt.
					boolean success = true;
					//Pegar todos os ItemWorkflow de uma edição
					List<WorkflowItemEdicao> itemWorkflowEdicaoList = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(workflowEdicao.getCdWorkflowEdicao(), false);
					//Mandar os ItemWorkflow finalizar
					List<String> workflowEdicaoCompleteIds = new ArrayList<>();
					for (WorkflowItemEdicao w: itemWorkflowEdicaoList)
					{
						if(w.getWorkflowId() != null && !w.getWorkflowId().equals("")){
							//Complete Workflow.
							try {
								// The scopes are built in completion mode (second argument true),
								// and a failure callback stores the hub's error message on the
								// edition.
								String scopes = new WorkflowSync(GISagriMobileActivity.this,null).convertToJsonScopes(w,true);
								EvvotecHub evvotecHub = new EvvotecHub();
								evvotecHub.setSyncCompleteWorkflowListener(new SyncCompleteWorkflowListener() {
									@Override
									public Void onFailSync(String messageError) {
										Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicaoMsgError(workflowEdicao.getCdWorkflowEdicao(), messageError);
										return null;
									}
								});
								Object[] response = evvotecHub.completeTaskByTaskKey(scopes,w);
								// A non-blank first element becomes the item's new identification
								// and queues its id for the status refresh. An empty response is a
								// failure, while a blank first element counts as neither.
								if(response.length >= 1){
									String newTicket = response[0].toString();
									if(!TextUtils.isEmpty(newTicket))
									{
										w.setWorkflowIdentification(newTicket);
										Database.TABLE_WORKFLOW_ITEM_EDICAO.updateWorkflowItemEdicao(w);
										workflowEdicaoCompleteIds.add(w.getWorkflowId());
									}
								}else {
									success = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
								success = false;
							}
						}else if(workflowEdicao.isWorkflowNovo()) {
							//Start Workflow.
							try {
								// Joins every geometry with commas inside brackets; two geometries
								// {a} and {b} give "[{a},{b}]". The item must have at least one
								// geometry, because get(0) is read first.
								StringBuilder geometries = new StringBuilder();
								geometries.append(w.getGeometriaJsonList().get(0).getGeometriaJson());
								for(int i = 1; i < w.getGeometriaJsonList().size(); i++){
									geometries.append(","); //Separar por "," -> [{},{}]
									geometries.append(w.getGeometriaJsonList().get(i).getGeometriaJson());
								}
								WorkflowSync.WorkflowStartItem workflowStartItem = new WorkflowSync.WorkflowStartItem(workflowEdicao.getProcessId(),
										new WorkflowSync(GISagriMobileActivity.this,null).convertToJsonScopes(w,false), "["+ geometries.toString() +"]", w.getGuid());

								// Gson serializes scopes and geometries as JSON strings; replacing
								// them with parsed arrays sends them as nested JSON instead of
								// quoted text.
								Gson gson = new Gson();
								String jsonObjectString = gson.toJson(workflowStartItem);

								JSONObject dataObject = new JSONObject(jsonObjectString);
								JSONArray scopes = new JSONArray(workflowStartItem.getScopes());
								JSONArray geometriasJSON = new JSONArray(workflowStartItem.getGeometries());

								dataObject.put("scopes", scopes);
								dataObject.put("geometries", geometriasJSON);

								String jsonObjectNewString = dataObject.toString();

								EvvotecHub evvotecHub = new EvvotecHub();
								evvotecHub.setSyncStartWorkflowListener(new SyncStartWorkflowListener() {
									@Override
									public Void onFailSync(String messageError) {
										Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicaoMsgError(workflowEdicao.getCdWorkflowEdicao(), messageError);
										return null;
									}
								});
								Object[] response = evvotecHub.startWorkflow(jsonObjectNewString);

								// The response needs at least two elements: [0] is the ticket, [1]
								// the status, and an optional [2] the identification.
								// ["T1","sucesso"] sets both id and identification to T1, while
								// ["T1","sucesso","W9"] sets id T1 and identification W9.
								if(response.length > 1){
									String status = response[1].toString();
									if("sucesso".equals(status) ){
										String newTicket = response[0].toString();
										String workflowTicket;
										if(response.length > 2 && response[2] != null){
											workflowTicket = response[2].toString();
										}else {
											workflowTicket = newTicket;
										}
										if(!TextUtils.isEmpty(newTicket))
										{
											w.setWorkflowId(newTicket);
											w.setWorkflowIdentification(workflowTicket);
											Database.TABLE_WORKFLOW_ITEM_EDICAO.updateWorkflowItemEdicao(w);
											workflowEdicaoCompleteIds.add(w.getWorkflowId());
										}

									}else if("suspenso".equals(status)){
										Database.TABLE_WORKFLOW_ITEM_EDICAO.deleteWorkflowItemEdicao(w);
									}else {
										success = false;
									}
								}else {
									success = false;
								}
							}catch (Exception e) {
								e.printStackTrace();
								success = false;
							}
						}
						// Posted to the UI thread because the dialog cannot be touched from this
						// background thread.
						runOnUiThread(()->progressDialog.incrementProgressBy(1));
					}

					// Refreshes the statuses of only the items completed or started in this
					// edition; a failure here shows a message but does not change success.
					try {
						EvvotecHub evvotecHub = new EvvotecHub();
						List<WorkflowInstanceTask> tasks = evvotecHub.getWorkflowInstancesTasksStatus(workflowEdicaoCompleteIds);
						if(tasks!=null) {
							for (WorkflowInstanceTask task: tasks) {
								task.updateItemWorkflow();
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
						Snackbar.make(getCurrentFragment().getView(),getString(R.string.erro_workflow_item_status),Snackbar.LENGTH_LONG).show();
					}

					if(success){
						Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicaoStatus(workflowEdicao.getCdWorkflowEdicao(),"SYNCRONIZED");
					}else {
						Snackbar.make(getCurrentFragment().getView(),getString(R.string.erro_workflow_item_status),Snackbar.LENGTH_LONG).show();
					}
				}
			}catch (Exception e) {
				Snackbar.make(getCurrentFragment().getView(),getString(R.string.erro_workflow_item_status),Snackbar.LENGTH_LONG).show();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);
			// After sending, every item still pending for the user gets its status refreshed.
			progressDialog.dismiss();
			List<WorkflowItemEdicao> workflowItemEdicaoListSync = Database.TABLE_WORKFLOW_ITEM_EDICAO.getItemsForSync(GISagriApplication.getLoggedUser().getCdUsuario());
			new workflowUpdateTask(workflowItemEdicaoListSync).execute();
		}
	}

	/**
	 * Sends every event waiting for sync through the authenticated client and records the outcome
	 * of each one in a sync history. The bar shows (done*100)/sent, so 3 of 4 gives 75. The final
	 * dialog compares successes with the total number of waiting events, including any that could
	 * not be converted to JSON.
	 */
	private void syncEventosAuth(final ParameterRunnable runOnFinish) {
		final Activity activity = this;

		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setMessage(String.format(getString(R.string.sync_evento_sincronizando) ," "));
		progressDialog.setCancelable(false);

		new AsyncTask<Void, Integer, Void>() {
			int failCounter = 0;
			int successCounter = 0;
			int sendCounter = 0;
			int total = 0;
			List<Long> codigosEvento;
			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try{
					codigosEvento = Database.TABLE_CFG_EVENTO.getAllCdEventoToSync();
					total = codigosEvento.size();
					List<JSONObject> events = new ArrayList<>();
					// each answer comes with its event's position in events, so the codes sent are kept in that order
					List<Long> codigosEnviados = new ArrayList<>();
					for (int i = 0; i < codigosEvento.size(); i++) {
						JSONObject eventoAsJson = Database.TABLE_CFG_EVENTO.getEventoAsJson(codigosEvento.get(i));
						if(eventoAsJson != null )
						{
							sendCounter++;
							events.add(eventoAsJson);
							codigosEnviados.add(codigosEvento.get(i));
						}
					}

					// The history record is created with the count of all waiting events, not just
					// the ones sent.
					final long cdEventoHist = Database.TABLE_GIS_EVENTO_SYNC.createEventHist(codigosEvento.size());

					GisagriMobile gisagriMobile = new GisagriMobile();
					gisagriMobile.setOnSuccessListener((json, index) -> {
						successCounter++;
						publishProgress(failCounter + successCounter, events.size());
						Database.TABLE_GIS_EVENTO_ITEM_SYNC.saveEventHistory(cdEventoHist, json, codigosEnviados.get(index),true);
						// Only successes raise the success count in the history record; failures
						// are stored as items only.
						Database.TABLE_GIS_EVENTO_SYNC.updateSuccessCount(cdEventoHist);
					});
					gisagriMobile.setOnFailListener(new AbstractGisRestSecurity.FailListener() {
						@Override
						public void onFail(String message, int index) {
							failCounter++;
							publishProgress(failCounter + successCounter, events.size());
							Database.TABLE_GIS_EVENTO_ITEM_SYNC.saveEventHistory(cdEventoHist, message, codigosEnviados.get(index),false);
							ExceptionManager.writeLog(this.getClass().getName(),"syncEventosAuth: CdEvento:" + String.valueOf(codigosEnviados.get(index)) ,message);
						}
					});
					gisagriMobile.uploadOcorrencias(events);
				}catch (Exception ex){
					ExceptionManager.writeLog(this.getClass().getName(),"syncEventosAuth > doInBackground",ex);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... successEvents) {
				progressDialog.setProgress((successEvents[0] * 100)/successEvents[1]);
			}

			// All succeeded gives the success dialog, none the error dialog, and a mix the alert.
			// With zero waiting events, total equals successCounter, so the success dialog
			// appears.
			@Override
			protected void onPostExecute(Void result) {
				progressDialog.dismiss();
				if(total == successCounter){
					DialogUtils.showSuccessDialog(GISagriMobileActivity.this,getString(R.string.sync),getString(R.string.sync_eventos_total)
							+ " "+total+ "\n"+
							getString(R.string.sync_eventos_enviados)+ ": "+sendCounter+ "\n"+
							getString(R.string.success)+ ": "+successCounter);
				}else if(successCounter == 0){
					DialogUtils.showErrorDialog(GISagriMobileActivity.this,getString(R.string.sync),getString(R.string.sync_eventos_total)
										+ " "+total+ "\n"+
										getString(R.string.sync_eventos_enviados)+ ": "+sendCounter+ "\n"+
										getString(R.string.success)+ ": "+successCounter);
				}else {
					DialogUtils.showAlertDialog(GISagriMobileActivity.this,getString(R.string.sync),getString(R.string.sync_eventos_total)
							+ " "+total+ "\n"+
							getString(R.string.sync_eventos_enviados)+ ": "+sendCounter+ "\n"+
							getString(R.string.success)+ ": "+successCounter);
				}
				// The callback runs after the dialog has been shown, whatever the outcome.
				if(runOnFinish != null)
					runOnFinish.run();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);



	}

	/**
	 * With the workflow tool the button shows whenever the user has editions, regardless of
	 * connectivity. Otherwise it needs saved events and a reachable intranet. The database reads
	 * run in onPostExecute, on the UI thread.
	 */
	public void refreshSyncEventosButtonVisibility()
	{
		final FloatingActionButton fabSyncEvents = (FloatingActionButton) findViewById(R.id.fab);
		if (fabSyncEvents != null) {
			final Activity currentActivity = this;
			new AsyncTask<Void, Integer, Void>() {
				boolean online = false;
				@Override
				protected Void doInBackground(Void... params) {
					online = RESTConnection.isConnectedIntranet(currentActivity);
					return null;
				}

				@Override
				protected void onPostExecute(Void result){
					if (CheckTools.hasWorkflowTool()) {
						int workflowEdicaoCount = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoCount(GISagriApplication.getLoggedUser().getCdUsuario());
						if (workflowEdicaoCount > 0)
							fabSyncEvents.show();
						else
							fabSyncEvents.hide();
					}
					else {
						List<Evento> eventosList = Database.TABLE_CFG_EVENTO.getAllEvento();
						if (eventosList != null && eventosList.size() > 0 && online)
							fabSyncEvents.show();
						else
							fabSyncEvents.hide();
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}



	/**
	 * Checks the intranet in the background. When online, it alerts if there are no events and
	 * otherwise asks for confirmation. With the sync center enabled it uses syncEventosAuth,
	 * otherwise EventoSync. When offline, it alerts only if the connection itself is disabled.
	 */
	private View.OnClickListener getClickListenerSyncEvents() {
		final Activity currentActivity = this;
		return view -> {
			new AsyncTask<Void, Void, Boolean>()
			{
				protected Boolean doInBackground(Void... params)
				{
					return RestConnectionManager.isConnectedIntranet(currentActivity);
				}

				protected void onPostExecute(Boolean isOnline)
				{
					if (isOnline)
					{
						//Check if has events
						if(Database.TABLE_CFG_EVENTO.qtdEvento() == 0){
							DialogUtils.showAlertDialog(currentActivity,getString(R.string.sync_evt_tit_sync),getString(R.string.sync_evt_n_evt_sync));
						}else {
							//Send events.
							final ParameterRunnable runnable = new ParameterRunnable() {
								@Override
								public void run() {
									// After sending, the button visibility is recomputed and the
									// event list reloads if it is on screen.
									refreshSyncEventosButtonVisibility();
									if(currentFragment instanceof MenuEventos){
										((MenuEventos) currentFragment).refreshEventosPosSync();
									}
								}
							};

							DialogInterface.OnClickListener onClickListener = (dialog, which) ->
							{
								// The shared listener also receives the "no" button, so only the
								// positive button starts sending.
								if (which == DialogInterface.BUTTON_POSITIVE)
								{
									if(PreferenceManager.hasSyncCenter())
										syncEventosAuth(runnable);
									else
										EventoSync.syncEventos(currentActivity, runnable);
								}
							};

							String exit = GISagriApplication.getAppContext().getResources().getString(R.string.dialog_txt_confirm_sync_eventos);
							String title = GISagriApplication.getAppContext().getResources().getString(R.string.dialog_tit_confirm_sync_eventos);
							String yes = GISagriApplication.getAppContext().getResources().getString(R.string.label_sim);
							String no = GISagriApplication.getAppContext().getResources().getString(R.string.label_nao);

							DialogUtils.showConfirmDialog(currentActivity, title, exit, yes, onClickListener, no, onClickListener);
						}
					} else {
						if (!ConnectivityChangeReceiver.isConnectionEnable())
							DialogUtils.showAlertDialog(currentActivity, getString(R.string.txt_no_internet_alert), getString(R.string.txt_no_internet_ttl));
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		};
	}

	/**
	 * The button only forwards the click to the sync center fragment and does nothing while
	 * another fragment is showing.
	 */
	private View.OnClickListener getClickListenerSyncCenter() {
		return view -> {

			if(currentFragment instanceof SyncCenterFragment){
				((SyncCenterFragment)currentFragment).fabSyncOnClick();
			}
		};
	}

	/**
	 * With no connection the alert is shown only while the flag is true. When the connection is
	 * back and the flag is false, it is set to true so the next loss alerts again. Every call also
	 * probes the online basemaps again.
	 */
	public void showDialogCheckConnection() {
		if(!ConnectivityChangeReceiver.isConnectionEnable()){
			if(DIALOG_NOT_CONNECTION)
				DialogUtils.showAlertNotConnectedDialog(this, getString(R.string.txt_no_internet_ttl),getString(R.string.txt_no_internet_msg));
		} else if (!DIALOG_NOT_CONNECTION) {
			DIALOG_NOT_CONNECTION=true;
		}
		checkOnlineBasemapsConnections();
	}

	private View.OnClickListener getClickListenerSyncEditaveis() {
		final Activity currentActivity = this;

		// Bound to the main looper, so the list refresh runs on the UI thread whichever thread
		// finishes the download; a refresh failure becomes a toast.
		final Handler mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (currentFragment instanceof MenuEditaveis) {
					try{
						((MenuEditaveis)currentFragment).refreshListView();
					}catch (Exception e){
						Toast.makeText(currentActivity, getString(R.string.dialog_txt_could_not_reload_edit_list_view), Toast.LENGTH_LONG).show();
					}
				}
			}
		};

		return view -> {
			try {

				// Outside offline mode, confirming downloads the geodatabase for editing and then
				// refreshes the list through the handler. In offline mode it only alerts when the
				// connection is disabled.
				if (!PreferenceManager.isOfflineMode()) {
					DialogUtils.showConfirmDialog(currentActivity,
							getString(R.string.dlg_sync_tit),
							getString(R.string.dialog_txt_confirm_sync_edit),
							getString(R.string.label_confirmar),
							(dialog, which) -> {
							ParameterRunnable runnable = new ParameterRunnable()
							{
								@Override
								public void run() {
									mHandler.sendEmptyMessage(1);
								}
							};

							//Salva a base para edicao
							BaseSync.downloadGeodatabaseToEdit(currentActivity, null, runnable, true, null);
							},
							getString(R.string.label_cancel),
							null);
				} else {
					if (!ConnectivityChangeReceiver.isConnectionEnable())
						DialogUtils.showAlertDialog(currentActivity, getString(R.string.txt_no_internet_alert), getString(R.string.txt_no_internet_ttl));
				}

			} catch (Exception e) {
				ExceptionManager.writeLog("GISagriMobileActivity", "DialogUtils.showConfirmDialog", e);
			}
		};
	}

	/**
	 * The edit sync button is shown only while the intranet is reachable.
	 */
	public void refreshSyncEditaveisButtonVisibility() {
		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (fab != null) {
			final Activity currentActivity = this;
			new AsyncTask<Void, Integer, Void>() {
				boolean online = false;
				@Override
				protected Void doInBackground(Void... params) {
					online = RestConnectionManager.isConnectedIntranet(currentActivity);
					return null;
				}

				@Override
				protected void onPostExecute(Void result){
					if (online)
						fab.show();
					else
						fab.hide();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


		}
	}

	/**
	 * Used only without the sync center. When online it shows the button, attaches the map sync
	 * click and long-click handlers and runs the connection check. With the sync center enabled
	 * the button is left as the map entry set it.
	 */
	public void refreshSyncButtonOfflineMapVisibility() {
		final FloatingActionButton fabSync = (FloatingActionButton) findViewById(R.id.fab);
		if (fabSync != null) {
			if(!PreferenceManager.hasSyncCenter()) {
				final Activity currentActivity = this;
				new AsyncTask<Void, Integer, Void>() {
					boolean online = false;

					@Override
					protected Void doInBackground(Void... params) {
						online = RestConnectionManager.isConnectedIntranet(currentActivity);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if (online) {
							fabSync.show();
							fabSync.setOnClickListener(getClickListenerSyncMaps());
							fabSync.setOnLongClickListener(getLongClickListenerSyncMaps());
							showDialogCheckConnection();
						}else{
							fabSync.hide();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			fabSync.hide();
		}
	}

	/**
	 * Runs only when the device reports a connection. It probes the public online map host, and on
	 * failure stores "no_basemaps_online" in the shared application objects; a later success does
	 * not remove the flag.
	 */
	private void checkOnlineBasemapsConnections() {
		if (RestConnectionManager.isOnline(this))
		{
			new AsyncTask<Void, Integer, Void>() {
				boolean online = false;

				@Override
				protected Void doInBackground(Void... params) {
					online = RESTConnection.tryConnection("https://www.arcgis.com");
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (!online)
						GISagriApplication.utilsAppObjects.put("no_basemaps_online", true);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

}
