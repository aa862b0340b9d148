/*
 * Counters that ViewManager saves and restores across launches, and a flag that is true while a
 * round runs.
 */
package com.calreza.SneeziesTap.android;

public class GameData
{
    int earnedCoins = 0;
    int interstitial = 0;
    int requests = 0;
    boolean isIdleTimerDisabled = false;

    public void idleTimerDisabled(boolean disabled) {
        isIdleTimerDisabled = disabled;
    }
}
