/*
 * Drives the station screens of the app through UI flows under Robolectric, against a stub central
 * whose Store keeps JSON lists such as conductores, paradas, servicios and abonados. Each test
 * logs in as a role and moves through screens by clicks, menu choices, taps and long presses. It
 * then waits for a screen id and checks the row texts, or the Bundle that the FragmentController
 * last recorded for that navigation. Tests change the Store's JSON objects in place so the app's
 * next fetch sees the change. Call dialogs must be accepted and the looper idled before the
 * started intents are read.
 */
package info.jalvorix.servigestion.smart.cg;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import centralstub.Store;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.model.FragmentController;
import info.jalvorix.servigestion.smart.cg.ui.consultas.ConsultarTaxisEnParadaFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Station jobs: zones, stops, taxis at a stop, map, traffic, panel, shifts, drivers, subscribers, cards, call the central. */
public class EmisoraJobsTest extends AppHarness {

	// ---- zones and stops

	@Test
	public void zonasMuestranCuentasYAbrenSusParadas() throws Exception {
		login("operador", "op1234");
		click(R.id.btnZonas);
		waitForScreen(ID_CONSULTAR_ZONAS);
		ListView zonas = lista(R.id.lstZonas);
		// Each zone row shows two counters as text, taxis and taxis in the area; tapping a zone
		// puts its description into the stops title checked below.
		assertEquals(3, zonas.getAdapter().getCount());
		assertEquals("Centro", texto(zonas, 0, R.id.descripcion));
		assertEquals("4", texto(zonas, 0, R.id.numeroTaxis));
		assertEquals("1", texto(zonas, 0, R.id.numeroTaxisEnArea));
		tap(zonas, 0);
		waitForScreen(ID_CONSULTAR_PARADAS);
		assertEquals(string(R.string.subtitulo_consulta_paradas, "Centro"), text(R.id.txtTitulo));
		ListView paradas = lista(R.id.lstParadas);
		assertEquals(2, paradas.getAdapter().getCount());
		assertEquals("Plaça de Catalunya", texto(paradas, 0, R.id.descripcion));
		assertEquals("2", texto(paradas, 0, R.id.numeroTaxis));
		tap(paradas, 0);
		waitForScreen(ID_TAXIS_EN_PARADA);
		// The stops list passes the stop's code, not its description, to the taxis screen.
		assertEquals("P01", params().getString("codigoParada"));
		assertEquals(string(R.string.subtitulo_taxis_en_parada, "Plaça de Catalunya"), text(R.id.txtTitulo));
	}

	@Test
	public void sinZonasElMenuAbreLasParadasYUnaParadaVaciaNoAbreNada() throws Exception {
		// The empty stop is added before login, so it is already in the central's list when the
		// stops screen first fetches it.
		central.store().list("paradas").put(new JSONObject().put("codigo", "T12").put("descripcion", "Port Vell").put("emisora", "TR1"));
		login("transfers", "tr1234");
		// This station has no zones, so the zones button is relabelled with the stops string and
		// opens the stops list directly, with its zone title hidden.
		assertEquals(string(R.string.paradas), text(R.id.btnZonas));
		click(R.id.btnZonas);
		waitForScreen(ID_CONSULTAR_PARADAS);
		assertEquals(View.GONE, view(R.id.txtTitulo).getVisibility());
		ListView paradas = lista(R.id.lstParadas);
		assertEquals(3, paradas.getAdapter().getCount());
		assertEquals("Aeroport T1 Arribades", texto(paradas, 0, R.id.descripcion));
		assertEquals("1", texto(paradas, 0, R.id.numeroTaxis));
		assertEquals("1", texto(paradas, 0, R.id.numeroReservas));
		assertEquals("Port Vell", texto(paradas, 2, R.id.descripcion));
		// All three counters of the added stop are joined into one string, so "0" + "0" + "0" must
		// give "000".
		assertEquals("000", texto(paradas, 2, R.id.numeroTaxis) + texto(paradas, 2, R.id.numeroTaxisEnArea) + texto(paradas, 2, R.id.numeroReservas));
		// A stop with nothing in it ignores the tap; screen() is read at once, because a wait
		// would only time out.
		tap(paradas, 2);
		assertEquals(ID_CONSULTAR_PARADAS, screen());
		tap(paradas, 0);
		waitForScreen(ID_TAXIS_EN_PARADA);
		assertEquals("T10", params().getString("codigoParada"));
	}

	// ---- taxis and bookings at a stop

