/*
 * Checks the game end to end under Robolectric. It uses Play to launch the activity and play
 * moves, then reads ViewManager's singleton and the activity's ad flags directly. Before each test
 * a fresh launch sends the singleton back to the title. Many tests begin with back, which closes
 * the startup interstitial, as keysRightAfterATouchAreIgnoredButAnOpenAdTakesBack shows.
 */
package com.calreza.SneeziesTap.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calreza.SneeziesTap.android.free.R;
import com.google.android.gms.ads.AdView;
import com.unity3d.ads.android.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SneeziesTapTest
{
    /**
     * Play is a plain helper object here, and its fields hold the activity that launch built.
     */
    Play play = new Play();
    ViewManager game;

    @Before
    public void launch() {
        play.launch();
        game = ViewManager.getInstance();
    }

    boolean tilting() {
        // Tilt counts as on while the activity is registered as a sensor listener.
        return shadowOf(play.sensorManager()).hasListener(play.activity);
    }

    void tapTarget() {
        // Taps the target's exact centre, which always hits.
        play.move("tap " + game.targetX + " " + game.targetY);
    }

    void tapMiss() {
        // One TARGET_SIZE right of centre is 80 pixels off, past the 40-pixel half width, so it
        // always misses.
        play.move("tap " + (game.targetX + ViewManager.TARGET_SIZE) + " " + game.targetY);
    }

    // Jobs 1 and 9: the startup interstitial shows over the title view on the first resume.
    @Test
    public void launchSetsUpTheGameAndItsAds() {
        assertTrue(play.activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((play.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.activity.getRequestedOrientation());
        assertTrue(play.renderer instanceof OpenGLRenderer);
        assertTrue(play.activity.findViewById(R.id.ad) instanceof AdView);
        assertEquals(ViewManager.TITLE, (int)game.views.peek());
        // The startup interstitial is already showing right after launch, before any move.
        assertTrue(play.activity.showingInterstitial);
        assertTrue(UnityAds.canShow());
        assertEquals(AudioManager.STREAM_MUSIC, play.activity.getVolumeControlStream());
    }

    @Test
    public void aRoundByTouch() {
        play.move("back");
        // On the title any tap starts a round, whatever its position.
        play.move("tap 10 10");
        assertEquals(ViewManager.ROUND, (int)game.views.peek());
        assertTrue(game.gameData.isIdleTimerDisabled);
        float x = game.targetX;
        tapTarget();
        assertEquals(1, game.gameData.earnedCoins);
        // Holds unless the new random x equals the old one exactly.
        assertNotEquals(x, game.targetX);
        tapMiss();
        // A miss ends the round and pops back to the title.
        assertEquals(ViewManager.TITLE, (int)game.views.peek());
        assertFalse(game.gameData.isIdleTimerDisabled);
    }

    @Test
    public void tiltMovesTheTargetDownhillOnlyWhileNoInterstitialShows() {
        // No sensor listener while the startup interstitial shows.
        assertFalse(tilting());
        play.move("back");
        assertTrue(tilting());
        play.move("tap 10 10");
        float y = game.targetY;
        // At x 20 the target moves 20 left a frame. Thirty frames cover 600 pixels, which reaches
        // the 40 clamp from any start up to 640.
        play.move("tilt 20 0");
        for(int i = 0; i < 30; i++)
            play.move("frame");
        assertEquals(ViewManager.TARGET_SIZE / 2, game.targetX, 0);
        // A y of 0 adds nothing, so targetY keeps its exact start value.
        assertEquals(y, game.targetY, 0);
    }

    @Test
    public void menuKeyOpensTheMenuAndATapClosesIt() {
        // Advances the clock 600 ms before the key. The keys test shows that a key soon after a
        // touch is ignored.
        play.move("wait 600");
        play.move("menu");
        assertEquals(ViewManager.MENU, (int)game.views.peek());
        // A tap on the menu pops it and lands on the title beneath it.
        play.move("tap 10 10");
        assertEquals(ViewManager.TITLE, (int)game.views.peek());
    }

    @Test
    public void backLeavesTheRoundThenAsksBeforeExit() {
        play.move("back");
        play.move("tap 10 10");
        play.move("wait 600");
        // Back during a round pops ROUND and clears the idle flag, as goBack does.
        play.move("back");
        assertEquals(ViewManager.TITLE, (int)game.views.peek());
        assertFalse(game.gameData.isIdleTimerDisabled);
        // On the title goBack returns false and the activity asks before exiting.
        play.move("back");
        assertEquals("Do you want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Answering no closes the dialog without ending the process.
        play.move("no");
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        play.move("back");
        play.move("yes");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // Job 6, and the coins saved by one launch are handed to startup by the next. The startup
    // interstitial stays open, so that no new one turns tilt off on the return.
    @Test
    public void leavingSavesAndComingBackRestores() {
        play.move("tap 10 10");
        tapTarget();
        // leave is pause then stop. Tilt is off after it and on again after return.
        play.move("leave");
        assertFalse(tilting());
        play.move("return");
        assertTrue(tilting());
        assertFalse(game.gameData.isIdleTimerDisabled);
        // Launching again rebuilds the activity and ViewManager's GameData, so the 1 coin has to
        // come from preferences written while leaving.
        play.launch();
        assertEquals(1, ViewManager.getInstance().gameData.earnedCoins);
    }

    @Test
    public void losingFocusPausesTheGame() {
        play.move("back");
        play.move("tap 10 10");
        play.move("tilt 20 0");
        float x = game.targetX;
        // Without focus a frame must leave x as it was. With focus back, the same tilt moves it.
        play.controller.windowFocusChanged(false);
        play.move("frame");
        assertEquals(x, game.targetX, 0);
        play.controller.windowFocusChanged(true);
        play.move("frame");
        assertNotEquals(x, game.targetX);
    }

    @Test
    public void bannerMovesOnItsFirstLoadAndHidesDuringARound() {
        View ad = play.activity.findViewById(R.id.ad);
        // The banner sits at bottom centre after launch.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams)ad.getLayoutParams()).gravity);
        play.move("tap 10 10");
        // Starting a round hides the banner through hideAd, and game over shows it again through
        // showAd.
        assertEquals(View.INVISIBLE, ad.getVisibility());
        tapMiss();
        assertEquals(View.VISIBLE, ad.getVisibility());
        // hideAdmob hides the banner even outside a round.
        play.activity.hideAdmob();
        assertEquals(View.INVISIBLE, ad.getVisibility());
    }

    @Test
    public void gameOverShowsOneAdAndCountsIt() {
        play.move("back");
        // By the time back returns, the startup interstitial has already been counted once.
        assertEquals(1, game.gameData.interstitial);
        play.move("tap 10 10");
        tapMiss();
        assertEquals(2, game.gameData.interstitial);
        // Compare interstitialCounterStopsAtFive, where the same miss leaves requests at 1.
        assertEquals(0, game.gameData.requests);
        // Exactly one of the two flags is true, whichever kind of ad the game over brought up.
        assertNotEquals(play.activity.showingInterstitial, play.activity.clickedInterstitial);
    }

    @Test
    public void noVideoSaysSo() {
        play.activity.adColonyVideo();
        // Runs pending main-looper work before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No videos available, sorry. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void keysRightAfterATouchAreIgnoredButAnOpenAdTakesBack() {
        play.move("tap 10 10");
        // A menu key just after the tap is ignored, so the round stays on top.
        play.move("menu");
        assertEquals(ViewManager.ROUND, (int)game.views.peek());
        // The first back closes the open startup interstitial instead of leaving the round. The
        // second is ignored, like the menu key.
        play.move("back");
        assertFalse(play.activity.showingInterstitial);
        assertEquals(ViewManager.ROUND, (int)game.views.peek());
        play.move("back");
        assertEquals(ViewManager.ROUND, (int)game.views.peek());
    }

    @Test
    public void noInterstitialDuringARound() {
        play.move("back");
        play.move("tap 10 10");
        // A request called by hand in the middle of a round must show nothing and count nothing.
        play.activity.requestAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(play.activity.showingInterstitial || play.activity.clickedInterstitial);
        assertEquals(1, game.gameData.interstitial);
    }

    @Test
    public void interstitialCounterStopsAtFive() {
        // Set before play, so the game-over interstitial meets showedInterstitial's cap of 5.
        game.gameData.interstitial = 5;
        play.move("back");
        play.move("tap 10 10");
        tapMiss();
        assertEquals(5, game.gameData.interstitial);
        assertEquals(1, game.gameData.requests);
    }

    @Test
    public void noStartupInterstitialAfterAVideo() {
        play.move("back");
        // Unity Ads is picked at random while a "Game Over" interstitial is cached, and always once none is.
        for(int i = 0; i < 3 && !play.activity.clickedInterstitial; i++) {
            play.move("tap 10 10");
            tapMiss();
            play.move("back");
        }
        assertTrue(play.activity.clickedInterstitial);
        // After a video, leaving and returning must bring up no startup interstitial and must
        // clear clickedInterstitial.
        play.move("leave");
        play.move("return");
        assertFalse(play.activity.showingInterstitial);
        assertFalse(play.activity.clickedInterstitial);
    }
}
