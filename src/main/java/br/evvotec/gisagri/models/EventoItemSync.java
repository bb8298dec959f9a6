/*
 * Records the outcome of syncing one event within a sync run: the item and run codes, the local
 * event code, the code on the sync side, a success flag and an error text. The sync-side code, the
 * flag and the text are boxed or reference types and may be null.
 */
package br.evvotec.gisagri.models;

public class EventoItemSync implements IDatabaseEntity {

	private long cdItemSync;
	private long cdSync;
	private long cdEvento;
	private Long cdEventoSync;
	private Boolean sucesso;
	private String errorMessage;

	public EventoItemSync(long cdItemSync, long cdSync, long cdEvento, Long cdEventoSync, Boolean sucesso, String errorMessage) {
		this.cdItemSync = cdItemSync;
		this.cdSync = cdSync;
		this.cdEvento = cdEvento;
		this.cdEventoSync = cdEventoSync;
		this.sucesso = sucesso;
		this.errorMessage = errorMessage;
	}

	public long getCdItemSync() {
		return cdItemSync;
	}

	/**
	 * Takes a boxed Long but stores a primitive, so passing null throws NullPointerException on
	 * unboxing; setCdSync behaves the same way.
	 */
	public void setCdItemSync(Long cdItemSync) {
		this.cdItemSync = cdItemSync;
	}

	public long getCdSync() {
		return cdSync;
	}

	public void setCdSync(Long cdSync) {
		this.cdSync = cdSync;
	}

	public long getCdEvento() {
		return cdEvento;
	}

	public void setCdEvento(long cdEvento) {
		this.cdEvento = cdEvento;
	}

	public Long getCdEventoSync() {
		return cdEventoSync;
	}

	public void setCdEventoSync(Long cdEventoSync) {
		this.cdEventoSync = cdEventoSync;
	}

	public Boolean isSucesso() {
		return sucesso;
	}

	public void setSucesso(Boolean sucesso) {
		this.sucesso = sucesso;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
