/*
 * Holds one native ad read from a JSON object by parse and reports its impression and clicks
 * through the shared EventTracker. reportExposure must run first: it records showTime, sends
 * impression URLs once and sets the visible flag that performClick requires. performClick then
 * sends click monitor URLs and a click report and routes the click by URL scheme and target type,
 * returning a code for the outcome.
 */
package com.ralnevio.v4.ads;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.ralnevio.util.EventTracker;
import com.ralnevio.util.PBLog;
import com.ralnevio.util.SdkUtils;
import com.ralnevio.v4.trace.ClickTracer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAd implements NativeAdData {
    private String adInfo;
    private String adId;

    private ArrayList<String > imageUrls = new ArrayList<String>(); //图片纯链接
    private String title;
    private String description;
    private String iconUrl; //应用icon链接
    private String logoUrl;
    private int targetType; //落地页跳转方式，1-下载，2-应用市场打开
    private int creativeType; //创意类型
    //图片的长，宽
    private int width;
    private int height;
    private String packageName;
    private ArrayList<String> impressionUrls = new ArrayList<String>();
    private ArrayList<String > clickMonitorUrls = new ArrayList<String>();

    /**
     * When rehandle is 1, download clicks go through ClickTracer with traceUrl instead of the
     * handler.
     */
    private boolean reHandle = false;
    private String traceUrl;
    private String winUrl;
    private String clickUrl;

    /**
     * adInfo split by setAdInfo into key and value arrays.
     */
    protected ArrayList<String[]> adParams = new ArrayList<String[]>();
    private ArrayList<Integer> intList = new ArrayList<Integer>();
    /**
     * Set by the first reportExposure on a visible view; performClick refuses clicks until then.
     */
    private boolean visible = false;
    private EventTracker tracker;

    private boolean exposed;
    private long showTime;

    private String sessionId;
    private Context appContext;
    private Handler handler;
    protected long startTime;



    /**
     * Keeps only the application context; the handler receives CLICK messages for download ads.
     */
    public NativeAd(Context context, String sessionId, Handler handler) {
        this.sessionId = sessionId;
        appContext = context.getApplicationContext();
        this.handler = handler;
        tracker = EventTracker.getInstance(appContext);
    }

    /**
     * Appends each element as a string without clearing the list; a missing, non-array or empty
     * value leaves it unchanged.
     */
    private void readStringArray(JSONObject json, String key, ArrayList<String> list) {
        if (json.has(key)) {
            JSONArray jsonArray = json.optJSONArray(key);
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int index = 0; index < jsonArray.length(); index++) {
                    list.add(jsonArray.optString(index));
                }
            }
        }
    }

    @Override
    public int performClick(View view) {
        int result = 1;
        if (!TextUtils.isEmpty(clickUrl) &&
                view != null &&
                view.isShown() &&
                view.getVisibility() == View.VISIBLE &&
                visible){
                Rect rect = new Rect();
                boolean isVisible = view.getGlobalVisibleRect(rect);
                if (!isVisible) {
                    PBLog.e("Ad is not visible");
                    return -2;
                }
                tracker.sendMonitorUrls(clickMonitorUrls);
                String posParams = "&clicktype=1&cfm=1&pubsize=-999&pos=-999&evt=10&adtype=" + getAdType();
                tracker.reportClick(System.currentTimeMillis() - showTime, posParams, adInfo, sessionId);

            if (clickUrl.startsWith("coco://openInteract?redirect=")) {
                SdkUtils.openInteraction(appContext, 999, clickUrl, true);
                result = 9;
            } else {

                switch (targetType) {
                    case 1:
                        if (this.reHandle) {
                            ClickTracer.trace(appContext, adInfo, clickUrl, traceUrl, handler);
                        } else {
                            // dispatchMessage runs the handler on the calling thread at once
                            // instead of queueing the message.
                            Message msg = handler.obtainMessage(AdHandler.CLICK);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", clickUrl);
                            bundle.putString("adInfo", adInfo);
                            msg.setData(bundle);
                            handler.dispatchMessage(msg);
                        }
                        break;
                    case 2:
                        SdkUtils.openMarket(appContext, clickUrl);
                        result = 2;
                        break;
                    default:
                        result = -1;
                        break;
                }
            }
        } else {
            result = -1;
        }
        return result;
    }

    public String getAdInfo() {
        return adInfo;
    }

    /**
     * Null for an index past the end of the list or for an empty entry.
     */
    @Override
    public String getImageUrl(int imageIndex) {
        String imageUrl = null;
        if (imageUrls != null && imageUrls.size() > imageIndex) {
            imageUrl = imageUrls.get(imageIndex);
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = null;
            }
        }
        return imageUrl;
    }

    @Override
    public String getDesc() {
        return description;
    }

    @Override
    public String getIconUrl() {
        String iconUrl = null;
        if (this.iconUrl != null && !TextUtils.isEmpty(this.iconUrl)) {
            iconUrl = this.iconUrl;
        }
        return iconUrl;
    }

    @Override
    public String getLogoUrl() {
        String logoUrl = null;
        if (this.logoUrl != null && !TextUtils.isEmpty(this.logoUrl)) {
            logoUrl = this.logoUrl;
        }
        return logoUrl;
    }

    /**
     * Parses WxH, so 320x50 gives width 320 and height 50; text without x is ignored, and a part
     * that is not an integer makes parseInt throw.
     */
    public void setSize(String size) {
        if (!TextUtils.isEmpty(size) && size.contains("x")) {
            String [] sizes = size.split("x");
            width = Integer.parseInt(sizes[0]);
            height = Integer.parseInt(sizes[1]);
        }
    }

    /**
     * Fires at most once per ad. The impression carries dur, the time from startTime to showTime,
     * so 1000 and 1600 give &dur=600; then the impression monitor URLs, with winurl first, are
     * sent.
     */
    @Override
    public void reportExposure(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE && !exposed) {
            visible = true;
            showTime = System.currentTimeMillis();
            //加入dur=xxx
            String posParams = String.format("&dur=%d", showTime - startTime);
            tracker.reportImpression(getAdType(), adInfo + posParams, sessionId, false);
            tracker.sendMonitorUrls(impressionUrls);
            exposed = true;
        }
    }

    /**
     * Replaces adParams with each &-separated pair split on =, so a=1&b gives [a, 1] and [b].
     */
    public void setAdInfo(String adInfo) {
        this.adInfo = adInfo;
        adParams = new  ArrayList<String []>();
        String[] params = adInfo.split("&");
        for(String param : params) {
            String [] keyValue = param.split("=");
            getAdParams().add(keyValue);
        }
    }

    @Override
    public String getTitle() {
        return title;
    }


    /**
     * Only target type 1 counts as a download; the default type 2 opens a market.
     */
    @Override
    public boolean isDownloadAd() {
        boolean result = false;
        switch (targetType) {
            case 1:
                result = true;
                break;

        }
        return result;
    }

    /**
     * Fixed native ad type used in every report.
     */
    public int getAdType() {
        return 21;
    }

    public ArrayList<String[]> getAdParams() {
        return adParams;
    }

    /**
     * Scalar fields are overwritten, but impressionUrls, clickMonitorUrls and imageUrls are
     * appended to, so parsing twice accumulates entries. Missing strings become empty, targettype
     * defaults to 2 and ctype to -1.
     */
    public void parse(JSONObject json) {
        adId = json.optString("adid");
        title = json.optString("title");
        description = json.optString("desc");

        iconUrl = json.optString("icon");
        logoUrl = json.optString("logourl");
        //默认应用市场打开
        targetType = json.optInt("targettype", 2);
        creativeType = json.optInt("ctype", -1);

        winUrl = json.optString("winurl");
        if (!TextUtils.isEmpty(winUrl)) {
            impressionUrls.add(winUrl);
        }
        clickUrl = json.optString("curl");
        //packagename
        packageName = json.optString("pkg");
        setSize(json.optString("size", "0x0"));
        setAdInfo(json.optString("ad"));
        readStringArray(json, "impmonurl", impressionUrls);
        readStringArray(json, "clkmonurl", clickMonitorUrls);

        readStringArray(json, "images", imageUrls);

        // traceUrl is read only when rehandle is 1 and otherwise keeps its earlier value.
        reHandle = json.optInt("rehandle") == 1;
        if (reHandle) {
            traceUrl = json.optString("traceskeletonurl");
        }

    }
}
