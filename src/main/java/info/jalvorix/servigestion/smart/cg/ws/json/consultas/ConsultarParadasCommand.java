/*
 * Queries taxi stops, either for one zone or for the whole station, and parses the reply into
 * Parada objects. getParams picks the service code based on whether a zone code was given.
 * processData appends one Parada per array entry, and getParadas returns that list.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Parada;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarParadasCommand extends AbstractCommand {
	
	private List<Parada> paradas = new ArrayList<Parada>();
	private String codigoZona;
	private String emisora;
	
	public ConsultarParadasCommand(String emisora, String codigoZona){
		this.codigoZona = codigoZona;
		this.emisora = emisora;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// A non-null zone selects "cpz" and sends its code; null selects "cpa", which sends no
		// code.
		if(codigoZona != null){
			jsonObject.put("ws","cpz");
			jsonObject.put("codigo", codigoZona);
		} else {
			jsonObject.put("ws","cpa");
		}
		jsonObject.put("emisora", emisora==null ? getEmisora() : emisora);
		return jsonObject;
	}

	@Override
	protected void processData(JSONObject json) throws JSONException {
		// "paradas" is required, as are each entry's codigo, descripcion, taxis_parada and
		// reservas_parada.
		JSONArray jsonParadas = json.getJSONArray("paradas");
		for (int i=0; i<jsonParadas.length(); i++) {
			JSONObject paradaJson = jsonParadas.getJSONObject(i);
			Parada parada = new Parada();
			parada.setCodigo(paradaJson.getString("codigo"));
			parada.setDescripcion(paradaJson.getString("descripcion"));
			parada.setNumeroTaxis(paradaJson.getInt("taxis_parada"));
			// "taxis_en_area" is the only optional count; when it is absent, its setter is not
			// called.
			if(paradaJson.has("taxis_en_area"))
				parada.setNumeroTaxisArea(paradaJson.getInt("taxis_en_area"));
			parada.setNumeroReservas(paradaJson.getInt("reservas_parada"));
			paradas.add(parada);
		}
	}
	
	public List<Parada> getParadas() {
		return paradas;
	}

	@Override
	public String getLastError() {
		switch (getError()) {
			case 1:
				return getString(R.string.error_al_solicitar_las_paradas);
		}
		return super.getLastError();
	}
	
	public boolean pararActualizacion() {
		return false;
	}

}
