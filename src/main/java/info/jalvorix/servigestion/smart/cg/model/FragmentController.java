package info.jalvorix.servigestion.smart.cg.model;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import info.jalvorix.servigestion.smart.cg.EyGuiaApplication;
import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ui.AbstractDialogFragment;
import info.jalvorix.servigestion.smart.cg.ui.DesconectarFragment;
import info.jalvorix.servigestion.smart.cg.ui.EyFragment;
import info.jalvorix.servigestion.smart.cg.ui.FragmentsConstants;
import info.jalvorix.servigestion.smart.cg.ui.MenuOperadorFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.BuscarLocalizadorFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.ConsultarAbonadosFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.ConsultarConductoresFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.ConsultarInformacionEmisoraFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.ConsultarMapaEmisoraFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.ConsultarParadasFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.ConsultarTaxisEnParadaFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.ConsultarTraficoFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.ConsultarZonasFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.MostrarDatosAbonadoFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.MostrarDatosConductorFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.MostrarDatosEmisoraFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.PanelInformacionFragment;
import info.jalvorix.servigestion.smart.cg.ui.misc.AvisoDesconexionFragment;
import info.jalvorix.servigestion.smart.cg.ui.misc.LoginFragment;
import info.jalvorix.servigestion.smart.cg.ui.misc.SeleccionarIdiomaFragment;
import info.jalvorix.servigestion.smart.cg.ui.reserva.AnularReservaFragment;
import info.jalvorix.servigestion.smart.cg.ui.reserva.ConsultarReservasFragment;
import info.jalvorix.servigestion.smart.cg.ui.reserva.FormularioReservaFragment;
import info.jalvorix.servigestion.smart.cg.ui.reserva.ModificarReservaFragment;
import info.jalvorix.servigestion.smart.cg.ui.servicio.AnularServicioFragment;
import info.jalvorix.servigestion.smart.cg.ui.servicio.AsignarServicioFragment;
import info.jalvorix.servigestion.smart.cg.ui.servicio.ConsultarLiquidacionesFragment;
import info.jalvorix.servigestion.smart.cg.ui.servicio.ConsultarServiciosFragment;
import info.jalvorix.servigestion.smart.cg.ui.servicio.FinalizarServicioFragment;
import info.jalvorix.servigestion.smart.cg.ui.servicio.MapaServicioFragment;
import info.jalvorix.servigestion.smart.cg.ui.servicio.NoShowServicioFragment;
import info.jalvorix.servigestion.smart.cg.ui.servicio.VerServicioFragment;
import info.jalvorix.servigestion.smart.cg.ui.tarea.ConsultarTareasFragment;
import info.jalvorix.servigestion.smart.cg.ui.taxista.ConsultarPosicionesTaxistaFragment;
import info.jalvorix.servigestion.smart.cg.ui.taxista.MapaTaxistaFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase es la encargada de crear los fragmentos y de mantener su estado. Tiene un modelo de datos interno 
 * formado por dos <i>stack</i> o pilas.
 * <ul>
 * <li><b>fragmentsStack:</b> lista de identificadores de fragments que se almacenar&aacute;n para poder obtener el <i>&uacute;ltimo</i></li>
 * <li><b>paramsStack:</b> lista de <i>param</i> que se almacenar&aacute;n para poder obtener el <i>&uacute;ltimo</i></li>
 * </ul>
 * 
 */
public class FragmentController implements FragmentsConstants {

	/**
	 * Key para guardar el valor de los fragmentos en un <i>bundle</i>
	 */
	public static final String SAVED_VALUES_FRAGMENTS = "fragmentsStack";
	/**
	 * Key para guardar el valor de los parametros en un <i>bundle</i>
	 */
	public static final String SAVED_VALUES_PARAMS = "params";
	/**
	 * Key para guardar el valor del icono de la barra de acci&oacute;n en un <i>bundle</i>
	 */
	public static final String SAVED_VALUES_ACTION_BAR_ICON = "actionBarIcon";

	
	/**
	 * Fragment ids, with their parameters at the same position, are kept in two parallel lists;
	 * only the last entry of each is read back.
	 */
	private static final String TAG = "FragmentController";

	private EyGuiaApplication application;
	
	private List<Integer> fragmentsStack;
	private List<Bundle> paramsStack;
	private EyFragment activeFragment;
	private int actionBarIcon;

