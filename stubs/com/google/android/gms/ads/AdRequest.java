/*
 * Stand-in for the ads SDK, which can't be had here: it shows nothing and loads nothing.
 * Only the members the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
