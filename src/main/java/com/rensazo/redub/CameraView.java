package com.rensazo.redub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;

/**
 * The camera page: the user's camera preview beside the chosen clip, recorded together by
 * VideoRecorder while the clip plays. When the clip ends, the listener gets the recording and the
 * clip.
 */
@SuppressWarnings("deprecation")
public class CameraView extends FrameLayout {
	private static final String TAG = "CameraView";
	private static final int PREVIEW_WIDTH = 640;
	private static final int PREVIEW_HEIGHT = 480;

	public interface CameraViewListener {
		public void onVideoRecorded(String filename, String originalFilename);
	}

	private VideoRecorder mRecorder;
	private ProgressIndicator mProgress;
	private ImageButton mCaptureBtn;
	private CameraViewListener mListener;
	private Camera mCamera;
	private int mCameraId = -1;
	private String mVideo;
	private String mRecording;
	private boolean mActive;
	private boolean mResumed;
	private boolean mRecPaused;

	public CameraView(Context context) {
		super(context);
		initComponent(context);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	protected void initComponent(Context context) {
		LayoutInflater.from(context).inflate(R.layout.cameraview, this, true);
		TextureView textureView = (TextureView)findViewById(R.id.cv_videoView);
		mRecorder = new VideoRecorder(textureView, new MessageHandler(Looper.getMainLooper()));
		mProgress = (ProgressIndicator)findViewById(R.id.cv_videoProgress);

		mCaptureBtn = (ImageButton)findViewById(R.id.cv_captureBtn);
		mCaptureBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				captureClicked();
			}
		});

		findViewById(R.id.cv_switchCamBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera stays while recording, so a recording never mixes two cameras. Only the
				// camera changes: the recorder and its clip go on.
				if (mCamera != null && !mRecorder.isRecording()) {
					int other = CameraHelper.getOtherCameraId(mCameraId);
					if (other != mCameraId) {
						releaseCamera();
						mCameraId = other;
						openCamera();
					}
				}
			}
		});
	}

	public void setListener(CameraViewListener listener) {
		mListener = listener;
	}

	/**
	 * The clip to record over; it starts playing paused once the page is active.
	 */
	public void setVideo(String filename) {
		mVideo = filename;
	}

	public void setActive(boolean active) {
		mActive = active;
		if (active)
			start();
		else
			stop();
	}

	public void onPause() {
		mResumed = false;
		stop();
		mRecorder.onPause();
	}

	public void onResume() {
		mResumed = true;
		start();
	}

	public void setupActionBar(ActionBar ab) {
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		ab.setCustomView(LayoutInflater.from(getContext()).inflate(R.layout.cameraview_ab, null), lp);
		ab.show();
	}

	/**
	 * Opens the camera and starts the recorder with the clip paused; does nothing unless the page
	 * is active and the activity resumed, or when the camera is already open.
	 */
	private void start() {
		if (!mActive || !mResumed || mCamera != null)
			return;
		if (mCameraId == -1)
			mCameraId = CameraHelper.getDefaultCameraId();
		if (!openCamera())
			return;
		mRecorder.onResume();
		// playVideo before setEnabled, so the new clip replaces the one the recorder last played.
		if (mVideo != null)
			mRecorder.playVideo(mVideo);
		mRecorder.setEnabled(true);
		mProgress.setValues(0, 1000);
		updateCaptureBtn(false);
	}

	/**
	 * Opens camera mCameraId and has the recorder start its preview; a camera that won't open
	 * shows camera_open_failed.
	 */
	private boolean openCamera() {
		mCamera = CameraHelper.openCamera(mCameraId);
		if (mCamera == null) {
			Toast.makeText(getContext(), R.string.camera_open_failed, Toast.LENGTH_SHORT).show();
			return false;
		}
		Camera.Size size = CameraHelper.setPreviewSize(mCamera, PREVIEW_WIDTH, PREVIEW_HEIGHT);
		mRecorder.requestCameraStart(size.width, size.height,
				CameraHelper.getDisplayAngle((Activity)getContext(), mCameraId), CameraHelper.isFrontFacing(mCameraId));
		return true;
	}

	/**
	 * Stops a recording silently and releases the camera.
	 */
	private void stop() {
		mRecorder.setEnabled(false);
		releaseCamera();
		updateCaptureBtn(false);
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void captureClicked() {
		if (mCamera == null)
			return;
		if (!mRecorder.isRecording()) {
			File f = MediaHelpers.getUniqueFile(true);
			if (f == null)
				return;
			mRecording = f.getAbsolutePath();
			mRecorder.startRecording(mRecording);
			mRecorder.pauseVideo(false);
			mRecPaused = false;
		} else {
			mRecPaused = !mRecPaused;
			mRecorder.pauseVideo(mRecPaused);
			mRecorder.pauseRecording(mRecPaused);
		}
	}

	private void updateCaptureBtn(boolean recording) {
		if (!recording)
			mCaptureBtn.setImageResource(R.drawable.ic_rec);
		else
			mCaptureBtn.setImageResource(mRecPaused ? R.drawable.ic_resume_rec : R.drawable.ic_pause_rec);
	}

	/**
	 * Receives VideoRecorder's messages on the UI thread.
	 */
	private class MessageHandler extends Handler {
		public MessageHandler(Looper l) {
			super(l);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case VideoRecorder.MSG_START_CAMERA:
				if (mCamera != null) {
					try {
						mCamera.setPreviewTexture((SurfaceTexture)msg.obj);
						mCamera.startPreview();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getContext(), R.string.camera_open_failed, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case VideoRecorder.MSG_VIDEO_RECORDING_STATE_UPDATE:
				if (msg.arg2 == VideoRecorder.MSG_ARG_RECORDING_STARTED || msg.arg2 == VideoRecorder.MSG_ARG_RECORDING_PAUSED) {
					updateCaptureBtn(true);
				} else {
					mRecPaused = false;
					updateCaptureBtn(false);
					if (msg.arg2 == VideoRecorder.MSG_ARG_RECORDING_COMPLETED && mListener != null)
						mListener.onVideoRecorded(mRecording, mVideo);
				}
				break;
			case VideoRecorder.MSG_VIDEO_PROGRESS_UPDATE:
				mProgress.setValues(msg.arg2, 1000);
				break;
			}
		}
	}
}
