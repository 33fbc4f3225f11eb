// Stand-in for Google Play services' maps API (not served here), not the real library: a plain replacement that lets the app's map code run; no rendering.
package com.google.android.gms.maps;

public class UiSettings {

	UiSettings() {}

	public void setMyLocationButtonEnabled(boolean enabled) {}

	public void setRotateGesturesEnabled(boolean enabled) {}

	public void setZoomControlsEnabled(boolean enabled) {}
}
