/*
 * A report/view pair with a description and a physical name, offered to the sync code as a
 * SynchronizableItem whose name is dcrRelatorio.
 */
package br.evvotec.gisagri.models;

import br.evvotec.gisagri.models.SyncCenter.SynchronizableItem;

import org.json.JSONObject;

public class Cubo implements SynchronizableItem {
    private long cdRelatorio;
    private long cdVisao;
    private String dcrRelatorio;
    private String dcrNomeFisico;

    /**
     * Takes int keys that widen into the long fields.
     */
    public Cubo(int cdRelatorio, int cdVisao, String dcrRelatorio, String dcrNomeFisico) {
        this.cdRelatorio = cdRelatorio;
        this.cdVisao = cdVisao;
        this.dcrRelatorio = dcrRelatorio;
        this.dcrNomeFisico = dcrNomeFisico;
    }

    public long getCdRelatorio() {
        return cdRelatorio;
    }

    public void setCdRelatorio(long cdRelatorio) {
        this.cdRelatorio = cdRelatorio;
    }

    public long getCdVisao() {
        return cdVisao;
    }

    public void setCdVisao(long cdVisao) {
        this.cdVisao = cdVisao;
    }

    public String getDcrRelatorio() {
        return dcrRelatorio;
    }

    public void setDcrRelatorio(String dcrRelatorio) {
        this.dcrRelatorio = dcrRelatorio;
    }

    public String getDcrNomeFisico() {
        return dcrNomeFisico;
    }

    public void setDcrNomeFisico(String dcrNomeFisico) {
        this.dcrNomeFisico = dcrNomeFisico;
    }

    @Override
    public String getName() {
        return dcrRelatorio;
    }

    /**
     * getPath and getType return null and update ignores its JSON argument, so code using
     * SynchronizableItem must handle a null path and a null type for this class.
     */
    @Override
    public String getPath() {
        return null;
    }

    @Override
    public Type getType() {
        return null;
    }

    /**
     * Leaves every field unchanged whatever JSON is passed.
     */
    @Override
    public void update(JSONObject object) {

    }
}
