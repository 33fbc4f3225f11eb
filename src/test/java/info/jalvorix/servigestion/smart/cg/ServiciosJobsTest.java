/*
 * Robolectric tests for the service screens. They cover the service list with its paging, filters
 * and timed reload; the lists and settlements opened from driver, station and abonado cards; and
 * the service view and its assign, cancel, no-show, finish and map actions. Each test navigates
 * the UI, then asserts on widgets or on the "servicios" records in the central's store. The shared
 * helpers do the waiting. tocar and cargarTodo keep scrolling to the end so more rows load.
 * esperarTarea waits until no ProgressDialog is showing. contar wraps one of the central's
 * handlers to count its requests.
 */
package info.jalvorix.servigestion.smart.cg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import centralstub.CentralServer;
import centralstub.Handler;
import centralstub.Store;
import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ServiciosJobsTest extends AppHarness {

	/**
	 * Today's services with cancelled ones excluded, 14 ids. The list is kept sorted because tests
	 * compare it with sorted adapter ids. S3011 and S3014 join when cancelled ones are included,
	 * giving 16.
	 */
	private static final List<String> HOY = List.of("S3001", "S3002", "S3003", "S3004", "S3005", "S3006", "S3007", "S3008",
			"S3009", "S3010", "S3012", "S3013", "S3015", "S3016");

	@Test
	public void listaServiciosDesdeMenu() throws Exception {
		login("operador", "op1234");
		click(R.id.btnConsultarServicios);
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		ListView l = lista(R.id.lstServicios);
		// The cancelled filter starts checked. Each checked row's fecha background must equal an
		// exact ARGB value, and an unassigned service shows the pendiente text.
		assertTrue(((CheckBox) view(R.id.excluir_anulados)).isChecked());
		cargarTodo(l, HOY.size());
		assertEquals(HOY, ordenados(ids(l)));
		assertEquals(0xFFBE81F7, fondo(l, "S3005", R.id.fecha));
		assertEquals(0xFFFE9A2E, fondo(l, "S3006", R.id.fecha));
		assertEquals(0xFF04B404, fondo(l, "S3003", R.id.fecha));
		assertEquals(string(R.string.pendiente), textoFila(l, "S3001", R.id.taxista));

		// Clicking toggles the filter off, which adds the two cancelled services.
		click(R.id.excluir_anulados);
		cargarTodo(l, HOY.size() + 2);
		assertEquals(string(R.string.estado_anulado), textoFila(l, "S3014", R.id.estado_servicio));

		// As if 15 s passed without a redraw or scroll: the next tick of the 15 s timer reloads the list.
		srv("S3001").put("taxista", "1012").put("estado", 1);
		Field f = active().getClass().getDeclaredField("ultimaActualizacion");
		f.setAccessible(true);
		idle();
		f.setLong(active(), 0);
		// The wait is tried twice: if the first times out before the timer tick, the second gives
		// it another full wait.
		BooleanSupplier recargada = () -> ids(l).contains("S3001") && textoFila(l, "S3001", R.id.taxista).equals("1012");
		try {
			waitUntil(recargada);
		} catch (AssertionError tarde) {
			waitUntil(recargada);
		}

		tocar(R.id.lstServicios, servicio("S3005"));
		waitForScreen(ID_VER_SERVICIO);
	}

	@Test
	public void listaServiciosDeUnDia() {
		login("operador", "op1234");
		click(R.id.imgLogo);
		waitForScreen(ID_INFORMACION_EMISORA);
		click(R.id.btnFrom);
		elegirFecha(-1);
		click(R.id.btnConsultarServicios);
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		ListView l = lista(R.id.lstServicios);
		assertEquals(View.VISIBLE, view(R.id.fecha).getVisibility());
		assertTrue(ids(l).contains("S3017"));
		Calendar ayer = Calendar.getInstance();
		ayer.add(Calendar.DAY_OF_MONTH, -1);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			assertTrue(((Servicio) l.getAdapter().getItem(i)).isMismoDia(ayer.getTime()));
		}
	}

	@Test
	public void fichaConductorServiciosYLiquidaciones() throws Exception {
		srv("S3018").put("coste", 50.0);
		login("operador", "op1234");
		menu(R.id.action_consultar_conductores);
		waitForScreen(ID_CONSULTAR_CONDUCTORES);
		tocar(R.id.lstConductores, o -> ((Conductor) o).getCodigo().equals("1003"));
		waitForScreen(ID_DATOS_CONDUCTOR);
		click(R.id.btnConsultarServicios);
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		ListView l = lista(R.id.lstServicios);
		assertEquals(List.of("S3009"), ids(l));
		click(R.id.btnFrom);
		elegirFecha(-3);
		click(R.id.btnConsultar);
		waitUntil(() -> ids(l).contains("S3018"));
		assertEquals(List.of("S3009", "S3018"), ordenados(ids(l)));

		atras();
		waitForScreen(ID_DATOS_CONDUCTOR);
		click(R.id.btnConsultarLiquidacion);
		waitForScreen(ID_CONSULTAR_LIQUIDACIONES);
		esperarTarea();
		click(R.id.btnFrom);
		elegirFecha(-3);
		click(R.id.btnConsultar);
		esperarTarea();
		assertEquals("2", text(R.id.txtTotalServiciosRealizados));
		assertEquals("57,00 \u20ac", text(R.id.txtTotalVentas));
		assertEquals("64,00 \u20ac", text(R.id.txtTotalCostes));
		assertEquals("0,90 \u20ac", text(R.id.txtTotalComisiones));
		assertEquals("-7,90 \u20ac", text(R.id.txtTotalBeneficio));
		assertEquals(Color.RED, ((TextView) view(R.id.txtTotalBeneficio)).getCurrentTextColor());
		assertEquals("64,00 \u20ac", text(R.id.txtTotalPendiente));
		assertNotEquals(Color.RED, ((TextView) view(R.id.txtTotalPendiente)).getCurrentTextColor());
		click(R.id.btnFrom);
		elegirFecha(0);
		click(R.id.btnConsultar);
		esperarTarea();
		assertEquals("3,10 \u20ac", text(R.id.txtTotalBeneficio));
		assertNotEquals(Color.RED, ((TextView) view(R.id.txtTotalBeneficio)).getCurrentTextColor());
	}

	@Test
	public void fichaEmisoraFiltraPorTipoDeDestino() {
		login("operador", "op1234");
		menu(R.id.action_consultar_emisora);
		waitForScreen(ID_DATOS_EMISORA);
		click(R.id.btnConsultarServicios);
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		ListView l = lista(R.id.lstServicios);
		assertTrue(ids(l).contains("S3008"));
		((Spinner) view(R.id.spiTipoDestino)).setSelection(1);
		click(R.id.btnConsultar);
		waitUntil(() -> !ids(l).contains("S3008") && ids(l).contains("S3010"));
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Servicio s = (Servicio) l.getAdapter().getItem(i);
			assertTrue(s.getRecogida() + s.getDestino(), (s.getRecogida() + s.getDestino()).contains("Aeroport"));
		}
		atras();
		waitForScreen(ID_DATOS_EMISORA);
		click(R.id.btnConsultarLiquidacion);
		waitForScreen(ID_CONSULTAR_LIQUIDACIONES);
		esperarTarea();
		assertEquals(string(R.string.emisora).toUpperCase(), text(R.id.txtTaxista));
		assertFalse(text(R.id.txtTotalServicios).isEmpty());
	}

	@Test
	public void fichaAbonadoServiciosYLiquidaciones() throws Exception {
		// The counter is installed before login so every cse request is seen. Once the abonado's
		// list has loaded, exactly one has been answered.
		int[] consultas = contar("cse");
		login("abonado", "ab1234");
		menu(R.id.action_consultar_abonados);
		waitForScreen(ID_DATOS_ABONADO);
		click(R.id.btnConsultarServicios);
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		ListView l = lista(R.id.lstServicios);
		assertEquals(List.of("S3003", "S3009"), ordenados(ids(l)));
		esperarTarea();
		assertEquals(1, consultas[0]);
		atras();
		waitForScreen(ID_DATOS_ABONADO);
		click(R.id.btnConsultarLiquidacion);
		waitForScreen(ID_CONSULTAR_LIQUIDACIONES);
		click(R.id.btnFrom);
		elegirFecha(-3);
		click(R.id.btnConsultar);
		esperarTarea();
		assertEquals("2", text(R.id.txtTotalServiciosRealizados));
		assertEquals(View.VISIBLE, view(R.id.layTotalVentas).getVisibility());
	}

	@Test
	public void liquidacionesAbonadoLiteSinLineasOcultas() {
		login("lite", "li1234");
		menu(R.id.action_consultar_abonados);
		waitForScreen(ID_DATOS_ABONADO);
		click(R.id.btnConsultarLiquidacion);
		waitForScreen(ID_CONSULTAR_LIQUIDACIONES);
		esperarTarea();
		waitUntil(() -> !text(R.id.txtTotalServicios).isEmpty());
		for (int id : new int[]{R.id.layTotalVentas, R.id.layTotalCostes, R.id.layTotalComisiones, R.id.layTotalBCParticular, R.id.layTotalBeneficio}) {
			assertEquals(View.GONE, view(id).getVisibility());
		}
		assertEquals(View.VISIBLE, view(R.id.txtTotalCredito).getVisibility());
	}

	@Test
	public void verServicio() throws Exception {
		abrirLista("operador", "op1234");
		srv("S3005").put("observaciones", "Portal azul");
		abrirServicio("S3005");
		assertEquals(string(R.string.estado_servicio_despachado), text(R.id.txtEstado));
		assertEquals(string(R.string.subtitulo_recogida, "Carrer de Mallorca, 401, Barcelona 3\u00ba 2\u00aa"), text(R.id.txtRecogida));
		assertEquals(string(R.string.subtitulo_destino, "Estaci\u00f3 de Fran\u00e7a, Avinguda del Marqu\u00e8s de l'Argentera, Barcelona"), text(R.id.txtDestino));
		assertEquals(string(R.string.subtitulo_taxista_servicio, "1004", "Josep Roca", "1311 NNN"), text(R.id.txtTaxista));
		assertTrue(text(R.id.txtRequerimientos).contains("Aire acondicionado"));
		assertTrue(text(R.id.txtObservaciones).contains("Portal azul"));

		click(R.id.btnLlamar);
		dialogo(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("tel:620004113", llamada());
		click(R.id.btnLlamar);
		dialogo(AlertDialog.class).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		dialogo(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("tel:600222005", llamada());

		atras();
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		abrirServicio("S3008");
		assertEquals(string(R.string.estado_servicio_finalizado), text(R.id.txtEstado));
		// A finished service shows its amount formatted by StringFormater, hides assignment, and
		// can still be duplicated into the form.
		assertEquals(string(R.string.importe_servicio, StringFormater.format(14.5, "##,###.##")), text(R.id.txtImporte));
		assertEquals(View.GONE, view(R.id.btnAsignarServicio).getVisibility());
		click(R.id.btnDuplicarServicio);
		waitForScreen(ID_FORMULARIO_RESERVA);
		waitUntil(() -> text(R.id.edtNombre).equals("Carla Bosch"));
	}

	@Test
	public void asignarServicio() throws Exception {
		abrirLista("operador", "op1234");
		abrirServicio("S3001");
		click(R.id.btnAsignarServicio);
		waitForScreen(ID_ASIGNAR_SERVICIO);
		type(R.id.edtTo, "1021");
		click(R.id.btnAceptar);
		esperarTarea();
		assertEquals(string(R.string.error_taxista_sin_conductor_conectado), toast());
		assertEquals(ID_ASIGNAR_SERVICIO, screen());

		type(R.id.edtTo, "1001");
		click(R.id.btnFecha);
		Calendar manana = Calendar.getInstance();
		manana.add(Calendar.DAY_OF_MONTH, 1);
		elegirFecha(1);
		TimePickerDialog hora = dialogo(TimePickerDialog.class);
		hora.updateTime(10, 30);
		hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(R.id.btnAceptar);
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		assertEquals(string(R.string.servicio_asignado), toast());
		JSONObject s = srv("S3001");
		assertEquals("1001", s.getString("taxista"));
		assertEquals(1, s.getInt("estado"));
		Calendar c = Calendar.getInstance();
		c.setTime(Store.parse(s.getString("fecha")));
		assertEquals(manana.get(Calendar.DAY_OF_YEAR), c.get(Calendar.DAY_OF_YEAR));
		assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void asignarServicioDeOtraEmisora() throws Exception {
		login("operador", "op1234");
		click(R.id.btnLocalizador);
		waitForScreen(ID_BUSCAR_LOCALIZADOR);
		type(R.id.edtLocalizador, "S4001");
		click(R.id.btnBuscar);
		waitForScreen(ID_VER_SERVICIO);
		esperarTarea();
		click(R.id.btnAsignarServicio);
		waitForScreen(ID_ASIGNAR_SERVICIO);
		type(R.id.edtTo, "2002");
		click(R.id.btnAceptar);
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		assertEquals("2002", srv("S4001").getString("taxista"));
	}

	@Test
	public void anularServicio() throws Exception {
		abrirLista("operador", "op1234");
		abrirServicio("S3003");
		click(R.id.btnAnular);
		waitForScreen(ID_ANULAR_SERVICIO);
		ViewGroup motivos = view(R.id.radMotivos);
		// The reasons' ids (radMotivos + n) can equal btnAnular's, so the button is taken by its place.
		ViewGroup raiz = (ViewGroup) motivos.getParent().getParent();
		View anular = raiz.getChildAt(raiz.getChildCount() - 1);
		anular.performClick();
		assertEquals(string(R.string.seleccione_motivo), toast());
		for (int i = 0; i < motivos.getChildCount(); i++) {
			if (((RadioButton) motivos.getChildAt(i)).getText().toString().trim().equals("Cliente anula")) motivos.getChildAt(i).performClick();
		}
		anular.performClick();
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		ListView l = lista(R.id.lstServicios);
		assertEquals(9, srv("S3003").getInt("estado"));
		assertEquals("Cliente anula", srv("S3003").getString("motivo_anulacion"));
		cargarTodo(l, HOY.size() - 1);
		assertFalse(ids(l).contains("S3003"));
		click(R.id.excluir_anulados);
		cargarTodo(l, HOY.size() + 2);
		assertEquals(string(R.string.estado_anulado), textoFila(l, "S3003", R.id.estado_servicio));
	}

	@Test
	public void noShowServicio() throws Exception {
		abrirLista("operador", "op1234");
		abrirServicio("S3004");
		click(R.id.btnNotShowServicio);
		waitForScreen(ID_NO_SHOW_SERVICIO);
		assertEquals(View.GONE, view(R.id.layVenta).getVisibility());
		type(R.id.edtNota, "No baja");
		type(R.id.edtCarrera, "12.5");
		click(R.id.btnAceptar);
		waitForScreen(ID_VER_SERVICIO);
		assertEquals(string(R.string.no_show_servicio_realizado), toast());
		JSONObject s = srv("S3004");
		assertTrue(s.getBoolean("no_show"));
		assertEquals(12.5, s.getDouble("importe_fijo"), 0);
		assertEquals("No baja", s.getString("nota_taxista"));

		esperarTarea();
		atras();
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		abrirServicio("S3003");
		click(R.id.btnNotShowServicio);
		waitForScreen(ID_NO_SHOW_SERVICIO);
		assertEquals(View.VISIBLE, view(R.id.layVenta).getVisibility());
		type(R.id.edtVenta, "45");
		type(R.id.edtCoste, "35");
		click(R.id.btnAceptar);
		waitForScreen(ID_VER_SERVICIO);
		assertEquals(45, srv("S3003").getDouble("venta"), 0);
		assertEquals(35, srv("S3003").getDouble("coste"), 0);
	}

	@Test
	public void mapaServicio() throws Exception {
		abrirLista("operador", "op1234");
		abrirServicio("S3005");
		click(R.id.btnPosicion);
		waitForScreen(ID_MAPA_SERVICIO);
		Field f = active().getClass().getDeclaredField("map");
		f.setAccessible(true);
		// BooleanSupplier cannot throw checked exceptions, so the reflective access is wrapped.
		waitUntil(() -> {
			try {
				return f.get(active()) != null && !((GoogleMap) f.get(active())).getMarkers().isEmpty();
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
		esperarTarea();
		GoogleMap map = (GoogleMap) f.get(active());
		List<Float> colores = new ArrayList<>();
		for (Marker m : map.getMarkers()) colores.add(m.getIcon().getHue());
		assertEquals(List.of(BitmapDescriptorFactory.HUE_YELLOW, BitmapDescriptorFactory.HUE_VIOLET, BitmapDescriptorFactory.HUE_ORANGE,
				BitmapDescriptorFactory.HUE_GREEN), colores);
		assertEquals(41.4036, map.getMarkers().get(0).getPosition().latitude, 1e-6);
		assertFalse(map.getPolylines().isEmpty());
		String texto = text(R.id.txtInformacion);
		assertTrue(texto, texto.startsWith(string(R.string.subtitulo_servicio, "S3005")));
		assertTrue(texto, texto.contains(string(R.string.subtitulo_recogida, "Carrer de Mallorca, 401, Barcelona 3\u00ba 2\u00aa")));
		assertTrue(texto, texto.endsWith(string(R.string.subtitulo_destino, "\nEstaci\u00f3 de Fran\u00e7a, Avinguda del Marqu\u00e8s de l'Argentera, Barcelona")));
	}

	@Test
	public void finalizarServicio() throws Exception {
		abrirLista("operador", "op1234");
		abrirServicio("S3003");
		click(R.id.btnFinalizarServicio);
		waitForScreen(ID_FINALIZAR_SERVICIO);
		type(R.id.edtConductor, "1006");
		type(R.id.edtNombre, "Laura S\u00e1nchez Vidal");
		type(R.id.edtReferencia, "HAB 600");
		type(R.id.edtRutaAbonado, "R02");
		type(R.id.edtNota, "Sin incidencias");
		type(R.id.edtVenta, "42");
		type(R.id.edtCoste, "33");
		click(R.id.btnAceptar);
		waitForScreen(ID_VER_SERVICIO);
		esperarTarea();
		waitUntil(() -> text(R.id.txtEstado).equals(string(R.string.estado_servicio_finalizado)));
		assertEquals(string(R.string.importe_servicio, StringFormater.format(42.0, "##,###.##")), text(R.id.txtImporte));
		JSONObject s = srv("S3003");
		assertEquals("Laura S\u00e1nchez Vidal", s.getString("nombre"));
		assertEquals("HAB 600", s.getString("referencia"));
		assertEquals("R02", s.getString("ruta_abonado"));
		assertEquals("1006", s.getString("taxista"));
		assertEquals(42, s.getDouble("venta"), 0);
		assertEquals(33, s.getDouble("coste"), 0);
	}

	@Test
	public void finalizarServicioMuestraLaPregunta() {
		abrirLista("operador", "op1234");
		abrirServicio("S3006");
		click(R.id.btnFinalizarServicio);
		waitForScreen(ID_FINALIZAR_SERVICIO);
		assertEquals(string(R.string.finalizar_servicio, "S3006", "Passeig de Gr\u00e0cia, 43, Barcelona"), text(R.id.txtSubTitulo));
	}

	@Test
	public void filtroCambiadoConConsultaEnCursoNoMezclaFilas() {
		login("operador", "op1234");
		synchronized (central.store()) {
			click(R.id.btnConsultarServicios);
			waitForScreen(ID_CONSULTAR_SERVICIOS);
			// Leaving and coming back while the first page loads takes its loading dialog away.
			controller.pause().resume();
			idle();
			click(R.id.excluir_anulados);
		}
		ListView l = lista(R.id.lstServicios);
		cargarTodo(l, HOY.size() + 2);
		List<String> todos = new ArrayList<>(HOY);
		todos.addAll(List.of("S3011", "S3014"));
		assertEquals(ordenados(todos), ordenados(ids(l)));
	}

	@Test
	public void importesConComaDecimal() throws Exception {
		abrirLista("operador", "op1234");
		abrirServicio("S3003");
		click(R.id.btnFinalizarServicio);
		waitForScreen(ID_FINALIZAR_SERVICIO);
		type(R.id.edtVenta, "42,50");
		type(R.id.edtCoste, "33,25");
		click(R.id.btnAceptar);
		waitForScreen(ID_VER_SERVICIO);
		assertEquals(42.5, srv("S3003").getDouble("venta"), 0);
		assertEquals(33.25, srv("S3003").getDouble("coste"), 0);

		esperarTarea();
		atras();
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		abrirServicio("S3004");
		click(R.id.btnFinalizarServicio);
		waitForScreen(ID_FINALIZAR_SERVICIO);
		type(R.id.edtCarrera, "12,5");
		click(R.id.btnAceptar);
		waitForScreen(ID_VER_SERVICIO);
		assertEquals(12.5, srv("S3004").getDouble("carrera"), 0);

		esperarTarea();
		atras();
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		abrirServicio("S3006");
		click(R.id.btnNotShowServicio);
		waitForScreen(ID_NO_SHOW_SERVICIO);
		type(R.id.edtCarrera, "7,5");
		click(R.id.btnAceptar);
		waitForScreen(ID_VER_SERVICIO);
		assertEquals(7.5, srv("S3006").getDouble("carrera"), 0);
	}

	@Test
	public void finalizarServicioSinConductorSobreviveAlRecrear() {
		abrirLista("operador", "op1234");
		abrirServicio("S3005");
		click(R.id.btnFinalizarServicio);
		waitForScreen(ID_FINALIZAR_SERVICIO);
		type(R.id.edtConductor, "");
		controller.recreate();
		activity = controller.get();
		waitForScreen(ID_FINALIZAR_SERVICIO);
		assertEquals("", text(R.id.edtConductor));
	}

	@Test
	public void mapaServicioSinDestino() throws Exception {
		srv("S3005").remove("destino");
		abrirLista("operador", "op1234");
		abrirServicio("S3005");
		click(R.id.btnPosicion);
		waitForScreen(ID_MAPA_SERVICIO);
		waitUntil(() -> text(R.id.txtInformacion).startsWith(string(R.string.subtitulo_servicio, "S3005")));
		assertEquals(string(R.string.subtitulo_servicio, "S3005") + "\n" + string(R.string.subtitulo_recogida, "Carrer de Mallorca, 401, Barcelona 3\u00ba 2\u00aa"),
				text(R.id.txtInformacion));
	}

	private void abrirLista(String user, String pass) {
		login(user, pass);
		click(R.id.btnConsultarServicios);
		waitForScreen(ID_CONSULTAR_SERVICIOS);
		lista(R.id.lstServicios);
	}

	/**
	 * Waits for the loading to end and for the id subtitle, since the screen shows before its
	 * data.
	 */
	private void abrirServicio(String id) {
		tocar(R.id.lstServicios, servicio(id));
		waitForScreen(ID_VER_SERVICIO);
		esperarTarea();
		waitUntil(() -> text(R.id.txtIdServicio).equals(string(R.string.subtitulo_servicio, id)));
	}

	private static Predicate<Object> servicio(String id) {
		return o -> ((Servicio) o).getIdServicio().equals(id);
	}

	/**
	 * Returns -1 when no loaded row matches or the adapter is null.
	 */
	private int posicion(ListView l, Predicate<Object> p) {
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			if (p.test(l.getAdapter().getItem(i))) return i;
		}
		return -1;
	}

	/**
	 * While no loaded row matches, scrolls to the last one so the next page loads. The click
	 * passes a freshly built row view, with the position used as both position and id.
	 */
	private void tocar(int listId, Predicate<Object> p) {
		ListView l = view(listId);
		waitUntil(() -> {
			if (l.getAdapter() != null && l.getAdapter().getCount() > 0 && posicion(l, p) < 0) l.setSelection(l.getAdapter().getCount() - 1);
			return posicion(l, p) >= 0;
		});
		int i = posicion(l, p);
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		idle();
	}

	/** Scrolls to the end until the list holds n rows. */
	private void cargarTodo(ListView l, int n) {
		// Needs exactly n rows: more rows than expected never satisfy the wait either.
		waitUntil(() -> {
			if (l.getAdapter() != null && l.getAdapter().getCount() > 0) l.setSelection(l.getAdapter().getCount() - 1);
			return ids(l).size() == n;
		});
	}

	private List<String> ids(ListView l) {
		List<String> out = new ArrayList<>();
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) out.add(((Servicio) l.getAdapter().getItem(i)).getIdServicio());
		return out;
	}

	/**
	 * Sorts a copy in natural order, so the comparison does not depend on the adapter's order.
	 */
	private static List<String> ordenados(List<String> l) {
		List<String> out = new ArrayList<>(l);
		out.sort(null);
		return out;
	}

	private View fila(ListView l, String id) {
		int i = posicion(l, servicio(id));
		return l.getAdapter().getView(i, null, l);
	}

	private String textoFila(ListView l, String id, int campo) {
		return ((TextView) fila(l, id).findViewById(campo)).getText().toString();
	}

	/**
	 * The field's background must be a ColorDrawable; its ARGB int is returned.
	 */
	private int fondo(ListView l, String id, int campo) {
		return ((ColorDrawable) fila(l, id).findViewById(campo).getBackground()).getColor();
	}

	/** Counts the requests of one ws command that the central answers. */
	private int[] contar(String ws) throws Exception {
		// The current handler is read from CentralServer's private map and wrapped, and the
		// wrapper counts each request before delegating. The array is returned so the caller sees
		// the live count; requests made before this call are not counted.
		Field f = CentralServer.class.getDeclaredField("handlers");
		f.setAccessible(true);
		Handler h = ((Map<String, Handler>) f.get(central)).get(ws);
		int[] n = {0};
		central.on(ws, c -> {
			n[0]++;
			return h.handle(c);
		});
		return n;
	}

	private JSONObject srv(String id) {
		return central.store().find("servicios", "id_servicio", id);
	}

	/**
	 * Done when no ProgressDialog that was shown is still showing.
	 */
	private void esperarTarea() {
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
			return true;
		});
	}

	/**
	 * Takes the first intent started after idle and drains the rest, so the next call sees only
	 * later intents.
	 */
	private String llamada() {
		idle();
		Intent i = shadowOf(activity).getNextStartedActivity();
		while (shadowOf(activity).getNextStartedActivity() != null) ;
		assertEquals(Intent.ACTION_CALL, i.getAction());
		return i.getDataString();
	}
}
