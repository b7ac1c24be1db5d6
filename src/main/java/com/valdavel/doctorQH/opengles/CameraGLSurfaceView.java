package com.valdavel.doctorQH.opengles;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * GL view of the local camera. Its SurfaceTexture (the camera preview target) is made by the
 * CameraGLRenderer on the GL thread; pausing the view closes the camera.
 */
public class CameraGLSurfaceView extends GLSurfaceView {
    private CameraGLRenderer renderer;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        if (renderer instanceof CameraGLRenderer) {
            this.renderer = (CameraGLRenderer) renderer;
        }
        super.setRenderer(renderer);
    }

    public SurfaceTexture getSurfaceTexture() {
        return renderer == null ? null : renderer.getSurfaceTexture();
    }

    @Override
    public void onPause() {
        // super.onPause waits for the GL thread to pause, so the texture is no longer in use.
        super.onPause();
        if (renderer != null) {
            renderer.onPause();
        }
    }
}
