/*
 * Robolectric tests of the session flow: login per user role, disconnecting, the forced-logout
 * notice, language choice, app and Play services updates, exit, and the status notification. Each
 * test drives the activity through the shared harness fields (activity, controller, central) and
 * its helpers, then waits for the expected screen id before asserting. The central's store is read
 * to check what the app sent, and it is locked to hold back replies. The restart helper clears the
 * application's broker and screen controller but keeps the "conf" preferences, which lets tests
 * check what survives a relaunch.
 */
package info.jalvorix.servigestion.smart.cg;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import info.jalvorix.servigestion.smart.cg.ui.AvisoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionJobsTest extends AppHarness {

	/**
	 * The default locale is captured when the test instance is built, before any language choice
	 * in the test changes it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		// Puts the captured locale back after every test, so a test that switched to Catalan does
		// not leave later tests with Catalan texts.
		Locale.setDefault(locale);
	}

	@Test
	public void startShowsLogin() {
		launch();
		assertEquals(ID_LOGIN, screen());
		assertEquals(string(R.string.titulo_fragment_login), activity.getActionBar().getTitle());
		assertEquals(View.VISIBLE, view(R.id.edtUsuario).getVisibility());
	}

	// 1. Log in

	@Test
	public void loginChecks() {
		launch();
		click(R.id.btnAceptar);
		assertEquals(string(R.string.error_debe_de_introducir_el_usuario), toast());
		type(R.id.edtUsuario, "operador");
		click(R.id.btnAceptar);
		assertEquals(string(R.string.error_debe_de_introducir_la_clave), toast());
		type(R.id.edtPassword, "mal");
		click(R.id.btnAceptar);
		// A wrong password needs a round trip to the central, so this waits for the toast instead
		// of reading it at once like the two local checks above.
		waitUntil(() -> string(R.string.error_usuario_incorrecto).equals(toast()));
		assertEquals(ID_LOGIN, screen());
	}

	@Test
	public void taxistaLandsOnTaxiMap() {
		login("taxista", "ta1234");
		waitForScreen(ID_MAPA_TAXISTA);
	}

	@Test
	public void operadorLandsOnMenuWithOperatorButtons() {
		login("operador", "op1234");
		waitForScreen(ID_MENU_OPERADOR);
		assertEquals(View.VISIBLE, view(R.id.btnNuevaReserva).getVisibility());
		assertEquals(View.GONE, view(R.id.btnLlamarCentral).getVisibility());
		// The options menu goes through onPreparePanel first, so the role-based visibility rules
		// are applied before the items are read.
		Menu m = optionsMenu();
		assertTrue(m.findItem(R.id.action_nueva_reserva).isVisible());
		assertTrue(m.findItem(R.id.action_consultar_conductores).isVisible());
	}

	@Test
	public void delegadoMenuHidesOperatorItems() {
		login("delegado", "de1234");
		waitForScreen(ID_MENU_OPERADOR);
		assertEquals(View.GONE, view(R.id.btnNuevaReserva).getVisibility());
		assertTrue(view(R.id.btnLlamarCentral).isShown());
		// A delegado also loses the transfers block, not just the new-booking button.
		assertEquals(View.GONE, view(R.id.layTransfers).getVisibility());
		Menu m = optionsMenu();
		assertFalse(m.findItem(R.id.action_nueva_reserva).isVisible());
		assertFalse(m.findItem(R.id.action_consultar_conductores).isVisible());
	}

	@Test
	public void abonadoMenuOffersOwnData() {
		login("abonado", "ab1234");
		waitForScreen(ID_MENU_OPERADOR);
		assertEquals(View.VISIBLE, view(R.id.btnNuevaReserva).getVisibility());
		// For an abonado, the drivers-and-subscribers item keeps its id but is retitled to the
		// subscriber's own data.
		assertEquals(string(R.string.datos_abonado), optionsMenu().findItem(R.id.action_consultar_abonados).getTitle().toString());
	}

	@Test
	public void cancelarExits() {
		launch();
		click(R.id.btnCancelar);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginAfterRestartKeepsStoredCentralUserAndUrl() throws Exception {
		launch();
		// Opens the central chooser so that a central other than the first can be picked and its
		// URLs typed in before logging in.
		menu(R.id.action_central);
		((Spinner) view(R.id.spiCentrales)).setSelection(1);
		type(R.id.edtUrl, central.url());
		type(R.id.edtUrlAutoCompletado, central.autocompleteUrl());
		login("operador", "op1234");
		waitForScreen(ID_MENU_OPERADOR);
		// Disconnecting and accepting ends the session, so after the restart only stored settings
		// can explain what the login screen shows.
		disconnect();
		click(R.id.btnAceptar);
		restart();
		launch();
		assertEquals(ID_LOGIN, screen());
		// After the relaunch the central block is hidden, yet the spinner still holds position 1
		// and the user and URL fields are refilled from storage.
		assertEquals(View.GONE, view(R.id.layCentrales).getVisibility());
		assertEquals(1, ((Spinner) view(R.id.spiCentrales)).getSelectedItemPosition());
		assertEquals("operador", text(R.id.edtUsuario));
		assertEquals(central.url(), text(R.id.edtUrl));
		click(R.id.btnAceptar);
		waitForScreen(ID_MENU_OPERADOR);
		// Logging in again from the refilled fields leaves conf holding the central code the test
		// expects for that choice.
		assertEquals("COLZENT2", conf().getString("central", null));
	}

	@Test
	public void chosenCentralStaysAfterChoosingTheLanguage() {
		launch();
		menu(R.id.action_central);
		((Spinner) view(R.id.spiCentrales)).setSelection(1);
		// Idling lets the spinner's selection callback run before the language screen replaces the
		// login screen.
		idle();
		chooseLanguage(R.id.chkCastellano);
		waitForScreen(ID_LOGIN);
		assertEquals(1, ((Spinner) view(R.id.spiCentrales)).getSelectedItemPosition());
	}

	@Test
	public void loginAnsweredAfterTheScreenIsRecreatedLeavesTheNewOneUsable() {
		launch();
		type(R.id.edtUsuario, "operador");
		type(R.id.edtPassword, "op1234");
		// The click and the recreate both happen while the store's lock is held. If the central
		// needs that lock to answer, the login reply can only reach the app once the new activity
		// exists.
		synchronized (central.store()) {
			click(R.id.btnAceptar);
			controller.recreate();
			activity = controller.get();
		}
		// Wait until the broker marks the session as logged in. Then a second click on the
		// recreated screen must still lead on to the menu.
		waitUntil(() -> activity.getAplicacion().getBusinessBroker().getAplicacion().isLogin());
		click(R.id.btnAceptar);
		waitForScreen(ID_MENU_OPERADOR);
	}

	// 2. Disconnect

	@Test
	public void disconnectAceptarClearsSessionAndExits() {
		login("operador", "op1234");
		waitForScreen(ID_MENU_OPERADOR);
		disconnect();
		ProgressBar bar = view(R.id.progressBar);
		int before = bar.getProgress();
		// Five seconds of simulated time must move the countdown bar forward. This shows the
		// disconnect screen counts down on its own.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(bar.getProgress() > before);
		click(R.id.btnAceptar);
		assertTrue(activity.isFinishing());
		assertFalse(activity.getAplicacion().getBusinessBroker().getAplicacion().isLogin());
		// Accepting the disconnect also removes the stored "backup" entry from conf.
		assertNull(conf().getString("backup", null));
	}

	@Test
	public void disconnectCancelarOrTimeoutBackToMenu() {
		login("operador", "op1234");
		waitForScreen(ID_MENU_OPERADOR);
		disconnect();
		click(R.id.btnCancelar);
		waitForScreen(ID_MENU_OPERADOR);
		disconnect();
		// Thirty-one simulated seconds is well past the 15-step bar seen in the recreate test.
		// Once the countdown runs out, the app goes back to the menu without finishing.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		waitForScreen(ID_MENU_OPERADOR);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void loginAgainAfterDisconnectIsKeptOverRestart() throws Exception {
		login("operador", "op1234");
		waitForScreen(ID_MENU_OPERADOR);
		disconnect();
		click(R.id.btnAceptar);
		// Clearing the field makes login start from a fresh launch instead of reusing the finished
		// activity.
		activity = null;
		login("operador", "op1234");
		waitForScreen(ID_MENU_OPERADOR);
		restart();
		launch();
		// After the restart the menu is shown directly, so the second login was stored and
		// survives the loss of the broker.
		assertEquals(ID_MENU_OPERADOR, screen());
	}

	@Test
	public void disconnectWaitsItsOwnTimeAlsoWhenRecreated() {
		// A phone without a default notification sound: the screen plays none.
		ShadowMediaPlayer.resetStaticState();
		login("operador", "op1234");
		waitForScreen(ID_MENU_OPERADOR);
		disconnect();
		// The bar maximum of 15 sets the time budget. Ten seconds before the recreate plus six
		// after makes 16, which only passes the 15 mark if the recreated screen keeps the time
		// already spent rather than starting again.
		assertEquals(15, ((ProgressBar) view(R.id.progressBar)).getMax());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		controller.recreate();
		activity = controller.get();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		waitForScreen(ID_MENU_OPERADOR);
	}

	// 3. Forced-logout notice

	@Test
	public void revokedDriverGetsLogoutNoticeAndExits() {
		login("revocado", "re1234");
		waitForScreen(ID_DESCONEXION);
		click(R.id.btnAceptarAvisoDesconexion);
		assertTrue(activity.isFinishing());
	}

	// 4. Language

	@Test
	public void languageFromMenuChangesTextsAndServer() {
		login("operador", "op1234");
		waitForScreen(ID_MENU_OPERADOR);
		chooseLanguage(R.id.chkCatala);
		waitForScreen(ID_MENU_OPERADOR);
		assertEquals("Desconnectar", text(R.id.btnDesconectar));
		// The chosen language is also sent to the central, which stores it in the operator's
		// "idioma" field.
		assertEquals("ca", operadorUser().optString("idioma"));
		chooseLanguage(R.id.chkCastellano);
		waitForScreen(ID_MENU_OPERADOR);
		assertEquals("Desconectar", text(R.id.btnDesconectar));
		assertEquals("es", operadorUser().optString("idioma"));
	}

	@Test
	public void languageFromLogin() {
		launch();
		chooseLanguage(R.id.chkCatala);
		waitForScreen(ID_LOGIN);
		assertEquals("Connectar", text(R.id.btnAceptar));
		assertEquals("Identificació", activity.getActionBar().getTitle());
		login("operador", "op1234");
		waitForScreen(ID_MENU_OPERADOR);
		// A language chosen on the login screen, before any session exists, still reaches the
		// central once the user logs in.
		assertEquals("ca", operadorUser().optString("idioma"));
	}

	// 5. Update the app

	@Test
	public void updateAppQueuesDownloadAndOpensInstaller() {
		login("operador", "op1234");
		waitForScreen(ID_MENU_OPERADOR);
		menu(R.id.action_actualizar_app);
		// The update needs the user to confirm it first. Only the positive button queues a
		// download.
		AlertDialog dialog = dialogo(AlertDialog.class);
		assertEquals(string(R.string.realizar_actualizacion), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals("https", shadowOf(shadowOf(dm).getRequest(0)).getUri().getScheme());
		// Every registered receiver is scanned. The last one listening for download completion is
		// kept and must have been registered as exported.
		ShadowApplication.Wrapper receiver = null;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) receiver = w;
		}
		assertTrue((receiver.flags & Context.RECEIVER_EXPORTED) != 0);
		shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Marking the queued request as successful and broadcasting completion with id 0 stands
		// for the system finishing the download this test queued.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNotNull(install.getData());
		// After the installer intent is started, the activity finishes itself.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void updateAppFailedDownloadShowsErrorAndStays() {
		launch();
		menu(R.id.action_actualizar_app);
		dialogo(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// The same completion broadcast, this time with a failed status, must show an error toast
		// and leave the activity open.
		shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		idle();
		assertEquals(string(R.string.error_en_la_descarga_del_programa), toast());
		assertFalse(activity.isFinishing());
	}

	// 6. Update Play services

	@Test
	public void updatePlayServicesOpensStoreAndCloses() {
		launch();
		menu(R.id.action_actualizar_play_services);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The Play services entry opens the store page for the Google Play services package and
		// then closes the app.
		assertEquals("market://details?id=com.google.android.gms", store.getDataString());
		assertTrue(activity.isFinishing());
	}

	// 7. Exit

	@Test
	public void backOnLoginExits() {
		launch();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Backing out of the login screen also removes notification 100, the id the app uses for
		// its status notification.
		assertNull(shadowOf(notificationManager()).getNotification(100));
	}

	// 8. Notification and wake-up notice

	@Test
	public void screenChangeUpdatesNotification() {
		launch();
		assertNotification(R.string.titulo_fragment_login);
		login("operador", "op1234");
		waitForScreen(ID_MENU_OPERADOR);
		assertNotification(R.string.titulo_fragment_menu_principal);
	}

	@Test
	public void screenChangeInBackgroundShowsNoticeAndBringsAppBack() {
		launch();
		type(R.id.edtUsuario, "operador");
		type(R.id.edtPassword, "op1234");
		// The click is made directly rather than through the harness, so the activity can be
		// paused before the login answer moves it to the menu.
		view(R.id.btnAceptar).performClick();
		controller.pause();
		waitUntil(() -> screen() == ID_MENU_OPERADOR);
		String title = string(R.string.titulo_fragment_menu_principal);
		Intent aviso = null;
		// Drains every activity the application started. It keeps the last notice activity whose
		// "text" extra carries the menu title, which proves the screen change was announced while
		// the app was in the background.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && AvisoActivity.class.getName().equals(i.getComponent().getClassName()) && title.equals(i.getStringExtra("text"))) aviso = i;
		}
		assertNotNull(aviso);
		// The notice is built from the captured intent, so it shows exactly what the background
		// change sent.
		ActivityController<AvisoActivity> notice = Robolectric.buildActivity(AvisoActivity.class, aviso).setup();
		View root = notice.get().getWindow().getDecorView();
		assertNotNull(findText(root, title));
		findText(root, string(R.string.aceptar)).performClick();
		// Accepting the notice must start MainActivity again. Resuming the paused controller then
		// stands for the app coming back to the front.
		Intent back = shadowOf(notice.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		controller.resume();
		idle();
		waitForScreen(ID_MENU_OPERADOR);
		assertNotNull(view(R.id.btnDesconectar));
	}

	private void disconnect() {
		click(R.id.btnDesconectar);
		waitForScreen(ID_DESCONECTAR);
	}

	private void chooseLanguage(int check) {
		menu(R.id.action_seleccionar_idioma);
		waitForScreen(ID_SELECCIONAR_IDIOMA);
		click(check);
	}

	private JSONObject operadorUser() {
		return central.store().find("usuarios", "user", "operador");
	}

	private Menu optionsMenu() {
		Menu m = shadowOf(activity).getOptionsMenu();
		// Running the prepare step on the shadow's menu applies the activity's visibility changes
		// to the items the tests read.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	private android.content.SharedPreferences conf() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("conf", Context.MODE_PRIVATE);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Checks notification 100: the app name as title, the current screen title as text, and a
	 * channel that is actually registered.
	 */
	private void assertNotification(int titleId) {
		Notification n = shadowOf(notificationManager()).getNotification(100);
		assertEquals(string(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(string(titleId), n.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(notificationManager().getNotificationChannel(n.getChannelId()));
	}

	/** A new process: the application forgets its broker and screens, the stored settings stay. */
	private void restart() throws Exception {
		// The activity runs through its normal teardown in order before the application fields are
		// cleared.
		controller.pause().stop().destroy();
		// These two EyGuiaApplication fields are nulled by reflection, so the next launch has to
		// build a fresh broker and screen controller, while SharedPreferences stay as they were.
		for (String f : new String[]{"businessBroker", "fragmentController"}) {
			Field field = EyGuiaApplication.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(RuntimeEnvironment.getApplication(), null);
		}
		activity = null;
	}

	/**
	 * Searches depth-first and returns the first TextView whose whole text equals the given one,
	 * or null if none matches. The root is checked before its children.
	 */
	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
