/*
 * Downloads URLs into a disk cache and can decode the result as a downsampled Bitmap. get and
 * getBmp each build a DownloadTask with a new request id and run it on the AsyncTask thread pool.
 * The task uses the cached file if one exists; otherwise it streams the HTTP body to a temporary
 * file and renames it into place. It then reports progress, success or failure through the
 * listener on the main thread. getFilename maps each URL to a hashed cache path, and add,
 * getCached and the delete methods share that mapping.
 */
package com.rensazo.redub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaLoader {

	/**
	 * Empty bodies let callers override only the callbacks they need; onBmpCompleted exists only
	 * here, not in the interface, and is the one called for getBmp requests.
	 */
	public static abstract class MediaLoaderListener implements IMediaLoaderListener {
		public void onCompleted(int reqId, File file) {}
		public void onBmpCompleted(int reqId, Bitmap bmp) {}
		public void onProgressUpdate(int reqId, int progress) {}
		public void onFailed(int reqId) {}
	}
	
	/**
	 * Counter shared by all tasks; each DownloadTask constructor pre-increments it, so the first
	 * request gets id 1.
	 */
	private static int mReqId = 0;

	private static Bitmap decodeFile(InputStream input, int maxBmpSize){
		Bitmap bmp = null;
		try {

			BufferedInputStream is = new BufferedInputStream(input);
			// Marking with the largest limit keeps every byte read by the bounds pass buffered, so
			// the reset below rewinds to the start of the stream for the real decode.
			is.mark(Integer.MAX_VALUE);

			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, o);


			//Find the correct scale value. It should be the power of 2.
			int scale=1;
			if (o.outHeight > maxBmpSize || o.outWidth > maxBmpSize) {
				// Picks the power of two nearest, on a log scale, to the shrink ratio: for
				// maxBmpSize 512 and a 1500-pixel longest side, 512/1500 is about 0.34, its log
				// over log 0.5 is about 1.55, which rounds to 2, so scale is 4 and the decoded
				// side is about 375.
				scale = 1 << (int) Math.round(Math.log(maxBmpSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5));
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPurgeable = true;
			o2.inInputShareable = true;
			o2.inTempStorage = new byte[32 * 1024];
			is.reset();
			bmp = BitmapFactory.decodeStream(is, null, o2);

			is.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	private static Bitmap decodeFile(File f, int maxBmpSize){
		Bitmap bmp = null;

		try (FileInputStream input = new FileInputStream(f)) {
			bmp = decodeFile(input, maxBmpSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	/**
	 * Returns the request id at once; every later listener callback carries the same id so callers
	 * can match results to requests.
	 */
	public static int get(String url, MediaLoaderListener listener) {
		DownloadTask task = new DownloadTask(url, getFilename(url), listener, false);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task.reqId();
	}
	
	public static int getBmp(String url, int maxBmpSize, MediaLoaderListener listener) {
		DownloadTask task = new DownloadTask(url, getFilename(url), listener, true);
		// Must be set before execution starts, since doInBackground reads it on the worker thread.
		task.mMaxBmpSize = maxBmpSize;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task.reqId();
	}
	
	/**
	 * Returns null unless a regular file exists at the URL's cache path, so directories and absent
	 * entries both count as misses.
	 */
	public static File getCached(String url) {
		String path = getFilename(url);
		File file = new File(path);
		if (!file.isFile()) file = null;
		return file;		
	}
	
	public static void deleteUrl(String url) {
		File file = MediaLoader.getCached(url);
		if (file != null) delete(file);
	}
	
	public static void delete(File f) {
		if (f.isFile()) {
			f.delete();
		}
	}

	/**
	 * Writes data straight to the URL's cache path and returns that path; on any error the stream
	 * is closed, the partial file deleted and null returned.
	 */
	public static String add(String url, byte[] data) {
		
		BufferedOutputStream out = null;
		String path = getFilename(url);
		try {
			File file = new File(path);
			out = new BufferedOutputStream(new FileOutputStream(file));
			out.write(data);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
			new File(path).delete();
			path = null;
		}

		return path;
	}
	
	/**
	 * Polynomial hash with multiplier 31 over a long seed; overflow wraps, so results may be
	 * negative, and Long.toHexString then prints them as unsigned hex, so file names never contain
	 * a minus sign.
	 */
	public static long hash(String s){
		long hash = 1125899906842597L;
		int len = s.length();

		for(int i=0; i<len; i++){
			hash = 31*hash + s.charAt(i);
		}

		return hash;
	}

	private static String getFilename(String url) {
		// getCacheDir ends with a slash, so the hex hash becomes the file name inside that
		// directory.
		return (getCacheDir() + Long.toHexString(hash(url)));
	}


	public static String getCacheDir() {
		return (RedubApp.getDiskCacheDir() + "/media/");		
	}
	
	private static class DownloadTask extends AsyncTask<String, Integer, Object> {
		private static final String TAG = "DownloadTask";
		
		private MediaLoaderListener mListener;
		private int mId;
		private String mUrl;	
		private String mFileName;
		private PowerManager.WakeLock mWakeLock;
		private boolean mDoDecode;
		public int mMaxBmpSize;
		
		public DownloadTask(String url, String filename, MediaLoaderListener listener, boolean doDecode)
		{
			mUrl = url;
			mFileName = filename;
			mListener = listener;
			
			mId = ++mReqId;
			mDoDecode = doDecode;
		}
		
		public int reqId() { return mId; }
		
		@Override
		protected Object doInBackground(String... params) {

			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;

			if ((mUrl != null) && (mFileName != null)) {
				File cachedFile = getCached(mUrl);
				if (cachedFile != null) {
					if (mDoDecode) return decodeFile(cachedFile, mMaxBmpSize);
					else return cachedFile;
				}
				// Suffixing the request id gives each task its own temporary file, so two
				// downloads of one URL never write to the same file.
				File partFile = new File(mFileName + "." + mId);

				try {
					URL url = new URL(mUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(CONNECTION_TIMEOUT);
					connection.connect();

					// Any status other than 200 fails the request before the temporary file is
					// opened.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}

					// this will be useful to display download percentage
					// might be -1: server did not report the length
					int fileLength = connection.getContentLength();

					// download the file
					input = connection.getInputStream();
					// Writes to this request's own file, renamed to the cache path once complete, so
					// a stopped or concurrent download of the URL never counts as a cache hit.
					output = new FileOutputStream(partFile);

					byte data[] = new byte[8192];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						// stop if the task was cancelled
						if (isCancelled()) {
							input.close();
							input = null;
							partFile.delete();
							return null;
						}
						total += count;
						// publishing the progress....
						if (fileLength > 0) // only if total length is known
							publishProgress((int) (total * 100 / fileLength));
						output.write(data, 0, count);
					}
				} catch (Exception e) {
					e.printStackTrace();
					partFile.delete();
					return null;
				} finally {
					// Runs after the early returns too, so streams and the connection are closed
					// on every path; input was nulled on cancel to avoid closing it twice.
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					} catch (IOException ignored) {
					}

					if (connection != null)
						connection.disconnect();
				}

				cachedFile = new File(mFileName);
				// Renaming only after the whole body is written means getCached never finds a
				// partly downloaded file under the cache path.
				partFile.renameTo(cachedFile);
				if (mDoDecode) return decodeFile(cachedFile, mMaxBmpSize);
				else return cachedFile;
			}
			
			return null;		
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			PowerManager pm = (PowerManager) RedubApp.getAppContext().getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off; it is released in
			// onPostExecute or onCancelled, whichever AsyncTask calls.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			mWakeLock.acquire();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (mListener != null) mListener.onProgressUpdate(mId, progress[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			
			// Released before the callbacks so a listener that throws cannot leave the lock held.
			mWakeLock.release();

			if (mListener != null) {
				if (result == null) {
					mListener.onFailed(mId);
				} else {
					// The result type follows mDoDecode: a Bitmap for getBmp, a File for get; null
					// from any step reaches onFailed.
					if (mDoDecode) mListener.onBmpCompleted(mId, (Bitmap)result);
					else mListener.onCompleted(mId, (File)result);
				}
			}
		}

		@Override
		protected void onCancelled(Object result) {
			// A cancelled task skips onPostExecute, so the listener hears nothing and the lock
			// must be released here.
			mWakeLock.release();
		}
	}
	
	/**
	 * Connect timeout in milliseconds; no read timeout is set, so a stalled body read is not
	 * limited by it.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	
	
	public interface IMediaLoaderListener {
		void onProgressUpdate(int reqId, int progress);
		void onFailed(int reqId);
		void onCompleted(int reqId, File f);		
	}
}
