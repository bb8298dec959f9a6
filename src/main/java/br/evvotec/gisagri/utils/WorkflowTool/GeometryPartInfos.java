/*
 * Holds the measures of one geometry part, its type, area, perimeter and distance, set once by the
 * constructor. It also keeps a position index that a list owner assigns later, and renders each
 * measure as locale-formatted text followed by a unit.
 */
package br.evvotec.gisagri.utils.WorkflowTool;

import java.text.NumberFormat;

public class GeometryPartInfos {

    public static final String TIPO_LINHA = "linha";
    public static final String TIPO_POLIGONO = "poligono";
    /**
     * Stays 0 until setIndex is called.
     */
    private int index;

    //region Fields
    private String tipo;

    private double area, perimetro, distancia;
    //endregion

    //region Constructor
    public GeometryPartInfos(String tipo, double area, double perimeter, double distance) {
        this.tipo = tipo;
        this.area = area;
        this.perimetro = perimeter;
        this.distancia = distance;
    }
    //endregion

    //region Getters

    public double getArea() {
        return area;
    }

    public double getDistancia() {
        return distancia;
    }

    public double getPerimetro() {
        return perimetro;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

//endregion

    //region Formatters

    public String getFormattedArea(String unit) {
        // The default-locale number format groups digits and rounds to at most three fraction
        // digits. Area 1234.5678 with unit "ha" gives "1,234.568 ha " in a US locale, trailing
        // space included.
        return  String.format("%s %s ", NumberFormat.getNumberInstance().format(area), unit);
    }

    public String getFormattedPerimeter(String unit) {
        return  String.format("%s %s ", NumberFormat.getNumberInstance().format(perimetro), unit);
    }

    public String getFormattedDistance(String unit) {
        return  String.format("%s %s ", NumberFormat.getNumberInstance().format(distancia), unit);
    }

}
    //endregion
