/*
 * Asks the server to change a reservation's date and its taxista and emisoraTaxista, identifying
 * the reservation by station and id; the reply body is ignored, and getLastError turns the
 * server's error codes into messages.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.reserva;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModificarReservaCommand extends AbstractCommand {
	
	private String emisora;
	private String idReserva;
	private Date fecha;
	private String emisoraTaxista;
	private String taxista;
	
	public ModificarReservaCommand(String emisora, String idReserva, Date fecha, String emisoraTaxista, String taxista) {
		this.emisora = emisora;
		this.idReserva = idReserva;
		this.fecha = fecha;
		this.emisoraTaxista = emisoraTaxista;
		this.taxista = taxista;
	}

	@Override
	public boolean pararActualizacion() {
		return true;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params = new JSONObject();
		
		params.put("ws", "mre");
		// A null emisora falls back to getEmisora(); every other value is sent as given, including
		// nulls.
		params.put("emisora", emisora != null ? emisora : getEmisora());
		params.put("id_reserva", idReserva);
		// fecha goes through dateToString without a null check, unlike the optional dates of
		// ConsultarReservasCommand.
		params.put("fecha", dateToString(fecha));
		params.put("emisora_taxista", emisoraTaxista);
		params.put("taxista", taxista);

		return params;
	}

	@Override
	protected void processData(JSONObject data) throws JSONException {
		
	}

	public String getLastError()
	{
		// Codes 1 to 4 each select their own string resource; any other code is resolved by the
		// base class.
		if( getError() == 1 )
			return getString(R.string.error_no_encuentro_reserva);
		else if( getError() == 2 )
			return getString(R.string.error_reserva_en_servicio);
		else if( getError() == 3 )
			return getString(R.string.error_fecha_recogida_anterior);
		else if( getError() == 4 )
			return getString(R.string.error_reserva_diferente_emisora);
		else
			return super.getLastError();
	}

}
