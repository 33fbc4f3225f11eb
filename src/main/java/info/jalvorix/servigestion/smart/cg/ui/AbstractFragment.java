/*
 * Base class for the app's fragments. When attached, it takes the BusinessBroker from
 * MainActivity's application and keeps the activity as a FragmentIterationListener. Navigation
 * requests are packed into a Bundle and handed to that listener by executeAction. It builds the
 * options menu from getIdOptionsMenu and shows or hides items according to the broker's user
 * flags. It tracks one AsyncTask at a time with a modal progress dialog, which is dismissed on
 * pause. Saved state is stored in the broker, keyed by fragment id. It also offers helpers for
 * phone calls, email, maps, notification sounds and screenshots.
 */
package info.jalvorix.servigestion.smart.cg.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import info.jalvorix.servigestion.smart.cg.MainActivity;
import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Abonado;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.model.BusinessBroker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONException;

/**
 * Clase base de los fragmentos de la aplicación
 */
public abstract class AbstractFragment extends Fragment implements EyFragment, View.OnClickListener, FragmentsConstants {

	/**
	 * Set in onAttach only when the activity implements FragmentIterationListener, and cleared in
	 * onDetach; executeAction dereferences it for any non-zero action id, so navigation needs an
	 * attached fragment whose activity implements the interface.
	 */
	private FragmentIterationListener callback = null;
	private BusinessBroker businessBroker;
	/**
	 * True when the configured screen size is xlarge. The screen-size values are 1 to 4 and only
	 * xlarge (4) has bit 4 set, so a large screen (3) gives 3 & 4 = 0 and leaves this false.
	 */
	private boolean requireDirtyMenuButtonHack = false;
	private View rootView;

	private ProgressDialog dialog;
	private ProgressDialog barProgressDialog;
	private Handler updateBarHandler;
	/**
	 * Only the last task passed to executeTask is kept; isTaskExecuting, isExecuteTask and
	 * cancelTask see that one alone.
	 */
	private AsyncTask<Object,Object,?> task;

	/**
	 * Optional view with id layCentrales, or null when the layout has none; its visibility drives
	 * the action_central menu item.
	 */
	private View layCentrales;

	/**
	 * Gate checked by saveInstanceState; nothing in this class changes it from true.
	 */
	private boolean bundleSave = true;

	@Override
    public void setBusinessBroker(BusinessBroker businessBroker) {
		this.businessBroker = businessBroker;
    }

