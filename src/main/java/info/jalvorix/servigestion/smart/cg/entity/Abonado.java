/*
 * Holds one Abonado record (code, name, contact data, active and credit flags, type, commission,
 * display color, rate list and optional DatosEdicionReserva) and converts it to and from JSON.
 * toJSONObject writes the fields under the key constants below, and set(JSONObject) reads the same
 * keys back, so both methods must change together. getBundle stores the toJSONObject text under
 * JSON, and set(String) parses such text again.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Abonado {

	/**
	 * Values stored in colorTipoServicio and written under COLOR_ABONADO; COLOR_RED is the default
	 * when the field is unset or absent from JSON.
	 */
	public static final int COLOR_RED = 0;
	public static final int COLOR_GREEN = 1;
	public static final int COLOR_BLUE = 2;
	
	public static final String JSON = "JSON";
	
	/**
	 * Public keys serve both the top-level object and each tarifa map; COMISION holds a string at
	 * top level but a double inside each tarifa.
	 */
	public static final String CODIGO = "codigo";
	public static final String NOMBRE = "nombre";
	public static final String DESCRIPCION = "descripcion";
	public static final String REQUERIMIENTO = "requerimiento";
	public static final String VENTA = "venta";
	public static final String COSTE = "coste";
	public static final String COMISION = "comision";
	
	private static final String TIPO_ABONADO = "tipo_abonado";
	private static final String COLOR_ABONADO = "color_abonado";
	private static final String CREDITO = "credito";
	private static final String ACTIVO = "activo";
	private static final String EMAIL = "email";
	private static final String TELEFONO = "telefono";
	private static final String TARIFAS = "tarifas";
	private static final String DATOS_EDICION = "datos_edicion";
	
	private String codigo;
	private String nombre;
	private String telefono;
	private String email;
	private boolean activo;
	private String tipoAbonado;
	private String comision;
	private int colorTipoServicio = COLOR_RED;
	/**
	 * Each map uses the keys CODIGO, DESCRIPCION and REQUERIMIENTO for strings, and VENTA, COSTE
	 * and COMISION for doubles, as set fills them.
	 */
	private List<Map<String, Object>> tarifas;
	private DatosEdicionReserva datosEdicionReserva;
	private boolean credito;
	
	public Abonado() {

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
	
	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isActivo() {
		return activo;
	}

	public void setActivo(boolean activo) {
		this.activo = activo;
	}
	
	public String getTipoAbonado() {
		return tipoAbonado;
	}

	public void setTipoAbonado(String tipoAbonado) {
		this.tipoAbonado = tipoAbonado;
	}

	public String getComision() {
		return comision;
	}

	public void setComision(String comision) {
		this.comision = comision;
	}

	public int getColorTipoServicio() {
		return colorTipoServicio;
	}

	public void setColorTipoServicio(int colorTipoServicio) {
		this.colorTipoServicio = colorTipoServicio;
	}

	public boolean isCredito() {
		return credito;
	}

	public void setCredito(boolean credito) {
		this.credito = credito;
	}

	public List<Map<String, Object>> getTarifas() {
		return tarifas;
	}

	public void setTarifas(List<Map<String, Object>> tarifas) {
		this.tarifas = tarifas;
	}

	/**
	 * Null or empty type falls back to "08" and empty commission is dropped; for example, type
	 * null, no credit and commission "5" give "08 - CASH - 5", while "03", credit and "" give "03
	 * - CR".
	 */
	public String getInformacion() {
		return (getTipoAbonado() != null && !getTipoAbonado().isEmpty() ? getTipoAbonado() : "08") + " - " +
				(isCredito() ? "CR" : "CASH") +
				(getComision() != null && !getComision().isEmpty() ? " - " + getComision() : "");
	}

	public DatosEdicionReserva getDatosEdicionReserva() {
		return datosEdicionReserva;
	}

	public void setDatosEdicionReserva(DatosEdicionReserva datosEdicionReserva) {
		this.datosEdicionReserva = datosEdicionReserva;
	}

	/**
	 * Type, commission and edit data are written only when non-null, while the tarifas array is
	 * always written and is empty when the list is null.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(CODIGO, getCodigo());
		json.put(NOMBRE, getNombre());
		json.put(TELEFONO, getTelefono());
		json.put(EMAIL, getEmail());
		json.put(ACTIVO, isActivo());
		json.put(CREDITO, isCredito());
		if (datosEdicionReserva != null) {
			json.put(DATOS_EDICION, getDatosEdicionReserva().toJSONObject());
		}
		if (tipoAbonado != null) {
			json.put(TIPO_ABONADO, getTipoAbonado());
		}
		if (comision != null) {
			json.put(COMISION, getComision());
		}
		json.put(COLOR_ABONADO, getColorTipoServicio());
		// The local array shadows the field; a map missing a key puts a null value for it.
		JSONArray tarifas = new JSONArray();
		if (getTarifas() != null) {
			for (Map<String, Object> tarifa : getTarifas()) {
				JSONObject t = new JSONObject();
				t.put(CODIGO, tarifa.get(CODIGO));
				t.put(DESCRIPCION, tarifa.get(DESCRIPCION));
				t.put(REQUERIMIENTO, tarifa.get(REQUERIMIENTO));
				t.put(VENTA, tarifa.get(VENTA));
				t.put(COSTE, tarifa.get(COSTE));
				t.put(COMISION, tarifa.get(COMISION));
				tarifas.put(t);
			}
		}
		json.put(TARIFAS, tarifas);
		return json;
	}
	
	/**
	 * Malformed text makes the JSONObject constructor throw JSONException before any field
	 * changes.
	 */
	public void set(String json) throws JSONException {
		set(new JSONObject(json));
	}
	
	/**
	 * codigo and nombre are required, since getString throws JSONException when a key is absent
	 * and leaves the fields set so far already changed. Type, commission and edit data keep their
	 * previous values when their keys are missing, while tarifas is always replaced.
	 */
	public void set(JSONObject json) throws JSONException {
		setCodigo(json.getString(CODIGO));
		setNombre(json.getString(NOMBRE));
		setTelefono(json.has(TELEFONO) ? json.getString(TELEFONO) : "");
		setEmail(json.has(EMAIL) ? json.getString(EMAIL) : "");
		setColorTipoServicio(json.has(COLOR_ABONADO) ? json.getInt(COLOR_ABONADO) : COLOR_RED);
		// The has check short-circuits, so a missing key yields false instead of an exception.
		setActivo(json.has(ACTIVO) && json.getBoolean(ACTIVO));
		if (json.has(TIPO_ABONADO)) {
			setTipoAbonado(json.getString(TIPO_ABONADO));
		}
		if (json.has(COMISION)) {
			setComision(json.getString(COMISION));
		}
		setCredito(json.has(CREDITO) && json.getBoolean(CREDITO));
		if (json.has(DATOS_EDICION)) {
			datosEdicionReserva = new DatosEdicionReserva();
			datosEdicionReserva.set(json.getJSONObject(DATOS_EDICION));
		}
		List<Map<String, Object>> tarifas = new ArrayList<Map<String,Object>>();
		if (json.has(TARIFAS)) {
			JSONArray jsonTarifas = json.getJSONArray(TARIFAS);
			for (int i = 0; i < jsonTarifas.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(CODIGO, jsonTarifas.getJSONObject(i).getString(CODIGO));
				map.put(DESCRIPCION, jsonTarifas.getJSONObject(i).getString(DESCRIPCION));
				map.put(REQUERIMIENTO, jsonTarifas.getJSONObject(i).getString(REQUERIMIENTO));
				// getDouble throws JSONException when a value can't be read as a number, so every
				// tarifa needs all six keys.
				map.put(VENTA, jsonTarifas.getJSONObject(i).getDouble(VENTA));
				map.put(COSTE, jsonTarifas.getJSONObject(i).getDouble(COSTE));
				map.put(COMISION, jsonTarifas.getJSONObject(i).getDouble(COMISION));
				tarifas.add(map);
			}
		}
		setTarifas(tarifas);
	}
	
	/**
	 * On JSONException the error is logged and an empty Bundle is returned, so readers must allow
	 * the JSON key to be missing before passing its string to set(String).
	 */
	public Bundle getBundle() {
		Bundle b = new Bundle();
		try {
			b.putString(JSON, toJSONObject().toString());
		} catch (JSONException e) {
			Log.e("Abonado", "AbonadoBundle", e);
		}
		return b;
	}
	
}
