/*
 * Data holder for one x/y coordinate with the wkid of its spatial reference, tagged with its own
 * code, an event code and a coordinate number. No geometry is built here; callers pair vlrX and
 * vlrY with wkid themselves.
 */
package br.evvotec.gisagri.models;

public class Geometria {

    private long cdGeometria;
    private long cdEvento;
    private int numCoordenada;
    private double vlrX;
    private double vlrY;
    private int wkid;

    public Geometria() {
    }

    /**
     * The x and y arguments are stored as vlrX and vlrY.
     */
    public Geometria(long cdGeometria, long cdEvento, int numCoordenada, double x, double y, int wkid) {
        this.cdGeometria = cdGeometria;
        this.cdEvento = cdEvento;
        this.numCoordenada = numCoordenada;
        this.vlrX = x;
        this.vlrY = y;
        this.wkid = wkid;
    }

    public long getCdGeometria() {
        return cdGeometria;
    }

    public void setCdGeometria(long cdGeometria) {
        this.cdGeometria = cdGeometria;
    }

    public long getCdEvento() {
        return cdEvento;
    }

    public void setCdEvento(long cdEvento) {
        this.cdEvento = cdEvento;
    }

    public int getNumCoordenada() {
        return numCoordenada;
    }

    public void setNumCoordenada(int numCoordenada) {
        this.numCoordenada = numCoordenada;
    }

    public double getVlrX() {
        return vlrX;
    }

    public void setVlrX(double vlrX) {
        this.vlrX = vlrX;
    }

    public double getVlrY() {
        return vlrY;
    }

    public void setVlrY(double vlrY) {
        this.vlrY = vlrY;
    }

    public int getWkid() {
        return wkid;
    }

    public void setWkid(int wkid) {
        this.wkid = wkid;
    }

    /**
     * Lists all six fields, so two rows can be told apart in logs by code and coordinate number.
     */
    @Override
    public String toString() {
        return "Geometria{" +
                "cdGeometria=" + cdGeometria +
                ", cdEvento=" + cdEvento +
                ", numCoordenada=" + numCoordenada +
                ", vlrX=" + vlrX +
                ", vlrY=" + vlrY +
                ", wkid=" + wkid +
                '}';
    }
}
