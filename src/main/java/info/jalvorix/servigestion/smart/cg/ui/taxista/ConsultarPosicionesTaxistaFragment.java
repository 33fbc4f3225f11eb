/*
 * Shows a paged list of one driver's recorded positions from a chosen start day, and a map that
 * centres on a row when it is tapped. Pressing the query button clears the list and runs
 * ConsultarPosicionesTask, which asks the business broker for a page of rows at offset equal to
 * the current list size; onPostExecute appends them and records the server's total. The first
 * response builds the adapter and a scroll listener that requests the next page once the last row
 * is visible. The list, the adapter and the total are shared between the task, the adapter and the
 * click handler; the date picker only changes the start day, and a new query must be pressed to
 * use it.
 */
package info.jalvorix.servigestion.smart.cg.ui.taxista;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Posicion;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

public class ConsultarPosicionesTaxistaFragment extends AbstractFragment
implements AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener, OnMapReadyCallback{

	/**
	 * Key for the start day in milliseconds, used both in the nested "params" argument bundle and
	 * in the saved state bundle.
	 */
	private static final String CALENDAR_FROM = "FROM";
	
	/**
	 * Key for the driver code, used in the same two bundles as CALENDAR_FROM.
	 */
	public static final String CODIGO_TAXISTA = "CODIGO_CONDUCTOR";
	
    /**
     * Page size sent with every request; each page asks for at most this many rows.
     */
    private static  final int NUMEROS_POSICIONES = 20;
	
    private MapView mapView;
    private GoogleMap map;
    
    /**
     * The single marker currently on the map; each row tap removes it before adding a new one.
     */
    private Marker marker;
    
    private LinearLayout layMapa;
    
    /**
     * Created lazily by getPosiciones. The same instance is handed to the adapter, so appending to
     * it and calling notifyDataSetChanged shows new rows without a new adapter.
     */
    private List<Posicion> posiciones;
    
    private ConsultarPosicionesAdapter adapter;

    private ListView lstPosiciones;
    private FancyButton btnConsultar;
    private FancyButton btnFecha;
    
    private String codigoTaxista;
    
    private Calendar from;
    
    /**
     * Total number of rows the server reported in the last response. The scroll listener compares
     * it with the list size to decide whether another page exists; resetValues leaves it alone
     * because the next response overwrites it.
     */
    private int totalPosiciones = 1;
    
	@Override
	public int getFragmentId() {
		return ID_CONSULTAR_POSICIONES;
	}

    /**
     * Arguments are attached only when given; onCreate reads them only when present.
     */
    public static ConsultarPosicionesTaxistaFragment newInstance (Bundle params)    {
    	ConsultarPosicionesTaxistaFragment dialog = new ConsultarPosicionesTaxistaFragment();
        if(params != null)   {
            dialog.setArguments(params);
        }
        return dialog;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The arguments are expected nested under the key "params", not at the top level of the
		// argument bundle. When no date is given, from stays null here and onCreateView fills it
		// with today.
		if(getArguments() != null && getArguments().getBundle("params") != null) {
			codigoTaxista = getArguments().getBundle("params").getString(CODIGO_TAXISTA);
			if(getArguments().getBundle("params").containsKey(CALENDAR_FROM)) {
				from = Calendar.getInstance();
				from.setTimeInMillis(getArguments().getBundle("params").getLong(CALENDAR_FROM));
			}
		}
    }
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The date is stored only when set; onCreateView reads it back with getLong, and the
		// driver code is stored even when null.
		if(from != null) {
			outState.putLong(CALENDAR_FROM, from.getTimeInMillis());
		}
		outState.putString(CODIGO_TAXISTA, codigoTaxista);
	}
	
    protected boolean isUpdateFragment()	{
        return false;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConsultarPosiciones:
			hideKeyboard();
			// A page still loading for the previous query is cancelled, so its rows are not added
			// to the new list.
			cancelTask();
			resetValues();
			executeTask(new ConsultarPosicionesTask(), true);
			break;
		case R.id.btnFrom:
			createDatePickerDialog(from);
			break;
		default:
			break;
		}
	}

	/**
	 * Requires a non-null date; onCreateView always sets from before the button can be clicked.
	 * The chosen day comes back through onDateSet because this fragment is passed as the listener.
	 */
	private void createDatePickerDialog(Calendar date) {
		new DatePickerDialog(getActivity(), this, 
				date.get(Calendar.YEAR), date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null)   {

			lstPosiciones = (ListView) view.findViewById(R.id.lstPosiciones);
			
			btnConsultar = (FancyButton) view.findViewById(R.id.btnConsultarPosiciones);
			btnConsultar.setOnClickListener(this);
			btnConsultar.setText(getString(R.string.consultar));
			btnFecha = (FancyButton) view.findViewById(R.id.btnFrom);
			btnFecha.setOnClickListener(this);


			// Midnight today is set when the arguments gave no date, so the button always has one.
			// A saved state then overwrites both the date and the driver code read in onCreate.
			if (from == null) defaultDate();
			if (savedInstanceState != null) {
				from.setTimeInMillis(savedInstanceState.getLong(CALENDAR_FROM));
				codigoTaxista = savedInstanceState.getString(CODIGO_TAXISTA);
			}
			configurarBotonesFechas();

			layMapa = (LinearLayout) view.findViewById(R.id.layMapa);
			mapView = (MapView) view.findViewById(R.id.mapView);
			// MapView needs the host lifecycle forwarded to it, which is why onResume, onPause,
			// onDestroy and onLowMemory also call into it. getMapAsync later delivers the map to
			// onMapReady, which is the only place map is set.
			mapView.onCreate(savedInstanceState);
			mapView.getMapAsync(this);
			
        }
        return view;
    }

    @Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_consultar_posiciones;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_consultar_posiciones;
	}

    @Override
    public boolean isRootFragment() {
        return false;
    }

	@Override
	public boolean onBackPressed() {
		// While the map layer is open, back only hides it and returns false without reaching the
		// base class; otherwise the base class decides.
		if(layMapa != null && layMapa.getVisibility() == View.VISIBLE) {
			layMapa.setVisibility(View.GONE);
			return false;
		} else {
			return super.onBackPressed();
		}
	}

	/**
	 * Uses map, so it works only after onMapReady has run.
	 */
	private void moveTo(LatLng latLng, int zoomCompatible)	{
		CameraUpdate updateCenter = CameraUpdateFactory
		        .newLatLngZoom(latLng, zoomCompatible);
		map.animateCamera(updateCenter);
	}
	
	private void configurarBotonesFechas() {
		// Shows the start day as two-digit day, two-digit month and four-digit year separated by
		// slashes; called again whenever onDateSet changes from.
		btnFecha.setText(StringFormater.format(from.getTime(), "dd/MM/yyyy"));
	}
	
	/**
	 * Today at midnight in the device time zone; for example, a call at 15:42:10.500 gives
	 * 00:00:00.000 of the same day.
	 */
	private void defaultDate() {
		from = Calendar.getInstance();
		from.setTimeInMillis(System.currentTimeMillis());
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
	}

	private void addPosicionesRecibidas(final List<Posicion> posiciones) {
		getPosiciones().addAll(posiciones);
	}
	
	private List<Posicion> getPosiciones() {
		if(posiciones == null) {
			posiciones = new ArrayList<Posicion>();
		}
		return posiciones;
	}

	private void setTotalPosiciones(int totalPosiciones) {
		this.totalPosiciones = totalPosiciones;
	}

	/**
	 * Dropping the adapter makes the next onPostExecute build a new one and attach the listeners
	 * again, and clearing the list resets the request offset to zero.
	 */
	private void resetValues() {
		adapter = null;
		getPosiciones().clear();
	}

	// -----------------------------------------------------------
	// Tareas
	// -----------------------------------------------------------

	private class ConsultarPosicionesTask extends AsyncTask<Object, Object, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(Object... params) {
			// The emisora is looked up only when a driver code is present; otherwise both values
			// go to the broker as null. The offset is the current list size, so after two full
			// pages of 20 the next request starts at 40.
			return getBusinessBroker().consultarPosiciones(
										codigoTaxista == null ? null :
										getBusinessBroker().getAplicacion().getEmisora(),
										codigoTaxista,
										from.getTime(),
										getPosiciones().size(),
										NUMEROS_POSICIONES
			);
		}

		@Override
		protected void onPostExecute(final Map<String, Object> resultado) {
			// The result map must hold the page under "posiciones" and the server total under
			// "numero"; both are cast without checks.
			addPosicionesRecibidas((List<Posicion>) resultado.get("posiciones"));
			setTotalPosiciones((Integer) resultado.get("numero"));
			if(adapter == null) {
				adapter = new ConsultarPosicionesAdapter(getPosiciones());
				lstPosiciones.setAdapter(adapter);
				lstPosiciones.setOnItemClickListener(ConsultarPosicionesTaxistaFragment.this);
				lstPosiciones.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(final AbsListView view, final int scrollState) {

					}

					@Override
					public void onScroll(final AbsListView view, final int firstVisibleItem,
										 final int visibleItemCount, final int totalItemCount) {
						// Fires when the last row is on screen. For example, with 20 rows loaded,
						// first visible 12 and 8 visible, 12 + 8 == 20; if the total is 57, the
						// next page is requested at offset 20. isExecuteTask stops the repeated
						// onScroll calls from starting a second request while one is running.
						if(firstVisibleItem + visibleItemCount == totalItemCount
								&& getPosiciones().size() < totalPosiciones
								&& !isExecuteTask()) {
							executeTask(new ConsultarPosicionesTask(), true);
						}

					}
				});
			} else {
				// Later pages arrive in the same list instance, so notifying the existing adapter
				// is enough.
				adapter.notifyDataSetChanged();
				lstPosiciones.invalidateViews();
			}
			// Runs on both branches, after the list has been updated.
			hideDialog();
		}

	}
	// -----------------------------------------------------------
	// Adapter
	// -----------------------------------------------------------

	public class ConsultarPosicionesAdapter extends BaseAdapter {

		/**
		 * Same instance as the fragment's posiciones list, so rows appended there become visible
		 * here.
		 */
		private List<Posicion> posiciones;

		public ConsultarPosicionesAdapter(List<Posicion> posiciones) {
			this.posiciones = posiciones;
		}

		@Override
		public int getCount() {
			return posiciones.size();
		}

		@Override
		public Object getItem(int position) {
			return posiciones.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {

			ImageView imgPosicion;
			TextView fecha, tipo, complemento;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows keep their ViewHolder in the view tag, which avoids repeated
			// findViewById calls.
			ConsultarPosicionesAdapter.ViewHolder holder;
			LayoutInflater inflater = getActivity().getLayoutInflater();

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.list_item_posicion, null);

				holder = new ConsultarPosicionesAdapter.ViewHolder();
				holder.imgPosicion = (ImageView) convertView.findViewById(R.id.btnPosicion);
				holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
				holder.tipo = (TextView) convertView.findViewById(R.id.tipo);
				holder.complemento = (TextView) convertView.findViewById(R.id.complemento);

				convertView.setTag(holder);
			} else {
				holder = (ConsultarPosicionesAdapter.ViewHolder) convertView.getTag();
			}

			Posicion posicion = posiciones.get(position);
			// Rows alternate colours by index: row 0 is white, row 1 light grey, row 2 white
			// again.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(Color.WHITE);
			} else {
				convertView.setBackgroundColor(Color.LTGRAY);
			}
			holder.imgPosicion.setImageResource(tipoPosicionDrawable(posicion.getTipoPosicion()));
			holder.fecha.setTextColor(Color.BLACK);
			holder.tipo.setTextColor(Color.BLACK);
			holder.complemento.setTextColor(Color.BLACK);
			holder.fecha.setText(StringFormater.shortFormat(posicion.getFecha()));
			// The service id is appended after a space only when the position says to show it.
			holder.tipo.setText(tipoPosicionString(posicion.getTipoPosicion()) + (posicion.mostrarIdServicio() ?
					" " + posicion.getIdServicio() : ""));
			// Visibility is reset on every bind because a recycled row may have been hidden by an
			// earlier position.
			holder.complemento.setVisibility(View.VISIBLE);
			// A non-empty stop wins first, then the pickup, then the destination; when none
			// applies, the field becomes INVISIBLE, so the row keeps its height.
			if(posicion.getParada() != null && posicion.getParada().length() > 0) {
				holder.complemento.setText(posicion.getParada());
			} else if (posicion.mostrarRecogida()) {
				holder.complemento.setText(posicion.getRecogida());
			} else if (posicion.mostrarDestino()) {
				holder.complemento.setText(posicion.getDestino());
			} else {
				holder.complemento.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

	}

	/**
	 * Several codes share one icon; for example 5, 6 and 41 all use the cancelled marker, and 4
	 * and 9 both use the free marker. Unknown codes fall back to the notice icon, and a null code
	 * throws NullPointerException when the switch unboxes it.
	 */
	private int tipoPosicionDrawable(Integer tipoPosicion) {
		int draw;
		switch (tipoPosicion) {
			case 0: // inicio servicio
				draw = R.drawable.marker_despachado;
				break;
			case 4: // final servicio
				draw = R.drawable.marker_libre;
				break;
			case 2: // ocupado servicio
				draw = R.drawable.marker_ocupado;
				break;
			case 5: // devolucion servicio
				draw = R.drawable.marker_anulado;
				break;
			case 6: // anulacion servicio
				draw = R.drawable.marker_anulado;
				break;
			case 3: // aviso cliente
				draw = R.drawable.marker_aviso;
				break;
			case 60: // llamar cliente
				draw = R.drawable.marker_llamar;
				break;
			case 9: // libre calle
				draw = R.drawable.marker_libre;
				break;
			case 12: // fuera servicio
				draw = R.drawable.marker_sancion;
				break;
			case 13: // sancionado
				draw = R.drawable.marker_sancion;
				break;
			case 11: // ocupado calle
				draw = R.drawable.marker_ocupado;
				break;
			case 30: // ubicar
				draw = R.drawable.marker_ubicar;
				break;
			case 31: // desubicar
			case 32: // desubicar ocupado
			case 33: // desubicar movimiento
				draw = R.drawable.marker_desubicar;
				break;
			case 41: // devolucion puja
				draw = R.drawable.marker_anulado;
				break;
			case 20: // conexion
				draw = R.drawable.marker_conexion;
				break;
			case 21: // desconexion
				draw = R.drawable.marker_desconexion;
				break;
			case 34: // solicitar pendiente
				draw = R.drawable.marker_solicitar_pendiente;
				break;
			default:
				draw = R.drawable.marker_aviso;
				break;
		}
		return draw;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		// Normal map with traffic, the my-location button, zoom controls, and rotation gestures
		// turned off.
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setTrafficEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.getUiSettings().setRotateGesturesEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(true);

		MapsInitializer.initialize(getActivity());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the same list the adapter displays, so the tapped row and the data
		// always match.
		Posicion posicion = getPosiciones().get(position);
		LatLng latLng  =
				new LatLng(posicion.getLatitud(), posicion.getLongitud()
		);
		// The map layer is shown before the camera moves; zoom 12 is fixed for every row.
		layMapa.setVisibility(View.VISIBLE);
		moveTo(latLng, 12);
		BitmapDescriptor ic = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN);
		// Removing the previous marker keeps at most one marker on the map.
		if(marker != null) {
			marker.remove();
			marker = null;
		}
		marker = map.addMarker(
				new MarkerOptions()
						.position(latLng)
						.title(tipoPosicionString(posicion.getTipoPosicion()))
						.icon(ic)
		);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Changes the existing Calendar in place and clears the time to midnight, so the day is
		// used from its start. Only the button text is refreshed; no query runs until the query
		// button is pressed.
		from.set(Calendar.YEAR, year);
        from.set(Calendar.MONTH, monthOfYear);
        from.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        configurarBotonesFechas();
	}

	/**
	 * Unknown codes give an empty string instead of null, so the row text and the marker title
	 * never show the word "null".
	 */
	private String tipoPosicionString(Integer tipoPosicion) {
		String posicion = null;
		switch (tipoPosicion) {
		    case 0:
		    	posicion = getString(R.string.posicion_inicio_servicio);
		        break;
		    case 4:
		    	posicion = getString(R.string.posicion_final_servicio);
		        break;
		    case 2:
		    	posicion = getString(R.string.posicion_ocupado_servicio);
		        break;
		    case 5:
		    	posicion = getString(R.string.posicion_devolucion_servicio);
		        break;
		    case 6:
		    	posicion = getString(R.string.posicion_anulacion_servicio);
		        break;
		    case 3:
		    	posicion = getString(R.string.posicion_aviso_cliente);
		        break;
		    case 60:
		    	posicion = getString(R.string.posicion_llamar_cliente);
		        break;
		    case 9:
		    	posicion = getString(R.string.posicion_libre_calle);
		        break;
		    case 12:
		    	posicion = getString(R.string.posicion_fuera_servicio);
		        break;
		    case 13:
		    	posicion = getString(R.string.posicion_sancionado);
		        break;
		    case 11:
		    	posicion = getString(R.string.posicion_ocupado_calle);
		        break;
		    case 30:
		    	posicion = getString(R.string.posicion_ubicar);
		        break;
		    case 31:
		    	posicion = getString(R.string.posicion_desubicar);
		        break;
		    case 32:
		    	posicion = getString(R.string.posicion_desubicar_ocupado);
		        break;
		    case 33:
		    	posicion = getString(R.string.posicion_desubicar_movimiento);
		        break;
		    case 41:
		    	posicion = getString(R.string.posicion_devolucion_puja);
		        break;
		    case 20:
		    	posicion = getString(R.string.posicion_conexion);
		        break;
		    case 21:
		    	posicion = getString(R.string.posicion_desconexion);
		        break;
		    case 34:
		    	posicion = getString(R.string.posicion_solicitar_pendiente);
		        break;
		}
		return posicion == null ? "" : posicion;
	}

}
