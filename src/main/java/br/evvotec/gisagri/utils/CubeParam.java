/*
 * Serializable holder pairing a key string with a map of Integer-keyed filter strings; setters
 * store the given references and getters return them, so callers share one HashMap.
 */
package br.evvotec.gisagri.utils;

import java.io.Serializable;
import java.util.HashMap;

public class CubeParam implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private String keyIdentify;
	private HashMap<Integer, String> filters;

	public String getKeyIdentify() {
		return keyIdentify;
	}
	public void setKeyIdentify(String keyIdentify) {
		this.keyIdentify = keyIdentify;
	}
	public HashMap<Integer, String> getFilters() {
		return filters;
	}
	public void setFilters(HashMap<Integer, String> filters) {
		this.filters = filters;
	}

	
}
