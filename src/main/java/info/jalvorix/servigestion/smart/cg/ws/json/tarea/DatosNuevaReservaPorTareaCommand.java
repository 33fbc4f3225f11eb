package info.jalvorix.servigestion.smart.cg.ws.json.tarea;

import info.jalvorix.servigestion.smart.cg.ws.json.consultas.AbstractDatosReservaCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datos de una nueva reserva a partir de una tarea; la respuesta la lee el padre.
 */
public class DatosNuevaReservaPorTareaCommand extends AbstractDatosReservaCommand {

	private String idTarea;

	public DatosNuevaReservaPorTareaCommand(String idTarea) {
		this.idTarea = idTarea;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params = new JSONObject();
		params.put("ws", "dnt");
		params.put("emisora", getEmisora());
		// A null idTarea leaves the key out, because JSONObject.put with a null value removes it.
		params.put("id_tarea", idTarea);
		return params;
	}
}
