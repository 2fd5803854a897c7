/*
 * Drives the video preview opened by openPreview: choosing an effect and a cut point by touch,
 * resetting cuts, saving to the gallery with progress, cancelling a save, and a save whose source
 * file is gone. tap sends a down and an up at one point. The tests read VideoProcessor's fields to
 * see state that no view shows.
 */
package com.rensazo.redub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewTest extends AppTest {
	/**
	 * Down and up at the same point 80 ms apart, with no move between them, so the view sees a
	 * tap.
	 */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Reads the background colour of the fx button in the child at pos; the colour marks which
	 * effect is selected.
	 */
	private int fxColor(HorizontalListView fx, int pos) {
		return ((ColorDrawable)fx.getChildAt(pos).findViewById(R.id.fxl_fx).getBackground()).getColor();
	}

	private View abButton(int id) {
		return mActivity.getActionBar().getCustomView().findViewById(id);
	}

	@Test
	public void effectAndCutChosenByTouch() throws Exception {
		VideoProcessor proc = openPreview();
		HorizontalListView fx = (HorizontalListView)mActivity.findViewById(R.id.pv_fxListView);
		int selected = mActivity.getResources().getColor(R.color.edit_fx_selected);
		// Four effects are laid out, with the first selected at start.
		assertEquals(4, fx.getChildCount());
		assertEquals(selected, fxColor(fx, 0));
		View bomba = fx.getChildAt(3);
		assertEquals("Bomba", ((Button)bomba.findViewById(R.id.fxl_fx)).getText().toString());
		// The x is the button's centre in the list's content minus the list's scroll, which puts
		// it in the view's own coordinates.
		tap(fx, bomba.getLeft() + bomba.getWidth() / 2 - fx.getScrollX(), fx.getHeight() / 2);
		assertEquals(selected, fxColor(fx, 3));
		assertEquals(mActivity.getResources().getColor(R.color.edit_fx_normal), fxColor(fx, 0));
		// mActiveEffect holds the index of the tapped effect, 3 for Bomba.
		assertEquals(3, (int)read(proc, "mActiveEffect"));

		// play, then touch the original's thumbnail (second in the cut bar) a while in
		mActivity.findViewById(R.id.pv_playBtn).performClick();
		pump(() -> (float)read(proc, "mVideoPosition") > 0.5f, proc);
		View tv = mActivity.findViewById(R.id.pv_videoView);
		GLHelpers.GLRect thumb = read(proc, "mVideo2ThumbRect");
		float[] c = new float[4];
		// Multiplying the rect's matrix by the origin (0,0,0,1) gives its centre in GL clip
		// coordinates, which run from −1 to 1.
		Matrix.multiplyMV(c, 0, thumb.mMat, 0, new float[] {0, 0, 0, 1}, 0);
		// Clip coordinates become view pixels with y flipped, because GL's y points up; e.g. c =
		// (0.5, 0.5) maps to 75 % of the width and 25 % of the height.
		tap(tv, (c[0] + 1) / 2 * tv.getWidth(), (1 - c[1]) / 2 * tv.getHeight());
		Object cuts = read(proc, "mCuts");
		List<VideoProcessor.VideoCut> list = read(cuts, "mCutList");
		// The tap adds one cut with id CUT_ORIGINAL, and its mTs is expected above 0.4 after the
		// pump ran mVideoPosition past 0.5.
		pump(() -> list.size() == 1, proc);
		assertEquals(1, list.size());
		assertEquals(VideoProcessor.VideoCuts.CUT_ORIGINAL, list.get(0).mId);
		assertTrue("cut at " + list.get(0).mTs, list.get(0).mTs > 0.4);

		abButton(R.id.ab_resetCuts).performClick();
		pump(() -> list.isEmpty(), proc);
		assertTrue(list.isEmpty());
	}

	@Test
	public void saveToGallery() throws Exception {
		VideoProcessor proc = openPreview();
		pump(() -> (int)read(proc, "mStepCnt") == 0);	// the paused preview at rest
		abButton(R.id.ab_saveShare).performClick();
		ProgressDialog dlg = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertEquals(mActivity.getString(R.string.edit_processing), shadowOf(dlg).getMessage().toString());
		List<Integer> seen = new ArrayList<>();
		// ArrayList.add always returns true, so the condition records every progress value and
		// waits only for the save/share page.
		pump(() -> seen.add(dlg.getProgress()) && page() == R.id.saveshare_view);
		assertEquals(R.id.saveshare_view, page());
		assertFalse(dlg.isShowing());
		// Progress must have been seen both partway (1 to 49) and near the end (90 or more).
		assertTrue(seen.toString(), seen.stream().anyMatch(p -> p > 0 && p < 50));
		assertTrue(seen.toString(), seen.stream().anyMatch(p -> p >= 90));

		String saved = read(mActivity.findViewById(R.id.saveshare_view), "mCurrentVideo");
		File f = new File(saved);
		// The saved file lies under the media store base path and matches the source clip's
		// length, and exactly one MediaStore video row points at it.
		assertTrue(saved, saved.startsWith(RedubMediaStore.getMediaStoreBasePath() + "/"));
		assertEquals(new File("stubs/parse-server/media/clip.mp4").length(), f.length());
		try (Cursor cur = mActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Video.Media.DATA + "=?", new String[] {saved}, null)) {
			assertEquals(1, cur.getCount());
		}
	}

	@Test
	public void cancelStopsProcessingAndStays() throws Exception {
		VideoProcessor proc = openPreview();
		abButton(R.id.ab_saveShare).performClick();
		ProgressDialog dlg = (ProgressDialog)ShadowDialog.getLatestDialog();
		// Cancels only after processing has shown some progress.
		pump(() -> dlg.getProgress() > 0, proc);
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waits until the recording has stopped and the dialog has closed, then pumps once more
		// before checking.
		pump(() -> !proc.isRecording() && !dlg.isShowing(), proc);
		pump(() -> true);
		assertFalse(proc.isRecording());
		assertFalse(dlg.isShowing());
		assertEquals(R.id.video_preview, page());
		// The cancelled save must not have inserted any video row.
		try (Cursor cur = mActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null)) {
			assertEquals(0, cur.getCount());
		}
	}

	@Test
	public void aSaveThatCannotStartStaysOnThePreview() throws Exception {
		VideoProcessor proc = openPreview();
		new File(mActivity.getCacheDir(), "orig.mp4").delete();	// the clip gone from the cache meanwhile
		abButton(R.id.ab_saveShare).performClick();
		ProgressDialog dlg = (ProgressDialog)ShadowDialog.getLatestDialog();
		// The dialog still opens, then closes without the page leaving the preview and without
		// recording starting.
		pump(() -> !dlg.isShowing(), proc);
		pump(() -> true);
		assertFalse(dlg.isShowing());
		assertFalse(proc.isRecording());
		assertEquals(R.id.video_preview, page());
	}
}
