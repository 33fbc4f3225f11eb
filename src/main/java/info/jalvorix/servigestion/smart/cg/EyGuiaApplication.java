package info.jalvorix.servigestion.smart.cg;

import android.app.Application;

import info.jalvorix.servigestion.smart.cg.model.BusinessBroker;
import info.jalvorix.servigestion.smart.cg.model.FragmentController;

/**
 * Aplicación: un BusinessBroker y un FragmentController por proceso, y si la actividad está en
 * primer plano.
 */
public class EyGuiaApplication extends Application {

	/**
	 * Static so that code without the Application instance can ask. Only activityResumed and
	 * activityPaused change it, so it holds whatever the last of those two calls set.
	 */
	private static boolean activityVisible;

	private BusinessBroker businessBroker;
	private FragmentController fragmentController;

	/**
	 * Created on first use, not in a field initialiser: the broker reads resources and
	 * preferences while it is built.
	 */
	public BusinessBroker getBusinessBroker() {
		if (businessBroker == null) {
			businessBroker = new BusinessBroker(this);
		}
		return businessBroker;
	}

	/**
	 * Created on first use, like the broker. saveData and restoreData go through this getter, so
	 * they never see a null controller.
	 */
	public FragmentController getFragmentController() {
		if (fragmentController == null) {
			fragmentController = new FragmentController(this);
		}
		return fragmentController;
	}

	public void saveData() {
		getFragmentController().saveInstanceState();
	}

	public void restoreData() {
		getFragmentController().restoreInstanceState();
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
