/*
 * Plain data holder for one origin entry, with a string key and a double size; it has no logic
 * beyond getters and setters. Its cdWorkflowGeometria has the same name and type as the key in
 * WorkflowGeometria.
 */
package br.evvotec.gisagri.models.Workflow;

public class WorkflowGeometriaOrigem {
    private long cdWorkflowGeometriaOrigem;
    private long cdWorkflowGeometria;
    private String chaveGeometria;
    /**
     * No unit or range is checked; any double, including a negative value or NaN, is stored as
     * given.
     */
    private double originalSize;

    public WorkflowGeometriaOrigem(long cdWorkflowGeometriaOrigem, long cdWorkflowGeometria, String chaveGeometria, double originalSize) {
        this.cdWorkflowGeometriaOrigem = cdWorkflowGeometriaOrigem;
        this.cdWorkflowGeometria = cdWorkflowGeometria;
        this.chaveGeometria = chaveGeometria;
        this.originalSize = originalSize;
    }

    public long getCdWorkflowGeometria() {
        return cdWorkflowGeometria;
    }

    public void setCdWorkflowGeometria(long cdWorkflowGeometria) {
        this.cdWorkflowGeometria = cdWorkflowGeometria;
    }

    public long getCdWorkflowGeometriaOrigem() {
        return cdWorkflowGeometriaOrigem;
    }

    public void setCdWorkflowGeometriaOrigem(long cdWorkflowGeometriaOrigem) {
        this.cdWorkflowGeometriaOrigem = cdWorkflowGeometriaOrigem;
    }

    public String getChaveGeometria() {
        return chaveGeometria;
    }

    /**
     * The parameter is named cdItemEdicao, but its value is stored as chaveGeometria and returned
     * by getChaveGeometria.
     */
    public void setChaveGeometria(String cdItemEdicao) {
        this.chaveGeometria = cdItemEdicao;
    }

    public double getOriginalSize() {
        return originalSize;
    }

    public void setOriginalSize(double originalSize) {
        this.originalSize = originalSize;
    }
}
