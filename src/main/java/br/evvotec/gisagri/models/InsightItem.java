package br.evvotec.gisagri.models;

import com.esri.arcgisruntime.geometry.Point;

import java.io.Serializable;

public class InsightItem implements Serializable {
    private long cdInsightItem;
    private Insight insight;
    private String fieldValue;
    private Point point;

    /**
     * Ties one field value and its map point to the Insight it belongs to.
     */
    public InsightItem(long cdInsightItem, String fieldValue, Point point, Insight insight) {
        this.cdInsightItem = cdInsightItem;
        this.fieldValue = fieldValue;
        this.point = point;
        this.insight = insight;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public Insight getInsight() {
        return insight;
    }

    public void setInsight(Insight insight) {
        this.insight = insight;
    }

    public long getCdInsightItem() {
        return cdInsightItem;
    }

    public void setCdInsightItem(int cdInsightItem) {
        this.cdInsightItem = cdInsightItem;
    }
}
