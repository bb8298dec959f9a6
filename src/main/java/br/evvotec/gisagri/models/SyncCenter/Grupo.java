/*
 * Groups sync files and derives a group's byte totals and state (up to date, failed, running, has
 * workflow) by scanning its File list on every call, so nothing is cached. Every file-based method
 * loops over files, so setFiles must run first, and a null list makes them throw
 * NullPointerException. On an empty list, the totals are 0, isUptodate is true, and the remaining
 * checks return false.
 */
package br.evvotec.gisagri.models.SyncCenter;

import br.evvotec.gisagri.models.File;

import java.util.ArrayList;

public class Grupo implements Comparable <Grupo>{
    private String name;
    private int icon;
    private boolean hasChildren;
    private ArrayList<File> files;
    private ArrayList<SynchronizableItem> items;
    private boolean isWorkflowSynced;
    private boolean alwaysSync;

    public Grupo() {
    }

    public String getName() {
        return name;
    }

    public Grupo setName(String name) {
        this.name = name;
        return this;
    }

    public int getIcon() {
        return icon;
    }

    public Grupo setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public Grupo hasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
        return this;
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    public Grupo setFiles(ArrayList<File> files) {
        this.files = files;
        return this;
    }

    /*
     count bytes of downloading and downloaded files in a group
     */
    public long getBytesDownloaded() {
        long size = 0;
        // Only queued or finished files count. A queued file at 300 of 1000 bytes plus a done file
        // at 500 gives 800, while a file in neither state adds nothing.
        for (File f: files) {
            if (f.isQueued() || f.isSyncDone())
                size += f.getBytesDownloadedSoFar();
        }
        return size;
    }

    public boolean isWorkflowSynced() {
        return isWorkflowSynced;
    }

    public Grupo isWorkflowSynced(boolean workflowSynced) {
        isWorkflowSynced = workflowSynced;
        return this;
    }

    /*
    total bytes to download of queued and synced files in a group
    */
    public long getSize() {
        long totalSize = 0;
        // Uses the same filter as getBytesDownloaded, so the two totals cover the same files. It
        // returns 0 when no file is queued or done.
        for (File f: files) {
            if (f.isQueued() || f.isSyncDone())
                totalSize += f.getTotalBytesToDownload();
        }
        return totalSize;
    }

    /*
    returns true if there is no more files to be downloaded
     */
    public boolean isUptodate() {
        // Returns false at the first file that is not up to date, and an empty list therefore
        // counts as up to date.
        for (File f: files) {
            if (!f.isUptodate()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSyncFailed() {
        for (File f: files) {
            // A group counts as failed when any file finished syncing but is still not up to date.
            if (f.isSyncDone() && !f.isUptodate()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasWorkflow() {
        for (File f: getFiles()) {
            // Returns true at the first file whose type is WORKFLOW.
            if (f.getType() == File.Type.WORKFLOW) {
                return true;
            }
        }
        return false;
    }

    public boolean isSyncRunning() {
        for (File f: getFiles()) {
            // A single queued file is enough to count the whole group as running.
            if (f.isQueued()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAlwaysSync() {
        return alwaysSync;
    }

    public Grupo setAlwaysSync(boolean alwaysSync) {
        this.alwaysSync = alwaysSync;
        return this;
    }

    @Override
    public int compareTo(Grupo o) {
        // Orders groups by name using case-sensitive String.compareTo, so "B" sorts before "a",
        // and a null name on either side throws NullPointerException.
        return name.compareTo(o.name);
    }
}
