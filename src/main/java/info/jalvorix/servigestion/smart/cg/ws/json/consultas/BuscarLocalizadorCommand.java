/*
 * Looks up a booking locator on the web service and parses the answer into either a Reserva or a
 * Servicio. The constructor stores the search criteria, and getParams turns them into the request
 * object with the blo operation code. processData fills at most one of the two result fields,
 * depending on which key the response carries. Callers read the outcome through getReserva and
 * getServicio.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscarLocalizadorCommand extends AbstractCommand 
{
	private String emisora;
	private String localizador;
	private Date fecha;
	
	private Reserva reserva;
	private Servicio servicio;
	
	/**
	 * emisora and fecha may be null: getParams then uses the inherited getEmisora() value and
	 * omits the date.
	 */
	public BuscarLocalizadorCommand(String emisora, String localizador, Date fecha)
	{
		this.emisora = emisora;
		this.localizador = localizador;
		this.fecha = fecha;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException
	{
		JSONObject params = new JSONObject();
		params.put("ws", "blo");
		params.put("emisora", emisora == null ? getEmisora() : emisora);
		// org.json's put removes the key when the value is null, so a null localizador sends no
		// localizador key at all.
		params.put("localizador", localizador);
		if (fecha != null)
		{	
			params.put("fecha", dateToString(fecha));
		}	
		return params;
	}

	public Reserva getReserva() {
		return reserva;
	}

	public Servicio getServicio() {
		return servicio;
	}

	@Override
	protected void processData(JSONObject json) throws JSONException 
	{
		JSONObject jRes, jConductor;
		List<String> requerimientosText;
		JSONArray jRequerimientos;
		// reserva takes precedence: when both keys are present only reserva is parsed, and when
		// neither is present both result fields stay null.
		if (json.has("reserva"))
		{
			jRes = json.getJSONObject("reserva");
			reserva = new Reserva();
			// id_reserva, fecha and tipo_requerimiento are mandatory here, so any one of them
			// missing throws JSONException with reserva already assigned.
			reserva.setIdReserva(jRes.getString("id_reserva"));
			reserva.setFecha(parseString(jRes.getString("fecha")));
			reserva.setTaxista(jRes.has("taxista") ? jRes.getString("taxista") : "");
			
			
			// Unlike the other booking fields, the conductor block is looked up on the outer
			// response, alongside reserva, not inside it.
			if (json.has("conductor"))
			{
				jConductor = json.getJSONObject("conductor");
				Conductor conductor = new Conductor();
				conductor.setCodigo(jConductor.getString("codigo"));
				conductor.setNombre(jConductor.getString("nombre"));
				conductor.setCodigoTaxista(jConductor.getString("taxista"));
				reserva.setConductor(conductor);
			}
			reserva.setAbonado(jRes.has("abonado") ? jRes.getString("abonado") : "");
			reserva.setNombre(jRes.has("nombre") ? jRes.getString("nombre") : "");
			reserva.setReferencia(jRes.has("referencia") ? jRes.getString("referencia") : "");
			reserva.setHistorial(jRes.has("historial") ? jRes.getString("historial") : "");
			reserva.setNombreAbonado(jRes.has("nombre_abonado") ? jRes.getString("nombre_abonado") : "");
			// Pickup and destination arrive as plain strings here and are stored as via texts, not
			// parsed into Direccion objects.
			reserva.setViaRecogida(jRes.has("recogida") ? jRes.getString("recogida") : "");
			reserva.setPisoPuerta(jRes.has("piso_puerta") ? jRes.getString("piso_puerta") : "");
			reserva.setViaDestino(jRes.has("destino") ? jRes.getString("destino") : "");
			reserva.setObservacionesDestino(jRes.has("observaciones_destino") ? jRes.getString("observaciones_destino") : "");
			// Requirements come as an array of strings; the list is always attached, empty when
			// the key is missing.
			requerimientosText = new ArrayList<String>();
			if (jRes.has("requerimientos"))
			{
				jRequerimientos = jRes.getJSONArray("requerimientos");
				for (int i=0; i < jRequerimientos.length(); i++)
				{
					requerimientosText.add(jRequerimientos.getString(i));
				}
			}
			reserva.setObservaciones(jRes.has("observaciones") ? jRes.getString("observaciones") : "");
			reserva.setParada(jRes.has("parada") ? jRes.getString("parada") : "");
			reserva.setRequerimientosText(requerimientosText);
			reserva.setTipoRequerimiento(jRes.getString("tipo_requerimiento"));
			reserva.setPax(jRes.has("pax") ? jRes.getInt("pax") : 0);
			reserva.setMaletas(jRes.has("maletas") ? jRes.getInt("maletas") : 0);
		}
		else if (json.has("servicio"))
		{
			jRes = json.getJSONObject("servicio");
			servicio = new Servicio();
			// The servicio branch requires id_servicio, emisora, fecha, parada, recogida,
			// observaciones and a_credito; the remaining keys are optional.
			servicio.setIdServicio(jRes.getString("id_servicio"));
			servicio.setEmisora(jRes.getString("emisora"));
			servicio.setFecha(parseString(jRes.getString("fecha")));
			servicio.setParada(jRes.getString("parada"));
			servicio.setNombre(jRes.has("nombre") ? jRes.getString("nombre") : "");
			servicio.setReferencia(jRes.has("referencia") ? jRes.getString("referencia") : "");
			servicio.setHistorial(jRes.has("historial") ? jRes.getString("historial") : "");
			servicio.setRecogida(jRes.getString("recogida"));
			servicio.setPisoPuerta(jRes.has("piso_puerta") ? jRes.getString("piso_puerta") : "");
			// destino defaults to null rather than an empty string, so readers must null-check it.
			servicio.setDestino(jRes.has("destino") ? jRes.getString("destino") : null);
			servicio.setObservaciones(jRes.getString("observaciones"));
			servicio.setACredito(jRes.getBoolean("a_credito"));
			servicio.setTipoServicio(jRes.has("tipo_servicio") ? jRes.getString("tipo_servicio") : "");
			// A missing color falls back to Servicio.COLOR_RED.
			servicio.setColorTipoServicio(jRes.has("color_tipo_servicio") ? jRes.getInt("color_tipo_servicio") : Servicio.COLOR_RED);
			servicio.setTipoRequerimiento(jRes.has("tipo_requerimiento") ? jRes.getString("tipo_requerimiento") : "");
			servicio.setAbonado(jRes.has("abonado") ? jRes.getString("abonado") : "");
			servicio.setRutaAbonado(jRes.has("ruta_abonado") ? jRes.getString("ruta_abonado") : "");
			servicio.setTelefono(jRes.has("telefono_cliente") ? jRes.getString("telefono_cliente") : "");
			servicio.setTelefono2(jRes.has("telefono2_cliente") ? jRes.getString("telefono2_cliente") : "");
			servicio.setTelefonoVehiculo(jRes.has("telefono") ? jRes.getString("telefono") : "");
			servicio.setTaxista(jRes.has("taxista") ? jRes.getString("taxista") : "");
			servicio.setNombreTaxista(jRes.has("nombre_taxista") ? jRes.getString("nombre_taxista") : "");
			servicio.setMatricula(jRes.has("matricula") ? jRes.getString("matricula") : "");
			servicio.setPax(jRes.has("pax") ? jRes.getInt("pax") : 0);
			servicio.setMaletas(jRes.has("maletas") ? jRes.getInt("maletas") : 0);
			servicio.setEstado(jRes.has("estado") ? jRes.getInt("estado") : 0);
			servicio.setLatitud(jRes.has("latitud") ? jRes.getDouble("latitud") : 0);
			servicio.setLongitud(jRes.has("longitud") ? jRes.getDouble("longitud") : 0);
			servicio.setNotaTaxista(jRes.has("nota_taxista") ? jRes.getString("nota_taxista") : "");
			servicio.setImporteFijo(jRes.has("importe_fijo") ? jRes.getDouble("importe_fijo") : 0);
			servicio.setVenta(jRes.has("venta") ? jRes.getDouble("venta") : 0);
			// True only when both venta and coste are present. For example, venta 20 with no coste
			// gives false, while venta is still stored as 20 and coste as 0.
			servicio.setPedirVentaCoste(jRes.has("venta") && jRes.has("coste"));
			servicio.setCoste(jRes.has("coste") ? jRes.getDouble("coste") : 0);
			servicio.setNoShow(jRes.has("no_show") && jRes.getBoolean("no_show"));
			// Here comision is read as a boolean flag, whereas loadReserva reads the same key as
			// an amount.
			servicio.setServicioConComision(jRes.has("comision") && jRes.getBoolean("comision"));
			servicio.setMotivoAnulacion(jRes.has("motivo_anulacion") ? jRes.getString("motivo_anulacion") : "");
			servicio.setConductorPreasignado(jRes.has("conductor_preasignado") ? jRes.getString("conductor_preasignado") : "");
			// Unlike the reserva branch, requirements are set only when present, so an absent key
			// leaves the Servicio's own default.
			if (jRes.has("requerimientos"))
			{
				List<String> requerimientos = new ArrayList<String>();
				jRequerimientos = jRes.getJSONArray("requerimientos");
				for (int i=0; i < jRequerimientos.length(); i++)
				{
					requerimientos.add(jRequerimientos.getString(i));
				}
				servicio.setRequerimientos(requerimientos);
			}
			// Vehicle coordinates are written only when a vehiculo object is sent; inside it, each
			// missing coordinate becomes 0.
			if (jRes.has("vehiculo"))
			{	
				JSONObject jsonVehiculo = jRes.getJSONObject("vehiculo");
				servicio.setLatitudVehiculo(jsonVehiculo.has("latitud") ? jsonVehiculo.getDouble("latitud") : 0);
				servicio.setLongitudVehiculo(jsonVehiculo.has("longitud") ? jsonVehiculo.getDouble("longitud") : 0);
				
			}
			// The key is spelled aviso_Cliente with a capital C; when it is absent the notice date
			// is set to null.
			servicio.setFechaAvisoCliente(jRes.has("aviso_Cliente") ? parseString(jRes.getString("aviso_Cliente")) : null);
			
			
		}
	}

	/**
	 * Always returns true.
	 */
	public boolean pararActualizacion()
	{
		return true;
	}
}
