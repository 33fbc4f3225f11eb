// Stand-in for Google Play services' maps API (not served here), not the real library: a plain replacement that lets the app's map code run; no rendering.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Keeps what the icon was made from, so tests can tell which icon a marker has. */
public final class BitmapDescriptor {

	private final float hue;
	private final Bitmap bitmap;

	BitmapDescriptor(float hue, Bitmap bitmap) {
		this.hue = hue;
		this.bitmap = bitmap;
	}

	/** The hue given to defaultMarker, or NaN for a bitmap icon. */
	public float getHue() {
		return hue;
	}

	/** The bitmap given to fromBitmap, or null. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
