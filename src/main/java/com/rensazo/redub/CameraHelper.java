package com.rensazo.redub;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/**
 * Finds the device's front and back cameras and opens them with a fitting preview size.
 */
@SuppressWarnings("deprecation")
public class CameraHelper {
	private static int mBackCameraId = -1;
	private static int mFrontCameraId = -1;

	/**
	 * Looks up the first back and the first front camera; -1 stands for none.
	 */
	public static void checkCameras() {
		mBackCameraId = -1;
		mFrontCameraId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && mFrontCameraId == -1)
				mFrontCameraId = i;
			else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && mBackCameraId == -1)
				mBackCameraId = i;
		}
	}

	/**
	 * The front camera first, as the user records themself; the back one when there is no other.
	 */
	public static int getDefaultCameraId() {
		return mFrontCameraId != -1 ? mFrontCameraId : mBackCameraId;
	}

	/**
	 * The other camera than the given one, or the same one when the device has only one.
	 */
	public static int getOtherCameraId(int cameraId) {
		int other = cameraId == mFrontCameraId ? mBackCameraId : mFrontCameraId;
		return other != -1 ? other : cameraId;
	}

	public static boolean isFrontFacing(int cameraId) {
		return cameraId != -1 && cameraId == mFrontCameraId;
	}

	/**
	 * Returns the opened camera, or null when it can't be opened.
	 */
	public static Camera openCamera(int cameraId) {
		if (cameraId < 0)
			return null;
		try {
			return Camera.open(cameraId);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The supported preview size closest in area to the wanted one, set on the camera.
	 */
	public static Camera.Size setPreviewSize(Camera camera, int width, int height) {
		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		Camera.Size best = params.getPreviewSize();
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				if (best == null || Math.abs(s.width * s.height - width * height) <
						Math.abs(best.width * best.height - width * height))
					best = s;
			}
		}
		if (best != null) {
			params.setPreviewSize(best.width, best.height);
			camera.setParameters(params);
		}
		return best;
	}

	/**
	 * The angle the preview must turn to stand upright on the display.
	 */
	public static int getDisplayAngle(Activity act, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (act.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (info.orientation + degrees) % 360) % 360;
		return (info.orientation - degrees + 360) % 360;
	}
}
