package br.evvotec.gisagri.fragments.utils.GeometryMetrics;

/**
 * Classe que contem as unidades de área que serão usadas em cálculos de {@link com.esri.arcgisruntime.geometry.Polygon}
 */
public enum AreaUnitEnum {
    /**
     * Only picks the label; the AreaUnit used in calculations is set separately.
     */
    ACRES,
    HECTARES,
    METROS_QUADRADOS,
    QUILOMETROS_QUADRADOS;
}
