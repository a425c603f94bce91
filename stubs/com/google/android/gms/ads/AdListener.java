/*
 * Stand-in for the ads SDK, which can't be had here: it shows nothing and loads nothing.
 * Only the members the app calls. No ad is ever loaded or closed, so nothing calls these.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
