// Stand-in for Google Play services' maps API (not served here), not the real library: a plain replacement that lets the app's map code run; no rendering.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final String id;
	private final MarkerOptions options;
	private final List<Marker> mapa;

	/** Made by GoogleMap.addMarker; mapa is the map's marker list, for remove(). */
	public Marker(String id, MarkerOptions options, List<Marker> mapa) {
		this.id = id;
		this.options = options;
		this.mapa = mapa;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}

	public void remove() {
		mapa.remove(this);
	}
}
