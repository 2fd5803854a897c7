package com.rensazo.redub;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL window surface on a Surface or SurfaceTexture, bound to the context of an EglCore.
 */
public class GLWindowSurface
{
    private EglCore mEglCore;
    private EGLSurface mEGLSurface;

    public GLWindowSurface(EglCore eglCore, Object surface)
    {
        mEglCore = eglCore;
        mEGLSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent()
    {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers()
    {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    /**
     * Width in pixels, or 0 when EGL cannot tell.
     */
    public int getWidth()
    {
        int w = mEglCore.querySurface(mEGLSurface, EGL14.EGL_WIDTH);
        return w > 0 ? w : 0;
    }

    /**
     * Height in pixels, or 0 when EGL cannot tell.
     */
    public int getHeight()
    {
        int h = mEglCore.querySurface(mEGLSurface, EGL14.EGL_HEIGHT);
        return h > 0 ? h : 0;
    }

    /**
     * Destroys the EGL surface; the Surface or SurfaceTexture itself stays with its owner.
     */
    public void release()
    {
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }
}
