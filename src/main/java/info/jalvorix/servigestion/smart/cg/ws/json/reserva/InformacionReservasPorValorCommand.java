/*
 * Looks up reservations matching one field/value pair, optionally narrowed by date and reservation
 * id, and gathers the server's count, notes, one reservation and a warning level. processData must
 * run before getInformacionReservas, which packs these results into a map; the reservation itself
 * is parsed by the inherited loadReserva and read back through getReserva.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.reserva;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ws.json.consultas.AbstractDatosReservaCommand;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InformacionReservasPorValorCommand extends AbstractDatosReservaCommand {

	private String campo;
	private String valor;
	private Date fecha;
	private String idReserva;
	private int numeroReservas = 0;
	private String observaciones;
	private int warning;
	
	public InformacionReservasPorValorCommand(String campo, String valor, Date fecha, String idReserva) {
		this.campo = campo;
		this.valor = valor;
		this.fecha = fecha;
		this.idReserva = idReserva;
	}

	@Override
	public boolean pararActualizacion() {
		return true;
	}
	
	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params = new JSONObject();
		
		params.put("ws", "nrv");
		// campo is used as the JSON key, so the caller picks which field is matched.
		params.put(campo, valor);
		if (fecha != null)
			params.put("fecha", dateToString(fecha));
		// An empty id is treated like null and not sent.
		if (idReserva != null && !idReserva.isEmpty())
			params.put("id_reserva", idReserva);

		return params;
	}

	@Override
	protected void processData(JSONObject data) throws JSONException {
		
		// numero is required; a reply without it throws JSONException.
		numeroReservas = data.getInt("numero");
		observaciones = data.has("observaciones") ? data.getString("observaciones") : null;
		
		if (data.has("reserva"))
			loadReserva(data.getJSONObject("reserva"));
		
		if (data.has("warning"))
		{
			// Accepts a boolean in any letter case or an integer: "TRUE" maps to
			// RESULT_NIVEL_WARNING_1, "2" to 2, and any other text makes Integer.valueOf throw
			// NumberFormatException.
			String valor = data.getString("warning");
			if (valor.toLowerCase().equals("true"))
				warning = RESULT_NIVEL_WARNING_1;
			else if (valor.toLowerCase().equals("false"))
				warning = RESULT_NIVEL_WARNING_0;
			else
				warning = Integer.valueOf(valor);
		}
		else
			warning = RESULT_NIVEL_WARNING_0;
	}

	/**
	 * numero and warning are always present; observaciones and reserva appear only when the reply
	 * supplied them.
	 */
	public Map<String, Object> getInformacionReservas()
	{
		Map<String, Object> informacion = new HashMap<String, Object>();
		
		informacion.put("numero", numeroReservas);
		
		if (observaciones != null)
			informacion.put("observaciones", observaciones);
		
		if (getReserva() != null)
			informacion.put("reserva", getReserva());
		
		informacion.put("warning", warning);
		
		return informacion;
	}

	public String getLastError()
	{
		if( getError() == 1 )
			return getString(R.string.error_no_encuentro_reserva);
		else
			return super.getLastError();
	}
}
