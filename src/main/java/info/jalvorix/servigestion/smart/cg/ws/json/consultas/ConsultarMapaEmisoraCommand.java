/*
 * Sends a station map query and turns the JSON reply into a list of Taxi objects, a list of
 * Servicio objects and a pair of coordinates. getParams builds the request body with the "cme"
 * service code and the station. processData fills the fields from a reply, and getMap then hands
 * them out under fixed keys. getMap only reads what processData has stored, so it gives useful
 * data only after a reply has been parsed. getLastError maps error code 1 to its own message.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.entity.Taxi;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarMapaEmisoraCommand extends AbstractCommand {
	
	/**
	 * Null until processData runs; after that it holds 0.0 when the reply has no "latitud" key.
	 */
	private Double latitud;
	private Double longitud;
	/**
	 * processData appends to these lists and never clears them, so a second call adds its entries
	 * after those of the first.
	 */
	private List<Taxi> taxis = new ArrayList<Taxi>();
	private List<Servicio> servicios = new ArrayList<Servicio>();
	/**
	 * May be null, in which case getParams uses getEmisora() instead.
	 */
	private String emisora;
	
	public ConsultarMapaEmisoraCommand(String emisora){
		this.emisora = emisora;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ws","cme");
		// The fallback is resolved each time the body is built, so a null constructor argument
		// takes whatever getEmisora() returns at that moment.
		jsonObject.put("emisora", emisora==null ? getEmisora() : emisora);
		return jsonObject;
	}

	@Override
	protected void processData(JSONObject json) throws JSONException {
		// The int 0 in the ternary widens to double, so a missing key stores 0.0 rather than null.
		this.latitud = json.has("latitud") ? json.getDouble("latitud") : 0;
		this.longitud = json.has("longitud") ? json.getDouble("longitud"): 0;
		// The "taxis" and "servicios" arrays are required: getJSONArray throws JSONException when
		// the key is absent, and any taxis already added stay in the list.
		JSONArray jsonTaxis = json.getJSONArray("taxis");
		for (int i=0; i<jsonTaxis.length(); i++) {
			JSONObject taxiJson = jsonTaxis.getJSONObject(i);
			
			// Keys guarded by has() are optional; the unguarded ones (taxista, longitud, latitud,
			// estado) throw JSONException when missing and stop the whole parse.
			int licencia = taxiJson.has("licencia") ? taxiJson.getInt("licencia"): 0;
			String taxista = taxiJson.getString("taxista");
				
			Taxi taxi = new Taxi();
			taxi.setTaxista(taxista);
			taxi.setLicencia(licencia); 
			taxi.setLongitud(taxiJson.getDouble("longitud"));
			taxi.setLatitud(taxiJson.getDouble("latitud"));
			taxi.setParada(taxiJson.has("parada") ? taxiJson.getString("parada") : null);
			taxi.setEstado(taxiJson.getInt("estado"));
			taxi.setTipoRequerimiento(taxiJson.has("tipo_requerimiento") ? taxiJson.getString("tipo_requerimiento") : null);
			// A taxi with no description gets the fixed text "Sin descripción", while the other
			// missing text fields stay null.
			taxi.setDescripcion(taxiJson.has("descripcion") ? taxiJson.getString("descripcion") : "Sin descripción");
			taxi.setIdServicio(taxiJson.has("id_servicio") ? taxiJson.getString("id_servicio") : null);
			taxi.setEmisora(taxiJson.has("emisora") ? taxiJson.getString("emisora") : null);
			taxi.setTelefono(taxiJson.has("telefono") ? taxiJson.getString("telefono") : null);
			taxi.setNombre(taxiJson.has("nombre") ? taxiJson.getString("nombre") : null);
			taxis.add(taxi);
		}
		JSONArray jsonServicios = json.getJSONArray("servicios");
		for (int i=0; i<jsonServicios.length(); i++) {
			JSONObject servicioJson = jsonServicios.getJSONObject(i);
			Servicio servicio = new Servicio();
			servicio.setIdServicio(servicioJson.getString("id_servicio"));
			servicio.setEmisora(servicioJson.getString("emisora"));
			servicio.setFecha(parseString(servicioJson.getString("fecha")));
			servicio.setParada(servicioJson.getString("parada"));
			
			// For services, most missing text fields become "" rather than null; destino and the
			// customer notice date are the ones left null.
			servicio.setTaxista(servicioJson.has("taxista") ? servicioJson.getString("taxista") : "");
			servicio.setNombreTaxista(servicioJson.has("nombre_taxista") ? servicioJson.getString("nombre_taxista") : "");
			servicio.setMatricula(servicioJson.has("matricula") ? servicioJson.getString("matricula") : "");
			servicio.setNombre(servicioJson.has("nombre") ? servicioJson.getString("nombre") : "");
			servicio.setReferencia(servicioJson.has("referencia") ? servicioJson.getString("referencia") : "");
			servicio.setHistorial(servicioJson.has("historial") ? servicioJson.getString("historial") : "");
			// recogida, observaciones and a_credito are required, like id_servicio, emisora, fecha
			// and parada; a missing one throws JSONException.
			servicio.setRecogida(servicioJson.getString("recogida"));
			servicio.setPisoPuerta(servicioJson.has("piso_puerta") ? servicioJson.getString("piso_puerta") : "");
			servicio.setDestino(servicioJson.has("destino") ? servicioJson.getString("destino") : null);
			servicio.setObservaciones(servicioJson.getString("observaciones"));
			servicio.setACredito(servicioJson.getBoolean("a_credito"));
			servicio.setTipoServicio(servicioJson.has("tipo_servicio") ? servicioJson.getString("tipo_servicio") : "");
			// When the reply gives no color, the service falls back to Servicio.COLOR_RED.
			servicio.setColorTipoServicio(
					servicioJson.has("color_tipo_servicio") ? servicioJson.getInt("color_tipo_servicio") : Servicio.COLOR_RED);
			servicio.setTipoRequerimiento(servicioJson.has("tipo_requerimiento") ? servicioJson.getString("tipo_requerimiento") : "");
			servicio.setAbonado(servicioJson.has("abonado") ? servicioJson.getString("abonado") : "");
			servicio.setRutaAbonado(servicioJson.has("ruta_abonado") ? servicioJson.getString("ruta_abonado") : "");
			servicio.setTelefono(servicioJson.has("telefono_cliente") ? servicioJson.getString("telefono_cliente") : "");
			servicio.setTelefono2(servicioJson.has("telefono2_cliente") ? servicioJson.getString("telefono2_cliente") : "");
			servicio.setTelefonoVehiculo(servicioJson.has("telefono") ? servicioJson.getString("telefono") : "");
				
			// When the key is absent, setRequerimientos is not called, so the service keeps
			// whatever value Servicio starts with.
			if(servicioJson.has("requerimientos")){
				List<String> requerimientos = new ArrayList<String>();
				JSONArray requerimientosJSON = servicioJson.getJSONArray("requerimientos");
				for(int j=0;j<requerimientosJSON.length();j++){
					requerimientos.add(requerimientosJSON.getString(j));
				}
				servicio.setRequerimientos(requerimientos);
			}
				
			servicio.setLatitud(servicioJson.has("latitud") ? servicioJson.getDouble("latitud") : 0);
			servicio.setLongitud(servicioJson.has("longitud") ? servicioJson.getDouble("longitud") : 0);
			servicio.setPax(servicioJson.has("pax") ? servicioJson.getInt("pax") : 0);
			servicio.setMaletas(servicioJson.has("maletas") ? servicioJson.getInt("maletas") : 0);
			servicio.setEstado(servicioJson.has("estado") ? servicioJson.getInt("estado") : 0);
			
			servicio.setNotaTaxista(servicioJson.has("nota_taxista") ? servicioJson.getString("nota_taxista") : "");
			servicio.setImporteFijo(servicioJson.has("importe_fijo") ? servicioJson.getDouble("importe_fijo"): 0);
			servicio.setVenta(servicioJson.has("venta") ? servicioJson.getDouble("venta") : 0);
			servicio.setCoste(servicioJson.has("coste") ? servicioJson.getDouble("coste") : 0);
			// The flag is true only when both keys are present; e.g. venta 12.5 with no coste
			// stores coste 0.0 and the flag false.
			servicio.setPedirVentaCoste(servicioJson.has("venta") && servicioJson.has("coste"));
				
			// The && short-circuits, so getBoolean runs only when the key exists, and a missing
			// key reads as false instead of throwing.
			servicio.setNoShow(servicioJson.has("no_show") && servicioJson.getBoolean("no_show"));
			servicio.setServicioConComision(servicioJson.has("comision") && servicioJson.getBoolean("comision"));
				
			servicio.setMotivoAnulacion(servicioJson.has("motivo_anulacion") ? servicioJson.getString("motivo_anulacion") : "");
			servicio.setFechaAvisoCliente(servicioJson.has("aviso_Cliente") ? parseString(servicioJson.getString("aviso_Cliente")) : null);
			
			servicio.setConductorPreasignado(servicioJson.has("conductor_preasignado") ? servicioJson.getString("conductor_preasignado") : "");
			// -1 marks a reply without "origen_alta", which keeps it apart from a real value of 0.
			servicio.setOrigenAlta(servicioJson.has("origen_alta") ? servicioJson.getInt("origen_alta") : -1);
			
			servicios.add(servicio);
		}
	}

	/**
	 * A new map is built on each call, but it holds the command's own lists, not copies.
	 */
	public Map<String, Object> getMap() {
		Map<String,Object> result = new HashMap<String, Object>();
		result.put("taxis", taxis);
		result.put("servicios",servicios);
		result.put("latitud", latitud);
		result.put("longitud", longitud);
		return result;
	}

	@Override
	public String getLastError() {
		// Only error code 1 gets its own message; every other code falls through to the superclass
		// text.
		switch (getError()) {
		case 1:
			return getString(R.string.error_al_solicitar_los_taxis_libres);
		}
		return super.getLastError();
	}
	
	/**
	 * Always returns false.
	 */
	public boolean pararActualizacion() {
		return false;
	}

}
