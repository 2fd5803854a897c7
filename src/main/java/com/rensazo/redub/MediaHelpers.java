package com.rensazo.redub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers for the app's media: output names, storing a result in the gallery, sharing it.
 */
public class MediaHelpers {
	private static final String GALLERY_FOLDER = "Redub";

	/**
	 * "clip.mp4" gives "clip"; a name without a dot is returned as it is.
	 */
	public static String removeExtension(String filename) {
		if (filename == null)
			return null;
		int dot = filename.lastIndexOf('.');
		return dot > 0 ? filename.substring(0, dot) : filename;
	}

	/**
	 * A new, not yet existing file in the disk cache, named after the current time; null when the
	 * folder can't be made.
	 */
	public static File getUniqueFile(boolean isVideo) {
		File dir = new File(RedubApp.getDiskCacheDir());
		if (!dir.isDirectory() && !dir.mkdirs())
			return null;
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		String prefix = isVideo ? "VID_" + stamp : "IMG_" + stamp;
		String ext = isVideo ? ".mp4" : ".jpg";
		File f = new File(dir, prefix + ext);
		for (int i = 1; f.exists(); i++)
			f = new File(dir, prefix + "_" + i + ext);
		return f;
	}

	/**
	 * Puts the video into the gallery folder and registers it in MediaStore. keepSource false
	 * moves the file, true copies it. Returns the stored path, or null on failure.
	 */
	public static String storeVideo(Context context, String filename, boolean keepSource) {
		File src = new File(filename);
		File dir = new File(RedubMediaStore.getMediaStoreBasePath(), GALLERY_FOLDER);
		File dst = new File(dir, src.getName());
		try {
			if (!dir.isDirectory() && !dir.mkdirs())
				return null;
			if (keepSource || !src.renameTo(dst)) {
				copy(src, dst);
				if (!keepSource)
					src.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		RedubMediaStore.getContentUri(context, dst, true);
		RedubMediaStore.setChanged(true);
		return dst.getAbsolutePath();
	}

	private static void copy(File src, File dst) throws Exception {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		try {
			byte[] buf = new byte[16384];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Opens the chooser to send the video to another app, through its MediaStore URI where it has
	 * one.
	 */
	public static void shareVideo(Activity act, String filename) {
		if (filename == null)
			return;
		File file = new File(filename);
		Uri uri = RedubMediaStore.getContentUri(act, file, true);
		if (uri == null)
			uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/mp4");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.share_media_subject));
		intent.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.share_media_extra));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		act.startActivity(Intent.createChooser(intent, act.getString(R.string.share_media_title)));
	}
}
