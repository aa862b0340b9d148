// A stand-in for the Unity Ads SDK: no network; init fetches a video, and show plays it through at once.
package com.unity3d.ads.android;

import android.app.Activity;

import java.util.HashMap;

public class UnityAds
{
    static IUnityAdsListener listener;
    static boolean fetched = false;
    static String zone;

    public static void init(Activity activity, String gameId, IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
        fetched = true;
        listener.onFetchCompleted();
    }

    public static boolean canShow() {
        return fetched;
    }

    public static boolean canShowAds() {
        return fetched;
    }

    public static void setZone(String zoneId) {
        zone = zoneId;
    }

    public static void show(HashMap<String, Object> params) {
        listener.onShow();
        listener.onVideoStarted();
        listener.onVideoCompleted(zone, false);
        listener.onHide();
    }

    public static void changeActivity(Activity activity) {
    }
}
