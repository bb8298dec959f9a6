/*
 * Pairs an error code with a subject string and turns them into localized texts. getDescription
 * and getInformation pick a string resource by code from the application context and put who into
 * it with String.format where the resource takes it; UNKNOWN returns who unchanged. A code must be
 * set through the two-argument constructor or setId before getId, getDescription or getInformation
 * runs, since each of them dereferences it.
 */
package br.evvotec.gisagri.models;

import android.os.Parcel;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.GISagriApplication;

public class ErroHandler {
    private ErroCode id;
    private String who;

    public ErroHandler() {
    }

    public ErroHandler(String who) {
        this.who = who;
    }

    public ErroHandler(String who, ErroCode id) {
        this.who = who;
        this.id = id;
    }

    /**
     * Reads only the who string from the parcel; the code stays null.
     */
    protected ErroHandler(Parcel in) {
        this.who = in.readString();
    }

    /**
     * Returns the code's text, such as GM902, through ErroCode.toString rather than the constant
     * name.
     */
    public String getId() {
        return this.id.toString();
    }

    public ErroHandler setId(ErroCode id) {
        this.id = id;
        return this;
    }

    public String getDescription() {
        switch (this.id) {
            case ARQUIVO_NAO_ENCONTRADO:
                return String.format(GISagriApplication.getAppContext().getString(R.string.erro_msg_404), who);
            case FALHA_REALIZAR_DOWNLOAD:
                return String.format(GISagriApplication.getAppContext().getString(R.string.erro_msg_perda_conexao), who);
            case FALHA_REALIZAR_SYNC:
                return String.format(GISagriApplication.getAppContext().getString(R.string.erro_msg_falha_sync), who);
            case FALHA_EXTRAIR_ARQUIVO:
                return String.format(GISagriApplication.getAppContext().getString(R.string.erro_msg_falha_unzip), who);
            case UNKNOWN:
                return who;
            default:
                return "N/A";
        }
    }


    /**
     * Longer text per code; only ARQUIVO_NAO_ENCONTRADO and UNKNOWN use who, and the other
     * resources are returned as they are.
     */
    public String getInformation() {
        switch (this.id) {
            case ARQUIVO_NAO_ENCONTRADO:
                return String.format(GISagriApplication.getAppContext().getString(R.string.arquivo_nao_encontrado_info), who);
            case FALHA_REALIZAR_DOWNLOAD:
                return GISagriApplication.getAppContext().getString(R.string.falha_realizar_download_info);
            case FALHA_REALIZAR_SYNC:
                return GISagriApplication.getAppContext().getString(R.string.falha_realizar_sync_info);
            case FALHA_EXTRAIR_ARQUIVO:
                return GISagriApplication.getAppContext().getString(R.string.falha_extrair_arquivo_info);
            case UNKNOWN:
                return who;
            default:
                return "N/A";
        }
    }

    /**
     * Each constant carries a short text code that toString returns; for example,
     * FALHA_REALIZAR_SYNC prints GM903.
     */
    public enum ErroCode {
        ARQUIVO_NAO_ENCONTRADO("GM901"),
        FALHA_REALIZAR_DOWNLOAD("GM902"),
        FALHA_REALIZAR_SYNC("GM903"),
        FALHA_EXTRAIR_ARQUIVO("GM904"),
        UNKNOWN("GM999");

        private final String text;

        ErroCode(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
