/*
 * Robolectric tests that drive the reservation screens through the app's own UI: the list, the
 * detail, cancelling, the locator search, the booking form and the tasks list. Each test logs in
 * with a role and moves between screens with click, menu and tap. Because results arrive
 * asynchronously, it waits on waitForScreen or waitUntil before asserting. It then checks widgets
 * or reads the saved records in the central's "reservas" store. Some tests edit a store record
 * before logging in, so the screens load that data. The helpers at the end find views in an open
 * dialog first, read row ids from list adapters, and set dates through the picker dialogs.
 */
package info.jalvorix.servigestion.smart.cg;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import centralstub.Store;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.ui.DelayAutoCompleteTextView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReservasJobsTest extends AppHarness {

	// --- list (30)

	@Test
	public void listaDelDiaPaginaFiltraFechasYAnuladas() {
		login("operador", "op1234");
		abrirReservas();
		ListView l = lista(R.id.lstReservas);
		// The first page holds 10 rows. Selecting row 9, the last loaded one, makes the list fetch
		// more, after which it holds 14. R1004 is still absent then, because excluir_anulados
		// starts checked.
		assertEquals(10, l.getAdapter().getCount());
		assertTrue(visible(fila(l, 0), R.id.dia));
		assertFalse(visible(fila(l, 1), R.id.dia));
		assertEquals("R1001", campo(fila(l, 0), R.id.idReserva));
		// For this role the row's nombre field stays hidden; the transfers test shows the
		// opposite.
		assertFalse(visible(fila(l, 0), R.id.nombre));
		assertTrue(visible(R.id.btnNuevaReserva));
		l.setSelection(9);
		waitUntil(() -> l.getAdapter().getCount() == 14);
		assertFalse(ids(l).contains("R1004"));

		((CheckBox) view(R.id.excluir_anulados)).setChecked(false);
		click(R.id.btnConsultar);
		waitUntil(() -> ids(l).contains("R1004"));
		assertTrue(visible(fila(l, posicion(l, "R1004")), R.id.anulada));
		assertFalse(visible(fila(l, 0), R.id.anulada));

		// fechasLista(1) sets From and To to tomorrow and reloads; in this data that day holds
		// just R1017 and R1018.
		fechasLista(1);
		waitUntil(() -> ids(l).equals(List.of("R1017", "R1018")));
		assertTrue(campo(fila(l, 0), R.id.dia).length() > 0);
	}

	/**
	 * Opened from driver 1004's card (row 3 of the drivers list), the list is narrowed to that
	 * driver, headed by its code, and offers no new booking. Opened from the station card, it
	 * shows a full first page with no header.
	 */
	@Test
	public void listaDesdeLasFichasDeConductorYEmisora() {
		login("operador", "op1234");
		menu(R.id.action_consultar_conductores);
		waitForScreen(ID_CONSULTAR_CONDUCTORES);
		ListView conductores = lista(R.id.lstConductores);
		tap(conductores, 3);
		waitForScreen(ID_DATOS_CONDUCTOR);
		click(R.id.btnConsultarReservas);
		waitForScreen(ID_CONSULTAR_RESERVAS);
		ListView l = lista(R.id.lstReservas);
		assertEquals(List.of("R1002"), ids(l));
		assertEquals(string(R.string.conductor) + " : 1004", text(R.id.txtTaxista));
		assertFalse(visible(R.id.btnNuevaReserva));

		volverAlMenu();
		menu(R.id.action_consultar_emisora);
		waitForScreen(ID_DATOS_EMISORA);
		click(R.id.btnConsultarReservas);
		waitForScreen(ID_CONSULTAR_RESERVAS);
		ListView todas = lista(R.id.lstReservas);
		waitUntil(() -> ids(todas).size() == 10);
		assertFalse(visible(R.id.txtTaxista));
	}

	/**
	 * An abonado sees only its own reservations, whether the list is opened from the menu button
	 * or from its card. Its new-booking form comes locked to its code and prefilled with its
	 * pickup address. Accepting with no date picked saves a booking timed now, allowing 120000 ms
	 * (two minutes) of drift.
	 */
	@Test
	public void abonadoVeSusReservasYReservaParaYa() throws Exception {
		login("abonado", "ab1234");
		abrirReservas();
		assertEquals(List.of("R1002", "R1013"), ids(lista(R.id.lstReservas)));
		assertFalse(visible(R.id.btnNuevaReserva));

		menu(R.id.action_consultar_abonados);
		waitForScreen(ID_DATOS_ABONADO);
		click(R.id.btnConsultarReservas);
		waitForScreen(ID_CONSULTAR_RESERVAS);
		assertEquals(List.of("R1002", "R1013"), ids(lista(R.id.lstReservas)));
		assertEquals(string(R.string.abonado) + " : A001", text(R.id.txtTaxista));

		volverAlMenu();
		click(R.id.btnNuevaReserva);
		waitForScreen(ID_FORMULARIO_RESERVA);
		waitUntil(() -> text(R.id.txtAbonado).length() > 0);
		assertEquals("A001", text(R.id.edtAbonado));
		assertFalse(view(R.id.edtAbonado).isEnabled());
		assertNotEquals(View.VISIBLE, view(R.id.btnConsultarAbonado).getVisibility());
		waitUntil(() -> text(R.id.edtRecogida).equals("Avinguda Diagonal, 640, Barcelona"));
		// The count is taken before saving, so the new record is the one at index antes of the
		// stored array.
		int antes = central.store().list("reservas").length();
		click(R.id.btnAceptar);
		waitForScreen(ID_MENU_OPERADOR);
		JSONObject r = central.store().list("reservas").getJSONObject(antes);
		assertEquals("A001", r.getString("abonado"));
		assertTrue(Math.abs(Store.parse(r.getString("fecha")).getTime() - System.currentTimeMillis()) < 120000);
	}

	/**
	 * The transfers role loses the tasks menu item, and its rows show the client and abonado
	 * names.
	 */
	@Test
	public void operadorDeTransfersVeNombresYNoVeTareas() {
		login("transfers", "tr1234");
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_consultar_tareas).isVisible());
		abrirReservas();
		ListView l = lista(R.id.lstReservas);
		assertEquals(List.of("R2001", "R2002"), ids(l));
		assertEquals("Mr. James Brown", campo(fila(l, 0), R.id.nombre));
		assertEquals("Hotel Arts", campo(fila(l, 0), R.id.abonado));
	}

	/**
	 * A long press on row 1 (R1018) goes straight to the edit form. Saving returns to the list,
	 * and the store then holds the edited name.
	 */
	@Test
	public void pulsacionLargaAbreSoloElFormularioYGuarda() throws Exception {
		login("operador", "op1234");
		abrirReservas();
		ListView l = lista(R.id.lstReservas);
		fechasLista(1);
		waitUntil(() -> ids(l).equals(List.of("R1017", "R1018")));
		pulsacionLarga(l, 1);
		waitForScreen(ID_FORMULARIO_RESERVA);
		waitUntil(() -> text(R.id.edtNombre).equals("Carlos Ruiz"));
		type(R.id.edtNombre, "Carlos Ruiz Soler");
		click(R.id.btnAceptar);
		waitForScreen(ID_CONSULTAR_RESERVAS);
		assertEquals("Carlos Ruiz Soler", reserva("R1018").getString("nombre"));
	}

	// --- detail (31)

	@Test
	public void detalleAsignaConductorYHoraYLuegoDesasigna() throws Exception {
		login("operador", "op1234");
		abrirDetalle("R1003");
		assertEquals("Marta Vila", text(R.id.btnInfNombre));
		click(R.id.btnFechaRecogida);
		elegirFecha(1, 10, 15);
		type(R.id.edtPara, "1006");
		waitUntil(() -> toast() != null && toast().startsWith("David Soler"));
		click(R.id.btnAsignar);
		waitForScreen(ID_CONSULTAR_RESERVAS);
		assertEquals(string(R.string.reserva_asignada), toast());
		JSONObject r = reserva("R1003");
		assertEquals("1006", r.getString("taxista"));
		assertEquals(fecha(1, 10, 15), r.getString("fecha"));

		// The booking now falls on tomorrow, so the list must be moved to that day before its row
		// can be found.
		fechasLista(1);
		abrirDetalleDesdeLista("R1003");
		assertEquals("1006", text(R.id.edtPara));
		type(R.id.edtPara, "");
		click(R.id.btnAsignar);
		waitForScreen(ID_CONSULTAR_RESERVAS);
		assertEquals(string(R.string.reserva_desasignada), toast());
		assertFalse(reserva("R1003").has("taxista"));
	}

	/**
	 * Telephones start an ACTION_CALL with a tel: URI, and the pickup starts a geo: VIEW intent
	 * aimed at the Maps app package. Duplicar copies the booking but leaves the date empty and
	 * shows the number-of-bookings row; Cancelar returns to the detail. Modificar hides that row
	 * and keeps the stored requirement checked.
	 */
	@Test
	public void detalleDuplicaModificaLlamaYAbreElMapa() {
		login("operador", "op1234");
		abrirDetalle("R1003");
		assertEquals("- Aire acondicionado", text(R.id.btnInfRequerimientos));
		click(R.id.btnInfTelefonos);
		Intent llamada = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel:600111003", llamada.getDataString());
		click(R.id.btnInfRecogida);
		Intent mapa = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mapa.getAction());
		assertEquals("com.google.android.apps.maps", mapa.getPackage());
		assertTrue(mapa.getDataString().startsWith("geo:") && mapa.getDataString().contains("Mallorca"));

		click(R.id.btnDuplicar);
		waitForScreen(ID_FORMULARIO_RESERVA);
		waitUntil(() -> text(R.id.edtNombre).equals("Marta Vila"));
		assertEquals("Carrer de Mallorca, 401, Barcelona", text(R.id.edtRecogida));
		assertEquals("", text(R.id.btnFechaRecogida));
		assertEquals(View.VISIBLE, view(R.id.layNumeroReservas).getVisibility());
		click(R.id.btnCancelar);
		waitForScreen(ID_ASIGNAR_RESERVA);

		click(R.id.btnModificar);
		waitForScreen(ID_FORMULARIO_RESERVA);
		waitUntil(() -> text(R.id.edtNombre).equals("Marta Vila"));
		assertEquals(View.GONE, view(R.id.layNumeroReservas).getVisibility());
		waitUntil(() -> text(R.id.txtEmisora).length() > 0);
		click(R.id.btnRequerimientos);
		CheckBox aire = fila(view(R.id.lstRequerimientos), 0).findViewById(R.id.chkRequerimiento);
		assertTrue(aire.isChecked());
	}

	@Test
	public void enviarDatosGuardaYAbreLaImagenDelBloqueVisible() {
		// Clears the paths scanned by earlier tests. The old image is deleted so that a non-zero
		// length proves this click wrote the file under Pictures/PanelControl.
		ShadowMediaScannerConnection.reset();
		login("operador", "op1234");
		abrirDetalle("R1003");
		File imagen = new File(android.os.Environment.getExternalStoragePublicDirectory(
				android.os.Environment.DIRECTORY_PICTURES), "PanelControl/reserva.jpg");
		imagen.delete();
		click(R.id.btnEnviarDatos);
		assertTrue(imagen.length() > 0);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(imagen.getPath()));
	}

	/**
	 * The record is edited in the store before login, so the detail loads a driver from station
	 * TR1. Station and driver code must land in separate fields, and every toast shown, at least
	 * two, must name that driver.
	 */
	@Test
	public void taxistaDeOtraEmisoraSeSeparaSinLaBarra() throws Exception {
		reserva("R1003").put("taxista", "2002").put("emisora_taxista", "TR1");
		login("operador", "op1234");
		abrirDetalle("R1003");
		waitUntil(() -> ShadowToast.shownToastCount() >= 2);
		assertEquals("TR1", text(R.id.edtEmisora));
		assertEquals("2002", text(R.id.edtPara));
		for (String t : toasts()) assertTrue(t, t.startsWith("Sof\u00eda Medina"));
	}

	@Test
	public void detalleSinTelefonosNoMarcaNada() throws Exception {
		reserva("R1003").put("telefono_principal", "");
		login("operador", "op1234");
		abrirDetalle("R1003");
		shadowOf(activity).clearNextStartedActivities();
		click(R.id.btnInfTelefonos);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// --- cancel (32)

	@Test
	public void anularPideMotivoYLaListaLaMuestraAnulada() throws Exception {
		login("operador", "op1234");
		abrirDetalle("R1003");
		click(R.id.btnAnular);
		waitForScreen(ID_ANULAR_RESERVA);
		RadioGroup motivos = view(R.id.radMotivos);
		assertEquals(3, motivos.getChildCount());
		click(R.id.btnAnular);
		assertEquals(string(R.string.seleccione_motivo), toast());
		((RadioButton) motivos.getChildAt(1)).performClick();
		click(R.id.btnAnular);
		waitForScreen(ID_CONSULTAR_RESERVAS);
		assertEquals(3, reserva("R1003").getInt("estado"));
		assertEquals("M02", reserva("R1003").getString("motivo_anulacion"));
		ListView l = lista(R.id.lstReservas);
		((CheckBox) view(R.id.excluir_anulados)).setChecked(false);
		click(R.id.btnConsultar);
		waitUntil(() -> ids(l).contains("R1003"));
		assertTrue(visible(fila(l, posicion(l, "R1003")), R.id.anulada));
	}

	// --- locator (33)

	@Test
	public void localizadorAbreReservaServicioOAvisa() {
		login("operador", "op1234");
		click(R.id.btnLocalizador);
		waitForScreen(ID_BUSCAR_LOCALIZADOR);
		type(R.id.edtLocalizador, "R1003");
		click(R.id.btnBuscar);
		waitForScreen(ID_ASIGNAR_RESERVA);
		waitUntil(() -> text(R.id.txtIdReserva).equals("R1003"));
		menu(android.R.id.home);
		waitForScreen(ID_BUSCAR_LOCALIZADOR);
		type(R.id.edtLocalizador, "S3001");
		click(R.id.btnBuscar);
		waitForScreen(ID_VER_SERVICIO);
		menu(android.R.id.home);
		waitForScreen(ID_BUSCAR_LOCALIZADOR);
		type(R.id.edtLocalizador, "X999");
		click(R.id.btnBuscar);
		waitUntil(() -> string(R.string.error_localizador_no_encontrado).equals(toast()));
		assertEquals(ID_BUSCAR_LOCALIZADOR, screen());
	}

	@Test
	public void localizadorMuestraElTeclado() {
		login("operador", "op1234");
		click(R.id.btnLocalizador);
		waitForScreen(ID_BUSCAR_LOCALIZADOR);
		assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}

	// --- form (34)

	@Test
	public void nuevaReservaConAutocompletadoPrecioYVuelta() throws Exception {
		login("operador", "op1234");
		int antes = central.store().list("reservas").length();
		click(R.id.btnNuevaReserva);
		waitForScreen(ID_FORMULARIO_RESERVA);
		waitUntil(() -> text(R.id.txtEmisora).length() > 0);
		type(R.id.edtTelefonoPrincipal, "600999001");
		type(R.id.edtNombre, "Eva Puig");
		elegirDireccion(R.id.edtRecogida, "Diagonal 640", "Avinguda Diagonal, 640, Barcelona");
		elegirDireccion(R.id.edtDestino, "Aeroport T1", "Aeroport de Barcelona T1, El Prat de Llobregat");
		click(R.id.btnFechaRecogida);
		elegirFecha(1, 10, 30);
		type(R.id.edtPax, "3");
		click(R.id.btnRequerimientos);
		ListView req = view(R.id.lstRequerimientos);
		fila(req, 1).findViewById(R.id.chkRequerimiento).performClick();
		click(R.id.btnAceptarRequerimientos);
		// Row 5 of the driver picker resolves to 1006. As in the other lookups, focus leaves the
		// code field before the test waits for the name.
		click(R.id.btnConsultarConductor);
		ListView items = lista(R.id.lstItems);
		tap(items, 5);
		view(R.id.edtNombre).requestFocus();
		waitUntil(() -> text(R.id.txtConductor).equals("David Soler"));
		((CheckBox) view(R.id.chkPrecioPresupuesto)).setChecked(true);
		// The budgeted price is filled asynchronously after the box is checked. The test waits for
		// it to leave 0.00 and keeps the value to compare with the stored one.
		waitUntil(() -> !text(R.id.edtPrecioPresupuesto).equals("0.00"));
		String precio = text(R.id.edtPrecioPresupuesto);
		((CheckBox) view(R.id.chkVuelta)).setChecked(true);
		click(R.id.btnAceptar);
		waitUntil(() -> central.store().list("reservas").length() == antes + 1);

		JSONObject ida = central.store().list("reservas").getJSONObject(antes);
		assertEquals("Eva Puig", ida.getString("nombre"));
		assertEquals("600999001", ida.getString("telefono_principal"));
		// The coordinates come from the resolved suggestions, not from the typed text.
		assertEquals(41.3934, ida.getJSONObject("recogida").getDouble("latitud"), 1e-6);
		assertEquals(41.2889, ida.getJSONObject("destino").getDouble("latitud"), 1e-6);
		assertEquals(fecha(1, 10, 30), ida.getString("fecha"));
		assertEquals(3, ida.getInt("pax"));
		assertEquals("1006", ida.getString("taxista"));
		assertEquals(Double.parseDouble(precio), ida.getDouble("precio_presupuesto"), 0.001);
		// The requirement ticked in row 1 must appear in the stored array, checked through the
		// string MG.
		assertTrue(ida.getJSONArray("requerimientos").toString().contains("MG"));

		waitUntil(() -> text(R.id.edtRecogida).startsWith("Aeroport"));
		assertEquals(ID_FORMULARIO_RESERVA, screen());
		assertEquals("Avinguda Diagonal, 640, Barcelona", text(R.id.edtDestino));
		assertFalse(((CheckBox) view(R.id.chkVuelta)).isChecked());
		click(R.id.btnFechaRecogida);
		elegirFecha(1, 18, 0);
		click(R.id.btnAceptar);
		waitForScreen(ID_MENU_OPERADOR);
		// The return leg is the record right after the outbound one, with the outbound destination
		// as its pickup.
		JSONObject vuelta = central.store().list("reservas").getJSONObject(antes + 1);
		assertEquals("Aeroport de Barcelona T1, El Prat de Llobregat", vuelta.getJSONObject("recogida").getString("via"));

		abrirReservas();
		ListView l = lista(R.id.lstReservas);
		fechasLista(1);
		// Both legs fall on tomorrow, so both appear once the list covers that day.
		waitUntil(() -> ids(l).contains(vuelta.optString("id_reserva")));
		assertTrue(ids(l).contains(ida.getString("id_reserva")));
	}

	/**
	 * Typing abonado A001 and leaving the field fills its name, default route, phone, fixed price
	 * and pickup. Choosing user row 1 and route row 1 from the pickers then replaces the route,
	 * the sale price (18.00) and the destination.
	 */
	@Test
	public void formularioBuscaAbonadoUsuarioYRuta() {
		login("operador", "op1234");
		menu(R.id.action_nueva_reserva);
		waitForScreen(ID_FORMULARIO_RESERVA);
		waitUntil(() -> text(R.id.txtEmisora).length() > 0);
		view(R.id.edtAbonado).requestFocus();
		type(R.id.edtAbonado, "A001");
		view(R.id.edtNombre).requestFocus();
		waitUntil(() -> text(R.id.txtAbonado).equals("Hotel Diagonal"));
		waitUntil(() -> text(R.id.txtRutaAbonado).equals("Hotel - Aeroport T1"));
		assertEquals("933001001", text(R.id.edtTelefonoPrincipal));
		assertEquals("39.00", text(R.id.edtImporteFijo));
		assertEquals("Avinguda Diagonal, 640, Barcelona", text(R.id.edtRecogida));

		click(R.id.btnConsultarUsuarioAbonado);
		tap(lista(R.id.lstItems), 1);
		waitUntil(() -> text(R.id.txtUsuarioAbonado).equals("Marc Roca"));
		click(R.id.btnConsultarRutaAbonado);
		tap(lista(R.id.lstItems), 1);
		waitUntil(() -> text(R.id.txtRutaAbonado).equals("Hotel - Estaci\u00f3 de Sants"));
		assertEquals("18.00", text(R.id.edtVenta));
		assertEquals("Estaci\u00f3 de Sants, Pla\u00e7a dels Pa\u00efsos Catalans, Barcelona", text(R.id.edtDestino));
	}

	/**
	 * Aceptar runs its checks in order: a missing or unresolved pickup, then an unresolved
	 * destination (an empty one passes), then a missing driver for a past date such as yesterday.
	 * With driver 1006 set, Aceptar reveals the finish-service section instead of saving.
	 */
	@Test
	public void formularioCompruebaRecogidaDestinoYConductorParaFechaPasada() {
		login("operador", "op1234");
		menu(R.id.action_nueva_reserva);
		waitForScreen(ID_FORMULARIO_RESERVA);
		waitUntil(() -> text(R.id.txtEmisora).length() > 0);
		click(R.id.btnAceptar);
		assertEquals(string(R.string.error_direccion_recogida), toast());
		type(R.id.edtRecogida, "Carrer inventat 1");
		click(R.id.btnAceptar);
		assertEquals(string(R.string.error_direccion_recogida), toast());
		elegirDireccion(R.id.edtRecogida, "Balmes 150", "Carrer de Balmes, 150, Barcelona");
		type(R.id.edtDestino, "Carrer inventat 2");
		click(R.id.btnAceptar);
		assertEquals(string(R.string.error_direccion_destino), toast());
		type(R.id.edtDestino, "");
		click(R.id.btnFechaRecogida);
		elegirFecha(-1, 10, 0);
		click(R.id.btnAceptar);
		assertEquals(string(R.string.error_falta_conductor), toast());
		view(R.id.edtConductor).requestFocus();
		type(R.id.edtConductor, "1006");
		view(R.id.edtNombre).requestFocus();
		waitUntil(() -> text(R.id.txtConductor).equals("David Soler"));
		click(R.id.btnAceptar);
		assertEquals(View.VISIBLE, view(R.id.layFinalizarServicio).getVisibility());
	}

	/**
	 * The block holds the store's monitor while a suggestion is picked. The click must still
	 * return within 10000 ms and show the chosen text at once, so choosing does not wait on the
	 * store. Once the lock is released the progress dialog closes and the text turns black.
	 */
	@Test
	public void sugerenciaElegidaSeVeYSeResuelveSinDetenerLaPantalla() {
		login("operador", "op1234");
		click(R.id.btnNuevaReserva);
		waitForScreen(ID_FORMULARIO_RESERVA);
		waitUntil(() -> text(R.id.txtEmisora).length() > 0);
		DelayAutoCompleteTextView campo = view(R.id.edtRecogida);
		campo.requestFocus();
		campo.setText("Diagonal 640");
		// Advances the main looper by 800 ms so the delayed filter fires.
		ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
		waitUntil(() -> campo.getAdapter().getCount() > 0);
		campo.showDropDown();
		idle();
		long antes = System.currentTimeMillis();
		synchronized (central.store()) {
			((ListPopupWindow) ReflectionHelpers.getField(campo, "mPopup")).performItemClick(0);
			assertTrue(System.currentTimeMillis() - antes < 10000);
			assertEquals("Avinguda Diagonal, 640, Barcelona", campo.getText().toString());
		}
		waitUntil(() -> abierto(ProgressDialog.class) == null);
		assertEquals(Color.BLACK, campo.getCurrentTextColor());
	}

	// --- tasks (60)

	@Test
	public void tareasPaginanYUnaDeReservaAbreElFormulario() {
		login("operador", "op1234");
		menu(R.id.action_consultar_tareas);
		waitForScreen(ID_CONSULTAR_TAREAS);
		ListView l = lista(R.id.lstTareas);
		assertEquals(10, l.getAdapter().getCount());
		l.setSelection(9);
		waitUntil(() -> l.getAdapter().getCount() == 12);
		tap(l, 0);
		assertEquals(ID_CONSULTAR_TAREAS, screen());
		tap(l, 5);
		waitForScreen(ID_FORMULARIO_RESERVA);
		waitUntil(() -> text(R.id.edtNombre).equals("Marc Roca"));
		assertEquals("933001001", text(R.id.edtTelefonoPrincipal));
		assertEquals("Avinguda Diagonal, 640, Barcelona", text(R.id.edtRecogida));
		assertEquals("Aeroport de Barcelona T1, El Prat de Llobregat", text(R.id.edtDestino));
		waitUntil(() -> text(R.id.txtRutaAbonado).equals("Hotel - Aeroport T1"));
	}

	// --- helpers

	/** The view in the open dialog, else in the active screen (screens left behind keep their views). */
	@Override
	protected <T extends View> T view(int id) {
		// Runs pending main-thread work first, so a dialog or fragment that was just opened is
		// found. The active fragment's root is searched before the activity because ids repeat
		// across screens.
		idle();
		View v = enDialogo(id);
		View raiz = active() == null ? null : ((Fragment) active()).getView();
		if (v == null && raiz != null) v = raiz.findViewById(id);
		return (T) (v != null ? v : activity.findViewById(id));
	}

	private void abrirReservas() {
		click(R.id.btnConsultarReservas);
		waitForScreen(ID_CONSULTAR_RESERVAS);
	}

	private void volverAlMenu() {
		// Presses Up once for each screen left on the way back to the operator menu.
		while (screen() != ID_MENU_OPERADOR) {
			menu(android.R.id.home);
		}
	}

	private void abrirDetalle(String id) {
		abrirReservas();
		abrirDetalleDesdeLista(id);
	}

	/**
	 * Waits for the row to load, taps it by position, then waits for the detail to show the same
	 * id, since the screen can appear before its data.
	 */
	private void abrirDetalleDesdeLista(String id) {
		ListView l = lista(R.id.lstReservas);
		waitUntil(() -> ids(l).contains(id));
		tap(l, posicion(l, id));
		waitForScreen(ID_ASIGNAR_RESERVA);
		waitUntil(() -> text(R.id.txtIdReserva).equals(id));
	}

	private static String campo(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString();
	}

	private static boolean visible(View fila, int id) {
		return fila.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private boolean visible(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Reads each adapter item as a Reserva. A null adapter yields an empty list, so posicion then
	 * gives -1.
	 */
	private static List<String> ids(ListView l) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			ids.add(((Reserva) l.getAdapter().getItem(i)).getIdReserva());
		}
		return ids;
	}

	private static int posicion(ListView l, String id) {
		return ids(l).indexOf(id);
	}

	private JSONObject reserva(String id) {
		return central.store().find("reservas", "id_reserva", id);
	}

	/**
	 * Toast text is read by reflection from each shadow's text field, in the order the toasts were
	 * shown.
	 */
	private static List<String> toasts() {
		List<String> out = new ArrayList<>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			out.add(ReflectionHelpers.getField(Shadow.extract(t), "text"));
		}
		return out;
	}

	/**
	 * Moves today by dias, letting Calendar carry across month ends, then sets the time with
	 * seconds and milliseconds zeroed. For example, dia(1, 10, 15) is tomorrow at 10:15:00.000
	 * whatever the current time.
	 */
	private static Calendar dia(int dias, int hora, int minuto) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dias);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hora, minuto, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Uses Store's own format, so the result can be compared as a string with a stored fecha.
	 */
	private static String fecha(int dias, int hora, int minuto) {
		return Store.format(dia(dias, hora, minuto).getTime());
	}

	/** From and To of the list set to that day, then Consultar. */
	private void fechasLista(int dias) {
		// From is set before To, both to the same day, and the list reloads only after both are
		// set.
		for (int boton : new int[]{R.id.btnFrom, R.id.btnTo}) {
			click(boton);
			elegirFecha(dias);
		}
		click(R.id.btnConsultar);
	}

	/** The date picker, then the time picker, of the picker stand-in. */
	private void elegirFecha(int dias, int hora, int minuto) {
		// Picking the date opens the time dialog. updateTime and then the positive button commit
		// the time, and idle lets the result reach the form.
		elegirFecha(dias);
		TimePickerDialog t = dialogo(TimePickerDialog.class);
		t.updateTime(hora, minuto);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Types into an address field, lets the delayed filter run and picks the first suggestion. */
	private void elegirDireccion(int id, String texto, String esperada) {
		DelayAutoCompleteTextView campo = view(id);
		campo.requestFocus();
		campo.setText(texto);
		ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
		waitUntil(() -> campo.getAdapter().getCount() > 0);
		campo.showDropDown();
		idle();
		// mPopup is the popup of the platform AutoCompleteTextView, reached by reflection to click
		// its first row. The chosen address is then resolved behind a progress dialog, so the text
		// is checked only after that dialog closes.
		ListPopupWindow popup = ReflectionHelpers.getField(campo, "mPopup");
		popup.performItemClick(0);
		waitUntil(() -> abierto(ProgressDialog.class) == null);
		assertEquals(esperada, campo.getText().toString());
	}
}
