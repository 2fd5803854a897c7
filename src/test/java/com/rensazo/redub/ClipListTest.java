package com.rensazo.redub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseQuery;
import com.rensazo.redub.stubs.Host;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class ClipListTest extends AppTest {
	private ListView mList;

	private String[] titles() {
		// Titles in the list's item order.
		String[] t = new String[mList.getCount()];
		for (int i = 0; i < t.length; i++)
			t[i] = ((ClipView.ClipListItem)mList.getItemAtPosition(i)).mText;
		return t;
	}

	@Test
	public void latestShowsClipsNewestFirstWithThumbsThenFromTheDatastoreOnALaterStart() throws Exception {
		mList = startList();
		String[] latest = {"Charlie", "Bravo", "Alpha", "Missing"};	// Hidden left out
		assertArrayEquals(latest, titles());
		for (int i = 0; i < mList.getChildCount(); i++) {
			ClipThumb thumb = (ClipThumb)mList.getChildAt(i).findViewById(R.id.cvr_thumb);
			pump(() -> thumb.getDrawable() instanceof BitmapDrawable);
			// Each visible row's thumbnail must be a loaded bitmap 160 px wide.
			assertEquals(160, ((BitmapDrawable)thumb.getDrawable()).getBitmap().getWidth());
		}
		// The first item's thumbnail is also held in MediaLoader's cache.
		assertNotNull(MediaLoader.getCached(
				((ClipView.ClipListItem)mList.getItemAtPosition(0)).mParseObj.getString("thumbUrl")));

		// The network answer was pinned; a later start shows it with the server gone.
		pump(() -> {
			try {
				return ParseQuery.getQuery("Clip").fromLocalDatastore().count() == 4;
			} catch (Exception e) {
				return false;
			}
		});
		// The first activity is torn down before the server stops, so the second start builds a
		// fresh activity.
		mController.pause().stop().destroy();
		sServer.stop();
		try {
			mList = startList();
			assertArrayEquals(latest, titles());
		} finally {
			sServer = Host.startParse();
		}
	}

	@Test
	public void top100ShowsTheServersOrderMostViewedThenOldest() throws Exception {
		mList = startList();
		// Views change on the server after the first load: only the server's answer has this order.
		for (Map<String, Object> clip : sServer.objects("Clip")) {
			if (clip.get("title").equals("Alpha"))
				clip.put("viewCounter", 50L);
			if (clip.get("title").equals("Missing"))
				clip.put("viewCounter", 17L);	// as many as Charlie, and older
		}
		mActivity.findViewById(R.id.ab_top100Btn).performClick();
		assertTrue(mActivity.findViewById(R.id.ab_top100Btn).isSelected());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ab_top100BtnBar).getVisibility());
		String[] top = {"Alpha", "Bravo", "Missing", "Charlie"};
		// Waits until the list's titles match the server's new order.
		pump(() -> Arrays.equals(top, titles()));
		assertArrayEquals(top, titles());
	}

	@Test
	public void serverDownAndNothingCachedShowsNoContent() throws Exception {
		// Stopped before the start, so the first load gets no network answer.
		sServer.stop();
		try {
			start();
			View text = mActivity.findViewById(R.id.cv_nocontentText);
			// The Parse SDK retries a refused connection for up to 30 s before it reports.
			assertTrue(Host.pump(() -> text.getVisibility() == View.VISIBLE, 40000));
			assertEquals(0, ((ListView)mActivity.findViewById(R.id.cv_listView)).getCount());
			assertEquals(View.GONE, mActivity.findViewById(R.id.cv_progressBar).getVisibility());
		} finally {
			sServer = Host.startParse();
		}
	}
}
