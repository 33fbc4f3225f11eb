/*
 * Describes one selectable server: a code, a display name, the service URL and the autocomplete
 * URL. It converts to and from JSON. Aplicacion builds these in getCentrales, identifies them by
 * code, and falls back to their URLs when it has no overrides.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Central {
	private static final String CODIGO = "CODIGO";
	private static final String NOMBRE = "NOMBRE";
	private static final String URL = "URL";
	private static final String URL_AUTOCOMPLETADO = "URL_AUTOCOMPLETADO";

	private String codigo;
	private String nombre;
	private String url;
	private String urlAutocompletado;

	public Central() {
		
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrlAutocompletado() { return urlAutocompletado; }

	public void setUrlAutocompletado(String url) { this.urlAutocompletado = url; }

	public JSONObject toJSONObject() throws JSONException {
		JSONObject jcentral = new JSONObject();
		
		jcentral.put(CODIGO, getCodigo());
		jcentral.put(NOMBRE, getNombre());
		jcentral.put(URL, getUrl());
		jcentral.put(URL_AUTOCOMPLETADO, getUrlAutocompletado());
		return jcentral;
	}

    /**
     * CODIGO, NOMBRE and URL are required, and getString throws JSONException when any is missing.
     * A missing autocomplete URL gets a default chosen by code: the second server's for COLZENT2
     * and the first server's for any other code.
     */
    public void set(String central) throws JSONException  {
    	JSONObject jcentral = new JSONObject(central);
    	
    	setCodigo(jcentral.getString(CODIGO));
    	setNombre(jcentral.getString(NOMBRE));
    	setUrl(jcentral.getString(URL));
    	if (jcentral.has(URL_AUTOCOMPLETADO))
    		setUrlAutocompletado(jcentral.getString(URL_AUTOCOMPLETADO));
    	else if (getCodigo().equals("COLZENT2"))
    		setUrlAutocompletado("https://geo2.servidor.example:8443/SmartRouting/api/suggestion");
    	else setUrlAutocompletado("https://geo1.servidor.example:8443/SmartRouting/api/suggestion");
	}

	@Override
	public String toString() {
		// Pipe-separated, as logged by Aplicacion.getCentral; null fields print as "null".
		return getCodigo() + "|" + getNombre() + "|" + getUrl() + "|" + getUrlAutocompletado();
	}
}
