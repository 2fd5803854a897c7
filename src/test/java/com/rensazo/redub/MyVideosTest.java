/*
 * Drives the My videos list against the MediaStore provider. addMedia copies the bundled clip into
 * an external-storage folder and inserts a MediaStore row for it. openMyVideos starts the app and
 * switches the clip list to My videos, and each test then reads list items through title. The
 * first test checks date order, paging on scroll and a thumbnail made from retriever metadata; the
 * second checks the folder popup's entries, its checked item and filtering. addMedia is static and
 * is also used by UploadTest.
 */
package com.rensazo.redub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.ListView;

import com.rensazo.redub.stubs.MediaProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MyVideosTest extends AppTest {
	/** A copy of the test clip in a folder of the external storage, stored in MediaStore with that date_added */
	static File addMedia(String folder, String name, long dateAdded, boolean video) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File f = new File(dir, name);
		// REPLACE_EXISTING lets two calls with the same folder and name overwrite the copy instead
		// of throwing.
		Files.copy(new File("stubs/parse-server/media/clip.mp4").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
		v.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
		// The video flag picks the Video or the Images table; only video rows count in the list,
		// as folderPopupFiltersByBucket sees three items for five rows.
		RedubApp.getAppContext().getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	private ListView openMyVideos() {
		start();
		mActivity.findViewById(R.id.ab_myClips).performClick();
		return (ListView)mActivity.findViewById(R.id.cv_listView);
	}

	/**
	 * Casts the adapter item at pos to ClipListItem and returns its mText, which these tests
	 * expect to be the file name without its extension, e.g. VID_114 for VID_114.mp4.
	 */
	private static String title(ListView list, int pos) {
		return ((ClipView.ClipListItem)list.getItemAtPosition(pos)).mText;
	}

	@Test
	public void listsNewestFirstPagesOnScrollWithThumbnails() throws Exception {
		File newest = null;
		// 115 clips alternate between two folders with date_added 1000 to 1114, so VID_114 is the
		// newest and VID_0 the oldest.
		for (int i = 0; i < 115; i++)
			newest = addMedia(i % 2 == 0 ? "DCIM/Camera" : "Movies/Trips", "VID_" + i + ".mp4", 1000 + i, true);
		// what the device's retriever tells ThumbnailUtils about the newest clip: size, length, middle frame
		String path = newest.getAbsolutePath();
		// Only the newest clip gets metadata: 96x64, 3000 ms long, with its frame registered at
		// 1500000 µs, which is 1.5 s.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		ShadowMediaMetadataRetriever.addFrame(path, 1500000, Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888));

		ListView list = openMyVideos();
		// The first load holds 100 rows, newest first, so position 99 is VID_(114 − 99) = VID_15.
		assertEquals(100, list.getCount());
		assertEquals("VID_114", title(list, 0));
		assertEquals("VID_15", title(list, 99));
		// Waits until row 0's thumbnail has become a bitmap; row 1, VID_113, has no registered
		// frame and keeps a non-bitmap drawable.
		pump(() -> list.getChildCount() > 1 && ((ClipThumb)list.getChildAt(0).findViewById(R.id.cvr_thumb))
				.getDrawable() instanceof BitmapDrawable);
		assertTrue(((ClipThumb)list.getChildAt(0).findViewById(R.id.cvr_thumb)).getDrawable() instanceof BitmapDrawable);
		assertFalse(((ClipThumb)list.getChildAt(1).findViewById(R.id.cvr_thumb)).getDrawable() instanceof BitmapDrawable);

		// Scrolling to the last loaded row brings 10 more, so position 109 is VID_5; scrolling to
		// that row brings the last 5, ending on VID_0.
		list.setSelection(99);
		pump(() -> list.getCount() == 110);
		assertEquals("VID_5", title(list, 109));
		list.setSelection(109);
		pump(() -> list.getCount() == 115);
		assertEquals("VID_0", title(list, 114));
	}

	@Test
	public void folderPopupFiltersByBucket() throws Exception {
		// Images at date_added 10 and 20 and videos at 100 to 300; the list shows only the three
		// videos.
		addMedia("DCIM/Camera", "IMG_1.jpg", 10, false);
		addMedia("Movies/Trips", "IMG_2.jpg", 20, false);
		addMedia("DCIM/Camera", "beach.mp4", 100, true);
		addMedia("Movies/Trips", "hike.mp4", 200, true);
		addMedia("DCIM/Camera", "party.mp4", 300, true);
		ListView list = openMyVideos();
		assertEquals(3, list.getCount());

		// The popup holds Show All plus one entry per folder, titled by the folder's last path
		// segment.
		mActivity.findViewById(R.id.ab_actionMenu).performClick();
		Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		assertEquals(3, menu.size());
		assertEquals("Show All", menu.getItem(0).getTitle());
		assertEquals("Trips", menu.getItem(1).getTitle());	// newest image first
		assertEquals("Camera", menu.getItem(2).getTitle());
		assertTrue(menu.getItem(0).isChecked());
		// Choosing Camera keeps its two videos, newest first: party (300) before beach (100).
		menu.performIdentifierAction(menu.getItem(2).getItemId(), 0);
		pump(() -> true);
		assertEquals(2, list.getCount());
		assertEquals("party", title(list, 0));
		assertEquals("beach", title(list, 1));

		mActivity.findViewById(R.id.ab_actionMenu).performClick();
		menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		// Reopened, the popup has moved the check from Show All to Camera.
		assertFalse(menu.getItem(0).isChecked());
		assertTrue(menu.getItem(2).isChecked());
		// Back on Show All, the count is checked with no pump in between, so the full list must be
		// there at once.
		menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
		assertEquals(3, list.getCount());
		assertEquals(1, MediaProvider.openCursors());	// only the shown bucket's
	}
}
