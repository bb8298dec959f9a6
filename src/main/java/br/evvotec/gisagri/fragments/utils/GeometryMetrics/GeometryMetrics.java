/*
 * Formats the geodetic size of an ArcGIS polygon or polyline as display text such as "3.14 - Ha".
 * The value can be an area, a perimeter, a total length or a first-to-last-point distance, chosen
 * from state held on the instance. The constructor picks area or linear mode from the geometry
 * type, and setters adjust the units and the calculation kind. getMetrics then dispatches to
 * GeometryEngine or distanceBetweenFirstAndLastPoint, and generateString attaches a unit label.
 * The ArcGIS unit objects drive the numbers while the separate enums drive only the labels, so
 * callers must change both together to keep them consistent.
 */
package br.evvotec.gisagri.fragments.utils.GeometryMetrics;

import android.content.Context;

import br.evvotec.gisagri.R;

import com.esri.arcgisruntime.geometry.AngularUnit;
import com.esri.arcgisruntime.geometry.AreaUnit;
import com.esri.arcgisruntime.geometry.AreaUnitId;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.GeodeticDistanceResult;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.Unit;

import java.text.DecimalFormat;

public class GeometryMetrics {

    /**
     * Defaults are kilometres and hectares; these unit objects are passed to GeometryEngine, while
     * the matching enums below are read only by generateString to build the label.
     */
    private LinearUnit linearUnit = new LinearUnit(LinearUnitId.KILOMETERS);
    private AreaUnit areaUnit = new AreaUnit(AreaUnitId.HECTARES);
    private AreaUnitEnum areaUnitEnum = AreaUnitEnum.HECTARES;
    private LinearUnitEnum linearUnitEnum = LinearUnitEnum.QUILOMETROS;
    private AreaUnitTipoEnum areaUnitTipoEnum = AreaUnitTipoEnum.INCREMENTAL;
    private LinearUnitTipoEnum linearUnitTipoEnum = LinearUnitTipoEnum.INCREMENTAL;

    /**
     * Stays null for geometry types other than polygon and polyline, in which case generateString
     * emits an empty unit label; getMetrics also overwrites it with LINEAR whenever it measures a
     * polyline.
     */
    private TipoDeMedidaEnum tipoDeMedidaEnum;

    public GeometryMetrics(GeometryType geometryType){
        switch (geometryType){
            case POLYGON:
                this.tipoDeMedidaEnum = TipoDeMedidaEnum.AREA;
                break;
            case POLYLINE:
                this.tipoDeMedidaEnum = TipoDeMedidaEnum.LINEAR;
                break;
        }
    }

