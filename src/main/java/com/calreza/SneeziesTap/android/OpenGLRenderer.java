/*
 * Connects the GL surface's callbacks to the ViewManager singleton. Construction resets the
 * singleton to the title view. A size change sets a projection in screen pixels and hands over the
 * size. Each frame then runs update before draw, under the same lock as touches and keys.
 */
package com.calreza.SneeziesTap.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer
{

    public OpenGLRenderer(Context context) {
        ViewManager.getInstance().start(context);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        // Standard alpha blending, so the menu's 0.6-alpha overlay dims what lies under it.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // Only the vertex array is enabled: rect supplies the positions, and colour comes from
        // glColor4f.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        // screen pixels, y down as touches come
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0, width, height, 0, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // newTarget and update clamp the target to this size, which matches the area the
        // projection maps.
        ViewManager.getInstance().width = width;
        ViewManager.getInstance().height = height;
    }

    public void onDrawFrame(GL10 gl) {
        ViewManager.getInstance().update();
        ViewManager.getInstance().draw(gl);
    }
}
