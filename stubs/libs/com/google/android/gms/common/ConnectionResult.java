// Stand-in for Google Play services' availability check (not served here), not the real library: the stand-in map is always there.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_UPDATING = 18;

	private ConnectionResult() {}
}
