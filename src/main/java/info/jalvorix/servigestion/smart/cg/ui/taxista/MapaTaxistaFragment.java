package info.jalvorix.servigestion.smart.cg.ui.taxista;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.neopixl.pixlui.components.textview.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Taxi;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragmento que muestra en el mapa la posición del taxista
 * 
 */
public class MapaTaxistaFragment extends AbstractFragment implements
		GoogleMap.OnMapClickListener, OnMapReadyCallback {
	/**
	 * Tiempo de refresco en milisegundos
	 */
	private static final long TIEMPO_REFRESCO = 6 * 1000;

	/*
	 * Zoom por defecto
	 */
	private static final int ZOOM_NORMAL = 13;

	/**
	 * Zoom inicial
	 */
	private static final int ZOOM_INICIAL = 5;

	/*
	 * Mapa
	 */
	private MapView mapView;

	/*
	 * Indica cuando debe actualizar el estado del vehículo
	 */
	private long ultimaActualizacion;

	/*
	 * Mapa visualizado
	 */
	private GoogleMap map;

	/**
	 * Última posición fijada como inicio
	 */
	private LatLng startPoint = null;

	private TextView txtInformacion;

	/**
	 * Latitud inicial
	 */
	private static final double LATITUD = 40.416646;
	/**
	 * Longitud inicial
	 */
	private static final double LONGITUD = -3.703818;
	private Timer timer;
	boolean animate = true;
	boolean primeraVez = true;
	private int zoom = ZOOM_INICIAL;

	private Marker terminalMarker;
	private String codigoTaxista;
	private String descripcionTaxista;
	/**
	 * Código del taxista que se visualiza
	 */
	public static final String CODIGO_TAXISTA = "CODIGO_CONDUCTOR";
	/**
	 * Descripción del taxista que se visualiza
	 */
	public static final String DESCRIPCION_TAXISTA = "DESCRIPCION_TAXISTA";

	/**
	 * Creates a new instance of {@link MapaTaxistaFragment}.
	 * 
	 */
	public static MapaTaxistaFragment newInstance(Bundle params) {
		MapaTaxistaFragment fragment = new MapaTaxistaFragment();
		if (params != null)
			fragment.setArguments(params);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the nested "params" bundle is read, not the top-level arguments. When it is absent
		// the two fields stay null, and null codigoTaxista means the device's own vehicle is
		// shown, as it is when newInstance(null) leaves no arguments.
		if (getArguments() != null && getArguments().getBundle("params") != null) {
			this.codigoTaxista = getArguments().getBundle("params").getString(
					CODIGO_TAXISTA);
			this.descripcionTaxista = getArguments().getBundle("params")
					.getString(DESCRIPCION_TAXISTA);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		// The two values are stored in their own bundle through saveInstanceState, and
		// onCreateView reads them back with restoreInstanceState.
		Bundle params = new Bundle();
		params.putString(CODIGO_TAXISTA, codigoTaxista);
		params.putString(DESCRIPCION_TAXISTA, descripcionTaxista);
		saveInstanceState(params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*
		 * Establece el layout
		 */
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {
			/*
			 * Establece los listener
			 */
			if (restoreInstanceState() != null) {
				// A restored state overrides the values taken from the arguments in onCreate, so
				// codigoTaxista keeps the same meaning after recreation.
				this.codigoTaxista = restoreInstanceState().getString(
						CODIGO_TAXISTA);
				this.descripcionTaxista = restoreInstanceState().getString(
						DESCRIPCION_TAXISTA);
			}
			// In delegado mode the query button is hidden, so the R.id.btnConsultar case in
			// onClick is never reached.
			if (this.getBusinessBroker().isDelegado()) {
				view.findViewById(R.id.btnConsultar).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.btnConsultar).setOnClickListener(this);
			}
			view.findViewById(R.id.btnRefrescar).setOnClickListener(this);
			view.findViewById(R.id.btnSalir).setOnClickListener(this);
			txtInformacion = (TextView) view.findViewById(R.id.txtInformacion);
			mapView = (MapView) view.findViewById(R.id.mapView);
			// The MapView must receive the host's lifecycle calls: onCreate here, then onResume,
			// onPause, onDestroy and onLowMemory below. getMapAsync then delivers the map to
			// onMapReady.
			mapView.onCreate(savedInstanceState);
			mapView.getMapAsync(this);
		}
		return view;
	}

	/**
	 * Obtiene las coordenadas
	 * 
	 * @return
	 */
	private LatLng getLatLng() {
		return new LatLng(this.getBusinessBroker().getAplicacion()
				.getLatitud(), this.getBusinessBroker().getAplicacion()
				.getLongitud());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		mapView.onResume();
		if (map != null && timer == null) {
			iniciarTimer();
		}
	}

	/**
	 * Realiza la actualización del estado del vehículo
	 */
	private void actualizarEstado(boolean actualizarPosicion,
			boolean mostrarProgreso) {
		// The stamp is set before the task runs, so refrescar() holds off the next timer refresh
		// for TIEMPO_REFRESCO even while this one is still running.
		ultimaActualizacion = System.currentTimeMillis();
		executeTask(new ActualizarEstadoTask(actualizarPosicion),
				mostrarProgreso);
	}

	/**
	 * Clase para actualizar el estado del vehículo
	 * 
	 */
	class ActualizarEstadoTask extends AsyncTask<Object, Object, Integer> {
		private boolean actualizarZoom;

		/**
		 * Constructor
		 * 
		 * @param actualizarZoom
		 */
		ActualizarEstadoTask(boolean actualizarZoom) {
			this.actualizarZoom = actualizarZoom;
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// A null codigoTaxista queries the device's own vehicle. Otherwise the given driver's
			// vehicle is queried.
			return (codigoTaxista == null) ? getBusinessBroker()
					.consultarEstadoVehiculo() : getBusinessBroker()
					.consultarEstadoVehiculo(null, codigoTaxista);
		}

		@Override
		protected void onPostExecute(Integer result) {
			hideDialog();
			// The value 1 is the only result handled apart. Any other value is drawn as a valid
			// position.
			if (result == 1) {
				/*
				 * Debe autenticarse de nuevo
				 */
				executeAction("Desconexión", ID_DESCONEXION);
			} else {
				/*
				 * Elimina los marcadores antiguos
				 */
				if (terminalMarker != null)
					map.clear();
				/*
				 * Obtiene la posición actual
				 */
				startPoint = getLatLng();
				/*
				 * Crea los marcadores nuevos
				 */
				terminalMarker = createMarker(getLatLng(),
						codigoTaxista != null ? codigoTaxista
								: getBusinessBroker().getAplicacion()
										.getCodigoTaxista(), getBusinessBroker()
								.getAplicacion().getEstado(),
						getBusinessBroker().getAplicacion().getInformacion());
				/*
				 * Actualiza la posición
				 */
				actualizarPosicion(actualizarZoom);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer is cancelled on pause; onResume schedules it again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (mapView != null) {
			mapView.onPause();
		}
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

	/**
	 * Actualiza la posición del emplazamiento
	 * 
	 */
	private void actualizarPosicion(boolean actualizarZoom) {
		/*
		 * Si no hay posición asigna la de la aplicación
		 */
		if (startPoint == null)
			startPoint = new LatLng(getBusinessBroker().getAplicacion().getLatitud(), getBusinessBroker().getAplicacion().getLongitud());

		Drawable drawableStart = getResources()
				.getDrawable(R.drawable.marker_black);
		int width = drawableStart.getIntrinsicWidth();
		int height = drawableStart.getIntrinsicHeight();
		// The bounds are set with top = height and bottom = 0. The drawable is not used after
		// this.
		drawableStart.setBounds(0, height, width, 0);

		// -1 tells moveTo to keep the current zoom. The same value stays in zoom, which
		// onMapLoaded reuses later.
		zoom =  actualizarZoom ? ZOOM_NORMAL : -1;
		moveTo(startPoint, zoom);

		String informacion = getBusinessBroker()
				.getAplicacion().getInformacion();
		if (txtInformacion != null) {
			// When a specific driver is viewed, the passed description is shown instead of the
			// application's information text.
			txtInformacion.setText(codigoTaxista != null ? descripcionTaxista : informacion);
		}

	}

	/*
	 * Determina si procede a actualizar el estado del vehículo (pasado un
	 * tiempo)
	 */
	private boolean refrescar() {
		// With TIEMPO_REFRESCO = 6000 ms, a refresh runs only when more than 6 s have passed. An
		// ultimaActualizacion of 0 makes the first check true.
		return System.currentTimeMillis() - ultimaActualizacion > TIEMPO_REFRESCO;
	}

	/**
	 * Se desplaza a la posición
	 * 
	 * @param point
	 */
	private void moveTo(LatLng point, int zoom) {
		/*
		 * Define la posicion de la camara al centrar el mapa
		 */
		CameraUpdate update;
		/*
		 * Centra el punto
		 */
		update = zoom < 0 ? CameraUpdateFactory.newLatLng(point)
				: CameraUpdateFactory.newLatLngZoom(point, zoom);
		// Camera moves asked for before onMapReady are dropped.
		if (map != null) {
			if (animate) {
				/*
				 * Con animación
				 */
				map.animateCamera(update);
			} else {
				/*
				 * Sin animación
				 */
				map.moveCamera(update);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnConsultar:
			// The driver code is passed on only when a specific driver is being viewed.
			if (codigoTaxista != null) {
				Bundle parametros = new Bundle();
				parametros.putString(CODIGO_TAXISTA, codigoTaxista);
				executeAction("Consultar posiciones",
						ID_CONSULTAR_POSICIONES, parametros);
			} else {
				executeAction("Consultar posiciones",
						ID_CONSULTAR_POSICIONES);
			}
			break;
		case R.id.btnRefrescar:
			/*
			 * Refresca el estado del vehículo
			 */
			executeTask(new ActualizarEstadoTask(false), true);
			break;
		case R.id.btnSalir:
			/*
			 * Volver
			 */
			if (codigoTaxista != null) {
				executeAction("Back",
						ID_BACK);
			} else {
				/*
				 * Salir e ir a la autenticación
				 */
				executeAction("Login", ID_LOGIN);
			}
			break;
		default:
			super.onClick(view);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		/*
		 * Tipo de mapa
		 */
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setTrafficEnabled(true);
		/*
		 * Habilita el botón de localización
		 */
		map.getUiSettings().setMyLocationButtonEnabled(true);
		/*
		 * Desactiva el giro
		 */
		map.getUiSettings().setRotateGesturesEnabled(false);
		/*
		 * Muestra el zoom
		 */
		map.getUiSettings().setZoomControlsEnabled(true);
		/*
		 * Inicializa GoogleMap Services
		 */
		MapsInitializer.initialize(getActivity());
		// Until a status has arrived, startPoint is null and the camera falls back to the fixed
		// LATITUD/LONGITUD point at the current zoom.
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				if (startPoint == null) {
					startPoint = new LatLng(LATITUD, LONGITUD);
				}
				/*
				 * Se desplaza a la posición
				 */
				moveTo(startPoint, zoom);
			}
		});
		// A map that arrives after onPause leaves the timer to onResume.
		if (isResumed()) iniciarTimer();
	}

	private void iniciarTimer() {
		/*
		 * Timer para consultar la posición
		 */
		timer = new Timer();
		// The first run is at once (delay 0), then every TIEMPO_REFRESCO ms. Work goes to the UI
		// thread because the task and the map must be touched there.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// getActivity() can be null if the fragment is detached before the timer is
				// cancelled; that tick is dropped.
				Activity activity = getActivity();
				if (activity != null) activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						/*
						 * Refresca el estado del vehículo
						 */
						if (refrescar()) {
							// Only the first refresh zooms to ZOOM_NORMAL and shows progress.
							// Later ones keep the user's zoom.
							actualizarEstado(primeraVez, primeraVez);
							primeraVez = false;
						}
					}
				});
			}
		}, 0, TIEMPO_REFRESCO);
	}

	/**
	 * Crea un marcador con el color según el estado
	 * 
	 * @param markerId
	 * @return
	 */
	private Marker createMarker(LatLng position, String markerId, int icono, String texto) {
		BitmapDescriptor iconoMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
		// Estado 3 is violet, 4 is orange, and 5 and 6 are red. Any other value keeps green.
		switch (icono) {
		case Taxi.ESTADO_DESPACHADO:
			iconoMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
			break;
		case Taxi.ESTADO_OCUPADO:
			iconoMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE);
			break;
		case Taxi.ESTADO_SANCIONADO:
			iconoMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
			break;
		case Taxi.ESTADO_FUERA_SERVICIO:
			iconoMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
			break;
		}
		MarkerOptions markerOptions = new MarkerOptions().position(position)
				.title(markerId).icon(iconoMarker);
		if (texto != null)
			markerOptions.snippet(texto);
		// map must already be set. This is only called after a status task, which the timer
		// started from onMapReady.
		return map.addMarker(markerOptions);
	}

	@Override
	public int getFragmentId() {
		return ID_MAPA_TAXISTA;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_mapa_taxista;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_mapa_taxista;
	}

	@Override
	public boolean isRootFragment() {
		return false;
	}

	@Override
	public void onMapClick(LatLng point) {
	}

}
