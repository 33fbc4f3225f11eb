package info.jalvorix.servigestion.smart.cg;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import centralstub.CentralServer;
import com.google.android.gms.maps.GoogleMap;
import info.jalvorix.servigestion.smart.cg.ui.EyFragment;
import info.jalvorix.servigestion.smart.cg.ui.FragmentsConstants;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user would: the central replacement on loopback, the conf settings that point
 * the app at it, then MainActivity under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness implements FragmentsConstants {

	protected CentralServer central;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startCentral() throws Exception {
		central = CentralServer.start(0);
		// Written before any activity is built, so the app's first request already goes to the
		// replacement.
		pointAt(RuntimeEnvironment.getApplication(), central);
		// The phone's default notification sound, which the confirmation screens play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void stopCentral() {
		// Stopped after each test, so every test starts with a fresh central.
		central.stop();
	}

	/** Writes the settings that point the app at the replacement, as the start does. */
	public static void pointAt(Context context, CentralServer central) {
		// commit writes synchronously, so nothing is still pending when the app reads the
		// settings.
		context.getSharedPreferences("conf", Context.MODE_PRIVATE).edit()
				.putString("central", "COLZENT")
				.putString("url", central.url())
				.putString("url_autocompletado", central.autocompleteUrl())
				.commit();
	}

	protected MainActivity launch() {
		// setup takes the activity through create, start and resume. idle then runs what those
		// steps posted.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Launches the app and logs in; waits for the landing screen. */
	protected MainActivity login(String user, String password) {
		// Reuses an activity that is already launched, so a test can prepare things before logging
		// in.
		if (activity == null) launch();
		type(R.id.edtUsuario, user);
		type(R.id.edtPassword, password);
		click(R.id.btnAceptar);
		// Any screen other than login counts. A rejected login keeps waiting until the timeout
		// fails the test.
		waitUntil(() -> screen() != ID_LOGIN);
		return activity;
	}

	protected void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Idles the main looper until the condition holds, letting background tasks finish. */
	protected void waitUntil(BooleanSupplier condition) {
		// A 20-second wall-clock deadline. The sleep lets work on other threads move on between
		// idles.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected EyFragment active() {
		return ((EyGuiaApplication) activity.getApplication()).getFragmentController().getActiveFragment();
	}

	protected int screen() {
		EyFragment fragment = active();
		return fragment == null ? 0 : fragment.getFragmentId();
	}

	/** Waits until the given screen is active and its view (or dialog) is shown. */
	protected void waitForScreen(int id) {
		// The screen id alone is not enough, because the fragment can be active before its view or
		// dialog is loaded.
		waitUntil(() -> screen() == id && active().isLoad());
	}

	protected <T extends View> T view(int id) {
		idle();
		// Dialogs are searched first, so a view with the same id in the activity behind them is
		// not picked.
		View found = enDialogo(id);
		if (found == null) found = activity.findViewById(id);
		return (T) found;
	}

	/** The view in the showing dialogs, the last shown first (a loading dialog may show over another). */
	protected View enDialogo(int id) {
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (int i = ds.size() - 1; i >= 0; i--) {
			// isShowing skips dialogs that were shown and later dismissed.
			View v = ds.get(i).isShowing() ? ds.get(i).findViewById(id) : null;
			if (v != null) return v;
		}
		return null;
	}

	protected void click(int id) {
		View v = view(id);
		assertTrue("no view " + activity.getResources().getResourceEntryName(id), v != null);
		// isShown also checks the visibility of every ancestor, so a view inside a hidden layout
		// is not clicked.
		assertTrue("not shown " + activity.getResources().getResourceEntryName(id), v.isShown());
		v.performClick();
		idle();
	}

	protected void type(int id, String text) {
		EditText edit = view(id);
		edit.setText(text);
		idle();
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected String toast() {
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	protected String string(int id, Object... args) {
		return activity.getString(id, args);
	}

	/** The list once it has rows. */
	protected ListView lista(int id) {
		waitUntil(() -> {
			ListView l = view(id);
			// Waits for rows as well as the adapter, because lists fill only after the central
			// answers.
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
		});
		return view(id);
	}

	protected View fila(ListView l, int pos) {
		// Builds a fresh row from the adapter rather than returning the child on screen.
		return l.getAdapter().getView(pos, null, l);
	}

	protected void tap(ListView l, int pos) {
		// The position is passed as the row id too.
		l.performItemClick(fila(l, pos), pos, pos);
		idle();
	}

	protected void atras() {
		activity.onBackPressed();
		idle();
	}

	/** The last shown dialog of exactly that class that is still showing, or null. */
	protected <T extends Dialog> T abierto(Class<T> clase) {
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (int i = ds.size() - 1; i >= 0; i--) {
			// The class must match exactly, so a subclass of clase is not returned.
			if (ds.get(i).getClass() == clase && ds.get(i).isShowing()) return clase.cast(ds.get(i));
		}
		return null;
	}

	protected <T extends Dialog> T dialogo(Class<T> clase) {
		waitUntil(() -> abierto(clase) != null);
		return abierto(clase);
	}

	protected void menu(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}
	/** The active screen's map, once it is made. */
	protected GoogleMap mapa() {
		waitUntil(() -> campoMapa() != null);
		return campoMapa();
	}

	private GoogleMap campoMapa() {
		try {
			// Reads the screen's private "map" field. A screen without that field fails the test.
			Field f = active().getClass().getDeclaredField("map");
			f.setAccessible(true);
			return (GoogleMap) f.get(active());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets the open date picker that many days from today and accepts it. */
	protected void elegirFecha(int dias) {
		Calendar c = Calendar.getInstance();
		// Negative values go back in time, and Calendar rolls the month and year over: Jan 30 plus
		// 3 days is Feb 2.
		c.add(Calendar.DAY_OF_MONTH, dias);
		DatePickerDialog d = dialogo(DatePickerDialog.class);
		// Calendar months are 0-based like the picker's, so they pass straight through.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * A long press as the finger makes it: down, held past the long-press timeout, then up. The central
	 * answers only after the finger is up.
	 */
	protected void pulsacionLarga(ListView l, int pos) {
		// setSelection scrolls the row into view, so getChildAt below finds it.
		l.setSelection(pos);
		idle();
		AdapterView.OnItemLongClickListener original = l.getOnItemLongClickListener();
		boolean[] hecho = {false};
		// Wrapped to record that the long click fired while the finger is still down.
		l.setOnItemLongClickListener((p, v, i, id) -> {
			hecho[0] = true;
			return original.onItemLongClick(p, v, i, id);
		});
		View c = l.getChildAt(pos - l.getFirstVisiblePosition());
		float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The central's store stays locked from down to up, so the reply cannot arrive while the
		// finger is down.
		synchronized (central.store()) {
			l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// The list starts its long-press timer only once the tap timeout has passed, so the
			// two waits run in turn. The 50 ms margins make sure each delay has elapsed.
			ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + 50, TimeUnit.MILLISECONDS);
			ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
			assertTrue("no long press", hecho[0]);
			// Uses the same down time t, so the up event belongs to the same gesture.
			l.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			idle();
		}
	}

}
