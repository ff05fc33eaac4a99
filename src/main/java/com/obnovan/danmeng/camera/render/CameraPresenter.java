/*
 * Copies a camera texture into an off-screen RGBA texture with a pass-through shader, all on one
 * GL thread with the context current. The shared state is the program name and the frame-buffer
 * and texture names, where 0 means absent. onDrawFrame checks that state, so a call before setup
 * or after teardown just hands the input texture back. One direct vertex buffer is built once and
 * reused for every draw.
 */
package com.obnovan.danmeng.camera.render;

import android.app.Activity;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws each camera frame of the preview on the GL thread of the streaming library: the frame's
 * 2D texture is rendered through a shader into a texture of its own (an off-screen frame buffer
 * the size of the surface), and that texture is what the library shows and streams.
 * onSurfaceCreated builds the shader, onSurfaceChanged the frame buffer, onSurfaceDestroyed frees
 * both.
 */
public class CameraPresenter {

    /**
     * Passes position and texture coordinate through unchanged. aPosition is a vec4 fed two floats
     * per vertex, and GL fills z with 0 and w with 1.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}\n";

    /**
     * Samples the bound 2D texture at the interpolated coordinate and writes it unchanged. The
     * precision line is needed because ES fragment shaders have no default float precision.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    /**
     * Four vertices of x, y, u, v that pair the clip-square corners with texture corners, for
     * example (-1,-1) with (0,0) and (1,1) with (1,1). Drawn as a strip, they cover the viewport
     * with no flip or rotation.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * 0 means no program: set by onSurfaceCreated, reset by onSurfaceDestroyed and checked by
     * onDrawFrame.
     */
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int textureHandle;
    /**
     * One-element arrays because the gen and delete calls take an array and an offset; element 0
     * holds the GL name, or 0 when none exists.
     */
    private final int[] frameBuffer = new int[1];
    private final int[] frameTexture = new int[1];
    /**
     * The frame texture's size, stored by onSurfaceChanged and reused as the viewport for every
     * draw.
     */
    private int width;
    private int height;
    /**
     * Direct, native-order memory because GL reads client vertex arrays from native memory; the 16
     * floats take 64 bytes.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    public CameraPresenter() {
        // put leaves the position at 16, so it is rewound to 0 for reading from the start.
        quad.put(QUAD).position(0);
    }

    public void onSurfaceCreated(Activity activity) {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Deleting after linking only marks the shaders; they stay alive while attached and are
        // freed with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // Locations stay valid for the life of this program, so they are fetched once here rather
        // than on each frame.
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
    }

    public void onSurfaceChanged(int width, int height) {
        // Deletes the previous texture and frame buffer first, so a size change replaces them
        // instead of leaving them allocated.
        releaseFrameBuffer();
        this.width = width;
        this.height = height;
        GLES20.glGenTextures(1, frameTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        // Null data allocates width × height RGBA storage without uploading anything; for example,
        // 720 × 1280 × 4 bytes is about 3.7 MB. The draw fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Linear filters without mipmaps plus clamp-to-edge wrapping keep a non-power-of-two
        // texture complete in OpenGL ES 2.0. With the default mipmap min filter it would be
        // incomplete and sample as black.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        // Attaches level 0 of the texture as the color target, so drawing while this frame buffer
        // is bound writes into frameTexture.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
        // Restores the default frame buffer and unbinds the texture, so later drawing on this
        // thread is not redirected here.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void onSurfaceDestroyed() {
        releaseFrameBuffer();
        // Resetting program to 0 makes onDrawFrame fall back to returning its input, and a second
        // call skips the delete.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Returns the texture to show: the frame drawn into this presenter's texture, or the given
     * texture while no frame buffer exists yet.
     */
    public int onDrawFrame(int texId, int width, int height) {
        // One of these is 0 before onSurfaceCreated or onSurfaceChanged has run, or after
        // onSurfaceDestroyed; the input texture is then returned untouched.
        if (program == 0 || frameBuffer[0] == 0) {
            return texId;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        // Uses the stored size that matches the frame texture, not the size passed to this call.
        GLES20.glViewport(0, 0, this.width, this.height);
        GLES20.glUseProgram(program);
        // Offset 0 with a 16-byte stride (4 floats) reads x and y of each vertex; for example,
        // vertex 2 starts at float 8.
        quad.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Moving the position to 2 makes the same buffer start at u, so texture coordinates come
        // from floats 2–3, 6–7, 10–11 and 14–15.
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // Unit 0 matches the sampler value set by glUniform1i below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glUniform1i(textureHandle, 0);
        // Four vertices as a strip make two triangles that fill the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the attributes, unbinding, and restoring program 0 and frame buffer 0 return
        // GL to its default bindings, because the library keeps drawing on this context.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The result lives in this presenter's texture, so the next frame overwrites it and a size
        // change or destroy deletes it.
        return frameTexture[0];
    }

    private void releaseFrameBuffer() {
        // Name 0 means none. Resetting to 0 after deleting makes a repeat call do nothing and
        // makes onDrawFrame fall back.
        if (frameBuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            frameBuffer[0] = 0;
        }
        if (frameTexture[0] != 0) {
            GLES20.glDeleteTextures(1, frameTexture, 0);
            frameTexture[0] = 0;
        }
    }

    /**
     * Creates a shader of the given type, loads the source and compiles it, returning the name
     * that onSurfaceCreated attaches and then deletes.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
