/*
 * Shows one driver's details, parsed from a JSON string passed under "JSON" in a nested "params"
 * argument bundle and kept across recreation through the base class's
 * saveInstanceState/restoreInstanceState. onCreateView builds a Conductor from it, fills identity,
 * vehicle, state, requirements and observations, colors the state by a fixed precedence and
 * registers the fragment as click listener. onClick opens related screens, starts a call or email,
 * or runs HabilitarRegistroTask, whose result updates the shared conductor and recolors the name
 * in place.
 */
package info.jalvorix.servigestion.smart.cg.ui.consultas;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.neopixl.pixlui.components.textview.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;

import java.text.MessageFormat;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;

public class MostrarDatosConductorFragment extends AbstractFragment {

	/**
	 * Only this string is saved; conductor is rebuilt from it on every onCreateView.
	 */
	private String conductorJson;
	private Conductor conductor;
	
	public static MostrarDatosConductorFragment newInstance(Bundle parameters) {
		MostrarDatosConductorFragment fragment = new MostrarDatosConductorFragment();
		if (parameters != null)
			fragment.setArguments(parameters);
		return fragment;
	}
	
	/* Ciclo de vida del fragment */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments or a "params" bundle, conductorJson stays null; when present, it is
		// also written to the log.
		if (getArguments()!=null && getArguments().getBundle("params")!=null) {
			this.conductorJson = getArguments().getBundle("params").getString("JSON");
			if (this.conductorJson!=null) Log.i(getLogTag(), conductorJson);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved through the base class's bundle, not outState, to be read back by
		// restoreInstanceState in onCreateView.
		Bundle state = new Bundle();
		state.putString("JSON", this.conductorJson);
		saveInstanceState(state);
	}	

	
	/* Creación de la vista */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// A restored value replaces the argument value and must be read before the parse below.
		if (restoreInstanceState()!=null) {
			this.conductorJson = restoreInstanceState().getString("JSON");
		}
		
		if (v!=null) {
			
			this.conductor = new Conductor();
			// A JSONException is ignored, leaving the Conductor in whatever state set reached.
			try {
				this.conductor.set(this.conductorJson);
			} catch (JSONException e) {
			}
			
			// The first matching flag wins, in the order despachado, ocupado, en parada, fuera de
			// servicio or sancionado, then libre. A driver flagged both ocupado and libre gets the
			// ocupado color, and one with no flag set falls through to the last color.
			int estadoColor = this.conductor.isDespachado() ? Color.parseColor("#BE81F7") : // Purple: Despachado
							  this.conductor.isOcupado()    ? Color.parseColor("#FE9A2E") : // Orange: Ocupado
							  this.conductor.isEnParada()   ? Color.parseColor("#5858FA") : // Blue: En parada
							  (this.conductor.isFueraDeServicio() || this.conductor.isSancionado()) ? Color.parseColor("#DF013A") : // Red: Fuera de Servicio o Sancionado
							  this.conductor.isLibre()      ? Color.parseColor("#04B404") : // Green: Libre
							  						    	  Color.parseColor("#000000");    // Black: desconocido
							
			((TextView)v.findViewById(R.id.nombre)).setText(MessageFormat.format("{0} {1}", this.conductor.getCodigo(), this.conductor.getNombre()));
			((TextView)v.findViewById(R.id.nombre)).setTextColor(this.conductor.isActivo()?Color.BLACK:Color.RED);			
			((TextView)v.findViewById(R.id.licencia)).setText(String.valueOf(this.conductor.getLicencia()));
			((FancyButton)v.findViewById(R.id.btnTelefono)).setText(this.conductor.getTelefono());
			((FancyButton)v.findViewById(R.id.btnEmail)).setText(this.conductor.getEmail());
			((TextView)v.findViewById(R.id.vehiculo)).setText(this.conductor.getVehiculo());
			((TextView)v.findViewById(R.id.estado)).setText(this.conductor.getDescripcion());
			((TextView)v.findViewById(R.id.estado)).setTextColor(estadoColor);
			((TextView)v.findViewById(R.id.requerimientos)).setText(this.conductor.getRequerimientosText());
			((TextView)v.findViewById(R.id.observaciones)).setText(this.conductor.getObservaciones());
			
			v.findViewById(R.id.btnConsultarReservas).setOnClickListener(this);
			v.findViewById(R.id.btnConsultarServicios).setOnClickListener(this);
			v.findViewById(R.id.btnHabilitarRegistro).setOnClickListener(this);
			v.findViewById(R.id.btnConsultarLiquidacion).setOnClickListener(this);
			v.findViewById(R.id.btnPosicion).setOnClickListener(this);
			v.findViewById(R.id.btnTelefono).setOnClickListener(this);
			v.findViewById(R.id.btnEmail).setOnClickListener(this);
			// Tapping the observations text is handled in onClick as a separate email action.
			v.findViewById(R.id.observaciones).setOnClickListener(this);
		}
		
