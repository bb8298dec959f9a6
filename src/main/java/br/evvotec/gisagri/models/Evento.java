/*
 * Holds one event record: identifier codes, a description, a measured quantity with its unit code,
 * map and drawing names, and the owning user, region and project codes, plus a guid and a geometry
 * type string. It also carries optional linked objects (project, region, unit, event type,
 * geometry and attachment lists) that are filled only through setters. The full constructor sets
 * just the scalar fields, so the linked objects, the user description and the cached date text
 * start null. getDateString derives display text from dataMedicao on first use and keeps it, and
 * toString gives a one-line dump that reports attachments only by count.
 */
package br.evvotec.gisagri.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Evento {

	private long cdEvento;
	private long cdTipoEvento;
	private String dcrEvento;
	private Date dataMedicao;
	private double quantidade;
	private long cdUnidadeMedida;
	private String cdMapa;
	private String nomeDesenho;
	private long cdUsuario;
	private long cdRegiao;
	private long cdProjeto;
	private String guid;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	private String tipoGeometria;
	private Projeto projeto;
	private Regiao regiao;
	private UnidadeMedida unidadeMedida;
	private TipoEvento tipoEvento;
	private List<Geometria> geometria;
	private List<Anexo> anexo;
	/**
	 * Cache for getDateString; null means not yet derived, and setDateString can preset it or
	 * reset it.
	 */
	private String dateString;
	private String dcrUsuario;

	public Evento() {
	}

	/**
	 * Sets the thirteen scalar fields in parameter order; the related objects, dcrUsuario and
	 * dateString are left null.
	 */
	public Evento(long cdEvento, long cdTipoEvento, String dcrEvento, Date dataMedicao, double quantidade, long cdUnidadeMedida,
				  String cdMapa, String nomeDesenho, long cdUsuario, long cdRegiao, long cdProjeto, String guid, String tipoGeometria) {
		this.cdEvento = cdEvento;
		this.cdTipoEvento = cdTipoEvento;
		this.dcrEvento = dcrEvento;
		this.dataMedicao = dataMedicao;
		this.quantidade = quantidade;
		this.cdUnidadeMedida = cdUnidadeMedida;
		this.cdMapa = cdMapa;
		this.nomeDesenho = nomeDesenho;
		this.cdUsuario = cdUsuario;
		this.cdRegiao = cdRegiao;
		this.cdProjeto = cdProjeto;
		this.guid = guid;
		this.tipoGeometria = tipoGeometria;
	}

	public long getCdEvento() {
		return cdEvento;
	}

	public void setCdEvento(long cdEvento) {
		this.cdEvento = cdEvento;
	}

	public long getCdTipoEvento() {
		return cdTipoEvento;
	}

	public void setCdTipoEvento(long cdTipoEvento) {
		this.cdTipoEvento = cdTipoEvento;
	}

	public String getDcrEvento() {
		return dcrEvento;
	}

	public void setDcrEvento(String dcrEvento) {
		this.dcrEvento = dcrEvento;
	}

	public Date getDataMedicao() {
		return dataMedicao;
	}

	public void setDataMedicao(Date dataMedicao) {
		this.dataMedicao = dataMedicao;
	}

	public double getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(double quantidade) {
		this.quantidade = quantidade;
	}

	public long getCdUnidadeMedida() {
		return cdUnidadeMedida;
	}

	public void setCdUnidadeMedida(long cdUnidadeMedida) {
		this.cdUnidadeMedida = cdUnidadeMedida;
	}

	public String getCdMapa() {
		return cdMapa;
	}

	public void setCdMapa(String cdMapa) {
		this.cdMapa = cdMapa;
	}

	public String getNomeDesenho() {
		return nomeDesenho;
	}

	public void setNomeDesenho(String nomeDesenho) {
		this.nomeDesenho = nomeDesenho;
	}

	public long getCdUsuario() {
		return cdUsuario;
	}

	public void setCdUsuario(long cdUsuario) {
		this.cdUsuario = cdUsuario;
	}

	public long getCdRegiao() {
		return cdRegiao;
	}

	public void setCdRegiao(long cdRegiao) {
		this.cdRegiao = cdRegiao;
	}

	public long getCdProjeto() {
		return cdProjeto;
	}

	public void setCdProjeto(long cdProjeto) {
		this.cdProjeto = cdProjeto;
	}

	public Projeto getProjeto() {
		return projeto;
	}

	public void setProjeto(Projeto projeto) {
		this.projeto = projeto;
	}

	public Regiao getRegiao() {
		return regiao;
	}

	public void setRegiao(Regiao regiao) {
		this.regiao = regiao;
	}

	public UnidadeMedida getUnidadeMedida() {
		return unidadeMedida;
	}

	public void setUnidadeMedida(UnidadeMedida unidadeMedida) {
		this.unidadeMedida = unidadeMedida;
	}

	public TipoEvento getTipoEvento() {
		return tipoEvento;
	}

	public void setTipoEvento(TipoEvento tipoEvento) {
		this.tipoEvento = tipoEvento;
	}

	public List<Geometria> getGeometria() {
		return geometria;
	}

	public void setGeometria(List<Geometria> geometria) {
		this.geometria = geometria;
	}

	public List<Anexo> getAnexo() {
		return anexo;
	}

	public void setAnexo(List<Anexo> anexo) {
		this.anexo = anexo;
	}

	public String getTipoGeometria() {
		return tipoGeometria;
	}

	public void setTipoGeometria(String tipoGeometria) {
		this.tipoGeometria = tipoGeometria;
	}

	/**
	 * Formats dataMedicao only when no text is cached, as day/month/four-digit year, a spaced
	 * dash, then 24-hour hours and minutes, in the Brazilian Portuguese locale. The result is
	 * stored, so a later setDataMedicao does not change the returned text until
	 * setDateString(null) clears the cache. With no date and no cache it returns an empty string
	 * rather than null.
	 */
	public String getDateString() {
		if (dateString == null && dataMedicao != null) {
			// A new formatter is built on each call, so no SimpleDateFormat instance is shared
			// between calls; this line runs only when the cache is empty.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm", new Locale("pt", "BR"));
			dateString = sdf.format(dataMedicao);
		}

		return dateString == null ? "" : dateString;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}

	public String getDcrUsuario() {
		return dcrUsuario;
	}

	public void setDcrUsuario(String dcrUsuario) {
		this.dcrUsuario = dcrUsuario;
	}

	/**
	 * Nested objects and lists print through their own toString, except anexo, which shows only
	 * its size, or nothing when it is null.
	 */
	@Override
	public String toString() {
		return "Evento{" +
				"cdEvento=" + cdEvento +
				", cdTipoEvento=" + cdTipoEvento +
				", dcrEvento='" + dcrEvento + '\'' +
				", dataMedicao=" + dataMedicao +
				", quantidade=" + quantidade +
				", cdUnidadeMedida=" + cdUnidadeMedida +
				", cdMapa='" + cdMapa + '\'' +
				", nomeDesenho='" + nomeDesenho + '\'' +
				", cdUsuario=" + cdUsuario +
				", cdRegiao=" + cdRegiao +
				", cdProjeto=" + cdProjeto +
				", guid='" + guid + '\'' +
				", tipoGeometria='" + tipoGeometria + '\'' +
				", projeto=" + projeto +
				", regiao=" + regiao +
				", unidadeMedida=" + unidadeMedida +
				", tipoEvento=" + tipoEvento +
				", geometria=" + geometria +
				", anexo=" + (anexo == null ? "" : anexo.size()) +
				'}';
	}
}