	/**
	 * Constructor de la clase.
	 * 
	 * @param application aplicaci&oacute;n de la que se obtiene el {@link BusinessBroker}
	 */
	public FragmentController(EyGuiaApplication application) {
		// The icon defaults to the launcher drawable until the caller sets another one or a
		// restore replaces it.
		this.application = application;
		this.actionBarIcon = R.drawable.ic_launcher;
	}
	
	/**
	 * Guarda el estado de una instancia de la clase {@link FragmentController}
	 * 
	 * @return {@link Bundle}
	 */
	public Bundle saveInstanceState() {
		Bundle saveInstanceState = new Bundle();
		// Both stacks are stored as JSON text so they fit in the bundle as plain strings; the
		// business broker then adds its own data to the same bundle.
		saveInstanceState.putString(SAVED_VALUES_FRAGMENTS, saveFragments(fragmentsStack).toString());
		saveInstanceState.putString(SAVED_VALUES_PARAMS, saveParams(getParams()).toString());
		saveInstanceState.putInt(SAVED_VALUES_ACTION_BAR_ICON, actionBarIcon);			
		getBusinessBroker().saveData(saveInstanceState);
		return saveInstanceState;
	}
	
	/**
	 * Restaura una instancia de la clase {@link FragmentController}
	 * 
	 */
	public void restoreInstanceState() {
		
		// The bundle comes from the broker and not from the platform's saved state, so it must
		// have been passed to saveData first. A missing key gives a null string, which restores an
		// empty stack, and the icon comes back as 0.
		Bundle actualBundle = getBusinessBroker().restoreData();
				
		fragmentsStack = restoreFragments(actualBundle.getString(SAVED_VALUES_FRAGMENTS));
		paramsStack = restoreParams(actualBundle.getString(SAVED_VALUES_PARAMS));
		actionBarIcon = actualBundle.getInt(SAVED_VALUES_ACTION_BAR_ICON);
	}	
	
	/**
	 * Obtiene el identificador del fragmento a mostrar.<br>
	 * Si el usuario no est&aacute; logueado devolver&aacute; el del login. Si lo est&aacute; y el &uacute;ltimo 
	 * fragmento cargado es el del login, devolver&aacute; el del mapa del taxista o el del men&uacute; del operador; 
	 * si no, el del &uacute;ltimo fragmento cargado.
	 * 
	 * @return id 
	 */
	public int getIdStatusFragment() {
		// After a login the login screen is replaced by the taxi map when a taxi driver code is
		// set, and by the operator menu otherwise. An empty stack returns 0, which loadFragment
		// sends to the default case.
		if (getBusinessBroker().getAplicacion().isLogin()) {
			if (lastFragment() == ID_LOGIN) {
				// Throws if the driver code is null; only an empty string counts as having no
				// driver.
				if(!getBusinessBroker().getAplicacion().getCodigoTaxista().isEmpty()){
					return ID_MAPA_TAXISTA;
				}else{
					return ID_MENU_OPERADOR;
				}
			}
			return lastFragment();
		} else {
			return ID_LOGIN;
		}
	}
	
	/**
	 * Obtiene {@code true} o {@code false} en base si la referencia al fragmento si ha sido cargada o no
	 * 
	 * @return boolean
	 */
	public boolean isFragmentLaunched() {
		return activeFragment != null;
	}
	
	/**
	 * Obtiene la referencia a un fragmento.<br>
	 * Si no est&aacute; cargada se crea a partir del &uacute;ltimo identificador almacenado en la pila fragmentos.<br>
	 * Si tampoco hay ninguno, se crea el fragmento por defecto.
	 * 
	 * @return {@link EyFragment}
	 */
	public EyFragment getActiveFragment() {
		EyFragment fragment = activeFragment;
		if (fragment == null) {
			// The fragment built here is not stored as the active fragment, so each call creates a
			// new instance until setActiveFragment is called.
			fragment = loadFragment(lastFragment(), lastParams());
		}
		return fragment;
	}

	/**
	 * Guarda la referencia al fragmento que se pasa como par&aacute;metro.
	 * 
	 * @param activeFragment
	 */
	public void setActiveFragment(EyFragment activeFragment) {
		this.activeFragment = activeFragment;
	}

