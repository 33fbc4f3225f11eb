/*
 * Runs the app's single-activity screen flow. Navigation requests from fragments (through
 * onFragmentIteration), from the back key and from onResume all go into procesarAccion. It either
 * handles a special action id (refresh, exit, back, app update, Play services update) or asks the
 * application-wide FragmentController to load and activate a fragment. launchFragment then shows
 * that fragment as a full-content fragment or as a dialog when the activity is visible; otherwise
 * it wakes the device and starts AvisoActivity. Application data is saved on pause and on
 * instance-state save and restored on resume, and each launched screen refreshes a persistent
 * status notification.
 */
package info.jalvorix.servigestion.smart.cg;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import info.jalvorix.servigestion.smart.cg.model.FragmentController;
import info.jalvorix.servigestion.smart.cg.ui.AbstractDialogFragment;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.ui.AvisoActivity;
import info.jalvorix.servigestion.smart.cg.ui.EyFragment;
import info.jalvorix.servigestion.smart.cg.ui.FragmentIterationListener;
import info.jalvorix.servigestion.smart.cg.ui.FragmentsConstants;
import info.jalvorix.servigestion.smart.cg.util.segur.Permissions;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements FragmentIterationListener, FragmentsConstants {

	/**
	 * A fixed id, so each displayNotification call replaces the same notification and
	 * cancelNotification removes it.
	 */
	private int notificationID = 100;
	/**
	 * The same id is used for the builder and for the channel created on Android O and later.
	 */
	private static final String NOTIFICATION_CHANNEL = "smartmovil";
	/**
	 * Assigned only inside displayNotification, so cancelNotification does nothing until some
	 * screen has been launched.
	 */
	private NotificationManager notificationManager;
	/**
	 * Horizontal progress dialog driven from outside through the three progress methods below; it
	 * is created in onCreate, so those calls need onCreate to have run first.
	 */
	private ProgressDialog pd;
	private static final int REQUEST_GOOGLE_SERVICES = 1122;
	private static final int PERMISSIONS_CODE = 22;
	/**
	 * Set only by finalizarAplicacion; once true, onPause and onSaveInstanceState stop calling
	 * saveData, so the state reset during exit is not written back while the activity finishes.
	 */
	private boolean onBackPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The previous default handler is captured before it is replaced, so it still runs after
		// the crash text is shared.
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

		// For an uncaught exception on any thread, the stack trace is offered as plain text to a
		// share intent. The finally block then hands the crash to the previous handler, or exits
		// with status 1 if there was none, so the process still ends even if starting the share
		// fails.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
			try {
				final Writer writer = new StringWriter();

				final PrintWriter printWriter = new PrintWriter(writer);
				ex.printStackTrace(printWriter);

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Intent.EXTRA_TEXT, writer.toString());
				intent.setType("text/plain");

				startActivity(intent);
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				if (handler != null) {
					handler.uncaughtException(thread, ex);
				} else {
					System.exit(1);
				}
			}

		});
		setContentView(R.layout.activity_main);
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Screens smaller than the large size class are locked to portrait; large and extra-large
		// screens keep free rotation.
		if (!isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Visibility is registered before any fragment is launched below, because launchFragment
		// checks EyGuiaApplication.isActivityVisible() to choose between showing the fragment and
		// starting AvisoActivity.
		EyGuiaApplication.activityResumed();
		super.onResume();
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

		// For any status other than SUCCESS, Google's resolution dialog is shown under
		// REQUEST_GOOGLE_SERVICES.
		if (status != ConnectionResult.SUCCESS || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || status == ConnectionResult.SERVICE_UPDATING) {
			GoogleApiAvailability.getInstance().showErrorDialogFragment(this, status, REQUEST_GOOGLE_SERVICES);
		}

		// Data is restored before the controller is asked for its last fragment, so the stack read
		// below is the one saveData stored.
		getAplicacion().restoreData();
		int idLastFragment = getFragmentController().lastFragment();
		// A last fragment id of 0 means the stack is empty, so the status-driven screen is shown.
		// Otherwise the top fragment is relaunched with its stored params only if its view is not
		// loaded, which avoids rebuilding a screen that is still intact.
		if (idLastFragment == 0) {
			actualizarFragment();
		} else {
			if (!getFragmentController().getActiveFragment().isLoad()) {
				Bundle params = getFragmentController().lastParams();
				procesarAccion(idLastFragment, params);
			}

		}

	}

	@Override
	protected void onPause() {
		EyGuiaApplication.activityPaused();
		if (!onBackPressed) {
			Log.i("MainActivity", "onPause");
			getAplicacion().saveData();
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results under PERMISSIONS_CODE are handled; on RESULT_OK the active fragment is
		// redrawn in place rather than relaunched.
		if (requestCode == PERMISSIONS_CODE) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, "Actualizado terminal", Toast.LENGTH_LONG).show();
				getFragmentController().getActiveFragment().redrawDisplay();
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (!onBackPressed) {
			getAplicacion().saveData();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		getAplicacion().restoreData();
	}

	@Override
	public void onBackPressed() {
		Log.i("Ma", "onBackPressed");
		int idLastFragment = getFragmentController().lastFragment();
		// On the login screen, back exits the app. Root fragments ignore back. Any other fragment
		// can veto it by returning false from its own onBackPressed; only a true result pops it
		// through ID_BACK.
		if (idLastFragment == ID_LOGIN) {
			finalizarAplicacion();
		} else {
			if (!getFragmentController().getActiveFragment().isRootFragment()) {
				if (getFragmentController().getActiveFragment().onBackPressed()) {
					procesarAccion(ID_BACK, null);
				}
			}
		}

	}

	/**
	 * The flag is set first so the onPause and onSaveInstanceState triggered by finish() do not
	 * save. The fragment stack, notification and business broker are all cleared before the
	 * activity closes.
	 */
	private void finalizarAplicacion() {
		onBackPressed = true;
		getFragmentController().reset();
		cancelNotification();
		getAplicacion().getBusinessBroker().reset();
		finish();
	}

	@Override
	public void onFragmentIteration(Bundle bundle) {
		int nextFragment = bundle.getInt("idAction");
		Bundle paramsNextFragment = bundle.getBundle("params");
		procesarAccion(nextFragment, paramsNextFragment);
	}

	/**
	 * The next screen comes from the controller's status rather than from the stack, and it is
	 * launched with no params.
	 */
	private void actualizarFragment() {
		int nextFragment = getFragmentController().getIdStatusFragment();
		procesarAccion(nextFragment, null);
	}

	private void procesarAccion(int accion, Bundle params) {
		switch (accion) {
			case ID_ACTUALIZAR_FRAGMENT:
				actualizarFragment();
				break;
			case ID_SALIR:
				finalizarAplicacion();
				break;
			case ID_BACK:
				// Back pops the top entry and relaunches the new top with its stored params; for a
				// stack A, B, the loaded instances of B and its entry are removed, lastFragment
				// becomes A, and A is launched with A's saved params.
				getFragmentController().removeFragments(getFragmentController().lastFragment());
				getFragmentController().removeLastFragment();
				int newIdLastFragment=getFragmentController().lastFragment();
				Bundle oldParams=getFragmentController().lastParams();
				launchFragment(newIdLastFragment, oldParams);
				break;
			case ID_ACTUALIZAR_APP:
				actualizarApp();
				break;
			case ID_ACTUALIZAR_PLAY_SERVICES:
				actualizarPlayServices();
				break;
			default:
				// A launch happens unless a fragment is already launched and the request is for
				// the id already on top. If the requested id is loaded anywhere, its loaded
				// instances are dropped and it is relaunched regardless. For example, with 5 on
				// top and launched, a request for 5 only redraws, unless isFragmentLoaded(5)
				// forces removal and a fresh launch.
				boolean launch = getFragmentController().isFragmentLaunched() && accion == getFragmentController().lastFragment() ? false : true;
				if (getFragmentController().isFragmentLoaded(accion)) {
					getFragmentController().removeFragments(accion);
					launch = true;
				}

				Log.i("businessBroker", "Launched " + getFragmentController().isFragmentLaunched() + " id " + accion + " lastFragment " + getFragmentController().lastFragment());
				if (launch) {
					launchFragment(accion, params);
				} else {
					// When nothing is relaunched, the active fragment is redrawn only if its view
					// is loaded; otherwise the call does nothing.
					if (getFragmentController().getActiveFragment().isLoad()) {
						getFragmentController().getActiveFragment().redrawDisplay();
					}
				}
				break;

		}
	}

	private void launchFragment(int accion, Bundle params) {
		// Nothing happens while the activity is finishing or being recreated for a configuration
		// change, so no fragment transaction targets an activity that is going away.
		if (!isFinishing() && !isChangingConfigurations()) {
			// For a regular fragment id, the current active fragment gets onSaveInstanceState with
			// a fresh Bundle before it is replaced.
			if (accion != ID_ACTUALIZAR_FRAGMENT && accion != ID_BACK) {
				if (getFragmentController().getActiveFragment() != null) {
					Bundle savedInstanceState = new Bundle();
					getFragmentController().getActiveFragment().onSaveInstanceState(savedInstanceState);
				}
			}
			// The loaded fragment becomes active even when it cannot be shown now, so onResume
			// later finds it as the last fragment.
			EyFragment nextFragment = getFragmentController().loadFragment(accion, params);
			getFragmentController().setActiveFragment(nextFragment);
			if (getActionBar() != null)
				getActionBar().setTitle(getString(nextFragment.getTitleId()));
			// The status notification is updated with the new screen title on every launch,
			// visible or not.
			displayNotification(getString(R.string.app_name), getString(nextFragment.getTitleId()), null);
			if (EyGuiaApplication.isActivityVisible() && !isFinishing() && !isDestroyed()) {
				// AbstractFragment subclasses replace the whole content area and go on the support
				// back stack, tagged with their title id as a string. Any other EyFragment is cast
				// to AbstractDialogFragment and shown as a dialog, so a fragment of neither type
				// would throw ClassCastException here.
				if (AbstractFragment.class.isAssignableFrom(nextFragment.getClass())) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(android.R.id.content, (Fragment) nextFragment, String.valueOf(nextFragment.getTitleId()));
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				} else {
					FragmentManager fragmentManager = getSupportFragmentManager();
					((AbstractDialogFragment) nextFragment).show(fragmentManager, getString(nextFragment.getTitleId()));

				}
			} else {
				// While hidden, the fragment is only marked active; activarPantalla saves data,
				// wakes the screen and raises AvisoActivity with the title.
				activarPantalla(getString(nextFragment.getTitleId()), getFragmentController().getIdStatusFragment());
			}

		}
	}

	private void activarPantalla(String titulo, int idAccion) {
		// Data is saved before another activity takes the foreground.
		getAplicacion().saveData();
		wakeDevice();
		Intent intent = new Intent(this, AvisoActivity.class);
		intent.putExtra("text", titulo);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// runOnUiThread runs the launch at once when already on the UI thread and posts it
		// otherwise.
		runOnUiThread(new DialogRunnable(intent));
	}

	/**
	 * Encender dispositivo tras recibir notificación si estaba el terminal bloqueado
	 */
	public void wakeDevice() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The wake lock is acquired and released at once; ON_AFTER_RELEASE keeps the screen lit
		// briefly afterwards. The window flags then let this activity show over the keyguard and
		// turn the screen on.
		PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "SmartMovil");
		wakeLock.acquire();
		wakeLock.release();
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/**
	 * Lanza la actividad de aviso desde el hilo de la interfaz
	 *
	 */
	public class DialogRunnable implements Runnable {
		private Intent intent;

		public DialogRunnable(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void run() {
			// The activity is started from the application context, which is why callers add
			// FLAG_ACTIVITY_NEW_TASK to the intent.
			getApplicationContext().startActivity(intent);
		}
	}

	public void displayNotification(String title, String text, String ticker) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		if (ticker != null) {
			mBuilder.setTicker(ticker);
		}
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		// The notification is not auto-cancelled, so tapping it leaves it in place and only
		// cancelNotification removes it.
		mBuilder.setAutoCancel(false);
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created on each call; creating a channel with an existing id does not
		// duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		notificationManager.notify(notificationID, mBuilder.build());
		// While the activity is hidden, AvisoActivity is also raised with the notification title.
		if (!EyGuiaApplication.isActivityVisible()) {
			Intent intent = new Intent(this, AvisoActivity.class);
			intent.putExtra("text", title);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			runOnUiThread(new MainActivity.DialogRunnable(intent));
		}
	}

	protected void cancelNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(notificationID);
		}
	}

	public EyGuiaApplication getAplicacion() {
		return (EyGuiaApplication) getApplication();
	}

	/**
	 * The controller is owned by the application object, so the fragment stack outlives this
	 * activity instance.
	 */
	private FragmentController getFragmentController() {
		if (getAplicacion() != null) {
			return getAplicacion().getFragmentController();
		} else {
			return null;
		}

	}

	/**
	 * Returns false when there is no controller.
	 */
	public boolean isFragmentActive(int idFragmento) {
		return (getFragmentController() != null ? getFragmentController().isFragmentLoaded(idFragmento) : false);
	}

	/**
	 * The dialog cannot be cancelled by touching outside it; accept starts the fixed APK download,
	 * and cancel only closes the dialog.
	 */
	private void actualizarApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.actualizar);
		builder.setMessage(R.string.realizar_actualizacion);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				downloadAndInstallation("https://downloads.example/SmartMovil.cg.android.apk", "SmartMovil.cg.android.apk");
			}
		});
		builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Creates the public Downloads subfolder if needed and deletes any previous file of the same
	 * name, then enqueues the APK with DownloadManager. A receiver registered at the end launches
	 * the installer when the download completes.
	 */
	private void downloadAndInstallation(String urlApk, String fileName) {

		File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Colzent");

		if (!direct.exists()) {
			direct.mkdirs();
		}

		File filePath = new File(direct, fileName);
		if (filePath.exists()) {
			// Si el fichero ya existe lo eliminamos
			filePath.delete();
		}
		Toast.makeText(MainActivity.this, "Descargando aplicación", Toast.LENGTH_LONG).show();

		DownloadManager.Request request =
				new DownloadManager.Request(
						Uri.parse(urlApk));

		request.setDescription(getString(R.string.realizar_actualizacion));
		request.setTitle(getString(R.string.app_name));

		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setVisibleInDownloadsUi(false);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

// get download service and enqueue file
		request.setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS, "Colzent");
		final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// The id is kept so the receiver can ignore completion broadcasts for other downloads.
		final long downloadId = manager.enqueue(request);


