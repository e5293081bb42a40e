/*
 * Shows a url in a full-screen dialog holding a WebView over an activity, and tells the caller
 * through the dismiss listener when the dialog closes.
 */
package com.ralnevio.v4.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.ralnevio.exception.PBException;

// shows an ad's url full screen over an activity
public class AdPresenter {
    private final DialogInterface.OnDismissListener dismissListener;
    private final String url;

    public AdPresenter(DialogInterface.OnDismissListener dismissListener, Activity activity, String url, String adInfo, int adType) {
        this.dismissListener = dismissListener;
        this.url = url;
    }

    public void show(Activity activity) throws PBException {
        // A null or finishing activity cannot host a dialog, so show fails with 2009 before
        // creating any view.
        if (activity == null || activity.isFinishing()) {
            throw new PBException(2009, "Activity has been destroyed");
        }
        WebView webView = new WebView(activity);
        webView.loadUrl(this.url);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        // The listener passed in the constructor is attached here, so it learns of every way the
        // dialog is closed.
        dialog.setOnDismissListener(this.dismissListener);
        dialog.show();
    }
}
