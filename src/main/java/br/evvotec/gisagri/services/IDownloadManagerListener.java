package br.evvotec.gisagri.services;

import br.evvotec.gisagri.models.FileLog;

/**
 * Callbacks from DownloadManagerReceiver. onDownloadStarted and onDownloadProgress arrive on the
 * main thread. The finish, begin save and save progress callbacks arrive on a background thread.
 */
public interface IDownloadManagerListener {

    /**
     *
     * @param fileLog arquivo baixado pelo DownloadManager.
     * @param success true para sucesso e false para falha.
     */
    void onDownloadFinished(FileLog fileLog, boolean success);

    /**
     * Sinaliza o início do download de um arquivo
     * @param fl arquivo baixado pelo DownloadManager.
     */
    void onDownloadStarted(FileLog fl);

    /**
     *
     * @param fileLog arquivo baixado pelo DownloadManager.
     * @param downloaded número de bytes baixados.
     */
    void onDownloadProgress(FileLog fileLog, double downloaded);

    /**
     * Sinaliza o início do salvamento do arquivo baixado
     * @param f arquivo baixado pelo DownloadManager.
     */
    void onDownloadBeginSave(FileLog f);

    /**
     * Método de atualização da barra de progresso
     * @param f arquivo baixado pelo DownloadManager.
     * @param progress progresso do salvamento.
     */
    void onDownloadSaveProgress(FileLog f, int progress);
}