    @Override
    public void onAttach(Activity activity){
        Log.i(getLogTag(), "onAttach");
        super.onAttach(activity);
		// The cast to MainActivity means attaching to any other activity throws ClassCastException
		// here, before the listener check below runs.
		setBusinessBroker(((MainActivity)activity).getAplicacion().getBusinessBroker());
        // On extra-large screens the MENU button is opened manually,
        // temporarily forcing the screen size to large (see onClick)
        requireDirtyMenuButtonHack = (activity.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0;

        try {
            // On failure the error is only logged and callback stays null.
            callback = (FragmentIterationListener) activity;
        } catch (ClassCastException e) {
            Log.e(getLogTag(), "El Activity debe implementar la interfaz FragmentIterationListener", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** This determines if the up affordance in the action bar should be shown. */
    protected boolean isDisplayHomeAsUpEnabled() {
        // The up arrow is offered only for non-root fragments that are currently attached to an
        // activity.
        return (!isRootFragment() && (getActivity() != null));
    }

    @Override
    public void onClick(View view){
        // The logo image opens the options menu; its listener is set in onActivityCreated only
        // when a menu resource exists.
        if (view.getId() == R.id.imgLogos) {
            if (requireDirtyMenuButtonHack) {
                Configuration config = getActivity().getResources()
                        .getConfiguration();
                // Clears the xlarge bits and sets large: size 4 & ~4 gives 0, then 0 | 3 gives 3.
                // This changes the shared Configuration object in place, and nothing here restores
                // it.
                config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
                config.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
            }
            getActivity().openOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate a menu to be displayed in the toolbar
        if (getIdOptionsMenu() != -1) inflater.inflate(getIdOptionsMenu(), menu);
        // Runs after the inflate, so items added by the superclass come after this fragment's menu
        // items.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up navigation acts only when the up affordance is enabled, but the event is consumed
        // (true) in either case.
        case android.R.id.home:
            Log.i(getLogTag(), "Options");
            if (isDisplayHomeAsUpEnabled()) {
                executeAction("Back", ID_BACK);
            }
            return true;
        case R.id.action_nueva_reserva:
            executeAction("Nueva reserva", ID_FORMULARIO_RESERVA);
            return true;
        case R.id.action_central:
            // Reveals the central panel; onPrepareOptionsMenu then hides this item while the panel
            // is visible.
            if (layCentrales != null) layCentrales.setVisibility(View.VISIBLE);
            return true;
        case R.id.action_actualizar_app:
            executeAction("Update app", ID_ACTUALIZAR_APP);
            return true;
        case R.id.action_actualizar_play_services:
            executeAction("Update play services", ID_ACTUALIZAR_PLAY_SERVICES);
            return true;
        case R.id.action_seleccionar_idioma:
            // executeAction nests this flag bundle under the key "params".
            Bundle idioma = new Bundle();
            idioma.putBoolean("actualizar_idioma", true);
            executeAction("Seleccionar idioma", ID_SELECCIONAR_IDIOMA, idioma);
            return true;
        case R.id.action_consultar_conductores:
            executeAction("Consultar Conductores", ID_CONSULTAR_CONDUCTORES);
            return true;
        case R.id.action_consultar_abonados:
            // A subscriber is sent to their own data through ComprobarAbonadoTask with the loading
            // dialog shown; other users open the subscriber list.
            if (getBusinessBroker().isAbonado()) {
                executeTask(new ComprobarAbonadoTask(getBusinessBroker().getAplicacion().getCodigoAbonado()), true);
            } else {
                executeAction("Consultar Abonados", ID_CONSULTAR_ABONADOS);
            }
            return true;
        case R.id.action_consultar_emisora:
            executeAction("Datos Emisora", ID_DATOS_EMISORA);
            return true;
        case R.id.action_consultar_tareas:
            executeAction("Tareas", ID_CONSULTAR_TAREAS);
            return true;
        case R.id.action_menu_complementario:
            if (requireDirtyMenuButtonHack) {
                Configuration config = getActivity().getResources()
                        .getConfiguration();
                config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
                config.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
            }
            getActivity().openOptionsMenu();
            return true;
        case R.id.action_modo_mapa:
            // The new value is the inverse of the item's current check state, then the checkmark
            // is read back from the broker so it shows what the broker holds.
            getBusinessBroker().setMapaSinIdentificadores(!item.isChecked());
            item.setChecked(getBusinessBroker().isMapaSinIdentificadores());
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Deshabilita o habilita los elementos del menu.
    	// Se puede acceder al item cuando se haya generado el menú en el método onCreateOptionsMenu
        if (getIdOptionsMenu() != -1 && menu.findItem(R.id.action_central) != null) {
            MenuItem item = menu.findItem(R.id.action_central);
            // Hidden when no panel exists or the panel is already visible; for example, a visible
            // panel makes the condition true and sets visibility false.
            item.setVisible(layCentrales == null || layCentrales.getVisibility() == View.VISIBLE ? false : true);
        }
        
        if (getIdOptionsMenu() != -1 && menu.findItem(R.id.action_seleccionar_idioma) != null) {
            menu.findItem(R.id.action_seleccionar_idioma).setEnabled(true);
        }
        
        if (getIdOptionsMenu() != -1 && menu.findItem(R.id.action_actualizar_app) != null) {
            menu.findItem(R.id.action_actualizar_app).setEnabled(true);
        }

        if (getIdOptionsMenu() != -1 && menu.findItem(R.id.action_modo_mapa) != null){
            // The checkmark is synced from the broker each time the menu is prepared, not only
            // when the item is toggled.
            menu.findItem(R.id.action_modo_mapa).setChecked(getBusinessBroker().isMapaSinIdentificadores());
		}
		
		if (getIdOptionsMenu() != -1 && menu.findItem(R.id.action_nueva_reserva) != null) {
			menu.findItem(R.id.action_nueva_reserva).setVisible(getBusinessBroker().isOperador());
        }
        if (getIdOptionsMenu() != -1 && menu.findItem(R.id.action_consultar_conductores) != null) {
        	// Drivers are listed only for users who may see the agenda and are not subscribers.
        	menu.findItem(R.id.action_consultar_conductores).setVisible(getBusinessBroker().isPuedeVerAgenda() && !getBusinessBroker().isAbonado());
        }
        if (getIdOptionsMenu() != -1 && menu.findItem(R.id.action_consultar_abonados) != null) {
        	menu.findItem(R.id.action_consultar_abonados).setVisible(getBusinessBroker().isPuedeVerAgenda());
        	if (getBusinessBroker().isAbonado()) {
        		// For subscribers the same item reads as their own data, which matches the
        		// subscriber branch in onOptionsItemSelected.
        		menu.findItem(R.id.action_consultar_abonados).setTitle(R.string.datos_abonado);
        	}
        }
        if (getIdOptionsMenu() != -1 && menu.findItem(R.id.action_consultar_emisora) != null) {
        	menu.findItem(R.id.action_consultar_emisora).setVisible(getBusinessBroker().isPuedeVerAgenda() && !getBusinessBroker().isAbonado());
        }
        if (getIdOptionsMenu() != -1 && menu.findItem(R.id.action_consultar_tareas) != null) {
        	menu.findItem(R.id.action_consultar_tareas).setVisible(getBusinessBroker().isPuedeVerTareas() && getBusinessBroker().isOperador());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses may override inflate; if it yields null, all setup below is skipped and null
        // is returned.
        rootView = inflate(getLayoutId(), inflater, container, false);

        Log.i(getLogTag(),"onCreateView");
        if (rootView != null) {
            // A value of -1 from getIdOptionsMenu means the fragment has no menu, so no options
            // menu is requested.
            setHasOptionsMenu(getIdOptionsMenu() != -1);

            if ((getActivity() != null) && (getActivity().getActionBar() != null)) {
                getActivity().getActionBar().setDisplayHomeAsUpEnabled(isDisplayHomeAsUpEnabled());
            }

            layCentrales = rootView.findViewById(R.id.layCentrales);
        }

        return rootView;
    }

    protected View inflate(int resource, LayoutInflater inflater, ViewGroup container, boolean attachToRoot) {
        // The cast means a layout whose root is not a ViewGroup throws ClassCastException.
        return (ViewGroup) inflater.inflate(resource, container, attachToRoot);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Runs once the view exists; redrawDisplay dereferences the broker set in onAttach.
        redrawDisplay();

        // The logo gets a click listener only when the view contains it and a menu resource
        // exists, since its click opens the options menu.
        if ((getView() != null) && (getView().findViewById(R.id.imgLogos) != null) && (getIdOptionsMenu() != -1)) {
            getView().findViewById(R.id.imgLogos).setClickable(true);
            getView().findViewById(R.id.imgLogos).setOnClickListener(this);
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After the framework saves its state, the same bundle is also passed to the broker.
        saveInstanceState(outState);
    }

    public void saveInstanceState(Bundle outState) {
		// Saves only when all guards pass, including MainActivity reporting this fragment id as
		// active, so inactive fragments skip the broker save.
		if (bundleSave && (outState != null) && (getBusinessBroker() != null) && (getActivity() != null) && ((MainActivity) getActivity()).isFragmentActive(getFragmentId())) {
            Log.d(getLogTag(), "saveInstanceState " + getFragmentId() + " " + outState);
            getBusinessBroker().saveInstanceState(getFragmentId(), outState);
        }
    }

    public Bundle restoreInstanceState() {
        Log.d(getLogTag(), "restoreInstanceState " + getFragmentId());
		// Returns whatever the broker holds for this fragment id; it needs the broker, so the
		// fragment must have been attached.
		return getBusinessBroker().restoreInstanceState(getFragmentId());
    }

	@Override
	public void onStart(){
		super.onStart();
		Log.i(getLogTag(), "onStart");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.i(getLogTag(), "onResume");
		// A subclass that returns a view from viewFocus gets focus and the soft keyboard on
		// resume; otherwise any open keyboard is hidden.
		if (viewFocus() != null) {
			viewFocus().requestFocus();
			showKeyboard();
		} else {
            hideKeyboard();
        }
	}

	@Override
	public void onPause(){
        super.onPause();
        // Both dialogs are dismissed here, so no progress dialog stays up while the fragment is
        // out of the foreground.
        hideDialog();
        hideBarProgressDialog();
		Log.i(getLogTag(), "onPause");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Log.i(getLogTag(), "onStop");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.i(getLogTag(), "onDestroy");
	}
	
	@Override
	public void onDetach(){
        Log.i(getLogTag(), "onDetach");
		callback = null;
		super.onDetach();
	}

	@Override
	public boolean isLoad() {
		// Loaded means the broker reference is set, which happens in onAttach.
		return ((getBusinessBroker() != null));
	}

	@Override
	public void redrawDisplay() {
		// txtUsuario is the pixlui TextView subclass, so the cast targets that class and not
		// android.widget.TextView.
		if ((getView() != null) && (getView().findViewById(R.id.txtUsuario) != null)) {
			((com.neopixl.pixlui.components.textview.TextView)getView().findViewById(R.id.txtUsuario)).setText(getBusinessBroker().getAplicacion().getUsuario());
        }
		// The logo is set only when the broker has one; otherwise the layout's image stays.
		if ((getBusinessBroker().getLogo() != null) && (getView() != null) && (getView().findViewById(R.id.imgLogo) != null)) {
			((ImageView)getView().findViewById(R.id.imgLogo)).setImageBitmap(getBusinessBroker().getLogo());
        }
	}

    @Override
    public boolean onBackPressed() {
        // Returning true lets back navigation proceed; subclasses return false to keep the user
        // here.
        return true; // Volver atrás
    }
    
    protected View viewFocus() {
    	// By default no view takes focus, so onResume hides the keyboard.
    	return null;
    }

	protected BusinessBroker getBusinessBroker() {
		return businessBroker;
	}

    protected void showKeyboard() {
        if (viewFocus() != null) {
        	// Needs an attached activity; viewFocus is called again below, so it should return the
        	// same view each time.
        	InputMethodManager systemService = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (systemService != null) {
				systemService.showSoftInput(viewFocus(), InputMethodManager.SHOW_IMPLICIT);
			}
        }		
    }

	protected void hideKeyboard() {
		// Hiding needs a focused view in the activity for its window token; without one nothing is
		// done.
		if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Exception e) {
                Log.e(getLogTag(), "Error al ocultar el teclado", e);
            }
		}
	}
	
	protected void setVisibilityActionBar(boolean visibility) {
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			if (visibility) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
		}
	}

	protected void executeAction(String accion, int idAccion) {
		// Logs under the fixed tag "MainActivity" and not the fragment's own tag.
		Log.i("MainActivity","Action " + accion);
		executeAction(accion, idAccion, null);
	}

	protected void executeAction(String accion, int idAccion, Bundle params) {
		// An id of 0 means no navigation: the text is only shown as a toast through
		// showBarProgressDialog, and its style 5 and the empty listener are not used.
		if (idAccion != 0) {
			hideKeyboard();
			Bundle bundle = new Bundle();
			// The listener receives the source fragment id under "tag", the label under "message"
			// and the action id under "idAction".
			bundle.putInt("tag", getFragmentId());
			bundle.putString("message", accion);
			bundle.putInt("idAction", idAccion);
			if (params != null) bundle.putBundle("params", params);
			Log.i(getLogTag(), "Bundle " + bundle.get("tag"));
			callback.onFragmentIteration(bundle);
        } else {
            showBarProgressDialog(5, getString(R.string.informacion),
                    accion, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
	}
	
	protected void showDialog() {
		// Any earlier dialog is dismissed first, so replacing the field never loses a dialog that
		// is still shown.
		hideDialog();
        // It is created indeterminate and cancelable, then made non-cancelable, so back cannot
        // close it; only hideDialog does.
        dialog = ProgressDialog.show(getActivity(), "", getString(R.string.ws_conectar), true, true);
		dialog.setCancelable(false);
	}

	protected void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	protected void toast(String mensaje) {
		if (getActivity() != null) {
			Toast toast = Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	protected boolean isTaskExecuting() {
		// PENDING as well as RUNNING counts as executing here, while isExecuteTask counts RUNNING
		// only.
		return ((task != null) && (!task.getStatus().equals(AsyncTask.Status.FINISHED)));
	}
	
	/**
	 * A null task is ignored; cargando is a boxed Boolean, so a null value throws on unboxing when
	 * the task is not null.
	 */
	protected void executeTask(AsyncTask<Object,Object,?> task, Boolean cargando) {
		if (task != null) {
			this.task = task;
			if (cargando) showDialog();
			// An AsyncTask can run only once, so every call needs a new task instance.
			task.execute();
		}
	}

    protected void cancelTask() {
        // cancel(true) may interrupt the background thread; a cancelled task skips onPostExecute,
        // so the dialog is hidden here.
        if ((task != null) && !task.isCancelled())
            task.cancel(true);

        hideDialog();
    }

    protected boolean isExecuteTask() {
        return ((task != null) && (task.getStatus().equals(AsyncTask.Status.RUNNING)));
    }

    /**
     * Default menu for subclasses; they override this and return -1 for no menu.
     */
    protected int getIdOptionsMenu() { return R.menu.menu_conectado; }

    protected void showBarProgressDialog(int progressDialogStyle, String titulo, String mensaje, DialogInterface.OnClickListener listener) {
		// Only shows the message as a long toast; the style, title and listener are not used.
		Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
    }

    protected void updateBarProgressDialog(int delta) {
        // showBarProgressDialog shows a toast, not a bar, so there may be no bar to update.
        if (barProgressDialog != null) barProgressDialog.incrementProgressBy(delta);
    }

    protected void hideBarProgressDialog() {
        if (barProgressDialog != null) {
            barProgressDialog.dismiss();
            barProgressDialog = null;
        }
    }

    protected String getLogTag() {
    	// Simple class name: "a.b.ReservaFragment" gives "ReservaFragment"; with no dot,
    	// lastIndexOf returns -1 and the full name is kept.
    	return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
    }

    protected Intent llamarIntent(String telefono) {
        // An empty number gives null; a null number throws NullPointerException on length().
        if (telefono.length() > 0) {
            return new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+telefono));
        } else {
            return null;
        }
    }

	protected void enviarCorreo(String to, String subject, String body) {
		if (to.length() > 0) {
            Toast.makeText(getContext(), "eMail " + to, Toast.LENGTH_LONG).show();
			// Opens a chooser for an email app; a null subject or body is sent as an empty string.
			ShareCompat.IntentBuilder
					.from(getActivity())
					.setType("message/rfc822")
					.addEmailTo(to)
					.setSubject(subject != null ? subject : "")
					.setText(body != null ? body : "")
					.setChooserTitle("Enviar correo")
					.startChooser();
		}
	}

    protected void llamarCliente(final String telefono, final String telefono2){
	// The first number is the positive button. Any RuntimeException from startActivity, such as a
	// missing call permission, is ignored with no message.
	AlertDialog.Builder builder= new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.llamar_cliente)).setMessage(getString(R.string.esta_seguro_de_llamar))
			.setPositiveButton(telefono, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try{
							    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ telefono)));
			                }catch (RuntimeException e){}
                        }
	                }).setIcon(android.R.drawable.ic_btn_speak_now);
        // A second button appears only for a non-empty second number, which must not be null.
        if(telefono2.length()>0){
            builder.setNegativeButton(telefono2, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,int id){
                    try{
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ telefono2)));
                    } catch (RuntimeException e){}
                }
            });
        }

	builder.show();
    }

	protected void callTo(final String telefono, String titulo)	{
		// A null or empty number shows an error toast instead of the confirmation dialog.
		if (telefono != null && telefono.length() > 0)		{
			new AlertDialog.Builder(getActivity()).setTitle(titulo)
					.setMessage(getString(R.string.esta_seguro_de_llamar))
					.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id )
						{
							try
							{
								startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ telefono)));
							}
							catch(java.lang.RuntimeException e)
							{}
						}
					}).setIcon(android.R.drawable.ic_btn_speak_now).show();
		} else {
			toast(getString(R.string.error_no_se_ha_informado_numero_de_telefono));
		}
	}

	protected void mapsTo(Double latitud, Double longitud, String direccion) {
        // Example: 40.4, -3.7 and "Calle Mayor 1" give "geo:40.4,-3.7?q=Calle+Mayor+1". A null
        // coordinate prints as "null", and a null address throws.
        Uri gmmIntentUri = Uri.parse("geo:" + latitud + "," + longitud + "?q="+ direccion.replace(' ', '+'));
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		// The intent is restricted to the Google Maps package, so startActivity throws
		// ActivityNotFoundException when that app is absent.
		mapIntent.setPackage("com.google.android.apps.maps");
		startActivity(mapIntent);
	}

	protected void notificationPlay() {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Uses the device's default notification sound.
		Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);
		// getRingtone gives null when the device has no default notification sound.
		if (r != null) r.play();
	}
	
	@Override
	public void desconectar() {
		// Disconnection goes through the same listener path as any other action, with the fixed id
		// ID_DESCONEXION.
		executeAction("Desconexión de la central", ID_DESCONEXION);
	}

    /**
     * Looks up a code. A non-empty result is shown as a toast, an empty one is ignored, and null
     * shows the broker's last error. It does not hide the loading dialog.
     */
    public class ConsultarCodigoTask extends AsyncTask<Object, Object, String> {

        private String codigo;

        public ConsultarCodigoTask(String codigo) {
            this.codigo = codigo;
        }

        @Override
        protected String doInBackground(Object... arguments) {
            // Runs on the background thread, so the broker call must not touch views.
            return getBusinessBroker().consultarCodigo(codigo);
        }

        @Override
        protected void onPostExecute(String url) {
            if (url != null) {
                if (!url.isEmpty()) toast(url);
            } else {
                toast(getBusinessBroker().getLastError());
            }
        }

    }

    protected void takeScreenshot() {
        // Captures the whole window through the decor view's root, not only this fragment's view.
        takeScreenshot(getActivity().getWindow().getDecorView().getRootView());
    }

    protected void takeScreenshot(View view) {
		try {
			// The path ends in a slash so the file name can be appended directly, and missing
			// folders are created first.
			final String path = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES)
					+ "/PanelControl/";
			File folder = new File(path);
			if (folder.exists() == false) folder.mkdirs();
			// Fixed file name, so each capture overwrites the previous one.
			final String filename = path + "reserva.jpg";

			// create bitmap screen capture
			view.setDrawingCacheEnabled(true);
			// The drawing cache is copied before caching is turned off, since disabling it can
			// release the cached bitmap.
			Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);

			File imageFile = new File(filename);

			FileOutputStream outputStream = new FileOutputStream(imageFile);
			int quality = 100;
			// JPEG at maximum quality 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
			outputStream.flush();
			outputStream.close();

			openScreenshot(imageFile);
		} catch (Throwable e) {
			Log.e(getLogTag(), "Error al crear la imagen", e);
		}
	}

	private void openScreenshot(File imageFile) {
		// Scanning adds the file to the media store; the content URI given to the callback is then
		// opened with ACTION_VIEW.
		MediaScannerConnection.scanFile(getActivity(),
				new String[]{imageFile.toString()}, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "image/*");
						startActivity(intent);
					}
				});
	}

    /**
     * Loads a reservation by id and opens the reservation form, passing the reservation as a JSON
     * string under "reserva". An error toast is shown if loading or serialising fails, and the
     * dialog is hidden in every case.
     */
    public class DatosReservaTask extends AsyncTask<Object, Object, Reserva> {

        private String idReserva;

        public DatosReservaTask(String idReserva) {
            this.idReserva = idReserva;
        }

        @Override
        protected Reserva doInBackground(Object... arguments) {
            // Runs off the main thread; a null result means the load failed.
            return getBusinessBroker().datosReserva(idReserva);
        }

        @Override
        protected void onPostExecute(Reserva reserva) {
            Log.i(getLogTag(), "onPostExecute");
            if (reserva != null) {
	            try {
                    Bundle data = new Bundle();
                    data.putString("reserva", reserva.toJSONObject().toString());
                    executeAction("Nueva reserva", ID_FORMULARIO_RESERVA, data);
				} catch (JSONException e) {
					toast(getString(R.string.error_al_modificar_reserva));
				}
	        } else {
	            toast(getString(R.string.error_al_modificar_reserva));
	        }
	        hideDialog();
        }

    }

    /**
     * Fetches the current subscriber's data and opens the subscriber data screen. Success is
     * judged by the broker's last error being null, not by the response, so on success the map
     * must hold an Abonado under "abonado".
     */
    public class ComprobarAbonadoTask extends AsyncTask<Object, Object, Map<String, Object>> {

        private String codigoAbonado;

        public ComprobarAbonadoTask(String codigoAbonado) {
            this.codigoAbonado = codigoAbonado;
        }

        @Override
        protected Map<String, Object> doInBackground(Object... arguments) {
            return getBusinessBroker().comprobarAbonado(codigoAbonado, true, true);
        }

        @Override
        protected void onPostExecute(Map<String, Object> response) {
            // The dialog is hidden before branching, so it closes on both success and error.
            hideDialog();
            if (getBusinessBroker().getLastError() == null) {
                executeAction("Datos abonado", ID_DATOS_ABONADO, ((Abonado) response.get("abonado")).getBundle());
            } else {
                toast(getBusinessBroker().getLastError());
            }
        }

    }

}
