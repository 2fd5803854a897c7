package com.rensazo.redub;

import android.widget.ListView;

import com.parse.Parse;
import com.rensazo.redub.stubs.Host;
import com.rensazo.redub.stubs.ParseServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * The app as a user starts it: the Parse and MediaStore stand-ins, then RedubApp and RedubActivity
 * from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static ParseServer sServer;
	protected ActivityController<RedubActivity> mController;
	protected RedubActivity mActivity;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = Host.startParse();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Before
	public void registerMediaStore() {
		Host.registerMediaStore();
	}

	@After
	public void finish() {
		if (mController != null)
			mController.pause().stop().destroy();
	}

	/** Parse keeps its setup in statics that outlive the test's Application; RedubApp sets it up again. */
	@After
	public void resetParse() throws Exception {
		for (String m : new String[]{"destroy", "disableLocalDatastore"}) {
			Method reset = Parse.class.getDeclaredMethod(m);
			reset.setAccessible(true);
			reset.invoke(null);
		}
	}

	protected RedubActivity start() {
		mController = Robolectric.buildActivity(RedubActivity.class).setup();
		return mActivity = mController.get();
	}

	/** The app started, its Latest list loaded from the Parse stand-in. */
	protected ListView startList() throws Exception {
		ListView list = (ListView)start().findViewById(R.id.cv_listView);
		pump(() -> list.getCount() == 4);
		return list;
	}

	protected static void pump(BooleanSupplier until, Object... frameOwners) throws Exception {
		Host.pump(until, 15000, frameOwners);
	}

	/** A private field for a pump condition (Host.field without the checked exception). */
	protected static <T> T read(Object owner, String name) {
		try {
			return Host.field(owner, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The id of the page the ViewFlipper shows. */
	protected int page() {
		return ((android.widget.ViewFlipper)mActivity.findViewById(R.id.main_viewFlipper)).getCurrentView().getId();
	}

	/**
	 * The preview page as the program reaches it: the clip list hands a clip to the camera page,
	 * which hands on a finished recording (copies of clip.mp4); the laid out TextureView gets its
	 * surface and both videos give frames until their thumbnails are drawn.
	 */
	protected VideoProcessor openPreview() throws Exception {
		start();
		java.io.File orig = new java.io.File(mActivity.getCacheDir(), "orig.mp4");
		java.io.File rec = new java.io.File(mActivity.getCacheDir(), "rec.mp4");
		java.nio.file.Files.copy(new java.io.File("stubs/parse-server/media/clip.mp4").toPath(), orig.toPath());
		java.nio.file.Files.copy(orig.toPath(), rec.toPath());
		((ClipView.ClipListListener)Host.field(mActivity.findViewById(R.id.clip_view), "mListener"))
				.onItemRecClicked(null, orig.getPath());
		((CameraView.CameraViewListener)Host.field(mActivity.findViewById(R.id.camera_view), "mListener"))
				.onVideoRecorded(rec.getPath(), orig.getPath());
		VideoProcessor proc = Host.field(mActivity.findViewById(R.id.video_preview), "mVideoProcessor");
		android.view.TextureView tv = (android.view.TextureView)mActivity.findViewById(R.id.pv_videoView);
		pump(() -> tv.getWidth() > 0);	// laid out, as the window system gives a surface only then
		Host.giveSurface(tv);
		pump(() -> read(proc, "mCuts") != null && (int)read(proc, "mVideo2Tex") > 0, proc);
		return proc;
	}

	/** The back key, as the device delivers it. */
	protected void pressBack() {
		mActivity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
	}
}
