/*
 * Shared base for ad formats that ties each ad instance to a process-wide AdEngine, an
 * EventTracker, and static publisher and app-version values read from the manifest and package
 * info. The constructor fills those static values once and then registers the instance with the
 * engine. loadAd runs preCheck, starts a background AdLoadTask and arms a timeout on the handler,
 * while subclasses supply the ad type and the response, content, failure and setup hooks. Clicks,
 * APK downloads and installs are passed to the engine with pid, appv and adtype tracking
 * parameters, and each step is reported to the tracker. destroy unregisters the instance, sends
 * its counter and detaches its container, leaving engine null until initClient runs again.
 */
package com.ralnevio.v4.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevio.ads.AdConfig;
import com.ralnevio.ads.AdRequest;
import com.ralnevio.ads.listener.AdListener;
import com.ralnevio.data.ApkRecord;
import com.ralnevio.engine.AdEngine;
import com.ralnevio.engine.DownloadItem;
import com.ralnevio.exception.PBException;
import com.ralnevio.listener.AdLoadListener;
import com.ralnevio.response.AdResponse;
import com.ralnevio.response.ResponseData;
import com.ralnevio.util.ContextHelper;
import com.ralnevio.util.EventTracker;
import com.ralnevio.util.PBLog;
import com.ralnevio.util.SdkUtils;
import com.ralnevio.util.UserAgentStore;
import com.ralnevio.v4.messages.DownloadMessages;
import com.ralnevio.v4.tracker.TrackerSetup;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses identify themselves through getAdType: type 1 is cast to BannerAd, type 40 to
 * InteractiveAd, and type 2 is prepared before openAd shows it, so those values must match the
 * concrete class.
 */
public abstract class AdBase {
    static final String logTag = AdBase.class.getName();
    protected AdResponse adResponse;
    protected AdListener adListener = null;
    protected AdConfig adConfig = null;
    /**
     * Held weakly so the ad does not keep its context alive; getContext returns null once it is
     * collected, and preCheck then fails with 2009.
     */
    private WeakReference<Context> contextRef = null;
    public String sessionId = null;
    /**
     * While true, further loadAd calls only replace the stored request and start no new load.
     */
    protected boolean loading = false;
    protected boolean finished = false;
    protected boolean active = true;
    protected ViewGroup container = null;
    protected AdRequest request = null;
    protected long requestTime = 0;
    protected long startTime = 0;
    protected String adData = null;
    protected AdEngine engine = null;
    /**
     * Static fields are shared by every instance in the process, so userAgent and publisherId are
     * filled once and reused by later constructors.
     */
    private static String userAgent = null;
    private static String publisherId = null;
    protected String placeId = null;
    protected static String appVersion = null;
    /**
     * When nonzero at destroy, this value is sent as tt in a counter URL and then reset to zero.
     */
    protected int counter = 0;
    protected static ArrayList<DownloadItem> pendingDownloads = null;
    /**
     * Hash codes of instances already registered with the engine, so initClient registers each
     * instance at most once and destroy unregisters only those it registered.
     */
    private static ArrayList<Integer> registeredHashes = new ArrayList<Integer>();
    static boolean loadFlag = false;
    protected static String defaultAppId = "YOUR_APP_ID";
    protected static String defaultPositionId = "YOUR_POSITION_ID";
    protected EventTracker tracker = null;
    protected JsBridge jsBridge = null;
    protected boolean paused = false;
    protected boolean ready = true;

    /**
     * Each of these three holds a reference to this instance; the handler is passed to
     * AdEngine.getInstance, and the listener and timeout task are used by loadAdWithListener.
     */
    protected Handler handler = new AdHandler(this);
    private AdLoadListener loadListener = new LoadCallback(this);
    private Runnable timeoutTask = new TimeoutTask(this);

    public AdBase() {
    }

    /**
     * Order matters: ContextHelper and SdkUtils are set up first, the static publisher id and app
     * version are loaded before the tracker receives them through setAppInfo, and initTracker runs
     * last because it reads publisherId.
     */
    public AdBase(AdConfig adConfig, Context context, String placeid, ViewGroup view) {
        this.adConfig = adConfig;
        this.contextRef = new WeakReference(context);
        this.container = view;
        this.placeId = placeid;
        ContextHelper.init(context);
        SdkUtils.initialize();
        if (TextUtils.isEmpty(userAgent)) {
            // The user agent is read from a throwaway WebView only while the cached value is
            // empty; the static value is then saved for every later instance.
            WebView webView = new WebView(this.getContext());
            userAgent = webView.getSettings().getUserAgentString();
        }

        UserAgentStore.save(this.getContext().getApplicationContext(), userAgent);
        if (TextUtils.isEmpty(publisherId)) {
            // loadPublisherInfo also sets appVersion, so the app version is loaded only while the
            // publisher id is empty.
            this.loadPublisherInfo(context);
        }

        this.tracker = EventTracker.getInstance(this.getContext().getApplicationContext());
        this.tracker.setAppInfo(this.getPublisherId(), this.getAppVersion());
        this.initClient();
        this.initTracker();
    }

