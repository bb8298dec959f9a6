/*
 * Links an integer form-field id to a URL and a string select id, held as plain properties with no
 * validation or defaults.
 */
package br.evvotec.gisagri.models.Workflow;

public class WorkflowFormDataSource {

    private int idFormData;
    private String url;
    private String idFormDataSelect;

    public String getIdFormDataSelect() {
        return idFormDataSelect;
    }

    public void setIdFormDataSelect(String idFormDataSelect) {
        this.idFormDataSelect = idFormDataSelect;
    }

    public int getIdFormData() {
        return idFormData;
    }

    public void setIdFormData(int idFormData) {
        this.idFormData = idFormData;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