	@Test
	public void taxiEnParadaCambiaSuHora() throws Exception {
		abrirParadaP01();
		ListView taxis = lista(R.id.lstItems);
		// The row is found by the code its taxista field starts with, so the test does not depend
		// on row order.
		tap(taxis, buscar(taxis, R.id.taxista, "1003"));
		DatePickerDialog fecha = dialogo(DatePickerDialog.class);
		assertTrue(fecha.isShowing());
		fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the date queues the time picker; idle lets it show before dialogo looks it up.
		idle();
		TimePickerDialog hora = dialogo(TimePickerDialog.class);
		hora.updateTime(3, 7);
		hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The list is rebuilt after the change, so view() is fetched again inside the wait and the
		// row is found by its new time, since its position can move.
		waitUntil(() -> buscar(view(R.id.lstItems), R.id.fecha, "03:07") >= 0);
		ListView nueva = view(R.id.lstItems);
		assertEquals("1003", texto(nueva, buscar(nueva, R.id.fecha, "03:07"), R.id.taxista));
		Calendar c = Calendar.getInstance();
		// The central's own fecha_parada must also read 03:07, so the change was sent to the
		// central and not only drawn.
		c.setTime(Store.parse(taxi("1003").getString("fecha_parada")));
		assertEquals(3, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(7, c.get(Calendar.MINUTE));
	}

	@Test
	public void taxisYReservasEnParadaTapsYPulsacionesLargas() throws Exception {
		abrirParadaP01();
		ListView taxis = lista(R.id.lstItems);
		// Tapping the row whose fecha starts with "A" opens the driver map for driver 1026 instead
		// of the date picker.
		tap(taxis, buscar(taxis, R.id.fecha, "A"));
		waitForScreen(ID_MAPA_TAXISTA);
		assertEquals("1026", params().getString("CODIGO_CONDUCTOR"));
		atras();
		waitForScreen(ID_TAXIS_EN_PARADA);
		taxis = lista(R.id.lstItems);
		// A long press on a taxi opens its bookings, and no date dialog may be left open behind
		// them.
		pulsacionLarga(taxis, buscar(taxis, R.id.taxista, "1003"));
		waitForScreen(ID_CONSULTAR_RESERVAS);
		assertEquals("1003", params().getString("CODIGO_CONDUCTOR"));
		assertNull(abierto(DatePickerDialog.class));
		atras();
		waitForScreen(ID_TAXIS_EN_PARADA);
		click(R.id.btnTabReservas);
		// The taxi reload started by the return may finish after the click: wait for the bookings.
		waitUntil(() -> ((ListView) view(R.id.lstItems)).getAdapter() instanceof ConsultarTaxisEnParadaFragment.ConsultarReservasEnParadaAdapter);
		assertEquals(View.VISIBLE, view(R.id.layTituloReservas).getVisibility());
		ListView reservas = lista(R.id.lstItems);
		assertEquals(2, reservas.getAdapter().getCount());
		// Tapping a booking does nothing: there is no dialog and the screen stays. Only a long
		// press opens the booking form, whose "reserva" param holds the booking.
		tap(reservas, 0);
		assertNull(abierto(DatePickerDialog.class));
		assertEquals(ID_TAXIS_EN_PARADA, screen());
		pulsacionLarga(reservas, 0);
		waitForScreen(ID_FORMULARIO_RESERVA);
		assertTrue(params().getString("reserva").contains("R1001"));
	}

	// ---- station map

	@Test
	public void mapaEmisoraMarcadoresBurbujaOPinYLlamadaAlTaxi() throws Exception {
		login("operador", "op1234");
		click(R.id.btnMapaEmisora);
		waitForScreen(ID_CONSULTAR_MAPA_EMISORA);
		GoogleMap mapa = mapa();
		// conectados counts RT1 drivers whose estado is neither 0 nor 9; markers beyond that count
		// are pending services.
		int conectados = conectados("RT1");
		waitUntil(() -> mapa.getMarkers().size() > conectados);
		int pendientes = mapa.getMarkers().size() - conectados;
		Marker m1002 = marcador(mapa, "1002");
		// In the default mode markers use bitmap icons, whose hue reads NaN; the pin mode turned
		// on below colours each marker by state.
		assertNotNull(m1002.getIcon().getBitmap());
		posicion(taxiPos("1002"), m1002.getPosition());
		menuMapa(true);
		// The mode switch redraws the markers later, so the test waits until the hue is a number.
		waitUntil(() -> !Float.isNaN(marcador(mapa, "1002").getIcon().getHue()));
		assertEquals(BitmapDescriptorFactory.HUE_BLUE, marcador(mapa, "1002").getIcon().getHue(), 0);
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, marcador(mapa, "1001").getIcon().getHue(), 0);
		assertEquals(BitmapDescriptorFactory.HUE_VIOLET, marcador(mapa, "1004").getIcon().getHue(), 0);
		assertEquals(BitmapDescriptorFactory.HUE_ORANGE, marcador(mapa, "1005").getIcon().getHue(), 0);
		assertEquals(BitmapDescriptorFactory.HUE_RED, marcador(mapa, "1009").getIcon().getHue(), 0);
		// Every yellow pin is a pending service, so their count must equal the markers left over
		// once connected taxis are taken out.
		long amarillos = mapa.getMarkers().stream().filter(m -> m.getIcon().getHue() == BitmapDescriptorFactory.HUE_YELLOW).count();
		assertEquals(pendientes, amarillos);
		menuMapa(false);
		// Unticking the mode brings back bitmap icons, with hue NaN, before the info window is
		// tapped.
		waitUntil(() -> Float.isNaN(marcador(mapa, "1002").getIcon().getHue()));
		mapa.performInfoWindowClick(marcador(mapa, "1002"));
		// Tapping a taxi's info window asks for confirmation; accepting it starts an ACTION_CALL
		// to that driver's phone.
		Intent llamada = aceptarLlamada();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel:620001371", llamada.getDataString());
	}

