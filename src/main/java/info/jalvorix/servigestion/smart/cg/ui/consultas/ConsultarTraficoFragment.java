/*
 * Shows the live state of the fleet: a list of taxis fetched from the business broker, each row
 * coloured by state, plus a count per state and a total. onResume runs a query with a progress
 * indicator, then starts a Timer that hops to the UI thread and queries again without progress,
 * but only once more than TIEMPO_REFRESCO has passed since ultimaActualizacion; onPause cancels
 * that timer. consultarTrafico stamps ultimaActualizacion and hands ConsultarTraficoTask to
 * executeTask, whose onPostExecute stores the list in conductores, feeds the shared adapter, fills
 * the counters and closes the dialog. A tap opens the driver's map, and a long press (registered
 * only when the broker is not delegado) looks up the driver and opens their data.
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
import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.entity.Taxi;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ConsultarTraficoFragment extends AbstractFragment
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	/**
	 * 60,000 ms; it serves both as the timer period and as the minimum age in refrescar before an
	 * automatic query.
	 */
	private static final long 						TIEMPO_REFRESCO = 60 * 1000;
	/**
	 * Stays null until the first query completes; row clicks index into it by position.
	 */
	private List<Taxi> 								conductores = null;
	private ConsultarTaxisAdapter 					adapter;
	private ListView 								lstConductores;
	private TextView 								txtConectados;
	private TextView 								txtLibres;
	private TextView 								txtEnParada;
	private TextView 								txtDespachados;
	private TextView 								txtOcupados;
	private TextView 								txtFueraDeServicio;
	/**
	 * Time in ms when the last query was started, not when its result arrived.
	 */
	private long 									ultimaActualizacion;
	
	/**
	 * Created in every onResume and cancelled in onPause, so onPause relies on onResume having
	 * run.
	 */
	private Timer									timer;
	
	/**
	 * Factory method para construir el fragmento pasandole los parametros
	 * @param params Los argumentos en un bundle
	 * @return El nuevo fragmento con los parametros establecidos
	 */
	public static ConsultarTraficoFragment newInstance(Bundle params) {
		ConsultarTraficoFragment fragment = new ConsultarTraficoFragment();
		
		if (params != null)
			fragment.setArguments(params);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
	        
        if (view != null) {
    		lstConductores = (ListView) view.findViewById(R.id.lstConductores);
    		txtConectados = (TextView) view.findViewById(R.id.conectados);
    		txtLibres = (TextView) view.findViewById(R.id.txtLibres);
    		txtEnParada = (TextView) view.findViewById(R.id.txtEnParada);
    		txtDespachados = (TextView) view.findViewById(R.id.txtDespachados);
    		txtOcupados = (TextView) view.findViewById(R.id.txtOcupados);
    		txtFueraDeServicio = (TextView) view.findViewById(R.id.txtFueraDeServicio);
    		
    		// The refresh button is handled by this fragment's onClick.
    		view.findViewById(R.id.btnRefrescar).setOnClickListener(this);
        }
        return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume queries at once with progress, which also resets the refresh stamp.
		consultarTrafico(true);
		
		timer = new Timer();
		// With delay 0 the first tick fires immediately, but refrescar is false then because
		// consultarTrafico has just reset ultimaActualizacion, so that tick does nothing.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread; the check and the task start are moved
				// to the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (refrescar())
							consultarTrafico(false);
					}
				});

			}
		}, 0, TIEMPO_REFRESCO);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// A cancelled java.util.Timer cannot be scheduled again, which is why onResume always
		// builds a new one.
		timer.cancel();
		timer = null;
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.btnRefrescar:
			// A manual refresh skips the elapsed-time check and restarts the refresh period.
			consultarTrafico(true);
			break;

		default:
			super.onClick(view);
			break;
		}
	}

	/**
	 * Actualiza la localizacion. Vuelve a consultar el trafico si ha pasado el tiempo de refresco
	 */
	protected void actualizarLocalizacion() {
		// Uses the same gate as the timer, so location updates never trigger more than one
		// automatic query per period.
		if (refrescar())
			consultarTrafico(false);
	}
	
	/**
	 * The comparison is strict: with the last query at 1,000,000 ms, a check at 1,060,000 gives
	 * 60,000, not greater, so false; at 1,060,001 it is true.
	 */
	private boolean refrescar() {
		// Comprobar si ha pasado el tiempo de refresco desde ultimaActualizacion
		return (System.currentTimeMillis() - this.ultimaActualizacion) > TIEMPO_REFRESCO;
	}
	
	/**
	 * Consulta el trafico y muestra la lista con los datos, con o sin indicador de progreso
	 */
	private void consultarTrafico(boolean showProgress) {
		// Stamping before the task starts keeps timer ticks or location updates from launching a
		// second query while a slow one is still running.
		this.ultimaActualizacion = System.currentTimeMillis();
		executeTask(new ConsultarTraficoTask(), showProgress);
	}
	
	/**
	 * The broker returns a map whose "taxis" entry holds the List<Taxi> shown in the list.
	 */
	class ConsultarTraficoTask extends AsyncTask<Object, Object, Map<String, Object>>{

		@Override
		protected Map<String, Object> doInBackground(Object... params) {
			// Solicitar informacion al servidor
			return getBusinessBroker().consultarMapaEmisora(null);
		}
		
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// Obtenemos los conductores
			conductores = (List<Taxi>) result.get("taxis");
	
			// The adapter always takes the latest list, an empty one too, so the rows shown are the
			// ones the click handlers index.
			boolean actualizar = true;
			
			// El adaptador es nuevo o se actualizan los datos
			if (adapter != null) {
				if (actualizar) {
					adapter.setTaxis(conductores);
					
					lstConductores.invalidate();
				}
			} else
				adapter = new ConsultarTaxisAdapter(conductores);
			
			int libres = 0;
			int despachados = 0;
			int ocupados = 0;
			int enParada = 0;
			int fueraDeServicio = 0;
			
			// Each taxi counts only under the first state that matches, in the same order as the
			// row colours; a taxi that is both despachado and ocupado counts as despachado, and
			// one matching no state is not counted, so the five counters can sum to less than the
			// list size.
			for (Taxi taxi : conductores) {
				if (taxi.isDespachado())
					despachados++;
				else if (taxi.isOcupado())
					ocupados++;
				else if (taxi.isEnParada())
					enParada++;
				else if (taxi.isFueraDeServicio() || taxi.isSancionado())
					fueraDeServicio++;
				else if(taxi.isLibre())
					libres++;
			}
			// Ahora se establece el adaptador con los datos
			lstConductores.setAdapter(adapter);
			// Listeners are set again on each result; setting the same listener again has no
			// further effect.
			lstConductores.setOnItemClickListener(ConsultarTraficoFragment.this);
			
			// Once set, the long-click listener is never removed here.
			if (!getBusinessBroker().isDelegado())
				lstConductores.setOnItemLongClickListener(ConsultarTraficoFragment.this);
			
			// The total is the full list size, including taxis that fall under no counter.
			txtConectados.setText(getString(R.string.leyenda_trafico, String.valueOf(conductores.size())));
			
			txtLibres.setText(String.valueOf(libres));
			// A state with zero taxis hides its counter instead of showing 0.
			txtLibres.setVisibility(libres == 0 ? View.GONE : View .VISIBLE);
			
			txtEnParada.setText(String.valueOf(enParada));
			txtEnParada.setVisibility(enParada == 0 ? View.GONE : View .VISIBLE);
			
			txtDespachados.setText(String.valueOf(despachados));
			txtDespachados.setVisibility(despachados == 0 ? View.GONE : View .VISIBLE);
			
			txtOcupados.setText(String.valueOf(ocupados));
			txtOcupados.setVisibility(ocupados == 0 ? View.GONE : View .VISIBLE);
			
			txtFueraDeServicio.setText(String.valueOf(fueraDeServicio));
			txtFueraDeServicio.setVisibility(fueraDeServicio == 0 ? View.GONE : View .VISIBLE);

			// Closes the progress dialog that executeTask shows when showProgress is true.
			hideDialog();

		}
	}
	
	/**
	 * Keeps the reference it is given, so it shows the same list object as the fragment's
	 * conductores.
	 */
	public class ConsultarTaxisAdapter extends BaseAdapter {
		
		private List<Taxi> 	conductores;
		
		public ConsultarTaxisAdapter(List<Taxi> conductores) {
			this.setTaxis(conductores);
		}
		
		public void setTaxis(List<Taxi> conductores) {
			this.conductores = conductores;
		}
		
		@Override
		public int getCount() {
			return this.conductores.size();
		}

		@Override
		public Object getItem(int position) {
			return this.conductores.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, so listeners receive id equal to position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			
			// Rows are inflated once and reused through convertView; the ViewHolder in the tag
			// avoids looking up the views again.
			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_item_conductor, null);
				
				viewHolder = new ViewHolder();
				viewHolder.nombre = (TextView) convertView.findViewById(R.id.nombre);
				viewHolder.estado = (TextView) convertView.findViewById(R.id.estado);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Taxi taxi = conductores.get(position);
			
			
			// Rows alternate background by position parity: even rows white, odd light grey.
			convertView.setBackgroundColor(position % 2 == 0? Color.WHITE : Color.LTGRAY);

			viewHolder.nombre.setText(taxi.getTaxista());

			// Name colour follows the same precedence as the counters; black only when no state
			// matches.
			if(taxi.isDespachado())
				viewHolder.nombre.setTextColor(Color.parseColor("#BE81F7"));
			else if(taxi.isOcupado())
				viewHolder.nombre.setTextColor(Color.parseColor("#FE9A2E"));
			else if(taxi.isEnParada())
				viewHolder.nombre.setTextColor(Color.parseColor("#5858FA"));
			else if(taxi.isFueraDeServicio() || taxi.isSancionado())
				viewHolder.nombre.setTextColor(Color.parseColor("#DF013A"));
			else if(taxi.isLibre())
				viewHolder.nombre.setTextColor(Color.parseColor("#04B404"));
			else
				viewHolder.nombre.setTextColor(Color.BLACK);
			
			viewHolder.estado.setText(taxi.getDescripcion());
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView nombre;
			TextView estado;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View item, int position, long id) {
		// Uses the fragment's latest list, the one the adapter shows.
		Taxi taxi = conductores.get(position);
		
		// Opens the map action with the bundle built from the tapped taxi.
		executeAction("Mapa taxista", ID_MAPA_TAXISTA, taxi.getConductorBundle());
	}
	 
	@Override
	public int getFragmentId() {
		 return ID_CONSULTAR_TRAFICO;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_consultar_trafico;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_consultar_trafico;
	}

	@Override
	public boolean isRootFragment() {
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View item, int position, long id) {
		// Fetches the driver by code in the background without progress; returning true consumes
		// the press so no tap is also delivered.
		executeTask(new ComprobarConductorTask(conductores.get(position).getCodigo()), false);
		
		return true;
	}
	
	private class ComprobarConductorTask extends AsyncTask<Object, Object, Conductor> {

		private String codigo;
		
		ComprobarConductorTask(String codigo) {
			this.codigo = codigo;
		}

		@Override
		protected Conductor doInBackground(Object... params) {
			return getBusinessBroker().comprobarConductor(codigo, true);
		}
		
		@Override
		protected void onPostExecute(Conductor conductor) {
			// The dialog is closed before navigating to the driver data screen.
			hideDialog();
			
			executeAction("Datos conductor", ID_DATOS_CONDUCTOR, conductor.getConductorBundle());
		}
		
	}
}