    /**
     * Returns "-" instead of a number whenever the computed value is not positive, which covers
     * degenerate polygons, unsupported geometry types, kind combinations without a branch and any
     * exception, since all of these leave result at 0.0.
     */
    public String getMetrics(Geometry geometry){
        double result = 0.0;

        try {
            switch (geometry.getGeometryType()) {
                case POLYGON:
                    // Polygons are measured only when the first part exists and holds more than
                    // two segments; otherwise the switch is skipped and result stays 0.0.
                    if (!(((Polygon)geometry).getParts() == null || ((Polygon)geometry).getParts().size() <= 0 ||
                        ((Polygon) geometry).getParts().get(0) == null || ((Polygon) geometry).getParts().get(0).size() <= 2)) {
                            switch (tipoDeMedidaEnum){
                                case AREA:
                                    result = GeometryEngine.areaGeodetic(geometry, areaUnit, GeodeticCurveType.GEODESIC);
                                    break;
                                case LINEAR:
                                    // In linear mode a polygon is measured according to
                                    // areaUnitTipoEnum; INCREMENTAL has no branch here, so with
                                    // that kind result stays 0.0 and the text is "-".
                                    switch (areaUnitTipoEnum){
                                        case PERIMETRO:
                                            result = GeometryEngine.lengthGeodetic(geometry, linearUnit, GeodeticCurveType.GEODESIC);
                                            break;
                                        case DISTANCIA_PRIMEIRO_ULTIMO_PONTO:
                                            result = distanceBetweenFirstAndLastPoint(geometry);
                                            break;
                                    }
                                    break;
                            }
                    }
                    break;
                case POLYLINE:
                    // This assignment persists on the instance, so later polygon calls on the same
                    // object take the linear branch until setTipoDeMedidaEnum sets it back.
                    tipoDeMedidaEnum = TipoDeMedidaEnum.LINEAR;
                    switch (linearUnitTipoEnum){
                        case INCREMENTAL:
                            result = GeometryEngine.lengthGeodetic(geometry, linearUnit, GeodeticCurveType.GEODESIC);
                            break;
                        case DISTANCIA_PRIMEIRO_ULTIMO_PONTO:
                            result = distanceBetweenFirstAndLastPoint(geometry);
                            break;
                    }
                    break;
                default :
                    return generateString(0.0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return generateString(result);
    }

    /**
     * Measures the geodesic distance, in linearUnit, between the first and last vertices of a
     * part. With several parts each iteration overwrites result, so only the last part's distance
     * is returned. Other geometry types and any exception return 0.0.
     */
    public double distanceBetweenFirstAndLastPoint(Geometry geometry){
        GeodeticDistanceResult geodeticDistanceResult;
        double result = 0.0;

        try {
            // 9102 = graus
            AngularUnit angularUnit = (AngularUnit) Unit.fromUnitId(9102);
            switch (geometry.getGeometryType()) {
                case POLYGON:
                    // The polygon's rings are read as polyline parts, and the far end is the last
                    // segment's start point, whereas the polyline branch below uses the last
                    // segment's end point.
                    Polyline polyline = ((Polygon)geometry).toPolyline();

                    for (ImmutablePart part : polyline.getParts()) {
                        geodeticDistanceResult = GeometryEngine.distanceGeodetic(part.get(0).getStartPoint()
                                , part.get(part.size()-1).getStartPoint()
                                , linearUnit, angularUnit, GeodeticCurveType.GEODESIC);

                        result = geodeticDistanceResult.getDistance();
                    }
                    break;
                case POLYLINE:
                    Polyline poly = (Polyline)geometry;

                    for (ImmutablePart part : poly.getParts()) {
                        geodeticDistanceResult = GeometryEngine.distanceGeodetic(part.get(0).getStartPoint()
                                , part.get(part.size()-1).getEndPoint()
                                , linearUnit, angularUnit, GeodeticCurveType.GEODESIC);

                        result = geodeticDistanceResult.getDistance();
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Formats with two decimals using the default locale, so 3.14159 in hectares becomes "3.14 -
     * Ha"; zero or negative values become a bare "-" with no label.
     */
    private String generateString(double d){
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String unid = "";
        if (tipoDeMedidaEnum != null) switch (tipoDeMedidaEnum){
            case AREA:
                switch (getAreaUnitEnum()){
                    case QUILOMETROS_QUADRADOS:
                        unid = "Km²";
                        break;
                    case METROS_QUADRADOS:
                        unid = "M²";
                        break;
                    case HECTARES:
                        unid = "Ha";
                        break;
                    case ACRES:
                        unid = "Ac";
                        break;
                }
                break;
            case LINEAR:
                switch (getLinearUnitEnum()){
                    case QUILOMETROS:
                        unid = "Km";
                        break;
                    case METROS:
                        unid = "M";
                        break;
                    case MILHA:
                        unid = "Mi";
                        break;
                }
                break;
        }
        if (d > 0.0) {
            return decimalFormat.format(d) + " - " + unid;
        }else{
            return "-";
        }
    }

    /**
     * Picks a localized description of the current calculation kind from string resources, reading
     * areaUnitTipoEnum for polygons and linearUnitTipoEnum for polylines; other types get "-". It
     * does not consult tipoDeMedidaEnum.
     */
    public String getDescTipoDeMedida(Context ctx, GeometryType geometryType){
        String s = "-";

        switch (geometryType){
            case POLYGON:
                switch (areaUnitTipoEnum){
                    case PERIMETRO:
                        s = ctx.getString(R.string.workflowtool_editar_vertice_perimetro);
                        break;
                    case DISTANCIA_PRIMEIRO_ULTIMO_PONTO:
                        s = ctx.getString(R.string.editaveis_dist_entre_primeiro_ultimo_ponto);
                        break;
                    case INCREMENTAL:
                        s = ctx.getString(R.string.editaveis_area_incremental);
                        break;
                }
                break;
            case POLYLINE:
                switch (linearUnitTipoEnum){
                    case INCREMENTAL:
                        s = ctx.getString(R.string.editaveis_dist_incremental);
                        break;
                    case DISTANCIA_PRIMEIRO_ULTIMO_PONTO:
                        s = ctx.getString(R.string.editaveis_dist_entre_primeiro_ultimo_ponto);
                        break;
                }
                break;
        }
        return s;
    }

    public void setTipoDeMedidaEnum(TipoDeMedidaEnum tipoDeMedidaEnum){
        this.tipoDeMedidaEnum = tipoDeMedidaEnum;
    }

    /**
     * Changes only the computed numbers; call setLinearUnitEnum with the matching value so the
     * label printed by generateString agrees.
     */
    public void setLinearUnit(LinearUnit linearUnit){
        this.linearUnit = linearUnit;
    }

    /**
     * Changes only the computed area; call setAreaUnitEnum with the matching value so the label
     * agrees.
     */
    public void setAreaUnit(AreaUnit areaUnit){
        this.areaUnit = areaUnit;
    }

    public void setAreaUnitEnum(AreaUnitEnum areaUnitEnum){
        this.areaUnitEnum = areaUnitEnum;
    }

    /**
     * Read by getMetrics only when a polygon is measured in linear mode, and by
     * getDescTipoDeMedida for polygon descriptions.
     */
    public void setAreaUnitTipoEnum(AreaUnitTipoEnum areaUnitTipoEnum){
        this.areaUnitTipoEnum = areaUnitTipoEnum;
    }

    public void setLinearUnitEnum(LinearUnitEnum linearUnitEnum){
        this.linearUnitEnum = linearUnitEnum;
    }

    /**
     * Read by getMetrics for every polyline and by getDescTipoDeMedida for polyline descriptions.
     */
    public void setLinearUnitTipoEnum(LinearUnitTipoEnum linearUnitTipoEnum){
        this.linearUnitTipoEnum = linearUnitTipoEnum;
    }

    public TipoDeMedidaEnum getTipoDeMedidaEnum(){
        return tipoDeMedidaEnum;
    }

    public AreaUnitEnum getAreaUnitEnum(){
        return areaUnitEnum;
    }

    public AreaUnitTipoEnum getAreaUnitTipoEnum() {
        return areaUnitTipoEnum;
    }

    public LinearUnitEnum getLinearUnitEnum(){
        return linearUnitEnum;
    }

    public LinearUnitTipoEnum getLinearUnitTipoEnum() {
        return linearUnitTipoEnum;
    }


}
