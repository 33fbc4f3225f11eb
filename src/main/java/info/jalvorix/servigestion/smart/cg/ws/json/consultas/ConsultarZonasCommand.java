/*
 * Lists the zones of an emisora. getParams sends service "czo", and processData turns each "zonas"
 * entry into a Zona with its taxi and reservation counts. getZonas returns the accumulated list,
 * and error code 1 maps to a zone-specific message.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Zona;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarZonasCommand extends AbstractCommand {

	private List<Zona> zonas;
	private String emisora;
	
	public ConsultarZonasCommand(String emisora) {
		super();
		zonas=new ArrayList<Zona>();
		this.emisora=emisora;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params=new JSONObject();
		
		params.put("ws", "czo");
		// A null emisora falls back to the parent's getEmisora.
		params.put("emisora", emisora!=null?emisora:getEmisora());
		
		return params;
	}

	@Override
	protected void processData(JSONObject data) throws JSONException {
	
		JSONArray array=data.getJSONArray("zonas");
		for (int i=0;i<array.length();i++){
			
			JSONObject oi=array.getJSONObject(i);
			
			Zona z=new Zona();
			z.setCodigo(oi.getString("codigo"));
			z.setDescripcion(oi.getString("descripcion"));
			// codigo, descripcion, taxis_parada and reservas_parada are required; a missing one
			// throws JSONException partway through, leaving the zones already parsed in the list.
			z.setNumeroTaxis(oi.getInt("taxis_parada"));
			if (oi.has("taxis_en_area"))
				z.setNumeroTaxisEnArea(oi.getInt("taxis_en_area"));
			z.setNumeroReservas(oi.getInt("reservas_parada"));
			
			zonas.add(z);
		
		}
		
	}

	public List<Zona> getZonas() {
		return zonas;
	}

	@Override
	public String getLastError() {
		if (getError()==1){
			return getString(R.string.error_al_consultar_zonas);
		}
		else
			return super.getLastError();
	}

	public boolean pararActualizacion() {
		return false;
	}

}
