/*
 * Drives a three-level sync screen: outer rows are blocks, each block hosts a nested GrupoAdapter
 * of groups, and a group with child files hosts a nested SynchronizableItemAdapter of files.
 * Download buttons on a group or a file enqueue files in one shared DownloadManager, passing the
 * owning GrupoAdapter along. The listener registered in the constructor sends progress and
 * completion callbacks back to that same GrupoAdapter. The GrupoAdapter posts the view changes to
 * the main thread and forwards file-level events to its file adapter. Each nested adapter maps
 * every group or file to the holder last bound for it, so callbacks can find the row to update. A
 * static context and a static last holder let hideLastHolderProgress work without an instance, so
 * the constructor must have run before it is called.
 */
package br.evvotec.gisagri.adapters.listview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.DTO.Triplet;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.FileLogDAO;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.FileLog;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.models.SyncCenter.Bloco;
import br.evvotec.gisagri.models.SyncCenter.Grupo;
import br.evvotec.gisagri.utils.Animations;
import br.evvotec.gisagri.utils.ConnectivityChangeReceiver;
import br.evvotec.gisagri.utils.DownloadManager;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.Extentions;
import br.evvotec.gisagri.utils.FileSizeUtils;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Outer adapter with one row per Bloco, or a single placeholder row when the block list is null or
 * empty.
 */
