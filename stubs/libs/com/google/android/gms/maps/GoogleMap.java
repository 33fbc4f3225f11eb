// Stand-in for Google Play services' maps API (not served here), not the real library: a plain replacement that lets the app's map code run; no rendering.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps what the app adds (markers, polylines, camera) so tests can read it. */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapLoadedCallback { void onMapLoaded(); }

	public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

	public interface OnMapClickListener { void onMapClick(LatLng point); }

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);
		void onMarkerDrag(Marker marker);
		void onMarkerDragEnd(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private int siguienteId;
	private LatLng cameraTarget;
	private float cameraZoom = 2;
	private OnMapLoadedCallback onMapLoaded;
	private OnInfoWindowClickListener onInfoWindowClick;

	GoogleMap() {}

	void cargado() {
		if (onMapLoaded != null) onMapLoaded.onMapLoaded();
	}

	public void setMapType(int type) {}

	public void setTrafficEnabled(boolean enabled) {}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		onMapLoaded = callback;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClick = listener;
	}

	/** Ids are "m0", "m1", ... and never reused, not even after clear(). */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + siguienteId++, options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) cameraTarget = update.target;
		if (update.bounds != null) cameraTarget = update.bounds.getCenter();
		if (!Float.isNaN(update.zoom)) cameraZoom = update.zoom;
	}

	public void animateCamera(CameraUpdate update) {
		// Applied at once; the library animates over time.
		moveCamera(update);
	}

	// For tests: what the map holds, and the taps a user would make.

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getCameraZoom() {
		return cameraZoom;
	}

	public void performInfoWindowClick(Marker marker) {
		if (onInfoWindowClick != null) onInfoWindowClick.onInfoWindowClick(marker);
	}
}
