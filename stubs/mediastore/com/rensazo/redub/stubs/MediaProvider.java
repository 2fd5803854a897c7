/*
 * Stands in for Android's media provider (MediaStore, authority "media"), which Robolectric does
 * not have. Tests register it with Robolectric.setupContentProvider(MediaProvider.class, "media").
 * It keeps the video and images tables in an in-memory SQLite database with only the columns the
 * app reads or sorts by. Thumbnails are not served: MediaStore.Video.Thumbnails.getThumbnail asks
 * for "image/*" through openTypedAssetFile, the default implementation throws
 * FileNotFoundException because getType is null, and MediaStore then returns a null bitmap.
 */
package com.rensazo.redub.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {

	private SQLiteDatabase mDb;
	/** Every cursor the provider gave out since it was created */
	private static final List<Cursor> sCursors = new ArrayList<>();

	/** How many of the cursors given out the app has not closed */
	public static int openCursors() {
		int n = 0;
		for (Cursor c : sCursors)
			if (!c.isClosed())
				n++;
		return n;
	}

	@Override
	public boolean onCreate() {
		sCursors.clear();
		mDb = SQLiteDatabase.create(null);
		for (String table : new String[] { "video", "images" })
			mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "_data TEXT, date_added INTEGER, datetaken INTEGER, bucket_id INTEGER, "
					+ "bucket_display_name TEXT)");
		return true;
	}

	/** Table for content://media/external/{video,images}/media[/id] */
	private static String table(Uri uri) {
		List<String> seg = uri.getPathSegments();
		if (seg.size() < 3 || seg.size() > 4 || !"media".equals(seg.get(2))
				|| !("video".equals(seg.get(1)) || "images".equals(seg.get(1))))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return seg.get(1);
	}

	/**
	 * The selection goes to SQLite as given, in parentheses like the old provider did, so
	 * "1) GROUP BY 1,(2" becomes "WHERE (1) GROUP BY 1,(2)". Item URIs add their _id as the first
	 * argument (see args).
	 */
	private static String where(Uri uri, String selection) {
		String w = TextUtils.isEmpty(selection) ? null : "(" + selection + ")";
		if (uri.getPathSegments().size() == 4)
			w = w == null ? "_id = ?" : "_id = ? AND " + w;
		return w;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() != 4)
			return selectionArgs;
		String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (selectionArgs != null)
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = mDb.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs),
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		sCursors.add(c);
		return c;
	}

	/** Fills dates and bucket from _data unless given; returns the item URI */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		long now = System.currentTimeMillis();
		if (!v.containsKey("date_added"))
			v.put("date_added", now / 1000);
		if (!v.containsKey("datetaken"))
			v.put("datetaken", now);
		String data = v.getAsString("_data");
		File parent = data == null ? null : new File(data).getParentFile();
		if (parent != null) {
			if (!v.containsKey("bucket_display_name"))
				v.put("bucket_display_name", parent.getName());
			if (!v.containsKey("bucket_id"))
				v.put("bucket_id", parent.getPath().toLowerCase().hashCode());
		}
		long id = mDb.insert(table(uri), null, v);
		if (id < 0)
			return null;
		Uri item = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(item, null);
		return item;
	}

	/** The app neither updates nor deletes media rows. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
