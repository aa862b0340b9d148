/*
 * Runs a full-screen portrait OpenGL game and passes touches, accelerometer readings and key
 * presses to the ViewManager singleton. It also layers three ad systems over the game: an AdMob
 * banner, Chartboost interstitials and Unity Ads videos. The lifecycle callbacks keep the GL
 * surface, the accelerometer listener and Chartboost in step. The isRunning flag makes the pause
 * work run once when both onPause and onStop fire, and the tilting flag stops tiltOn from
 * registering or unregistering the listener twice. Game code asks for ads through methods that
 * post Runnables to mHandler, so the view and SDK work runs on the handler's thread. Shared flags
 * let ad callbacks decide whether the next onResume shows the startup interstitial.
 */
package com.calreza.SneeziesTap.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.calreza.SneeziesTap.android.free.R;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.HashMap;

public class SneeziesTap extends Activity implements SensorEventListener, IUnityAdsListener
{
    /**
     * Set in onCreate, so it is null before then; onResume, onPause and onStop check it for that
     * reason.
     */
    GLSurfaceView view = null;
    /**
     * Uptime in milliseconds of the latest touch; menu and back presses within 500 ms of it are
     * ignored.
     */
    long lastTouchTime = 0;
    /**
     * Starts true because onCreate already registers the sensor, so the first onResume skips
     * re-registering; whichever of onPause or onStop runs first clears it.
     */
    boolean isRunning = true;
    private Handler mHandler = new Handler();
    /**
     * When true, the banner show/hide Runnables, requestAd and the Chartboost calls after onCreate
     * are all skipped.
     */
    boolean suppressAds = false;
    /**
     * Wanted banner visibility: loadBackupAd reads it when it first builds the banner, and mShowAd
     * and mHideAd update it.
     */
    boolean adShowing = true;
    boolean haveAmazon = false;
    /**
     * Tracks whether this activity is registered as the accelerometer listener.
     */
    boolean tilting = false;

    private AdView adView;

    // interstitial ad (chartboost)
    SneeziesTap baseContext; // for inner classes use
    /**
     * True between Chartboost's display and close callbacks, so onResume does not stack a startup
     * interstitial over one already showing.
     */
    boolean showingInterstitial = false;
    /**
     * Set by an ad click or by Unity video callbacks; the next onResume uses it up, skipping the
     * startup interstitial once.
     */
    boolean clickedInterstitial = false;
    /**
     * Lets the banner be moved to the bottom centre only on its first visible load.
     */
    boolean firstAd = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Registered at the normal rate here and in onResume, but at the game rate when tiltOn
        // turns tilt back on after an interstitial.
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        // Must be set so that tiltOn(false) in onPause actually unregisters.
        tilting = true;

        setContentView(R.layout.main);

        loadBackupAd();

        view = (GLSurfaceView)findViewById(R.id.glSurface);
        view.setEGLConfigChooser(false);
        view.setRenderer(new OpenGLRenderer(view.getContext()));
        startup(ViewManager.getInstance().gameData.earnedCoins);

        baseContext = this;

