/*
 * Stand-in for the ads SDK, which can't be had here: it shows nothing and loads nothing.
 * Only the members the app calls. An empty view that takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    /**
     * The size is ignored, unlike the SDK, which keeps it.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads nothing: there is no ads service.
     */
    public void loadAd(AdRequest request) {
    }
}
