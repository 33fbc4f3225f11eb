// Stand-in for Google Play services' maps API (not served here), not the real library: a plain replacement that lets the app's map code run; no rendering.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		// Plain averages; the library handles bounds crossing longitude 180.
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
	}

	public static final class Builder {

		private double sur = Double.MAX_VALUE, oeste = Double.MAX_VALUE, norte = -Double.MAX_VALUE, este = -Double.MAX_VALUE;

		public Builder include(LatLng point) {
			sur = Math.min(sur, point.latitude);
			norte = Math.max(norte, point.latitude);
			oeste = Math.min(oeste, point.longitude);
			este = Math.max(este, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (sur > norte) throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(sur, oeste), new LatLng(norte, este));
		}
	}
}
