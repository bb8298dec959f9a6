package br.evvotec.gisagri.fragments.utils.GeometryMetrics;

/**
 * Classe que contem as unidades de medida lineares que serão usadas em cálculos de {@link com.esri.arcgisruntime.geometry.Polyline}
 */
public enum LinearUnitEnum {
    /**
     * Only picks the label; the LinearUnit used in calculations is set separately.
     */
    METROS,
    QUILOMETROS,
    MILHA
}
