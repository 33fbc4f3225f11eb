/*
 * Loads an existing reservation by id through service "dar". The id is sent as given, and parsing
 * of the response comes from AbstractDatosReservaCommand.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import org.json.JSONException;
import org.json.JSONObject;

public class DatosReservaCommand extends AbstractDatosReservaCommand {

	private String idReserva;
	
	
	
	public DatosReservaCommand(String idReserva) {
		super();
		this.idReserva = idReserva;
	}



	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params=new JSONObject();
		
		params.put("ws", "dar");
		params.put("id_reserva", idReserva);
		
		return params;
	}
	
}