        // ChartBoost
        if(Build.VERSION.SDK_INT >= 8) {
            Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
            Chartboost.setDelegate(new ChartboostDelegate() {
                @Override
                public boolean shouldDisplayInterstitial(String location) {
                    android.util.Log.d("hpf", "interstitial received");
                    // Refuses to show while the game data's idle-timer flag is set or ads are
                    // suppressed.
                    if(ViewManager.getInstance().gameData.isIdleTimerDisabled || suppressAds)
                        return false;
                    else
                        return true;
                }

                @Override
                public boolean shouldRequestInterstitial(String location) {
                    android.util.Log.d("hpf", "cache request " + location.toString());
                    if(suppressAds)
                        return false;
                    else
                        return true;
                }

                @Override
                public boolean shouldRequestMoreApps(String location) {
                    return true;
                }

                // this is called when a user closes an interstitial (regardless of whether clicked to market)
                // 1. Turn tilt back on; 2. Advance the interstitial counter
                @Override
                public void didCloseInterstitial(String location) {
                    Log.d("hpf", "closed");
                    ViewManager.getInstance().showedInterstitial();
                    // Re-registers the accelerometer, which tiltOn does at the game rate.
                    baseContext.tiltOn(true);
                    showingInterstitial = false;
                }

                // this is called when an interstitial first shows
                @Override
                public void didDisplayInterstitial(String location) {
                    // Stops accelerometer readings from reaching the game while the ad covers it.
                    baseContext.tiltOn(false);
                    showingInterstitial = true;
                }

                // this is called when most recent user action was a click onto an interstitial ad
                @Override
                public void didClickInterstitial(String location) {
                    clickedInterstitial = true;
                }
            });

            Chartboost.onCreate(this);
            // 'false' in setAutoCacheAds means it will not automatically load an interstitial
            // every time the user closes one.
            Chartboost.setAutoCacheAds(false);
            Chartboost.setShouldPrefetchVideoContent(false);
            Chartboost.setShouldRequestInterstitialsInFirstSession(true);
            android.util.Log.d("hpf", "chartboost setup");
        }

