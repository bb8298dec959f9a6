package br.evvotec.gisagri.fragments.utils.GeometryMetrics;

/**
 * Essa classe é utilizada para definir como a medida de um {@link com.esri.arcgisruntime.geometry.Polygon}
 * deve ser calculada. Os seguintes valores são aceitos:
 *
 * <ul>
 * <li>{@link #INCREMENTAL}: Calcula a área levando-se em consideração todos os vértices de um {@link com.esri.arcgisruntime.geometry.Polygon}</li>
 * <li>{@link #PERIMETRO}: Calcula o perímetro usando a funcionalidade {@link com.esri.arcgisruntime.geometry.GeometryEngine#lengthGeodetic(Geometry, LinearUnit, GeodeticCurveType)}</li>
 * <li>{@link #DISTANCIA_PRIMEIRO_ULTIMO_PONTO}: Calcula a distância entre o primeiro e o último ponto de um {@link com.esri.arcgisruntime.geometry.Polygon}</li>
 * </ul>
 */
public enum AreaUnitTipoEnum {
    /**
     * getMetrics reads this only in LINEAR mode, and AREA mode computes geodesic area whatever it
     * holds. getDescTipoDeMedida reads it for every polygon.
     */
    INCREMENTAL,
    PERIMETRO,
    DISTANCIA_PRIMEIRO_ULTIMO_PONTO;
}
