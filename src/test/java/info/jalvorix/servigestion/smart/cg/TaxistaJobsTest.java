/*
 * Robolectric tests of the taxi map screen and the position-history screen, for the taxista,
 * operador and delegado roles. Tests reach the map either from the taxista's login or from the
 * drivers, traffic and stop lists, then check the marker's title, snippet, position and hue. They
 * change the central's stored driver records so that a refresh or polling shows new data. The list
 * helpers find rows by joining the texts of each adapter view, and the history tests also lock the
 * central's store to control when answers arrive.
 */
package info.jalvorix.servigestion.smart.cg;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the taxi driver's map (2) and position history (3). */
public class TaxistaJobsTest extends AppHarness {

	@Test
	public void taxistaVeSuTaxiRefrescaYSale() throws Exception {
		login("taxista", "ta1234");
		Marker m = marcador("1001");
		// The snippet combines the driver's name with the state text, and the info label shows the
		// same text.
		assertEquals("Joan Ferrer - Libre", m.getSnippet());
		assertEquals(41.38, m.getPosition().latitude, 1e-6);
		assertEquals(2.183, m.getPosition().longitude, 1e-6);
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, m.getIcon().getHue(), 0);
		assertEquals("Joan Ferrer - Libre", text(R.id.txtInformacion));
		assertEquals(41.38, mapa().getCameraTarget().latitude, 1e-6);

		// Setting estado 4 and a new position in the central should make the next refresh turn the
		// marker orange and the label read "Ocupado".
		mover("1001", 4, 41.4, 2.2);
		click(R.id.btnRefrescar);
		// The refresh is answered asynchronously, so this waits for the new hue before reading the
		// position.
		waitUntil(() -> marcador("1001").getIcon().getHue() == BitmapDescriptorFactory.HUE_ORANGE);
		assertEquals(41.4, marcador("1001").getPosition().latitude, 1e-6);
		assertEquals("Joan Ferrer - Ocupado", text(R.id.txtInformacion));

