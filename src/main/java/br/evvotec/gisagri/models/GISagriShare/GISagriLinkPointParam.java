/*
 * Holds a point's x and y, fixed at construction, plus an optional zoom, text and owner set
 * afterwards.
 */
package br.evvotec.gisagri.models.GISagriShare;

/**
 * A shared point: the coordinates, an optional zoom level, and the text and owner shown with it.
 * It is carried as Gson JSON in share links and between screens.
 */
public class GISagriLinkPointParam {

    /**
     * Set only by the constructor; there are no setters for x and y.
     */
    private double x;
    private double y;
    /**
     * Boxed so that an unset zoom stays null rather than 0. Gson leaves null fields out of the
     * JSON by default.
     */
    private Integer zoom;
    private String text;
    private String owner;

    public GISagriLinkPointParam(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setZoom(Integer zoom) {
        this.zoom = zoom;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
