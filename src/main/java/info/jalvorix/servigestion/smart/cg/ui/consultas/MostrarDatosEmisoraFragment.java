/*
 * Shows the dispatch station's own details, read straight from the business broker each time the
 * view is created, so the fragment keeps no state and needs no saving. The name combines the
 * application's station code with the station name, and the contact buttons show its phone and
 * email. onClick opens reservations and settlements without parameters, opens services for a
 * station key, or starts a call or email from the button text.
 */
package info.jalvorix.servigestion.smart.cg.ui.consultas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.neopixl.pixlui.components.textview.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;

import java.text.MessageFormat;

import mehdi.sakout.fancybuttons.FancyButton;

public class MostrarDatosEmisoraFragment extends AbstractFragment {

	public static MostrarDatosEmisoraFragment newInstance(Bundle parameters) {
		MostrarDatosEmisoraFragment fragment = new MostrarDatosEmisoraFragment();
		if (parameters != null)
			fragment.setArguments(parameters);
		return fragment;
	}
	
	/* Creación de la vista */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// With no view from the base class, nothing is filled and null is returned.
		if (v!=null) {
			((TextView)v.findViewById(R.id.nombre)).setText(MessageFormat.format("{0} {1}", getBusinessBroker().getAplicacion().getEmisora(), getBusinessBroker().getNombreEmisora()));			
			((FancyButton)v.findViewById(R.id.btnTelefono)).setText(getBusinessBroker().getTelefonoEmisora());
			((FancyButton)v.findViewById(R.id.btnEmail)).setText(getBusinessBroker().getEmailEmisora());	
			v.findViewById(R.id.btnConsultarReservas).setOnClickListener(this);
			v.findViewById(R.id.btnConsultarServicios).setOnClickListener(this);
			v.findViewById(R.id.btnConsultarLiquidacion).setOnClickListener(this);
			v.findViewById(R.id.btnTelefono).setOnClickListener(this);
			v.findViewById(R.id.btnEmail).setOnClickListener(this);
		}
		
		return v;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.btnConsultarReservas:
			// Reservas and liquidaciones use the executeAction overload without a parameter
			// bundle.
			executeAction("Consultar Reservas", ID_CONSULTAR_RESERVAS);
			break;
		case R.id.btnConsultarServicios:
			Bundle parameters = new Bundle();
			// The station name is used as CODIGO_EMISORA when it is non-null and non-empty;
			// otherwise the application's station code is used. For example, an empty name falls
			// back to getAplicacion().getEmisora().
			parameters.putString("CODIGO_EMISORA", getBusinessBroker().getNombreEmisora()!=null&&!getBusinessBroker().getNombreEmisora().isEmpty()?getBusinessBroker().getNombreEmisora():getBusinessBroker().getAplicacion().getEmisora());
			executeAction("Consultar Servicios", ID_CONSULTAR_SERVICIOS, parameters);
			break;
		case R.id.btnConsultarLiquidacion:
			executeAction("Consultar Liquidaciones", ID_CONSULTAR_LIQUIDACIONES);
			break;			
			
		case R.id.btnTelefono:
			if (getView()!=null) { 
				FancyButton txtTelefono = (FancyButton)getView().findViewById(R.id.btnTelefono);
				// The number comes from the button text, which onCreateView set from the broker's
				// station phone.
				callTo(txtTelefono.getText().toString(), getString(R.string.emisora));
			}
			break;
			
		case R.id.btnEmail:
			if (getView()!=null) { 
				FancyButton txtEmail = (FancyButton)getView().findViewById(R.id.btnEmail);
				enviarCorreo(txtEmail.getText().toString(), null, null);
			}
			break;
		// Ids not listed here are passed on to the base class.
		default:
			super.onClick(v);
		}
		
	}	
	
	/* Propiedades */	
	
	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_datos_emisora;
	}

	@Override
	public int getFragmentId() {
		// ID_DATOS_EMISORA is one of the ID_ constants, the same family that onClick passes to
		// executeAction.
		return ID_DATOS_EMISORA;
	}	

	@Override
	public int getLayoutId() {
		return R.layout.fragment_mostrar_datos_emisora;
	}

	@Override
	public boolean isRootFragment() {
		return false;
	}

}
