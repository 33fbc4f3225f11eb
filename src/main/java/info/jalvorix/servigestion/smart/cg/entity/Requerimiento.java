package info.jalvorix.servigestion.smart.cg.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requerimiento del vehículo o del servicio. Se serializa con las claves del servidor, donde
 * "seleccionado" es la propiedad solicitado.
 */
public class Requerimiento {

	private static final String CODIGO = "codigo";
	private static final String DESCRIPCION = "descripcion";
	private static final String SELECCIONADO = "seleccionado";

	private String codigo;
	private String descripcion;
	private boolean solicitado;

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

	public boolean isSolicitado() {
		return solicitado;
	}

	public void setSolicitado(boolean solicitado) {
		this.solicitado = solicitado;
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(CODIGO, getCodigo());
		jsonObject.put(DESCRIPCION, getDescripcion());
		// Always written, even when false, so a round trip through set() keeps the value.
		jsonObject.put(SELECCIONADO, isSolicitado());
		return jsonObject;
	}

	/**
	 * Código y descripción son obligatorios; sin "seleccionado" queda sin solicitar.
	 */
	public void set(JSONObject jsonObject) throws JSONException {
		setCodigo(jsonObject.getString(CODIGO));
		setDescripcion(jsonObject.getString(DESCRIPCION));
		// has() comes first because getBoolean throws on a missing key. A value that is neither a
		// boolean nor "true"/"false" text still throws.
		setSolicitado(jsonObject.has(SELECCIONADO) && jsonObject.getBoolean(SELECCIONADO));
	}
}
