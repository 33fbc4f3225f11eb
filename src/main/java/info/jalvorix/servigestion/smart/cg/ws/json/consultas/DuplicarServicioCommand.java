/*
 * Builds a new reservation from an existing service. It calls service "dnr" with the emisora, the
 * service id and the current time formatted by dateToString, then lets the parent load the result.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DuplicarServicioCommand extends AbstractDatosReservaCommand {

	private String idServicio;
	private String emisora;

	public DuplicarServicioCommand(String emisora,String idServicio) {
		super();
		this.idServicio = idServicio;
		this.emisora=emisora;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params=new JSONObject();
		
		params.put("ws", "dnr");
		params.put("emisora", emisora);
		params.put("id_servicio", idServicio);
		params.put("fecha", dateToString(new Date()));
		
		return params;
	}

	@Override
	protected void loadReserva(JSONObject data) throws JSONException {
		super.loadReserva(data);
		// As when duplicating a reservation, the loaded copy loses its id and date; this step is
		// skipped when nothing was loaded.
		if (reserva!=null){
			reserva.setIdReserva("");
			reserva.setFecha((Date)null);
		}
	}
	
	
	
	
}
