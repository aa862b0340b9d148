/*
 * Drives the app under Robolectric from a comma-separated list of moves read from the moves system
 * property. After launch and after each move it prints the view, coins, target, banner, ad and
 * dialog state. launch builds the activity with an accelerometer present, takes the renderer out
 * of its GL view and makes the GL thread's calls itself with a do-nothing GL10. move turns each
 * word into an input or lifecycle step, then drains the main looper. SneeziesTapTest reuses
 * launch, move and sensorManager.
 */
package com.calreza.SneeziesTap.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.calreza.SneeziesTap.android.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

// The start: SneeziesTap launched in Robolectric, playing the moves given in -Dmoves, one line of state after each.
@RunWith(RobolectricTestRunner.class)
public class Play
{
    /**
     * Indexed by the view constants TITLE 0, ROUND 1 and MENU 2, so state prints their names.
     */
    static final String[] VIEWS = {"title", "round", "menu"};

    ActivityController<SneeziesTap> controller;
    SneeziesTap activity;
    GLSurfaceView.Renderer renderer;
    // GLImpl can't load under Robolectric: every GL call goes nowhere
    GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class}, new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Every method gets null. That suits the void GL calls the game makes, but a method
            // with a primitive result would throw NullPointerException when the null is unboxed.
            return null;
        }
    });

    @Test
    public void play() {
        // Sends android.util.Log output to the console, next to the state lines.
        ShadowLog.stream = System.out;
        launch();
        System.out.println("launch: " + state());
        // Blank entries, such as those from an unset property or a trailing comma, are skipped.
        // For example -Dmoves="back,tap 10 10" plays two moves.
        for(String move : System.getProperty("moves", "").split(",")) {
            if(move.trim().length() > 0) {
                move(move.trim());
                System.out.println(move.trim() + ": " + state());
            }
        }
    }

    // As the phone does, with its accelerometer: the activity comes up and takes focus, then the GL thread's first calls.
    void launch() {
        // The sensor is added before the activity is built, so it exists when the activity sets
        // itself up.
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // setup runs create, start, postCreate, resume and visible. Gaining window focus then
        // follows, as on a phone.
        controller = Robolectric.buildActivity(SneeziesTap.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // Taken from the GL view's private mRenderer field so the test can call the renderer
        // itself on this thread.
        renderer = ReflectionHelpers.getField(activity.view, "mRenderer");
        renderer.onSurfaceCreated(gl, null);
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        // The display's pixel size becomes ViewManager's width and height.
        renderer.onSurfaceChanged(gl, display.widthPixels, display.heightPixels);
        // Runs the main-looper work posted during launch before the first state is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves are "tap x y", "tilt x y", "frame", "wait ms", "menu", "back", "yes", "no", "leave"
     * and "return". Anything else throws IllegalArgumentException.
     */
    void move(String move) {
        // Splits on runs of spaces, so "tap  10 10" still gives three words.
        String[] words = move.split(" +");
        if(words[0].equals("tap")) {
            touch(MotionEvent.ACTION_DOWN, words);
            // A full press and release, as a finger makes.
            touch(MotionEvent.ACTION_UP, words);
        }
        else if(words[0].equals("tilt")) {
            // Only x and y vary, and z stays at 9.8. Listeners get the event straight away, with
            // no sensor delay.
            shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {Float.parseFloat(words[1]), Float.parseFloat(words[2]), 9.8f}).build());
        }
        else if(words[0].equals("frame"))
            renderer.onDrawFrame(gl);
        else if(words[0].equals("wait"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
        else if(words[0].equals("menu"))
            key(KeyEvent.KEYCODE_MENU);
        else if(words[0].equals("back"))
            key(KeyEvent.KEYCODE_BACK);
        else if(words[0].equals("yes") || words[0].equals("no")) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // With no dialog showing, yes and no do nothing.
            if(dialog != null && dialog.isShowing())
                dialog.getButton(words[0].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        else if(words[0].equals("leave"))
            controller.pause().stop();
        else if(words[0].equals("return"))
            controller.restart().resume();
        else
            throw new IllegalArgumentException("unknown move: " + move);
        // Drained after every move, so work posted by the move has run before state is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    SensorManager sensorManager() {
        return (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    void touch(int action, String[] words) {
        // The down time and the event time are both now. The last argument is the meta state.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0));
    }

    void key(int keyCode) {
        // Down then up, as a hardware key delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    String state() {
        ViewManager game = ViewManager.getInstance();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Target coordinates are rounded to whole pixels. The ad fields are read straight from the
        // activity.
        return VIEWS[game.views.peek()] + ", coins " + game.gameData.earnedCoins
                + ", target " + Math.round(game.targetX) + " " + Math.round(game.targetY)
                + ", banner " + (activity.findViewById(R.id.ad).getVisibility() == View.VISIBLE ? "visible" : "hidden")
                + (activity.showingInterstitial ? ", interstitial showing" : "")
                + (dialog != null && dialog.isShowing() ? ", dialog \"" + shadowOf(dialog).getMessage() + "\"" : "")
                + (ShadowProcess.wasKilled(Process.myPid()) ? ", app ended" : "");
    }
}
