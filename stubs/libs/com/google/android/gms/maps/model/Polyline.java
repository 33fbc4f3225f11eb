// Stand-in for Google Play services' maps API (not served here), not the real library: a plain replacement that lets the app's map code run; no rendering.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	private final PolylineOptions options;

	/** Made by GoogleMap.addPolyline. */
	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}

	public float getWidth() {
		return options.getWidth();
	}

	public int getColor() {
		return options.getColor();
	}
}
