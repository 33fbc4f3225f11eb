package info.jalvorix.servigestion.smart.cg.util.segur;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Gestiona los permisos
 * <p>
 */
public class Permissions {

    /**
     * Request acceso almacenamiento externo
     *
     * @param activity
     */
    public static void requestStorage(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Request acceso cámara
     *
     * @param activity
     */
    public static void requestCamera(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    /**
     * Request acceso preciso localización
     *
     * @param activity
     */
    public static void requestFineLocation(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    /**
     * Request Read SMS
     *
     * @param activity
     */
    public static void requestReadSMS(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.READ_SMS}, requestCode);
    }
    
    /**
     * Request Send SMS
     *
     * @param activity
     */
    public static void requestSendSMS(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.SEND_SMS}, requestCode);
    }

    /**
     * Request Read Contacts
     *
     * @param activity
     */
    public static void requestReadContacts(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
    }

    /**
     * Request Read Calendar
     *
     * @param activity
     */
    public static void requestReadCalendar(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.READ_CALENDAR}, requestCode);
    }

    /**
     * Request Record Audio
     *
     * @param activity
     */
    public static void requestRecordAudio(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
    }

    /**
     * Request Telephony
     *
     * @param activity
     */
    public static void requestTelephony(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
    }

    /**
     * Se solicita un permiso
     *
     * @param activity
     */
    public static void requestPermission(Activity activity, String[] permisos, int requestCode) {
        // Activity.requestPermissions exists only on API 23 and up, and unlike checkPermission
        // there is no fallback here. The result comes back to the activity's
        // onRequestPermissionsResult with this requestCode, so codes must stay distinct per
        // request type.
        activity.requestPermissions(
                permisos,
                requestCode);
    }

    /**
     * Comprueba acceso almacenamiento
     *
     * @param activity
     */
    public static boolean checkStorage(Activity activity) {
        return checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Comprueba acceso cámara
     *
     * @param activity
     */
    public static boolean checkCamera(Activity activity) {
        return checkPermission(activity, Manifest.permission.CAMERA);
    }

    /**
     * Comprueba acceso localización preciso
     *
     * @param activity
     */
    public static boolean checkFineLocation(Activity activity) {
        return checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Comprueba acceso Read SMS
     *
     * @param activity
     */
    public static boolean checkReadSMS(Activity activity) {
        return checkPermission(activity, Manifest.permission.READ_SMS);
    }

    /**
     * Comprueba acceso Send SMS
     *
     * @param activity
     */
    public static boolean checkSendSMS(Activity activity) {
        return checkPermission(activity, Manifest.permission.SEND_SMS);
    }

    /**
     * Comprueba acceso Read Contacts
     *
     * @param activity
     */
    public static boolean checkReadContacts(Activity activity) {
        return checkPermission(activity, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Comprueba acceso Read Calendar
     *
     * @param activity
     */
    public static boolean checkReadCalendar(Activity activity) {
        return checkPermission(activity, Manifest.permission.READ_CALENDAR);
    }

    /**
     * Comprueba acceso Record Audio
     *
     * @param activity
     */
    public static boolean checkRecordAudio(Activity activity) {
        return checkPermission(activity, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Comprueba acceso Telephony
     *
     * @param activity
     */
    public static boolean checkTelephony(Activity activity) {
        return checkPermission(activity, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Comprueba acceso llamar
     *
     * @param activity
     */
    public static boolean checkCallPhone(Activity activity) {
        return checkPermission(activity, Manifest.permission.CALL_PHONE);
    }

    /**
     * Comprueba acceso
     *
     * @param activity
     */
    private static boolean checkPermission(Activity activity, String permiso) {
        try {
            // On platforms without runtime permissions, checkSelfPermission is missing and
            // NoSuchMethodError is thrown. Permissions there are granted at install time, so true
            // is returned.
            return activity.checkSelfPermission(permiso) == PackageManager.PERMISSION_GRANTED;
        } catch (NoSuchMethodError e) {
            return true;
        }
    }

}
