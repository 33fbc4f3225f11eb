// Stand-in for Google Play services' maps API (not served here), not the real library: a plain replacement that lets the app's map code run; no rendering.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private GoogleMap map;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE5E3DF);
	}

	/** Delivers onMapReady on the main thread, then the map's onMapLoaded callback. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (map == null) map = new GoogleMap();
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				callback.onMapReady(map);
				handler.post(new Runnable() {
					public void run() {
						map.cargado();
					}
				});
			}
		});
	}

	/**
	 * These do nothing here; the library needs them forwarded.
	 */
	public void onCreate(Bundle savedInstanceState) {}

	public void onResume() {}

	public void onPause() {}

	public void onDestroy() {}

	public void onLowMemory() {}
}
