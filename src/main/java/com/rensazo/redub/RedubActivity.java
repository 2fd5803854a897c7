/*
 * Runs the main screen as a four-page flow in a ViewFlipper: clip list, camera, recording preview
 * and save/share. Each page's listener hands its result to the next page and then calls
 * gotoForward, and back navigation steps the other way. mCurrentPage mirrors the flipper's
 * displayed child and drives updateState, which activates one page, sets up the action bar and
 * rebuilds the options menu. Videos shared in from other apps or picked for upload go through an
 * upload dialog that may trim the clip and upload it for moderation, then open it on the camera
 * page.
 */
package com.rensazo.redub;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.unity3d.ads.android.IUnityAdsListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class RedubActivity 
		extends Activity 
		implements IUnityAdsListener {
	private static final String TAG = "RedubActivity";
	
	public static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
	
	public static final boolean USE_UNITY_ADS = false;
	
	/**
	 * Page indices must match the order of the ViewFlipper's children, because gotoStart passes
	 * CLIP_PAGE to setDisplayedChild and each flip moves mCurrentPage by exactly one.
	 */
	private static final int CLIP_PAGE = 0;
	private static final int CAMERA_PAGE = 1;
	private static final int PREVIEW_PAGE = 2;
	private static final int SAVESHARE_PAGE = 3;
	
	private ViewFlipper mViewFlipper;
	private ClipView mClipView;
	private CameraView mCameraView;
	private VideoPreview mVideoPreview;
	private SaveShareView mSaveShareView;
	/**
	 * Kept in step with the flipper by hand; a flip that did not update it would make updateState
	 * and the options menu act for the wrong page.
	 */
	private int mCurrentPage = CLIP_PAGE;
	/**
	 * Non-null only while an upload dialog is open: onCancel sets it back to null, and the clip
	 * list's upload handler opens a new dialog only when it is null.
	 */
	private ClipUploadDialog mUploadDlg = null;
	/**
	 * Spinner shown while a clip is processed; both onPause and onPostExecute dismiss it and set
	 * it to null, so each checks for null first.
	 */
	private ProgressDialog mProgressDlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets the action bar overlay the content.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		setContentView(R.layout.main);
		// Touching RedubLib here runs its static initializer, so the native libraries load before
		// any page uses them.
		RedubLib.init();
		CameraHelper.checkCameras();
		
		mViewFlipper = (ViewFlipper)findViewById(R.id.main_viewFlipper);
		
		// clip view
		mClipView = (ClipView)findViewById(R.id.clip_view);
		mClipView.setListener(new ClipView.ClipListListener() {
			@Override
			public void onItemRecClicked(ParseObject item, String filename) {
				// count a view of the clip on the server
				if (item != null) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("id", item.getObjectId());					
					ParseCloud.callFunctionInBackground("viewCounter", params);
				}
				
				// The chosen clip is handed to the camera page before the flip, so it is already
				// set when CameraView becomes active.
				mCameraView.setVideo(filename);
				gotoForward();
			}
			
			@Override
			public void onItemUploadClicked(final RedubMediaStore.MediaItem item) {
				// The guard keeps at most one upload dialog open at a time.
				if (mUploadDlg == null)
					openUploadDlg(Uri.parse("file://" + item.mFilename));
			}
		});
		
		// camera view
		mCameraView = (CameraView)findViewById(R.id.camera_view);
		mCameraView.setListener(new CameraView.CameraViewListener() {
			@Override
			public void onVideoRecorded(String filename, String originalFilename) {
				// The preview receives both the recorded file and the file it was recorded
				// against.
				mVideoPreview.playVideo(filename, originalFilename);
				gotoForward();
			}
		});
		
		// video preview
		mVideoPreview = (VideoPreview)findViewById(R.id.video_preview);
		mVideoPreview.setListener(new VideoPreview.VideoPreviewListener() {
			@Override
			public void onVideoSaved(String filename) {
				mSaveShareView.setCurrentVideo(filename);
				gotoForward();
			}
		});
			
		mSaveShareView = (SaveShareView)findViewById(R.id.saveshare_view);
		
		// The launching intent is handled here and later ones in onNewIntent, so a video shared to
		// the app opens the upload dialog in both cases.
		handleNewIntent(getIntent());
	}
	
	public void gotoStart() {
		// Compares views rather than mCurrentPage; if the clip list is already shown nothing
		// changes and updateState is not rerun.
		if (!mViewFlipper.getCurrentView().equals(mClipView)) {
			mViewFlipper.setDisplayedChild(CLIP_PAGE);
			mCurrentPage = CLIP_PAGE;
			updateState();
		}
	}
	
	private boolean gotoBack() {
		boolean finish = false;
		// From save/share, back jumps straight to the clip list instead of returning to the
		// preview page.
		if (mCurrentPage == SAVESHARE_PAGE) {
			gotoStart();
		} else if (mViewFlipper.getCurrentView().equals(mClipView)) {
			// exit
			finish();
			finish = true;
		} else {
			// Any other page steps back one child, sliding in from the left; for example, from
			// PREVIEW_PAGE (2) the camera page is shown and mCurrentPage becomes 1.
			mViewFlipper.setInAnimation(this, R.anim.in_from_left);
			mViewFlipper.setOutAnimation(this, R.anim.out_to_right);
			mViewFlipper.showPrevious();
			mCurrentPage--;		
			updateState();
		}
		return finish;
	}
	
	private boolean gotoForward() {
		boolean finish = false;
		// On the last page nothing moves and true is returned; any other page advances one child,
		// for example from CLIP_PAGE (0) to CAMERA_PAGE (1).
		if (mViewFlipper.getCurrentView().equals(mSaveShareView)) {
			// exit
			finish = true;
		} else {
			mViewFlipper.setInAnimation(this, R.anim.in_from_right);
			mViewFlipper.setOutAnimation(this, R.anim.out_to_left);
			mViewFlipper.showNext();
			mCurrentPage++;
			updateState();
		}
		return finish;
	}
	
	/**
	 * Brings the UI in line with mCurrentPage: the screen is held on only on the camera and
	 * preview pages, at most one of the clip, camera and preview views is active (none on
	 * save/share), and the shown page sets up the action bar.
	 */
	private void updateState() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (mViewFlipper != null) {
				if (mCurrentPage == CLIP_PAGE) {
					UIHelpers.keepScreenOn(this, false);
					mClipView.setupActionBar(actionBar);
					mClipView.setActive(true);
					mCameraView.setActive(false);
					mVideoPreview.setActive(false);
				} else if (mCurrentPage == CAMERA_PAGE) {
					UIHelpers.keepScreenOn(this, true);
					mClipView.setActive(false);
					mCameraView.setActive(true);
					mVideoPreview.setActive(false);
					mCameraView.setupActionBar(actionBar);					
				} else if (mCurrentPage == PREVIEW_PAGE) {
					UIHelpers.keepScreenOn(this, true);
					mClipView.setActive(false);
					mCameraView.setActive(false);
					mVideoPreview.setActive(true);
					mVideoPreview.setupActionBar(actionBar);
				} else if (mCurrentPage == SAVESHARE_PAGE) {
					UIHelpers.keepScreenOn(this, false);
					mClipView.setActive(false);
					mCameraView.setActive(false);
					mVideoPreview.setActive(false);
					mSaveShareView.setupActionBar(actionBar);
				}
			}	
		}
		// Runs even without an action bar, so onCreateOptionsMenu always re-inflates the menu for
		// the new page.
		invalidateOptionsMenu();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		handleNewIntent(intent);
	}
	
	private boolean handleNewIntent(final Intent intent) {
		boolean handled = false;
		
		if (intent != null) {
			final String action = intent.getAction();
			final String type = intent.getType();
			// Accepts only ACTION_SEND whose type starts with "video/mp", such as "video/mp4"; any
			// other intent returns false and leaves the screen as it is.
			if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("video/mp")) {
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
					// The shared content URI is resolved to a file path through the MediaStore
					// DATA column; if no path is found, the intent is ignored.
					String fname = RedubMediaStore.getMediaStorePathFrom(this, uri, MediaStore.Video.Media.DATA);
					if (fname != null) {
						// Returning to the clip list first means that the gotoForward after a
						// successful upload lands on the camera page.
						gotoStart();
						uri = Uri.parse("file://" + fname);
						openUploadDlg(uri);
						handled = true;
					}
				}
			}
		}
		
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		gotoBack();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu follows the page; the camera and save/share pages both get test_menu.
		if (mCurrentPage == CLIP_PAGE) {
			if (mClipView.getActiveList() == ClipView.MYVIDEOS_LIST)
				inflater.inflate(R.menu.clipview_menu_myvideos, menu);
			else
				inflater.inflate(R.menu.clipview_menu, menu);
		} else if (mCurrentPage == PREVIEW_PAGE) {
			inflater.inflate(R.menu.previewview_menu, menu);
		} else {
			inflater.inflate(R.menu.test_menu, menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's home button behaves like the back key.
			case android.R.id.home:
				gotoBack();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The native toggleProf switch is off while paused and is turned on again in onResume.
		RedubLib.toggleProf(false);
		
		// Here the clip view only gets setActive(false); onResume reactivates the right page
		// through updateState.
		mClipView.setActive(false);
		mCameraView.onPause();
		mVideoPreview.onPause();
		
		if (mUploadDlg != null)
			mUploadDlg.onPause();
		
		// A running upload task will then find the field null in onPostExecute and skip the
		// dismiss.
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		RedubLib.toggleProf(true);
		
		mCameraView.onResume();
		mVideoPreview.onResume();
		// Restores which page is active and rebuilds the action bar and menu after a pause.
		updateState();
		
		if (mUploadDlg != null)
			mUploadDlg.onResume();
	}
	
	public void refreshOptionsMenu() {
		invalidateOptionsMenu();
	}
		

	private void openUploadDlg(Uri file) {
    	// Each call builds a fresh dialog and replaces whatever mUploadDlg held.
    	mUploadDlg = new ClipUploadDialog(this);
    	mUploadDlg.setListener(new ClipUploadDialog.ClipUploadDialogListener() {
			@Override
			public void onCancel() {
				// Clearing the field lets the clip list open another upload dialog.
				mUploadDlg = null;
			}
			
			@Override
			public void onSend(final Uri outputUri, final String title, final boolean shareVideo, 
					final double cutStart, final double cutEnd) {
				
				// show the progress dialog...
				mProgressDlg = new ProgressDialog(RedubActivity.this);
				mProgressDlg.setMessage("Processing...");
				mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Not cancelable, so the user waits until onPostExecute dismisses it.
				mProgressDlg.setCancelable(false);
				mProgressDlg.setIndeterminate(true);
				mProgressDlg.show();
				
				// we always start in background... this might take a moment
				new AsyncTask<Void, Void, Uri>() {
					@Override
					protected Uri doInBackground(Void... params) {
						Uri clipUri = null;
						ClipTrimmer trimmer = null;
						
						try {
							// Both cut points at -1 means the whole clip is used; any other pair
							// is trimmed to a new file whose path becomes the result URI.
							if (cutStart == -1 && cutEnd == -1) {
								// no trimming needed...
								clipUri = outputUri;
							} else {
								// trim the clip
								trimmer = new ClipTrimmer();
								String trimmedClip = trimmer.getTrimmedFile(outputUri.getPath(), 
										cutStart, cutEnd);
								clipUri = Uri.parse("file://" + trimmedClip);
							}
							
							// read the whole clip into memory
							InputStream inputStream = getContentResolver().openInputStream(clipUri);
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] buf = new byte[16384];
							for (;;) {
								int nb = inputStream.read(buf);
								if (nb == -1)
									break;
								bos.write(buf, 0, nb);
							}
							bos.flush();
							inputStream.close();
							
							// now contact the server and let it know we added a new video
							if (shareVideo) {
								// send the parse file
								ParseFile clip = new ParseFile(bos.toByteArray());
								clip.save();
								
								// The 400 by 300 thumbnail is optional; if none is made, the
								// record is saved without thumbUrl.
								Bitmap thumb = UIHelpers.createVideoThumbnail(RedubApp.getAppContext(), clipUri,
										400, 300);
								ParseFile thumbFile = null;
								if (thumb != null) {
									bos = new ByteArrayOutputStream();
									thumb.compress(Bitmap.CompressFormat.JPEG, 85, bos);
									thumbFile = new ParseFile(bos.toByteArray());
									thumbFile.save();
								}
								
								// now save the object for moderation
								ParseObject po = new ParseObject("ClipModeration");
								// The ClipModeration record holds the uploaded file URLs, the
								// title and an empty username.
								po.put("clipUrl", clip.getUrl());
								if (thumbFile != null)
									po.put("thumbUrl", thumbFile.getUrl());
								po.put("title", title);
								po.put("username", "");
								po.save();
							}
						} catch (Exception e) {
							// Any failure in trimming, reading or uploading yields null, which
							// onPostExecute reports with a toast; the finally block cleans up the
							// trimmer either way.
							e.printStackTrace();
							clipUri = null;
						} finally {
							if (trimmer != null)
								trimmer.cleanup();
						}
						
						// With shareVideo false the clip is still trimmed, read and returned, just
						// not uploaded.
						return clipUri;
					}
					
					@Override
					protected void onPostExecute(Uri uri) {
						// dismiss the progress dialog
						if (mProgressDlg != null) {
							mProgressDlg.dismiss();
							mProgressDlg = null;
						}
						
						// On success the upload dialog is closed and the processed clip opens on
						// the camera page one step forward.
						if (uri != null) {
							if (mUploadDlg != null)
								mUploadDlg.dismiss();
							
							mCameraView.setVideo(uri.getPath());
							gotoForward();
						} else {
							Toast.makeText(RedubActivity.this, 
									"Failed to process the video", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
			}
    	});

    	mUploadDlg.setCancelable(true);
    	mUploadDlg.show();
    	// The file is set only after show(); a null URI opens the dialog with no file.
    	if (file != null)
    		mUploadDlg.setFileUri(this, file);
    }
	
	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// When the size bits exceed SCREENLAYOUT_SIZE_LARGE, screenLayout is replaced by
		// SCREENLAYOUT_SIZE_LARGE for the call in this branch and restored right after it.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > 
		Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * The Unity Ads listener callbacks take no action in this activity.
	 */
	@Override
	public void onFetchCompleted() {}

	@Override
	public void onFetchFailed() {}

	@Override
	public void onHide() {}

	@Override
	public void onShow() {}

	@Override
	public void onVideoCompleted(String rewardItemKey, boolean skipped) {}

	@Override
	public void onVideoStarted() {}
}
