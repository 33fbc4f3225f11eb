/*
 * Prepares a copy of an existing reservation. It calls service "dnr" with an emisora and the
 * source reservation id, then lets the parent load the returned reservation.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DuplicarReservaCommand extends AbstractDatosReservaCommand {

	private String idReserva;
	private String emisora;

	public DuplicarReservaCommand(String emisora,String idReserva) {
		super();
		this.idReserva = idReserva;
		this.emisora=emisora;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params=new JSONObject();
		
		params.put("ws", "dnr");
		params.put("emisora", emisora);
		params.put("id_reserva", idReserva);
		
		return params;
	}
	
	@Override
	protected void loadReserva(JSONObject data) throws JSONException {
		super.loadReserva(data);
		// Clears the source's id and date from the loaded reservation; this step is skipped when
		// the parent loaded none.
		if (reserva!=null){
			reserva.setIdReserva("");
			reserva.setFecha((Date)null);
		}
		
	}
	
}