        // unity ads
        UnityAds.init(this, "YOUR_UNITY_GAME_ID", this);
        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    static final String APP_ID = "YOUR_ADCOLONY_APP_ID";
    static final String ZONE_ID = "YOUR_ADCOLONY_ZONE_ID";

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Recorded before dispatch so that onKeyDown can tell a key press that closely follows a
        // touch.
        lastTouchTime = SystemClock.uptimeMillis();
        return ViewManager.getInstance().touchEvent(event);

    }

    @Override
    protected void onStart() {
        super.onStart();
        if(!suppressAds) {
            Chartboost.onStart(this);
            // only cache if no interstitial is loaded yet
            if(!Chartboost.hasInterstitial("Game Over"))
                Chartboost.cacheInterstitial("Game Over");
            if(!Chartboost.hasInterstitial("Startup"))
                Chartboost.cacheInterstitial("Startup");
        }
    }

    @Override
    protected void onResume() {
        // Skipped on the first resume. After a pause it re-registers at the normal rate directly
        // instead of using tiltOn.
        if (!isRunning) {
            isRunning = true;
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            tilting = true;

            if(view != null) {
                view.onResume();
            }

            ViewManager.getInstance().gameData.idleTimerDisabled(false);
        }
        super.onResume();
        if(!suppressAds) {
            Chartboost.onResume(this);
            if(!Chartboost.hasInterstitial("Game Over"))
                Chartboost.cacheInterstitial("Game Over");
            // Show the startup interstitial unless one was just clicked or is still showing
            if(!clickedInterstitial && !showingInterstitial) {
                if(Chartboost.hasInterstitial("Startup")) {
                    Chartboost.showInterstitial("Startup");
                }
                else
                    Chartboost.cacheInterstitial("Startup");
            }
            else
                clickedInterstitial = false;
        }

        if(adView != null)
            adView.resume();

        // Points Unity Ads at this activity instance each time it resumes.
        UnityAds.changeActivity(this);
    }

    @Override
    protected void onDestroy() {
        if(adView != null)
            adView.destroy();
        super.onDestroy();

        if(!suppressAds)
            Chartboost.onDestroy(this);
    }

    @Override
    protected void onPause() {
        // This guard, repeated in onStop, makes the GL pause and tilt shutdown run once even when
        // both callbacks fire.
        if(isRunning) {
            isRunning = false;
            tiltOn(false);
            if (view != null) {
                view.onPause();
            }
        }

        // Saved on every pause, outside the guard, so state is written even when onStop already
        // ran the guarded part.
        ViewManager.getInstance().saveState();

        if(adView != null)
            adView.pause();

        super.onPause();

        if(!suppressAds)
            Chartboost.onPause(this);

    }

    @Override 
    protected void onStop() {
        if(isRunning) {
            isRunning = false;
            tiltOn(false);
            if (view != null) {
                view.onPause();
            }
        }

        ViewManager.getInstance().saveState();

        super.onStop();

        if(!suppressAds) {
            Chartboost.onStop(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Pauses and resumes the game on window focus, apart from isRunning. A dialog such as the
        // exit prompt pauses it.
        if(hasFocus)
            ViewManager.getInstance().resume();
        else
            ViewManager.getInstance().pause();

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        ViewManager.getInstance().input.onSensorChanged(event);
    }

    @Override
    public void onBackPressed() {
        // Chartboost.onBackPressed returns true when it consumed the press, for example by closing
        // an interstitial; only then is the default back handling skipped.
        if(!suppressAds && Chartboost.onBackPressed())
            return;
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts true, so menu and back always report handled, even when ignored for coming within
        // 500 ms of a touch.
        boolean handled = true;

        switch(keyCode) {
            case KeyEvent.KEYCODE_MENU:
                long time = SystemClock.uptimeMillis();
                // For example, a touch at 10,000 ms and a menu press at 10,300 give 300, which is
                // not over 500, so the press is ignored.
                if(time - lastTouchTime > 500)
                    ViewManager.getInstance().getMenu();
                break;
            case KeyEvent.KEYCODE_BACK:
                if(!suppressAds && Chartboost.onBackPressed())
                    break;

                time = SystemClock.uptimeMillis();
                if(time - lastTouchTime > 500)
                    if (!ViewManager.getInstance().goBack()) {
                        ViewManager.getInstance().saveState();
                        exitApp();

                    } else
                        handled = true;
                break;
            default:
                // Any other key falls through to the Activity's own handling and result.
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    public void startup(int coins) {
    }

    public void turdPolished(int turdsPolished) {
    }

    private void exitApp() {
        // Choosing "No" just dismisses the dialog. Choosing "Yes" stops Chartboost and ends the
        // process.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!suppressAds)
                    Chartboost.onStop(baseContext);
                // Killing the process gives no later lifecycle callback a chance to run, which is
                // why the back handler saves state before showing this dialog.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        alertDialog.setNegativeButton("No", null);
        alertDialog.setMessage("Do you want to exit?");
        alertDialog.setTitle("Tappy Pop");
        alertDialog.show();
    }

    /**
     * @param isOn Indicates whether you want tilt to be turned on.
     */
    private void tiltOn(boolean isOn) {
        // The tilting checks turn repeated calls into no-ops. baseContext must already be set,
        // because it is passed as the listener.
        if(isOn && !tilting) {
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            sm.registerListener(baseContext, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            tilting = true;
        }
        else if(!isOn && tilting) {
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Unregistering by listener alone removes this activity from every sensor it was
            // registered for.
            sm.unregisterListener(baseContext);
            tilting = false;
        }
    }

    // Ad requests are tagged for child-directed treatment.
    public void loadBackupAd() {
        // Only the first call builds and loads the banner; later calls do nothing, so adShowing is
        // read just once.
        if(adView == null) {
            adView = (AdView)findViewById(R.id.ad);
            if(adShowing)
                adView.setVisibility(View.VISIBLE);
            else
                adView.setVisibility(View.INVISIBLE);

            // The emulator and one listed device receive test ads; the tag requests child-directed
            // treatment.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .tagForChildDirectedTreatment(true)
                    .build();
            adView.loadAd(adRequest);
            // move the ad to the bottom center once the first one has loaded
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    // If the banner is invisible on its first load, firstAd stays true, so the
                    // move happens on a later load while visible.
                    if(firstAd && adView.getVisibility() == View.VISIBLE)
                    {
                        FrameLayout.LayoutParams adPos = (FrameLayout.LayoutParams) adView.getLayoutParams();
                        adPos.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        adView.setLayoutParams(adPos);
                        adView.getParent().requestLayout();
                        firstAd = false;
                    }
                }
            });
        }
    }

    /**
     * Unlike mHideAd, this runs on the caller's thread, ignores suppressAds and leaves adShowing
     * unchanged.
     */
    public void hideAdmob() {
        if(adView != null && adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
        }
    }

    public void showAd() {
        // Posting lets code on any thread ask for the change; the view is touched only on the
        // handler's thread.
        mHandler.post(mShowAd);
    }

    public void hideAd() {
        mHandler.post(mHideAd);
    }

    final Runnable mShowAd = new Runnable() {
        public void run() {
            if(!suppressAds) {
                if(adView != null && adView.getVisibility() != View.VISIBLE) {
                    adView.setVisibility(View.VISIBLE);
                    // A layout pass follows becoming visible; hiding uses INVISIBLE, which keeps
                    // the space, so it does not request one.
                    adView.getParent().requestLayout();
                }

                adShowing = true;
            }
        }
    };
    final Runnable mHideAd = new Runnable() {
        public void run() {
            if(!suppressAds) {
                if(adView != null && adView.getVisibility() == View.VISIBLE) {
                    adView.setVisibility(View.INVISIBLE);
                }

                adShowing = false;
            }
        }
    };

    // Shows a Unity Ads video or a Chartboost "Game Over" interstitial;
    // Unity Ads is picked at random, or always when no Chartboost interstitial is cached.
    public void requestAd() {
        if(!suppressAds) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // noCB forces the Unity choice when no "Game Over" interstitial is cached;
                    // canCB is cleared once Unity shows, so both ads never show in one call.
                    boolean noCB = true;
                    boolean canCB = true;

                    if(Chartboost.hasInterstitial("Game Over")) {
                        noCB = false;
                    }

                    // For example, with an interstitial cached, a random value of 0.3 skips Unity
                    // and lets Chartboost show, while 0.7 shows the Unity video and blocks
                    // Chartboost.
                    if(UnityAds.canShow() && UnityAds.canShowAds() && !ViewManager.getInstance().gameData.isIdleTimerDisabled && (Math.random() > 0.5 || noCB)) {

                        // State is saved before the video takes over the screen.
                        ViewManager.getInstance().saveState();

                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("useDeviceOrientationForVideo", false);
                        params.put("noOfferScreen", true);
                        UnityAds.setZone("YOUR_UNITY_ZONE_ID");

                        UnityAds.show(params);
                        canCB = false;

                        // Both ad paths raise the interstitial count until it reaches 5 and reset
                        // requests; from 5 on, neither changes.
                        if(ViewManager.getInstance().gameData.interstitial < 5) {
                            ViewManager.getInstance().gameData.requests = 0;
                            ViewManager.getInstance().gameData.interstitial++;
                        }
                    }

                    // When nothing is cached, this call only starts a cache and shows no
                    // Chartboost ad.
                    if(!Chartboost.hasInterstitial("Game Over")) {
                        Chartboost.cacheInterstitial("Game Over");
                    }
                    else {
                        if(!ViewManager.getInstance().gameData.isIdleTimerDisabled && canCB) {
                            Chartboost.showInterstitial("Game Over");

                            if(ViewManager.getInstance().gameData.interstitial < 5) {
                                ViewManager.getInstance().gameData.interstitial++;
                                ViewManager.getInstance().gameData.requests = 0;
                            }

                        }

                    }

                    // Keeps "Startup" cached for the next onResume.
                    if(!Chartboost.hasInterstitial("Startup"))
                        Chartboost.cacheInterstitial("Startup");
                }
            });
        }
    }

    // Tells the user that no video is available
    public void adColonyVideo() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The outer instance is named explicitly because "this" here is the Runnable.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SneeziesTap.this);
                alertDialog.setPositiveButton("OK", null);
                alertDialog.setMessage("No videos available, sorry. Please try again later.");
                alertDialog.setTitle("Tappy Pop");
                alertDialog.show();
            }
        });
    }


    @Override
    public void onFetchCompleted() {
        // Fetch results are only logged; requestAd checks availability through UnityAds.canShow
        // instead.
        Log.d("videos", "available");

    }

    @Override
    public void onFetchFailed() {
        Log.d("videos", "fail");
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onVideoCompleted(String itemKey, boolean skipped) {
        // A video started or finished unskipped marks the next resume to skip the startup
        // interstitial, so the player is not given a second ad in a row.
        if(!skipped) {
            clickedInterstitial = true;
        }
    }

    @Override
    public void onVideoStarted() {
        clickedInterstitial = true;
    }
}
