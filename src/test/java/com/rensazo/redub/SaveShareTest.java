/*
 * Checks the save/share page reached after a save from the preview. Share builds a chooser around
 * an ACTION_SEND of the saved MP4, and back from the page returns to the clip list. Make another
 * also returns to the clip list, where My videos lists the saved file first. save runs openPreview
 * and Save & share, then returns the page's mCurrentVideo.
 */
package com.rensazo.redub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensazo.redub.stubs.MediaProvider;

import org.junit.Test;

public class SaveShareTest extends AppTest {
	/** The preview's Save & share, up to the save/share page; the saved video. */
	private String save() throws Exception {
		openPreview();
		mActivity.getActionBar().getCustomView().findViewById(R.id.ab_saveShare).performClick();
		pump(() -> page() == R.id.saveshare_view);
		assertEquals(R.id.saveshare_view, page());
		return read(mActivity.findViewById(R.id.saveshare_view), "mCurrentVideo");
	}

	@Test
	public void shareStartsChooserWithTheVideo() throws Exception {
		String saved = save();
		TextView title = (TextView)mActivity.getActionBar().getCustomView().findViewById(R.id.ab_title);
		assertEquals(mActivity.getString(R.string.share_title), title.getText().toString());

		mActivity.findViewById(R.id.ssv_share).performClick();
		assertEquals(0, MediaProvider.openCursors());	// the save's and the share's lookups closed
		// The next started activity is the chooser, which carries the ACTION_SEND intent as its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(mActivity.getString(R.string.share_media_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		assertEquals(mActivity.getString(R.string.share_media_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(mActivity.getString(R.string.share_media_extra), send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a Uri; looking up its DATA column through RedubMediaStore must give back
		// the saved path.
		assertEquals(saved, RedubMediaStore.getMediaStorePathFrom(mActivity, stream, MediaStore.Video.Media.DATA));

		// back from save/share goes straight to the clip list
		pressBack();
		assertEquals(R.id.clip_view, page());
	}

	@Test
	public void makeAnotherShowsClipListWithTheVideoInMyVideos() throws Exception {
		String saved = save();
		mActivity.findViewById(R.id.ssv_makeAnother).performClick();
		assertEquals(R.id.clip_view, page());
		assertFalse(mActivity.getActionBar().isShowing());
		// The clip list is shown without the action bar, with the Latest button visible.
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ab_latestBtn).getVisibility());

		mActivity.findViewById(R.id.ab_myClips).performClick();
		ListView list = (ListView)mActivity.findViewById(R.id.cv_listView);
		pump(() -> list.getCount() > 0);
		assertTrue(mActivity.findViewById(R.id.ab_myClips).isSelected());
		// The saved video is the first My videos item, matched by its MediaItem filename.
		assertEquals(saved, ((ClipView.ClipListItem)list.getItemAtPosition(0)).mMediaItem.mFilename);
	}
}
