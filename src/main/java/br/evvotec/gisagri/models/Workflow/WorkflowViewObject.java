/*
 * Holds the fields of one edition row, all fixed at construction except status.
 */
package br.evvotec.gisagri.models.Workflow;

import java.util.Date;

/**
 * One workflow edition of the user as the edition list shows it: the process type and version,
 * the number of active items, the status and the task it stopped at.
 */
public class WorkflowViewObject {
    private long codigo;
    private long versao;
    private String nome;
    private String tipo;
    /**
     * The item count as the constructor received it; it is not recomputed.
     */
    private int quantidadeItem;
    private String status;
    /**
     * Keeps the given Date object itself, without a copy.
     */
    private Date data;
    private String msgError;
    private String taskKey;

    public WorkflowViewObject(long codigo, long versao, String nome, String tipo, int quantidadeItem, String status, Date data, String msgError, String taskKey) {
        this.codigo = codigo;
        this.versao = versao;
        this.nome = nome;
        this.tipo = tipo;
        this.quantidadeItem = quantidadeItem;
        this.status = status;
        this.data = data;
        this.msgError = msgError;
        this.taskKey = taskKey;
    }

    public long getCodigo() {
        return codigo;
    }

    public long getVersao() {
        return versao;
    }

    public String getNome() {
        return nome;
    }

    public String getTipo() {
        return tipo;
    }

    public int getQuantidadeItem() {
        return quantidadeItem;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The only setter, so status is the one field that can change once the object is built.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public Date getData() {
        return data;
    }

    public String getMsgError() {
        return msgError;
    }

    public String getTaskKey() {
        return taskKey;
    }
}
