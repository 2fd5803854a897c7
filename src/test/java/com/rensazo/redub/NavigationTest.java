/*
 * Walks the page stack with back and the action bar's home: from the preview to the camera and
 * then to the clip list, with the action bar shown on the camera page and hidden on the clip list.
 * Home from the camera page returns to the list, and a last back on the list finishes the
 * activity.
 */
package com.rensazo.redub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.rensazo.redub.stubs.Host;

import org.junit.Test;

import java.io.File;

public class NavigationTest extends AppTest {
	@Test
	public void backStepsOnePageAndFinishesOnTheClipList() throws Exception {
		openPreview();
		pressBack();
		assertEquals(R.id.camera_view, page());
		assertTrue(mActivity.getActionBar().isShowing());
		pressBack();
		assertEquals(R.id.clip_view, page());
		assertFalse(mActivity.getActionBar().isShowing());

		// the action bar's home does the same
		((ClipView.ClipListListener)Host.field(mActivity.findViewById(R.id.clip_view), "mListener"))
				.onItemRecClicked(null, new File(mActivity.getCacheDir(), "orig.mp4").getPath());
		assertEquals(R.id.camera_view, page());
		shadowOf(mActivity).clickMenuItem(android.R.id.home);
		assertEquals(R.id.clip_view, page());

		assertFalse(mActivity.isFinishing());
		pressBack();
		assertTrue(mActivity.isFinishing());
	}
}