    private synchronized void initTracker() {
        TrackerSetup.init(this.getContext().getApplicationContext(), publisherId);
    }

    /**
     * Puts the id into the metaData bundle returned for this package; nothing happens when the app
     * declares no meta-data, and any lookup error is printed and ignored.
     */
    private void savePublisherId(Context context, String id) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                info.metaData.putString("chance_publisherid", id);
                PBLog.d(logTag, "save publisherid:" + id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 供本包的消息处理类调用
    void installApk(DownloadItem apk) {
        // The APK is looked up in the download directory by the last path segment of its URL, so a
        // URL ending in game.apk gives game.apk; a missing file means nothing happens. If present,
        // its package is parsed and handed to handleApk as a fresh install, and event 10 is
        // reported with clicktype=1; any failure is printed and swallowed.
        String filename = Uri.parse(apk.getUrl()).getLastPathSegment();
        String adInfo = apk.getAdInfo();
        String apkPath = SdkUtils.getDownloadDir() + File.separator + filename;
        File apkFile = new File(apkPath);
        if (apkFile.exists()) {
            try {
                this.handleApk(SdkUtils.parseApk(this.getContext(), apkFile).packageName, filename, adInfo, false);
                this.tracker.reportEvent(this.getAdType(), 10, adInfo + "&" + this.getTrackingParams() + "&clicktype=1", "ClickList", this.placeId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shared tracking suffix, for example pid=P1&appv=2.0.
     */
    private String getTrackingParams() {
        return "pid=" + this.getPublisherId() + "&appv=" + this.getAppVersion();
    }

    /**
     * Reads publisherId from the chance_publisherid meta-data and appVersion from versionName.
     * Each falls back to an empty string on any exception, including a missing meta-data bundle,
     * and an empty id makes getPublisherId retry on its next call.
     */
    private void loadPublisherInfo(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            publisherId = info.metaData.getString("chance_publisherid");
            PBLog.d(logTag, "publisherid:" + publisherId);
        } catch (Exception e) {
            publisherId = "";
            PBLog.d(logTag, "get publisherID from AndroidManifest.xml failed:" + e.getMessage());
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
            appVersion = "";
            PBLog.d(logTag, "get app versionname from PackageInfo failed.");
        }

    }

    // 供本包的消息处理类调用，仅对类型1的广告生效
    void refreshAdView(boolean refresh) {
        // Other ad types ignore the call, so the cast to BannerAd is reached only for type 1.
        if (this.getAdType() == 1) {
            ((BannerAd) this).refreshAdView(refresh);
        }

    }

    /**
     * Tags the download with placement and tracking data, then starts it or reports why not. A key
     * is appended only if neither &key= nor key=& already occurs, so adInfo cid=9 with pid P1,
     * version 2.0 and type 21 becomes cid=9&pid=P1&appv=2.0&adtype=21. Without external storage a
     * toast is shown and status 2205 is reported; a started download reports 2304, and an engine
     * that still cannot be created reports 2302.
     */
    final void downloadApk(String url, String adInfo) {
        if (this.engine == null) {
            this.initClient();
        }

        if (this.engine != null) {
            if (!TextUtils.isEmpty(this.getPlaceId())) {
                url = url + "&placeid=" + this.getPlaceId();
            }

            if (adInfo.indexOf("&pid=") == -1 && adInfo.indexOf("pid=&") == -1) {
                adInfo = adInfo + "&pid=" + this.getPublisherId();
            }

            if (adInfo.indexOf("&appv=") == -1 && adInfo.indexOf("appv=&") == -1) {
                adInfo = adInfo + "&appv=" + this.getAppVersion();
            }

            if (adInfo.indexOf("&adtype=") == -1 && adInfo.indexOf("adtype=&") == -1) {
                adInfo = adInfo + "&adtype=" + this.getAdType();
            }

            if (!SdkUtils.isAvailable()) {
                Toast.makeText(this.getContext(), DownloadMessages.sdcardUnavailableText, Toast.LENGTH_SHORT).show();
                this.tracker.reportStatus(adInfo, 2205, this.placeId);
            } else {
                this.engine.download(url, adInfo);
                this.tracker.reportStatus(adInfo, 2304, this.placeId);
            }
        } else {
            this.tracker.reportStatus(adInfo, 2302, this.placeId);
        }

    }

    /**
     * Wraps code and message in a PBException for the listener; with no listener set, the failure
     * is dropped.
     */
    protected void notifyFailed(int errorCode, String errorMessage) {
        PBException error = new PBException(errorCode, errorMessage);
        if (this.adListener != null) {
            this.adListener.onFailedToReceiveAd(error);
        }

    }

    public void setContext(Context context) {
        this.contextRef = new WeakReference(context);
    }

    /**
     * A null request only clears the stored one. Otherwise the request is stored even when no load
     * starts; a load starts only if none is running, the ad is not finished and preCheck passes,
     * and preCheck may itself report a failure. The engine is recreated if destroy cleared it
     * before the background load starts.
     */
    public synchronized void loadAd(AdRequest request) {
        if (request != null) {
            this.request = request;
            if (!this.loading && !this.isFinished() && this.preCheck() && this.request != null) {
                this.finished = false;
                this.setLoading(true);
                if (this.engine == null) {
                    this.initClient();
                }

                PBLog.d(logTag, "loadAd");
                this.loadAdWithListener(this.loadListener);
                if (!loadFlag) {
                    ;
                }
            }
        } else {
            this.request = null;
        }

    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    protected abstract void onFailed(PBException exception);

    /**
     * Stamps requestTime and fills the request with type, full-screen flag, publisher id and app
     * version, then runs AdLoadTask on a new thread. Any pending timeout is removed before a new
     * one is posted, so only the latest load has a live timeout.
     */
    protected void loadAdWithListener(AdLoadListener listener) {
        this.requestTime = System.currentTimeMillis();
        this.request.setAdType(this.getAdType());
        this.request.setFullScreen(this.isFullScreen());
        this.request.setPublisherID(this.getPublisherId());
        this.request.setAppVersion(appVersion);
        Thread worker = new Thread(new AdLoadTask(this.getContext(), this.request, this, listener), "loadad");
        worker.start();
        this.handler.removeCallbacks(this.timeoutTask);
        this.handler.postDelayed(this.timeoutTask, TimeoutTask.TIMEOUT);
    }

    protected abstract void onResponse(ResponseData response);

    protected abstract void onAdContent(String content);

    /**
     * Duration is measured from startTime, so a start at 10000 ms and a click at 14500 ms report
     * 4500. Type 40 goes to the interaction click report; other types report the click and status
     * 2301 with the url appended to adInfo, and the listener is told in both cases.
     */
    protected void handleClick(String url, String adInfo) {
        long duration = System.currentTimeMillis() - this.startTime;
        if (this.getAdType() == 40) {
            this.tracker.reportInteractionClick((InteractiveAd) this, url, String.valueOf(duration));
        } else {
            this.tracker.reportClick(duration, url, adInfo, this.placeId);
            this.tracker.reportStatus(adInfo + url, 2301, this.placeId);
        }

        if (this.adListener != null) {
            this.adListener.onClickAd();
        }

    }

    /**
     * Creates the engine if needed, then lets it handle the package with the shared tracking
     * suffix and this ad's type.
     */
    protected void handleApk(String pkg, String filename, String adInfo, boolean isUpdate) {
        if (this.engine == null) {
            this.initClient();
        }

        this.engine.handleApk(pkg, filename, adInfo, this.getTrackingParams(), this.getAdType(), isUpdate);
    }

    public void setLoading(boolean value) {
        this.loading = value;
    }

    /**
     * Sets the static id for every instance in the process, writes it into the metaData bundle and
     * refreshes the tracker's app info.
     */
    public void setPublisherId(String publisherId) {
        AdBase.publisherId = publisherId;
        this.savePublisherId(this.getContext(), publisherId);
        this.tracker.setAppInfo(this.getPublisherId(), this.getAppVersion());
    }

    /**
     * The context must be an Activity because it is cast for the presenter; a PBException from
     * show is printed and ignored. Type 2 ads run prepareAd first.
     */
    public void openAd(String url, String adInfo) {
        if (this.getAdType() == 2) {
            this.prepareAd();
        }
        AdPresenter presenter = new AdPresenter(null, (Activity) this.getContext(), url, adInfo, this.getAdType());
        System.out.println("4");
        try {
            presenter.show((Activity) this.getContext());
        } catch (PBException e) {
            e.printStackTrace();
        }

    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void onEvent(String eventName, String content) {
    }

    public AdRequest getRequest() {
        return this.request;
    }

    public abstract void prepareAd();

    /**
     * Answers a page query such as ?apps=a,b,c&callback=fn. Each listed package goes under
     * installed if the package manager knows it, otherwise under download if a downloaded APK
     * record resolves to it; packages the engine is still downloading go under downing regardless
     * of the list. With a installed, b downloaded and c downloading the result is installed=a,
     * download=b, downing=c. The JSON is URI-encoded and passed to fn through the bridge; nothing
     * is sent when apps is missing, no context reference is set or there is no bridge.
     */
    protected void reportInstalledApps(String url) {
        Uri uri = Uri.parse(url);
        String apps = uri.getQueryParameter("apps");
        String callback = uri.getQueryParameter("callback");
        ArrayList<ApkRecord> packages = null;
        ArrayList<String> downingPackages = null;
        if (this.engine != null) {
            packages = this.engine.getDownloadedApks();
            downingPackages = this.engine.getDownloadingPackages();
        }

        JSONObject content = new JSONObject();
        String[] arr = apps == null ? new String[0] : apps.split(",");
        if (arr.length > 0 && this.contextRef != null) {
            List<String> downloaded = new ArrayList<String>();
            if (packages != null && packages.size() > 0) {
                // Records whose file cannot be parsed are skipped silently.
                for (ApkRecord record : packages) {
                    String path = SdkUtils.getDownloadDir() + File.separator + record.getFileName();

                    try {
                        String packageName = SdkUtils.getApkPackageName(path, this.getContext());
                        if (packageName != null) {
                            downloaded.add(packageName);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            PackageManager packageManager = this.getContext().getPackageManager();
            StringBuilder installedList = new StringBuilder();
            StringBuilder downloadedList = new StringBuilder();
            StringBuilder downingList = new StringBuilder();
            if (downingPackages != null) {
                for (String pkg : downingPackages) {
                    downingList.append(pkg).append(",");
                }
            }

            for (String app : arr) {
                PackageInfo info = null;

                try {
                    info = packageManager.getPackageInfo(app, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    ;
                }

                if (info != null) {
                    installedList.append(app).append(",");
                } else if (downloaded.contains(app)) {
                    downloadedList.append(app).append(",");
                }
            }

            // subSequence drops the trailing comma each list was built with.
            if (installedList.length() > 0) {
                try {
                    content.put("installed", installedList.subSequence(0, installedList.length() - 1));
                } catch (JSONException e) {
                    PBLog.d(logTag, "construct installed list failed");
                }
            }

            if (downloadedList.length() > 0) {
                try {
                    content.put("download", downloadedList.subSequence(0, downloadedList.length() - 1));
                } catch (JSONException e) {
                    PBLog.d(logTag, "construct downloaded list failed");
                }
            }

            if (downingList.length() > 0) {
                try {
                    content.put("downing", downingList.subSequence(0, downingList.length() - 1));
                } catch (JSONException e) {
                    PBLog.d(logTag, "construct downloaded list failed");
                }
            }

            if (this.jsBridge != null) {
                String script = "javascript:" + callback + "('" + Uri.encode(content.toString()) + "')";
                this.jsBridge.loadJavascript(script);
            }

        }
    }

    /**
     * Null when no context was set or the weak reference was cleared.
     */
    public Context getContext() {
        return this.contextRef == null ? null : this.contextRef.get();
    }

    /**
     * Deletes at most one APK holding the given package: it checks the engine's downloaded records
     * first, then every .apk file in the download directory. It returns right after the first
     * removal, and files whose package cannot be read are skipped.
     */
    protected void removeMatchingApk(String packageName) {
        ArrayList<ApkRecord> packages = null;
        if (this.engine != null) {
            packages = this.engine.getDownloadedApks();
        }

        if (packages != null && packages.size() > 0) {
            for (ApkRecord record : packages) {
                String file = SdkUtils.getDownloadDir() + File.separator + record.getFileName();
                Log.i("info", "path ==> " + file);

                try {
                    if (packageName.equals(SdkUtils.getApkPackageName(file, this.getContext()))) {
                        SdkUtils.removeApk(this.getContext(), file);
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }

        File apkDir = new File(SdkUtils.getDownloadDir());
        if (apkDir.exists()) {
            File[] files = apkDir.listFiles();
            if (files != null) {
                for (File apkFile : files) {
                    if (apkFile.isFile() && apkFile.getName().endsWith(".apk")) {
                        String apkPath = SdkUtils.getDownloadDir() + File.separator + apkFile.getName();

                        try {
                            String apkPackage = SdkUtils.getApkPackageName(apkPath, this.getContext());
                            if (!TextUtils.isEmpty(apkPackage) && apkPackage.equals(packageName)) {
                                SdkUtils.removeApk(this.getContext(), apkPath);
                                return;
                            }
                        } catch (Exception e) {
                            ;
                        }
                    }
                }
            }
        }

    }

    /**
     * -1 when no response has been stored.
     */
    int getResponseCode() {
        return this.adResponse == null ? -1 : this.adResponse.getStatusCode();
    }

    /**
     * Does nothing once engine exists or when no context reference is set. The engine comes from
     * AdEngine.getInstance with this instance's handler, and the registration list is recreated if
     * it is null.
     */
    protected synchronized void initClient() {
        if (this.engine == null && this.contextRef != null) {
            PBLog.d(logTag, "initClient:" + this);
            this.engine = AdEngine.getInstance(this.getContext(), this.handler);
            if (registeredHashes == null) {
                registeredHashes = new ArrayList();
            }

            // 每个实例只向引擎注册一次
            if (!registeredHashes.contains(Integer.valueOf(this.hashCode()))) {
                registeredHashes.add(Integer.valueOf(this.hashCode()));
                this.engine.register(this);
            }
        }

    }

    /**
     * Checks in order for API level 8 or higher, a live context and an active network. Each
     * failure goes through notifyFailed with 2003, 2009 or 2000 and returns false; only the
     * network failure also reaches onFailed.
     */
    protected boolean preCheck() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            this.notifyFailed(2003, "android sdk level below 8");
            return false;
        } else if (this.contextRef != null && this.contextRef.get() != null) {
            System.out.println("///////////preCheck////////////");
            if (!SdkUtils.isNetworkAvailable(this.getContext())) {
                PBException error = new PBException(2000, "There isn\'t any activate network connection in your mobile");
                this.notifyFailed(error.getErrorCode(), error.getErrorMsg());
                this.onFailed(error);
                return false;
            } else {
                return true;
            }
        } else {
            this.notifyFailed(2009, "Activity has been destroyed");
            return false;
        }
    }

    protected abstract void onSetup();

    public abstract int getAdType();

    /**
     * Subclasses override this for full-screen formats; the value is written into every request.
     */
    protected boolean isFullScreen() {
        return false;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public synchronized void destroy() {
        if (this.counter != 0) {
            // Builds a URL such as ?tt=3&evt=111&adtype=21&pid=P1&appv=2.0 and queues it under
            // CounterList; the counter is reset even when there is no engine to queue it.
            StringBuilder counterUrl = new StringBuilder("http://service.example/core/counter");
            counterUrl.append("?tt=").append(this.counter);
            counterUrl.append("&evt=").append(111);
            counterUrl.append("&adtype=").append(this.getAdType());
            counterUrl.append("&pid=").append(this.getPublisherId());
            counterUrl.append("&appv=").append(this.getAppVersion());
            if (this.engine != null) {
                this.engine.enqueue(counterUrl.toString(), "CounterList");
            }

            this.counter = 0;
        }

        // Detaches the container from its parent and removes its children.
        if (this.container != null) {
            if (this.container.getParent() != null) {
                ((ViewGroup)this.container.getParent()).removeView(this.container);
            }

            this.container.removeAllViews();
        }

        // Unregisters only if initClient registered this hash, then drops the engine so a later
        // load creates it again.
        if (this.engine != null) {
            PBLog.d(logTag, "before unInitialize");
            if (registeredHashes != null && registeredHashes.contains(Integer.valueOf(this.hashCode()))) {
                PBLog.d(logTag, "unInitialize:" + this);
                registeredHashes.remove(Integer.valueOf(this.hashCode()));
                this.engine.unregister(this);
            }

            this.engine = null;
        }

        if (this.tracker != null) {
            this.tracker.release();
        }

        if (this.request != null) {
            this.request = null;
        }

    }

    /**
     * Retries the manifest lookup on each call while the id is empty, which also reloads
     * appVersion.
     */
    public String getPublisherId() {
        if (TextUtils.isEmpty(publisherId)) {
            this.loadPublisherInfo(this.getContext());
        }

        return publisherId;
    }

    /**
     * Static value set only by loadPublisherInfo; null until that first runs.
     */
    public String getAppVersion() {
        return appVersion;
    }

    public String getPlaceId() {
        return this.placeId;
    }
}
