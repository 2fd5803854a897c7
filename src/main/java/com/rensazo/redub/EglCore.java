/*
 * Wraps one EGL display and one OpenGL ES 2.0 context for a render thread. The constructor sets up
 * the display, config and context in that order. createWindowSurface then builds surfaces from the
 * same config, makeCurrent binds one to the calling thread, and swapBuffers presents it. Every
 * method reads these shared fields, so release comes last, after each surface has gone through
 * releaseSurface.
 */
package com.rensazo.redub;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * An EGL display and GLES 2.0 context with an RGBA8888 config. Failures are logged, not thrown,
 * so the render thread keeps running.
 */
public class EglCore
{
    private static final String TAG = "EglCore";

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEGLConfig;

    /**
     * sharedContext may be null for an unshared context; no flags are defined (callers pass 0).
     */
    public EglCore(EGLContext sharedContext, int flags)
    {
        // EGL expects the EGL_NO_CONTEXT constant rather than null when no context is shared.
        if (sharedContext == null)
            sharedContext = EGL14.EGL_NO_CONTEXT;

        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version to version[0] and the minor to version[1].
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1))
            Log.e(TAG, "eglInitialize failed: 0x" + Integer.toHexString(EGL14.eglGetError()));

        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config; the first match lands in configs[0].
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0)
            Log.e(TAG, "no RGBA8888 GLES2 EGL config");
        mEGLConfig = configs[0];

        // A client version of 2 requests a GLES 2 context, matching the EGL_OPENGL_ES2_BIT asked
        // of the config.
        int[] ctxAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, sharedContext, ctxAttribs, 0);
        checkEglError("eglCreateContext");
    }

    /**
     * Destroys the context and terminates the display. Surfaces must be released first.
     */
    public void release()
    {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY)
        {
            // Unbinds the context from this thread before destroying it, and eglReleaseThread then
            // frees the thread's EGL state.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        // With the fields reset, a second release call skips the EGL calls through the check
        // above.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLConfig = null;
    }

    /**
     * Creates a window surface for a Surface, SurfaceTexture or SurfaceHolder.
     */
    public EGLSurface createWindowSurface(Object surface)
    {
        int[] attribs = {EGL14.EGL_NONE};
        // An attribute list holding only EGL_NONE takes the default window surface attributes.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, attribs, 0);
        checkEglError("eglCreateWindowSurface");
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface)
    {
        // The same surface serves for both drawing and reading.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext))
            Log.e(TAG, "eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
    }

    public boolean swapBuffers(EGLSurface eglSurface)
    {
        return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
    }

    /**
     * Returns the surface attribute what, such as EGL_WIDTH, or 0 if the query fails.
     */
    public int querySurface(EGLSurface eglSurface, int what)
    {
        int[] value = new int[1];
        EGL14.eglQuerySurface(mEGLDisplay, eglSurface, what, value, 0);
        return value[0];
    }

    public void releaseSurface(EGLSurface eglSurface)
    {
        EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
    }

    private static void checkEglError(String op)
    {
        // eglGetError reports and clears the calling thread's last error, so checking straight
        // after the call ties the error to op.
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS)
            Log.e(TAG, op + ": EGL error 0x" + Integer.toHexString(error));
    }
}
