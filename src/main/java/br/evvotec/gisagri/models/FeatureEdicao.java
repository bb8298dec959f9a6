/*
 * Links a feature class name to an edit group, both identified by numeric codes; the setters
 * return this so calls can be chained.
 */
package br.evvotec.gisagri.models;

public class FeatureEdicao {
	private long cdFtrEdit;
	private long cdGrpEdit;
	private String nmFClass;


	public FeatureEdicao() {
	}

	/**
	 * The second argument fills cdGrpEdit despite its different parameter name.
	 */
	public FeatureEdicao(long cdFtrEdit, long cdGrpEditao, String nmFClass) {
		this.cdFtrEdit = cdFtrEdit;
		this.cdGrpEdit = cdGrpEditao;
		this.nmFClass = nmFClass;
	}

	public long getCdFtrEdit() {
		return this.cdFtrEdit;
	}

	public FeatureEdicao setCdFtrEdit(long cdFtrEdit) {
		this.cdFtrEdit = cdFtrEdit;

		return this;
	}

	public long getCdGrpEdit() {
		return this.cdGrpEdit;
	}

	public FeatureEdicao setCdGrpEdit(long cdGrpEdit) {
		this.cdGrpEdit = cdGrpEdit;

		return this;
	}

	public String getNmFClass() {
		return this.nmFClass;
	}

	public FeatureEdicao setNmFClass(String nmFClass) {
		this.nmFClass = nmFClass;

		return this;
	}
}
