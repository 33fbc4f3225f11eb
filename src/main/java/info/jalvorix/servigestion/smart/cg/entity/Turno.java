/*
 * Holds per-shift figures: a description plus five integer counters for services, cancelled
 * services, bookings, calls and missed calls. Counters start at zero and can be overwritten with
 * the set methods or accumulated with the add methods. toJSONObject and set(String) convert the
 * same six keys, so a string from toJSONObject().toString() can be fed back to set to rebuild the
 * values.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Turno {
	
	/**
	 * These key names are shared by toJSONObject and set, so renaming one changes both the output
	 * and the input format that is accepted.
	 */
	private static final String DESCRIPCION = "DESCRIPCION";
	private static final String NUMERO_SERVICIOS_ANULADOS = "NUMERO_SERVICIOS_ANULADOS";
	private static final String NUMERO_SERVICIOS = "NUMERO_SERVICIOS";
	private static final String NUMERO_LLAMADAS = "NUMERO_LLAMADAS";
	private static final String NUMERO_LLAMADAS_PERDIDAS = "NUMERO_LLAMADAS_PERDIDAS";
	private static final String NUMERO_RESERVAS = "NUMERO_RESERVAS";
	
    private String descripcion;
    private int numeroServicios = 0;
	private int numeroServiciosAnulados = 0;
	private int numeroReservas = 0;
	private int numeroLlamadas = 0;
	private int numeroLlamadasPerdidas = 0;
	
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	
	public int getNumeroLlamadas() {
		return this.numeroLlamadas;
	}
	public void setNumeroLlamadas(int numeroLlamadas) {
		this.numeroLlamadas = numeroLlamadas;
	}
	/**
	 * Adds rather than replaces: for example, 5 followed by addNumeroLlamadas(3) gives 8. A
	 * negative argument subtracts, and int overflow wraps around.
	 */
	public void addNumeroLlamadas(int numeroLlamadas) {
		this.numeroLlamadas += numeroLlamadas;
	}
	
	public int getNumeroLlamadasPerdidas() {
		return numeroLlamadasPerdidas;
	}
	public void setNumeroLlamadasPerdidas(int numeroLlamadasPerdidas) {
		this.numeroLlamadasPerdidas = numeroLlamadasPerdidas;
	}
	public void addNumeroLlamadasPerdidas(int numeroLlamadasPerdidas) {
		this.numeroLlamadasPerdidas += numeroLlamadasPerdidas;
	}
	public int getNumeroServicios() {
		return numeroServicios;
	}
	public void setNumeroServicios(int numeroServicios) {
		this.numeroServicios = numeroServicios;
	}
	public void addNumeroServicios(int numeroServicios) {
		this.numeroServicios += numeroServicios;
	}
	public int getNumeroServiciosAnulados() {
		return numeroServiciosAnulados;
	}
	public void setNumeroServiciosAnulados(int numeroServiciosAnulados) {
		this.numeroServiciosAnulados = numeroServiciosAnulados;
	}
	public void addNumeroServiciosAnulados(int numeroServiciosAnulados) {
		this.numeroServiciosAnulados += numeroServiciosAnulados;
	}
	
	public int getNumeroReservas() {
		return numeroReservas;
	}
	public void setNumeroReservas(int numeroReservas) {
		this.numeroReservas = numeroReservas;
	}
	public void addNumeroReservas(int numeroReservas) {
		this.numeroReservas += numeroReservas;
	}
	
	/**
	 * With org.json, a null description removes the DESCRIPCION key instead of storing null, and
	 * set then fails on that output.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(DESCRIPCION, getDescripcion());
		jsonObject.put(NUMERO_SERVICIOS, getNumeroServicios());
		jsonObject.put(NUMERO_SERVICIOS_ANULADOS, getNumeroServiciosAnulados());
		jsonObject.put(NUMERO_LLAMADAS, getNumeroLlamadas());
		jsonObject.put(NUMERO_LLAMADAS_PERDIDAS, getNumeroLlamadasPerdidas());
		jsonObject.put(NUMERO_RESERVAS, getNumeroReservas());
		return jsonObject;
	}
	
	/**
	 * Every key must be present and convertible, otherwise getString or getInt throws
	 * JSONException. Fields set before the failing key keep their new values.
	 */
	public void set(String turno) throws JSONException {
		JSONObject jsonObject = new JSONObject(turno);
		setDescripcion(jsonObject.getString(DESCRIPCION));
		setNumeroServicios(jsonObject.getInt(NUMERO_SERVICIOS));
		setNumeroServiciosAnulados(jsonObject.getInt(NUMERO_SERVICIOS_ANULADOS));
		setNumeroLlamadas(jsonObject.getInt(NUMERO_LLAMADAS));
		setNumeroLlamadasPerdidas(jsonObject.getInt(NUMERO_LLAMADAS_PERDIDAS));
		setNumeroReservas(jsonObject.getInt(NUMERO_RESERVAS));
	}
}
