/*
 * Shows one service on a Google map. Once the map has loaded, a background task fetches the
 * service's tracked points and its pickup and destination data from the business broker and stores
 * them in fields. On the UI thread it then draws markers, a blue route and a camera move. The
 * service id comes from the "params" argument bundle, and a value saved in instance state replaces
 * it when the view is rebuilt. The MapView receives the fragment's lifecycle calls, and loading
 * starts only from the map-loaded callback, so the task always finds a ready map.
 */
package info.jalvorix.servigestion.smart.cg.ui.servicio;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.neopixl.pixlui.components.textview.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapaServicioFragment extends AbstractFragment implements OnMapReadyCallback {

	/**
	 * Zoom level used whenever the camera centres on a single point rather than fitting a route.
	 */
	private static final int ZOOM_PENDIENTE = 15;

	private Double latitudRecogida;

	private Double longitudRecogida;
	
	private Double latitudDestino;

	private Double longitudDestino;

	private String idServicio;
	
	private String recogida;
	
	private String destino;
	
	private String pisoPuerta;
	
	private MapView mapView;
	
	private GoogleMap map;

	private Polyline line;
	
	/**
	 * The background task fills these four points and onPostExecute reads them. The first tracked
	 * point becomes the dispatched point and the last becomes the vehicle point.
	 */
	private LatLng geoDespachado = null;
	
	private LatLng geoVehiculo = null;
	
	private LatLng geoRecogida = null;
	
	private LatLng geoDestino = null;
	
	public static MapaServicioFragment newInstance(Bundle params) {
		MapaServicioFragment fragment = new MapaServicioFragment();
		if (params != null) fragment.setArguments(params);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The id sits inside a nested bundle under "params", not at the top level of the
		// arguments. Without it idServicio stays null and the map-loaded callback leaves the
		// screen.
		if (getArguments() != null && getArguments().getBundle("params") != null ) {
			idServicio = getArguments().getBundle("params").getString("idServicio");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored so that onCreateView can read it back through restoreInstanceState after the
		// fragment is recreated.
		outState.putString("idServicio", idServicio);
		
		saveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (view != null) {
			// A restored id takes precedence over the one read from the arguments in onCreate.
			if (restoreInstanceState() != null) {
				idServicio = restoreInstanceState().getString("idServicio");
			}
			view.findViewById(R.id.btnSalir).setOnClickListener(this);
			
			mapView = view.findViewById(R.id.mapView);
			// MapView needs its host to forward onCreate and the later lifecycle calls below.
			// getMapAsync then delivers the map to onMapReady.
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
		if (mapView != null) mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) mapView.onLowMemory();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private TextView getInformacionTextView() {
		if (getView() == null) return null;
		return (TextView)getView().findViewById(R.id.txtInformacion);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSalir:
				executeAction("Back", ID_BACK);
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setTrafficEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.getUiSettings().setRotateGesturesEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(true);
		MapsInitializer.initialize(getActivity());
		
		// Loading waits for the map-loaded event so that markers, the route and newLatLngBounds
		// run against a map that has been laid out.
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

	        @Override
	        public void onMapLoaded() {
	            // With no service id there is nothing to fetch, so the screen goes back instead of
	            // starting the task.
	            if (idServicio == null || idServicio.isEmpty()) {
	            	executeAction("Back", ID_BACK);
					return;
				}
	            executeTask(new DatosServiciosTask(), true);
	        }
	    });

	}
	
	/**
	 * Type 1 is violet, 2 orange and 3 green. Type 0, or any other value, keeps the yellow
	 * default, which the pickup marker uses. It needs map to be set, so it is only called after
	 * onMapReady.
	 */
	private Marker createMarker(LatLng latlng, int tipo) {
		
		BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
		
		switch (tipo) {
		case 1 :
			// Vehiculo
			icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
			break;
		case 2 :
			// Despachado
			icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE);
			break;
		case 3 :
			// Destino
			icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
			break;
		}
		
		MarkerOptions options = new MarkerOptions()
			.position(latlng)
			.icon(icon);
		
		return map.addMarker(options);
	}

	/**
	 * Great-circle distance in metres by the haversine formula on a sphere of radius 6,371 km. For
	 * example, two points one degree of latitude apart on the same meridian give about 111,195 m.
	 */
	public float distFrom(float lat1, float lng1, float lat2,
			float lng2) {
		double earthRadius = 6371000; //meters
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
				Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return (float) (earthRadius * c);
	}

	@Override
	public int getFragmentId() {
		return ID_MAPA_SERVICIO;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_mapa_servicio;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_mapa_servicio;
	}

	@Override
	public boolean isRootFragment() {
		return false;
	}

	private class DatosServiciosTask extends AsyncTask<Object, Object, List<LatLng>> {

		@Override
		protected List<LatLng> doInBackground(Object... params) {
			
			// Runs off the UI thread. The result map may hold "puntos", "recogida" and "destino",
			// and each is handled only if present.
			Map<String, Object> datos = getBusinessBroker().datosServicio(null, idServicio);
			
			List<LatLng> items = (ArrayList<LatLng>)datos.get("puntos");
			        
	        if (items != null && !items.isEmpty()) {
	        	// With a single tracked point, the dispatched and vehicle positions are the same
	        	// location.
	        	geoDespachado = items.get(0);
	        	geoVehiculo = items.get(items.size() - 1);
			}

	        if (datos.containsKey("recogida")) {
	        	
	        	Map<String, Object> rec = (Map<String, Object>)datos.get("recogida");
	        	
	            recogida = rec.get("descripcion").toString();
	            // A missing floor/door entry becomes an empty string, so the pickup subtitle can
	            // append it without printing null.
	            pisoPuerta = rec.containsKey("piso_puerta") ? rec.get("piso_puerta").toString() : "";
	            latitudRecogida = (Double)rec.get("latitud");
	            longitudRecogida = (Double)rec.get("longitud");
				geoRecogida = new LatLng(latitudRecogida, longitudRecogida);
	        }
	        
	        if (datos.containsKey("destino")) {
	        	
	        	Map<String, Object> des = (Map<String, Object>)datos.get("destino");
	        	
	            destino = des.get("descripcion").toString();
	            latitudDestino = (Double)des.get("latitud");
	            longitudDestino = (Double)des.get("longitud");
				geoDestino = new LatLng(latitudDestino, longitudDestino);
	        } else {
	        	// Cleared explicitly so that a later run of the task without a destination drops
	        	// the earlier destination position.
	        	geoDestino = null;
	        }
			
			return items;
		}
		
		@Override
		protected void onPostExecute(List<LatLng> items ) {
			// Clearing removes every marker and polyline. It only happens once a route line has
			// been drawn, so a previous run's route and markers are not stacked under the new
			// ones.
			if (line != null) map.clear();
			
			if (geoRecogida != null) createMarker(geoRecogida, 0);
			
			// Without tracked points the camera zooms to the pickup if it is known; otherwise the
			// camera stays where it is.
			if (items == null || items.isEmpty()) { 
				if (geoRecogida != null) {
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(geoRecogida, ZOOM_PENDIENTE));
			    }
			} else {

				// Mostramos al vehiculo y al operador los 2 marcadores inicial y final de los agregados
				if (geoVehiculo != null) createMarker(geoVehiculo, 1);
				if (geoDespachado != null) createMarker(geoDespachado, 2);

				if (items.size() > 1) {
					
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					
					//linea
					int paso = 1;
					
					// Fewer than 1000 points draws every segment, fewer than 5000 takes every
					// other point, and larger routes take every fourth point, which keeps the
					// number of polylines down.
					if (items.size() < 1000) {
						paso = 1;
					} else if (items.size() < 5000) {
						paso = 2;
					} else {
						paso = 4;
					}
					
					for (int i = 0; i < items.size() - 1; i += paso) {
						
						Log.i(getLogTag(), "Z : " + i);
						LatLng src = items.get(i);
						// The end index is clamped to the last point so the final short step still
						// reaches it. For 2500 points with step 2, i runs from 0 to 2498 and that
						// last segment ends at index 2499.
						LatLng dst = items.get(i + paso > items.size() - 1 ? items.size() - 1 : i + paso);
						
						line = map.addPolyline(new PolylineOptions()
								.add(new LatLng(src.latitude, src.longitude), new LatLng(dst.latitude, dst.longitude))
								.width(5)
								.color(Color.BLUE)
								.geodesic(true));
						
						// The bounds are built from each segment's end point, and the camera then
						// fits them with 40 px padding.
						builder.include(new LatLng(dst.latitude, dst.longitude));
					}
					
					LatLngBounds bounds = builder.build();

					map.moveCamera( CameraUpdateFactory.newLatLngBounds(bounds, 40));
				    
				} else if (geoVehiculo != null) {

					// A single tracked point cannot form a route, so the camera centres on the
					// vehicle marker instead.
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(geoVehiculo, ZOOM_PENDIENTE));
					
				} else if (geoDespachado != null) {
					
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(geoDespachado, ZOOM_PENDIENTE));
					
				}
				
			}

			// Mostramos el destino, si existe
			if (geoDestino != null) createMarker(geoDestino, 3);
			
			if (getInformacionTextView() != null) {
				
				// A missing or empty value leaves its line empty, so the isEmpty checks drop the label
				// too.
				String subtitulo1 = recogida == null || recogida.isEmpty() ? "" : getString(R.string.subtitulo_recogida, recogida + " " + pisoPuerta);
				String subtitulo2 = destino == null || destino.isEmpty() ? "" : getString(R.string.subtitulo_destino, "\n" + destino);
				
				// The text starts with the service line, then adds the pickup and destination
				// lines only when they are non-empty.
				getInformacionTextView().setText(					
					getString(R.string.subtitulo_servicio, idServicio)	 +
					(subtitulo1.isEmpty() ? "" : "\n" + subtitulo1) +
					(subtitulo2.isEmpty() ? "" : "\n" + subtitulo2)					
					);
			}
			
			// Hides the dialog only after the markers, route and text have all been set.
			hideDialog();
		}
	}

}
