/*
 * Tests the upload dialog for a clip from My videos or for one shared into the app. showDialog
 * takes the latest dialog, gives its TextureView a surface and pumps frames until the RangeBar
 * knows the clip's length; a test then edits the dialog and sends or cancels. Sending with sharing
 * on trims the clip, posts a ClipModeration record to the Parse server and opens the camera page
 * with the trimmed file. With sharing off it opens the camera with the original and posts nothing.
 * mModerated holds the record count as the baseline.
 */
package com.rensazo.redub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.TrackBox;
import com.rensazo.redub.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UploadTest extends AppTest {
	/**
	 * Set by showDialog; the tests and cameraVideo use them afterwards.
	 */
	private ClipUploadDialog mDlg;
	private TextureView mSurface;
	/** ClipModeration records the server held before the test (it serves the whole class) */
	private final int mModerated = sServer.objects("ClipModeration").size();

	/** The dialog on screen: its video gets its surface and frames until the clip is prepared */
	private RangeBar showDialog() throws Exception {
		mDlg = (ClipUploadDialog)ShadowDialog.getLatestDialog();
		mSurface = (TextureView)mDlg.findViewById(R.id.uv_videoSurface);
		Host.giveSurface(mSurface);
		RangeBar bar = (RangeBar)mDlg.findViewById(R.id.uv_rangeBar);
		// Pumps with the surface as frame owner until the bar's absolute maximum, the clip's
		// length in seconds, passes 1.
		pump(() -> bar.getAbsoluteMaxValue() > 1, mSurface);
		return bar;
	}

	private void openFromMyVideos() throws Exception {
		File clip = MyVideosTest.addMedia("DCIM/Camera", "myclip.mp4", 100, true);
		start();
		// Gives the retriever a 96x64 frame for the clip, as the device would.
		Host.registerFrame(mActivity, clip, 96, 64);
		mActivity.findViewById(R.id.ab_myClips).performClick();
		ListView list = (ListView)mActivity.findViewById(R.id.cv_listView);
		pump(() -> list.getChildCount() > 0);
		// Record on the only row opens the upload dialog for the clip, which showDialog then picks
		// up.
		list.getChildAt(0).findViewById(R.id.cvr_rec2).performClick();
	}

	private String cameraVideo() throws Exception {
		// Pumps with the dialog's surface as frame owner until the camera page shows, then returns
		// the video file the camera view holds.
		pump(() -> page() == R.id.camera_view, mSurface);
		return Host.field(mActivity.findViewById(R.id.camera_view), "mVideo");
	}


	/** Length of the video track */
	private static double videoSeconds(File mp4) throws Exception {
		try (IsoFile iso = new IsoFile(mp4.getPath())) {
			MediaBox video = iso.getMovieBox().getBoxes(TrackBox.class).get(0).getMediaBox();
			assertEquals("vide", video.getHandlerBox().getHandlerType());
			// Seconds are the media header's duration over its timescale, e.g. 2000 / 1000 = 2.0.
			return (double)video.getMediaHeaderBox().getDuration() / video.getMediaHeaderBox().getTimescale();
		}
	}

	private static byte[] download(Object url) throws Exception {
		try (InputStream in = new URL((String)url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static void touch(RangeBar bar, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// The event's y is the bar's vertical middle, so only x chooses the position.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
	}

	@Test
	public void uploadTrimmedClipFromMyVideos() throws Exception {
		openFromMyVideos();
		RangeBar bar = showDialog();
		assertEquals(3.0, bar.getAbsoluteMaxValue(), 0.05);
		assertEquals(bar.getAbsoluteMaxValue(), bar.getSelectedMaxValue(), 0);
		assertEquals("myclip", ((EditText)mDlg.findViewById(R.id.uv_editTitle)).getText().toString());
		assertTrue(((CheckBox)mDlg.findViewById(R.id.uv_shareToOthers)).isChecked());

		// drag the start thumb from the bar's left end to 40 % of it (1.2 s)
		float left = bar.getPaddingLeft() + 10, width = bar.getWidth() - 2 * left;
		// width is the span from left to the mirrored point on the right, so left + 0.4·width sits
		// 40 % along it.
		touch(bar, MotionEvent.ACTION_DOWN, left);
		touch(bar, MotionEvent.ACTION_MOVE, left + 0.4f * width);
		touch(bar, MotionEvent.ACTION_UP, left + 0.4f * width);
		// With an always-false condition, Host.pump just runs 300 ms of looper steps and surface
		// frames.
		Host.pump(() -> false, 300, mSurface);
		assertEquals(1.2, bar.getSelectedMinValue(), 0.2);
		// The start label shows whole seconds as m:s, so 1.2 s reads 0:1.
		assertEquals("0:1", ((TextView)mDlg.findViewById(R.id.uv_rangeMin)).getText().toString());

		// the device's retriever gives a frame of the trimmed copy too
		Host.registerFrame(mActivity, new File(RedubApp.getDiskCacheDir(), "myclip_trim.mp4"), 96, 64);
		mDlg.findViewById(R.id.uv_send).performClick();
		File sent = new File(cameraVideo());
		assertFalse(mDlg.isShowing());
		assertEquals(2.0, videoSeconds(sent), 0.01);	// from the key frame at 1 s
		List<Map<String, Object>> mods = sServer.objects("ClipModeration");
		// Exactly one ClipModeration record is added, at index mModerated, with the title, an
		// empty username, the sent file's bytes at clipUrl and a 400x300 JPEG at thumbUrl.
		assertEquals(mModerated + 1, mods.size());
		Map<String, Object> mod = mods.get(mModerated);
		assertEquals("myclip", mod.get("title"));
		assertEquals("", mod.get("username"));
		assertTrue(Arrays.equals(Files.readAllBytes(sent.toPath()), download(mod.get("clipUrl"))));
		byte[] jpeg = download(mod.get("thumbUrl"));
		Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(400, thumb.getWidth());
		assertEquals(300, thumb.getHeight());
	}

	@Test
	public void emptyTitleSendsNothingAndCancelCloses() throws Exception {
		openFromMyVideos();
		showDialog();
		((EditText)mDlg.findViewById(R.id.uv_editTitle)).setText("");
		// With an empty title, Send keeps the dialog open, posts nothing and leaves the page on
		// the clip list.
		mDlg.findViewById(R.id.uv_send).performClick();
		Host.pump(() -> false, 300, mSurface);
		assertTrue(mDlg.isShowing());
		assertEquals(mModerated, sServer.objects("ClipModeration").size());
		assertEquals(R.id.clip_view, page());
		mDlg.findViewById(R.id.uv_cancel).performClick();
		assertFalse(mDlg.isShowing());
	}

	@Test
	public void sharedInVideoOpensDialogAndUnsharedGoesToCamera() throws Exception {
		File clip = MyVideosTest.addMedia("Download", "from_chat.mp4", 100, true);
		// The shared clip is referred to by a content Uri, as another app would send it.
		Uri uri = RedubMediaStore.getContentUri(RedubApp.getAppContext(), clip, true);
		assertEquals("content", uri.getScheme());
		Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri);
		Host.registerFrame(RedubApp.getAppContext(), clip, 96, 64);
		// The activity is built afresh with the ACTION_SEND intent, which opens the upload dialog
		// on start.
		mController = Robolectric.buildActivity(RedubActivity.class, send).setup();
		mActivity = mController.get();
		showDialog();
		assertEquals("from_chat", ((EditText)mDlg.findViewById(R.id.uv_editTitle)).getText().toString());
		// The share box starts checked, so this click unchecks it; Send then goes to the camera
		// with the untouched original and posts no record.
		mDlg.findViewById(R.id.uv_shareToOthers).performClick();
		mDlg.findViewById(R.id.uv_send).performClick();
		assertEquals(clip.getAbsolutePath(), cameraVideo());
		assertEquals(mModerated, sServer.objects("ClipModeration").size());
	}
}
