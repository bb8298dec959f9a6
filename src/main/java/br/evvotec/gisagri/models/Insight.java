package br.evvotec.gisagri.models;

/**
 * Plain bean filled field by field through the no-arg constructor and setters; visible starts
 * false until set.
 */
public class Insight {

    private String insightName;
    private int cdInsight;
    private InsightType insightType;
    private String dcrIcone;
    private int cdOrigem;
    private boolean visible;

    public Insight() {
    }

    public String getInsightName() {
        return insightName;
    }

    public void setInsightName(String insightName) {
        this.insightName = insightName;
    }

    public int getCdInsight() {
        return cdInsight;
    }

    public void setCdInsight(int cdInsight) {
        this.cdInsight = cdInsight;
    }

    public InsightType getInsightType() {
        return insightType;
    }

    public void setInsightType(InsightType insightType) {
        this.insightType = insightType;
    }

    public String getDcrIcone() {
        return dcrIcone;
    }

    public void setDcrIcone(String dcrIcone) {
        this.dcrIcone = dcrIcone;
    }

    public int getCdOrigem() {
        return cdOrigem;
    }

    public void setCdOrigem(int cdOrigem) {
        this.cdOrigem = cdOrigem;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
