/*
 * Bundles the renderer and the marker and fill symbols that make up one named visual theme for
 * geometry editing. A theme is created with an ID and a name, then filled through chained setters
 * that each return the same instance. The plain getters and setters afterwards read or replace
 * single symbols. The constructor sets only ID and name, so any symbol not supplied stays null,
 * and toString yields the name.
 */
package br.evvotec.gisagri.utils.Workflow;

import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleRenderer;

public class WorkflowEditTheme {

    private String ID;
    private String name;
    private SimpleRenderer editLayerRenderer;
    /**
     * Vertex marker symbols; all four are set together by setMarkerSymbols.
     */
    private SimpleMarkerSymbol lastVertexSymbol, vertexSymbol, outerVertexSymbol, middleVertexSymbol;
    /**
     * Fill symbols; six are set together by setFillSymbols, while toolSelectedSymbol is set only
     * through setSelectedInToolSymbol or setToolSelectedSymbol.
     */
    private SimpleFillSymbol selectedSymbol, histSymbol, extraSymbol, outerSymbol, toolSelectedSymbol, intersectedSymbol, otherGeometrySymbol;
    public WorkflowEditTheme(String ID, String name) {
        this.ID = ID;
        this.name = name;
    }

    /**
     * Same effect as setEditLayerRenderer, but returns this so calls can be chained.
     */
    public WorkflowEditTheme setLayerRenderer(SimpleRenderer editLayerRenderer){
        this.editLayerRenderer = editLayerRenderer;
        return this;
    }
    /**
     * Argument order matches the field order: last vertex, vertex, outer vertex, middle vertex.
     */
    public WorkflowEditTheme setMarkerSymbols(SimpleMarkerSymbol lastVertexSymbol, SimpleMarkerSymbol vertexSymbol,
                                          SimpleMarkerSymbol outerVertexSymbol, SimpleMarkerSymbol middleVertexSymbol ){
        this.lastVertexSymbol = lastVertexSymbol;
        this.vertexSymbol = vertexSymbol;
        this.outerVertexSymbol = outerVertexSymbol;
        this.middleVertexSymbol = middleVertexSymbol;
        return this;
    }
    /**
     * Argument order is selected, hist, extra, outer, intersected, other geometry; the fourth
     * argument fills outerSymbol, and toolSelectedSymbol is not touched here.
     */
    public WorkflowEditTheme setFillSymbols(SimpleFillSymbol selectedSymbol, SimpleFillSymbol histSymbol,
                                            SimpleFillSymbol extraSymbol, SimpleFillSymbol outerSymbol ,
                                            SimpleFillSymbol intersectedSymbol, SimpleFillSymbol otherGeometrySymbol){
        this.selectedSymbol = selectedSymbol;
        this.histSymbol = histSymbol;
        this.extraSymbol = extraSymbol;

        this.otherGeometrySymbol = otherGeometrySymbol;

        this.outerSymbol = outerSymbol;
        this.intersectedSymbol = intersectedSymbol;

        return this;
    }
    /**
     * Chained counterpart of setToolSelectedSymbol.
     */
    public WorkflowEditTheme setSelectedInToolSymbol(SimpleFillSymbol toolSelectedSymbol) {
        this.toolSelectedSymbol = toolSelectedSymbol;
        return this;
    }




    public String getID() {
        return ID;
    }

    /**
     * The plain setters return nothing, so unlike the builder-style methods above they cannot be
     * chained.
     */
    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SimpleRenderer getEditLayerRenderer() {
        return editLayerRenderer;
    }

    public void setEditLayerRenderer(SimpleRenderer editLayerRenderer) {
        this.editLayerRenderer = editLayerRenderer;
    }

    public SimpleMarkerSymbol getLastVertexSymbol() {
        return lastVertexSymbol;
    }

    public void setLastVertexSymbol(SimpleMarkerSymbol lastVertexSymbol) {
        this.lastVertexSymbol = lastVertexSymbol;
    }

    public SimpleMarkerSymbol getVertexSymbol() {
        return vertexSymbol;
    }

    public void setVertexSymbol(SimpleMarkerSymbol vertexSymbol) {
        this.vertexSymbol = vertexSymbol;
    }

    public SimpleMarkerSymbol getOuterVertexSymbol() {
        return outerVertexSymbol;
    }

    public void setOuterVertexSymbol(SimpleMarkerSymbol outerVertexSymbol) {
        this.outerVertexSymbol = outerVertexSymbol;
    }

    public SimpleFillSymbol getSelectedSymbol() {
        return selectedSymbol;
    }

    public void setSelectedSymbol(SimpleFillSymbol selectedSymbol) {
        this.selectedSymbol = selectedSymbol;
    }

    public SimpleFillSymbol getHistSymbol() {
        return histSymbol;
    }

    public void setHistSymbol(SimpleFillSymbol histSymbol) {
        this.histSymbol = histSymbol;
    }

    public SimpleFillSymbol getExtraSymbol() {
        return extraSymbol;
    }

    public void setExtraSymbol(SimpleFillSymbol extraSymbol) {
        this.extraSymbol = extraSymbol;
    }

    public SimpleFillSymbol getOuterSymbol() {
        return outerSymbol;
    }

    public void setOuterSymbol(SimpleFillSymbol outerSymbol) {
        this.outerSymbol = outerSymbol;
    }

    public SimpleFillSymbol getToolSelectedSymbol() {
        return toolSelectedSymbol;
    }

    public void setToolSelectedSymbol(SimpleFillSymbol toolSelectedSymbol) {
        this.toolSelectedSymbol = toolSelectedSymbol;
    }

    public SimpleFillSymbol getIntersectedSymbol() {
        return intersectedSymbol;
    }

    public void setIntersectedSymbol(SimpleFillSymbol intersectedSymbol) {
        this.intersectedSymbol = intersectedSymbol;
    }

    public SimpleFillSymbol getOtherGeometrySymbol() {
        return otherGeometrySymbol;
    }

    public void setOtherGeometrySymbol(SimpleFillSymbol otherGeometrySymbol) {
        this.otherGeometrySymbol = otherGeometrySymbol;
    }

    public SimpleMarkerSymbol getMiddleVertexSymbol() {
        return middleVertexSymbol;
    }

    public void setMiddleVertexSymbol(SimpleMarkerSymbol middleVertexSymbol) {
        this.middleVertexSymbol = middleVertexSymbol;
    }

    /**
     * Returns the name, which is null if the theme was built with a null name.
     */
    @Override
    public String toString() {
        return name;
    }
}
