/*
 * Flattens either a Map record or ArcGIS runtime envelope bounds into one serializable entry with
 * a MapType tag, so maps of different kinds can be handled the same way. The two-argument
 * constructor copies identity, text, unzip path, near flag and bounds from a Map. The Envelope
 * overload of setExtent rebuilds the bounds from runtime geometry, and the MMPK flag is only ever
 * set by its setter.
 */
package br.evvotec.gisagri.models.Maps;

import br.evvotec.gisagri.models.Extent;
import br.evvotec.gisagri.models.Map;

import com.esri.arcgisruntime.geometry.Envelope;

import java.io.Serializable;

/**
 * Usado para armazenar mapas de tipos diferentes em um mesmo array
 */

public class GISagriMap implements Serializable{
    /**
     * The tag comes only from the caller, either through the constructor argument or setType, and
     * is never read from the Map.
     */
    public enum MapType {
        MAPA,
        EDITAVEL,
        WORKFLOW,
        LINK
    }

    private String id;
    private String name;
    private String description;
    private String path;
    private MapType type;
    private Extent extent;
    private boolean near;
    /**
     * Neither constructor sets this, so it stays false until setMMPK is called.
     */
    private boolean isMMpk;


    /**
     * Leaves every field at its default, so extent and type stay null until they are set.
     */
    public GISagriMap(){

    }

    /**
     * The Ur* values become the maxima and the Ll* values become the minima. For example, LlX 10
     * and UrX 20 yield xMin 10 and xMax 20.
     */
    public GISagriMap(Map map, MapType type){
        this.type = type;
        this.id = map.getCdMapaRuntime();
        this.name = map.getName();
        this.description = map.getDescription();
        this.path = map.getUnZipPath();
        this.extent = new Extent();
        this.extent.setxMax(map.getUrX());
        this.extent.setxMin(map.getLlX());
        this.extent.setyMax(map.getUrY());
        this.extent.setyMin(map.getLlY());
        this.near = map.isNear();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public MapType getType() {
        return type;
    }

    public void setType(MapType type) {
        this.type = type;
    }

    public Extent getExtent() {
        return extent;
    }

    public void setExtent(Extent extent) {
        this.extent = extent;
    }

    /**
     * Builds a fresh Extent instead of changing the current one, so an Extent that getExtent
     * returned earlier keeps its old bounds.
     */
    public void setExtent(Envelope env) {
        Extent extent = new Extent();
        extent.setxMin(env.getXMin());
        extent.setyMin(env.getYMin());
        extent.setxMax(env.getXMax());
        extent.setyMax(env.getYMax());
        this.extent = extent;
    }

    public boolean isNear() {
        return near;
    }

    public void setNear(boolean near) {
        this.near = near;
    }

    public void setMMPK(boolean isMMpk) {
        this.isMMpk = isMMpk;
    }

    public boolean isMMpk() {
        return this.isMMpk;
    }
}
