// Stand-in for Google Play services' availability check (not served here), not the real library: the stand-in map is always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS; the library checks devices.
		return ConnectionResult.SUCCESS;
	}

	/** Nothing to resolve here: no dialog is shown. */
	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
		return false;
	}
}