	/**
	 * Crea un fragmento seg&uacute;n el identificador, y le pasa el {@link Bundle} como argumentos
	 * 
	 * @param idFragment
	 * @param params
	 * @return EyFragment
	 */
	public EyFragment loadFragment(int idFragment, Bundle params) {
		EyFragment fragmentoActivo;
		Log.i(TAG, "Fragment "+idFragment);
		switch (idFragment) {
		// The ids match the constants in FragmentsConstants and are stored in the stack and in the
		// saved JSON, so changing a number breaks stacks restored from an earlier save.
		case ID_LOGIN:
			fragmentoActivo = LoginFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_MAPA_TAXISTA:
			fragmentoActivo = MapaTaxistaFragment.newInstance(getArguments(idFragment, params));
			break;			
		case ID_MENU_OPERADOR:
			fragmentoActivo = MenuOperadorFragment.newInstance(getArguments(idFragment, params));			
			break;
		case ID_FORMULARIO_RESERVA:
			fragmentoActivo = FormularioReservaFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_CONSULTAR_RESERVAS:
			fragmentoActivo = ConsultarReservasFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_ASIGNAR_RESERVA:
			fragmentoActivo = ModificarReservaFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_ANULAR_RESERVA:
			fragmentoActivo = AnularReservaFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_VER_SERVICIO:
			fragmentoActivo = VerServicioFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_ASIGNAR_SERVICIO:
			fragmentoActivo = AsignarServicioFragment.newInstance(getArguments(idFragment, params));		
			break;
		case ID_NO_SHOW_SERVICIO:
			fragmentoActivo = NoShowServicioFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_CONSULTAR_SERVICIOS:
			fragmentoActivo = ConsultarServiciosFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_ANULAR_SERVICIO:
			fragmentoActivo = AnularServicioFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_FINALIZAR_SERVICIO:
			fragmentoActivo = FinalizarServicioFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_MAPA_SERVICIO:
			fragmentoActivo = MapaServicioFragment.newInstance(getArguments(idFragment, params));	
			break;
		case ID_CONSULTAR_TAREAS:
			fragmentoActivo = ConsultarTareasFragment.newInstance(getArguments(idFragment, params));	
			break;
		case ID_CONSULTAR_LIQUIDACIONES:
			fragmentoActivo = ConsultarLiquidacionesFragment.newInstance(getArguments(idFragment, params));
			break;		
		case ID_SELECCIONAR_IDIOMA:
			fragmentoActivo = SeleccionarIdiomaFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_CONSULTAR_POSICIONES:
			fragmentoActivo = ConsultarPosicionesTaxistaFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_CONSULTAR_CONDUCTORES:
			fragmentoActivo = ConsultarConductoresFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_CONSULTAR_ABONADOS:
			fragmentoActivo = ConsultarAbonadosFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_DATOS_CONDUCTOR:
			fragmentoActivo = MostrarDatosConductorFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_DATOS_ABONADO:
			fragmentoActivo = MostrarDatosAbonadoFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_BUSCAR_LOCALIZADOR:
			fragmentoActivo = BuscarLocalizadorFragment.newInstance(getArguments(idFragment, params));				
			break;
		case ID_DATOS_EMISORA:
			fragmentoActivo = MostrarDatosEmisoraFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_CONSULTAR_PARADAS:
			fragmentoActivo = ConsultarParadasFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_CONSULTAR_ZONAS:
			fragmentoActivo = ConsultarZonasFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_TAXIS_EN_PARADA:
			fragmentoActivo = ConsultarTaxisEnParadaFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_CONSULTAR_MAPA_EMISORA:
			fragmentoActivo = ConsultarMapaEmisoraFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_CONSULTAR_TRAFICO:
			fragmentoActivo = ConsultarTraficoFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_PANEL_INFORMACION:
			fragmentoActivo = PanelInformacionFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_INFORMACION_EMISORA:
			fragmentoActivo = ConsultarInformacionEmisoraFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_DESCONECTAR:
			fragmentoActivo = DesconectarFragment.newInstance(getArguments(idFragment, params));
			break;
		case ID_DESCONEXION:
			fragmentoActivo = AvisoDesconexionFragment.newInstance(getArguments(idFragment, params));			
			break;	

		// An unknown id still shows the taxi map, but the unknown id itself goes onto the stack,
		// so it is the one restored later.
		default:
			fragmentoActivo = MapaTaxistaFragment.newInstance(getArguments(idFragment, params));
			Log.w(TAG, "No se ha encontrado el identificador del fragment " + idFragment);	
			break;
		}
			
		// Dialog fragments are shown with no title and cannot be dismissed with back or an outside
		// tap.
		if(AbstractDialogFragment.class.isAssignableFrom(fragmentoActivo.getClass())){
			AbstractDialogFragment dialog = (AbstractDialogFragment) fragmentoActivo;
			// estilo sin t&iacute;tulo
			dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			dialog.setCancelable(false);
		}
		// si no es el último de la pila lo añado a la lista
		if ( !(idFragment == lastFragment()) ) {
			addFragment(idFragment);
			// A null entry is pushed as well, so the two stacks keep the same length and
			// positions.
			addParams(params);
		}		
		return fragmentoActivo;
	}
	