	@Test
	public void mapaEmisoraContadoresListasYBusqueda() throws Exception {
		login("operador", "op1234");
		click(R.id.btnMapaEmisora);
		waitForScreen(ID_CONSULTAR_MAPA_EMISORA);
		GoogleMap mapa = mapa();
		waitUntil(() -> !mapa.getMarkers().isEmpty());
		// On the map screen the logo shows the status bar. After layout the last button must have
		// a width and end inside the bar, so nothing is clipped.
		click(R.id.imgLogo);
		assertEquals(View.VISIBLE, view(R.id.layEstado).getVisibility());
		View estado = view(R.id.layEstado), ultimo = view(R.id.btnPendientes);
		waitUntil(() -> estado.getWidth() > 0);
		assertTrue(ultimo.getWidth() > 0 && ultimo.getRight() <= estado.getWidth());
		assertEquals("8", text(R.id.btnEnParada));
		click(R.id.btnEnParada);
		ListView taxis = lista(R.id.lstConductores);
		assertEquals(8, taxis.getAdapter().getCount());
		int f1007 = buscar(taxis, R.id.nombre, "1007");
		// Tapping a driver in the bar's list hides the list and centres the camera on the position
		// the central holds for that taxi.
		tap(taxis, f1007);
		assertEquals(View.GONE, view(R.id.layTaxistas).getVisibility());
		posicion(taxiPos("1007"), mapa.getCameraTarget());
		click(R.id.btnEnParada);
		taxis = lista(R.id.lstConductores);
		// A long press opens the driver's bookings and leaves the camera where the earlier tap put
		// it.
		pulsacionLarga(taxis, buscar(taxis, R.id.nombre, "1008"));
		waitForScreen(ID_CONSULTAR_RESERVAS);
		assertEquals("1008", params().getString("CODIGO_CONDUCTOR"));
		posicion(taxiPos("1007"), mapa.getCameraTarget());
		atras();
		waitForScreen(ID_CONSULTAR_MAPA_EMISORA);
		// Going back builds a new map, so the GoogleMap is fetched again and its markers are
		// awaited again.
		GoogleMap otro = mapa();
		waitUntil(() -> !otro.getMarkers().isEmpty());
		waitUntil(() -> view(R.id.btnPendientes).isShown());
		click(R.id.btnPendientes);
		ListView servicios = lista(R.id.lstServicios);
		// The pending button's label is the number of services in its list.
		assertEquals(text(R.id.btnPendientes), String.valueOf(servicios.getAdapter().getCount()));
		pulsacionLarga(servicios, 0);
		waitForScreen(ID_VER_SERVICIO);
		assertFalse(params().getString("idServicio").isEmpty());
		atras();
		waitForScreen(ID_CONSULTAR_MAPA_EMISORA);
		GoogleMap tercero = mapa();
		waitUntil(() -> !tercero.getMarkers().isEmpty());
		// Search matches a driver code, and a lowercase part of driver 1002's name also finds that
		// driver, so name matching ignores case.
		buscarTaxi("1005");
		posicion(taxiPos("1005"), tercero.getCameraTarget());
		buscarTaxi("miquel");
		posicion(taxiPos("1002"), tercero.getCameraTarget());
		buscarTaxi("zzz");
		assertEquals(string(R.string.error_no_encuentro_taxista), toast());
	}

	@Test
	public void mapaEmisoraSeRefrescaCada15Segundos() throws Exception {
		login("operador", "op1234");
		click(R.id.btnMapaEmisora);
		waitForScreen(ID_CONSULTAR_MAPA_EMISORA);
		GoogleMap mapa = mapa();
		waitUntil(() -> marcador(mapa, "1001") != null);
		// The clock starts once the first markers are drawn, and the central's latitude changes
		// right after that.
		long inicio = System.currentTimeMillis();
		taxi("1001").put("latitud", 41.4);
		BooleanSupplier movido = () -> marcador(mapa, "1001") != null && marcador(mapa, "1001").getPosition().latitude == 41.4;
		// The first wait gives up after 19 s; if the marker has not moved by then, the next line
		// waits again under the normal limit.
		waitUntil(() -> movido.getAsBoolean() || System.currentTimeMillis() - inicio > 19000);
		if (!movido.getAsBoolean()) waitUntil(movido);
		// A move seen before about 14 s would mean a refresh earlier than the 15 s period; the one
		// second of slack covers the delay before the first markers appear.
		assertTrue(System.currentTimeMillis() - inicio > 14000);
	}

