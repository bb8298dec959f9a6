/*
 * Collects the measures of geometry parts in order and keeps running totals. addNewPartInfoIfNew
 * appends a part and stamps it with its list position, or instead replaces the current entry or
 * skips an exact duplicate. getTotals folds the current entry into the totals and appends a zeroed
 * placeholder. resetTotals clears the parts and totals, while a separate list of affected-area
 * parts is replaced wholesale and summed on demand.
 */
package br.evvotec.gisagri.utils.WorkflowTool;

import java.util.ArrayList;

public class GeometryPartsInfoManager {

    private ArrayList<GeometryPartInfos> partesInfo = new ArrayList<>(); //stores each polygon/linestring area,perimeter,length information
    private ArrayList<GeometryPartInfos> newAffectedAreaPartsInfo = new ArrayList<>(); // var to store updatedGeometryParticulars


    /**
     * Position of the latest entry in partesInfo; -1 means the list is empty.
     */
    private int atualIndex = -1;

    private double totalArea = 0;
    private double totalPerimeter = 0;
    private double totalDistance = 0;

    public void addNewPartInfoIfNew(GeometryPartInfos geoInfo) {
        if (atualIndex != -1) {
            for (GeometryPartInfos parteAtual : partesInfo) {
                int idx = parteAtual.getIndex();
                if (idx == atualIndex) {
                    // A stored entry whose index equals the current one is overwritten at that
                    // list position, so the list length does not change.
                    partesInfo.set(atualIndex, geoInfo);
                    return;
                } else if (geoInfo.getArea() == parteAtual.getArea() && geoInfo.getDistancia() == parteAtual.getDistancia()
                        && geoInfo.getPerimetro() == parteAtual.getPerimetro()) {
                    //is a duplicate info
                    return;
                }
            }
        }
        atualIndex++;
        partesInfo.add(geoInfo);
        geoInfo.setIndex(atualIndex);
    }

    private void setUpTotals() {
        // Reads the entry at atualIndex, so this throws while the list is empty (index -1).
        totalArea += partesInfo.get(atualIndex).getArea();
        totalPerimeter += partesInfo.get(atualIndex).getPerimetro();
        totalDistance += partesInfo.get(atualIndex).getDistancia();
    }

    public GeometryPartInfos getTotals() {
        setUpTotals();
        // Once the placeholder is appended, the index points at a zero entry, so a second
        // getTotals with no new part adds nothing more.
        atualIndex++;
        partesInfo.add(new GeometryPartInfos(null, 0, 0, 0));
        return new GeometryPartInfos(null, totalArea, totalPerimeter, totalDistance);
    }

    public int getAtualIndex() {
        return atualIndex;
    }

    public void resetTotals() {
        partesInfo = new ArrayList<>();
        atualIndex = -1;

        totalArea = 0;
        totalPerimeter = 0;
        totalDistance = 0;
    }

    public ArrayList<GeometryPartInfos> getNewAffectedAreaPartsInfo() {
        return newAffectedAreaPartsInfo;
    }

    public void setNewAffectedAreaPartsInfo(ArrayList<GeometryPartInfos> newAffectedAreaPartsInfo) {
        this.newAffectedAreaPartsInfo = newAffectedAreaPartsInfo;
    }

    public GeometryPartInfos getTotalsNewAffectedArea(){
        double area = 0;
        double per = 0;
        double dist = 0;

        // An empty list yields a result of all zeros.
        for (GeometryPartInfos parte : newAffectedAreaPartsInfo) {
            area += parte.getArea();
            per += parte.getPerimetro();
            dist += parte.getDistancia();
        }
        return new GeometryPartInfos(null, area, per, dist);
    }

}