	/**
	 * Elimina el &uacute;ltimo elemento de las pilas de {@link FragmentController#fragmentsStack} y 
	 * {@link FragmentController#paramsStack}.
	 * 
	 */
	public void removeLastFragment() {
		if (!getFragments().isEmpty()) {
			Log.i(TAG, "RemoveFragment "
					+ getFragments().get(getFragments().size() - 1));
			// The broker's saved state for the removed id is discarded before the id leaves the
			// stack.
			getBusinessBroker().removeInstanceState(getFragments().get(getFragments().size() - 1));
			getFragments().remove(getFragments().size() - 1);
			if(!getParams().isEmpty()){
				getParams().remove(getParams().size() - 1);
			}
			printStackFragmentsId();	
		}
	}
	
	/**
	 * Obtiene {@code true} o {@code false} seg&uacute;n si se encuentra o no el identificar proporcionado en la 
	 * pila de fragments
	 * 
	 * @param id del fragment a buscar
	 * @return boolean
	 */
	public boolean isFragmentLoaded(Integer id) {
		// getFragments never returns null, so the null check is never true.
		return (getFragments() == null ? false : getFragments().contains(id));
	}
	
	/**
	 * Elimina todos los identificadores encontrados en la pila, desde el &uacute;ltimo cargado hasta
	 * el objetivo
	 * 
	 * @param idTarget id del fragment objetivo hasta donde se desea borrar
	 */
	public void removeFragments(Integer idTarget) {
		Integer id;
		while (!getFragments().isEmpty()) {
			id = getFragments().get(getFragments().size() - 1);
			if (id.equals(idTarget)) {
				break;
			}
			Log.i("FC", "Borrando Fragment " + id);
			// removeFragment ya elimina tambi&eacute;n los par&aacute;metros del fragmento
			removeFragment();
		}
	}

	/**
	 * Created lazily, so the stack exists even before a restore or after one that failed.
	 */
	private List<Integer> getFragments() {
		if (fragmentsStack == null) {
			fragmentsStack = new ArrayList<Integer>();
		}
		return fragmentsStack;
	}
	
	/**
	 * Almacena en la pila de fragmentos el identificador proporcionado
	 * 
	 * @param id identificador del fragmento
	 */
	private void addFragment(int id) {		
		getFragments().add(Integer.valueOf(id));
	}
	
	/**
	 * Elimina el &uacute;ltimo fragmento almacenado en la pila de fragmentos.
	 */
	private void removeFragment(){
		if (!getFragments().isEmpty()) {
			Log.d(TAG, "RemoveFragment "
					+ getFragments().get(getFragments().size() - 1));
			getBusinessBroker().removeInstanceState(getFragments().get(getFragments().size() - 1));
			getFragments().remove(getFragments().size() - 1);
			if(!getParams().isEmpty()){
				getParams().remove(getParams().size() - 1);
			}
			printStackFragmentsId();
		}	
	}
	
	private void printStackFragmentsId(){
		Log.d(TAG, "Fragment stack ");
		Iterator<Integer> it = getFragments().iterator();
		while (it.hasNext()) {
			Log.d(TAG, "Fragment "+ it.next());
		}
	}
	
	/**
	 * Borra el fragmento y la pila.
	 */
	private void clearFragments() {
		// Both stacks are cleared so they keep the same length and positions.
		activeFragment = null;
		getFragments().clear();
		getParams().clear();
	}
	
	/**
	 * Obtiene el &uacute;ltimo fragmento almacenado en la pila. 
	 * 
	 * @return identificador del &uacute;ltimo fragmento o 0
	 */
	public int lastFragment() {
		// 0 means an empty stack; no fragment in loadFragment uses that id.
		if (getFragments().isEmpty()) {
			return 0;
		}
		return getFragments().get(getFragments().size() - 1);
	}

	/**
	 * Obtiene la pila
	 * 
	 * @return pila
	 */
	private List<Bundle> getParams() {
		if (paramsStack == null) {
			paramsStack = new ArrayList<Bundle>();
		}
		return paramsStack;
	}

	private void addParams(Bundle params) {
		getParams().add(params);
	}

