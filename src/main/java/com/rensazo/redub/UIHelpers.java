package com.rensazo.redub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

public class UIHelpers {
    private static Point mScreenSize = null;

    public static Point getScreenSize(Activity act) {
        // Computed once per process from the first activity passed in; later calls return the same
        // object, so callers must not modify it.
        if (mScreenSize == null) {
            // determine the screen width & height
            Point size = new Point();
            Display display = act.getWindowManager().getDefaultDisplay();

            display.getSize(size);

            /* cache screensize, be aware that this only works if the orientation is
             * fixed - otherwise an actitity needs to take care of orientation
             * changes! */
            mScreenSize = size;
        }

        return mScreenSize;
    }

    /**
     * Calculates a fitting size for given source size to fit the interior biggest
     * into the given target size, this method may zoom and therefore distort the
     * source size as long as it keeps the aspect ratio.
     *
     * @param srcWidth   - width of source dimension
     * @param srcHeight  - height of the source dimension
     * @param maxWidth   - maximum target width
     * @param maxHeight  - maximum target height
     * @return dimension that source size has to have to be fittet best into
     *         target size
     */
    public static PointF calcAspectRatioFit(float srcWidth, float srcHeight, float maxWidth, float maxHeight) {
        // The smaller scale factor keeps both sides within the bounds, e.g. 1920x1080 into 640x640
        // scales by 1/3 to 640x360.
        float ratio = Math.min(maxWidth / srcWidth, maxHeight / srcHeight);
        return new PointF(srcWidth * ratio, srcHeight * ratio);
    }

    /**
     * Calculates a fitting size for given source size to fill the target
     * biggest, this method may zoom and therefore distort the
     * source size as long as it keeps the aspect ratio.
     *
     * @param srcWidth   - width of source dimension
     * @param srcHeight  - height of the source dimension
     * @param dstWidth   - target width
     * @param dstHeight  - target height
     * @return dimension that source size has to have to be fittet best into
     *         target size
     */
    public static PointF centerCrop(float srcWidth, float srcHeight, float dstWidth, float dstHeight) {
        float srcRatio = srcWidth / srcHeight;
        float dstRatio = dstWidth / dstHeight;
        PointF ret;

        // A narrower source is fitted by width with the height bound lifted, so it covers the
        // target width and overflows in height.
        if (srcRatio < dstRatio) {
            // e.g. 1080x1920 into 640x360 gives about 640x1138, and 96x64 into 640x360 about
            // 640x427.
            ret = calcAspectRatioFit(srcWidth, srcHeight, dstWidth, Float.MAX_VALUE);
        } else {
            ret = calcAspectRatioFit(srcWidth, srcHeight, Float.MAX_VALUE, dstHeight);
        }

        return ret;
    }

    public static void keepScreenOn(Activity act, boolean set) {
        if (set)
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Return a thumbnail/scaled video frame from the given uri.
     *
     * @param ctx
     * @param uri
     * @param width
     * @param height
     * @return scaled frame, or null if no frame could be read
     */
    public static Bitmap createVideoThumbnail(Context ctx, Uri uri,
            int width, int height) {
        Bitmap bitmap = null;
        // The retriever is released in all cases; any setup or decode error leaves the bitmap
        // null.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(ctx, uri);
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }
        if (bitmap != null)
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        return bitmap;
    }

    /**
     * Return a thumbnail/scaled video frame from the given uri. The scaling
     * will be adjusted after the aspect ratio of the original video.
     *
     * @param ctx
     * @param uri
     * @param maxsize
     * @return scaled frame, or null if no frame could be read
     */
    public static Bitmap createVideoThumbnail(Context ctx, Uri uri, int maxsize) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(ctx, uri);
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }
        if (bitmap != null) {
            // Fits within a maxsize square, e.g. 1280x720 with maxsize 200 gives 200x112 after
            // truncation.
            PointF fit = calcAspectRatioFit(bitmap.getWidth(), bitmap.getHeight(), maxsize, maxsize);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int)fit.x, (int)fit.y);
        }
        return bitmap;
    }

    public static void showMsgDlg(Activity act, String msg) {
        new AlertDialog.Builder(act).setMessage(msg).setPositiveButton("OK", null).show();
    }

	public static ImageView getHomeAndUpIndicator(View decorView)
	{
		ImageView ret = null;

		try {
			// A positive id means the framework exposes the indicator by name; zero means it does
			// not.
			int homeAndUpIndicatorId = Resources.getSystem().getIdentifier("up", "id", "android");

			if (homeAndUpIndicatorId > 0) {
				ret = (ImageView)decorView.findViewById(homeAndUpIndicatorId);
			} else {
				ViewGroup hv;
				/* no system id available, walk the view hierarchy of the action bar */
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					hv = (ViewGroup)((ViewGroup)((ViewGroup)((ViewGroup)((ViewGroup)((ViewGroup)decorView).getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(1);
					ret = (ImageView)hv.getChildAt(0);
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){ /* < 4.1 */
					hv = (ViewGroup)((ViewGroup)((ViewGroup)((ViewGroup)((ViewGroup)decorView).getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(1);
					ret = (ImageView)hv.getChildAt(0);
				} else { /* 4.1 and later */
					hv = (ViewGroup)((ViewGroup)((ViewGroup)((ViewGroup)((ViewGroup)((ViewGroup)decorView).getChildAt(0)).getChildAt(1)).getChildAt(0)).getChildAt(0)).getChildAt(0);
					ret = (ImageView)hv.getChildAt(0);
				}
			}
		} catch (Exception e) {
			/* ignore, null is returned if the indicator can't be found */
		}

		// Null when the indicator cannot be located.
		return ret;
	}
}
