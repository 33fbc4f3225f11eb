/*
 * Shared string keys and integer identifiers for fragments. The ID_ values passed to executeAction
 * and returned by getFragmentId name screens, while ID_BACK and ID_SALIR name actions.
 */
package info.jalvorix.servigestion.smart.cg.ui;

public interface FragmentsConstants {

	/**
	 * The stored key is the text "tag", not the constant's name, so both writers and readers must
	 * use the constant.
	 */
	static final String BUNDLE_ID_FRAGMENT = "tag";
	static final String BUNDLE_ID_ACTION = "idAction";
	static final String BUNDLE_MESSAGE = "message";
	static final String BUNDLE_PARAMS = "params";

	/**
	 * Values do not rise with declaration order (ID_ACTUALIZAR_APP is 14 after the 60s), so a
	 * range cannot be inferred from position.
	 */
	static final int ID_LOGIN = 1;
	static final int ID_MAPA_TAXISTA = 2;
	static final int ID_CONSULTAR_POSICIONES = 3;
	static final int ID_MENU_OPERADOR = 5;
	static final int ID_SELECCIONAR_IDIOMA = 10;
	static final int ID_CONSULTAR_PARADAS = 20;
	static final int ID_CONSULTAR_ZONAS = 21;
	static final int ID_TAXIS_EN_PARADA = 22;
	static final int ID_CONSULTAR_MAPA_EMISORA = 23;
	static final int ID_CONSULTAR_TRAFICO = 24;
	static final int ID_PANEL_INFORMACION = 25;
	static final int ID_INFORMACION_EMISORA = 26;
	static final int ID_CONSULTAR_RESERVAS = 30;
	static final int ID_ASIGNAR_RESERVA = 31;
	static final int ID_ANULAR_RESERVA = 32;
	static final int ID_BUSCAR_LOCALIZADOR = 33;
	static final int ID_FORMULARIO_RESERVA = 34;
	static final int ID_CONSULTAR_SERVICIOS = 40;
	static final int ID_VER_SERVICIO = 41;
	static final int ID_ASIGNAR_SERVICIO = 42;
	static final int ID_ANULAR_SERVICIO = 43;
	static final int ID_NO_SHOW_SERVICIO = 44;
	static final int ID_MAPA_SERVICIO = 45;
	static final int ID_FINALIZAR_SERVICIO = 46;
	static final int ID_CONSULTAR_LIQUIDACIONES = 47;
	static final int ID_CONSULTAR_CONDUCTORES = 50;
	static final int ID_DATOS_CONDUCTOR = 51;
	static final int ID_CONSULTAR_ABONADOS = 52;
	static final int ID_DATOS_ABONADO = 53;
	static final int ID_DATOS_EMISORA = 54;
	static final int ID_CONSULTAR_TAREAS = 60;
	static final int ID_ACTUALIZAR_APP = 14;
	static final int ID_ACTUALIZAR_PLAY_SERVICES = 15;
	static final int ID_ACTUALIZAR_FRAGMENT = 99;
	static final int ID_DESCONECTAR = 90;
	static final int ID_DESCONEXION = 91;
	/**
	 * The accept and cancel defaults request ID_BACK; a confirmed disconnection requests ID_SALIR.
	 */
	static final int ID_SALIR = 200;
	static final int ID_BACK = 100;

}