	/**
	 * Returns null both when the stack is empty and when the top fragment was pushed without
	 * params.
	 */
	public Bundle lastParams() {
		if (getParams().isEmpty()) {
			return null;
		} else {
			return getParams().get(getParams().size() - 1);
		}
	}
	
	private BusinessBroker getBusinessBroker() {
		return application.getBusinessBroker();
	}
	
	public void setActionBarIcon(int actionBarIcon) {
		this.actionBarIcon = actionBarIcon;	
	}

	public int getActionBarIcon() {
		return this.actionBarIcon;
	}
	
	public void reset() {
		getBusinessBroker().clearBundles();
		clearFragments();		
	}	
	
	private Bundle getArguments(int idFragment, Bundle params) {
		Bundle arguments = new Bundle();
		// The fragment reads back its own id under "tag" and its params under "params"; the params
		// key is left out when there are none.
		arguments.putInt("tag", idFragment);
		if(params!=null){
			arguments.putBundle("params", params);
		}
		return arguments;
	}	
	
	private JSONArray saveFragments(List<Integer> fragments) {
		
		JSONArray jsonArray = new JSONArray();
		if(fragments != null){
			for(int i=0; i<fragments.size(); i++ ){
				jsonArray.put(fragments.get(i));
			}
		}
		Log.d(TAG, "saveFragments "+ jsonArray.toString());	
		return jsonArray;
	}
	
	private List<Integer> restoreFragments(String fragmentsAsString) {
		
		List<Integer> fragmentList = new ArrayList<Integer>();
		if(fragmentsAsString != null){
			JSONArray jsonArray;
			Log.d(TAG, "restoreFragments "+ fragmentsAsString);
			try {
				jsonArray = new JSONArray(fragmentsAsString);
				for (int i=0; i<jsonArray.length(); i++){
				
					fragmentList.add(jsonArray.getInt(i));
				 }
			} catch (JSONException e) {
				Log.e(TAG, "restoreFragments", e);
			}	
		}
		return fragmentList;	
	}
	
	/**
	 * Each bundle becomes an array of one-key objects, and a null bundle becomes an empty array,
	 * so the positions still line up with the fragment stack. Example: {a=1,b=x} becomes
	 * [{"a":1},{"b":"x"}].
	 */
	private JSONArray saveParams(List<Bundle> params){
		
		JSONArray jsonArray = new JSONArray();
		try{
			JSONArray jsonBundle;
			for(Bundle bundle : params){
				jsonBundle = new JSONArray();
				if(bundle != null){
					Iterator<String> it = bundle.keySet().iterator();
					while(it.hasNext()) {
						String key = it.next();
						JSONObject jsonObject = new JSONObject();
						// Values that JSON cannot hold directly go in through JSONObject's
						// conversion rules, so complex bundle values may come back different.
						jsonObject.put(key, bundle.get(key));
						jsonBundle.put(jsonObject);
					}
				}
				jsonArray.put(jsonBundle);
			}
		}catch (JSONException e) {
			Log.e(TAG, "saveParams", e);
		}	
		Log.d(TAG, "saveParams "+ jsonArray.toString());
		return jsonArray;	
	}
	
	private List<Bundle> restoreParams(String paramsAsString){
	List<Bundle> paramList = new ArrayList<Bundle>();
		if(paramsAsString != null){
			JSONArray jsonArray;	
			Log.d(TAG, "restoreParams "+ paramsAsString);	
			try{
				jsonArray = new JSONArray(paramsAsString);
				for (int i=0; i<jsonArray.length(); i++){
					JSONArray jsonBundle = jsonArray.getJSONArray(i);
					// An empty array turns back into null, so a bundle saved with no keys is also
					// restored as null rather than as an empty bundle.
					if(jsonBundle.length() == 0){
						paramList.add(null);
					}else{
						// cada elemento de la pila se guard&oacute; como un array con un objeto por clave
						Bundle bundle = new Bundle();
						for (int j=0; j<jsonBundle.length(); j++){
							JSONObject jsonObject = jsonBundle.getJSONObject(j);
							Iterator<String> it = jsonObject.keys();
							while(it.hasNext()){
								Object key = it.next();
								// Every value is restored as a string, so a number saved with
								// putInt must be read back with getString after a restore.
								bundle.putString(key.toString(), jsonObject.getString(key.toString()));
							}
						}
						paramList.add(bundle);
					}
				}
			}catch (JSONException e) {
				Log.e(TAG, "restoreParams", e);
			}	
		}
		return paramList;	
	}
}
