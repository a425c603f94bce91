/*
 * Stand-in for the ads SDK, which can't be had here: it shows nothing and loads nothing.
 * Only the members the app calls.
 */
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize LEADERBOARD = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    /**
     * These carry no width or height, unlike the SDK's sizes.
     */
    private AdSize() {
    }
}
