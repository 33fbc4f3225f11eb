/*
 * Queries the reservations waiting at one stop. getParams sends service "crp" with the emisora and
 * the stop code. processData turns each entry of the "reservas_parada" array into a Reserva and
 * appends it to the list that getReservas returns. Error code 1 gets its own message.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarReservasEnParadaCommand extends AbstractCommand {

	/**
	 * Created in the constructor, so getReservas never returns null, even before any response is
	 * processed.
	 */
	private List<Reserva> reservas;
	private String codigo;
	private String emisora;
	
	public ConsultarReservasEnParadaCommand(String emisora,String codigo) {
		super();
		reservas=new ArrayList<Reserva>();
		this.codigo=codigo;
		this.emisora=emisora;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params=new JSONObject();
		
		params.put("ws", "crp");
		// A null emisora falls back to the one the parent's getEmisora supplies.
		params.put("emisora", emisora!=null?emisora:getEmisora());
		params.put("codigo", codigo);
		
		return params;
	}

	@Override
	protected void processData(JSONObject data) throws JSONException {
		JSONArray array=data.getJSONArray("reservas_parada");
		for (int i=0;i<array.length();i++){
			
			JSONObject oi=array.getJSONObject(i);
			
			Reserva r=new Reserva();
			r.setIdReserva(oi.getString("id_reserva"));
			r.setFecha(oi.getString("fecha"));
			// An entry without "servicios" counts as one service, and a missing tipo_servicio
			// becomes an empty string.
			r.setServicios(oi.has("servicios")?oi.getInt("servicios"):1);
			r.setTipoServicio(oi.has("tipo_servicio")?oi.getString("tipo_servicio"):"");

			// Always set, as an empty list when the entry has no requerimientos.
			List<String> rs=new ArrayList<String>();
			if (oi.has("requerimientos")){
				JSONArray reqs=oi.getJSONArray("requerimientos");
				for (int j=0;j<reqs.length();j++){
					rs.add(reqs.getString(j));
				}
			}
			r.setRequerimientosText(rs);

			
			reservas.add(r);
		
		}
		
	}

	public List<Reserva> getReservas() {
		return reservas;
	}

	@Override
	public String getLastError() {
		if (getError()==1){
			return getString(R.string.error_al_solicitar_las_reservas_en_parada);
		}
		else
			return super.getLastError();
	}

	public boolean pararActualizacion() {
		return false;
	}

}
