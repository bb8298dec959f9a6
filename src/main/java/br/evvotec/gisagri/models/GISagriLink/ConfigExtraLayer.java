/*
 * Carries the settings for an additional map layer as three strings: a visibility value, a where
 * clause and a spatial filter. All three are set together in the constructor and each can be
 * replaced through its setter. Visibility is a String, not a boolean, so whatever value is given
 * is kept unchanged.
 */
package br.evvotec.gisagri.models.GISagriLink;

public class ConfigExtraLayer {

    private String visible;

    private String where_clause;

    private String spatial_filter;

    public ConfigExtraLayer(String visible, String where_clause,String spatial_filter){
        this.visible = visible;
        this.where_clause = where_clause;
        this.spatial_filter = spatial_filter;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getWhere_clause() {
        return where_clause;
    }

    public void setWhere_clause(String where_clause) {
        this.where_clause = where_clause;
    }

    public String getSpatial_filter() {
        return spatial_filter;
    }

    public void setSpatial_filter(String spatial_filter) {
        this.spatial_filter = spatial_filter;
    }
}