	@Test
	public void mapaEmisoraBuscaAntesDeLaRespuestaYLaListaAbiertaSigueTrasUnRefresco() throws Exception {
		login("operador", "op1234");
		// The test holds the store's lock while the map opens, so the search runs before the
		// central's first answer. An existing taxi therefore still gives the not-found toast.
		synchronized (central.store()) {
			click(R.id.btnMapaEmisora);
			waitForScreen(ID_CONSULTAR_MAPA_EMISORA);
			mapa();
			buscarTaxi("1005");
			assertEquals(string(R.string.error_no_encuentro_taxista), toast());
		}
		GoogleMap mapa = mapa();
		waitUntil(() -> !mapa.getMarkers().isEmpty());
		click(R.id.imgLogo);
		click(R.id.btnPendientes);
		ListView servicios = lista(R.id.lstServicios);
		Servicio primero = (Servicio) servicios.getAdapter().getItem(0), segundo = (Servicio) servicios.getAdapter().getItem(1);
		// The central moves the second ahead; a refresh replaces the list behind the open one.
		adelantar(segundo, primero);
		// Changing the map mode starts a refresh, and the wait on the hue shows the redraw
		// happened. The open list still shows the old order, so row 0 is still the first service.
		menuMapa(true);
		waitUntil(() -> !Float.isNaN(mapa.getMarkers().get(0).getIcon().getHue()));
		tap(servicios, 0);
		posicion(new LatLng(primero.getLatitud(), primero.getLongitud()), mapa.getCameraTarget());
		// Reopening the pending list takes the refreshed order, with the second service first. The
		// next refresh, which puts the first service ahead again, must not reorder the open list,
		// so a long press on row 0 opens the second service.
		click(R.id.btnPendientes);
		adelantar(primero, segundo);
		menuMapa(false);
		waitUntil(() -> Float.isNaN(mapa.getMarkers().get(0).getIcon().getHue()));
		pulsacionLarga(servicios, 0);
		waitForScreen(ID_VER_SERVICIO);
		assertEquals(segundo.getIdServicio(), params().getString("idServicio"));
	}

	// ---- traffic

	@Test
	public void traficoContadoresColoresRefrescoYPulsaciones() throws Exception {
		login("operador", "op1234");
		click(R.id.btnTrafico);
		waitForScreen(ID_CONSULTAR_TRAFICO);
		ListView lista = lista(R.id.lstConductores);
		// The legend's number is the count of connected RT1 drivers, worked out from the central
		// with the same rule the map test uses.
		assertEquals(string(R.string.leyenda_trafico, String.valueOf(conectados("RT1"))), text(R.id.conectados));
		assertEquals("9", text(R.id.txtLibres));
		assertEquals("8", text(R.id.txtEnParada));
		assertEquals("2", text(R.id.txtDespachados));
		assertEquals("2", text(R.id.txtOcupados));
		assertEquals("2", text(R.id.txtFueraDeServicio));
		TextView nombre = fila(lista, buscar(lista, R.id.nombre, "1004")).findViewById(R.id.nombre);
		// Driver 1004's name is drawn in violet (ARGB 0xFFBE81F7), the state the map shows with a
		// violet pin.
		assertEquals(0xFFBE81F7, nombre.getCurrentTextColor());
		// State 4 counts as occupied: after the refresh, occupied goes from 2 to 3 and free from 9
		// to 8.
		taxi("1006").put("estado", 4);
		click(R.id.btnRefrescar);
		waitUntil(() -> text(R.id.txtOcupados).equals("3"));
		assertEquals("8", text(R.id.txtLibres));
		lista = lista(R.id.lstConductores);
		int f = buscar(lista, R.id.nombre, "1005");
		tap(lista, f);
		waitForScreen(ID_MAPA_TAXISTA);
		assertEquals("1005", params().getString("CODIGO_CONDUCTOR"));
		atras();
		waitForScreen(ID_CONSULTAR_TRAFICO);
		lista = lista(R.id.lstConductores);
		// The same row index is used after returning, since only the refresh could have reordered
		// the rows. A long press opens the driver's data, and the map screen visited earlier must
		// no longer be loaded.
		pulsacionLarga(lista, f);
		waitForScreen(ID_DATOS_CONDUCTOR);
		assertTrue(params().getString("JSON").contains("1005"));
		assertFalse(fc().isFragmentLoaded(ID_MAPA_TAXISTA));
	}

	@Test
	public void traficoSinTaxisConectadosVaciaLaLista() throws Exception {
		login("operador", "op1234");
		click(R.id.btnTrafico);
		waitForScreen(ID_CONSULTAR_TRAFICO);
		lista(R.id.lstConductores);
		// Estado 0 counts as not connected, so after the refresh the legend reads 0 and the list
		// is empty.
		for (int i = 0; i < central.store().list("conductores").length(); i++) {
			central.store().list("conductores").getJSONObject(i).put("estado", 0);
		}
		click(R.id.btnRefrescar);
		waitUntil(() -> text(R.id.conectados).equals(string(R.string.leyenda_trafico, "0")));
		assertEquals(0, ((ListView) view(R.id.lstConductores)).getAdapter().getCount());
	}

