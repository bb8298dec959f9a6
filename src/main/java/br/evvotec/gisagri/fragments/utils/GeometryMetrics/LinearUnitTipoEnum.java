package br.evvotec.gisagri.fragments.utils.GeometryMetrics;

/**
 * Essa classe é utilizada para definir como a distância de um {@link com.esri.arcgisruntime.geometry.Polyline}
 * deve ser calculada. Os seguintes valores são aceitos:
 *
 * <ul>
 * <li>{@link #INCREMENTAL}: Calcula a distância levando-se em consideração todos os vértices de um {@link com.esri.arcgisruntime.geometry.Polyline}</li>
 * <li>{@link #DISTANCIA_PRIMEIRO_ULTIMO_PONTO}: Calcula a distância levando-se em consideração uma linha formada pelo primeiro + último ponto de um {@link com.esri.arcgisruntime.geometry.Polyline}</li>
 * </ul>
 */
public enum LinearUnitTipoEnum {
    /**
     * For polygons, getMetrics takes the first-to-last choice from AreaUnitTipoEnum, so this value
     * affects only POLYLINE geometries there.
     */
    INCREMENTAL,
    DISTANCIA_PRIMEIRO_ULTIMO_PONTO
}
