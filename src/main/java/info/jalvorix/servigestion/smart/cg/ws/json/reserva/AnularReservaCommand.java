/*
 * Builds the request that annuls one reservation: getParams sends the reservation id, an optional
 * reason code and the station code, and processData ignores the reply body, so callers learn only
 * whether the call succeeded or which message getLastError gives.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.reserva;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class AnularReservaCommand extends AbstractCommand {
	
	private String emisora;
	private String idReserva;
	private String codigoMotivoAnulacion; // Código de motivo para anulación en el caso de querer especificar uno.
	
	public AnularReservaCommand(String emisora, String idReserva, String codigoMotivoAnulacion) {
		this.emisora = emisora;
		this.idReserva = idReserva;
		this.codigoMotivoAnulacion = codigoMotivoAnulacion;
	}

	@Override
	public boolean pararActualizacion() {
		return true;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params = new JSONObject();
		params.put("ws", "ars");
		// A null emisora falls back to the inherited getEmisora() value, so callers may pass null
		// to use the default station.
		params.put("emisora", emisora != null ? emisora : getEmisora());
		params.put("id_reserva", idReserva);
		params.put("codigo", codigoMotivoAnulacion);

		return params;
	}

	@Override
	protected void processData(JSONObject data) throws JSONException {
		
	}
	
	public String getLastError()
	{
		// Error code 1 gets its own string resource; every other code is resolved by the base
		// class.
		if( getError() == 1 )
			return getString(R.string.error_no_encuentro_reserva);
		else
			return super.getLastError();
	}

}
