/*
 * Loads the app's native code and offers helpers for feeding a GL external texture through a
 * SurfaceTexture, with frame-available events forwarded to a native listener handle.
 */
package com.rensazo.redub;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class RedubLib {
	private static final String TAG = "RedubLib";
	
	static { 
		// isNeon runs before either redub library is loaded, so it must come from "common"; its
		// answer picks the NEON build or the plain one.
		System.loadLibrary("common");
		if (isNeon()) 
			System.loadLibrary("redub_neon");
		else 
			System.loadLibrary("redub");
	}
	
	public static native boolean isNeon();
	public static native void surfaceTextureFrameAvailable(long listener);
	public static native void toggleProf(boolean on);
	
	/**
	 * Only forces this class to load, which runs the static block; the result is ignored.
	 */
	public static void init() {
		isNeon();
	}
	
	public static Surface getSurfaceForTexture(SurfaceTexture tex) {
		return new Surface(tex);
	}
	
	/**
	 * Either argument may be null; the Surface is released before its SurfaceTexture.
	 */
	public static void releaseSurface(SurfaceTexture tex, Surface surface) {	
		if (surface != null)
			surface.release();
		if (tex != null)
			tex.release();
	}
	
	/**
	 * Returns the SurfaceTexture and writes its GL texture id into outTextureId[0]; a
	 * listener of 0 means no frame callback. On any exception it returns null and leaves the array
	 * unchanged.
	 */
	public static SurfaceTexture createSurfaceTexture(int[] outTextureId, 
			long listener) {
		SurfaceTexture tex = null;
		try {
			// create external texture
			int tid = GLHelpers.createTextureExternal();
			
			// create surface texture from it
			tex = new SurfaceTexture(tid);

			// set listener if we have one
			if (listener != 0) {
				SurfaceTexture.OnFrameAvailableListener frameListener = 
						new SurfaceTextureListener(listener);
				tex.setOnFrameAvailableListener(frameListener);
			}
			
			outTextureId[0] = tid;
		} catch (Exception e) {
			e.printStackTrace();
			tex = null;
		}
		
		return tex;
	}
	
	/**
	 * updateTexImage must be called on the thread whose GL context owns the texture.
	 */
	public static void updateSurfaceTexture(SurfaceTexture tex) {
		tex.updateTexImage();
	}
	
	/**
	 * Class that acts as a bridge between the native SurfaceTextureFrameAvailable 
	 * and SurfaceTexture's OnFrameAvailableListener
	 */
	private static class SurfaceTextureListener implements 
			SurfaceTexture.OnFrameAvailableListener {
		private long mNativeListener;
		
		public SurfaceTextureListener(long nativeListener) {
			mNativeListener = nativeListener;
		}

		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			surfaceTextureFrameAvailable(mNativeListener);
		}
	}
}