	// ---- information panel

	@Test
	public void panelInformacionListasConCuentasYTaps() throws Exception {
		login("operador", "op1234");
		click(R.id.btnPanelInformacion);
		waitForScreen(ID_PANEL_INFORMACION);
		ListView pendientes = lista(R.id.lstServiciosPendientes);
		ListView asignados = lista(R.id.lstServiciosAsignados);
		ListView reservas = lista(R.id.lstReservasSinAsignar);
		// Each of the three legends carries the number of rows in its own list.
		assertEquals(string(R.string.leyenda_servicios_pendientes, String.valueOf(pendientes.getAdapter().getCount())), text(R.id.txtServiciosPendientes));
		assertEquals(string(R.string.leyenda_servicios_asignados, String.valueOf(asignados.getAdapter().getCount())), text(R.id.txtServiciosAsignados));
		assertEquals(string(R.string.leyenda_reservas_sin_asignar, String.valueOf(reservas.getAdapter().getCount())), text(R.id.txtReservasSinAsignar));
		tap(pendientes, 0);
		waitForScreen(ID_VER_SERVICIO);
		atras();
		waitForScreen(ID_PANEL_INFORMACION);
		tap(lista(R.id.lstServiciosAsignados), 0);
		waitForScreen(ID_VER_SERVICIO);
		atras();
		waitForScreen(ID_PANEL_INFORMACION);
		// An unassigned booking opens the assign screen, while the two service lists open the
		// service view.
		tap(lista(R.id.lstReservasSinAsignar), 0);
		waitForScreen(ID_ASIGNAR_RESERVA);
	}

	// ---- shifts and calls by day