		click(R.id.btnSalir);
		waitForScreen(ID_LOGIN);
	}

	@Test
	public void sondeoSigueTrasPausa() throws Exception {
		login("taxista", "ta1234");
		marcador("1001");
		// After a pause and resume, no refresh is clicked. Estado 5 still has to arrive and turn
		// the marker red, which proves polling restarted on resume.
		controller.pause().resume();
		mover("1001", 5, 41.41, 2.19);
		waitUntil(() -> marcador("1001").getIcon().getHue() == BitmapDescriptorFactory.HUE_RED);
		assertEquals(41.41, marcador("1001").getPosition().latitude, 1e-6);
	}

	@Test
	public void taxiNoHabilitadoDebeAutenticarse() {
		login("revocado", "re1234");
		waitForScreen(ID_DESCONEXION);
	}

	@Test
	public void operadorVePosicionDeOtroTaxista() {
		login("operador", "op1234");
		menu(R.id.action_consultar_conductores);
		waitForScreen(ID_CONSULTAR_CONDUCTORES);
		ListView l = lista(R.id.lstConductores);
		int i = fila(l, "1005");
		// The long-click listener is called directly, with the row's position also used as its id,
		// to open that driver's position on the map.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(i), i, i);
		Marker m = marcador("1005");
		// For another driver, the snippet also adds the current service and its address, while the
		// info label shows only the name.
		assertEquals("Francisco Jiménez - Ocupado - S3006: Passeig de Gràcia, 43, Barcelona", m.getSnippet());
		assertEquals(41.38593, m.getPosition().latitude, 1e-6);
		assertEquals(BitmapDescriptorFactory.HUE_ORANGE, m.getIcon().getHue(), 0);
		assertEquals("Francisco Jiménez", text(R.id.txtInformacion));
		click(R.id.btnSalir);
		waitForScreen(ID_CONSULTAR_CONDUCTORES);
	}

	@Test
	public void mapaDeTaxistaDesdeFichaTraficoYParada() {
		login("operador", "op1234");
		menu(R.id.action_consultar_conductores);
		waitForScreen(ID_CONSULTAR_CONDUCTORES);
		pulsar(R.id.lstConductores, "1004");
		waitForScreen(ID_DATOS_CONDUCTOR);
		click(R.id.btnPosicion);
		assertEquals(BitmapDescriptorFactory.HUE_VIOLET, marcador("1004").getIcon().getHue(), 0);
		click(R.id.btnSalir);
		waitForScreen(ID_DATOS_CONDUCTOR);

		activity.onBackPressed();
		// Two backs are needed: the first leaves the driver's details and the second leaves the
		// drivers list, to reach the menu.
		activity.onBackPressed();
		waitForScreen(ID_MENU_OPERADOR);
		click(R.id.btnTrafico);
		waitForScreen(ID_CONSULTAR_TRAFICO);
		pulsar(R.id.lstConductores, "1009");
		assertEquals(BitmapDescriptorFactory.HUE_RED, marcador("1009").getIcon().getHue(), 0);
		click(R.id.btnSalir);
		waitForScreen(ID_CONSULTAR_TRAFICO);

		activity.onBackPressed();
		waitForScreen(ID_MENU_OPERADOR);
		click(R.id.btnZonas);
		waitForScreen(ID_CONSULTAR_ZONAS);
		// With a null view, the first zone is clicked to open its stops.
		lista(R.id.lstZonas).performItemClick(null, 0, 0);
		waitForScreen(ID_CONSULTAR_PARADAS);
		pulsar(R.id.lstParadas, "Plaça de Catalunya");
		waitForScreen(ID_TAXIS_EN_PARADA);
		pulsar(R.id.lstItems, "1026");
		assertEquals("Eduard Rius - Libre", marcador("1026").getSnippet());
		click(R.id.btnSalir);
		waitForScreen(ID_TAXIS_EN_PARADA);
	}

	@Test
	public void historialDePosicionesDelDia() {
		login("taxista", "ta1234");
		marcador("1001");
		click(R.id.btnConsultar);
		waitForScreen(ID_CONSULTAR_POSICIONES);
		Calendar hoy = Calendar.getInstance();
		// The from-date button shows today as dd/MM/yyyy by default.
		assertEquals(String.format("%1$td/%1$tm/%1$tY", hoy), text(R.id.btnFrom));
		click(R.id.btnConsultarPosiciones);
		ListView l = lista(R.id.lstPosiciones);
		// The first page has 20 rows. Selecting the last row, at index 19, loads the next page,
		// which brings the count up to 31.
		assertEquals(20, l.getAdapter().getCount());
		assertFila(l, 0, R.drawable.marker_conexion, "06:00", "Conexión", null);
		assertFila(l, 2, R.drawable.marker_ocupado, "06:34", "Ocupado en servicio S3020", "Plaça de Catalunya, 1, Barcelona");
		assertFila(l, 8, R.drawable.marker_ubicar, "08:16", "Ubicado en parada", "P01");

		l.setSelection(19);
		waitUntil(() -> l.getAdapter().getCount() == 31);
		assertFila(l, 30, R.drawable.marker_desconexion, "14:30", "Desconexión", null);

		// Clicking row 3 shows the map panel with a single marker for that entry, and the camera
		// is centred on it.
		l.performItemClick(null, 3, 3);
		assertEquals(View.VISIBLE, view(R.id.layMapa).getVisibility());
		GoogleMap mapa = mapa();
		assertEquals(1, mapa.getMarkers().size());
		assertEquals("Inicio de servicio", mapa.getMarkers().get(0).getTitle());
		assertEquals(41.39613, mapa.getMarkers().get(0).getPosition().latitude, 1e-6);
		assertEquals(41.39613, mapa.getCameraTarget().latitude, 1e-6);

		// The first back only hides the map panel and stays on the history screen. The second one
		// returns to the taxi map.
		activity.onBackPressed();
		idle();
		assertEquals(View.GONE, view(R.id.layMapa).getVisibility());
		assertEquals(ID_CONSULTAR_POSICIONES, screen());
		activity.onBackPressed();
		waitForScreen(ID_MAPA_TAXISTA);
	}

	@Test
	public void historialDeOtroTaxistaEnOtraFecha() {
		login("operador", "op1234");
		menu(R.id.action_consultar_conductores);
		waitForScreen(ID_CONSULTAR_CONDUCTORES);
		ListView c = lista(R.id.lstConductores);
		int i = fila(c, "1001");
		c.getOnItemLongClickListener().onItemLongClick(c, c.getChildAt(i), i, i);
		marcador("1001");
		click(R.id.btnConsultar);
		waitForScreen(ID_CONSULTAR_POSICIONES);
		click(R.id.btnFrom);
		// Picks the day before today through the harness's date picker. The button must then show
		// yesterday's date.
		elegirFecha(-1);
		Calendar ayer = Calendar.getInstance();
		ayer.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals(String.format("%1$td/%1$tm/%1$tY", ayer), text(R.id.btnFrom));
		click(R.id.btnConsultarPosiciones);
		ListView l = lista(R.id.lstPosiciones);
		assertEquals(7, l.getAdapter().getCount());
		assertTrue(textos(l.getAdapter().getView(0, null, l)).contains("Libre en la calle"));
	}

	@Test
	public void historialNuevaConsultaConPaginaEnCurso() {
		login("taxista", "ta1234");
		marcador("1001");
		click(R.id.btnConsultar);
		waitForScreen(ID_CONSULTAR_POSICIONES);
		// The store's lock is held while the first query, the pause and resume, and the second
		// query are all sent. If the central needs the lock to answer, any reply to the first
		// query can only come after the second was asked for.
		synchronized (central.store()) {
			click(R.id.btnConsultarPosiciones);
			// Leaving and coming back while today's first page loads takes its loading dialog away.
			controller.pause().resume();
			idle();
			click(R.id.btnFrom);
			elegirFecha(-1);
			click(R.id.btnConsultarPosiciones);
		}
		ListView l = lista(R.id.lstPosiciones);
		// Yesterday's list, not today's first page (which starts with "Conexión").
		waitUntil(() -> textos(l.getAdapter().getView(0, null, l)).contains("Libre en la calle"));
		assertEquals(7, l.getAdapter().getCount());
	}

	@Test
	public void delegadoNoConsultaPosiciones() {
		login("delegado", "de1234");
		click(R.id.btnTrafico);
		waitForScreen(ID_CONSULTAR_TRAFICO);
		pulsar(R.id.lstConductores, "1001");
		marcador("1001");
		// A delegado sees the driver's map but not the button that opens the position history.
		assertEquals(View.GONE, view(R.id.btnConsultar).getVisibility());
	}

	/** Sets a taxi's state and position in the central. */
	private void mover(String codigo, int estado, double lat, double lon) throws Exception {
		// The stored JSON object is changed in place and nothing is written back. The tests
		// therefore count on find returning the object the central answers from.
		JSONObject t = central.store().find("conductores", "codigo", codigo);
		t.put("estado", estado).put("latitud", lat).put("longitud", lon);
	}

	/** Waits for screen 2 to show the marker of taxi codigo. */
	private Marker marcador(String codigo) {
		waitForScreen(ID_MAPA_TAXISTA);
		// The map must hold exactly one marker titled with the code. A leftover marker from
		// another taxi keeps the wait going.
		waitUntil(() -> mapa().getMarkers().size() == 1 && codigo.equals(mapa().getMarkers().get(0).getTitle()));
		return mapa().getMarkers().get(0);
	}

	/**
	 * Returns the first row whose joined texts contain the given text, so a substring also
	 * matches. An AssertionError is thrown when no row matches.
	 */
	private int fila(ListView l, String texto) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (textos(l.getAdapter().getView(i, null, l)).contains(texto)) return i;
		}
		throw new AssertionError("no row " + texto);
	}

	private void pulsar(int lista, String texto) {
		ListView l = lista(lista);
		int i = fila(l, texto);
		// Clicks row i through performItemClick with its laid-out child view, then idles so the
		// next screen can start loading.
		l.performItemClick(l.getChildAt(i), i, i);
		idle();
	}

	private void assertFila(ListView l, int i, int icono, String hora, String tipo, String complemento) {
		View v = l.getAdapter().getView(i, null, l);
		// The row's icon is checked through the resource id its drawable was created from.
		assertEquals(icono, shadowOf(((ImageView) v.findViewById(R.id.btnPosicion)).getDrawable()).getCreatedFromResId());
		assertEquals(hora, ((TextView) v.findViewById(R.id.fecha)).getText().toString());
		assertEquals(tipo, ((TextView) v.findViewById(R.id.tipo)).getText().toString());
		TextView c = v.findViewById(R.id.complemento);
		// A null complement means the field must be INVISIBLE, not just empty.
		if (complemento == null) assertEquals(View.INVISIBLE, c.getVisibility());
		else assertEquals(complemento, c.getText().toString());
	}

	/**
	 * Adds a space after each TextView's text while walking the tree depth-first, so substring
	 * checks can match one field's text.
	 */
	private static String textos(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
