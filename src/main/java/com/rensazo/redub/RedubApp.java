/*
 * Sets up process-wide state at app start: it stores the application context for static access,
 * enables Parse's local datastore before initializing Parse, and picks a disk cache directory that
 * the static getters hand to other code.
 */
package com.rensazo.redub;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.parse.Parse;

import java.io.File;

public class RedubApp extends Application {
	
	private static Context mAppContext;
	private static String mCacheDir;
	public static final boolean LOG = false;
	
	@Override
	public void onCreate() {
		RedubApp.mAppContext = getApplicationContext();
		
		Parse.enableLocalDatastore(this);
		Parse.initialize(new Parse.Configuration.Builder(this).applicationId("YOUR_PARSE_APPLICATION_ID")
				.clientKey("YOUR_PARSE_CLIENT_KEY").server(getString(R.string.parse_server_url))
				.enableLocalDataStore().build());
		
		File cacheDir = mAppContext.getExternalCacheDir();
        // The external cache is used when storage is mounted or not removable and
        // getExternalCacheDir returned a directory; otherwise the internal cache dir is used.
        RedubApp.mCacheDir = (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) && cacheDir != null ?
                cacheDir.getPath() : mAppContext.getCacheDir().getPath();	
        
        // make cache dirs and ignore exceptions
        RedubApp.makeCacheDir(MediaLoader.getCacheDir());
	}
	
	public static synchronized Context getAppContext() {
		return mAppContext;
	}
	
	public static String getDiskCacheDir() {
		return mCacheDir;
	}
	
	/**
	 * Creates the directory and any parents if missing; failures are only printed, so callers
	 * cannot tell whether it exists.
	 */
	public static void makeCacheDir(String path) {
		try {
			File dir = new File(path);
			if (!dir.exists())
				dir.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