	@Test
	public void turnosYLlamadasDelDiaElegido() throws Exception {
		login("operador", "op1234");
		click(R.id.imgLogo);
		waitForScreen(ID_INFORMACION_EMISORA);
		lista(R.id.lstTurnos);
		click(R.id.btnFrom);
		DatePickerDialog d = dialogo(DatePickerDialog.class);
		Calendar ayer = Calendar.getInstance();
		ayer.add(Calendar.DAY_OF_MONTH, -1);
		d.updateDate(ayer.get(Calendar.YEAR), ayer.get(Calendar.MONTH), ayer.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// %1$td, %1$tm and %1$tY all format the same Calendar, so the button shows yesterday as
		// dd/mm/yyyy.
		assertEquals(String.format("%1$td/%1$tm/%1$tY", ayer), text(R.id.btnFrom));
		click(R.id.btnConsultarInformacion);
		// The test waits for a call that only the chosen day has, then checks that a call from
		// another day is absent.
		waitUntil(() -> buscar(view(R.id.lstLlamadas), R.id.remitente, "600444009") >= 0);
		ListView llamadas = view(R.id.lstLlamadas);
		assertEquals(-1, buscar(llamadas, R.id.remitente, "600111001"));
		ListView turnos = lista(R.id.lstTurnos);
		assertEquals(3, turnos.getAdapter().getCount());
		assertEquals("Mañana", texto(turnos, 0, R.id.descripcion));
		assertEquals("1", texto(turnos, 0, R.id.llamadas_atendidas));
		assertEquals("1", texto(turnos, 0, R.id.llamadas_perdidas));
		tap(llamadas, buscar(llamadas, R.id.remitente, "600444009"));
		assertEquals("tel:600444009", aceptarLlamada().getDataString());
		click(R.id.btnConsultarServicios);
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		Calendar elegido = Calendar.getInstance();
		// The services screen gets the chosen day as milliseconds in "fecha"; only the day of the
		// year is compared, since the time of day can differ.
		elegido.setTimeInMillis(params().getLong("fecha"));
		assertEquals(ayer.get(Calendar.DAY_OF_YEAR), elegido.get(Calendar.DAY_OF_YEAR));
	}

	// ---- drivers

	@Test
	public void conductoresPaginaFiltraYAbrenFichaOMapa() throws Exception {
		login("operador", "op1234");
		elegir(R.id.action_consultar_conductores);
		waitForScreen(ID_CONSULTAR_CONDUCTORES);
		ListView todos = lista(R.id.lstConductores);
		// The first page holds 20 drivers; selecting the last row loads the rest, 27 in all.
		assertEquals(20, todos.getAdapter().getCount());
		todos.setSelection(19);
		waitUntil(() -> todos.getAdapter().getCount() == 27);
		type(R.id.edtConductor, "Serra");
		click(R.id.btnConsultar);
		waitUntil(() -> ((ListView) view(R.id.lstConductores)).getAdapter().getCount() == 1);
		ListView uno = view(R.id.lstConductores);
		assertEquals("1002 Miquel Serra", texto(uno, 0, R.id.nombre));
		// In this list a long press opens the driver's map and a tap opens the driver's card, the
		// other way round from the traffic list.
		pulsacionLarga(uno, 0);
		waitForScreen(ID_MAPA_TAXISTA);
		assertEquals("1002", params().getString("CODIGO_CONDUCTOR"));
		assertFalse(fc().isFragmentLoaded(ID_DATOS_CONDUCTOR));
		atras();
		waitForScreen(ID_CONSULTAR_CONDUCTORES);
		ListView otra = lista(R.id.lstConductores);
		tap(otra, buscar(otra, R.id.nombre, "1004"));
		waitForScreen(ID_DATOS_CONDUCTOR);
		assertEquals("1004 Josep Roca", text(R.id.nombre));
	}

	// ---- driver card

	@Test
	public void fichaConductorBotonesHabilitarRegistroTelefonoYCorreo() throws Exception {
		abrirFichaConductor("1011");
		assertEquals("1011 Xavier Camps", text(R.id.nombre));
		// A driver whose registration is off is drawn in red; once the central sets activo, the
		// name turns black.
		assertEquals(Color.RED, ((TextView) view(R.id.nombre)).getCurrentTextColor());
		click(R.id.btnHabilitarRegistro);
		waitUntil(() -> string(R.string.habilitado_registro).equals(toast()));
		assertTrue(taxi("1011").optBoolean("activo"));
		assertEquals(Color.BLACK, ((TextView) view(R.id.nombre)).getCurrentTextColor());
		// Button i must open screen i with the driver's code; each visit returns to the card
		// before the next click.
		int[] botones = {R.id.btnConsultarReservas, R.id.btnConsultarServicios, R.id.btnPosicion, R.id.btnConsultarLiquidacion};
		int[] pantallas = {ID_CONSULTAR_RESERVAS, ID_CONSULTAR_SERVICIOS, ID_MAPA_TAXISTA, ID_CONSULTAR_LIQUIDACIONES};
		for (int i = 0; i < botones.length; i++) {
			click(botones[i]);
			waitForScreen(pantallas[i]);
			assertEquals("1011", params().getString("CODIGO_CONDUCTOR"));
			atras();
			waitForScreen(ID_DATOS_CONDUCTOR);
		}
		assertEquals("610013710", text(R.id.btnTelefono));
		click(R.id.btnTelefono);
		assertEquals("tel:610013710", aceptarLlamada().getDataString());
		click(R.id.btnEmail);
		assertEquals("xavier.1011@taxi.example", correo());
	}

	@Test
	public void fichaConductorSinTelefonoOQueLaCentralNoHabilita() throws Exception {
		taxi("1002").put("telefono", "");
		abrirFichaConductor("1002");
		// With an empty phone number the button only shows a toast, with no confirmation dialog.
		click(R.id.btnTelefono);
		assertEquals(string(R.string.error_no_se_ha_informado_numero_de_telefono), toast());
		assertNull(abierto(AlertDialog.class));
		// Changing the driver's code at the central makes the enable request fail, which shows the
		// error toast.
		taxi("1002").put("codigo", "X1002");
		click(R.id.btnHabilitarRegistro);
		waitUntil(() -> string(R.string.error_al_habilitar_registro).equals(toast()));
	}

	// ---- subscribers and the subscriber card

	@Test
	public void abonadosPaginaFiltraYAbrenFichaConTarifas() throws Exception {
		login("operador", "op1234");
		elegir(R.id.action_consultar_abonados);
		waitForScreen(ID_CONSULTAR_ABONADOS);
		ListView todos = lista(R.id.lstAbonados);
		assertEquals(20, todos.getAdapter().getCount());
		todos.setSelection(19);
		// Subscribers page the same way: 20 at first, then 22 in all.
		waitUntil(() -> todos.getAdapter().getCount() == 22);
		type(R.id.edtAbonado, "Hotel");
		click(R.id.btnConsultar);
		waitUntil(() -> ((ListView) view(R.id.lstAbonados)).getAdapter().getCount() == 3);
		ListView hoteles = view(R.id.lstAbonados);
		// The code is changed after the list has loaded, so opening the card fails with a
		// not-found toast and the list screen stays.
		central.store().find("abonados", "codigo", "A004").put("codigo", "X004");
		tap(hoteles, buscar(hoteles, R.id.nombre, "A004"));
		waitUntil(() -> string(R.string.error_codigo_no_encontrado).equals(toast()));
		assertEquals(ID_CONSULTAR_ABONADOS, screen());
		tap(hoteles, buscar(hoteles, R.id.nombre, "A001"));
		waitForScreen(ID_DATOS_ABONADO);
		assertEquals("A001 Hotel Diagonal", text(R.id.nombre));
		assertEquals(Color.BLACK, ((TextView) view(R.id.nombre)).getCurrentTextColor());
		assertEquals("933001001", text(R.id.btnTelefono));
		assertEquals(View.VISIBLE, view(R.id.credito).getVisibility());
		ListView tarifas = lista(R.id.lstTarifas);
		assertEquals(5, tarifas.getAdapter().getCount());
		assertEquals("Hotel - Aeroport T1", texto(tarifas, 0, R.id.txtRuta));
		// A tariff with no route hides the route field, and its row shows the requirement instead.
		assertEquals(View.GONE, fila(tarifas, 1).findViewById(R.id.txtRuta).getVisibility());
		assertEquals("MG", texto(tarifas, 1, R.id.txtRequerimiento));
		int[] botones = {R.id.btnConsultarReservas, R.id.btnConsultarServicios, R.id.btnConsultarLiquidacion};
		int[] pantallas = {ID_CONSULTAR_RESERVAS, ID_CONSULTAR_SERVICIOS, ID_CONSULTAR_LIQUIDACIONES};
		for (int i = 0; i < botones.length; i++) {
			click(botones[i]);
			waitForScreen(pantallas[i]);
			assertEquals("A001", params().getString("CODIGO_ABONADO"));
			atras();
			waitForScreen(ID_DATOS_ABONADO);
		}
		click(R.id.btnTelefono);
		assertEquals("tel:933001001", aceptarLlamada().getDataString());
		click(R.id.btnEmail);
		assertEquals("contacto@a001.example", correo());
	}

	@Test
	public void elAbonadoVeSusDatosDesdeElMenu() throws Exception {
		login("abonado", "ab1234");
		// For a subscriber the subscribers item is retitled to its own data and the driver and
		// station items are hidden; the item opens the subscriber's own card.
		assertEquals(string(R.string.datos_abonado), opcion(R.id.action_consultar_abonados).getTitle().toString());
		assertFalse(opcion(R.id.action_consultar_conductores).isVisible());
		assertFalse(opcion(R.id.action_consultar_emisora).isVisible());
		elegir(R.id.action_consultar_abonados);
		waitForScreen(ID_DATOS_ABONADO);
		assertEquals("A001 Hotel Diagonal", text(R.id.nombre));
		assertEquals(5, lista(R.id.lstTarifas).getAdapter().getCount());
	}

	// ---- station card

	@Test
	public void fichaEmisoraBotonesTelefonoYCorreo() throws Exception {
		login("operador", "op1234");
		elegir(R.id.action_consultar_emisora);
		waitForScreen(ID_DATOS_EMISORA);
		assertEquals("RT1 Radio Taxi Centro", text(R.id.nombre));
		click(R.id.btnConsultarReservas);
		waitForScreen(ID_CONSULTAR_RESERVAS);
		atras();
		waitForScreen(ID_DATOS_EMISORA);
		click(R.id.btnConsultarServicios);
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		// The services screen gets the station's description, not its code, in CODIGO_EMISORA.
		assertEquals("Radio Taxi Centro", params().getString("CODIGO_EMISORA"));
		atras();
		waitForScreen(ID_DATOS_EMISORA);
		click(R.id.btnConsultarLiquidacion);
		waitForScreen(ID_CONSULTAR_LIQUIDACIONES);
		atras();
		waitForScreen(ID_DATOS_EMISORA);
		click(R.id.btnTelefono);
		assertEquals("tel:934000100", aceptarLlamada().getDataString());
		click(R.id.btnEmail);
		assertEquals("central@radiotaxi.example", correo());
	}

	// ---- call the central

	@Test
	public void delegadoLlamaALaCentral() throws Exception {
		login("delegado", "de1234");
		click(R.id.btnLlamarCentral);
		// The button's dialog is titled with the call string, and aceptarLlamada then checks its
		// confirmation message and accepts it.
		AlertDialog d = dialogo(AlertDialog.class);
		assertEquals(string(R.string.llamar_central), shadowOf(d).getTitle().toString());
		Intent llamada = aceptarLlamada();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel:934000100", llamada.getDataString());
	}

	@Test
	public void elOperadorNoTieneBotonDeLlamarALaCentral() throws Exception {
		login("operador", "op1234");
		assertEquals(View.GONE, view(R.id.btnLlamarCentral).getVisibility());
	}

	// ---- helpers

	private void abrirParadaP01() {
		// Opens the first zone and then its first stop, which the zone test shows to be stop P01.
		login("operador", "op1234");
		click(R.id.btnZonas);
		waitForScreen(ID_CONSULTAR_ZONAS);
		tap(lista(R.id.lstZonas), 0);
		waitForScreen(ID_CONSULTAR_PARADAS);
		tap(lista(R.id.lstParadas), 0);
		waitForScreen(ID_TAXIS_EN_PARADA);
	}

	private void abrirFichaConductor(String codigo) {
		login("operador", "op1234");
		elegir(R.id.action_consultar_conductores);
		waitForScreen(ID_CONSULTAR_CONDUCTORES);
		lista(R.id.lstConductores);
		type(R.id.edtConductor, codigo);
		click(R.id.btnConsultar);
		waitUntil(() -> ((ListView) view(R.id.lstConductores)).getAdapter().getCount() == 1);
		tap(view(R.id.lstConductores), 0);
		waitForScreen(ID_DATOS_CONDUCTOR);
	}

	private String texto(ListView l, int pos, int id) {
		// fila gives the row's view; the field with that id is read as a TextView.
		return ((TextView) fila(l, pos).findViewById(id)).getText().toString();
	}

	/** The first row whose field id starts with the text, or -1. */
	private int buscar(ListView l, int id, String inicio) {
		// A null list or adapter gives -1, so buscar can be polled inside waitUntil while a list
		// is being rebuilt.
		for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			if (texto(l, i, id).startsWith(inicio)) return i;
		}
		return -1;
	}

