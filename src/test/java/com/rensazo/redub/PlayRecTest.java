/*
 * Checks playing and recording from the clip list, and download failures, against the Parse server
 * sServer and a local socket server. row scrolls a position into view and returns its child view,
 * clipUrl reads a row's Parse clipUrl, and views reads a Clip's viewCounter back from the server.
 * The play test follows one row through download, surface, prepare, stop and detach; the others
 * check the cache file, the view count and the failure toast.
 */
package com.rensazo.redub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.rensazo.redub.stubs.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

public class PlayRecTest extends AppTest {
	/**
	 * Set by each test from startList before row or clipUrl is called; both read it.
	 */
	private ListView mList;

	/** The row now showing list position pos, scrolled into view. */
	private View row(int pos) throws Exception {
		mList.setSelection(pos);
		// A child index is the position minus the first visible position, so the pump waits until
		// pos lies in the visible range; e.g. with first visible 2, pos 3 is child 1.
		pump(() -> mList.getFirstVisiblePosition() <= pos && pos <= mList.getLastVisiblePosition());
		return mList.getChildAt(pos - mList.getFirstVisiblePosition());
	}

	private String clipUrl(int pos) {
		return ((ClipView.ClipListItem)mList.getItemAtPosition(pos)).mParseObj.getString("clipUrl");
	}

	private static long views(String title) {
		for (Map<String, Object> clip : sServer.objects("Clip"))
			if (title.equals(clip.get("title")))
				return ((Number)clip.get("viewCounter")).longValue();
		// -1 when no Clip has that title; no assert here expects it.
		return -1;
	}


