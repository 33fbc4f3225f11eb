/*
 * Lists the zones returned by the business broker, showing for each its description, number of
 * taxis, taxis in the area and reservations, with terminal zones highlighted in red. The list is
 * loaded once, when the activity is created: cargarZonas starts ConsultarZonasTask through
 * executeTask with a progress indicator, and its onPostExecute decides whether the new list
 * replaces the stored one, updates or creates the adapter, binds it and closes the dialog. Tapping
 * a zone opens the stops screen for it, passing its code and description.
 */
package info.jalvorix.servigestion.smart.cg.ui.consultas;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Zona;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.List;

public class ConsultarZonasFragment extends AbstractFragment
	implements AdapterView.OnItemClickListener {

	/**
	 * Replaced only when nothing was stored yet or the new list is not empty; row taps index into
	 * it.
	 */
	private List<Zona> 							zonas;
	private ConsultarZonasAdapter 				adapter;
	private ListView 							lstZonas;
	
	/**
	 * Factory method para construir el fragmento pasandole los parametros
	 * @param params Los argumentos en un bundle
	 * @return El nuevo fragmento con los parametros establecidos
	 */
	public static ConsultarZonasFragment newInstance(Bundle params) {
		ConsultarZonasFragment fragment = new ConsultarZonasFragment();
		
		if (params != null)
			fragment.setArguments(params);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
	        
        if (view != null) {
    		lstZonas = (ListView) view.findViewById(R.id.lstZonas);
       }
        return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This is the only load; there is no timer or refresh button on this screen.
		cargarZonas(true);
	}

	@Override
	public void onClick(View view) {
	}
	
	protected boolean isUpdateFragment() {
		return false;
	}
	
	/**
	 * Consulta las zonas y muestra la lista con los datos
	 */
	private void cargarZonas(boolean showProgress) {
		executeTask(new ConsultarZonasTask(), showProgress);
	}
	
	private class ConsultarZonasTask extends AsyncTask<Object, Object, List<Zona>> {

		@Override
		protected List<Zona> doInBackground(Object... params) {
			// Solicitar informacion al servidor
			return getBusinessBroker().consultarZonas(null);
		}
		
		@Override
        protected void onPostExecute(List<Zona> zonas) {
			// Se actualiza si no habia datos o si la nueva lista no esta vacia
			boolean actualizar = ConsultarZonasFragment.this.zonas == null || !zonas.isEmpty();

			if (actualizar)
				ConsultarZonasFragment.this.zonas = zonas;
			
			// El adaptador es nuevo o se actualizan los datos
			if (adapter != null) {
				if (actualizar) {
					adapter.setZonas(zonas);
					
					lstZonas.invalidate();
				}
			} else
				adapter = new ConsultarZonasAdapter(zonas);
			
			// Ahora se establece el adaptador con los datos
			lstZonas.setAdapter(adapter);
			// Taps use the fragment's zonas, which stays aligned with the adapter because both are
			// updated under the same condition.
			lstZonas.setOnItemClickListener(ConsultarZonasFragment.this);
			
			hideDialog();
		}
	}
	
	/**
	 * Keeps the reference it is given instead of copying it.
	 */
	public class ConsultarZonasAdapter extends BaseAdapter {
		
		private List<Zona> 	zonas;
		
		public ConsultarZonasAdapter(List<Zona> zonas) {
			this.setZonas(zonas);
		}
		
		public void setZonas(List<Zona> zonas) {
			this.zonas = zonas;
		}
		
		public int getCount() {
			return this.zonas.size();
		}

		public Object getItem(int position) {
			return this.zonas.get(position);
		}

		

		public long getItemId(int position) {
			// The row id is the position.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			
			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			
			if (convertView == null) {
				// Rows are inflated once and then reused through convertView, with the ViewHolder
				// in the tag holding the four text views.
				convertView = layoutInflater.inflate(R.layout.list_item_zona, null);
				
				viewHolder = new ViewHolder();
				viewHolder.descripcion = (TextView) convertView.findViewById(R.id.descripcion);
				viewHolder.numeroTaxis = (TextView) convertView.findViewById(R.id.numeroTaxis);
				viewHolder.numeroTaxisEnArea = (TextView) convertView.findViewById(R.id.numeroTaxisEnArea);
				viewHolder.numeroReservas = (TextView) convertView.findViewById(R.id.numeroReservas);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Zona zona = zonas.get(position);
			
			
			// Alternating row backgrounds by position parity: even rows white, odd light grey.
			convertView.setBackgroundColor(position % 2 == 0? Color.WHITE : Color.LTGRAY);
			
			viewHolder.descripcion.setText(zona.getDescripcion());
			// The counts are turned into text with StringFormater using these patterns;
			// reservations use a different pattern from the two taxi counts.
			viewHolder.numeroTaxis.setText(StringFormater.format(zona.getNumeroTaxis(), "####"));
			viewHolder.numeroTaxisEnArea.setText(StringFormater.format(zona.getNumeroTaxisEnArea(), "####"));
			viewHolder.numeroReservas.setText(StringFormater.format(zona.getNumeroReservas(), "##,###"));

			// The colour is set in both branches because reused rows would otherwise keep the red
			// of an earlier terminal zone.
			if(zona.isTaxiTerminal()) {
				viewHolder.descripcion.setTextColor(Color.RED);
			} else {
				viewHolder.descripcion.setTextColor(Color.BLACK);
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView descripcion;
			TextView numeroTaxis;
			TextView numeroTaxisEnArea;
			TextView numeroReservas;
		}
	}

	@Override
    public void onItemClick(AdapterView<?> adapter, View item, int position, long id) {
		// Abrir los datos de la zona seleccionada
		Zona zona = zonas.get(position);
		
		// Se pasa un bundle de datos con el codigo y la descripcion de la zona
		Bundle args = new Bundle();
		// The stops action receives the zone code and description under these keys, and the action
		// title includes the description.
		args.putString("codigoZona", zona.getCodigo());
		args.putString("descripcionZona", zona.getDescripcion());
		executeAction("Zona " + zona.getDescripcion(), ID_CONSULTAR_PARADAS, args);
	}

	public int getFragmentId() {
		 return ID_CONSULTAR_ZONAS;
	}
	
	public int getLayoutId() {
		return R.layout.fragment_consultar_zonas;
	}

	public int getTitleId() {
		return R.string.titulo_fragment_consultar_zonas;
	}

	public boolean isRootFragment() {
		return false;
	}

}
