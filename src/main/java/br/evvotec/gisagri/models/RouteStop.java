package br.evvotec.gisagri.models;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;

/**
 * A route end point. Each constructor sets only its own extra field, so GPS stays false unless
 * passed and graphic stays null unless passed.
 */
public class RouteStop {

    private String description;
    private Point point;
    private StopType type;
    private boolean GPS;
    private Graphic graphic;


    public RouteStop(String description, Point point, StopType type) {
        this.description = description;
        this.point = point;
        this.type = type;
    }

    public RouteStop(String description, Point point, StopType type, Graphic graphic) {
        this.description = description;
        this.point = point;
        this.type = type;
        this.graphic = graphic;
    }

    public RouteStop(String description, Point point, StopType type, boolean gps) {
        this.description = description;
        this.point = point;
        this.type = type;
        this.GPS = gps;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public StopType getType() {
        return type;
    }

    public void setType(StopType type) {
        this.type = type;
    }

    public boolean isGPS() {
        return GPS;
    }

    public void setGPS(boolean GPS) {
        this.GPS = GPS;
    }

    public Graphic getGraphic() {
        return graphic;
    }

    public void setGraphic(Graphic graphic) {
        this.graphic = graphic;
    }

    /**
     * FROM marks where the route starts and TO where it ends.
     */
    public enum StopType{
        FROM, TO
    }

}
