/*
 * Holds one pickup or destination address and moves it between three forms: fields set one by one,
 * a suggestion picked in the autocomplete, and the JSON object exchanged with the server.
 * set(GeoSearchResult) fills every field except observaciones from the suggestion. toJSONObject
 * writes all twelve fields under the keys declared below, and set(JSONObject) reads them back with
 * defaults. isCorrecta checks that the result has both text and coordinates.
 */
package info.jalvorix.servigestion.smart.cg.entity;

import info.jalvorix.servigestion.smart.cg.ui.reserva.GeoSearchResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dirección de recogida o destino. Se serializa con las mismas claves que envía el servidor, así
 * Reserva.toJSONObject y Reserva.set hacen el viaje de ida y vuelta.
 */
public class Direccion {

	/**
	 * Keys shared by toJSONObject and set(JSONObject); renaming one stops addresses written under
	 * the old key from being read back.
	 */
	private static final String VIA = "via";
	private static final String LATITUD = "latitud";
	private static final String LONGITUD = "longitud";
	private static final String PDI = "pdi";
	private static final String CODIGO_POSTAL = "codigo_postal";
	private static final String CODIGO_POBLACION = "codigo_poblacion";
	private static final String POBLACION = "poblacion";
	private static final String CODIGO_PROVINCIA = "codigo_provincia";
	private static final String PROVINCIA = "provincia";
	private static final String CODIGO_PAIS = "codigo_pais";
	private static final String PAIS = "pais";
	private static final String OBSERVACIONES = "observaciones";

	private String via;
	private double latitud;
	private double longitud;
	private String pdi;
	private String codigoPostal;
	private String codigoPoblacion;
	private String poblacion;
	private String codigoProvincia;
	private String provincia;
	private String codigoPais;
	private String pais;
	private String observaciones;

	public String getVia() {
		return via;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public void setPdi(String pdi) {
		this.pdi = pdi;
	}

	public void setCodigoPostal(String codigoPostal) {
		this.codigoPostal = codigoPostal;
	}

	public void setCodigoPoblacion(String codigoPoblacion) {
		this.codigoPoblacion = codigoPoblacion;
	}

	public void setPoblacion(String poblacion) {
		this.poblacion = poblacion;
	}

	public void setCodigoProvincia(String codigoProvincia) {
		this.codigoProvincia = codigoProvincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public void setCodigoPais(String codigoPais) {
		this.codigoPais = codigoPais;
	}

	public void setPais(String pais) {
		this.pais = pais;
	}

	public String getObservaciones() {
		return observaciones;
	}

	public void setObservaciones(String observaciones) {
		this.observaciones = observaciones;
	}

	/**
	 * Correcta cuando está geolocalizada: tiene texto y coordenadas (editar el texto las pone a 0).
	 */
	public boolean isCorrecta() {
		// A coordinate of exactly 0 counts as missing, so via "Calle Mayor 1" with latitud 40.4
		// and longitud 0 gives false, as does an empty via with any coordinates.
		return via != null && !via.isEmpty() && latitud != 0 && longitud != 0;
	}

	/**
	 * Toma la sugerencia elegida en el autocompletado. La vía es el mismo texto que muestra el campo.
	 */
	public void set(GeoSearchResult result) {
		// Together with the coordinates set next, this makes the address pass isCorrecta unless
		// either coordinate is 0.
		setVia(result.getAddress(false));
		setLatitud(result.getLatitude());
		setLongitud(result.getLongitude());
		// pdi is cleared, so a value from an earlier address does not survive the new suggestion;
		// observaciones keeps its previous value.
		setPdi(null);
		setCodigoPostal(result.getPostalCode());
		setCodigoPoblacion(result.getLocalityCode());
		setPoblacion(result.getLocality());
		setCodigoProvincia(result.getSubAdminAreaCode());
		setProvincia(result.getSubAdminArea());
		setCodigoPais(result.getCountryCode());
		setPais(result.getCountryName());
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// With org.json, putting a null value removes the key, so null text fields are left out of
		// the object and set(JSONObject) reads them back as null.
		jsonObject.put(VIA, via);
		// Coordinates are always written, 0 included; put(double) throws JSONException for NaN or
		// infinite values.
		jsonObject.put(LATITUD, latitud);
		jsonObject.put(LONGITUD, longitud);
		jsonObject.put(PDI, pdi);
		jsonObject.put(CODIGO_POSTAL, codigoPostal);
		jsonObject.put(CODIGO_POBLACION, codigoPoblacion);
		jsonObject.put(POBLACION, poblacion);
		jsonObject.put(CODIGO_PROVINCIA, codigoProvincia);
		jsonObject.put(PROVINCIA, provincia);
		jsonObject.put(CODIGO_PAIS, codigoPais);
		jsonObject.put(PAIS, pais);
		jsonObject.put(OBSERVACIONES, observaciones);
		return jsonObject;
	}

	/**
	 * Todas las claves son opcionales: una reserva sin guardar puede llevar direcciones vacías.
	 */
	public void set(JSONObject jsonObject) throws JSONException {
		// An absent key gives the null fallback, so reading replaces every field, and a missing
		// key clears what the object held before.
		setVia(jsonObject.optString(VIA, null));
		// An absent coordinate becomes 0, which makes isCorrecta return false for the loaded
		// address.
		setLatitud(jsonObject.optDouble(LATITUD, 0));
		setLongitud(jsonObject.optDouble(LONGITUD, 0));
		setPdi(jsonObject.optString(PDI, null));
		setCodigoPostal(jsonObject.optString(CODIGO_POSTAL, null));
		setCodigoPoblacion(jsonObject.optString(CODIGO_POBLACION, null));
		setPoblacion(jsonObject.optString(POBLACION, null));
		setCodigoProvincia(jsonObject.optString(CODIGO_PROVINCIA, null));
		setProvincia(jsonObject.optString(PROVINCIA, null));
		setCodigoPais(jsonObject.optString(CODIGO_PAIS, null));
		setPais(jsonObject.optString(PAIS, null));
		setObservaciones(jsonObject.optString(OBSERVACIONES, null));
	}
}
