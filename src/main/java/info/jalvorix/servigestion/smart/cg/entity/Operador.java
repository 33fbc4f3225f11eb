/*
 * Holds a selectable operator's code and name and converts them to and from a JSON object with
 * upper-case keys.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operador al que se puede cambiar, guardado con Aplicacion con las mismas claves que Central.
 */
public class Operador {

	private static final String CODIGO = "CODIGO";
	private static final String NOMBRE = "NOMBRE";

	private String codigo;
	private String nombre;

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

	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(CODIGO, getCodigo());
		jsonObject.put(NOMBRE, getNombre());
		return jsonObject;
	}

	/**
	 * Both keys are required because getString throws when one is absent. codigo is set first, so
	 * a missing NOMBRE leaves the new codigo paired with the old nombre.
	 */
	public void set(String operador) throws JSONException {
		JSONObject jsonObject = new JSONObject(operador);
		setCodigo(jsonObject.getString(CODIGO));
		setNombre(jsonObject.getString(NOMBRE));
	}
}
