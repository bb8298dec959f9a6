package br.evvotec.gisagri.fragments.utils.GeometryMetrics;

/**
 * Essa classe é utilizada para definir como uma determinada feição deve ser calculada (área/distância). Os
 * seguintes valores são aceitos:
 *
 * <ul>
 * <li>{@link #AREA}: Faz o cálculo da área de um {@link com.esri.arcgisruntime.geometry.Polygon}</li>
 * <li>{@link #LINEAR}: Faz o cálculo de um {@link com.esri.arcgisruntime.geometry.Polyline}</li>
 * </ul>
 */
public enum TipoDeMedidaEnum {
    /**
     * Also picks which label family generateString uses, and getMetrics forces LINEAR on any
     * polyline.
     */
    AREA,
    LINEAR
}
