/*
 * Stand-in for the ads SDK, which can't be had here: it shows nothing and loads nothing.
 * Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * No listener is kept, so none is ever called.
     */
    public void setAdListener(AdListener adListener) {
    }

    /**
     * Loads nothing: there is no ads service.
     */
    public void loadAd(AdRequest request) {
    }

    /**
     * Never loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows nothing.
     */
    public void show() {
    }
}
