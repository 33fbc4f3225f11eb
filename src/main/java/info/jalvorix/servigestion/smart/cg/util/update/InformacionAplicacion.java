package info.jalvorix.servigestion.smart.cg.util.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class InformacionAplicacion {

    /**
     * La URL de donde obtener los datos
     */
    public static final String URL_SOURCE = "https://www.updates.example/";

    /**
     * Nombre del paquete en el propio dispositivo / APK
     */
    public static final String PACKAGE_NAME = "package:info.jalvorix.servigestion.smart.cg";

    /**
     * El nombre del fichero de versionado
     */
    public static final String VERSION_FILE = "version_smart_cg.txt";

    /**
     * Nombre de la aplicación
     */
    public static final String APP_NAME = "Ey! Guia";

    /**
     * Nombre del apk
     */
    public static final String APK_NAME = "SmartFleet.cg.android.apk";

    private Context context;

    class PInfo {
        private String appname = "";
        private String versionName = "";
        private int versionCode = 0;
    }

    /**
     * Constructor
     * 
     * @param context
     */
    public InformacionAplicacion(Context context) {
        this.context = context;
    }

    /**
     * @return la versión de Android
     */
    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return IMEI (identificador)
     */
    public String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Nos dice la versión del paquete que queremos
     * 
     * @param packageName La versión que queremos nos la va a dar
     * @return Devuelve un array de 2 posiciones: [0] -> número de versión, [1] -> cadena de versión
     */
    public String[] getInstallPackageVersionInfo(String packageName) {
        String[] result = { "", "" };
        ArrayList<PInfo> installApps = getInstalledApps(false);

        int size = installApps.size();
        for (int idx = 0; idx < size; idx++) {
            // Compares against the app label loaded from the package manager, not the package id.
            if (installApps.get(idx).appname.toString().equals(packageName.toString())) {
                result[0] = String.valueOf(installApps.get(idx).versionCode);
                result[1] = installApps.get(idx).versionName.toString();
                break;
            }
        }
        return result;
    }

    /**
     * Consigue la información de versión (propiedades) del programa que puede haber disponible on-line
     * 
     * @param urlSource Dirección donde están las propiedades
     * @return Devuelve un array de 2 posiciones: [0] -> número de versión online, [1] -> cadena de versión online
     */
    public String[] getVersionFromServer(String urlSource) {
        String[] returnValue = null;
        try {
            URL url = new URL(urlSource.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();

            InputStream is = connection.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte readChar[] = new byte[1024];
            int actualRead;
            while ((actualRead = is.read(readChar)) != -1) {
                baos.write(readChar, 0, actualRead);
            }

            String line = "";
            String content = baos.toString();
            int idx = content.indexOf("=");

            while (idx >= 0) { // Extrae los valores numericos que siguen a cada '='
                // The search always starts from the beginning of the remaining content, which is
                // cut at the last parsed value below so the next '=' is found.
                int nIniValue = idx + 1;
                while (nIniValue < content.length() && content.charAt(nIniValue) == ' ') {
                    nIniValue++;
                }
                int endIndex = nIniValue;
                // Only digits and dots are collected, and they stop at ';' or any other character;
                // each value ends with a space so split below returns one element per value.
                while (endIndex < content.length() && (content.charAt(endIndex) != ';') && (content.charAt(endIndex) >= '0' && content.charAt(endIndex) <= '9'
                        || content.charAt(endIndex) == '.')) {
                    char digit = content.charAt(endIndex);
                    line = line.toString().concat(Character.toString(digit));
                    endIndex++;
                }
                content = content.substring(endIndex);
                idx = content.indexOf("=");
                line += ' '; // Usaremos split con este string como patrón.
            }

            // Stays null when the request or the reading fails, so callers must check for null.
            returnValue = line.split(" ");
            baos.close();
        } catch (MalformedURLException e) {
            Log.e("Updater", "MalformedURLException", e);
        } catch (IOException e) {
            Log.e("Updater", "IOExceptionException", e);
        }

        return returnValue;
    }

    /**
     * Nos crea el intent para desinstalar una app
     * 
     * @param packageName El nombre
     * @return Devuelve el intent para desinstalar el paquete. Hay que llamar al intent.startActivity(oIntent) para ejecutarlo
     */
    public Intent unInstallApplication(String packageName) {
        Uri uri = Uri.parse(packageName);
        return new Intent(Intent.ACTION_DELETE, uri);
    }

    /**
     * Crea el intent necesario para lanzar la apk
     * 
     * @param packageName El nombre del paquete
     * @param urlSource Dirección donde encontrar el paquete
     * @param apkName El nombre del apk
     * @return El intent a lanzar (para actualizar)
     */
    public Intent installApplication(String packageName, String urlSource, String apkName) {
        Uri uri = Uri.parse(packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setDataAndType replaces the package URI given to the constructor; the data comes from
        // urlSource + apkName as a local file path.
        intent.setDataAndType(Uri.fromFile(new File(urlSource + apkName)), "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * Lista las aplicaciones instaladas
     * 
     * @param getSysPackages true para incluir también los paquetes sin nombre de versión
     * @return el array lleno de lo que haya instalado
     */
    private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<PInfo> apps = new ArrayList<PInfo>();
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);

        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // Packages without a version name are skipped unless getSysPackages is true.
            if (!getSysPackages && (p.versionName == null)) {
                continue;
            }
            PInfo newInfo = new PInfo();
            newInfo.appname = p.applicationInfo.loadLabel(context.getPackageManager())
                    .toString();
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            apps.add(newInfo);
        }
        return apps;
    }
}
