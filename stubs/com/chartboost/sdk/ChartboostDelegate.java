// A stand-in for the Chartboost SDK's delegate.
package com.chartboost.sdk;

public abstract class ChartboostDelegate
{
    public abstract boolean shouldDisplayInterstitial(String location);

    public abstract boolean shouldRequestInterstitial(String location);

    public abstract boolean shouldRequestMoreApps(String location);

    public abstract void didCloseInterstitial(String location);

    public abstract void didDisplayInterstitial(String location);

    public abstract void didClickInterstitial(String location);
}
