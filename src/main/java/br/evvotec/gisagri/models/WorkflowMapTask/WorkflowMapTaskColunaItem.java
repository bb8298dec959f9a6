/*
 * Base of both column item kinds, holding shared text, layout and color fields; subclasses only
 * answer isLabel.
 */
package br.evvotec.gisagri.models.WorkflowMapTask;

public abstract class WorkflowMapTaskColunaItem {
    public String texto;
    public String alinhamento;
    public String formatacao;
    public int qtdQuebrar;
    public int colspan;
    public WorkflowMapTaskColorHex corHex;
    public int tamanhoPixel;

    abstract boolean isLabel();
}
