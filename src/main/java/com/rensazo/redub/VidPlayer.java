package com.rensazo.redub;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

public class VidPlayer {
	public static final int SCALE_MODE_NONE = 0;
	public static final int SCALE_MODE_FIT_CENTER = 1;
	public static final int SCALE_MODE_CENTER_CROP = 2;

	public static final int SEEK_MODE_BACK = 0;
	public static final int SEEK_MODE_EXACT = 1;
	
	private long mThiz;
	private String mFilename;
	private boolean mPrepared = false;
	private boolean mFirstFrame = false;
	private boolean mPaused = false;
	private float mStartTime = -1.0f, mEndTime = -1.0f;
	private int mScaleMode = SCALE_MODE_NONE;
	private int mSeekMode = SEEK_MODE_BACK;

	private VidPlayerListener mListener;
	private VidPlayerPositionListener mPosListener;
	private Surface mSurface;
	private TextureView mTextureView;
	private Handler mUpdater = new Handler();
	
	/**
	 * Notify of player events
	 */
	public interface VidPlayerListener {
		/**
		 * Called when the first frame of the video is being displayed
		 * so now is a good time to hide the loading spinner.
		 */
		public void onFirstFrame();
		
		/**
		 * Called when all the settings for the video has been set
		 * for example, playback range
		 */
		public void onPrepared();
		
		/**
		 * Called when video playback is finished (it has reached
		 * the end of the playback range)
		 */
		public void onStopped();
	}

	/**
	 * Used for time cursing
	 */
	public interface VidPlayerPositionListener {
		/**
		 * Called while VidPlayer is playing a video
		 * @param pos The current position
		 */
		public void onPositionChanged(float pos);
	}
	
	/**
	 * Construct a new VidPlayer
	 * @param listener
	 */
	public VidPlayer(VidPlayerListener listener) {
		mListener = listener;
	}

	/**
	 * This is used for time cursing
	 * @param listener
	 */
	public void setPositionListener(VidPlayerPositionListener listener) {
		mPosListener = listener;
	}
	
	/**
	 * Play a video
	 * @param tv TextureView to render to
	 * @param filename the filename of the video clip to play
	 * @return true on success, false on an error
	 */
	public boolean play(TextureView tv, String filename) {
		stop();
		mFilename = filename;
		mTextureView = tv;
		mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);

