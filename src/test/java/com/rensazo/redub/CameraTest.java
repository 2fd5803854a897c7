/*
 * Drives the camera page reached by tapping the first row of the clip list, with stub cameras
 * registered through Host before the activity starts. openCameraPage gives the camera's
 * TextureView a surface and takes the recorder from a private field. Each test then pumps until a
 * condition holds and checks camera state through Robolectric shadows, the ViewFlipper's page and
 * the files handed to the preview page.
 */
package com.rensazo.redub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.TextureView;
import android.widget.ViewFlipper;

import com.rensazo.redub.stubs.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@SuppressWarnings("deprecation")
public class CameraTest extends AppTest {
	private ViewFlipper mFlipper;
	private CameraView mCameraView;
	private VideoRecorder mRec;

	/** The app with a back and a front camera; a tap on Charlie's row opens the camera page. */
	private void openCameraPage(boolean cameras) throws Exception {
		// Without this, no camera exists: the case the open-failure test relies on.
		if (cameras) {
			Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
			Host.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		startList().performItemClick(null, 0, 0);
		mFlipper = (ViewFlipper)mActivity.findViewById(R.id.main_viewFlipper);
		pump(() -> mFlipper.getCurrentView().getId() == R.id.camera_view);
		assertEquals(R.id.camera_view, mFlipper.getCurrentView().getId());
		mCameraView = (CameraView)mFlipper.getCurrentView();
		Host.giveSurface((TextureView)mCameraView.findViewById(R.id.cv_videoView));
		mRec = Host.field(mCameraView, "mRecorder");
	}

	private Camera previewingCamera() throws Exception {
		Camera cam = Host.field(mCameraView, "mCamera");
		// mRec is passed as a pump owner alongside the wait for the preview to start.
		pump(() -> shadowOf(cam).isPreviewing(), mRec);
		assertTrue(shadowOf(cam).isPreviewing());
		return cam;
	}

	private void capture() {
		mCameraView.findViewById(R.id.cv_captureBtn).performClick();
	}

	@Test
	public void recordsOverClipUntilItEnds() throws Exception {
		openCameraPage(true);
		Camera front = previewingCamera();
		mCameraView.findViewById(R.id.cv_switchCamBtn).performClick();
		previewingCamera();
		// After the switch the first camera is released, and the camera opened last is id 0, the
		// back one.
		assertTrue(shadowOf(front).isReleased());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		capture();
		pump(() -> mRec.isRecording() && !mRec.isPaused(), mRec);
		long t0 = System.currentTimeMillis();
		// Each capture click steps the recorder: start, pause, resume.
		capture();	// pause: the clip holds
		pump(() -> mRec.isPaused(), mRec);
		Thread.sleep(1000);
		capture();	// resume
		pump(() -> mFlipper.getCurrentView().getId() == R.id.video_preview, mRec);
		assertEquals(R.id.video_preview, mFlipper.getCurrentView().getId());
		// The one-second pause counts in this interval, so the preview page may appear no earlier
		// than 4000 ms after the first pause.
		assertTrue(System.currentTimeMillis() - t0 >= 4000);

		VideoPreview vp = (VideoPreview)mFlipper.getCurrentView();
		File recording = new File((String)Host.field(vp, "mCurrentVideo"));
		File orig = new File((String)Host.field(vp, "mOrigClip"));
		// The original clip and the recording are distinct files, both the length of clip.mp4.
		assertEquals(new File("stubs/parse-server/media/clip.mp4").length(), orig.length());
		assertEquals(orig.length(), recording.length());
		assertNotEquals(orig, recording);
	}

	@Test
	public void backWhileRecordingStopsSilently() throws Exception {
		openCameraPage(true);
		Camera cam = previewingCamera();
		capture();
		pump(() -> mRec.isRecording(), mRec);
		mActivity.onBackPressed();
		pump(() -> !mRec.isRecording(), mRec);
		assertFalse(mRec.isRecording());
		assertTrue(shadowOf(cam).isReleased());
		// The condition is never true, so this only lets 3500 ms of recorder time pass.
		Host.pump(() -> false, 3500, mRec);	// past the clip's end: no preview page
		assertEquals(R.id.clip_view, mFlipper.getCurrentView().getId());
	}

	@Test
	public void noCameraShowsOpenFailed() throws Exception {
		openCameraPage(false);
		// With no camera added, the page shows the open-failed toast.
		assertEquals(mActivity.getString(R.string.camera_open_failed), ShadowToast.getTextOfLatestToast());
	}
}