public class SyncCenterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Types

    private static final int EMPTY_VIEW = 10;
    /**
     * View-type codes returned by getItemViewType; each value is distinct, so the switch in
     * onCreateViewHolder can tell them apart.
     */
    private static final int BLOCO_DEFAULT = 11;
    private static final int BLOCO_OFFLINE = 12;

    /**
     * Called from onAllDownloadsCompleted with no null check, so it must be set through
     * setDownloadCompleteListener before any download batch finishes.
     */
    public interface DownloadCompleteListener {
        public void onComplete();
    }

    /**
     * Fired after a file button enqueues its file, or after a group click queues at least one
     * file; every call site checks it for null first.
     */
    public interface DownloadStartListener {
        public void onStart();
    }

    /**
     * Holder for a block row: title, subtitle, a nested list that receives a GrupoAdapter, and a
     * progress bar shown while bloco.isShowSearch is true.
     */
    class SyncCenterViewHolder extends RecyclerView.ViewHolder {
        TextView txvwTitle;
        TextView txvwSubTitle;
        RecyclerView recycler_view;
        ProgressBar progressBar;

        SyncCenterViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sync_central_bloco, parent, false));
            this.txvwTitle = (TextView) this.itemView.findViewById(R.id.txvwTitle);
            this.txvwSubTitle = (TextView) this.itemView.findViewById(R.id.txvwSubTitle);
            this.recycler_view = (RecyclerView) this.itemView.findViewById(R.id.recycler_view);
            this.progressBar = (ProgressBar) this.itemView.findViewById(R.id.pgbr);
        }
    }

    /**
     * Holder for an offline block; onBindViewHolder only wires its reload button to
     * getReloadFragment.
     */
    class SyncCenterOfflineViewHolder extends RecyclerView.ViewHolder {

        SyncCenterOfflineViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_sync_center_offline, parent, false));
        }
    }

    /**
     * Lists the groups of one block. The same instance is handed to DownloadManager.enqueue and
     * checkRunningDownload, so progress callbacks come back to the adapter that owns the affected
     * holders.
     */
    public class GrupoAdapter extends RecyclerView.Adapter<GrupoAdapter.GrupoViewHolder> {

        class GrupoViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView txvwTitle;
            TextView txvwSubTitle;
            ImageButton ibtnDownload;
            RecyclerView recycler_view;
            ProgressBar progressBar;


            GrupoViewHolder(View view) {
                super(view);
                this.icon = (AppCompatImageView) view.findViewById(R.id.icon);
                this.txvwTitle = (TextView) view.findViewById(R.id.txvwTitle);
                this.txvwSubTitle = (TextView) view.findViewById(R.id.txvwSubTitle);
                this.ibtnDownload = (ImageButton) view.findViewById(R.id.ibtnDownload);
                this.recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
                this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            }
        }

        /**
         * Lists the files of one group. A fresh instance is built on each bind of a group that has
         * children, and it is stored in GrupoAdapter.adapters so group callbacks can forward to
         * it.
         */
        private class SynchronizableItemAdapter extends RecyclerView.Adapter<SynchronizableItemAdapter.SynchronizableItemViewHolder> {

            class SynchronizableItemViewHolder extends RecyclerView.ViewHolder {
                TextView txvwTitle;
                TextView txvwSubTitle;
                ImageButton imbtDownloadItem;
                ImageButton imbtStopDownloadItem;
                ProgressBar progressBar;
                ProgressBar pbarIndeterminate;

                SynchronizableItemViewHolder(View view) {
                    super(view);
                    this.txvwTitle = (TextView) view.findViewById(R.id.txvwTitle);
                    this.txvwSubTitle = (TextView) view.findViewById(R.id.txvwSubTitle);
                    this.imbtDownloadItem = (ImageButton) view.findViewById(R.id.imbtDownloadItem);
                    this.imbtStopDownloadItem = (ImageButton) view.findViewById(R.id.imbtStopDownloadItem);
                    this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                    this.pbarIndeterminate = (ProgressBar) view.findViewById(R.id.pbarIndeterminate);
                }
            }

            private ArrayList<File> items;
            /**
             * Maps each file to the holder last bound for it; updateStatus and downloadCompleted
             * look holders up here rather than by position.
             */
            private final HashMap<File, SynchronizableItemViewHolder> holderHashMap = new HashMap<>();
            private GrupoAdapter grupoAdapter;
            private DownloadManager downloadManager;
            /**
             * View changes from updateStatus and downloadCompleted are posted through this
             * main-looper handler, so they run on the UI thread whatever thread calls them.
             */
            Handler handler = new Handler(context.getMainLooper());

            /**
             * grupoAdapter is the enclosing group adapter; a file-level enqueue passes it on, so
             * callbacks for single-file downloads reach the same group rows.
             */
            public SynchronizableItemAdapter(ArrayList<File> items, DownloadManager downloadManager, GrupoAdapter grupoAdapter) {
                this.items = items;
                this.downloadManager = downloadManager;
                this.grupoAdapter = grupoAdapter;
            }

            @Override
            public SynchronizableItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_sync_central_item, parent, false);
                return new SynchronizableItemViewHolder(view);
            }

            /**
             * Binds the title and the last sync date from the file's FileLog, then sets which
             * controls show. Byte-tracked files get a stop button while queued, while EDITAVEIS
             * files show an indeterminate spinner because they report no byte progress. Any
             * exception is logged and the row may be left only partly bound.
             */
            @Override
            public void onBindViewHolder(SynchronizableItemViewHolder holder, int position) {
                try {
                    final File i = items.get(position);
                    if (i != null) {
                        holder.txvwTitle.setText(i.getName());
                        // The FileLog is read anew on every bind, so the "last sync" subtitle
                        // reflects the stored update date at bind time.
                        FileLog log = (new FileLogDAO()).getFileLog(i);
                        holder.txvwSubTitle.setText(Extentions.formatTextLastSync(log.getUpdateDate()));
                        holder.txvwSubTitle.setTextColor(context.getResources().getColor(R.color.asbestos));

                        // An early hide for up-to-date files; the visibility block further down
                        // sets the download button again in every case.
                        if (i.isUptodate())
                        holder.imbtDownloadItem.setVisibility(View.GONE);

                        // The click hides the download button and then either shows the stop
                        // button for byte-tracked files or swaps the determinate bar for the
                        // spinner on EDITAVEIS files. Only then does it enqueue the file under its
                        // group.
                        holder.imbtDownloadItem.setOnClickListener(view -> {
                            view.setVisibility(View.GONE);
                            if (i.getType() != File.Type.EDITAVEIS) {
                                holder.imbtStopDownloadItem.setVisibility(View.VISIBLE);
                            } else {
                                holder.progressBar.setVisibility(View.GONE);
                                holder.pbarIndeterminate.setVisibility(View.VISIBLE);
                            }
                            downloadManager.enqueue(grupoAdapter, i.getGrupo(), i);

                            if (SyncCenterAdapter.this.downloadStartListener != null) {
                                SyncCenterAdapter.this.downloadStartListener.onStart();
                            }
                        });

                        // Stopping cancels this file in the manager, brings back the download
                        // button, resets the bar to 0 and clears the subtitle so no stale byte
                        // count remains.
                        holder.imbtStopDownloadItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                view.setVisibility(View.GONE);
                                holder.imbtDownloadItem.setVisibility(View.VISIBLE);
                                downloadManager.cancelDownload(i);
                                holder.progressBar.setProgress(0);
                                holder.txvwSubTitle.setText("");
                            }
                        });

                        // Outside first access, the state comes from the file: queued files show
                        // stop or spinner; idle files hide both and show download only when not up
                        // to date. On first access no manual controls show and the bar runs
                        // indeterminate until real progress arrives.
                        if (!PreferenceManager.getInstance().isUserFirstAccess()) {
                            if (i.isQueued()) {
                                holder.imbtDownloadItem.setVisibility(View.GONE);
                                if (i.getType() != File.Type.EDITAVEIS) {
                                    holder.imbtStopDownloadItem.setVisibility(View.VISIBLE);
                                } else {
                                    holder.pbarIndeterminate.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder.imbtStopDownloadItem.setVisibility(View.GONE);
                                holder.pbarIndeterminate.setVisibility(View.GONE);
                                if (i.isUptodate()) {
                                    holder.imbtDownloadItem.setVisibility(View.GONE);
                                } else {
                                    holder.imbtDownloadItem.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            holder.imbtDownloadItem.setVisibility(View.GONE);
                            holder.imbtStopDownloadItem.setVisibility(View.GONE);
                            holder.progressBar.setIndeterminate(true);
                        }
                        // The holder is registered after binding, so progress callbacks for this
                        // file now update this row.
                        holderHashMap.put(i, holder);
                    }
                } catch (Exception e) {
                    Log.e("SyncCenterAdapter", "onBindViewHolder", e);
                }

            }

            @Override
            public int getItemCount() {
                return this.items.size();
            }

            /**
             * Computes a whole percent on the calling thread and posts the view change. For
             * fragmented files, the file's own totals replace the callback arguments. The long
             * multiplication avoids int overflow; for example, 1,500,000 of 6,000,000 bytes gives
             * 150,000,000 / 6,000,000 = 25.
             */
            public void updateStatus(File file, long bytesDownloadedSoFar, long totalSizeBytes) {

                if (file.getType() != File.Type.EDITAVEIS) { //PB normal
                    if (file.hasFragments()) { //Download in fragments
                        bytesDownloadedSoFar = file.getBytesDownloadedSoFar(); //bytes so far
                        totalSizeBytes = file.getTotalBytesToDownload(); //total bytes to download for this file
                    }
                    int progress = (int) (100 * bytesDownloadedSoFar / totalSizeBytes);
                    // The subtitle shows downloaded over total, each formatted by
                    // FileSizeUtils.readableFileSize.
                    String downloadBytesFormated = String.format("%s/%s", FileSizeUtils.readableFileSize(bytesDownloadedSoFar), FileSizeUtils.readableFileSize(totalSizeBytes));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Skips while no file row has been bound yet; a lookup for a file
                                // with no holder throws inside the try and is only logged.
                                if (!holderHashMap.isEmpty()) {

                                    // Clears the indeterminate mode set on first access, so the
                                    // numeric progress becomes visible.
                                    if (holderHashMap.get(file).progressBar.isIndeterminate()) {
                                        holderHashMap.get(file).progressBar.setIndeterminate(false);
                                    }

                                    // The animated setProgress(int, boolean) overload exists only
                                    // from API 24 (N); older devices jump straight to the value.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        holderHashMap.get(file).progressBar.setProgress(progress, true);
                                    } else {
                                        holderHashMap.get(file).progressBar.setProgress(progress);
                                    }

                                    holderHashMap.get(file).txvwSubTitle.setText(downloadBytesFormated);
                                }

                            } catch (Exception e) {
                                ExceptionManager.writeLog(getClass().getName(), "updateStatus", e);
                            }
                        }
                    });
                } else { //PB infinity
                    // EDITAVEIS files have no byte count, so each update only makes sure the
                    // spinner is visible and the determinate bar is hidden.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (holderHashMap.get(file).pbarIndeterminate.getVisibility() == View.GONE) {
                                    holderHashMap.get(file).pbarIndeterminate.setVisibility(View.VISIBLE);
                                }
                                if (holderHashMap.get(file).progressBar.getVisibility() == View.VISIBLE) {
                                    holderHashMap.get(file).progressBar.setVisibility(View.GONE);
                                }

                            } catch (Exception e) {
                                ExceptionManager.writeLog(getClass().getName(), "updateStatus", e);
                            }
                        }
                    });
                }
            }

            /**
             * Posts the final row state. Byte-tracked files turn the subtitle red on failure; on
             * success they restore the grey color, hide the stop button and fill the bar to 100.
             * EDITAVEIS files color the subtitle by result.
             */
            public void downloadCompleted(File file, boolean success) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!holderHashMap.isEmpty()) {

                                //PB Normal
                                if (file.getType() != File.Type.EDITAVEIS) {
                                    if (!success) {
                                        holderHashMap.get(file).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.red_error));
                                    } else {
                                        holderHashMap.get(file).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.asbestos));
                                        holderHashMap.get(file).imbtStopDownloadItem.setVisibility(View.GONE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            holderHashMap.get(file).progressBar.setProgress(100, true);
                                        } else {
                                            holderHashMap.get(file).progressBar.setProgress(100);
                                        }
                                    }
                                }
                                //PB infinity
                                else {
                                    if (!success) {
                                        holderHashMap.get(file).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.red_error));
                                    } else {
                                        holderHashMap.get(file).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.asbestos));
                                    }

                                    // The spinner check means the completo or falha text is
                                    // written only once, when the spinner is first taken down, and
                                    // a repeated completion leaves the text as it is.
                                    if (holderHashMap.get(file).pbarIndeterminate.getVisibility() == View.VISIBLE) {
                                        holderHashMap.get(file).pbarIndeterminate.setVisibility(View.GONE);
                                        holderHashMap.get(file).txvwSubTitle.setText(success ? context.getString(R.string.completo) : context.getString(R.string.falha));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ExceptionManager.writeLog(getClass().getName(), "downloadCompleted", e);
                        }
                    }
                });
            }
        }

        private ArrayList<Grupo> grupos;
        /**
         * Maps each group to its file adapter, or to null for a group without a listed file set;
         * null tells downloadCompleted to update the group's own subtitle instead of forwarding.
         */
        private HashMap<Grupo, SynchronizableItemAdapter> adapters = new HashMap<>();
        /**
         * Maps each group to the holder last bound for it; the outer syncAll and
         * cancelAllRunningSyncs walk this map to act on every visible group.
         */
        private final HashMap<Grupo, GrupoViewHolder> holderHashMap = new HashMap<>();
        Handler handler = new Handler(context.getMainLooper());

        public HashMap<Grupo, GrupoViewHolder> getHolderHashMap() {
            return holderHashMap;
        }

        GrupoAdapter(ArrayList<Grupo> grupos) {
            this.grupos = grupos;
        }

        @Override
        public GrupoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_sync_central_grupo, parent, false);
            return new GrupoViewHolder(view);
        }

        /**
         * Bind first lets the manager attach any download already running for these files to this
         * adapter. It then sets the icon, the failure subtitle (only for groups without children),
         * the nested file list and the download button. On first access the download is started
         * from within the bind itself.
         */
        @Override
        public void onBindViewHolder(GrupoViewHolder holder, int position) {
            try {
                final Grupo grupo = grupos.get(position);

                downloadManager.checkRunningDownload(this, grupo, grupo.getFiles());

                if (grupo.getIcon() != 0) {
                    holder.icon.setImageResource(grupo.getIcon());
                }

                // Only childless groups show the falha subtitle on bind; groups with children
                // report failures on their file rows instead.
                if (!grupo.hasChildren() && grupo.hasSyncFailed()) {
                    holder.txvwSubTitle.setTextColor(context.getResources().getColor(R.color.red_error));
                    holder.txvwSubTitle.setText(context.getString(R.string.falha));
                } else {
                    holder.txvwSubTitle.setTextColor(context.getResources().getColor(R.color.black));
                    holder.txvwSubTitle.setText("");
                }

                holder.txvwTitle.setText(grupo.getName());

                if (grupo.getFiles() != null && grupo.getFiles().size() > 0 && grupo.hasChildren()) {
                    // getAdapter() is this group adapter, so file-level downloads report to the
                    // same instance.
                    SynchronizableItemAdapter sychAdapter = this.new SynchronizableItemAdapter(grupo.getFiles(), downloadManager, (GrupoAdapter) getAdapter());
                    adapters.put(grupo, sychAdapter);
                    holder.recycler_view.setAdapter(sychAdapter);
                    holder.recycler_view.setItemAnimator(new DefaultItemAnimator());
                    holder.recycler_view.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    // The file list starts collapsed on every bind; clicking the group row toggles
                    // it through the expand and collapse animations.
                    holder.recycler_view.setVisibility(View.GONE);

                    holder.itemView.setOnClickListener(view -> {
                        if (grupo.hasChildren()) {
                            if (holder.recycler_view.getVisibility() == View.VISIBLE) {
                                Animations.collapse(holder.recycler_view);
                            } else {
                                Animations.expand(holder.recycler_view);
                            }
                        }
                    });
                } else {
                    adapters.put(grupo, null);
                }

                // An always-sync group that is up to date gets the refresh icon, and the condition
                // below keeps its button visible so it can be synced again.
                if (grupo.isAlwaysSync() && grupo.isUptodate()) {
                    Drawable sync = ResourcesUtil.getDrawableFromResources(context, R.drawable.icon_sync_center_refresh);
                    holder.ibtnDownload.setImageDrawable(sync);
                }

                if (!PreferenceManager.getInstance().isUserFirstAccess()) {
                    if (grupo.isUptodate() && !grupo.isAlwaysSync()) {
                        holder.ibtnDownload.setVisibility(View.GONE);
                    } else {
                        holder.ibtnDownload.setVisibility(View.VISIBLE);
                        holder.ibtnDownload.setOnClickListener(view -> ibtnDownloadClick(holder, grupo));
                    }
                } else {
                    // On first access every bind starts the download. Repeated binds enqueue only
                    // files that are neither queued nor up to date, except in always-sync groups,
                    // which re-enqueue all files.
                    holder.ibtnDownload.setVisibility(View.GONE);
                    ibtnDownloadClick(holder, grupo);
                    holder.progressBar.setIndeterminate(true);
                }
                holderHashMap.put(grupo, holder);
            } catch (Exception e) {
                Log.e("SyncCenterAdapter", "onBindViewHolder", e);
            }
        }

        /**
         * Does nothing without connectivity. A group whose first file is EDITAVEIS needs at least
         * one map downloaded by the user; otherwise it shows a toast and stops, and on success it
         * records the holder in lastHolder. The method then expands the file list, shows the group
         * bar and enqueues the eligible files, firing the start listener once if anything was
         * queued.
         */
        private void ibtnDownloadClick(GrupoViewHolder holder, Grupo grupo) {
            boolean hasQueued = false;
            ConnectivityChangeReceiver connectivityChangeReceiver = new ConnectivityChangeReceiver();
            boolean status = connectivityChangeReceiver.getConnectivityStatus(context);

            if (status) {
                List<GISagriMap> downloadedMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMapsByUser();

                if (grupo != null && grupo.getFiles().size() > 0 && grupo.getFiles().get(0).getType().equals(File.Type.EDITAVEIS)) {
                    if (downloadedMaps.size() == 0) {
                        new Activity().runOnUiThread(() -> Toast.makeText(context, R.string.sync_error_mapa_necessario, Toast.LENGTH_LONG).show());
                        return;
                    }
                    // Stored statically so that hideLastHolderProgress, called from
                    // setEditSincFailed, can collapse this group when an edit sync fails.
                    lastHolder = holder;
                }

                if (holder.recycler_view.getVisibility() == View.GONE) {
                    Animations.expand(holder.recycler_view);
                }

                holder.progressBar.setVisibility(View.VISIBLE);
                // An indeterminate bar is used for refreshing an up-to-date always-sync group, or
                // for a workflow group not yet synced; other groups show a determinate bar fed by
                // updateStatus.
                if ((grupo.isAlwaysSync() && grupo.isUptodate()) || (grupo.hasWorkflow() && !grupo.isWorkflowSynced()))
                    holder.progressBar.setIndeterminate(true);
                else
                    holder.progressBar.setIndeterminate(false);

                for (File i : grupo.getFiles()) {
                    // A file is enqueued when it is neither queued nor up to date, or
                    // unconditionally in an always-sync group; the file list is refreshed after
                    // each one so its rows rebind with the queued state.
                    if ((!i.isQueued() && !i.isUptodate()) || grupo.isAlwaysSync()) {
                        downloadManager.enqueue(this.getAdapter(), grupo, i);
                        if (adapters.get(grupo) != null) {
                            adapters.get(grupo).notifyDataSetChanged();
                        }
                        hasQueued = true;
                    }
                }
                if (hasQueued && downloadStartListener != null) {
                    downloadStartListener.onStart();
                }
            }
        }

        /**
         * Collapses the file list and cancels every file that is not up to date. It then resets
         * and hides the group bar and rebinds the file rows so their buttons match the cancelled
         * state.
         */
        public void cancelAllRunningSyncs(GrupoViewHolder holder, Grupo grupo) {
            if (holder.recycler_view.getVisibility() == View.VISIBLE) {
                Animations.collapse(holder.recycler_view);
            }

            for (File i : grupo.getFiles()) {
                if (!i.isUptodate()) {
                    downloadManager.cancelDownload(i);
                }
            }

            holder.progressBar.setProgress(0);
            holder.progressBar.setVisibility(View.GONE);
            if (adapters.get(grupo) != null) {
                adapters.get(grupo).notifyDataSetChanged();
            }
        }

        /**
         * Posts a grey subtitle with the given text; used to show which workflow file is
         * downloading.
         */
        public void setSubtitleText(Grupo grupo, String message) {
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        holderHashMap.get(grupo).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.asbestos));
                        holderHashMap.get(grupo).txvwSubTitle.setText(message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Posts a red error subtitle on the group and then runs hideLastHolderProgress, which
         * clears progress views found in the activity and collapses the last EDITAVEIS group that
         * was clicked.
         */
        private void setEditSincFailed(Grupo grupo, String errorTxt) {
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        holderHashMap.get(grupo).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.red_error));
                        holderHashMap.get(grupo).txvwSubTitle.setText(errorTxt);
                        hideLastHolderProgress();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Group progress uses the group's own aggregated bytes rather than the callback's
         * arguments; for example, 30 of 120 bytes gives 3000 / 120 = 25. A size of 0 skips the
         * update entirely, which avoids dividing by zero. The file-level update is forwarded from
         * inside the posted task, and the file adapter posts its own change in turn.
         */
        public void updateStatus(Grupo grupo, File file, long bytesDownloadedSoFar, long totalSizeBytes) {

            if (grupo.getSize() > 0) {
                try {
                    int progress = (int) ((grupo.getBytesDownloaded() * 100) / grupo.getSize());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!holderHashMap.isEmpty()) {
                                    if (holderHashMap.get(grupo).progressBar.isIndeterminate()) {
                                        holderHashMap.get(grupo).progressBar.setIndeterminate(false);
                                    }

                                    // Shows the bar again when it was hidden, for example after a
                                    // bind or a cancel, so progress from a download that is still
                                    // running becomes visible.
                                    if (holderHashMap.get(grupo).progressBar.getVisibility() == View.GONE) {
                                        holderHashMap.get(grupo).progressBar.setVisibility(View.VISIBLE);
                                    }

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        holderHashMap.get(grupo).progressBar.setProgress(progress, true);
                                    } else {
                                        holderHashMap.get(grupo).progressBar.setProgress(progress);
                                    }

                                    if (adapters.get(grupo) != null) {
                                        adapters.get(grupo).updateStatus(file, bytesDownloadedSoFar, totalSizeBytes);
                                    }
                                }

                            } catch (Exception e) {
                                ExceptionManager.writeLog(getClass().getName(), "Grupo - updateStatus", e);
                            }
                        }
                    });
                } catch (Exception e) {
                    ExceptionManager.writeLog(getClass().getName(), "Grupo - updateStatus", e);
                }
            }
        }

        /**
         * Computes group progress as in updateStatus and posts the result. The bar is hidden at
         * 100 percent or for EDITAVEIS files; otherwise it shows the partial value, for example 90
         * of 120 bytes gives 75. The event is then forwarded to the file adapter, or for childless
         * groups it is shown on the group subtitle once the group sync is no longer running.
         */
        public void downloadCompleted(Grupo grupo, File file, boolean success) {
            int progress = (int) ((grupo.getBytesDownloaded() * 100) / grupo.getSize());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!holderHashMap.isEmpty()) {

                            if (holderHashMap.get(grupo).progressBar.isIndeterminate()) {
                                holderHashMap.get(grupo).progressBar.setIndeterminate(false);
                            }

                            if (progress >= 100 || file.getType() == File.Type.EDITAVEIS) {
                                holderHashMap.get(grupo).progressBar.setVisibility(View.GONE);
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    holderHashMap.get(grupo).progressBar.setProgress(progress, true);
                                } else {
                                    holderHashMap.get(grupo).progressBar.setProgress(progress);
                                }
                            }
                            if (adapters.get(grupo) != null) {
                                adapters.get(grupo).downloadCompleted(file, success);
                            } else { // Grupo without children
                                if (!grupo.isSyncRunning()) {
                                    if (!success) {
                                        holderHashMap.get(grupo).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.red_error));
                                    } else {
                                        holderHashMap.get(grupo).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.asbestos));
                                    }
                                    // On success a childless group shows the
                                    // download_mapa_calculando_tamanho text, on failure the falha
                                    // text.
                                    holderHashMap.get(grupo).txvwSubTitle.setText(success ? context.getString(R.string.download_mapa_calculando_tamanho) : context.getString(R.string.falha));
                                }

                            }

                        }
                    } catch (Exception e) {
                        ExceptionManager.writeLog(getClass().getName(), "Grupo - downloadCompleted", e);
                    }
                }
            });
        }

        /**
         * Replaces the subtitle text only, leaving the current color as it is.
         */
        public void updateSubtitle(Grupo grupo, String text) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!holderHashMap.isEmpty()) {
                            holderHashMap.get(grupo).txvwSubTitle.setText(text);
                        }
                    } catch (Exception e) {
                        ExceptionManager.writeLog(getClass().getName(), "updateSubtitle", e);
                    }
                }
            });
        }


        @Override
        public int getItemCount() {
            return this.grupos.size();
        }

        /**
         * Returns this adapter as a RecyclerView.Adapter, the type DownloadManager.enqueue takes;
         * the listener in the outer constructor casts it back to GrupoAdapter.
         */
        public RecyclerView.Adapter getAdapter() {
            return this;
        }
    }

    // -- STATICS -- //

    private static Context staticContext;
    /**
     * Holder of the last EDITAVEIS group whose download passed the map check; it is shared by all
     * instances.
     */
    private static GrupoAdapter.GrupoViewHolder lastHolder;
    private static ProgressBar progressBar, pbarIndeterminate;
    /**
     * staticContext is overwritten by every constructor, so these views are always looked up in
     * the context of the most recently built adapter.
     */
    private static View view;

    /**
     * Casts the static context to Activity, so the adapter must have been built with an Activity.
     * findViewById returns the first matching view under the content root, so only one progressBar
     * and one pbarIndeterminate are hidden, wherever they are. The last EDITAVEIS group's bar is
     * then hidden and its list collapsed.
     */
    public static void hideLastHolderProgress() {
        view = ((Activity) staticContext)
                .getWindow()
                .getDecorView()
                .findViewById(android.R.id.content);
        progressBar = view.findViewById(R.id.progressBar);
        pbarIndeterminate = view.findViewById(R.id.pbarIndeterminate);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (pbarIndeterminate != null) {
            pbarIndeterminate.setVisibility(View.GONE);
        }

        if (lastHolder != null) {
            lastHolder.progressBar.setVisibility(View.GONE);
            Animations.collapse(lastHolder.recycler_view);
        }
    }

    // -- END STATICS -- //

    private ArrayList<Bloco> blocos;
    private Context context;
    /**
     * One GrupoAdapter is added on each block bind. setBlocos clears the list, and syncAll and
     * cancelAllRunningSyncs iterate it.
     */
    private ArrayList<GrupoAdapter> adapters = new ArrayList<>();
    private DownloadCompleteListener downloadCompleteListener;
    private View.OnClickListener reloadFragment;
    private DownloadStartListener downloadStartListener;

    /**
     * The single manager shared by all nested adapters, so queueing and cancelling act on one
     * download queue.
     */
    final DownloadManager downloadManager = new DownloadManager();

    /**
     * Registers the progress listener once per adapter. The casts in it assume that every adapter
     * passed to the manager is a GrupoAdapter, which holds for every enqueue and
     * checkRunningDownload call made here.
     */
    public SyncCenterAdapter(Context context, ArrayList<Bloco> blocos) {

        this.context = context;
        staticContext = context;
        this.blocos = blocos;

        downloadManager.registerListener(context, new DownloadManager.DownloadProgressListener() {
            @Override
            public void onBytesReceived(RecyclerView.Adapter adapter, Grupo grupo, File file, long bytesDownloadedSoFar, long totalSizeBytes) {
                ((GrupoAdapter) adapter).updateStatus(grupo, file, bytesDownloadedSoFar, totalSizeBytes);
            }

            @Override
            public void onCompleteDownload(RecyclerView.Adapter adapter, Grupo grupo, File file, boolean success) {
                ((GrupoAdapter) adapter).downloadCompleted(grupo, file, success);
            }

            @Override
            public void onAllDownloadsCompleted() {
                // Called without a null check; see DownloadCompleteListener.
                downloadCompleteListener.onComplete();
            }

            // Finds the started file by file name and shows its position as a one-based count; for
            // example, the third of four files gives currentFile 3 and totalFiles 4 in the
            // sync_workflow_download_x_de_x format. Only a group named "workflow", matched without
            // regard to case, shows this subtitle.
            @Override
            public void onSingleWorkflowFileDownloadStarted(RecyclerView.Adapter adapter, Grupo grupo, File file) {
                for (File i : grupo.getFiles()) {
                    if (i.getFileName().equals(file.getFileName())) {
                        int currentFile = grupo.getFiles().indexOf(file) + 1;
                        int totalFiles = grupo.getFiles().size();
                        String txt = String.format(context.getString(R.string.sync_workflow_download_x_de_x), currentFile, totalFiles);
                        if (grupo.getName().equalsIgnoreCase("workflow")) {
                            ((GrupoAdapter) adapter).setSubtitleText(grupo, txt);
                        }
                    }
                }
            }

            // The triplet carries the adapter first and the group second; the file is not used
            // here.
            @Override
            public void onSyncEditDownloadFailed(Triplet<RecyclerView.Adapter, Grupo, File> objects) {
                ((GrupoAdapter) objects.getFirst()).setEditSincFailed(objects.getSecond(), context.getString(R.string.sync_error_editaveis));
            }
        });
    }

    public void setDownloadCompleteListener(DownloadCompleteListener downloadCompleteListener) {
        this.downloadCompleteListener = downloadCompleteListener;
    }

    public View.OnClickListener getReloadFragment() {
        return reloadFragment;
    }

    public void setReloadFragment(View.OnClickListener reloadFragment) {
        this.reloadFragment = reloadFragment;
    }

    public void setDownloadStartListener(DownloadStartListener downloadStartListener) {
        this.downloadStartListener = downloadStartListener;
    }

    /**
     * Clears the old group adapters because notifyDataSetChanged rebinds every block, and each
     * bind creates a fresh one; returns this so calls can be chained.
     */
    public SyncCenterAdapter setBlocos(ArrayList<Bloco> blocos) {
        this.blocos = blocos;

        adapters.clear();

        notifyDataSetChanged();
        return this;
    }

    public ArrayList<Bloco> getBlocos() {
        return blocos;
    }

    /**
     * EMPTY_VIEW gets a bare View holder; BLOCO_DEFAULT and any unknown type fall through to the
     * block holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case EMPTY_VIEW:
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            case BLOCO_OFFLINE:
                return new SyncCenterOfflineViewHolder(parent);
            default:
            case BLOCO_DEFAULT:
                return new SyncCenterViewHolder(parent);
        }
    }

    /**
     * Offline rows only wire the reload button. Other rows set the title and search bar and attach
     * a new GrupoAdapter. A block without groups still gets one with an empty list, so the nested
     * RecyclerView never keeps a stale adapter from a recycled row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof SyncCenterOfflineViewHolder) {
                Button btReloadFragment = ((SyncCenterOfflineViewHolder) holder).itemView.findViewById(R.id.bt_reload_fragment);
                btReloadFragment.setOnClickListener(getReloadFragment());
                return;
            }

            SyncCenterViewHolder holderItem = (SyncCenterViewHolder) holder;
            final Bloco bloco = blocos.get(position);
            if (bloco != null) {
                holderItem.txvwTitle.setText(bloco.getName());
                holderItem.progressBar.setVisibility(bloco.isShowSearch() ? View.VISIBLE : View.GONE);

                if (bloco.getGrupos() != null && bloco.getGrupos().size() > 0) {
                    final GrupoAdapter grupoAdapter = new GrupoAdapter(bloco.getGrupos());
                    adapters.add(grupoAdapter);
                    holderItem.recycler_view.setAdapter(grupoAdapter);
                    holderItem.recycler_view.setItemAnimator(new DefaultItemAnimator());
                    holderItem.recycler_view.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                } else {
                    final GrupoAdapter grupoAdapter = new GrupoAdapter(new ArrayList<Grupo>());
                    adapters.add(grupoAdapter);
                    holderItem.recycler_view.setAdapter(grupoAdapter);
                    holderItem.recycler_view.setItemAnimator(new DefaultItemAnimator());
                    holderItem.recycler_view.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                }
            }
        } catch (Exception e) {
            Log.e("SyncCenterAdapter", "onBindViewHolder", e);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 1 for a null or empty list so the placeholder row appears; for example, an empty
        // blocos gives one row whose view type is EMPTY_VIEW.
        return blocos != null && blocos.size() > 0 ? blocos.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (blocos == null || blocos.size() == 0) {
            return EMPTY_VIEW;
        } else {
            // OFFLINE blocks get the offline layout; every other type uses the default block
            // layout.
            return blocos.get(position).getType() == Bloco.BlocoType.OFFLINE ? BLOCO_OFFLINE : BLOCO_DEFAULT;
        }
    }

    //region --- SYNC ALL ---
    public void syncAll() {
        // Takes the same path as the group download button for every bound group that is not up to
        // date. Up-to-date always-sync groups are skipped here even though their button would
        // refresh them.
        for (GrupoAdapter grupoAdapter : adapters) {
            for (Map.Entry<Grupo, GrupoAdapter.GrupoViewHolder> entry : grupoAdapter.getHolderHashMap().entrySet()) {
                if (!entry.getKey().isUptodate())
                    grupoAdapter.ibtnDownloadClick(entry.getValue(), entry.getKey());
            }
        }
    }

    /**
     * Cancels every bound group that is not up to date, across all block adapters, using the
     * group-level cancel.
     */
    public void cancelAllRunningSyncs() {
        for (GrupoAdapter grupoAdapter : adapters) {
            for (Map.Entry<Grupo, GrupoAdapter.GrupoViewHolder> entry : grupoAdapter.getHolderHashMap().entrySet()) {
                if (!entry.getKey().isUptodate())
                    grupoAdapter.cancelAllRunningSyncs(entry.getValue(), entry.getKey());
            }
        }
    }

    //endregion

    public DownloadManager getDownloadManager() {
        // Exposes the one manager that every nested adapter enqueues into.
        return downloadManager;
    }
}
