/*
 * Records the state of one tracked file: its code, file id, filter, download id, local path,
 * update date, status, message and file type. Identity rests on cdLog alone, so equals and
 * hashCode treat two logs with the same code as the same entry. Most setters chain; setFilePath
 * returns void.
 */
package br.evvotec.gisagri.models;

import java.util.Date;

public class FileLog {
    private long cdLog;
    private String idArquivo;
    private Integer filtro;
    private long idDownloadManager;
    private String filePath;
    private Date updateDate;
    private LogStatus status;
    private String message;
    private File.Type tipoArquivo;

    public long getCdLog() {
        return cdLog;
    }

    public FileLog setCdLog(long cdLog) {
        this.cdLog = cdLog;
        return this;
    }

    public String getIdArquivo() {
        return idArquivo;
    }

    public FileLog setIdArquivo(String idArquivo) {
        this.idArquivo = idArquivo;
        return this;
    }

    public Integer getFiltro() {
        return filtro;
    }

    public FileLog setFiltro(Integer filtro) {
        this.filtro = filtro;
        return this;
    }

    public long getIdDownloadManager() {
        return idDownloadManager;
    }

    public FileLog setIdDownloadManager(long idDownloadManager) {
        this.idDownloadManager = idDownloadManager;
        return this;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public FileLog setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
        return this;
    }

    public LogStatus getStatus() {
        return status;
    }

    public FileLog setStatus(LogStatus status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public FileLog setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public File.Type getTipoArquivo() {
        return tipoArquivo;
    }

    public FileLog setTipoArquivo(File.Type tipoArquivo) {
        this.tipoArquivo = tipoArquivo;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // True for the same instance or for any FileLog with the same cdLog; every other field is
        // ignored.
        return super.equals(obj) || (obj instanceof FileLog && this.getCdLog() == ((FileLog) obj).getCdLog());
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit cdLog into an int by XORing its high and low halves, the same result as
        // Long.hashCode, and consistent with equals. For example, cdLog 4294967297 (2^32 + 1)
        // gives 1 ^ 1 = 0.
        return (int) (cdLog ^ (cdLog >>> 32));
    }

    @Override
    public String toString() {
        // filePath and tipoArquivo are not included in this text.
        return "cdLog: " + cdLog + " | idArquivo: " + idArquivo + " | filtro: " + filtro + " | idDownloadManager: " +
                idDownloadManager + " | updateDate: " + updateDate + " | status: " + status + " | message: " + message;
    }

    /**
     * Each constant stores its own name as value, so toString matches name().
     */
    public enum LogStatus {
        ENQUEUED("ENQUEUED"),
        DOWNLOADING("DOWNLOADING"),
        UPDATED("UPDATED"),
        OUTDATED("OUTDATED"),
        ERROR("ERROR");

        String value;

        LogStatus(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }
    }
}