	@Test
	public void playDownloadsWithTheRowsBarThenPlaysInTheRowAndStopsOnSecondPress() throws Exception {
		mList = startList();
		View row = row(0);
		TextureView video = (TextureView)row.findViewById(R.id.cvr_videoView);
		View play = row.findViewById(R.id.cvr_playPause);
		play.performClick();
		View bar = row.findViewById(R.id.cvr_progress);
		// Runs at most 20 single main-looper tasks and stops as soon as the bar's mPos leaves 0,
		// so the check sees the bar's first progress rather than a later state.
		for (int i = 0; i < 20 && (Float)Host.field(bar, "mPos") == 0; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();	// until the row is redrawn as the download starts
		assertTrue((Float)Host.field(bar, "mPos") > 0);

		pump(() -> video.getSurfaceTextureListener() != null);	// downloaded, the player waits for a surface
		// giveSurface calls the listener's onSurfaceTextureAvailable with the view's size, or with
		// 480x640 if the view has none yet.
		Host.giveSurface(video);
		// Passing video makes each pump step call its listener's onSurfaceTextureUpdated, as
		// frames arriving would.
		pump(() -> play.isSelected() && row.findViewById(R.id.cvr_thumb).getVisibility() == View.GONE, video);
		assertTrue(play.isSelected());	// prepared: the row shows pause, and the video over the thumbnail
		assertEquals(View.GONE, row.findViewById(R.id.cvr_thumb).getVisibility());
		assertEquals(0f, (Float)Host.field(bar, "mPos"), 0);
		float[] scale = new float[9];	// the 96x64 clip, center-cropped, covers the wider row
		video.getTransform(null).getValues(scale);
		// The 96x64 clip is 3:2; width*2 > height*3 means the row is wider than 3:2, and both
		// scales at least 1 mean the picture is enlarged to cover it, e.g. in a 600x200 row.
		assertTrue(video.getWidth() * 2 > video.getHeight() * 3 && scale[Matrix.MSCALE_X] >= 1 && scale[Matrix.MSCALE_Y] >= 1);
		VidPlayer player = Host.field(mActivity.findViewById(R.id.clip_view), "mVideoPlayer");
		// The player's mThiz is nonzero while it plays; the second press and the detach below each
		// bring it back to 0.
		assertTrue((Long)Host.field(player, "mThiz") != 0);

		play.performClick();
		pump(() -> !play.isSelected());
		assertFalse(play.isSelected());
		assertEquals(0L, (long)(Long)Host.field(player, "mThiz"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.cvr_thumb).getVisibility());

		play.performClick();	// plays again, then the row's video leaves the window
		pump(() -> play.isSelected(), video);
		VidPlayer again = Host.field(mActivity.findViewById(R.id.clip_view), "mVideoPlayer");
		((ViewGroup)video.getParent()).removeView(video);
		// The player read from mVideoPlayer before the detach has mThiz 0 right after removeView,
		// with no pump in between.
		assertEquals(0L, (long)(Long)Host.field(again, "mThiz"));
	}

	@Test
	public void recDownloadsCountsAViewAndOpensTheCameraWithTheClip() throws Exception {
		mList = startList();
		row(1).findViewById(R.id.cvr_rec2).performClick();	// Bravo, 42 views
		pump(() -> page() == R.id.camera_view);
		// The cached file must match the bundled clip's length and must be the file the camera
		// view holds as mVideo.
		File clip = MediaLoader.getCached(clipUrl(1));
		assertEquals(new File("stubs/parse-server/media/clip.mp4").length(), clip.length());
		assertEquals(clip.getAbsolutePath(), Host.field(mActivity.findViewById(R.id.camera_view), "mVideo"));
		// The count on the server rises from 42 to 43; the pump waits for that update.
		pump(() -> views("Bravo") == 43);
		assertEquals(43, views("Bravo"));
	}

	@Test
	public void aClipTheServerCannotGiveShowsDownloadFailed() throws Exception {
		mList = startList();
		String failed = mActivity.getString(R.string.err_download_failed);
		row(3).findViewById(R.id.cvr_playPause).performClick();	// Missing
		pump(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(failed, ShadowToast.getTextOfLatestToast());

		// Choosing the row to record over it gives a second, identical toast, stays on the clip
		// list and caches nothing.
		mList.performItemClick(row(3), 3, mList.getItemIdAtPosition(3));	// record over it
		pump(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertEquals(R.id.clip_view, page());
		assertNull(MediaLoader.getCached(clipUrl(3)));
		// After both attempts the server holds 1 view for Missing.
		assertEquals(1, views("Missing"));
	}

	@Test
	public void aRedirectOrACutOffDownloadFailsAndLeavesNoFile() throws Exception {
		// Port 0 takes a free port, with a backlog of 2, bound to loopback only; each connection
		// is answered according to the path in its first request line.
		ServerSocket web = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					// try-with-resources closes each socket after its reply, which is what cuts
					// the chunked body short.
					try (Socket s = web.accept()) {
						OutputStream out = s.getOutputStream();
						if (new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().contains("/moved"))	// not followed from http
							out.write("HTTP/1.1 302 Found\r\nLocation: https://127.0.0.1/\r\nContent-Length: 5\r\n\r\nMoved".getBytes());
						else {	// the connection ends 1000 bytes into a 100000 byte chunk
							out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n186a0\r\n".getBytes());
							out.write(new byte[1000]);
						}
					}
				}
			} catch (IOException closed) {
			}
		}).start();
		try {
			for (String path : new String[]{"/moved", "/cut"}) {
				String url = "http://127.0.0.1:" + web.getLocalPort() + path;
				int[] failed = {0};
				// The listener overrides only onFailed and counts its calls; exactly one failure
				// per URL is expected.
				MediaLoader.get(url, new MediaLoader.MediaLoaderListener() {
					@Override
					public void onFailed(int reqId) {
						failed[0]++;
					}
				});
				pump(() -> failed[0] == 1);
				assertEquals(path, 1, failed[0]);
				// Cache files are named from the hex of MediaLoader.hash(url), so no name with
				// that prefix means no whole or partial file stayed.
				String name = Long.toHexString(MediaLoader.hash(url));
				assertEquals(path, 0, new File(MediaLoader.getCacheDir()).list((dir, f) -> f.startsWith(name)).length);
			}
		} finally {
			// Closing the socket makes the thread's accept throw IOException, which ends its loop.
			web.close();
		}
	}
}
