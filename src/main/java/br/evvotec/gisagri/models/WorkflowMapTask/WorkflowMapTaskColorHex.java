/*
 * Holds two color strings, fundo and texto, for a column item.
 */
package br.evvotec.gisagri.models.WorkflowMapTask;

public class WorkflowMapTaskColorHex {
    public String fundo;
    public String texto;
}
