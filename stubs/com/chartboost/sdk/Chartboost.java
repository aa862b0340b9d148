// A stand-in for the Chartboost SDK: no network; interstitials are cached and shown in memory.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;

public class Chartboost
{
    static ChartboostDelegate delegate;
    static HashSet<String> cached = new HashSet<String>();
    static String showing;

    /**
     * Starts no session and ignores its arguments, unlike the real SDK.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        delegate = null;
        cached.clear();
        showing = null;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static boolean hasInterstitial(String location) {
        return cached.contains(location);
    }

    public static void cacheInterstitial(String location) {
        if(delegate.shouldRequestInterstitial(location))
            cached.add(location);
    }

    /**
     * Draws nothing, where the real SDK shows a full-screen ad. It only marks the location as
     * showing and calls didDisplayInterstitial.
     */
    public static void showInterstitial(String location) {
        if(cached.contains(location) && delegate.shouldDisplayInterstitial(location)) {
            cached.remove(location);
            showing = location;
            delegate.didDisplayInterstitial(location);
        }
    }

    // Closes the interstitial that is showing, as its close button would.
    public static boolean onBackPressed() {
        if(showing == null)
            return false;
        String location = showing;
        showing = null;
        delegate.didCloseInterstitial(location);
        return true;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static void setShouldPrefetchVideoContent(boolean prefetch) {
    }

    public static void setShouldRequestInterstitialsInFirstSession(boolean request) {
    }
}
