package com.valdavel.doctorQH.opengles;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.valdavel.doctorQH.model.ScreenRotationDegree;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest RGB frame (w x h, 3 bytes a pixel, top row first) rotated clockwise by the given
 * degree and fitted into the view.
 */
public class RGBGLRenderer implements GLSurfaceView.Renderer {
    private static final String FRAGMENT = "precision mediump float;uniform sampler2D uSampler;varying vec2 vTex;"
            + "void main(){gl_FragColor=texture2D(uSampler,vTex);}";
    // Flips t, since the first row uploaded is the top of the image.
    private static final float[] FLIP = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};

    private int width;
    private int height;
    private ScreenRotationDegree rotation;
    private FloatBuffer quad;
    private int program;
    private int texture;
    private boolean hasFrame;
    // Latest frame not yet uploaded; set from the receiving thread.
    private byte[] pixels;

    public RGBGLRenderer(int width, int height, ScreenRotationDegree rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        quad = CameraGLRenderer.quad(rotation);
    }

    public synchronized void setPixelByteBuffer(byte[] pixels) {
        this.pixels = pixels;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = CameraGLRenderer.createProgram(FRAGMENT);
        texture = CameraGLRenderer.createTexture(GLES20.GL_TEXTURE_2D);
        hasFrame = false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        CameraGLRenderer.fitViewport(w, h, width, height, rotation);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        byte[] data;
        synchronized (this) {
            data = pixels;
            pixels = null;
        }
        if (data != null) {
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB,
                    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
            hasFrame = true;
        }
        if (hasFrame) {
            CameraGLRenderer.draw(program, GLES20.GL_TEXTURE_2D, texture, FLIP, quad);
        }
    }
}
