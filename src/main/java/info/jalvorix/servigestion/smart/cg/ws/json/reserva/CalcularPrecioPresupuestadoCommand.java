/*
 * Asks the server for a quoted price of a reservation: getParams sends the reservation's own JSON
 * plus the operation tag and an optional operator, and processData stores the returned price for
 * getPrecioPresupuestado.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.reserva;

import android.util.Log;

import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class CalcularPrecioPresupuestadoCommand extends AbstractCommand {

	private Reserva reserva;
	private String codigoOperador;
	
	private Double precioPresupuestado;
	
	public CalcularPrecioPresupuestadoCommand(Reserva reserva, String codigoOperador) {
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
		// Logged before ws and operador are added, so the log shows only the reservation fields.
		Log.i("calcular P.P.", params.toString());
		params.put("ws", "cpp");
		if (this.codigoOperador!=null && !this.codigoOperador.isEmpty()){
			params.put("operador",this.codigoOperador);
		}
		return params;
	}

	@Override
	protected void processData(JSONObject data) throws JSONException {
		// A reply without precio_presupuesto yields 0.0, while before any reply the getter still
		// returns null.
		this.precioPresupuestado = data.has("precio_presupuesto")?data.getDouble("precio_presupuesto"):0;
	}

	public Double getPrecioPresupuestado() {
		return precioPresupuestado;
	}
}
