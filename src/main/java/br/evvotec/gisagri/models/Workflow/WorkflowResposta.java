/*
 * Holds one answer: its own key, the key of its item edition, the question id, the answer text and
 * a workflow identification, plus a required flag. The no-argument constructor leaves the numbers
 * at 0 and the texts null. The five-argument constructor fills every stored field and leaves
 * required false.
 */
package br.evvotec.gisagri.models.Workflow;

/**
 * The answer to one question (idQuestao) of a workflow item. setResposta returns this so a new
 * answer can be built in one expression.
 */
public class WorkflowResposta {
    /**
     * 0 until set.
     */
    private long cdWorkflowResposta;
    private long cdWorkflowItemEdicao;
    private String idQuestao;
    private String resposta;
    /**
     * Only the five-argument constructor sets it; there is no setter.
     */
    private String workFlowIdentification;
    /**
     * false after either constructor; only setRequired changes it.
     */
    private boolean required;

    public WorkflowResposta() {
    }

    public WorkflowResposta(long cdWorkflowResposta, long cdWorkflowItemEdicao, String idQuestao, String resposta, String workFlowIdentification) {
        this.cdWorkflowResposta = cdWorkflowResposta;
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
        this.idQuestao = idQuestao;
        this.resposta = resposta;
        this.workFlowIdentification = workFlowIdentification;
    }

    public long getCdWorkflowResposta() {
        return cdWorkflowResposta;
    }

    public void setCdWorkflowResposta(long cdWorkflowResposta) {
        this.cdWorkflowResposta = cdWorkflowResposta;
    }

    public long getCdWorkflowItemEdicao() {
        return cdWorkflowItemEdicao;
    }

    public void setCdWorkflowItemEdicao(long cdWorkflowItemEdicao) {
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
    }

    public String getIdQuestao() {
        return idQuestao;
    }

    public void setIdQuestao(String idQuestao) {
        this.idQuestao = idQuestao;
    }

    public String getResposta() {
        return resposta;
    }

    public WorkflowResposta setResposta(String resposta) {
        this.resposta = resposta;

        return this;
    }

    public String getWorkFlowIdentification() {
        return workFlowIdentification;
    }

    /**
     * Whether the answer must be filled before the form is saved. Not stored with the answer.
     */
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