	private FragmentController fc() {
		return ((EyGuiaApplication) activity.getApplication()).getFragmentController();
	}

	private Bundle params() {
		// The Bundle of the most recent navigation, which is how screens pass codes and ids to one
		// another.
		return fc().lastParams();
	}

	/** The next started activity with that action (runtime permission requests are skipped). */
	private Intent iniciada(String accion) {
		// Started activities are taken off the queue one by one, so those skipped, such as
		// permission requests, are gone for later calls as well.
		for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
			if (accion.equals(i.getAction())) return i;
		}
		throw new AssertionError("no " + accion);
	}

	/** Accepts the call confirmation and returns the intent it started. */
	private Intent aceptarLlamada() {
		AlertDialog d = dialogo(AlertDialog.class);
		assertEquals(string(R.string.esta_seguro_de_llamar), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's handler starts the call; idle lets it run before the queue is
		// read.
		idle();
		return iniciada(Intent.ACTION_CALL);
	}

	/** The address of the e-mail the chooser was started with. */
	private String correo() {
		Intent chooser = iniciada(Intent.ACTION_CHOOSER);
		// The chooser wraps the real send intent in EXTRA_INTENT, and the first address of its
		// EXTRA_EMAIL array is returned.
		Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", envio.getType());
		return envio.getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
	}

	/** The options menu item as the screen shows it (created and prepared). */
	private MenuItem opcion(int id) {
		// Each call builds a new RoboMenu and both creates and prepares it, so visibility, title
		// and checked state match the screen at that moment.
		Menu m = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m.findItem(id);
	}

	private MenuItem elegir(int id) {
		MenuItem item = opcion(id);
		// A hidden item fails here instead of being chosen; the item is returned after the
		// selection so its checked state can be read.
		assertTrue(item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
		return item;
	}

	/** Ticks the map mode menu item (checkable) as the options menu shows it. */
	private void menuMapa(boolean marcado) {
		assertTrue(opcion(R.id.action_modo_mapa).isCheckable());
		// The item must start opposite to the wanted state and reach it after one selection.
		assertEquals(!marcado, opcion(R.id.action_modo_mapa).isChecked());
		assertEquals(marcado, elegir(R.id.action_modo_mapa).isChecked());
	}

	private JSONObject taxi(String codigo) {
		// Returns the live object in the store, so a put on it changes what the central answers
		// next.
		return central.store().find("conductores", "codigo", codigo);
	}

	private LatLng taxiPos(String codigo) {
		return new LatLng(taxi(codigo).optDouble("latitud"), taxi(codigo).optDouble("longitud"));
	}

	private void posicion(LatLng esperada, LatLng real) {
		// Positions must match within 1e-9 degrees in latitude and longitude.
		assertEquals(esperada.latitude, real.latitude, 1e-9);
		assertEquals(esperada.longitude, real.longitude, 1e-9);
	}

	private int conectados(String emisora) {
		int n = 0;
		for (int i = 0; i < central.store().list("conductores").length(); i++) {
			JSONObject t = central.store().list("conductores").optJSONObject(i);
			// A missing estado reads as 0, so that driver counts as not connected.
			int e = t.optInt("estado");
			n += emisora.equals(t.optString("emisora")) && e != 0 && e != 9 ? 1 : 0;
		}
		return n;
	}

	private Marker marcador(GoogleMap mapa, String codigo) {
		for (Marker m : mapa.getMarkers()) {
			// The title must start with the code followed by a space, so "100" does not match
			// "1002".
			if (m.getTitle().startsWith(codigo + " ")) return m;
		}
		return null;
	}

	/** Moves the service ahead of the other at the central (one minute earlier). */
	private void adelantar(Servicio servicio, Servicio otro) throws Exception {
		Store s = central.store();
		// The service's fecha is set 60000 ms, one minute, before the other's, so it sorts ahead
		// of it at the central.
		Date antes = new Date(Store.parse(s.find("servicios", "id_servicio", otro.getIdServicio()).getString("fecha")).getTime() - 60000);
		s.find("servicios", "id_servicio", servicio.getIdServicio()).put("fecha", Store.format(antes));
	}

	private void buscarTaxi(String texto) {
		click(R.id.btnBuscar);
		AlertDialog d = dialogo(AlertDialog.class);
		// The search dialog's view is its EditText; the positive button runs the search, and idle
		// lets the toast or the camera move happen.
		EditText campo = (EditText) shadowOf(d).getView();
		campo.setText(texto);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
