package br.evvotec.gisagri.models.Workflow;

import android.graphics.Color;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.GISagriApplication;

import com.esri.arcgisruntime.geometry.AreaUnit;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a multi-part polygon into one polygon per part, lets the user toggle parts by tapping,
 * and reports the selected area both in areaUnit and as a percentage of the whole geometry.
 */
public class WorkflowReagrupar {

    // Layer onde serão exploded as geometrias a serem reagrupadas
    private GraphicsOverlay explodedLayer;

    // Layer para aonde irão as geometrias selecionadas
    private GraphicsOverlay selectedLayer;

    //cor do desenho da feicao
    private int LINE_COLOR = Color.rgb(44, 62, 80);

    // Cor do preenchimento da feição
    private int FILL_COLOR = Color.argb(50, 52, 73, 94);

    //map view
    private MapView mapView;

    //medida de área
    private AreaUnit areaUnit;

    //geometria original separada por região
    private List<Geometry> originalGeometryPath;

    private SimpleFillSymbol symbolSelectedGeometry;

    /**
     * Kept in step with selectedLayer so that getRemainderGeometries can subtract the selected
     * parts from another list by equality.
     */
    private List<Geometry> geometriesSelects = new ArrayList<>();

    /**
     * Running sum of the geodetic areas of the selected parts; areaTotal is the area of the whole
     * geometry given to explodeGeometry.
     */
    private double areaReagrupada;
    private double areaTotal;

    private OnGeometryChanged onGeometryChanged;

    /**
     * Construtor da classe
     *
     * @param mapView Map view que irá receber as camadas de geometria
     * @param unidadeMedida unidade de medida da área da geometria
     */
    public WorkflowReagrupar(MapView mapView, AreaUnit unidadeMedida) {
        this.mapView = mapView;

        // registra a camada de explode
        explodedLayer = new GraphicsOverlay();

        //registra a camada da geometria selecionada
        selectedLayer = new GraphicsOverlay();
        // Only the selection overlay is attached to the map view; explodedLayer is not, and
        // selectGeometry only checks whether it holds graphics.
        this.mapView.getGraphicsOverlays().add(selectedLayer);

        areaUnit = unidadeMedida;

        //registra o estilo da geometria
       symbolSelectedGeometry = new SimpleFillSymbol(
                SimpleFillSymbol.Style.SOLID,
                Color.RED,
                new SimpleLineSymbol(
                        SimpleLineSymbol.Style.SOLID,
                        Color.RED,
                        4));
    }

    /**
     * Configura o estilo da geometria selecionada
     *
     * @param symbolSelectedGeometry simple fill symbol
     */
    public WorkflowReagrupar setSelectedSymbol(SimpleFillSymbol symbolSelectedGeometry) {
        // Applies only to parts selected after this call; parts already selected keep the symbol
        // they were drawn with.
        this.symbolSelectedGeometry = symbolSelectedGeometry;
        return this;
    }

    /**
     * Configura o listener para mudanca de geometria
     *
     * @param onGeometryChanged
     */
    public void setOnGeometryChanged(OnGeometryChanged onGeometryChanged) {
        this.onGeometryChanged = onGeometryChanged;
    }

    /**
     * Obtem uma geometria com a união das partes selecionadas no formato POLYGON
     *
     * @return Geometria unida em formato POLYGON
     */
    public Geometry getGeometry() {
        // Returns null when nothing is selected, otherwise one geometry that is the union of every
        // selected part.
        if (selectedLayer.getGraphics().size() > 0) {
            ArrayList<Geometry> features = new ArrayList<>();
            for (Graphic graphic : selectedLayer.getGraphics()) {
                features.add(graphic.getGeometry());
            }

            return GeometryEngine.union(features);

        }
        return null;
    }

    /**
     * Never returns null; the list is empty when nothing is selected.
     */
    public List<Geometry> getGeometries() {
        List<Geometry> features = new ArrayList<>();
        if (selectedLayer.getGraphics().size() > 0) {
            for (Graphic graphic : selectedLayer.getGraphics()) {
                features.add(graphic.getGeometry());
            }
        }
        return features;
    }

    /**
     * Removes the selected parts from the list passed in and returns that same list, so the
     * caller's list is changed. Matching uses Geometry equality.
     */
    public ArrayList<Geometry> getRemainderGeometries(ArrayList<Geometry> allMergeGeometries) {
        ArrayList<Geometry> remainderGeometries = new ArrayList<>();
        allMergeGeometries.removeAll(geometriesSelects);
        return allMergeGeometries;
    }

