/*
 * Requests the data for a blank new reservation through service "dnr" with only the emisora;
 * AbstractDatosReservaCommand handles the response.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import org.json.JSONException;
import org.json.JSONObject;

public class DatosNuevaReservaCommand extends AbstractDatosReservaCommand {

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params=new JSONObject();
		
		params.put("ws", "dnr");
		params.put("emisora", getEmisora());
		
		return params;
	}
	
}
