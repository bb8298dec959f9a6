/*
 * Holds one attachment row: its own key, the key of the event it belongs to and a file path, as
 * public fields with matching getters and setters. Both keys start at 0 and the path at null.
 */
package br.evvotec.gisagri.models;

public class Anexo {

    public long cdAnexoEvento;
    public long cdEvento;
    public String caminhoArquivo;

    public long getCdAnexoEvento() {
        return cdAnexoEvento;
    }

    public void setCdAnexoEvento(long cdAnexoEvento) {
        this.cdAnexoEvento = cdAnexoEvento;
    }

    public long getCdEvento() {
        return cdEvento;
    }

    public void setCdEvento(long cdEvento) {
        this.cdEvento = cdEvento;
    }

    public String getCaminhoArquivo() {
        return caminhoArquivo;
    }

    public void setCaminhoArquivo(String caminhoArquivo) {
        this.caminhoArquivo = caminhoArquivo;
    }
}
