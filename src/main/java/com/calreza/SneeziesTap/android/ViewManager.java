/*
 * Runs the game as a stack of views on one shared instance. The title sits at the bottom, a tap on
 * it pushes a round, and the menu can be pushed over either view. Touches, the back and menu keys,
 * and the GL thread's update and draw all go through synchronized methods that read and change the
 * stack and the target. The activity is told to hide, show and request ads as rounds start and
 * end. start loads the counters from preferences and saveState writes them back.
 */
package com.calreza.SneeziesTap.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class ViewManager
{
    static final int TITLE = 0;
    static final int ROUND = 1;
    static final int MENU = 2;
    static final float TARGET_SIZE = 80;
    // pixels a frame for each m/s^2 of tilt
    static final float TILT_SPEED = 1;

    /**
     * Created on the first getInstance and kept afterwards, so a later start resets this object
     * instead of replacing it.
     */
    private static ViewManager instance = null;

    GameData gameData = new GameData();
    Input input = new Input();
    SneeziesTap context;
    float width = 0;
    float height = 0;
    /**
     * Once start has run, TITLE stays at the bottom: goBack refuses to pop it, and touches pop
     * only ROUND or MENU.
     */
    Stack<Integer> views = new Stack<Integer>();
    // the target's centre
    float targetX = 0;
    float targetY = 0;
    boolean paused = false;
    Random random = new Random();
    /**
     * Eight floats (32 bytes), the four x,y corners rect writes. It is direct and in native order
     * so GL can read it.
     */
    FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public static ViewManager getInstance() {
        if(instance == null)
            instance = new ViewManager();
        return instance;
    }

    // Back to the title view with the state the last run saved.
    void start(Context context) {
        // Throws ClassCastException unless the context is a SneeziesTap.
        this.context = (SneeziesTap)context;
        views.clear();
        views.push(TITLE);
        SharedPreferences prefs = context.getSharedPreferences("SneeziesTap", Context.MODE_PRIVATE);
        // A fresh GameData also sets the idle-timer flag back to false.
        gameData = new GameData();
        gameData.earnedCoins = prefs.getInt("earnedCoins", 0);
        gameData.interstitial = prefs.getInt("interstitial", 0);
        gameData.requests = prefs.getInt("requests", 0);
    }

    public void saveState() {
        // commit writes at once, under the same keys that start reads.
        context.getSharedPreferences("SneeziesTap", Context.MODE_PRIVATE).edit()
                .putInt("earnedCoins", gameData.earnedCoins)
                .putInt("interstitial", gameData.interstitial)
                .putInt("requests", gameData.requests)
                .commit();
    }

    public synchronized boolean touchEvent(MotionEvent event) {
        // Only presses count, so the release that follows each tap does nothing.
        if(event.getAction() != MotionEvent.ACTION_DOWN)
            return false;

        if(views.peek() == TITLE) {
            context.hideAd();
            gameData.idleTimerDisabled(true);
            views.push(ROUND);
            newTarget();
        }
        else if(views.peek() == ROUND) {
            // The hit box is the drawn square. With the target at (200, 300), x from 160 to 240
            // and y from 260 to 340 score a coin.
            if(Math.abs(event.getX() - targetX) <= TARGET_SIZE / 2 && Math.abs(event.getY() - targetY) <= TARGET_SIZE / 2) {
                gameData.earnedCoins++;
                newTarget();
            }
            else {
                // game over
                gameData.requests++;
                gameData.idleTimerDisabled(false);
                // Pops ROUND back to TITLE, and the coins earned so far stay in gameData.
                views.pop();
                context.showAd();
                context.requestAd();
            }
        }
        else
            views.pop();
        return true;
    }

    void newTarget() {
        // Keeps the whole square on screen: for a width of 480 the centre is 40 + r*400, so it
        // falls between 40 and 440.
        targetX = TARGET_SIZE / 2 + random.nextFloat() * (width - TARGET_SIZE);
        targetY = TARGET_SIZE / 2 + random.nextFloat() * (height - TARGET_SIZE);
    }

    public synchronized void getMenu() {
        // The menu is never stacked twice, so one tap or one back always leaves it.
        if(views.peek() != MENU)
            views.push(MENU);
    }

    public synchronized boolean goBack() {
        if(views.peek() == TITLE)
            return false;

        // Popping a MENU that lies over a round leaves the round running. Only popping ROUND
        // itself ends the round and shows an ad, without counting a request.
        if(views.pop() == ROUND) {
            gameData.idleTimerDisabled(false);
            context.showAd();
        }
        return true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void showedInterstitial() {
        // The count stops at 5.
        if(gameData.interstitial < 5)
            gameData.interstitial++;
    }

    // The target drifts downhill: the accelerometer's x grows as the left side goes down, its y as the top goes up.
    synchronized void update() {
        if(paused || views.peek() != ROUND)
            return;
        // With input.x 20 and TILT_SPEED 1, x falls 20 a frame and stops at 40: from 200 it takes
        // 8 frames.
        targetX = Math.max(TARGET_SIZE / 2, Math.min(width - TARGET_SIZE / 2, targetX - input.x * TILT_SPEED));
        targetY = Math.max(TARGET_SIZE / 2, Math.min(height - TARGET_SIZE / 2, targetY + input.y * TILT_SPEED));
    }

    synchronized void draw(GL10 gl) {
        // The menu draws the view beneath it. That entry always exists, since MENU is never at the
        // bottom of the stack.
        int view = views.peek() == MENU ? views.get(views.size() - 2) : views.peek();
        if(view == TITLE)
            gl.glClearColor(0.2f, 0.4f, 0.8f, 1);
        else
            gl.glClearColor(0.1f, 0.5f, 0.2f, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        if(view == ROUND) {
            gl.glColor4f(1, 0.8f, 0, 1);
            rect(gl, targetX - TARGET_SIZE / 2, targetY - TARGET_SIZE / 2, TARGET_SIZE, TARGET_SIZE);
        }
        if(views.peek() == MENU) {
            gl.glColor4f(0, 0, 0, 0.6f);
            // Black at 0.6 alpha over the whole screen, which relies on the blending set up in
            // OpenGLRenderer.
            rect(gl, 0, 0, width, height);
        }
    }

    void rect(GL10 gl, float x, float y, float w, float h) {
        // position(0) rewinds the buffer after the put so GL reads from the first corner. The
        // corners go top-left, top-right, bottom-left, bottom-right, which the strip turns into
        // two triangles.
        quad.put(new float[] {x, y, x + w, y, x, y + h, x + w, y + h}).position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
}
