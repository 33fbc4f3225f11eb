/*
 * Sends a station information panel query and parses the reply into pending services, assigned
 * services and unassigned reservations. getParams builds the request body with the "cpi" service
 * code and the station, using getEmisora() when the constructor got null. processData fills the
 * three fields through two loaders, and getMap exposes them under the same tag names the reply
 * uses. Each loader returns an empty list when its tag is missing, so a reply can leave out any of
 * the three groups without failing. Entries inside a group still have required keys and throw
 * JSONException when those keys are missing.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarPanelInformacionCommand extends AbstractCommand {
	
	/**
	 * These three lists stay null until processData runs, and getMap puts those nulls in the map
	 * as they are.
	 */
	private List<Servicio> serviciosPendientes;
	private List<Servicio> serviciosAsignados;
	private List<Reserva> reservasPendientesAsignar;
	private String emisora;
	
	public ConsultarPanelInformacionCommand(String emisora){
		this.emisora = emisora;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ws","cpi");
		// As in the other queries, a null station is resolved through getEmisora() each time the
		// body is built.
		jsonObject.put("emisora", emisora==null ? getEmisora() : emisora);
		return jsonObject;
	}

	@Override
	protected void processData(JSONObject json) throws JSONException {
		// The same loader serves both service groups; only the tag name differs.
		this.serviciosPendientes = loadServicios(json, "servicios_pendientes");
		this.serviciosAsignados = loadServicios(json, "servicios_asignados");
		this.reservasPendientesAsignar = loadReservas(json);
	}
	
	/**
	 * Maps each entry of the named array to a Servicio. Unlike the map query, it never reads
	 * "origen_alta", and it returns an empty list instead of throwing when the tag is absent.
	 */
	private List<Servicio> loadServicios(JSONObject json, String nombreTag) throws JSONException{
		List<Servicio> result = new ArrayList<Servicio>();
		if(json.has(nombreTag)){
			JSONArray jsonServicios = json.getJSONArray(nombreTag);
			for (int i=0; i<jsonServicios.length(); i++) {
				JSONObject servicioJson = jsonServicios.getJSONObject(i);
				Servicio servicio = new Servicio();
				// id_servicio, emisora, fecha, parada, recogida, observaciones and a_credito are
				// read unguarded; a missing one throws JSONException and aborts the whole panel
				// parse.
				servicio.setIdServicio(servicioJson.getString("id_servicio"));
				servicio.setEmisora(servicioJson.getString("emisora"));
				servicio.setFecha(parseString(servicioJson.getString("fecha")));
				servicio.setParada(servicioJson.getString("parada"));
				
				servicio.setTaxista(servicioJson.has("taxista") ? servicioJson.getString("taxista") : "");
				servicio.setNombreTaxista(servicioJson.has("nombre_taxista") ? servicioJson.getString("nombre_taxista") : "");
				servicio.setMatricula(servicioJson.has("matricula") ? servicioJson.getString("matricula") : "");
				servicio.setNombre(servicioJson.has("nombre") ? servicioJson.getString("nombre") : "");
				servicio.setReferencia(servicioJson.has("referencia") ? servicioJson.getString("referencia") : "");
				servicio.setHistorial(servicioJson.has("historial") ? servicioJson.getString("historial") : "");
				servicio.setRecogida(servicioJson.getString("recogida"));
				servicio.setPisoPuerta(servicioJson.has("piso_puerta") ? servicioJson.getString("piso_puerta") : "");
				// destino stays null when absent, while the neighbouring optional text fields
				// default to "".
				servicio.setDestino(servicioJson.has("destino") ? servicioJson.getString("destino") : null);
				servicio.setObservaciones(servicioJson.getString("observaciones"));
				servicio.setACredito(servicioJson.getBoolean("a_credito"));
				servicio.setTipoServicio(servicioJson.has("tipo_servicio") ? servicioJson.getString("tipo_servicio") : "");
				servicio.setColorTipoServicio(
						servicioJson.has("color_tipo_servicio") ? servicioJson.getInt("color_tipo_servicio") : Servicio.COLOR_RED);
				servicio.setTipoRequerimiento(servicioJson.has("tipo_requerimiento") ? servicioJson.getString("tipo_requerimiento") : "");
				servicio.setAbonado(servicioJson.has("abonado") ? servicioJson.getString("abonado") : "");
				servicio.setRutaAbonado(servicioJson.has("ruta_abonado") ? servicioJson.getString("ruta_abonado") : "");
				servicio.setTelefono(servicioJson.has("telefono_cliente") ? servicioJson.getString("telefono_cliente") : "");
				servicio.setTelefono2(servicioJson.has("telefono2_cliente") ? servicioJson.getString("telefono2_cliente") : "");
				servicio.setTelefonoVehiculo(servicioJson.has("telefono") ? servicioJson.getString("telefono") : "");
				servicio.setPax(servicioJson.has("pax") ? servicioJson.getInt("pax") : 0);
				servicio.setMaletas(servicioJson.has("maletas") ? servicioJson.getInt("maletas") : 0);
				servicio.setEstado(servicioJson.has("estado") ? servicioJson.getInt("estado") : 0);
				
				// Without the key, setRequerimientos is never called, unlike reservations, which
				// always get a list.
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
				
				servicio.setNotaTaxista(servicioJson.has("nota_taxista") ? servicioJson.getString("nota_taxista") : "");
				servicio.setImporteFijo(servicioJson.has("importe_fijo") ? servicioJson.getDouble("importe_fijo") : 0);
				servicio.setVenta(servicioJson.has("venta") ? servicioJson.getDouble("venta") : 0);
				servicio.setCoste(servicioJson.has("coste") ? servicioJson.getDouble("coste") : 0);
				// True only when the reply carries both venta and coste, even if either value is
				// 0.
				servicio.setPedirVentaCoste(servicioJson.has("venta") && servicioJson.has("coste"));
				
				// The short-circuit keeps getBoolean from running on a missing key, so absence
				// means false.
				servicio.setNoShow(servicioJson.has("no_show") && servicioJson.getBoolean("no_show"));
				servicio.setServicioConComision(servicioJson.has("comision") && servicioJson.getBoolean("comision"));
				
				servicio.setMotivoAnulacion(servicioJson.has("motivo_anulacion") ? servicioJson.getString("motivo_anulacion") : "");
				// org.json key lookup is case-sensitive, so the reply must spell "aviso_Cliente"
				// exactly this way or the date stays null.
				servicio.setFechaAvisoCliente(servicioJson.has("aviso_Cliente") ? parseString(servicioJson.getString("aviso_Cliente")) : null);
				
				servicio.setConductorPreasignado(servicioJson.has("conductor_preasignado") ? servicioJson.getString("conductor_preasignado") : "");
				result.add(servicio);
			}
		}
		return result;
	}
	
	/**
	 * Maps "reservas_sin_asignar" to Reserva objects and returns an empty list when that tag is
	 * missing. Only id_reserva, fecha and tipo_requerimiento are required at the reservation
	 * level.
	 */
	private List<Reserva> loadReservas(JSONObject json) throws JSONException{
		List<Reserva> result = new ArrayList<Reserva>();
		if(json.has("reservas_sin_asignar")){
			JSONArray reservas = json.getJSONArray("reservas_sin_asignar");
			for(int i=0;i<reservas.length();i++){
				JSONObject reservaJSON = reservas.getJSONObject(i);
				Reserva reserva = new Reserva();
				
				reserva.setIdReserva(reservaJSON.getString("id_reserva"));
				reserva.setFecha(parseString(reservaJSON.getString("fecha")));
				reserva.setTaxista(reservaJSON.has("taxista") ? reservaJSON.getString("taxista") : "");
				// The conductor is read from each reservation, when it carries one.
				if(reservaJSON.has("conductor")){
					// Once "conductor" is present, its codigo, nombre and taxista keys are all
					// required.
					JSONObject conductorJSON = reservaJSON.getJSONObject("conductor");
					Conductor conductor = new Conductor();
					conductor.setCodigo(conductorJSON.getString("codigo"));
					conductor.setNombre(conductorJSON.getString("nombre"));
					conductor.setCodigoTaxista(conductorJSON.getString("taxista"));					
					reserva.setConductor(conductor);
				}
				reserva.setAbonado(reservaJSON.has("abonado") ? reservaJSON.getString("abonado") : "");
				reserva.setNombre(reservaJSON.has("nombre") ? reservaJSON.getString("nombre") : "");
				reserva.setReferencia(reservaJSON.has("referencia") ? reservaJSON.getString("referencia") : "");
				reserva.setHistorial(reservaJSON.has("historial") ? reservaJSON.getString("historial") : "");
				reserva.setNombreAbonado(reservaJSON.has("nombre_abonado") ? reservaJSON.getString("nombre_abonado") : "");
				// The reply key "recogida" is stored through setViaRecogida, and "destino" two
				// lines below through setViaDestino.
				reserva.setViaRecogida(reservaJSON.has("recogida") ? reservaJSON.getString("recogida") : "");			
				reserva.setPisoPuerta(reservaJSON.has("piso_puerta") ? reservaJSON.getString("piso_puerta") : "");
				reserva.setViaDestino(reservaJSON.has("destino") ? reservaJSON.getString("destino") : "");
				reserva.setObservacionesDestino(reservaJSON.has("observaciones_destino") ? reservaJSON.getString("observaciones_destino") : "");
				reserva.setObservaciones(reservaJSON.has("observaciones") ? reservaJSON.getString("observaciones") : "");
				
				// The list is created before the has() check, so every reservation gets a list,
				// which is empty when the key is missing.
				List<String> requerimientos = new ArrayList<String>();
				if(reservaJSON.has("requerimientos")){
					JSONArray requerimientosJSON = reservaJSON.getJSONArray("requerimientos");
					for(int j=0;j<requerimientosJSON.length();j++){
						requerimientos.add(requerimientosJSON.getString(j));
					}
				}
				reserva.setRequerimientosText(requerimientos);
				
				// It is read unguarded after many optional fields, so a reservation without it
				// throws JSONException.
				reserva.setTipoRequerimiento(reservaJSON.getString("tipo_requerimiento"));
				
				reserva.setParada(reservaJSON.has("parada") ? reservaJSON.getString("parada") : "");
				reserva.setPax(reservaJSON.has("pax") ? reservaJSON.getInt("pax") : 0);
				reserva.setMaletas(reservaJSON.has("maletas") ? reservaJSON.getInt("maletas") : 0);
				// Each missing amount defaults to 0.0, so an absent price cannot be told apart
				// from a zero one.
				reserva.setImporteFijo(reservaJSON.has("importe_fijo") ? reservaJSON.getDouble("importe_fijo") : 0.0);
				reserva.setImporteMinimo(reservaJSON.has("importe_minimo") ? reservaJSON.getDouble("importe_minimo") : 0.0);
				reserva.setCoste(reservaJSON.has("coste") ? reservaJSON.getDouble("coste") : 0.0);
				reserva.setVenta(reservaJSON.has("venta") ? reservaJSON.getDouble("venta") : 0.0);
				reserva.setPrecioPresupuesto(reservaJSON.has("precio_presupuesto") ? reservaJSON.getDouble("precio_presupuesto") : 0.0);
				reserva.setComision(reservaJSON.has("comision") ? reservaJSON.getDouble("comision") : 0.0);
				
				// Every freshly loaded reservation starts with this flag set to false.
				reserva.setPreciosModificados(false);
				// && short-circuits, so a missing "credito" key means false rather than an
				// exception.
				reserva.setCredito(reservaJSON.has("credito") && reservaJSON.getBoolean("credito"));
				
				reserva.setIdaVuelta(reservaJSON.has("ida_vuelta") && reservaJSON.getBoolean("ida_vuelta"));
				reserva.setPendienteCobro(reservaJSON.has("pendiente_cobro") && reservaJSON.getBoolean("pendiente_cobro"));
				
				result.add(reserva);
			}
		}
		return result;
	}

	/**
	 * Before processData runs, all three values in the map are null.
	 */
	public Map<String, Object> getMap() {
		Map<String,Object> result = new HashMap<String, Object>();
		result.put("servicios_pendientes", serviciosPendientes);
		result.put("servicios_asignados", serviciosAsignados);
		result.put("reservas_sin_asignar", reservasPendientesAsignar);
		return result;
	}

	@Override
	public String getLastError() {
		// Error code 1 gets the services error message; other codes use the superclass text.
		switch (getError()) {
			case 1:
				return getString(R.string.error_al_solicitar_los_servicios);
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
