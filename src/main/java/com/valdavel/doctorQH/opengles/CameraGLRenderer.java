/*
 * Renders the camera preview with OpenGL ES 2.0. onSurfaceCreated builds a fresh external texture,
 * its SurfaceTexture and the shader program, then asks the host to open the camera.
 * onSurfaceChanged sets a centred viewport and passes the surface size to the host. Each
 * onDrawFrame latches the newest camera image and draws it on a rotated quad. The static helpers
 * are shared with RGBGLRenderer.
 */
package com.valdavel.doctorQH.opengles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.valdavel.doctorQH.model.ScreenRotationDegree;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview: owns the external texture and SurfaceTexture the camera previews into,
 * asks the host to open the camera once the surface exists and to close it when the view pauses.
 * The image (w x h) is rotated clockwise by the given degree and fitted into the view.
 */
public class CameraGLRenderer implements GLSurfaceView.Renderer {
    /**
     * Positions pass straight through, while texture coordinates are multiplied by uTex, the
     * matrix that each frame's source supplies.
     */
    static final String VERTEX = "uniform mat4 uTex;attribute vec2 aPos;attribute vec2 aTex;varying vec2 vTex;"
            + "void main(){gl_Position=vec4(aPos,0.0,1.0);vTex=(uTex*vec4(aTex,0.0,1.0)).xy;}";
    /**
     * Samples an external OES texture, the kind a SurfaceTexture fills; the extension directive
     * has to come before any other code.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;uniform samplerExternalOES uSampler;varying vec2 vTex;"
            + "void main(){gl_FragColor=texture2D(uSampler,vTex);}";
    /**
     * Texture corners in the same order as the quad's strip vertices: bottom-left, bottom-right,
     * top-left, top-right.
     */
    private static final FloatBuffer TEX = floats(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    private CameraGLRendererInterface host;
    private int width;
    private int height;
    private ScreenRotationDegree rotation;
    private FloatBuffer quad;
    private int program;
    private int texture;
    private SurfaceTexture surfaceTexture;
    private final float[] texMatrix = new float[16];

    public CameraGLRenderer(CameraGLRendererInterface host, int width, int height, ScreenRotationDegree rotation) {
        this.host = host;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        quad = quad(rotation);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context each time (first start or after a pause): new texture and SurfaceTexture.
        texture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(texture);
        program = createProgram(FRAGMENT);
        host.openCamera();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        fitViewport(w, h, width, height, rotation);
        // The host gets the surface size, not the image size.
        host.setCameraPreviewSize(w, h);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Latches the newest camera image into the texture; this must run on the GL thread that
        // owns the texture.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        draw(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture, texMatrix, quad);
    }

    SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /** Called by CameraGLSurfaceView once its GL thread has paused. */
    void onPause() {
        // The camera is closed before the SurfaceTexture it previews into is released.
        host.closeCamera();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    static FloatBuffer floats(float[] values) {
        // Direct, native-order storage is what glVertexAttribPointer reads, at 4 bytes per float;
        // the position is rewound so reading starts at the first value.
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }

    /** Full-screen strip with its corners turned clockwise by the rotation. */
    static FloatBuffer quad(ScreenRotationDegree rotation) {
        // Ordinals 0 to 3 select cos and sin of 0, 90, 180 and 270 degrees. At 90 (cos 0, sin 1)
        // each corner (x, y) becomes (y, -x), so (-1,-1) moves to (-1,1): the image's bottom-left
        // lands top-left, which is a clockwise turn.
        int cos = new int[]{1, 0, -1, 0}[rotation.ordinal()];
        int sin = new int[]{0, 1, 0, -1}[rotation.ordinal()];
        float[] p = {-1, -1, 1, -1, -1, 1, 1, 1};
        for (int i = 0; i < p.length; i += 2) {
            float x = p[i], y = p[i + 1];
            p[i] = x * cos + y * sin;
            p[i + 1] = -x * sin + y * cos;
        }
        return floats(p);
    }

    /** Viewport that fits the rotated image into the surface, centred. */
    static void fitViewport(int sw, int sh, int iw, int ih, ScreenRotationDegree rotation) {
        // A quarter turn swaps the image's sides before fitting.
        if (rotation == ScreenRotationDegree.D_90 || rotation == ScreenRotationDegree.D_270) {
            int t = iw;
            iw = ih;
            ih = t;
        }
        // Example: a 1080 x 1920 surface and a 640 x 480 image at 90 degrees give sides 480 x 640
        // and scale min(2.25, 3.0) = 2.25, so the viewport is 1080 x 1440 at (0, 240).
        float scale = Math.min((float) sw / iw, (float) sh / ih);
        int w = (int) (iw * scale), h = (int) (ih * scale);
        GLES20.glViewport((sw - w) / 2, (sh - h) / 2, w, h);
    }

    static int createTexture(int target) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(target, tex[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping to edge keeps non-power-of-two texture sizes usable under ES 2.0 and stops
        // sampling from wrapping to the opposite border.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return tex[0];
    }

    static int createProgram(String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    static void draw(int program, int target, int texture, float[] texMatrix, FloatBuffer quad) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uSampler"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0);
        int aPos = GLES20.glGetAttribLocation(program, "aPos");
        int aTex = GLES20.glGetAttribLocation(program, "aTex");
        GLES20.glEnableVertexAttribArray(aPos);
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(aTex);
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 0, TEX);
        // Four vertices as a triangle strip cover the quad with two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public interface CameraGLRendererInterface {
        /**
         * Called on the GL thread once the SurfaceTexture exists.
         */
        void openCamera();

        /**
         * Called from onPause, before the SurfaceTexture is released.
         */
        void closeCamera();

        void setCameraPreviewSize(int width, int height);
    }
}
