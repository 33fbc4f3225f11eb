/*
 * Shows one subscriber's details, rebuilt from a JSON string that arrives under "JSON" in a nested
 * "params" bundle of the fragment arguments and is carried across recreation by the base class's
 * saveInstanceState/restoreInstanceState pair. onCreateView parses that string into an Abonado and
 * fills the name, contact buttons, service type, credit indicator and rate list, registering the
 * fragment as click listener. onClick turns taps into navigation actions that carry the subscriber
 * code, or into a call or email built from the text on the contact buttons. The inner adapter
 * reads the same Abonado's tarifas, so the entity must be parsed before the list is bound.
 */
package info.jalvorix.servigestion.smart.cg.ui.consultas;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.neopixl.pixlui.components.textview.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Abonado;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.text.MessageFormat;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;

public class MostrarDatosAbonadoFragment extends AbstractFragment {

	/**
	 * Raw JSON that the screen is built from; abonado is re-parsed from it on every onCreateView,
	 * so this string is the only state that needs saving.
	 */
	private String abonadoJson;
	/**
	 * Parsed entity, null until onCreateView runs; onClick and the adapter dereference it and rely
	 * on that order.
	 */
	private Abonado abonado;


	/**
	 * Arguments are attached only when non-null; onCreate then looks for the JSON inside a nested
	 * "params" bundle, not at the top level of the arguments.
	 */
	public static MostrarDatosAbonadoFragment newInstance(Bundle parameters) {
		MostrarDatosAbonadoFragment fragment = new MostrarDatosAbonadoFragment();
		if (parameters != null)
			fragment.setArguments(parameters);
		return fragment;
	}
	
	/* Ciclo de vida del fragment */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both null checks let the fragment be created without arguments or without "params",
		// leaving abonadoJson null.
		if (getArguments()!=null && getArguments().getBundle("params")!=null) {
			this.abonadoJson = getArguments().getBundle("params").getString("JSON");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The JSON goes into a separate bundle handed to the base class rather than into outState,
		// and onCreateView reads it back through restoreInstanceState.
		Bundle state = new Bundle();
		state.putString("JSON", this.abonadoJson);
		saveInstanceState(state);
	}	

	
	/* Creación de la vista */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// A restored value overrides the one from the arguments, and it must be read before the
		// parse below so that a recreated view shows the saved subscriber.
		if (restoreInstanceState()!=null) {
			this.abonadoJson = restoreInstanceState().getString("JSON");
		}
		
		// When the base class returns no view, nothing is filled and null is returned.
		if (v!=null) {
			
			this.abonado = new Abonado();
			// A JSONException is ignored, so the view is still filled from whatever state the
			// Abonado holds after the failed set.
			try {
				this.abonado.set(this.abonadoJson);
			} catch (JSONException e) {
			}
			
			((TextView)v.findViewById(R.id.nombre)).setText(MessageFormat.format("{0} {1}", this.abonado.getCodigo(), this.abonado.getNombre()));	
			((TextView)v.findViewById(R.id.nombre)).setTextColor(this.abonado.isActivo()?Color.BLACK:Color.RED);
			
			((FancyButton)v.findViewById(R.id.btnTelefono)).setText(this.abonado.getTelefono());
			((FancyButton)v.findViewById(R.id.btnEmail)).setText(this.abonado.getEmail());
			
			// In lite mode the service-type text is hidden instead of filled.
			if (!getBusinessBroker().isAbonadoLite()) {
				((TextView)v.findViewById(R.id.tipo_abonado)).setText(this.abonado.getInformacion());
			} else {
				v.findViewById(R.id.tipo_abonado).setVisibility(View.GONE);
			}
			
			// Only the three known color codes recolor the service-type text; any other value
			// keeps the layout's own color.
			if (this.abonado.getColorTipoServicio() == Abonado.COLOR_RED) 
				((TextView)v.findViewById(R.id.tipo_abonado)).setTextColor(Color.RED);
			else if (this.abonado.getColorTipoServicio() == Abonado.COLOR_GREEN) 
				((TextView)v.findViewById(R.id.tipo_abonado)).setTextColor(Color.GREEN);
			else if (this.abonado.getColorTipoServicio() == Abonado.COLOR_BLUE) 
				((TextView)v.findViewById(R.id.tipo_abonado)).setTextColor(Color.BLUE);
			
			v.findViewById(R.id.credito).setVisibility(this.abonado.isCredito()?View.VISIBLE:View.GONE);
	
			v.findViewById(R.id.btnConsultarReservas).setOnClickListener(this);
			v.findViewById(R.id.btnConsultarServicios).setOnClickListener(this);
			v.findViewById(R.id.btnConsultarLiquidacion).setOnClickListener(this);
			v.findViewById(R.id.btnTelefono).setOnClickListener(this);
			v.findViewById(R.id.btnEmail).setOnClickListener(this);
			
			// The adapter is attached only when there is at least one rate; with a null or empty
			// list the ListView keeps no adapter.
			if (this.abonado.getTarifas()!=null && !this.abonado.getTarifas().isEmpty()) {
				ListView lstTarifas = (ListView)v.findViewById(R.id.lstTarifas);
			    lstTarifas.setAdapter(new ConsultarTarifasAdapter());
			}
		}
		
