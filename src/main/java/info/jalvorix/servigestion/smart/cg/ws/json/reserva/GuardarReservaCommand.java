/*
 * Sends a whole reservation for saving, either as a new one or as a change, using the
 * reservation's own JSON plus an operation tag and an optional operator; the reply body is
 * ignored.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.reserva;

import android.util.Log;

import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class GuardarReservaCommand extends AbstractCommand {

	private Reserva reserva;
	private String codigoOperador;
	public GuardarReservaCommand(Reserva reserva,String codigoOperador) {
		this.reserva = reserva;
		this.codigoOperador = codigoOperador;

	}

	@Override
	public boolean pararActualizacion() {
		return true;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params = reserva.toJSONObject();
		Log.i("guardarreservacommand", params.toString());

		// A null or empty id selects nre; otherwise mre, the same tag ModificarReservaCommand
		// sends.
		params.put("ws", (reserva.getIdReserva() == null || reserva.getIdReserva().isEmpty()) ? "nre" : "mre");
		// The operator is added only when non-empty, so a blank code leaves the key out.
		if (this.codigoOperador!=null && !this.codigoOperador.isEmpty()){
			params.put("operador",this.codigoOperador);
		}
		return params;
	}


	@Override
	protected void processData(JSONObject data) throws JSONException {
		
	}
}
