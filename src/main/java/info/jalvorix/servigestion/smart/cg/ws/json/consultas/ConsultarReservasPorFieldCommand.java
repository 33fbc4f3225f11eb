/*
 * Runs a paged reservation search on one field chosen by the caller. getParams sends service "crf"
 * with that field as the key, plus the value, a start index and a count. processData rebuilds the
 * reservas list from the response and fills each Reserva, using defaults for absent keys. When the
 * response carries paging data, processData overwrites fromIndex and numero and sets total, so
 * getItemsData then reports the server's window instead of the requested one. Address objects go
 * through loadDireccion.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.entity.Direccion;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarReservasPorFieldCommand extends AbstractCommand {

	/**
	 * Stays null until processData runs, so calling getItemsData before a response puts null under
	 * "reservas".
	 */
	private List<Reserva> reservas = null;
	private String field;
	private String value;
	/**
	 * The requested start index and count; after a response with paging data they hold the
	 * server's "from" and "to".
	 */
	private int fromIndex,numero;
	private int total;
	
	public ConsultarReservasPorFieldCommand(String field, String value,
			int fromIndex, int numero) {
		super();
		this.field = field;
		this.value = value;
		this.fromIndex = fromIndex;
		this.numero = numero;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params=new JSONObject();

		params.put("ws", "crf");
		// The field name itself becomes the JSON key: field "referencia" with value "A1" adds
		// "referencia":"A1" next to "ws".
		params.put(field, value);
		params.put("from_index", fromIndex);
		params.put("numero", numero);

		return params;

	}

	@Override
	protected void processData(JSONObject data) throws JSONException {
		// A fresh list for each response, so a second call replaces the previous results instead
		// of appending to them.
		reservas=new ArrayList<Reserva>();
		for (int i=0;i<data.getJSONArray("reservas").length();i++){
			JSONObject r=data.getJSONArray("reservas").getJSONObject(i);
			Reserva res=new Reserva();
			res.setIdReserva(r.getString("id_reserva"));
			res.setEmisora(r.has("emisora")?r.getString("emisora"):"");
			// The date string goes through the parent's parseString before it is stored.
			res.setFecha(parseString(r.getString("fecha")));
			res.setTaxista(r.has("taxista")?r.getString("taxista"):"");
			if (data.has("conductor")){
				JSONObject c=data.getJSONObject("conductor");
				Conductor con=new Conductor();
				con.setCodigo(c.getString("codigo"));
				con.setNombre(c.getString("nombre"));
				con.setCodigoTaxista(c.getString("taxista"));
				
				res.setConductor(con);
			}
			res.setTelefonoPrincipal(r.has("telefono_principal")?r.getString("telefono_principal"):"");
			res.setTelefonoSecundario(r.has("telefono_secundario")?r.getString("telefono_secundario"):"");
			res.setAbonado(r.has("abonado")?r.getString("abonado"):"");
			res.setUsuarioAbonado(r.has("usuario_abonado")?r.getString("usuario_abonado"):"");
			res.setRutaAbonado(r.has("ruta_abonado")?r.getString("ruta_abonado"):"");
			res.setResponsable(data.has("responsable")?data.getString("responsable"):"");
			res.setNombre(r.has("nombre")?r.getString("nombre"):"");
			res.setReferencia(r.has("referencia")?r.getString("referencia"):"");
			res.setHistorial(r.has("historial")?r.getString("historial"):"");
			res.setCif(r.has("cif")?r.getString("cif"):"");
			res.setNombreAbonado(r.has("nombre_abonado")?r.getString("nombre_abonado"):"");
			res.setImporteFijo(r.has("importe_fijo")?r.getDouble("importe_fijo"):0);
			res
					.setImporteMinimo(r.has("importe_minimo") ? r
							.getDouble("importe_minimo") : 0);
			res.setVenta(r.has("venta")?r.getDouble("venta"):0);
			res.setCoste(r.has("coste")?r.getDouble("coste"):0);
			res.setPrecioPresupuesto(r.has("precio_presupuesto")?r.getDouble("precio_presupuesto"):0);
			res.setComision(r.has("comision")?r.getDouble("comision"):0);
			// Prices come straight from the server, so they start unmodified; missing amounts
			// default to 0.
			res.setPreciosModificados(false);
			res.setPax(r.has("pax") ?r.getInt("pax"):0);
			res.setPaxChild(r.has("pax_child")?r.getInt("pax_child"):0);
			res.setMaletas(r.has("maletas")?r.getInt("maletas"):0);
			if (r.has("recogida")){
				res.setDireccionRecogida(loadDireccion(r.getJSONObject("recogida")));
			}
			res.setPisoPuerta(r.has("piso_puerta")?r.getString("piso_puerta"):"");
			if (r.has("destino")){
				res.setDireccionDestino(loadDireccion(r.getJSONObject("destino")));
			}
			
			List<String> rs=new ArrayList<String>();
			if (r.has("requerimientos")){
				JSONArray reqs=r.getJSONArray("requerimientos");
				for (int j=0;j<reqs.length();j++){
					rs.add(reqs.getString(j));
				}
			}
			res.setRequerimientosText(rs);

			// Unlike most keys, tipo_requerimiento is required: an entry without it throws
			// JSONException and stops parsing.
			res.setTipoRequerimiento(r.getString("tipo_requerimiento"));
			res.setParada(r.has("parada")?r.getString("parada"):"");
			res.setPax(r.has("pax")?r.getInt("pax"):0);

			
			reservas.add(res);
		}
		
		// Only "numero" is checked; once it is present, "from" and "to" must also be there or
		// getInt throws.
		if (data.has("numero")){
			this.total=data.getInt("numero");
			this.fromIndex=data.getInt("from");
			this.numero=data.getInt("to");
		}
		
	}

	
	/**
	 * Builds a Direccion from an address object. via, latitud and longitud are required, and pdi
	 * is optional. The six locality fields are read only when codigo_postal exists, and then every
	 * one of them must be present. A missing observaciones becomes an empty string.
	 */
	private Direccion loadDireccion(JSONObject json) throws JSONException{
		Direccion d=new Direccion();

		if (json.has("pdi")){

			d.setPdi(json.getString("pdi"));
		}
		d.setVia(json.getString("via"));
		d.setLatitud(json.getDouble("latitud"));
		d.setLongitud(json.getDouble("longitud"));
		if (json.has("codigo_postal")){
			d.setCodigoPostal(json.getString("codigo_postal"));
			d.setCodigoPoblacion(json.getString("codigo_poblacion"));
			d.setPoblacion(json.getString("poblacion"));
			d.setCodigoProvincia(json.getString("codigo_provincia"));
			d.setProvincia(json.getString("provincia"));
			d.setCodigoPais(json.getString("codigo_pais"));
			d.setPais(json.getString("pais"));			

		}
		
		d.setObservaciones(json.has("observaciones")?json.getString("observaciones"):"");
		return d;
	}
	
	/**
	 * Packs paging and results into a map under "from", "to", "numero" and "reservas", where
	 * "numero" holds the total and "to" holds the count field.
	 */
	public Map<String,Object> getItemsData(){
		HashMap<String,Object> map=new HashMap<String,Object>();
		map.put("to", numero);
		map.put("numero", total);
		map.put("from", fromIndex);
		map.put("reservas", reservas);
		return map;
	}

	public boolean pararActualizacion() {
		return false;
	}


}
