package br.evvotec.gisagri.models;

/**
 * Plain bean for an insight type; an Insight refers to one through getInsightType.
 */
public class InsightType {
    private int cdTipoInsight;
    private String dcrTipoInsight;
    private String abrevTipoInsight;

    public InsightType() {
    }

    public int getCdTipoInsight() {
        return cdTipoInsight;
    }

    public void setCdTipoInsight(int cdTipoInsight) {
        this.cdTipoInsight = cdTipoInsight;
    }

    public String getDcrTipoInsight() {
        return dcrTipoInsight;
    }

    public void setDcrTipoInsight(String dcrTipoInsight) {
        this.dcrTipoInsight = dcrTipoInsight;
    }

    public String getAbrevTipoInsight() {
        return abrevTipoInsight;
    }

    public void setAbrevTipoInsight(String abrevTipoInsight) {
        this.abrevTipoInsight = abrevTipoInsight;
    }
}
