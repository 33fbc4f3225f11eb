// Stand-in for Google Play services' maps API (not served here), not the real library: a plain replacement that lets the app's map code run; no rendering.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	private MapsInitializer() {}

	public static int initialize(Context context) {
		// Always SUCCESS; nothing initialised.
		return ConnectionResult.SUCCESS;
	}
}
