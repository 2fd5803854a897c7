/*
 * Starts the app and checks that it lands on the clip list with Latest selected and its bar shown;
 * the call to RedubLib.isNeon fails the test with a link error if the native library cannot be
 * used.
 */
package com.rensazo.redub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void startShowsTheClipListOnLatest() throws Exception {
		start();
		ViewFlipper flipper = (ViewFlipper)mActivity.findViewById(R.id.main_viewFlipper);
		assertEquals(R.id.clip_view, flipper.getCurrentView().getId());
		assertTrue(mActivity.findViewById(R.id.ab_latestBtn).isSelected());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ab_latestBtnBar).getVisibility());
		RedubLib.isNeon();	// the native library is loaded
	}
}
