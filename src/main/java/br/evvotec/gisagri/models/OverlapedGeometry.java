package br.evvotec.gisagri.models;

import com.esri.arcgisruntime.geometry.Geometry;

import java.util.HashMap;
import java.util.List;

public class OverlapedGeometry {

    private List<Geometry> geometries;
    private java.util.Map<String, Object> geometryAttributes = new HashMap<>();

    /**
     * Setters return this so calls can be chained.
     */
    public OverlapedGeometry setGeometries(List<Geometry> geometries){
        this.geometries = geometries;
        return this;
    }

    public OverlapedGeometry setGeometryAttributes(java.util.Map<String, Object> geometryAttributes){
        // Keeps the given map itself, so later addAttribute calls write into the caller's map.
        this.geometryAttributes = geometryAttributes;
        return this;

    }

    public void addAttribute(String key, String value){
        // Requires a non-null attribute map; geometries, by contrast, stay null until
        // setGeometries is called.
        this.geometryAttributes.put(key, value);
    }

    public List<Geometry> getGeometries() {
        return geometries;
    }

    public java.util.Map<String, Object> getGeometryAttributes() {
        return geometryAttributes;
    }
}
