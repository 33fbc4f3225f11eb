/*
 * Holds a zone's code, description, taxi and booking counts and a terminal flag, with JSON
 * conversion over five keys. toJSONObject and set(String) use the same keys, so their output and
 * input formats match. taxiTerminal is neither written nor read by them and keeps whatever value
 * it had.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Zona {
	
	/**
	 * The area count is stored under NUMERO_TAXIS_AREA, while its accessors are named
	 * getNumeroTaxisEnArea and setNumeroTaxisEnArea.
	 */
	private static final String NUMERO_TAXIS_AREA = "NUMERO_TAXIS_AREA";
	private static final String	NUMERO_TAXIS = "NUMERO_TAXIS";
	private static final String CODIGO = "CODIGO";
	private static final String DESCRIPCION = "DESCRIPCION";
	private static final String NUMERO_RESERVAS = "NUMERO_RESERVAS";
	
	private String codigo;
	private String descripcion;
	private int numeroTaxisArea;
	private int numeroTaxis;
	private int numeroReservas;
	private boolean taxiTerminal;
	
	public String getCodigo() {
		return codigo;
	}
	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public int getNumeroTaxisEnArea() {
		return numeroTaxisArea;
	}
	public void setNumeroTaxisEnArea(int numero) {
		this.numeroTaxisArea = numero;
	}
	
	public int getNumeroTaxis() {
		return numeroTaxis;
	}
	public void setNumeroTaxis(int numero) {
		this.numeroTaxis = numero;
	}
	
	public int getNumeroReservas() {
		return numeroReservas;
	}
	public void setNumeroReservas(int numeroReservas) {
		this.numeroReservas = numeroReservas;
	}
	public boolean isTaxiTerminal() {
		return taxiTerminal;
	}
	public void setTaxiTerminal(boolean taxiTerminal) {
		this.taxiTerminal = taxiTerminal;
	}
	
	public JSONObject toJSONObject() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(CODIGO, getCodigo());
		jsonObject.put(DESCRIPCION, getDescripcion());
		jsonObject.put(NUMERO_TAXIS, getNumeroTaxis());
		jsonObject.put(NUMERO_TAXIS_AREA, getNumeroTaxisEnArea());
		jsonObject.put(NUMERO_RESERVAS, getNumeroReservas());
		return jsonObject;
	}
	/**
	 * Parses the string as one JSON object. A missing or non-numeric key throws JSONException
	 * after the earlier setters have already run; for example, a missing NUMERO_RESERVAS leaves
	 * the code, description and both taxi counts updated.
	 */
	public void set(String zona) throws JSONException{
		JSONObject jsonObject = new JSONObject(zona);
		setCodigo(jsonObject.getString(CODIGO));
		setDescripcion(jsonObject.getString(DESCRIPCION));
		setNumeroTaxis(jsonObject.getInt(NUMERO_TAXIS));
		setNumeroTaxisEnArea(jsonObject.getInt(NUMERO_TAXIS_AREA));
		setNumeroReservas(jsonObject.getInt(NUMERO_RESERVAS));
	}
}
