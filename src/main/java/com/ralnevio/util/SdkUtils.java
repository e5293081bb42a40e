/*
 * Static helpers shared across the SDK. Downloads land in a directory under the app's external
 * files dir, which initialize creates and which can only be resolved once ContextHelper.init has
 * run. Every HTTP request of the SDK opens through connect, which gives it the timeouts and the
 * user agent saved in UserAgentStore.
 */
package com.ralnevio.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class SdkUtils {
    // every request of the SDK goes to this service
    public static final String SERVICE_URL = "http://service.example/core/";
    /**
     * Milliseconds, so 10 seconds each for connecting and for every read, not for the whole
     * request.
     */
    private static final int TIMEOUT = 10000;

    public static void initialize() {
        // Needed before any download, since FileOutputStream does not create missing parent
        // directories.
        new File(getDownloadDir()).mkdirs();
    }

    public static String getDownloadDir() {
        // Resolves to <external files dir>/download through ContextHelper, so it throws if
        // ContextHelper.init has not run.
        return ContextHelper.getContext().getExternalFilesDir(null) + File.separator + "download";
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static PackageInfo parseApk(Context context, File apk) {
        return context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
    }

    public static String getApkPackageName(String path, Context context) {
        PackageInfo info = parseApk(context, new File(path));
        // Null when the file is missing or is not a package the package manager can parse.
        return info == null ? null : info.packageName;
    }

    public static boolean removeApk(Context context, String path) {
        // False when the file did not exist or could not be deleted; the context is not used.
        return new File(path).delete();
    }

    public static void openMarket(Context context, String url) {
        openInteraction(context, 0, url, true);
    }

    // opens the url, or the redirect of a coco://openInteract?redirect= url
    public static void openInteraction(Context context, int adType, String url, boolean newTask) {
        if (url.startsWith("coco://openInteract?")) {
            url = Uri.parse(url).getQueryParameter("redirect");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is required when the context is not an Activity, as with the application
        // context.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static HttpURLConnection connect(Context context, String url) throws IOException {
        // openConnection does not connect; the request goes out at the first call such as
        // getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestProperty("User-Agent", UserAgentStore.get(context));
        return connection;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies 8 KB at a time until read returns -1 and closes neither stream; callers close
        // them.
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
    }
}
