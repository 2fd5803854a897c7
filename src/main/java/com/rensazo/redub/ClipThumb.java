package com.rensazo.redub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A clip row's thumbnail: a remote clip's image by URL, or a local video's MediaStore thumbnail.
 * A plain placeholder shows until the bitmap arrives; a bitmap that arrives after the row was
 * given another clip is dropped.
 */
public class ClipThumb extends ImageView {
	private static final int MAX_BMP_SIZE = 512;
	private static final int PLACEHOLDER_COLOR = Color.rgb(90, 90, 90);

	/** What the view shows now: a URL or a MediaItem. */
	private Object mSource;

	public ClipThumb(Context context) {
		super(context);
	}

	public ClipThumb(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClipThumb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private boolean show(Object source) {
		if (source != null && source.equals(mSource))
			return false;
		mSource = source;
		setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
		return source != null;
	}

	public void setUrl(final String url) {
		if (!show(url))
			return;
		MediaLoader.getBmp(url, MAX_BMP_SIZE, new MediaLoader.MediaLoaderListener() {
			@Override
			public void onBmpCompleted(int reqId, Bitmap bmp) {
				if (url.equals(mSource))
					setImageBitmap(bmp);
			}
		});
	}

	public void setMediaItem(final RedubMediaStore.MediaItem item) {
		if (!show(item))
			return;
		if (item.mThumb != null) {
			setImageBitmap(item.mThumb);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return item.generateThumbnail(MAX_BMP_SIZE, null);
			}

			@Override
			protected void onPostExecute(Bitmap bmp) {
				item.mThumb = bmp;
				if (bmp != null && item == mSource)
					setImageBitmap(bmp);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
