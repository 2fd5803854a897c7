package com.rensazo.redub;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 
 * Class to repeatedly query media store for videos within the provided bucket name
 * If no bucket name is specified, a default one will be used.
 * 
 * 
 */
public class RedubMediaStore {
	public static final String REDUB_DEFAULT_BUCKET = null; 

	private int mVideoFilenameIdx;
	private int mVideoIdIdx;
	private int mVideoDateIdx;
	private boolean mShowAll = false;

	private Cursor mVideoCursor = null;
	private String mActiveBucket;
	private static boolean mHasChanged = false;

    /**
     * Returns the base path of media store storage
     * @return base path of the media store 
     */
    public static String getMediaStoreBasePath() {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().getPath());
        sb.append("/");
        sb.append(Environment.DIRECTORY_DCIM);
        return sb.toString();
    }
    
    /**
     * Returns a list of all media store buckets
     * @param ctx application context
     * @return Container with all the stored buckets 
     */
    public static List<String> getBucketList(Context ctx) {
        // which image properties are we querying
        String[] PROJECTION_BUCKET = {
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA};

        // content: style URI for the "primary" external storage volume
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Make the query.
        Cursor cur = ctx.getContentResolver().query(
                images,
                PROJECTION_BUCKET,
                "1) GROUP BY 1,(2",         // Selection clause
                null,                       // No selection arguments
                "MAX(datetaken) DESC"       // Ordering
        );

        // Return container with bucket names
        List<String> ret = new ArrayList<String>();

        // Index 0 is always this fixed entry, so real bucket names start at index 1 and an empty
        // store still yields a one-element list.
        ret.add("Show All");
        
        // A null cursor from the resolver leaves only the fixed entry.
        if (cur != null && cur.moveToFirst()) {
            String bucket;
            int bucketColumn = cur.getColumnIndex(
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            do {
                // Get the field values
                bucket = cur.getString(bucketColumn);

                // Add to the list
                ret.add(bucket);

            } while (cur.moveToNext());
        }
        if (cur != null) cur.close();

        return ret;
    }
	
    /**
     * Returns a data path from a resolvable uri belonging to the provided column string
     * @param ctx application context
     * @param uri to be resolved
     * @param column to match
     * @return resolved data path as string
     */
	public static String getMediaStorePathFrom(Context ctx, Uri uri, String column)
	{
		// Stays null when the query returns null or no rows; only the first row is read.
		String s = null;
		String[] filePathCol = { column };
		Cursor mediaCursor = ctx.getContentResolver().query(uri, filePathCol, 
		                                                    null, null, null);

		
		if (mediaCursor != null && mediaCursor.getCount() > 0) {
			mediaCursor.moveToFirst();
		    int clmIdx = mediaCursor.getColumnIndexOrThrow(column);
			s = mediaCursor.getString(clmIdx);
		}
		if (mediaCursor != null) mediaCursor.close();
		
		return s;
	}

    /**
     * Returns a content provider style uri belonging to given file. Note that
     * if the given file is not in the media store and does not exist, null will be returned.
     * @param context application context with content resolver
     * @param file to be resolved
     * @param isVideo containing video data
     * @return resolved uri
     */ 	
	public static Uri getContentUri(Context context, File file, boolean isVideo)
	{
		Uri uri = null;
		String filePath = file.getAbsolutePath();
		Cursor cursor;
		
		// Looks up the row whose DATA column equals the absolute path exactly, so a differently
		// spelled path to the same file will not match.
		if (isVideo) {
			cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
			                                            new String[] { MediaStore.Video.Media._ID }, 
			                                            MediaStore.Video.Media.DATA + "=? ",
			                                            new String[] { filePath }, 
			                                            null);
		} else {
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
			                                            new String[] { MediaStore.Images.Media._ID }, 
			                                            MediaStore.Images.Media.DATA + "=? ",
			                                            new String[] { filePath }, 
			                                            null);
		}

		
		// An existing row wins; a new row is inserted only when none matched and the file is on
		// disk, otherwise null is returned.
		if (cursor != null && cursor.moveToFirst()) {
			// The id is read as an int and appended as its decimal text, e.g. id 42 gives the
			// collection URI plus "/42".
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

			if (isVideo)
				uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ""+id);
			else
				uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+id);
		} else if (file.exists()) {
			// Only the path is supplied; the provider fills in the other columns.
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, filePath);

			if (isVideo) {
				uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
				
		}
		if (cursor != null) cursor.close();
		
		return uri;
	}

	/**
	 * Call this whenever a new media store is created to keep track
	 * @param set to true, if media store has changed, false if not
	 */
	public static void setChanged(boolean set)
	{
	    // Process-wide flag shared by all instances; nothing here resets it except a caller
	    // passing false.
	    mHasChanged = set;
	}

    /**
     * Check if a media store has changed
     * @return true if media store changed, false if not
     */	
	public static boolean hasChanged()
	{
	    return mHasChanged;
	}

    /**
     * Class to register a content observer for a newly created 
     * media store item 
     *
     */
    public static class MediaStoreChangeObserver
    {
        public interface OnChangeListener
        {
            public void onChange();
        }

        private class ObserverWithListener extends ContentObserver
        {
            private final OnChangeListener mListener;

            public ObserverWithListener(OnChangeListener listener) 
            {
                // The Handler binds to the looper of the constructing thread, so this must be
                // built on a thread with a looper and callbacks arrive there.
                super(new Handler());
                mListener = listener;
            }

            /**
             * The flag guards against a callback already queued on the handler when stop() runs.
             */
            @Override
            public void onChange(boolean selfChange)
            {
                /* Only respond if observer is not stopped */
                if (mRunning)
                    mListener.onChange();

            }
        }

        private boolean mRunning = true;
        private final Cursor mCursor;
        private final ContentObserver mObserver;

        public MediaStoreChangeObserver(Cursor cursor, OnChangeListener listener)
        {
            mCursor = cursor;
            mObserver = new ObserverWithListener(listener);

            // The observer stays registered through the cursor until stop(), so the cursor must
            // outlive the observer.
            mCursor.registerContentObserver(mObserver);
        }

        /*
         * Static constructor pattern to return null's if stuff goes wrong
         */
        public static MediaStoreChangeObserver getInstance(ContentResolver contentResolver,
                                                           Uri uri, OnChangeListener listener)
        {
            Cursor cursor = contentResolver.query(uri, new String[] {"*"}, null, null, null);
            MediaStoreChangeObserver observer = null;

            // Returns null when the uri has no rows, and a null cursor throws here; with no rows
            // the cursor is closed.
            if (cursor.moveToFirst())
                observer = new MediaStoreChangeObserver(cursor, listener);
            else
                cursor.close();

            /* We currently don't care whether observer was null */
            return observer;
        }
        
        /**
         * Must be called at most once, since it closes the cursor; unregisters before closing so
         * no callback arrives on a closed cursor.
         */
        public void stop()
        {
            mCursor.unregisterContentObserver(mObserver);
            mCursor.close();
            mRunning = false;
        }
    }

    /**
     * Parcelable position within a media store
     */
	public static class CamuMediaStoreCursor implements Parcelable
	{
	    private String mBucket;
	    private int mVideoPos;
	    private int mAbsolutePos;

	    public CamuMediaStoreCursor(String bucket, int videoPos, int absolutePos)
	    {
	        mVideoPos = videoPos;
	        mAbsolutePos = absolutePos;
	        mBucket = bucket;
	    }

	    public String getBucket()
	    {
	        return mBucket;
	    }

	    public int getVideoPos()
	    {
	        return mVideoPos;
	    }

	    public int getAbsolutePos()
	    {
	        return mAbsolutePos;
	    }

	    @Override
	    public int describeContents() 
	    {
	        return 0;
	    }
	    
	    /**
	     * Fields are read in the same order writeToParcel writes them: bucket, video position,
	     * absolute position.
	     */
	    private CamuMediaStoreCursor(Parcel in)
	    {
	        mBucket = in.readString();
	        mVideoPos = in.readInt();
	        mAbsolutePos = in.readInt();
	    }
	    
	    @Override
	    public void writeToParcel(Parcel out, int flags)
	    {
	        out.writeString(mBucket);
	        out.writeInt(mVideoPos);
	        out.writeInt(mAbsolutePos);
	    }
	    
	    /**
	     * Required static field name for Parcelable; the system looks it up by reflection.
	     */
	    public static final Parcelable.Creator<CamuMediaStoreCursor> CREATOR = 
	            new Parcelable.Creator<CamuMediaStoreCursor>() {
	        public CamuMediaStoreCursor createFromParcel(Parcel in) {
	            return new CamuMediaStoreCursor(in);
	        }

	        public CamuMediaStoreCursor[] newArray(int size) {
	            return new CamuMediaStoreCursor[size];
	        }
	    };
	    
	}
    
	public static class MediaItem 
	{
		CamuMediaStoreCursor mPos; /* Own position */
		Bitmap mThumb; /* Thumbnail, can be null */
		String mFilename; /* Absolute file name */
		long mMediaId; /* Unique ID */
		int mOrientation; /* Orientation */
		long mTimeStamp; /* Time item was created */
		
		public MediaItem()
		{
		    
		}
		
		public MediaItem(String filename)
		{
		    mFilename = filename;
		}

		private Bitmap readThumbnail(Context ctx, boolean miniKind, BitmapFactory.Options opt)
		{
			return MediaStore.Video.Thumbnails.getThumbnail(ctx.getContentResolver(), mMediaId, 
			                               miniKind ? MediaStore.Video.Thumbnails.MINI_KIND : 
			                               		 MediaStore.Video.Thumbnails.MICRO_KIND, opt);
		}

		public Bitmap generateThumbnail(int targetSize, BitmapFactory.Options opt)
		{
		    Bitmap bm = null;
		    
			try {
				// Sizes above 128 request the larger MINI_KIND thumbnail, anything at or below
				// requests MICRO_KIND.
				bm = readThumbnail(RedubApp.getAppContext(), targetSize > 128, opt);

				// Falls back to decoding a frame from the file when the store has no thumbnail for
				// this id.
				if (bm == null)
					bm = ThumbnailUtils.createVideoThumbnail(mFilename, MediaStore.Video.Thumbnails.MINI_KIND);
					
			} catch (Exception e) {
				// Any failure yields a null bitmap rather than propagating.
				e.printStackTrace();
			}
			
			return bm;
		}
	}

    private MediaItem getVideo(Date timeStamp) 
    {
    	MediaItem item = new MediaItem();

        // Call only while the cursor is on a valid row; the position is captured before the caller
        // advances it.
        item.mPos = getPosition();
        item.mThumb = null;
        item.mFilename = mVideoCursor.getString(mVideoFilenameIdx);
        item.mMediaId = mVideoCursor.getLong(mVideoIdIdx);
        item.mTimeStamp = timeStamp.getTime();
        item.mOrientation = 0;
        
        return item;
    }

	public RedubMediaStore(Context ctx)
	{
		init(ctx, null);
	}
	
	
	public RedubMediaStore(Context ctx, CamuMediaStoreCursor pos)
	{
	    init(ctx, pos.getBucket());
	    // move() is relative, so this relies on init() having just placed the cursor on the first
	    // row.
	    mVideoCursor.move(pos.mVideoPos);
	}

	/** Return current position as parcelable object */
	public CamuMediaStoreCursor getPosition()
	{
	    // Both positions come from the same cursor, so the video and absolute positions are always
	    // equal here.
	    return new CamuMediaStoreCursor(mActiveBucket, mVideoCursor.getPosition(), getAbsolutePosition());
	}
	
	/** Return current position */
	public int getAbsolutePosition()
	{
		return mVideoCursor.getPosition();
	}
	
	/** Return total amount of items in video store */
	public int getCount()
	{
		return mVideoCursor == null ? 0 : mVideoCursor.getCount();
	}
	
	/** Return if there are more items in media store */
	public boolean hasMore()
	{
		return mVideoCursor != null 
				&& !mVideoCursor.isBeforeFirst() 
				&& !mVideoCursor.isAfterLast();
	}
	
	/** Gather a list of maximum items from media store */
	public void getItems(ArrayList<MediaItem> ret, int max)
	{
		Date d;
		int c;
		
		// Stops early at the end of the cursor; each added item advances the cursor one row, so
		// repeated calls page forward.
		for (c = 0; c < max; c++) {
			d = null;
			if (!mVideoCursor.isAfterLast())
				d = getVideoDate();
			
			if (d != null) {
				ret.add(getVideo(d));
				mVideoCursor.moveToNext();
			} else {
				break;
			}
		}
		
	}
	
	/** Gather a list of maximum items from media store */
	public ArrayList<MediaItem> getItems(int max)
	{
		ArrayList<MediaItem> ret = new ArrayList<MediaItem>(max);
		
		getItems(ret, max);
		
		return ret;
	}
	
	/** Seek to first media item. Seeking beyond bounds method will move to first or last item.This method always succeeds. */
	public void moveToFirst()
	{
		mVideoCursor.moveToFirst();
	}
	
	/** Seek to last media item. Seeking beyond bounds method will move to first or last item. This method always succeeds. */
	public void moveToLast()
	{
		mVideoCursor.moveToLast();
	}
	
	/** Seek to position in cursor. Seeking beyond bounds method will move to first or last item. This method always succeeds. */
	public int seek(int pos)
	{
		int steps = pos - getAbsolutePosition();
		
		// Out-of-range targets clamp to the first or last row, so getNext at the last row keeps
		// returning the last item.
		if (pos <= 0) {
			moveToFirst();
		} else if (pos >= getCount()) {
			moveToLast();
		} else if (steps != 0) {
			// Reaches the target by stepping from the first row, so cost grows with the target
			// position.
			moveToFirst();
			steps = pos;
			for (int s = 0; s < steps; s++) {
				Date d = null;
				
				if (!mVideoCursor.isAfterLast())
					d = getVideoDate();
				
				if (d != null) {
					mVideoCursor.moveToNext();
				} else {
					break;
				}
			}
			
		} 
		
		return getAbsolutePosition();
	}

	/** Return item at current position. If there was no next or prev item called, current item can be null. */
	public MediaItem getCurrent()
	{
		Date d = null;
		
		// Null is returned while the cursor is before the first or after the last row, including
		// an empty result.
		if (!mVideoCursor.isBeforeFirst() && !mVideoCursor.isAfterLast())
			d = getVideoDate();
	
		return d == null ? null : getVideo(d);
	}
	
	/** Return next item from cursor position */
	public MediaItem getNext()
	{
		seek(getAbsolutePosition() + 1);
		return getCurrent();
	}

	/** Return prev item from cursor position */
	public MediaItem getPrev()
	{
		seek(getAbsolutePosition() - 1);
		return getCurrent();
	}
	
	/** Return name of currently active bucket */
	public String getActiveBucket()
	{
		return mActiveBucket;
	}
	
	/** Set an active bucket */
	public void setActiveBucket(Context ctx, String bucket)
	{
		init(ctx, bucket);
	}

	/* Private helpers */

	private void init(Context ctx, String bucket)
	{
		String selection = null, orderBy;
		
		if (bucket == null)
			mActiveBucket = REDUB_DEFAULT_BUCKET;
		else
			mActiveBucket = bucket;
		
		// A null bucket leaves the selection null, which matches videos from every bucket.
		if (!mShowAll && mActiveBucket != null)
			selection = android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME+
							" = "+DatabaseUtils.sqlEscapeString(mActiveBucket);
		// Newest first, so position 0 is the most recently added video.
		orderBy = android.provider.MediaStore.Video.VideoColumns.DATE_ADDED+" DESC";
		
		/* Query video */
		if (!mShowAll && mActiveBucket != null)
			selection = android.provider.MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME+
			" = "+DatabaseUtils.sqlEscapeString(mActiveBucket);
		
		// Closes the previous cursor, and the new one starts at the first row.
		if (mVideoCursor != null) mVideoCursor.close();
		mVideoCursor = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, 
													  selection, null, orderBy);

		
		/* Only do these if there didn't occur an error */
		if (mVideoCursor != null) {
			// On an empty result the cursor stays before the first row, which makes hasMore() and
			// getCurrent() report nothing.
			mVideoCursor.moveToFirst();
			
			/* Cache indices */
			mVideoFilenameIdx = mVideoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
			mVideoDateIdx = mVideoCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
			mVideoIdIdx = mVideoCursor.getColumnIndex(MediaStore.Video.Media._ID);
		}
	}

	/* date_added is stored in seconds */
	private Date getVideoDate() {
		// The stored value is in seconds, so 1400000000 becomes 1400000000000 milliseconds.
		return new Date(Long.valueOf(mVideoCursor.getString(mVideoDateIdx)) * 1000L);
	}

	
}
