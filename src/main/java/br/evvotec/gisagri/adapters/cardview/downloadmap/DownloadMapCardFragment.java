/*
 * Shows one downloadable map as a card and runs its download flow. Tapping the card either opens
 * the map already recorded in the runtime map table or, when online, opens a details dialog. That
 * dialog fetches the map's info on a worker thread, adds up the bytes still needed and checks free
 * space, then offers to download, with an optional five-second auto-start. The map file goes
 * through the system DownloadManager first, then each pending dependency in turn, each finish
 * callback starting the next. The dialog view fields, idDownload and the timer handler and
 * runnable are shared state, set in showMapDownloadDetails and read by every later step.
 */
package br.evvotec.gisagri.adapters.cardview.downloadmap;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.evvotec.gisagri.DTO.MapDependencyDTO;
import br.evvotec.gisagri.DTO.MapDownloadDTO;
import br.evvotec.gisagri.DTO.MapDownloadInfoDTO;
import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.components.CardLinearLayout;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Cubo;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.FileInfo;
import br.evvotec.gisagri.models.FileLog;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.services.DownloadManagerReceiver;
import br.evvotec.gisagri.services.IDownloadManagerListener;
import br.evvotec.gisagri.sync.auth.AbstractGisRestSecurity;
import br.evvotec.gisagri.sync.auth.GisagriMobile;
import br.evvotec.gisagri.utils.ConnectivityChangeReceiver;
import br.evvotec.gisagri.utils.DateDeserializer;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.FileSizeUtils;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.LogAcoes;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class DownloadMapCardFragment extends Fragment {

    /**
     * When true, setTimerToDownload schedules an automatic startDownloadMap, and every close or
     * cancel path checks this flag, together with a non-null handler and runnable, before removing
     * that pending callback.
     */
    private static boolean ENABLE_AUTO_DOWNLOAD = true;
    /**
     * Delay in milliseconds given to postDelayed; 5000 means the download starts five seconds
     * after the dialog shows sizes, unless the user acts first.
     */
    private static int TIME_TO_AUTO_DOWNLOAD = 5000;

    /**
     * Argument keys used by newInstance; onCreateView reads the scale with the literal "scale",
     * which matches PARAM_MAP_SCALE.
     */
    public static String PARAM_MAP_POS = "pos";
    public static String PARAM_MAP = "map";
    public static String PARAM_MAP_SCALE = "scale";

    /**
     * These dialog views are assigned in showMapDownloadDetails and stay null until it runs, so
     * the download, error and progress methods below may only run after that dialog has been
     * built.
     */
    View vwDialogDownloadMap;
    RelativeLayout lyDownload;
    TextView tvInfoSizeValor;
    TextView downloadDescription;
    TextView tvInfoSizeTitle;
    ProgressBar progressBar;
    /**
     * Set in onCreateView and given a new click listener whenever the downloaded state changes.
     */
    CardLinearLayout cardMapDownload;
    View.OnClickListener onMapClickToDownload;
    View.OnClickListener onMapClickToOpen; //Opens the downloaded map.
    AlertDialog downloadMapDialog;
    /**
     * DownloadManager id of the transfer now queued, or -1 when none is queued; cancelDownload
     * asks for confirmation only when this is above -1, and every finish callback resets it.
     */
    private long idDownload = -1;
    private DownloadManager downloadManager;
    ImageView downloadButton;
    ImageView imgClose;
    Handler handlerTimerToDownload;
    Runnable runnableTimerToDownload;

    /**
     * Puts the position, scale and map DTO in the arguments bundle, so the DTO must be
     * Serializable. Fragment.instantiate builds the fragment through its no-argument constructor
     * and attaches the bundle, so the values survive fragment recreation.
     */
    public static Fragment newInstance(Context context, int pos, MapDownloadDTO map, float scale) {
        Bundle b = new Bundle();
        b.putInt(PARAM_MAP_POS, pos);
        b.putFloat(PARAM_MAP_SCALE, scale);
        b.putSerializable(PARAM_MAP, map);

        return Fragment.instantiate(context, DownloadMapCardFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no parent container there is nothing to show, so no view is created.
        if (container == null) {
            return null;
        }

        View linearLayout;

        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        linearLayout = (LinearLayout) inflater.inflate(
                        R.layout.adapter_item_download_map_card, container, false);

        cardMapDownload = linearLayout.findViewById(R.id.map_download_card);

        TextView tvTitle = linearLayout.findViewById(R.id.map_download_txt_title);
        TextView tvDescription = linearLayout.findViewById(R.id.map_download_txt_description);

        Bundle b = getArguments();
        // Assumes the fragment was created through newInstance; without arguments, b would be null
        // here.
        final MapDownloadDTO map = (MapDownloadDTO)b.getSerializable(PARAM_MAP);

        tvTitle.setText(map.getName());
        tvDescription.setText(map.getDescription());
        // The icon is only a marker of the not-downloaded state; it is kept disabled in both
        // branches of setCardButtonAndClick, and clicks are handled by the card.
        downloadButton = (ImageView) linearLayout.findViewById(R.id.map_download_icon_downloaded);

        // Checks connectivity before building any dialog; when offline only a Snackbar appears, so
        // no request or dialog is started.
        onMapClickToDownload = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                ConnectivityChangeReceiver connChecker = new ConnectivityChangeReceiver();
                if (!connChecker.getConnectivityStatus(view.getContext())) //NÃ£o tem internet
                {
                    Snackbar.make(view, getString(R.string.txt_tit_dlg_nconn), Snackbar.LENGTH_LONG).show();
                }
                else { //Tem Internet
                    showMapDownloadDetails(map);
                }
            }
        };

        onMapClickToOpen = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
               openRuntimeMap(map.getId());
            }
        };

        // Chooses the card's listener from the database state at creation time.
        setCardButtonAndClick(map.getId());

        //ANIMATIONS LOAD----------------------------------------------------------------------------
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.text_view_anim);
        anim.reset();
        // Scales the card by the factor passed to newInstance.
        final float scale = this.getArguments().getFloat("scale");
        cardMapDownload.setScaleBoth(scale);
        return linearLayout;
    }

    //Configura os botÃµes na visualizaÃ§ao do card provisionando a troca de icones em runtime.
    private void setCardButtonAndClick(String idMapa) {

        // Called again after a cancelled download and after a download error, so the card reflects
        // whatever the database holds at that moment, for example "open" if the map file finished
        // but a dependency failed.
        boolean isDownloaded = Database.TABLE_GIS_MAPA_RUNTIME.checkMapaWasDownloaded(idMapa);

        // Downloaded maps hide the icon and open on click; others show the icon and start the
        // download dialog on click.
        if (isDownloaded){ // Mapa existe
            downloadButton.setVisibility(View.GONE);
            downloadButton.setEnabled(false);
            cardMapDownload.setOnClickListener(onMapClickToOpen);
        }else{          // Mapa nÃ£o existe
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setEnabled(false);
            cardMapDownload.setOnClickListener(onMapClickToDownload);
        }

    }

    /**
     * Builds the details dialog in its loading state and shows it, then requests the map info on a
     * new thread. The success callback switches to the UI thread, parses the JSON and fills in the
     * dialog. The fail callback shows an error dialog and logs the response.
     */
    private void showMapDownloadDetails(final MapDownloadDTO downloadMap) {


        android.app.AlertDialog.Builder dialogMap = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        //Inflate do layout para visualizar numa activity
        vwDialogDownloadMap = inflater.inflate(R.layout.dialog_download_map, null);

        final RelativeLayout lyLoading = vwDialogDownloadMap.findViewById(R.id.ly_info_loading);
        final RelativeLayout lyContent = vwDialogDownloadMap.findViewById(R.id.ly_info_content);
        final RelativeLayout lyMessage = vwDialogDownloadMap.findViewById(R.id.ly_msg_info);
        // Stored in fields, not locals, because startDownloadMap, bindMapToUser, the error setters
        // and the progress setters update these same views later.
        lyDownload = vwDialogDownloadMap.findViewById(R.id.ly_downloading);
        downloadDescription =  vwDialogDownloadMap.findViewById(R.id.downloading_message);
        tvInfoSizeValor = vwDialogDownloadMap.findViewById(R.id.ly_info_size_vlr);
        tvInfoSizeTitle = vwDialogDownloadMap.findViewById(R.id.ly_info_size_tit);
        progressBar =  vwDialogDownloadMap.findViewById(R.id.download_map_progress);

        //Set Progress Bar color
        progressBar.getProgressDrawable().setColorFilter(
                ResourcesUtil.getColorFromResources(getActivity(), R.color.green_success), PorterDuff.Mode.SRC_IN);

        //Rotular
        TextView tvName = vwDialogDownloadMap.findViewById(R.id.dlg_txt_map_name);
        TextView tvDescription = vwDialogDownloadMap.findViewById(R.id.dlg_txt_map_description);

        tvName.setText(downloadMap.getName());
        tvDescription.setText((downloadMap.getName()));

        PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;

        int color = ResourcesUtil.getColorFromResources(getActivity(), R.color.yellow_alert);
        ImageView imgMSG = vwDialogDownloadMap.findViewById(R.id.img_msg_info);
        imgMSG.getDrawable().setColorFilter(new PorterDuffColorFilter(color, mMode));

        int color2 = ResourcesUtil.getColorFromResources(getActivity(), R.color.white);
        imgClose = vwDialogDownloadMap.findViewById(R.id.img_close_map_download);
        imgClose.getDrawable().setColorFilter(new PorterDuffColorFilter(color2, mMode));

        // Only the loading layout is visible at first; the success callback replaces it with
        // either the content layout or the no-space message layout.
        lyLoading.setVisibility(View.VISIBLE);
        final TextView txtLoadingMessage = vwDialogDownloadMap.findViewById(R.id.loading_message);
        txtLoadingMessage.setText(getString(R.string.download_mapa_buscando_dependencias_mapa));

        // The builder needs a listener to create the button. The real handlers are set later as
        // View.OnClickListeners on the Button itself, which replaces the dialog's own handler, so
        // clicks no longer dismiss the dialog.
        dialogMap.setPositiveButton(getString(R.string.label_download), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // don't dismiss dialog
            }
        });

        dialogMap.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // don't dismiss dialog
            }
        });

        //Set a custom view for the download Dialog.
        dialogMap.setView(vwDialogDownloadMap);

        //Prevents the Dialog to be closed until the de download is ready.
        dialogMap.setCancelable(false);

        //Builds our Dialog.
        downloadMapDialog = dialogMap.create();

        //Add listener for the close button
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops a pending auto-download before closing; without this the runnable would
                // still start a download five seconds later for a dialog that is gone.
                if (ENABLE_AUTO_DOWNLOAD &&
                        handlerTimerToDownload != null &&
                        runnableTimerToDownload != null) {
                    handlerTimerToDownload.removeCallbacks(runnableTimerToDownload);
                }
                downloadMapDialog.dismiss();
            }
        });


        // show must come before getButton, because AlertDialog creates its buttons only when it is
        // shown; getButton returns null before that.
        downloadMapDialog.show();

        // Both buttons stay disabled until the info arrives, so nothing can start with unknown
        // sizes.
        downloadMapDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        downloadMapDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);

        // Taken from the application context and kept in a field for startDownloadMap and
        // downloadDependences.
        downloadManager = (DownloadManager) GISagriApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // The request runs off the UI thread; both listeners pass their view work to the UI thread
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Obtem informaÃ§Ã£o sobre o mapa no servidor.
                GisagriMobile gisagriMobile = new GisagriMobile();
                gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
                    @Override
                    public void onSuccess(final Object response, int statusCode) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // TypeToken of a non-generic class; it yields the same Type as
                                    // MapDownloadInfoDTO.class.
                                    Type listType = new TypeToken<MapDownloadInfoDTO>() {}.getType();

                                    // Registers DateDeserializer so Date fields in the response
                                    // JSON are parsed by it.
                                    Gson gson = new GsonBuilder()
                                            .registerTypeAdapter(Date.class, new DateDeserializer())
                                            .create();

                                    final MapDownloadInfoDTO mapDownloadInfo = gson.fromJson(response.toString(), listType);

                                    txtLoadingMessage.setText(getString(R.string.download_mapa_calculando_tamanho));
                                    // No transfer is queued yet, so Cancel in this state only
                                    // closes the dialog.
                                    idDownload = -1;

                                    //Map file size
                                    int totalSize = mapDownloadInfo.isDownloadedAndUpdated() ? 0 : mapDownloadInfo.getMapSize();

                                    //Map dependencies size.
                                    List<MapDependencyDTO> mapDependencies = new LinkedList<>();
                                    if (mapDownloadInfo.getDependencies() != null) {
                                        for (MapDependencyDTO mapDependency : mapDownloadInfo.getDependencies()) {
                                            if (!mapDependency.isDownloadedAndUpdated()) {
                                                mapDependencies.add(mapDependency);
                                                totalSize += mapDependency.getSize();
                                            }
                                        }
                                    }

                                    // When free space is below the total, only the message is
                                    // shown and both buttons stay disabled, so the close icon is
                                    // the only way out.
                                    if ( FileManager.getFreeSpace() < totalSize) { //Without enough space

                                        lyLoading.setVisibility(View.GONE);
                                        lyMessage.setVisibility(View.VISIBLE);
                                        String msg = String.format(getString(R.string.download_mapa_sem_espaco),
                                                String.valueOf(FileSizeUtils.readableFileSize(totalSize)));
                                        TextView txtMsg = vwDialogDownloadMap.findViewById(R.id.txt_msg_info);
                                        txtMsg.setText(msg);
                                    } else { //With enough space

                                        lyLoading.setVisibility(View.GONE);
                                        lyContent.setVisibility(View.VISIBLE);

                                        final Button downloaMapdButton = downloadMapDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        final Button button2 = downloadMapDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                        TextView infoDesValor = (TextView) vwDialogDownloadMap.findViewById(R.id.ly_info_dep_vlr);

                                        downloaMapdButton.setEnabled(true);
                                        button2.setEnabled(true);
                                        button2.setText(getString(R.string.label_cancel));

                                        // A total of 0 means the map and all its dependencies are
                                        // current, so the only step left is binding the map to the
                                        // user; this branch arms no auto-download timer.
                                        if (totalSize == 0) { //Without file and dependencies.

                                            tvInfoSizeTitle.setText(getString(R.string.download_mapa_relacionar_mapa));
                                            tvInfoSizeValor.setVisibility(View.GONE);
                                            infoDesValor.setVisibility(View.GONE);
                                            downloaMapdButton.setText(getString(R.string.label_sim));

                                            // Replaces the placeholder handler, so the dialog
                                            // stays open while bindMapToUser runs; after a bind
                                            // error this same listener serves the retry.
                                            downloaMapdButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    bindMapToUser(mapDownloadInfo);

                                                }
                                            });

                                        } else {//Total > 0

                                            tvInfoSizeValor.setText(FileSizeUtils.readableFileSize(totalSize));
                                            // Shows how many dependencies need downloading, or a
                                            // fixed message when none do.
                                            String msg = mapDependencies.size() == 0 ?
                                                    getString(R.string.download_mapa_nenhuma_dependencia) :
                                                    String.format(getString(R.string.download_mapa_dependencias),
                                                            String.valueOf(mapDependencies.size()));

                                            infoDesValor.setText(msg);

                                            downloaMapdButton.setText(getString(R.string.label_download));
                                            // A manual start disables the button and hides the
                                            // close icon so the dialog cannot be dropped
                                            // mid-download; cancel stays available. After
                                            // setDownloadError re-enables the button, this
                                            // listener runs again as the retry.
                                            downloaMapdButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    downloaMapdButton.setEnabled(false);
                                                    downloaMapdButton.setText(getString(R.string.label_downloading));
                                                    imgClose.setVisibility(View.GONE);

                                                    //Download the file
                                                    startDownloadMap(mapDownloadInfo);
                                                }
                                            });

                                            // Cancel either just closes the dialog or, once a
                                            // transfer is queued, asks for confirmation first.
                                            button2.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    cancelDownload(mapDownloadInfo);
                                                }
                                            });// end setOnClickListener

                                            // The auto-download timer is armed only when there is
                                            // something to download.
                                            setTimerToDownload(mapDownloadInfo);
                                        }

                                    }
                                } catch (Exception e) {
                                    // On a parse or view error the dialog stays in its loading
                                    // state; this.getClass() here names the anonymous Runnable,
                                    // not the fragment.
                                    ExceptionManager.writeLog(this.getClass().getName(), "onViewCreated -> Thread (run)", e);
                                }

                            }//end Run on UIThread
                        });


                    }

                });

                // On failure the details dialog stays open with both buttons disabled, and an
                // error dialog appears over it.
                gisagriMobile.setOnFailListener(new AbstractGisRestSecurity.FailListener() {

                    @Override
                    public void onFail(final String response, int errorCode) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showErrorDialog(
                                        DownloadMapCardFragment.this.getContext(),
                                        getString(R.string.download_mapa_title),
                                        getString(R.string.download_mapa_busca_mapa_erro));
                            }
                        });
                        ExceptionManager.writeLog(DownloadMapCardFragment.class.getName(),
                                "gisagriMobile.downloadMapInfo", response);
                    }
                });
                // Sends the request for this map id; the listeners above handle the result.
                gisagriMobile.downloadMapInfo(downloadMap.getId());
            }
        }).start();
    }


    /**
     * Binds an already current map to the user without downloading anything. onPreExecute switches
     * the dialog to a progress state on the UI thread, doInBackground writes the database row, and
     * onPostExecute, back on the UI thread, finishes the flow or shows the retry state.
     */
    private void bindMapToUser(final MapDownloadInfoDTO mapDownloadInfo) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                downloadMapDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.download_mapa_relacionando_mapa));
                downloadMapDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                // The cancel button is hidden, and the close icon too, so the short database write
                // cannot be interrupted from the dialog.
                downloadMapDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                downloadDescription.setText(mapDownloadInfo.getName());
                imgClose.setVisibility(View.GONE);

                // The write has no measurable progress, so the bar spins.
                progressBar.setIndeterminate(true);

                progressBar.getProgressDrawable().setColorFilter(
                        ResourcesUtil.getColorFromResources(getActivity(), R.color.green_success), PorterDuff.Mode.SRC_IN);

                lyDownload.setVisibility(View.VISIBLE);
                tvInfoSizeTitle.setVisibility(View.GONE);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                try {
                    // Any exception is logged and turned into false, which onPostExecute shows as
                    // a bind error.
                    Database.TABLE_GIS_DOWN_RUNTIME_USUARIO.insertUpdateDownRuntimeUsuario(mapDownloadInfo.getId());
                } catch (Exception e) {
                    ExceptionManager.writeLog(this.getClass().getName(), "bindMapToUser", e);
                    return false;
                }
                return true;

            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result)
                    finishDownload(mapDownloadInfo);
                else
                    setBindError(mapDownloadInfo);
            }
        }.execute();
    }

    /**
     * Creates the Handler on the calling thread's looper, the UI thread here, so the runnable can
     * touch views. The runnable does what a manual click does, except that it leaves the positive
     * button's text unchanged.
     */
    private void setTimerToDownload(final MapDownloadInfoDTO mapDownloadInfo) {
        if (ENABLE_AUTO_DOWNLOAD) {
            handlerTimerToDownload = new Handler();
            runnableTimerToDownload = new Runnable() {
                @Override
                public void run() {

                    downloadMapDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    //Download the file
                    startDownloadMap(mapDownloadInfo);
                    imgClose.setVisibility(View.GONE);
                }
            };

            // startDownloadMap removes this callback itself, so a manual click before the delay
            // prevents a second start.
            handlerTimerToDownload.postDelayed(runnableTimerToDownload, TIME_TO_AUTO_DOWNLOAD);
        }
    }

    /**
     * With a queued transfer the user must confirm; confirming stops the timer, cancels the
     * transfer through DownloadManagerReceiver, closes both dialogs and rebinds the card. With
     * nothing queued the dialog closes and the timer is stopped.
     */
    private void cancelDownload(final MapDownloadInfoDTO map) {
        if (idDownload > -1) {
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (ENABLE_AUTO_DOWNLOAD &&
                            handlerTimerToDownload != null &&
                            runnableTimerToDownload != null) {
                        handlerTimerToDownload.removeCallbacks(runnableTimerToDownload);
                    }

                    // idDownload is read when the user confirms, so it cancels whichever transfer
                    // is current by then, map file or dependency.
                    DownloadManagerReceiver.getInstance(getContext()).cancelDownload(idDownload);
                    dialog.dismiss();
                    downloadMapDialog.dismiss();
                    // Rebinding from the database matters because the map file may already be
                    // recorded even though its dependencies were cancelled.
                    setCardButtonAndClick(map.getId());
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            DialogUtils.showConfirmDialog(getContext(),
                    map.getName(),
                    getString(R.string.download_mapa_cancelar_download),
                    getString(R.string.label_sim),
                    confirmListener,
                    getString(R.string.label_nao),
                    cancelListener);

        } else {
            downloadMapDialog.dismiss();
            if (ENABLE_AUTO_DOWNLOAD &&
                    handlerTimerToDownload != null &&
                    runnableTimerToDownload != null) {
                handlerTimerToDownload.removeCallbacks(runnableTimerToDownload);
            }
        }
    }

    /**
     * Removes the pending timer first so that a manual start and the auto start cannot both run.
     * If the map file is already recorded, the download goes straight to the dependencies;
     * otherwise the map file is queued and a listener waits for its events.
     */
    private void startDownloadMap(final MapDownloadInfoDTO map) {

        if (ENABLE_AUTO_DOWNLOAD &&
                handlerTimerToDownload != null &&
                runnableTimerToDownload != null) {
            handlerTimerToDownload.removeCallbacks(runnableTimerToDownload);
        }

        lyDownload.setVisibility(View.VISIBLE);

        progressBar.getProgressDrawable().setColorFilter(
                ResourcesUtil.getColorFromResources(getActivity(), R.color.green_success), PorterDuff.Mode.SRC_IN);

        downloadDescription.setText(map.getName());
        // Shows the map file's size only; each dependency later shows its own size through
        // setDownloadProgress.
        tvInfoSizeValor.setText(FileSizeUtils.readableFileSize(map.getMapSize()));
        tvInfoSizeTitle.setText(getString(R.string.download_mapa_tamanho_arquivo));

        if (Database.TABLE_GIS_MAPA_RUNTIME.checkMapaWasDownloaded(map.getId())) {
           //Map already downloaded, download dependencies.
            downloadDependences(map);
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(map.getUrl()));
            request.setTitle(getString(R.string.download_mapa_baixando) + " " + map.getName());
            request.setDescription(map.getDescription());
            request.setVisibleInDownloadsUi(true);

            // Saved under the map id plus ".json" in the directory that FileManager gives for
            // DownloadManager files; dependencies use the same naming, so their ids must differ
            // from the map's.
            request.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile(map.getId() + ".json")));
            // The server receives the stored refresh token in a "Token" header on each file
            // request.
            request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));

            // The id is kept so cancelDownload can target this transfer.
            idDownload = downloadManager.enqueue(request);
            // The FileLog and File rows are written before the listener is registered, and the
            // receiver gets the log that identifies this transfer.
            final FileLog downloadManagerLog = insertFileLog(idDownload, map);

            DownloadManagerReceiver.getInstance(getContext()).setOnDownloadManagerListener(downloadManagerLog, new IDownloadManagerListener() {
                @Override
                public void onDownloadStarted(FileLog log) {
                    // Each callback compares the log's file id with the map id, so events from
                    // other files do nothing here.
                    if (log.getIdArquivo().equals(map.getId())){
                        progressBar.setIndeterminate(false);
                        Log.i("DownloadMap", "Download Started");
                    }
                }

                @Override
                public void onDownloadProgress(FileLog log, double progress) {
                    if (log.getIdArquivo().equals(map.getId())){
                        // Percent from bytes received: if progress is 5,000,000 and getTotalSize
                        // returns 20,000,000, the bar shows 25.
                        progressBar.setProgress((int) Math.round((progress * 100) / map.getTotalSize()));
                        Log.i("DownloadMap", "Download progress: " + progressBar.getProgress());
                    }
                }

                @Override
                public void onDownloadBeginSave(FileLog log) {
                    if (log.getIdArquivo().equals(map.getId())){
                        // The save phase reuses the bar from 0 for the file's processing progress.
                        showSavingFileMessage(map.getName(), 0);
                        Log.i("DownloadMap", "Saving file ");
                    }
                }

                @Override
                public void onDownloadSaveProgress(FileLog log, int progress) {
                    if (log.getIdArquivo().equals(map.getId())){
                        showSavingFileMessage(map.getName(), progress);
                        Log.i("DownloadMap", "Saving progress: " + progress);
                    }
                }

                @Override
                public void onDownloadFinished(FileLog log, boolean success) {
                    if (log.getIdArquivo().equals(map.getId())){
                        // The transfer is over, so a later Cancel no longer targets it.
                        idDownload = -1;
                        // updateTable runs only when the transfer succeeded; the dependencies
                        // start only after the map record is written, and any failure shows the
                        // retry state instead.
                        if (success && updateTable(log, map)) {
                            LogAcoes.registerDownloadMapaRuntime(map.getId());
                            downloadDependences(map);
                        } else {
                            setDownloadError(map);
                        }
                        Log.i("DownloadMap", "Download Finished");
                    }
                }
            });
        }
    }

    /**
     * Posts to the UI thread because it can be called from the download callbacks. It turns the
     * bar red and full, shows the total still to be fetched, turns the positive button into Retry
     * and shows the close icon again. Dependencies that already finished have been removed from
     * the DTO's list, and an already recorded map file is skipped, so a retry continues from the
     * first missing file.
     */
    private void setDownloadError(final MapDownloadInfoDTO map) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.getProgressDrawable().setColorFilter(
                        ResourcesUtil.getColorFromResources(getActivity(), R.color.red_error), PorterDuff.Mode.SRC_IN);

                progressBar.setIndeterminate(false);
                progressBar.setProgress(100);
                downloadDescription.setText(getString(R.string.download_mapa_download_erro));
                // Recomputed from the DTO, whose list no longer holds the dependencies already
                // downloaded.
                tvInfoSizeValor.setText(FileSizeUtils.readableFileSize(getTotalSize(map)));
                tvInfoSizeTitle.setText(getString(R.string.download_mapa_tamanho_total));

                downloadMapDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                downloadMapDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.label_retry));
                imgClose.setVisibility(View.VISIBLE);

                setCardButtonAndClick(map.getId());
            }
        });

    }

    /**
     * Same error look as setDownloadError, but for the user binding; it keeps the size labels and
     * the card listener as they are, and Retry runs bindMapToUser again.
     */
    private void setBindError(final MapDownloadInfoDTO map) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.getProgressDrawable().setColorFilter(
                        ResourcesUtil.getColorFromResources(getActivity(), R.color.red_error), PorterDuff.Mode.SRC_IN);

                progressBar.setIndeterminate(false);
                progressBar.setProgress(100);
                downloadDescription.setText(getString(R.string.download_mapa_falha_relacionar_mapa));

                downloadMapDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                downloadMapDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.label_retry));
                imgClose.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Writes the user relation first and the runtime map record only if that worked; the result is
     * false if either insert fails. Map here is the app's model class, and the double-brace block
     * builds an anonymous subclass whose initializer calls the setters. The lower-left corner
     * takes the extent's minimum x and y, the upper-right its maximum.
     */
    private boolean updateTable(FileLog log, final MapDownloadInfoDTO map) {

        if (!sucessfulDownloadedMap(map))
            return false;

        boolean result = Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(map.getId());

        if (result){
            // Finds the File row written by insertFileLog for this log; its local path becomes the
            // map's unzip path.
            final File file = Database.TABLE_FILE.getFile(log);

            Map mapRecord = new Map(){{
                setCdMapaRuntime(map.getId());
                setName(map.getName());
                setDescription(map.getDescription());
                setDataCriacaoArquivo(new Date());
                setDataDownload(new Date());
                setDownloadPath(map.getUrl());
                setUnZipPath(file.getLocalPath());
                setGeoDatabaseName("");
                setLlX(map.getExtent().xMin);
                setLlY(map.getExtent().yMin);
                setUrX(map.getExtent().xMax);
                setUrY(map.getExtent().yMax);

            }};

            result = Database.TABLE_GIS_MAPA_RUNTIME.insertMap(mapRecord);
        }
        return result;
    }

    /**
     * Records one finished dependency by type. A BASEMAP needs non-null metadata and writes
     * nothing more. A CUBO must have metadata, which is parsed to insert a cube and then its info
     * row. Any other type returns true with no database work. Parse and insert exceptions are
     * logged and rethrown wrapped, and the caller's catch turns them into a download error.
     */
    private boolean updateTable(final MapDownloadInfoDTO map, FileLog log, MapDependencyDTO mapDependency) throws Exception {

        // Types are compared as strings against the enum constant names.
        if (mapDependency.getType().equals(File.Type.BASEMAP.toString())) {

            if (!sucessfulDownloadedBaseMap(mapDependency))
                return false;

            if (mapDependency.getMetadata() == null)
                return false;

        } else if (mapDependency.getType().equals(File.Type.CUBO.toString())) {

            if (!sucessfulDownloadeCubo(mapDependency))
                return false;

            if (mapDependency.getMetadata() != null) {
                try {
                    //Convert and save metadata
                    JSONObject jObject = new JSONObject(mapDependency.getMetadata());
                    Cubo gisCubo = new Cubo(jObject.getJSONObject("info").getInt("cdRelatorio"),
                            jObject.getInt("cdVisao"),
                            jObject.getString("dcrRelatorio"),
                            jObject.getString("dcrNomeFisico"));

                    Boolean resultCubo = Database.TABLE_GIS_CUBO.insertGisCubo(gisCubo);

                    if (resultCubo) {

                        // The info row is linked to the dependency's file id; its success becomes
                        // this method's result.
                        return Database.TABLE_CUBO_INFO.insertUpdateCuboInfo(jObject.getJSONObject("info").getInt("cdRelatorio"),
                                jObject.getJSONObject("info").getString("dcrCampoCubo"),
                                jObject.getJSONObject("info").getString("dcrCampoIdentify"),
                                jObject.getJSONObject("info").getInt("prioridade"),
                                mapDependency.getId()
                        );
                    } else {
                        ExceptionManager.writeLog(getClass().getName(), "updateTable (cubo)", new Exception("Erro ao inserir cubo."));
                        return false;
                    }

                } catch (Exception e) {
                    ExceptionManager.writeLog(getClass().getName(), "updateTable (cubo)", e);
                    throw new Exception(e);
                }
            } else {
                return false;
            }
        }

        return true;
    }

    private boolean sucessfulDownloadedBaseMap(final MapDependencyDTO mapDependency) {

        return true;
    }

    private boolean sucessfulDownloadedMap(final MapDownloadInfoDTO map) {

        return true;
    }


    private boolean sucessfulDownloadeCubo(MapDependencyDTO mapDependency) {

        return true;

    }

    /**
     * Same sum as in showMapDownloadDetails, recomputed on the DTO. Example: after a 2,000,000
     * dependency finishes and is removed from the list, a pending 4,000,000 one remains, giving
     * 4,000,000 plus the map size unless the map is flagged as up to date.
     */
    private int getTotalSize(MapDownloadInfoDTO map){
        //Map file size
        int totalSize = map.isDownloadedAndUpdated() ? 0 : map.getMapSize();

        //Map dependencies size.
        if (map.getDependencies() != null) {
            for (MapDependencyDTO mapDependency : map.getDependencies()) {
                if (!mapDependency.isDownloadedAndUpdated())
                    totalSize += mapDependency.getSize();
            }
        }

        return totalSize;
    }

    /**
     * Runs on the UI thread because the receiver's save callbacks can come from elsewhere; it
     * shows the file name in the saving message and a determinate bar.
     */
    private void showSavingFileMessage(final String name, final int progress){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadDescription.setText(String.format(getString(R.string.download_mapa_descompactando_arquivo), name));
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
            }
        });
    }


    /**
     * Moves the dialog onto a new dependency: its name, a spinning or fixed bar, and its readable
     * size.
     */
    private void setDownloadProgress(final String dependencyName, final boolean indeterminate,
                                     final String dependencySize){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadDescription.setText(dependencyName);
                progressBar.setIndeterminate(indeterminate);
                tvInfoSizeValor.setText(dependencySize);
            }
        });
    }

    /**
     * Takes the head of the DTO's dependency list each time. Up-to-date items are removed and
     * skipped at once by recursion; others are queued, and their finish callback removes them and
     * recurses. The list is changed in place, so the same DTO remembers progress across retries. A
     * null or empty list ends the flow in finishDownload.
     */
    private void downloadDependences(final MapDownloadInfoDTO map) {

        if (map.getDependencies() != null && map.getDependencies().size() > 0) {

            final MapDependencyDTO mapDepenDTO = map.getDependencies().get(0);

            if (mapDepenDTO.isDownloadedAndUpdated()) {
                map.getDependencies().remove(mapDepenDTO);
                downloadDependences(map);
            } else {


               setDownloadProgress(mapDepenDTO.getName(), true, FileSizeUtils.readableFileSize(mapDepenDTO.getSize()));

                // Backslashes in the server URL become forward slashes before parsing.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mapDepenDTO.getUrl().replace('\\', '/')));
                request.setTitle(getString(R.string.download_mapa_baixando) + " " + mapDepenDTO.getId());
                request.setDescription(mapDepenDTO.getId());

                request.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile(mapDepenDTO.getId() + ".json")));
                request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));

                // Replaces the map file's id, so Cancel now targets this dependency's transfer.
                idDownload = downloadManager.enqueue(request);

                //------------------------------------------------------------------------------------

                final FileLog downloadManagerLog = insertFileLog(idDownload, mapDepenDTO);

                DownloadManagerReceiver.getInstance(getContext()).setOnDownloadManagerListener(downloadManagerLog, new IDownloadManagerListener() {
                    @Override
                    public void onDownloadStarted(FileLog log) {
                        if (log.getIdArquivo().equals(mapDepenDTO.getId())){
                            // Each dependency starts its bar from 0, since the previous file left
                            // it at its final value.
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(0);
                            Log.i("DownloadMap", "Download Started");
                        }
                    }

                    @Override
                    public void onDownloadProgress(FileLog log, double progress) {
                        if (log.getIdArquivo().equals(mapDepenDTO.getId())){
                            // Percent of this dependency's own size: 1,500,000 of 3,000,000 shows
                            // 50.
                            progressBar.setProgress((int) Math.round((progress * 100) / mapDepenDTO.getSize()));
                            Log.i("DownloadMap", "Download progress: " + progressBar.getProgress());
                        }
                    }

                    @Override
                    public void onDownloadBeginSave(FileLog log) {
                        if (log.getIdArquivo().equals(mapDepenDTO.getId())){
                            showSavingFileMessage(mapDepenDTO.getName(), 0);
                            Log.i("DownloadMap", "Saving file ");
                        }
                    }

                    @Override
                    public void onDownloadSaveProgress(FileLog log, int progress) {
                        if (log.getIdArquivo().equals(mapDepenDTO.getId())){
                            showSavingFileMessage(mapDepenDTO.getName(), progress);
                            Log.i("DownloadMap", "Saving progress: " + progress);
                        }
                    }

                    @Override
                    public void onDownloadFinished(FileLog log, boolean success) {
                        try {
                            if (log.getIdArquivo().equals(mapDepenDTO.getId())){
                                idDownload = -1;
                                // Only a successful transfer with its tables written moves on to
                                // the next item; a false result or a thrown exception shows the
                                // retry state and keeps this dependency at the head of the list.
                                if (success && updateTable(map, log, mapDepenDTO)) {
                                    map.getDependencies().remove(mapDepenDTO);
                                    downloadDependences(map);
                                } else {
                                    setDownloadError(map);
                                }
                                Log.i("DownloadMap", "Download Finished");
                            }
                        } catch (Exception e) {
                            setDownloadError(map);
                        }
                    }
                });
            }
        } else {
            finishDownload(map);
        }
    }

    /**
     * Closes the dialog and marks the card as downloaded: a Snackbar offers to open the map, the
     * icon is hidden and the card opens the map on click. It is reached from the end of the
     * dependency chain or from bindMapToUser.
     */
    private void finishDownload(final MapDownloadInfoDTO map) {
        downloadMapDialog.dismiss();

        final View.OnClickListener undoOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRuntimeMap(map.getId());
            }
        };

        // getView is null once the fragment's view is destroyed; then no Snackbar is shown, but
        // the card state still changes.
        View v = getView();

        if (v != null) {
            Snackbar snackbar = Snackbar
                    .make(v, getString(R.string.download_mapa_download_completo), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.download_mapa_abrir_mapa), undoOnClickListener);
            snackbar.show();
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Hide the download icon.
                downloadButton.setVisibility(View.GONE);
                downloadButton.setEnabled(false);

            }
        });

        // From now on the card opens the map instead of starting a download.
        cardMapDownload.setOnClickListener(undoOnClickListener);
    }

    /**
     * Returns the negation of the database's "download required" check for this id, type and hash;
     * on an exception it logs and returns false, so the dependency counts as missing.
     */
    public boolean dependencyExists(MapDependencyDTO dependency) {

        try {
            return !Database.TABLE_FILE.checkDownloadMapDependenceRequired(dependency.getId(), dependency.getType(), dependency.getHash());
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "dependencyExists", e);
            return false;
        }
    }

    /**
     * Writes an ENQUEUED FileLog tied to the DownloadManager id, then a File row with a FileInfo
     * holding size, hash and date, both typed MAPA. The returned log is the one given to
     * DownloadManagerReceiver, and updateTable later finds the File through it.
     */
    private FileLog insertFileLog(long idDownload, final MapDownloadInfoDTO mapDownloadInfoDTO) {
        FileLog log = new FileLog() {{
            setIdArquivo(mapDownloadInfoDTO.getId());
            setStatus(LogStatus.ENQUEUED);
            setIdDownloadManager(idDownload);
            setTipoArquivo(File.Type.MAPA);
            setFiltro(null);
            setUpdateDate(new Date(System.currentTimeMillis()));
        }};

        Database.TABLE_FILE_LOG.insertOrUpdateFileLog(log);

        //hash, size, date
        FileInfo fileInfo = new FileInfo() {{
            setSize(mapDownloadInfoDTO.getMapSize());
            setHash(mapDownloadInfoDTO.getHash());
            setDate(new Date());
        }};

        //id, name, type, url, info, filter, metadata
        File file = new File() {{
            setId(mapDownloadInfoDTO.getId());
            setName(mapDownloadInfoDTO.getName());
            setType(File.Type.MAPA);
            setUrl(mapDownloadInfoDTO.getUrl());
            setInfo(fileInfo);
            setFilter(null);
            setMetadata(mapDownloadInfoDTO.getMetadata());
        }};

        Database.TABLE_FILE.insertOrUpdate(file);

        return log;
    }

    /**
     * Same as the map version, but the type comes from the dependency's string.
     */
    private FileLog insertFileLog(long idDownload, final MapDependencyDTO dependency) {
        FileLog log = new FileLog() {{
            setIdArquivo(dependency.getId());
            setStatus(LogStatus.ENQUEUED);
            // File.Type.valueOf throws IllegalArgumentException when the string is not exactly the
            // name of one of its constants.
            setTipoArquivo(File.Type.valueOf(dependency.getType()));
            setFiltro(null);
            setIdDownloadManager(idDownload);
            setUpdateDate(new Date(System.currentTimeMillis()));
        }};

        Database.TABLE_FILE_LOG.insertOrUpdateFileLog(log);

        //hash, size, date
        FileInfo fileInfo = new FileInfo() {{
            setSize(dependency.getSize());
            setHash(dependency.getHash());
            setDate(new Date());
        }};

        //id, name, type, url, info, filter, metadata
        File file = new File() {{
            setId(dependency.getId());
            setName(dependency.getName());
            setType(File.Type.valueOf(dependency.getType()));
            setUrl(dependency.getUrl());
            setInfo(fileInfo);
            setFilter(null);
            setMetadata(dependency.getMetadata());
        }};

        Database.TABLE_FILE.insertOrUpdate(file);

        return log;
    }

    /**
     * Loads the runtime map record of type MAPA; when found it is passed to MapActivity as a
     * serialized extra, otherwise an error dialog is shown.
     */
    private void openRuntimeMap(String mapId) {
        GISagriMap map = Database.TABLE_GIS_MAPA_RUNTIME.getMapByID(mapId, GISagriMap.MapType.MAPA);

        if (map != null) {  //Abre o mapa runtime.
            Intent intent = new Intent(getActivity(), MapActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(MapActivity.PARAM_MAP, map);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            DialogUtils.showErrorDialog(getContext(),
                    getString(R.string.download_mapa_title),
                    getString(R.string.download_mapa_abrir_mapa_erro));
        }
    }

}
