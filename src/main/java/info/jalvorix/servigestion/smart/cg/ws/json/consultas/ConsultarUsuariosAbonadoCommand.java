/*
 * Pages through a customer's users with the shared maestros query under service "ccu". It adds the
 * abonado code to the parent's paging params and reads the "usuarios_abonado" array from the
 * response.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarUsuariosAbonadoCommand extends ConsultarMaestrosCommand {

	private String codigoAbonado;

	
	
	public ConsultarUsuariosAbonadoCommand(String codigoAbonado,
			String valor, int fromIndex, int numero) {
		super(valor, fromIndex, numero);
		this.codigoAbonado=codigoAbonado;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		// Adds the abonado to the paging and valor params built by the parent.
		JSONObject params=super.getParams();
		params.put("abonado", codigoAbonado);
		return params;
	}
	
	@Override
	String getIdArray() {
		return "usuarios_abonado";
	}


	@Override
	String getWs() {
		return "ccu";
	}

}