		if(mTextureView.getSurfaceTexture() != null) {
			mSurface = new Surface(mTextureView.getSurfaceTexture());
			startPlaying();
			
			if(mThiz != 0)
				return true;
		} else {
			// there is no surface ready, wait for it to become available (see surface texture
			// listener)
			return true;
		}
		return false;
	}

	/**
	 * Stop playback
	 */
	public void stop() {
		stop(mThiz);		
		mThiz = 0;
		if(mSurface != null)
			mSurface.release();
		mSurface = null;
	}

	/**
	 * Pause playback
	 * @param pause
	 */
	public void pause(boolean pause) {
		if(mThiz != 0) {
			mPaused = pause(mThiz, pause);
		} else {
			mPaused = pause;
		}
	}
	
	/**
	 * Check if playback is currently paused
	 * @return true or false
	 */
	public boolean isPaused() {
		return mPaused;
	}

	/**
	 * Seek to some pos in the clip
	 * @param pos the position to seek to
	 */
	public void seek(float pos) {
		seek(mThiz, pos);	
	}

	/**
	 * Set seek mode
	 * @param mode either SEEK_MODE_BACK or SEEK_MODE_EXACT
	 */
	public void setSeekMode(int mode) {
		mSeekMode = mode;
		
		if(mThiz != 0) 
			setExactSeekMode(mThiz, mSeekMode == SEEK_MODE_EXACT);
	}

	/**
	 * Get the duration of the clip
	 * @return
	 */
	public float getDuration() {
		return getDuration(mThiz);
	}

	/**
	 * Get the current position of the playhead
	 * @return float with the current position
	 */
	public float getPosition() {
		return getPosition(mThiz);
	}

	/**
	 * Get the video width
	 * @return width
	 */
	public int getVideoWidth() {
		return getWidth(mThiz);
	}
	
	/**
	 * Get the video height
	 * @return height
	 */
	public int getVideoHeight() {
		return getHeight(mThiz);
	}
	
	/**
	 * Returns true if video has audio
	 * @return true or false
	 */
	public boolean hasAudio() {
		return hasAudio(mThiz);
	}

	/**
	 * Set scale mode
	 * @param scaleType the scale mode to use (one of the SCALE_MODE constants)
	 */
	public void setScaleMode(int scaleType) {
		mScaleMode = scaleType;
	}

	/**
	 * Set playback range (for example, if you are just going to play a part of a clip)
	 * @param start starting pos
	 * @param end ending pos
	 */
	public void setPlayRange(float start, float end) {
		mStartTime = start;
		mEndTime = end;
		
		if(mThiz != 0)
			setRange(mThiz, mStartTime, mEndTime);
	}
	
	/**
	 * We got surface, now start playing
	 */
	private void startPlaying() {
		if(mSurface == null || mFilename == null)
			return;
		
		mFirstFrame = false;
		mThiz = play(mSurface, mTextureView.getWidth(), mTextureView.getHeight(), mFilename);

		if(mThiz != 0) {
			pause(mThiz, mPaused);
			setExactSeekMode(mThiz, mSeekMode == SEEK_MODE_EXACT);
			setRange(mThiz, mStartTime, mEndTime);

			mUpdater.postDelayed(mUpdateRunnable, 10);
		}
	}
	
	/**
	 * Update listeners of progress and new frames being ready
	 */
	private Runnable mUpdateRunnable = new Runnable() {
		public void run() {
			if(mThiz != 0) {
				requestFrame(mThiz);

				// detect when playback is stopped
				if(mListener != null) {
					if(!mPrepared && isPrepared(mThiz)) {
						mPrepared = true;
						mListener.onPrepared();
					}
					if(mPrepared && isFinished(mThiz)) {
						stop();
						mListener.onStopped();
						return;
					}
				}
				
				mUpdater.postDelayed(this, 10);
			}
		}
	};

	/**
	 * Set the correct scale mode (so the video is not squeezed)
	 */
	private void applyScaleMode() {
		if(mTextureView != null) { 
			Matrix m = new Matrix();

			int rotate = getRotation(mThiz);
			float vw = getWidth(mThiz), vh = getHeight(mThiz), 
					w = mTextureView.getWidth(), h = mTextureView.getHeight();
			if(rotate == 90 || rotate == 270) {
				vw = getHeight(mThiz);
				vh = getWidth(mThiz);
			}

			m.setRotate(rotate, 0.5f * w, 0.5f * h);
			if(mScaleMode == SCALE_MODE_FIT_CENTER) {
				PointF r = UIHelpers.calcAspectRatioFit(vw, vh, w, h);
				if(rotate == 90 || rotate == 270) {
					// switch places
					m.postScale(r.x / h, r.y / w, 0.5f * w, 0.5f * h);
				} else {
					m.postScale(r.x / w, r.y / h, 0.5f * w, 0.5f * h);
				}
			} else if(mScaleMode == SCALE_MODE_CENTER_CROP) {
				PointF r = UIHelpers.centerCrop(vw, vh, w, h);
				if(rotate == 90 || rotate == 270) {
					// switch places
					m.postScale(r.x / h, r.y / w, 0.5f * w, 0.5f * h);
				} else {
					m.postScale(r.x / w, r.y / h, 0.5f * w, 0.5f * h);
				}
			} 
			mTextureView.setTransform(m);
		}
	}

	/**
	 * Wait for the TextureView to become available
	 */
	private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface,
				int width, int height) {
			stop();
			mSurface = new Surface(surface);

			startPlaying();
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {
			if(mThiz != 0) {
				// notify the native player of the new output size
				setOutputSize(mThiz, width, height);
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			stop();
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			// only called when a new frame arrives!
			if(mListener != null && !mFirstFrame) {
				mFirstFrame = true;
				applyScaleMode();
				mListener.onFirstFrame();
			}

			if(mPosListener != null)
				mPosListener.onPositionChanged(getPosition());
		} };

		/**
		 * Native methods
		 */
		private static native float getDuration(long thiz);
		private static native boolean hasAudio(long thiz);
		private static native float getPosition(long thiz);
		private static native int getWidth(long thiz);
		private static native int getHeight(long thiz);
		private static native int getRotation(long thiz);
		private static native long play(Surface s, int w, int h,
		String filename);
		private static native boolean pause(long thiz, boolean pause);
		private static native void stop(long thiz);
		private static native void seek(long thiz, float pos);
		private static native void setRange(long thiz, float start, float end);
		private static native void setOutputSize(long thiz, int w, int h);
		private static native boolean requestFrame(long thiz);
		private static native void setExactSeekMode(long thiz, boolean exactSeek);
		private static native boolean isPrepared(long thiz);
		private static native boolean isFinished(long thiz);
}