// set BroadcastReceiver to install app when .apk is downloaded
		BroadcastReceiver onComplete = new BroadcastReceiver() {
			public void onReceive(Context ctxt, Intent intent) {
				// A missing extra reads as -1, which matches no enqueued id.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
					return;
				}
				// The receiver unregisters on the first matching broadcast, so the install runs
				// once.
				unregisterReceiver(this);
				// A null URI means the download failed, so only an error toast is shown.
				Uri uri = manager.getUriForDownloadedFile(downloadId);
				if (uri == null) {
					// la descarga ha fallado: no hay fichero que instalar
					Toast.makeText(MainActivity.this, R.string.error_en_la_descarga_del_programa, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intentInstall = new Intent(Intent.ACTION_VIEW);
				intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentInstall.setDataAndType(uri, "application/vnd.android.package-archive");
				// Each activity that can handle the install intent is granted read and write
				// access to the downloaded URI, so the installer can open the file.
				List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager()
						.queryIntentActivities(intentInstall, PackageManager.MATCH_DEFAULT_ONLY);

				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					getApplicationContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				// The installer is started and this activity finishes so the app can be replaced.
				startActivity(intentInstall);
				finish();
			}
		};
//register receiver for when .apk download is compete
		registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);

	}

	/**
	 * Opens the Play Store page for Google Play services and closes this activity.
	 */
	private void actualizarPlayServices() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
		startActivity(intent);
		finish();
	}

	/**
	 * The progress setters and dismissProgressDialog act on the dialog created in onCreate.
	 */
	public void setMaxProgressDialog(int max){
		this.pd.setMax(max);
	}

	public void setAmountProgressDialog(int amount){
		this.pd.setProgress(amount);
	}

	public void dismissProgressDialog(){
		this.pd.dismiss();
	}

	/**
	 * The screenLayout size bits are masked out; large or extra-large counts as a tablet, so a
	 * normal-size phone screen returns false and stays portrait.
	 */
	private boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private boolean isTv() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Each of the five checks adds its permission only when missing, and all missing ones are
	 * requested together under PERMISSIONS_CODE. If only location and SMS are missing, a
	 * two-element array is requested; if none are missing, no request is made.
	 */
	public void checkPermissions() {
		List<String> listPermissionsNeeded = new ArrayList<>();
		if (!Permissions.checkFineLocation(this)) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (!Permissions.checkStorage(this)) {
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (!Permissions.checkTelephony(this)) {
			listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (!Permissions.checkCallPhone(this)) {
			listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
		}
		if (!Permissions.checkSendSMS(this)) {
			listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			Permissions.requestPermission(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSIONS_CODE);
		}
	}
}
