/*
 * Fetches a page of reservations filtered by station, driver, subscriber and date range, and turns
 * the reply into Reserva objects. getParams sends the filters with the paging window
 * fromIndex/numero; processData fills the reservas list and replaces the paging fields with the
 * server's total and window; getMap then hands all of it to the caller as one map. getMap only
 * reflects server data after processData has run, and the same instance keeps appending to
 * reservas if it processes more than one reply.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.reserva;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarReservasCommand extends AbstractCommand {

	private String emisora;
	private String taxista;
	private String abonado;
	private Date from;
	private Date to;
	/**
	 * Paging window sent as from_index and numero; after a reply they hold the server's from and
	 * to values instead, which is what getMap reports.
	 */
	private int fromIndex;
	private int numero;
	private Boolean excluirAnuladas;
	/**
	 * Grows with each processed reply and is never cleared.
	 */
	private List<Reserva> reservas=new ArrayList<Reserva>();
	/**
	 * Total reported by the server under numero, not the size of reservas.
	 */
	private int totalReservas=0;

	
	public ConsultarReservasCommand(String emisora, String taxista, String abonado, Date from, Date to, int fromIndex, int numero, Boolean excluirAnuladas) {
		this.emisora=emisora;
		this.taxista=taxista;
		this.abonado=abonado;
		this.from=from;
		this.to=to;
		this.fromIndex=fromIndex;
		this.numero=numero;
		this.excluirAnuladas = excluirAnuladas;
	}

	/**
	 * Among these commands this is the only one that answers false here.
	 */
	@Override
	public boolean pararActualizacion() {
		return false;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params = new JSONObject();
		
		params.put("ws", "cre");
		params.put("emisora", emisora != null ? emisora : getEmisora());
		// Optional filters are left out of the request entirely when null.
		if (taxista != null)
			params.put("taxista", taxista);
		if (abonado != null)
			params.put("abonado", abonado);
		// Dates are sent only when set, formatted by the inherited dateToString.
		if (from != null)
			params.put("from", dateToString(from));
		if (to != null)
			params.put("to", dateToString(to));
		params.put("from_index", fromIndex);
		params.put("numero", numero);
		
		params.put("excluir_anuladas", excluirAnuladas);

		return params;
	}

	@Override
	protected void processData(JSONObject data) throws JSONException {
		
		if (data.has("reservas"))
	    {
			JSONArray array = data.getJSONArray("reservas");
			// A reply carrying reservas must also carry numero, or getInt throws JSONException.
			totalReservas = data.getInt("numero");

			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				Reserva reserva = new Reserva();
				// estado, id_reserva, fecha and tipo_requerimiento are read with throwing getters,
				// so one missing value aborts the whole reply; the other fields default to empty
				// strings, 0 or false.
				reserva.setEstado(json.getInt("estado"));
				reserva.setIdReserva(json.getString("id_reserva"));
				reserva.setFecha(parseString(json.getString("fecha")));
				reserva.setTelefonoPrincipal(json.has("telefono_principal") ? json.getString("telefono_principal") : "");
				reserva.setTelefonoSecundario(json.has("telefono_secundario") ? json.getString("telefono_secundario") : "");
				reserva.setTaxista(json.has("taxista") ? json.getString("taxista") : "");
				// Driver data is read from the top-level reply object, so each reservation of the
				// reply gets its own Conductor built from the same values.
				if (data.has("conductor")) {
				    JSONObject JsonConductor = data.getJSONObject("conductor");
				    Conductor conductor = new Conductor();
				    conductor.setCodigo(JsonConductor.getString("codigo"));
				    conductor.setNombre(JsonConductor.getString("nombre"));
				    conductor.setCodigoTaxista(JsonConductor.getString("taxista"));
				    reserva.setConductor(conductor);
				}
				reserva.setAbonado(json.has("abonado") ? json.getString("abonado") : "");
				reserva.setNombre(json.has("nombre") ? json.getString("nombre") : "");
				reserva.setReferencia(json.has("referencia") ? json.getString("referencia") : "");
				reserva.setHistorial(json.has("historial") ? json.getString("historial") : "");
				reserva.setNombreAbonado(json.has("nombre_abonado") ? json.getString("nombre_abonado") : "");
				reserva.setViaRecogida(json.has("recogida") ? json.getString("recogida") : "");
				reserva.setPisoPuerta(json.has("piso_puerta") ? json.getString("piso_puerta") : "");
				reserva.setViaDestino(json.has("destino") ? json.getString("destino") : "");
				reserva.setObservacionesDestino(json.has("observaciones_destino") ? json.getString("observaciones_destino") : "");
				reserva.setObservaciones(json.has("observaciones") ? json.getString("observaciones") : "");
				// Requirements arrive as a string array; when absent the reservation gets an empty
				// list rather than null.
				List<String> requeListe = new ArrayList<String>();
				if (json.has("requerimientos")){
					JSONArray requerimientos = json.getJSONArray("requerimientos");
					for (int j = 0; j < requerimientos.length(); j++) {
						requeListe.add(requerimientos.getString(j));
					}
				}
				reserva.setRequerimientosText(requeListe);
				reserva.setTipoRequerimiento(json.getString("tipo_requerimiento"));
				reserva.setParada(json.has("parada") ? json.getString("parada") : "");
				reserva.setPax(json.has("pax") ? json.getInt("pax") : 0 );
				reserva.setPaxChild(json.has("pax_child") ? json.getInt("pax_child") : 0 );
				reserva.setMaletas(json.has("maletas") ? json.getInt("maletas") : 0 );
				reserva.setImporteFijo(json.has("importe_fijo") ? json.getDouble("importe_fijo") : 0 );
				reserva.setImporteMinimo(json.has("importe_minimo") ? json.getDouble("importe_minimo") : 0 );
				reserva.setCoste(json.has("coste") ? json.getDouble("coste") : 0 );
				reserva.setVenta(json.has("venta") ? json.getDouble("venta") : 0 );
				reserva.setPrecioPresupuesto(json.has("precio_presupuesto") ? json.getDouble("precio_presupuesto") : 0.0);
				reserva.setComision(json.has("comision") ? json.getDouble("comision") : 0.0);
				// Freshly loaded prices start out marked as unmodified.
				reserva.setPreciosModificados(false);
				reserva.setCredito(json.has("credito") ? json.getBoolean("credito") : false);
				reserva.setIdaVuelta(json.has("ida_vuelta") ? json.getBoolean("ida_vuelta") : false);
				reserva.setPendienteCobro(data.has("pendiente_cobro")?data.getBoolean("pendiente_cobro"):false);
				
				reservas.add(reserva);
			}
	      }
		
		// Runs even without reservas; for example numero 57, from 20 and to 30 make getMap report
		// numero 57, from 20 and to 30 whatever window was requested.
		if (data.has("numero"))
	    {
			totalReservas = data.getInt("numero");
			fromIndex=data.getInt("from");
			numero=data.getInt("to");
	    }
		
	}
	
	/**
	 * Keys are reservas (the list object itself), numero, from and to.
	 */
	public Map<String, Object> getMap()
	{
		Map<String, Object> values = new HashMap<String, Object>();
		
		values.put("reservas", reservas);
		values.put("numero",totalReservas);	
		values.put("from",fromIndex);
		values.put("to",numero);			
		
		return values;
	}

	public String getLastError()
	{
		// Error code 1 selects its own string resource; other codes go to the base class.
		if( getError() == 1 ) {
			return  getString(R.string.error_al_solicitar_las_reservas);

		}
		else
			return super.getLastError();
	}	
	
}
