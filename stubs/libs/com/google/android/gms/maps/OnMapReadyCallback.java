// Stand-in for Google Play services' maps API (not served here), not the real library: a plain replacement that lets the app's map code run; no rendering.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
