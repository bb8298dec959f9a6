/*
 * Listener with one no-argument method for a failed database download.
 */
package br.evvotec.gisagri.interfaces;

public interface OnFailDownloadWorkflowListener{
    void onDatabaseFaildDownload();
}