		return v;
	}

	@Override
	public void onClick(View v) {
		
		// The bundle is built for every tap but only the three navigation actions use it, each
		// receiving the subscriber code under CODIGO_ABONADO.
		Bundle parameters = new Bundle();
		parameters.putString("CODIGO_ABONADO", this.abonado.getCodigo());
		
		switch (v.getId()) {
		
		case R.id.btnConsultarReservas:
			executeAction("Consultar Reservas", ID_CONSULTAR_RESERVAS, parameters);
			break;
		case R.id.btnConsultarServicios:
			executeAction("Consultar Servicios", ID_CONSULTAR_SERVICIOS, parameters);
			break;
		case R.id.btnConsultarLiquidacion:
			executeAction("Consultar Liquidaciones", ID_CONSULTAR_LIQUIDACIONES, parameters);
			break;			
			
		// The number dialled is read back from the button text, which onCreateView set from the
		// subscriber's phone.
		case R.id.btnTelefono:
			if (getView()!=null) { 
				FancyButton txtTelefono = (FancyButton)getView().findViewById(R.id.btnTelefono);
				callTo(txtTelefono.getText().toString(), getString(R.string.abonado));
			}
			break;
			
		case R.id.btnEmail:
			if (getView()!=null) { 
				FancyButton txtEmail = (FancyButton)getView().findViewById(R.id.btnEmail);
				enviarCorreo(txtEmail.getText().toString(), null, null);
			}
			break;
		// Any other id is left to the base class.
		default:
			super.onClick(v);
		}
		
	}	
	
	/* ConsultarTarifas */
	
	public class ConsultarTarifasAdapter extends BaseAdapter {

		
		/**
		 * As an inner class the adapter reads the outer fragment's abonado on every call, so its
		 * count and rows follow the current rate list.
		 */
		ConsultarTarifasAdapter() {
		    super();
		}

		@Override
		public int getCount() {
			return abonado.getTarifas().size();
		}

		@Override
		public Object getItem(int position) {
			return abonado.getTarifas().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions; the rates carry no id of their own here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflamos el layout para obtener la vista
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ViewHolder viewHolder;
			
			// A new row caches its five text views in a ViewHolder tag, and a recycled row reuses
			// them instead of looking them up again.
			if(convertView == null) {
					
				convertView = inflater.inflate(R.layout.list_item_tarifa, null);
				
				viewHolder = new ViewHolder();
				viewHolder.descripcion = (android.widget.TextView) convertView.findViewById(R.id.txtRuta);
				viewHolder.requerimiento = (android.widget.TextView) convertView.findViewById(R.id.txtRequerimiento);
				viewHolder.venta = (android.widget.TextView) convertView.findViewById(R.id.txtVenta);
				viewHolder.coste = (android.widget.TextView) convertView.findViewById(R.id.txtCoste);
				viewHolder.comision = (android.widget.TextView) convertView.findViewById(R.id.txtComision);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			// In lite mode the cost column is hidden on each row as it is bound.
			if (getBusinessBroker().isAbonadoLite()){
				viewHolder.coste.setVisibility(View.GONE);
			}

			// Since getCount returns the list size, this branch covers every position in range;
			// the else branch blanks all five fields.
			if (position < abonado.getTarifas().size()) {
				
				// Example: with descripcion values "A", "A", "B" at positions 0 to 2, row 0 shows
				// A, row 1 hides it and row 2 shows B. The VISIBLE branch is needed because a
				// recycled row may have been hidden. Each rate needs a non-null "descripcion" and
				// "requerimiento", since equals and toString are called on them.
				Map<String, Object> tarifa = abonado.getTarifas().get(position);
				
				// Las tarifas consecutivas de la misma ruta solo muestran la descripción una vez
				if (position != 0 && tarifa.get("descripcion").equals(((Map<?, ?>) abonado.getTarifas().get(position-1)).get("descripcion"))) {
					viewHolder.descripcion.setVisibility(View.GONE);					
				} else {
					viewHolder.descripcion.setVisibility(View.VISIBLE);
					viewHolder.descripcion.setText(tarifa.get("descripcion").toString());
				}
				
				viewHolder.requerimiento.setText(tarifa.get("requerimiento").toString());
				// The "venta", "coste" and "comision" entries are cast to Double before
				// formatting, so each rate map must hold Double values under those keys.
				viewHolder.venta.setText(StringFormater.format((Double) tarifa.get("venta"), "##,###.##"));
				viewHolder.coste.setText(StringFormater.format((Double) tarifa.get("coste"), "##,###.##"));
				viewHolder.comision.setText(StringFormater.format((Double) tarifa.get("comision"), "##,###.##"));
				
			} else {
				
				viewHolder.descripcion.setText("");
				viewHolder.requerimiento.setText("");
				viewHolder.venta.setText("");
				viewHolder.coste.setText("");
				viewHolder.comision.setText("");
				
			}

			return convertView;
		}
		
		private class ViewHolder {
			android.widget.TextView descripcion;
			android.widget.TextView requerimiento;
			android.widget.TextView venta;
			android.widget.TextView coste;
			android.widget.TextView comision;
		}
		
	}

	/* Propiedades */
	
	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_datos_abonado;
	}

	@Override
	public int getFragmentId() {
		// ID_DATOS_ABONADO is one of the ID_ constants, the same family that onClick passes to
		// executeAction.
		return ID_DATOS_ABONADO;
	}	
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_mostrar_datos_abonado;
	}

	@Override
	public boolean isRootFragment() {
		return false;
	}

}
