package br.evvotec.gisagri.models;

/**
 * Pairs a project code with a unit abbreviation; both start at 0 and null.
 */
public class ProjetoUnidadeMedida {
    private int cd_projeto;
    private String abrev_unidade_medida;

    public ProjetoUnidadeMedida() {
    }

    public int getCd_projeto() {
        return cd_projeto;
    }

    public void setCd_projeto(int cd_projeto) {
        this.cd_projeto = cd_projeto;
    }

    public String getAbrev_unidade_medida() {
        return abrev_unidade_medida;
    }

    public void setAbrev_unidade_medida(String abrev_unidade_medida) {
        this.abrev_unidade_medida = abrev_unidade_medida;
    }
}
