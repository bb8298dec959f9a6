/*
 * Summarizes one sync run: its code, its timestamp, the success and total item counts, and the
 * list of per-item results. The counts are plain stored values; nothing here recomputes them from
 * the list, so callers must keep them consistent.
 */
package br.evvotec.gisagri.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventoSync implements IDatabaseEntity {

	private long cdEventoSync;
	private Date dataSync;
	private int itensSucesso;
	private int totalItens;
	private List<EventoItemSync> eventoItemSyncList;

	/**
	 * Leaves eventoItemSyncList null, unlike the four-argument constructor, which starts it as an
	 * empty ArrayList; callers using this one must set a list before adding to it.
	 */
	public EventoSync() {
	}

	public EventoSync(long cdEventoSync, Date dataSync, int itensSucesso, int totalItens) {
		this.cdEventoSync = cdEventoSync;
		this.dataSync = dataSync;
		this.itensSucesso = itensSucesso;
		this.totalItens = totalItens;
		this.eventoItemSyncList = new ArrayList<EventoItemSync>();
	}

	public long getCdEventoSync() {
		return cdEventoSync;
	}

	public void setCdEventoSync(long cdEventoSync) {
		this.cdEventoSync = cdEventoSync;
	}

	public Date getDataSync() {
		return dataSync;
	}

	public void setDataSync(Date dataSync) {
		this.dataSync = dataSync;
	}

	public int getItensSucesso() {
		return itensSucesso;
	}

	public void setItensSucesso(int itensSucesso) {
		this.itensSucesso = itensSucesso;
	}

	public int getTotalItens() {
		return totalItens;
	}

	public void setTotalItens(int totalItens) {
		this.totalItens = totalItens;
	}

	public List<EventoItemSync> getEventoItemSyncList() {
		return eventoItemSyncList;
	}

	public void setEventoItemSyncList(List<EventoItemSync> eventoItemSyncList) {
		this.eventoItemSyncList = eventoItemSyncList;
	}
}
