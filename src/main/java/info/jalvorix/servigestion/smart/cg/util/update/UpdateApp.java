/*
 * Downloads an APK in the background, stores it under the app's files directory, and checks that
 * its signing certificates match those of the installed package. If the check passes, it hands the
 * file to the system installer two seconds later through a FileProvider URI and then finishes the
 * activity. setActivity must be called before execute, because the background step and
 * onPostExecute both use the activity and context fields. The first execute argument is the
 * download URL and the second is the file name used inside the "apks" folder.
 */
package info.jalvorix.servigestion.smart.cg.util.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import info.jalvorix.servigestion.smart.cg.MainActivity;
import info.jalvorix.servigestion.smart.cg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class UpdateApp extends AsyncTask<String, String, String> {

    private static final String PATH_DOWNLOAD = "/download/";

    /**
     * Chunk size for each read, also used as the step size for progress reports.
     */
    private static final int BUFFER = 1024;

    private MainActivity activity;

    private Context context;
    /**
     * Written by doInBackground and read later by installUpdate, so it holds the last downloaded
     * file.
     */
    private File apkFile;

    /**
     * @param activeActivity
     *            la actividad a usar
     */
    public void setActivity(MainActivity activeActivity) {
        this.activity = activeActivity;
        this.context = activeActivity.getBaseContext();
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(String result) {
        activity.dismissProgressDialog();
        // Result is "OK" only when the download and the signature check both succeeded; any
        // exception or a signature mismatch yields null.
        if (result != null) {
            // The Handler is created on the UI thread where onPostExecute runs, so installUpdate
            // also runs there, 2000 ms later.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    installUpdate();
                }
            }, 2000);
        } else
            Toast.makeText(activity,
                    R.string.error_en_la_descarga_del_programa,
                    Toast.LENGTH_LONG).show();
        super.onPostExecute(result);
    }

    /**
     * Actualiza la aplicación
     */
    private void installUpdate() {
        // getUriForFile throws IllegalArgumentException if no provider with this authority covers
        // the file's path.
        Uri apkUri = FileProvider.getUriForFile(this.context, context.getApplicationContext().getPackageName() + ".provider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        // Each activity that can handle the install intent gets read and write access to the URI,
        // so the installer can open the private file.
        List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        context.startActivity(intent);
        activity.finish();
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(String... sUrl) {
        try {
            URL url = new URL(sUrl[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();

            // Any earlier file with the same name is deleted before the new download is written.
            File file = new File(context.getFilesDir(), "apks");
            if (!file.exists()) {
                file.mkdirs();
            }
            apkFile = new File(file, sUrl[1]);
            if (apkFile.exists()) {
                apkFile.delete();
            }

            FileOutputStream writer = new FileOutputStream(apkFile);

            // getContentLength returns -1 when the server sends no length.
            activity.setMaxProgressDialog(connection.getContentLength());
            InputStream is = connection.getInputStream();
            byte readChar[] = new byte[BUFFER];
            int actualRead;
            for (int idx = 1; (actualRead = is.read(readChar)) != -1; idx++) {
                // Progress is the chunk count times 1024, so it is an estimate; for example, after
                // three reads it reports 3072 even if a read returned fewer bytes.
                activity.setAmountProgressDialog(BUFFER * idx);
                writer.write(readChar, 0, actualRead);
            }
            writer.flush();
            writer.close();
            is.close();
            // The streams are closed first so the archive is complete before the package manager
            // parses it.
            if (!hasSameSignature(apkFile)) {
                Log.e("UpdateAPP", "Update error! APK signature does not match");
                apkFile.delete();
                return null;
            }
            return "OK";
        } catch (Exception e) {
            Log.e("UpdateAPP", "Update error! ", e);
            return null;
        }
    }

    /**
     * Comprueba que el apk descargado esta firmado con el mismo certificado que la aplicacion instalada
     */
    private boolean hasSameSignature(File apk) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // An unparsable or unsigned archive counts as a mismatch.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        // Arrays.equals compares the two signature arrays element by element, in order.
        return Arrays.equals(archive.signatures, installed.signatures);
    }
}