		return v;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.btnConsultarReservas:
			// Reservas, servicios and the map all receive the Conductor's own taxista bundle.
			executeAction("Consultar Reservas", ID_CONSULTAR_RESERVAS, this.conductor.getTaxistaBundle());
			break;
		case R.id.btnConsultarServicios:
			executeAction("Consultar Servicios", ID_CONSULTAR_SERVICIOS, this.conductor.getTaxistaBundle());
			break;
		case R.id.btnConsultarLiquidacion:
			// Liquidaciones instead receives a new bundle holding only the driver code under
			// CODIGO_CONDUCTOR.
			Bundle parameters = new Bundle();
			parameters.putString("CODIGO_CONDUCTOR", this.conductor.getCodigo());			
			executeAction("Consultar Liquidaciones", ID_CONSULTAR_LIQUIDACIONES, parameters);
			break;			
		case R.id.btnPosicion:
			executeAction("Mapa taxista", ID_MAPA_TAXISTA, this.conductor.getTaxistaBundle());
			break;
			
		case R.id.btnHabilitarRegistro:
			// Runs the re-enable request as a background task; its result is handled in
			// onPostExecute.
			executeTask(new HabilitarRegistroTask(), true);
			break;			

		case R.id.btnTelefono:
			if (getView()!=null) { 
				FancyButton txtTelefono = (FancyButton)getView().findViewById(R.id.btnTelefono);
				callTo(txtTelefono.getText().toString(), getString(R.string.conductor));
			}
			break;
		case R.id.btnEmail:
			if (getView()!=null) { 
				FancyButton txtEmail = (FancyButton)getView().findViewById(R.id.btnEmail);
				enviarCorreo(txtEmail.getText().toString(), null, null);
			}
			break;
		// Emails the address on the email button like btnEmail does, but passes a fixed "Datos
		// registro" label and the observations text where btnEmail passes nulls.
		case R.id.observaciones: /* En formato DATOS REGISTRO */
			if (getView()!=null) { 
				FancyButton txtEmail = (FancyButton)getView().findViewById(R.id.btnEmail);
				enviarCorreo(txtEmail.getText().toString(), "Datos registro", this.conductor.getObservaciones());
			}
			break;
		default:
			super.onClick(v);
		}
		
	}	
	
	/* Tareas asincronas */
	
	class HabilitarRegistroTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			// Runs off the main thread and sends the taxi code, not the driver code, to the
			// broker.
			return getBusinessBroker().habilitarRegistro(conductor.getCodigoTaxista());
		}

		@Override
		protected void onPostExecute(Boolean activado) {
			// On success, the shared conductor is marked active and the name is recolored only if
			// the view still exists; the toast and hideDialog run for both outcomes.
			if (activado) {
				if (getView()!=null) {
					conductor.setActivo(true);
					((TextView)getView().findViewById(R.id.nombre)).setTextColor(conductor.isActivo()?Color.BLACK:Color.RED);
				}
			}
			toast(getString(activado?R.string.habilitado_registro:R.string.error_al_habilitar_registro));
			hideDialog();
		}		
		
	}
	
	/* Propiedades */	
	
	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_datos_conductor;
	}
	
	@Override
	public int getFragmentId() {
		return ID_DATOS_CONDUCTOR;
	}	

	@Override
	public int getLayoutId() {
		return R.layout.fragment_mostrar_datos_conductor;
	}

	@Override
	public boolean isRootFragment() {
		return false;
	}

}
