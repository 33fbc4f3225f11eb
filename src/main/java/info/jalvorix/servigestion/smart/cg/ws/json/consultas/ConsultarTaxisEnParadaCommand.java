/*
 * Queries the taxis queued at one stop. getParams sends service "ctp" with the stop code and the
 * emisora. processData turns each "taxis" entry into a Taxi and adds it to the list getTaxis
 * returns. Error code 1 gets a dedicated message.
 */
package info.jalvorix.servigestion.smart.cg.ws.json.consultas;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Taxi;
import info.jalvorix.servigestion.smart.cg.ws.json.AbstractCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultarTaxisEnParadaCommand extends AbstractCommand {

	/**
	 * Created in the constructor, so it is never null; processData appends to it and does not
	 * clear it first.
	 */
	private List<Taxi> taxis;
	private String codigo;
	private String emisora;
	
	public ConsultarTaxisEnParadaCommand(String emisora,String codigo) {
		super();
		taxis=new ArrayList<Taxi>();
		this.codigo=codigo;
		this.emisora=emisora;
	}

	@Override
	protected JSONObject getParams() throws JSONException {
		JSONObject params=new JSONObject();
		
		params.put("ws", "ctp");
		params.put("codigo", codigo);
		// A null emisora falls back to the parent's getEmisora.
		params.put("emisora", emisora!=null?emisora:getEmisora());
		
		return params;
	}

	@Override
	protected void processData(JSONObject data) throws JSONException {
	
		JSONArray array=data.getJSONArray("taxis");
		for (int i=0;i<array.length();i++){
			
			JSONObject oi=array.getJSONObject(i);
			
			Taxi t=new Taxi();
			// taxista and an integer licencia are required; fecha, parada and estado are set only
			// when present, so otherwise the Taxi keeps its own defaults.
			t.setTaxista(oi.getString("taxista"));
			t.setLicencia(oi.getInt("licencia"));
			if (oi.has("fecha"))
				t.setFecha(oi.getString("fecha"));
			if (oi.has("parada"))
				t.setParada(oi.getString("parada"));
			if (oi.has("estado"))
				t.setEstado(oi.getInt("estado"));
			
			taxis.add(t);
		
		}
		
	}

	public List<Taxi> getTaxis() {
		return taxis;
	}

	@Override
	public String getLastError() {
		if (getError()==1){
			return getString(R.string.error_al_solicitar_los_taxis_en_parada);
		}
		else
			return super.getLastError();
	}

	public boolean pararActualizacion() {
		return false;
	}

}