    /**
     * Separa todas as partes da geometria em geometrias POLYGON individuais, quando MULTIPOLYGON
     *
     * @param geometry POLYGON
     * @throws ExplodeGeometryException
     */
    public void explodeGeometry(Geometry geometry) throws ExplodeGeometryException {
        // Reset on every call, so it holds only the parts of the latest geometry. Graphics already
        // in explodedLayer are not cleared here.
        originalGeometryPath = new ArrayList<>();
        // ExplodeGeometryException extends Throwable, not Exception, so the two throws below skip
        // this catch and reach the caller unchanged. Only runtime errors from the geometry calls
        // are rewrapped, keeping their message.
        try {
            if (geometry instanceof Multipart) {
                Multipart polygon = (Multipart) geometry;
                //se a geometria tiver mais de uma parte
                if (polygon.getParts().size() > 1) {

                    Polygon polygonTest;
                    PointCollection points;

                    // style para preenchimento das partes da geometria acima
                    SimpleFillSymbol exploded = new SimpleFillSymbol(
                            SimpleFillSymbol.Style.SOLID,
                            FILL_COLOR,
                            new SimpleLineSymbol(
                                    SimpleLineSymbol.Style.SOLID,
                                    LINE_COLOR,
                                    4));

                    for (int i = 0; i < polygon.getParts().size(); i++) {
                        //obtem todos os pontos da parte da geometria atual
                        points = new PointCollection(polygon.getParts().get(i).getPoints());

                        //cria um novo POLYGON a partir dos pontos da parte atual
                        polygonTest = new Polygon(points);
                        originalGeometryPath.add(polygonTest);

                        //adiciona a parte da geometria a camada de explode
                        Graphic graphic = new Graphic(polygonTest, exploded);
                        explodedLayer.getGraphics().add(graphic);
                    }
                    // Taken from the whole input geometry, not summed from the parts. It is the
                    // denominator in calculateArea.
                    areaTotal = GeometryEngine.areaGeodetic(geometry, areaUnit, GeodeticCurveType.GEODESIC);
                } else {
                    throw new ExplodeGeometryException(GISagriApplication.getAppContext().getString(R.string.msg_workflow_reagrupar_geometria_invalida));
                }

            } else throw new ExplodeGeometryException(GISagriApplication.getAppContext().getString(R.string.msg_workflow_reagrupar_geometria_invalida));
        } catch (Exception e) {
            e.printStackTrace();
            throw new ExplodeGeometryException(e.getMessage());
        }
    }

    /**
     * Seleciona uma parte da geometria
     *
     * @param point Ponto para verificar a geometria selecionada
     */
    public void selectGeometry(Point point, List<Geometry> geometries) {

        // Verifica se o ponto intersecta com alguma feição da camada de geometria
        // selecionada, se sim a desmarca
        if (!deselectGeometry(point)) {

            // Realiza a seleção somente se existe uma geometria a ser reagrupada
            if (explodedLayer.getGraphics().size() > 0) {
                //verifica se o ponto intersecta com alguma parte da geometria
                for (Geometry geo: geometries) {
                    // Runs only when the tap did not hit a selected part, and only while
                    // explodedLayer holds graphics. Every geometry that contains the point is
                    // selected, so overlapping geometries are added together and a geometry listed
                    // twice is counted twice.
                    if (GeometryEngine.intersects(geo, point)) {

                        Graphic graphic = new Graphic(geo, symbolSelectedGeometry);
                        geometriesSelects.add(geo);
                        selectedLayer.getGraphics().add(graphic);
                        // Example: with areaTotal 200 and parts of 50 and 30 selected,
                        // areaReagrupada is 80 and the reported percentage is 40.
                        areaReagrupada += GeometryEngine.areaGeodetic(geo, areaUnit, GeodeticCurveType.GEODESIC);
                        calculateArea();
                    }
                }
            }
        }
    }

    //desmarca uma geometria
    private boolean deselectGeometry(Point point) {
        // Verifica se existe graphic na camada de geometria selecionada
        if (selectedLayer.getGraphics().size() > 0) {
            // The loop returns right after a removal, so the overlay is never iterated after it
            // changes and a tap deselects at most one part.
            for (Graphic graphic : selectedLayer.getGraphics()) {
                Geometry geometry = graphic.getGeometry();
                //verifica se o ponto intersecta com o geoemtry
                if (GeometryEngine.intersects(geometry, point)) {
                    //remove a geometria da lista de geometria reagrupada
                    selectedLayer.getGraphics().remove(graphic);
                    geometriesSelects.remove(graphic.getGeometry());
                    //remove o tamnho da geoemtria da area reagrupada
                    areaReagrupada = areaReagrupada - GeometryEngine.areaGeodetic(geometry, areaUnit, GeodeticCurveType.GEODESIC);
                    //caso a area for menor que zero, zera a area
                    if (areaReagrupada < 0)  areaReagrupada = 0;
                    calculateArea();
                    return true;//retorno que desmarcou a geometria
                }
            }
        }
        return false;//caso nao desmarcou nenhuma geoemtria
    }

    private void calculateArea() {
        // The listener is called without a null check, so setOnGeometryChanged must be called
        // before the first selection.
        double areaReagrupadaPorcentagem = (areaReagrupada / areaTotal) * 100;
        if (areaReagrupadaPorcentagem < 0){
            areaReagrupadaPorcentagem = 0;
        }
        onGeometryChanged.OnAreaChanged(areaReagrupadaPorcentagem, areaReagrupada);
    }

    /**
     * Remove a geometria da mapView
     *
     */
    public void finishTool() {
        // After this the instance cannot be reused, because the selection methods read both
        // layers.
        mapView.getGraphicsOverlays().remove(selectedLayer);
        // remove o desenho das geometrias selecionadas
        selectedLayer.getGraphics().clear();
        // remove o desenho da extrutura de explode
        explodedLayer.getGraphics().clear();
        selectedLayer = null;
        explodedLayer = null;
    }

    /**
     * A catch (Exception) does not catch this type. Callers must catch it by name or as Throwable.
     */
    public class ExplodeGeometryException extends Throwable {

         public ExplodeGeometryException(String err) {
            super(err);
        }

    }

    /**
     * Called after every selection and deselection. It receives the percentage of the whole
     * geometry and the area in the AreaUnit given to the constructor.
     */
    public interface OnGeometryChanged {
        /**
         * Acontece cada vez que é selecionada uma geometria a ser reagrupada
         * @param areaPorcentagem
         * @param area
         */
        void OnAreaChanged(double areaPorcentagem, double area);
    }

}
