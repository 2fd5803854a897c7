package com.rensazo.redub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.parse.ParseObject;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void startShowsLatestClips() throws Exception {
		start();
		ViewFlipper flipper = (ViewFlipper)mActivity.findViewById(R.id.main_viewFlipper);
		assertEquals(R.id.clip_view, flipper.getCurrentView().getId());
		assertTrue(mActivity.findViewById(R.id.ab_latestBtn).isSelected());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ab_latestBtnBar).getVisibility());
		RedubLib.isNeon();	// the native library is loaded

		ListView list = (ListView)mActivity.findViewById(R.id.cv_listView);
		pump(() -> list.getCount() == 4);
		assertEquals("Charlie", ((ClipView.ClipListItem)list.getItemAtPosition(0)).mText);
		assertEquals("Missing", ((ClipView.ClipListItem)list.getItemAtPosition(3)).mText);
		ParseObject first = ((ClipView.ClipListItem)list.getItemAtPosition(0)).mParseObj;
		assertEquals("clipCharl3", first.getObjectId());
	}
}
