/*
 * Holds the parameters of one ad request and turns them into a query string; AdLoadTask puts the
 * result after the service's ad? url and then appends the place id.
 */
package com.ralnevio.ads;

public class AdRequest {
    private int adType = 0;
    private boolean fullScreen = false;
    private String publisherID = null;
    private String appVersion = null;

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setPublisherID(String publisherID) {
        this.publisherID = publisherID;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    // the query of the ad request, to which the ad adds its place id
    public String toQuery() {
        // Unset strings are concatenated as the text null, and nothing is URL-encoded, so a
        // default request gives adtype=0&fullscreen=0&pid=null&appv=null.
        return "adtype=" + this.adType + "&fullscreen=" + (this.fullScreen ? 1 : 0)
                + "&pid=" + this.publisherID + "&appv=" + this.appVersion;
    }
}
