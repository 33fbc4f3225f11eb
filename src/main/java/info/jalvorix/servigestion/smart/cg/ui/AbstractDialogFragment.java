package info.jalvorix.servigestion.smart.cg.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import info.jalvorix.servigestion.smart.cg.MainActivity;
import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.model.BusinessBroker;

/**
 * Base class for the app's dialog fragments. It attaches to the host activity, forwards actions
 * through FragmentIterationListener, and manages progress dialogs and the soft keyboard.
 */
public abstract class AbstractDialogFragment extends DialogFragment implements EyFragment, View.OnClickListener, FragmentsConstants {

	private BusinessBroker businessBroker;
	private FragmentIterationListener callback = null;
	private ProgressDialog dialog;
	private AsyncTask<Object, Object, ?> task;
	private ProgressDialog barProgressDialog;

	// LifeCycle

	@Override
	public void setBusinessBroker(BusinessBroker businessBroker) {
		this.businessBroker = businessBroker;
	}
	
	@Override
	public void onAttach(Activity activity) {
		Log.i(getLogTag(), "onAttach");
		super.onAttach(activity);

		// The host must be a MainActivity. Any other activity throws ClassCastException here,
		// before the listener check below.
		this.setBusinessBroker(((MainActivity) activity).getAplicacion().getBusinessBroker());

		try {
			// If the activity is not a listener, the error is only logged. callback stays null and
			// executeAction silently drops every action.
			callback = (FragmentIterationListener) activity;
		} catch (ClassCastException e) {
			Log.e(getLogTag(),"El Activity debe implementar la interfaz FragmentIterationListener", e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflate(getLayoutId(), inflater, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		redrawDisplay();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i(getLogTag(), "onStart");
	}

	/**
	 * Si hay un componente con foco se muestra el teclado sobre él; en caso
	 * contrario el teclado se mantiene oculto.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(getLogTag(), "onResume");

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Subclasses opt into the keyboard by overriding viewFocus. The default null keeps it
		// hidden for the whole window.
		if (viewFocus() != null) {
			imm.showSoftInput(viewFocus(), InputMethodManager.SHOW_IMPLICIT);
			viewFocus().requestFocus();
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} else {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dialogs are dismissed on pause so they do not outlive the fragment's window and leak it.
		hideDialog();
		hideBarProgressDialog();
		Log.i(getLogTag(), "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(getLogTag(), "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(getLogTag(), "onDestroy");
	}

	@Override
	public void onDetach() {
		Log.i(getLogTag(), "onDetach");
		// Cleared so that actions fired after detach are not delivered to a dead activity.
		callback = null;
		super.onDetach();
	}

	// LifeCycle

	// Indica si el Business Broker está cargado.

	@Override
	public boolean isLoad() {
		return getBusinessBroker() != null;
	}

	// Redibuja los componentes de la vista.

	@Override
	public void redrawDisplay() {
	};

	public void updateLocation() {
	}

	// Obtiene el componente para forzar el teclado.

	protected View viewFocus() {
		return null;
	}

	// Ejecuta una acción mapeada con el ID en el caso de uso.

	protected void executeAction(String message, int idAction) {
		Log.i("MainActivity", "Action " + message);
		// This overload closes the dialog before forwarding. The three-argument overload leaves it
		// open.
		dismiss();
		executeAction(message, idAction, null);
	}

	// Ejecuta una acción mapeada con el ID en el caso de uso. Recibe un Bundle
	// con datos de entrada a la operación.

	protected void executeAction(String message, int idAction, Bundle params) {

		// No hay manejador en el caso de uso
		if (idAction == 0) {
			// An id of 0 means the use case has no handler, so only the message is shown as a
			// toast and nothing is forwarded.
			showBarProgressDialog(5, getString(R.string.informacion), message, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			return;
		}
		Bundle bundle = new Bundle();
		// The listener reads the keys "tag", "message", "idAction" and optionally "params".
		// Renaming them breaks the receiving side.
		bundle.putInt("tag", getFragmentId());
		bundle.putString("message", message);
		bundle.putInt("idAction", idAction);
		if (params != null)
			bundle.putBundle("params", params);
		Log.i(getLogTag(), "Bundle " + bundle.get("tag"));
		if (callback != null) {

			callback.onFragmentIteration(bundle);
		}
	}

	// Ejecuta una Task asincronamente.

	protected void executeTask(AsyncTask<Object, Object, ?> task, Boolean showDialog) {
		if (task != null) {
			this.task = task;
			// The progress dialog is shown before execute() so it is already visible when the
			// task's callbacks run.
			if (showDialog == true) {
				showDialog();
			}
			// An AsyncTask instance can run only once. Passing the same task again throws
			// IllegalStateException.
			this.task.execute();
		}
	}

	// Mostrar el teclado forzando la entrada.

	protected void showKeyboard() {
		if (viewFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(viewFocus(), InputMethodManager.SHOW_IMPLICIT);
		}
	}

	// Ocultar el teclado.

	protected void hideKeyboard() {
		if (getActivity() != null && getActivity().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}

	// Muestra el dialogo mientras se ejecuta la consulta.

	protected void showDialog() {
		// Dismissing first keeps at most one progress dialog open and avoids leaking an earlier
		// one.
		hideDialog();
		// The dialog is indeterminate and cancelable. Cancelling it closes only the dialog, not
		// the task.
		dialog = ProgressDialog.show(getActivity(), "", getString(R.string.ws_conectar), true, true);
	}

	// Ocultar el dialogo.

	protected void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	// Mensaje rapido.

	protected void toast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	// Muestra el mensaje en un Toast en lugar de una barra de progreso.

	protected void showBarProgressDialog(int icon, String title, String message, DialogInterface.OnClickListener listener) {
		// Icon, title and listener are ignored. Only the message appears, as a long toast.
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	// Actualiza la barra de progreso.

	protected void updateBarProgressDialog(int progress) {
		// showBarProgressDialog shows a toast, not a bar, so there may be no bar to update.
		if (barProgressDialog != null) barProgressDialog.incrementProgressBy(progress);
	}

	// Oculta la barra de progreso.

	protected void hideBarProgressDialog() {
		if (barProgressDialog != null) {
			barProgressDialog.dismiss();
			barProgressDialog = null;
		}
	}

	// Obtiene el TAG por el nombre de la clase

	protected String getLogTag() {
		// Keeps the simple class name, e.g. "a.b.LoginDialog" becomes "LoginDialog". With no dot,
		// lastIndexOf gives -1 and the full name is kept.
		return getClass().getName().substring(
				getClass().getName().lastIndexOf(".") + 1);
	}

	// Obtiene el Business Broker.

	protected BusinessBroker getBusinessBroker() {
		return businessBroker;
	}

	/**
	 * Preparar el Intent de llamada telefonica.
	 * 
	 * @param telefono
	 * @return
	 */
	protected Intent llamarIntent(String telefono) {
		Intent llamada = null;
		// An empty number returns null, so callers must check for it. A null number throws
		// NullPointerException. ACTION_CALL needs the CALL_PHONE permission.
		if (telefono.length() > 0) {
			llamada = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telefono));
		}
		return llamada;
	}

	// Reproduce la notificación del sistema.

	protected void notificationPlay() {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);
		// getRingtone can return null when no default notification sound is available.
		if (r != null) r.play();
	}

	// Desconecta la central

	@Override
	public void desconectar() {

		// 91 is the action id the use case maps to disconnecting. It goes through the overload
		// that dismisses this dialog first.
		executeAction("Desconexión de la central", ID_DESCONEXION);
	}

	// Incluye la vista tal como se indica en la declaración

	protected View inflate(int layout, LayoutInflater inflater, ViewGroup container, boolean attachToRoot) {
		return (ViewGroup) inflater.inflate(layout, container, attachToRoot);
	}

	/*
	 * Este método se llama cuando se ha pulsado el botón Atrás (Hardware). Si
	 * se desea interceptar este evento y desactivar su función por defecto, se
	 * ha de devolver true.
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public boolean onBackPressed() {
		// Always true, so by default every dialog consumes the back press and the activity's
		// default handling does not run.
		return true;
	}
}
