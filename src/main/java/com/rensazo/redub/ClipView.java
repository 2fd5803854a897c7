/*
 * Shows three clip lists in one view: the newest and most-viewed "Clip" objects from Parse, and
 * videos found on the device through RedubMediaStore, selected with three tab buttons. Remote
 * lists are fetched in two passes, first from the local datastore and then from the network, and
 * the network results are pinned for the next local pass. Device videos are added to the adapter
 * in pages as the list scrolls to its end. Tapping a row's play button plays its video on that
 * row's TextureView through VidPlayer; remote clips are first downloaded through MediaLoader. The
 * record button or row tap downloads the clip and hands it to ClipListListener, or, for a device
 * video, hands the media item over for upload. mActiveList, mActiveClip and the shared adapter tie
 * these paths together.
 */
package com.rensazo.redub;

import android.app.ActionBar;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClipView extends LinearLayout {
	private static final String TAG = "ClipView";

	/**
	 * Values stored in mActiveList and compared by refreshList, loadMoreClips, setBucket,
	 * showFolderMenu and updateAbButtons; getActiveList exposes them to callers.
	 */
	public static final int LATEST_LIST = 0;
	public static final int TOP100_LIST = 1;
	public static final int MYVIDEOS_LIST = 2;
	
	/**
	 * Caps the Parse query, sizes mMediaPool and sets how many device videos are loaded when My
	 * Videos is rebuilt; LOAD_MORE_SIZE is the page added each time the list is scrolled to its
	 * end.
	 */
	private static final int INITIAL_LOAD_SIZE = 100;
	private static final int LOAD_MORE_SIZE = 10;
	/**
	 * Menu id of the first folder entry; that entry clears the folder filter, and higher ids pass
	 * their title as the bucket name, e.g. the third folder gets id 1002 and order 2.
	 */
	private static final int FOLDER_SUBMENU_BASEID = 1000;
	
	private int mActiveList;
	/**
	 * Pending remote-list fetch; each refreshList cancels it, and it is set to null once a list
	 * result has been shown.
	 */
	private AsyncTask<Object, Object, Object> mUpdateTask;
	private ListView mListView;
	private VidPlayer mVideoPlayer;
	private TextView mNoContentText;
	private ProgressBar mProgressBar;
	private ClipListListener mListener;
	private Button mLatestBtn, mTop100Btn, mMyVideosBtn;
	private View mLatestBtnBar, mTop100BtnBar, mMyVideosBtnBar;
	private ClipListAdapter mListAdapter;
	/**
	 * The Parse query in flight; a new fetch cancels it first, and its own callback clears it.
	 */
	private ParseQuery<ParseObject> mQuery;
	/**
	 * Set by setActive; the download listeners start playback or call the listener only while this
	 * is true.
	 */
	private boolean mActive;
	/**
	 * The newest record download; RecBtnLoaderListener compares itself against it, so only the
	 * last one started opens the recorder, and switching lists sets it to null so pending
	 * downloads are ignored.
	 */
	private RecBtnLoaderListener mLatestRecLoader;
	/**
	 * Row that is playing or downloading for playback; its playing and video flags are reset
	 * whenever another row is chosen or the view is activated or deactivated.
	 */
	private ClipListItem mActiveClip;
	/**
	 * Scratch list reused by loadMoreClips and cleared before each fetch from the store.
	 */
	private ArrayList<RedubMediaStore.MediaItem> mMediaPool;
	private RedubMediaStore mMedias = null;
	/**
	 * Folder filter handed to RedubMediaStore when My Videos is rebuilt; the first menu entry sets
	 * it to null.
	 */
	private String mActiveBucket;
	private ImageButton mMenuBtn;
	
	public ClipView(Context context) {
		super(context);
		mMediaPool = new ArrayList<RedubMediaStore.MediaItem>(INITIAL_LOAD_SIZE);
		initComponent(context);
	}

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMediaPool = new ArrayList<RedubMediaStore.MediaItem>(INITIAL_LOAD_SIZE);
		initComponent(context);
	}
	
	public void setListener(ClipListListener listener) {
		mListener = listener;
	}

	/**
	 * Called from both constructors after mMediaPool exists; inflates the layout, wires the
	 * adapter, scroll and button listeners, then starts loading Latest from the local datastore
	 * scrolled to the top.
	 */
	protected void initComponent(Context context) {
		LayoutInflater.from(context).inflate(R.layout.clipview, this, true);
		mListView = (ListView)findViewById(R.id.cv_listView);
		mListAdapter = new ClipListAdapter(context, new ArrayList<ClipListItem>(), mPlayBtnListener, mRecBtnListener);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row tap acts like its record button.
				recBtnClicked((ClipListItem)mListAdapter.getItem(position));
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last row is visible, e.g. first 5 + visible 5 == total 10, which
				// adds 10 more device videos; onScroll fires repeatedly while the end is in view,
				// and loadMoreClips acts only on My Videos.
				if(firstVisibleItem + visibleItemCount == totalItemCount) {
					// An empty list also satisfies the sum (0 + 0 == 0), so it is skipped here.
					if(totalItemCount != 0)
						loadMoreClips(LOAD_MORE_SIZE);
				}
            }
		});
		mProgressBar = (ProgressBar)findViewById(R.id.cv_progressBar);
		mNoContentText = (TextView)findViewById(R.id.cv_nocontentText);
		mLatestBtn	= (Button)findViewById(R.id.ab_latestBtn);
		mLatestBtnBar = findViewById(R.id.ab_latestBtnBar);
		mLatestBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLatest();
				updateAbButtons();
			}
		});
		mTop100Btn = (Button)findViewById(R.id.ab_top100Btn);
		mTop100BtnBar = findViewById(R.id.ab_top100BtnBar);
		mTop100Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTop100();
				updateAbButtons();
			}
		});
		mMyVideosBtn = (Button)findViewById(R.id.ab_myClips);
		mMyVideosBtnBar = findViewById(R.id.ab_myClipsBtnBar);
		mMyVideosBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMyVideos();
				updateAbButtons();
			}
		});
		
		mMenuBtn = (ImageButton)findViewById(R.id.ab_actionMenu);
		mMenuBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFolderMenu();
			}
		});
		
		refreshList(LATEST_LIST, true, true);
	}

	private final OnClickListener mPlayBtnListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles playback: any current playback is stopped, taps on a row that is still
			// downloading are ignored, and a second tap on the active clip just resets it.
			stopVideo();
			ClipListItem item = (ClipListItem)v.getTag();
			if(item.mDownloadProgress == -1) {
				if(mActiveClip != null) {
					mActiveClip.mIsPlaying = false;
					mActiveClip.mHasVideo = false;
					if(mActiveClip.equals(item)) {	//remember can't just check if it was the same view
						mListAdapter.notifyDataSetChanged();
						mActiveClip = null;
						return;
					}
				}
				mActiveClip = item;
				
				if(item.mParseObj != null) {	//if it's remote and needs to be downloaded first
					PlayBtnLoaderListener loader = new PlayBtnLoaderListener();
					loader.mItem = item;
					// Marks the row as downloading so further play taps fail the -1 check and the
					// row shows its progress indicator.
					item.mDownloadProgress = 1;
					mListAdapter.notifyDataSetChanged();
					MediaLoader.get((String)item.mParseObj.get("clipUrl"), loader);
				} else {
					playVideo(item, item.mMediaItem.mFilename);
				}
			}
		}
	};
	
	/**
	 * Creates a new VidPlayer per call; its callbacks flip the row's playing and video flags and
	 * redraw, while onStopped resets whatever mActiveClip is at that moment. An exception is only
	 * printed, leaving the row flags as they were.
	 */
	private void playVideo(final ClipListItem item, String fname) {
		try {
			mVideoPlayer = new VidPlayer(new VidPlayer.VidPlayerListener() {
				@Override
                public void onPrepared() {
					if(item != null) {
						item.mIsPlaying = true;
	                	mListAdapter.notifyDataSetChanged();
					}
                }
				@Override
                public void onFirstFrame() {
					if(item != null) {
						item.mHasVideo = true;
	                	mListAdapter.notifyDataSetChanged();
					}
                }
				@Override
                public void onStopped() {
                	if(mActiveClip != null) {
                		mActiveClip.mIsPlaying = false;
                		mActiveClip.mHasVideo = false;
                		mListAdapter.notifyDataSetChanged();
                		mActiveClip = null;
                	}
                }
			});
			mVideoPlayer.setScaleMode(VidPlayer.SCALE_MODE_CENTER_CROP);
			// mVideoSurface is assigned in getView, so this is the TextureView of the row most
			// recently bound to this item.
			mVideoPlayer.play(item.mVideoSurface, fname);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private final OnClickListener mRecBtnListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			recBtnClicked((ClipListItem)v.getTag());
		}
	};

	/**
	 * Stops playback and makes the item active. A remote clip starts a download only if none is
	 * running for it; a device video goes straight to the listener for upload. A null item is
	 * ignored.
	 */
	private void recBtnClicked(final ClipListItem item) {
		if(item != null) {
			stopVideo();
			if(mActiveClip != null) {
				mActiveClip.mIsPlaying = false;
				mActiveClip.mHasVideo = false;
			}
			mActiveClip = item;
			
			if(item.mParseObj != null) {
				if(item.mDownloadProgress == -1) {
					mLatestRecLoader = new RecBtnLoaderListener();
					mLatestRecLoader.mClipItem = item;	//we keep the item so it's still available when the loader is done
					// Progress 0 here and 1 in the play path both mark a download as running.
					item.mDownloadProgress = 0;
					mListAdapter.notifyDataSetChanged();
					MediaLoader.get((String)item.mParseObj.get("clipUrl"), mLatestRecLoader);
				}
			} else
				mListener.onItemUploadClicked(item.mMediaItem);
		}
	}

	private class RecBtnLoaderListener extends MediaLoader.MediaLoaderListener {
		ClipListItem mClipItem;
		
		@Override
		public void onCompleted(int id, File file) {
			mClipItem.mDownloadProgress = -1;
			mListAdapter.notifyDataSetChanged();
			// The progress reset above still runs for an outdated download, but only the latest
			// loader, while the view is active, passes the downloaded path to onItemRecClicked.
			if(mActive && this.equals(mLatestRecLoader) && mClipItem != null && mClipItem.mParseObj != null)
				mListener.onItemRecClicked(mClipItem.mParseObj, file.getAbsolutePath());
		}

		@Override
		public void onProgressUpdate(int id, int progress) {
			mClipItem.mDownloadProgress = progress;			
			mListAdapter.notifyDataSetChanged();
		}

		@Override
		public void onFailed(int id) {
			mClipItem.mDownloadProgress = -1;
			mListAdapter.notifyDataSetChanged();
			Toast.makeText(getContext(), R.string.err_download_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reports download progress into its row and, when the view is active, stops any playback and
	 * plays the downloaded file on that row's surface.
	 */
	private class PlayBtnLoaderListener extends MediaLoader.MediaLoaderListener {

		public ClipListItem mItem;
		
		@Override
		public void onCompleted(int id, File file) {
			if(mItem != null) {
				mItem.mDownloadProgress = -1;
				mListAdapter.notifyDataSetChanged();
			}
			
			if(mActive) {
				stopVideo();
				playVideo(mItem, file.getAbsolutePath());
			}
		}

		@Override
		public void onProgressUpdate(int id, int progress) {
			if(mItem != null) {
				mItem.mDownloadProgress = progress;
				mListAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onFailed(int id) {
			if(mItem != null) {
				mItem.mDownloadProgress = -1;
				mListAdapter.notifyDataSetChanged();
			}
			Toast.makeText(getContext(), R.string.err_download_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void stopVideo() {
		if(mVideoPlayer != null)
			mVideoPlayer.stop();
	}
	
	/**
	 * Stores the folder filter; the list is rebuilt now only if the store exists and My Videos is
	 * showing, otherwise the filter takes effect at the next updateMyVideosList.
	 */
	private void setBucket(String bucket) {
		mActiveBucket = bucket;
		if(mMedias != null && mActiveList == MYVIDEOS_LIST)
			updateMyVideosList();
	}
	
	/**
	 * Showing the spinner hides the no-content text, and showNoContentText does the reverse;
	 * hiding one leaves the other as it is.
	 */
	private void showProgress(boolean show) {
		if(show) {
			mProgressBar.setVisibility(View.VISIBLE);
			mNoContentText.setVisibility(View.GONE);
		} else
			mProgressBar.setVisibility(View.GONE);
	}
	
	private void showNoContentText(boolean show) {
		if(show) {
			mProgressBar.setVisibility(View.GONE);
			mNoContentText.setVisibility(View.VISIBLE);
		} else
			mNoContentText.setVisibility(View.GONE);
	}
	
	/**
	 * Acts only on My Videos once the store exists: asks the store for up to cnt items and appends
	 * one row each, titled by the last path segment passed through MediaHelpers.removeExtension,
	 * e.g. "/a/b/clip.mp4" gives segment "clip.mp4". An empty result leaves the adapter untouched.
	 */
	private void loadMoreClips(int cnt) {
		if(mMedias != null && mActiveList == MYVIDEOS_LIST) {
			mMediaPool.clear();
			mMedias.getItems(mMediaPool, cnt);
			if(mMediaPool.size() > 0) {
				for(RedubMediaStore.MediaItem item : mMediaPool) {
					mListAdapter.add(new ClipListItem(
							MediaHelpers.removeExtension(Uri.parse("file://" + item.mFilename).getLastPathSegment()), item));
				}
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Creates the store on first use, applies the current folder, empties the rows and loads the
	 * first INITIAL_LOAD_SIZE videos.
	 */
	private void updateMyVideosList() {
		stopVideo();
		
		if(mMedias == null) 
			mMedias = new RedubMediaStore(getContext());
			
		mMediaPool.clear();
		mMedias.setActiveBucket(getContext(), mActiveBucket);
		mListAdapter.clear();
		//get clips into the adapter
		loadMoreClips(INITIAL_LOAD_SIZE);
	}
	
	/**
	 * Sets mActiveList before anything else so a late result for a different list is dropped in
	 * the query callback, and cancels the previous fetch. My Videos is filled synchronously; the
	 * remote lists go through the two-pass fetch below.
	 */
	private void refreshList(final int listType, final boolean local, final boolean gotoTop) {
		mActiveList = listType;
		if(mUpdateTask != null)
			mUpdateTask.cancel(true);

		if(listType == MYVIDEOS_LIST) {	//my videos is ready right away
			showNoContentText(false);
			showProgress(false);
			updateMyVideosList();
		} else {
			// The spinner appears only on a network pass with no rows, so cached rows stay visible
			// while fresh ones load.
			if(!local && mListAdapter.getCount() <= 0)
				showProgress(true);
			
			mUpdateTask = new AsyncTask<Object, Object, Object>() {
				@SuppressWarnings("unchecked")
				@Override
				protected Void doInBackground(Object... params) {
					if(mQuery != null)
						mQuery.cancel();
						
					mQuery = ParseQuery.getQuery("Clip");
					// Latest is newest first; Top 100 is by view count with ties broken oldest
					// first. Hidden clips are excluded and at most INITIAL_LOAD_SIZE are fetched.
					if(listType == LATEST_LIST)
						mQuery.addDescendingOrder("createdAt");
					else
						mQuery.addDescendingOrder("viewCounter").addAscendingOrder("createdAt");
					mQuery.whereNotEqualTo("hidden", true);
					mQuery.setLimit(INITIAL_LOAD_SIZE);
					if(local)
						mQuery.fromLocalDatastore();
					
					mQuery.findInBackground(new FindCallback<ParseObject>() {
						@Override
						public void done(List<ParseObject> clipList, ParseException e) {
							mQuery = null;
							Object os[] = null;
							// A one-element array holding null marks an error; onProgressUpdate
							// sends it to its else branch.
							if (e != null)
								os = new Object[]{null};	//error
							else {
								// Network results are pinned into the local datastore so the next
								// local pass shows them.
								if(!local)
									ParseObject.pinAllInBackground(clipList);
								if(listType == mActiveList)	//we have to check again because this is running in a different thread, 
															//message will be lost
									os = new Object[]{clipList};
							}
							
							if(os != null)
								publishProgress(os);
						}
					});	
					
					return null;
				}

				@Override
				protected void onProgressUpdate(Object... values) {
					if (values != null && values[0] instanceof List<?>) {
						@SuppressWarnings("unchecked")
						List<ParseObject> clipList = (List<ParseObject>) values[0];
						// A list result replaces every row rather than appending.
						mListAdapter.clear();
						for (ParseObject clip : clipList)
							mListAdapter.add(new ClipListItem(clip.getString("title"), clip));
						mListAdapter.notifyDataSetChanged();
						
						if(gotoTop)
							mListView.setSelection(0);
						showProgress(false);
						mUpdateTask = null;
					} else {
						// Only a failed network fetch shows no content.
						if(!local && mListAdapter.getCount() <= 0)
							showNoContentText(true);
					}

					// A local-datastore result, shown or failed, is followed by the same list
					// from the network with gotoTop false so the scroll position is kept; the
					// network pass has local false, so this recursion stops after one step.
					if (local)	//only update again if it wasn't already done from the web
						refreshList(listType, false, false);
				}
			}.execute();
		}
	}
	
	/**
	 * Stops playback, drops the pending record download and reloads Latest local-first from the
	 * top; the context must be a RedubActivity or the cast throws ClassCastException.
	 */
	public void showLatest() {
		stopVideo();
		
		mLatestRecLoader = null;
		refreshList(LATEST_LIST, true, true);
		((RedubActivity)getContext()).refreshOptionsMenu();
	}

	public void showTop100() {
		stopVideo();
		
		mLatestRecLoader = null;
		refreshList(TOP100_LIST, true, true);
		((RedubActivity)getContext()).refreshOptionsMenu();
	}
	
	public void showMyVideos() {
		stopVideo();
		
		mLatestRecLoader = null;
		refreshList(MYVIDEOS_LIST, true, true);
		((RedubActivity)getContext()).refreshOptionsMenu();
	}
	
	public int getActiveList() {
		return mActiveList;
	}
	
	/**
	 * Activating refreshes the tab buttons; both activating and deactivating stop playback and
	 * clear the active row.
	 */
	public void setActive(boolean set) {
		mActive = set;
		
		if(set)
			updateAbButtons();
		
		stopVideo();
		if(mActiveClip != null) {
			mActiveClip.mIsPlaying = false;
			mActiveClip.mHasVideo = false;
			mActiveClip = null;
		}
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Marks the button and shows the underline bar of the active list; the folder menu button is
	 * visible only on My Videos. Does nothing until the buttons have been found.
	 */
	private void updateAbButtons() {

		if(mLatestBtn != null) {
			switch(mActiveList) {
			case LATEST_LIST:
				mLatestBtn.setSelected(true);
				mTop100Btn.setSelected(false);
				mMyVideosBtn.setSelected(false);
				mLatestBtnBar.setVisibility(View.VISIBLE);
				mTop100BtnBar.setVisibility(View.GONE);
				mMyVideosBtnBar.setVisibility(View.GONE);
				mMenuBtn.setVisibility(View.GONE);
				break;
			case TOP100_LIST:
				mLatestBtn.setSelected(false);
				mTop100Btn.setSelected(true);
				mMyVideosBtn.setSelected(false);
				mLatestBtnBar.setVisibility(View.GONE);
				mTop100BtnBar.setVisibility(View.VISIBLE);
				mMyVideosBtnBar.setVisibility(View.GONE);
				mMenuBtn.setVisibility(View.GONE);
				break;
			case MYVIDEOS_LIST:
				mLatestBtn.setSelected(false);
				mTop100Btn.setSelected(false);
				mMyVideosBtn.setSelected(true);
				mLatestBtnBar.setVisibility(View.GONE);
				mTop100BtnBar.setVisibility(View.GONE);
				mMyVideosBtnBar.setVisibility(View.VISIBLE);
				mMenuBtn.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	/**
	 * Hides the platform action bar; this view's own tab buttons take its place.
	 */
	public void setupActionBar(ActionBar bar) {
		bar.setDisplayHomeAsUpEnabled(false);
	    bar.setHomeButtonEnabled(false);
	    bar.setDisplayUseLogoEnabled(false);
	    bar.setDisplayShowTitleEnabled(false);
	    bar.hide();
		updateAbButtons();
	}
	
		/**
		 * Opens only on My Videos once the store exists. One checkable entry per bucket, ordered
		 * as listed; the active bucket is checked, or the first entry when none is active, e.g.
		 * with no active bucket, entry 1000 is checked and choosing it calls setBucket(null).
		 */
		private void showFolderMenu() {
			if(mMedias != null && mActiveList == MYVIDEOS_LIST) {
				PopupMenu popup = new PopupMenu(getContext(), mMenuBtn);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						boolean handled = false;
				        if(item.getItemId() >= FOLDER_SUBMENU_BASEID) {
				        	if(item.getItemId() == FOLDER_SUBMENU_BASEID)
				        		setBucket(null);
				        	else
				        		setBucket(item.getTitle().toString());
				        	handled = true;
				        }
				        return handled;
					}
				});
				
				List<String> buckets = RedubMediaStore.getBucketList(getContext());
				Menu menu = popup.getMenu();
				
		        int id = FOLDER_SUBMENU_BASEID;
		        String activeBucket = mMedias.getActiveBucket();
		        for(String bucket : buckets) {
		        	MenuItem menuItem = menu.add(Menu.NONE, id , id-FOLDER_SUBMENU_BASEID, bucket);
		        	menuItem.setCheckable(true);
		        	if(bucket.equals(activeBucket) || (activeBucket == null && id == FOLDER_SUBMENU_BASEID))
		        		menuItem.setChecked(true);
		        	id++;
		        }
		        popup.show();
			}
		}
	
	public static interface ClipListListener {
		public void onItemRecClicked(ParseObject clipObj, String mediaFile);
		public void onItemUploadClicked(RedubMediaStore.MediaItem item);
	}
	
	/**
	 * Either mParseObj (remote clip) or mMediaItem (device video) is set, chosen by the
	 * constructor. mDownloadProgress is -1 when idle and otherwise a value out of 100.
	 */
	public static class ClipListItem {
		public String mText;
		public ParseObject mParseObj;
		public RedubMediaStore.MediaItem mMediaItem;
		public boolean mIsPlaying;
		public boolean mIsDivider;
		public int mColor;
		public int mDownloadProgress = -1;
		public int mFilterIndex;
		public boolean mIsSelected;
		public TextureView mVideoSurface;
		public boolean mHasVideo;
		
		public ClipListItem(String text, ParseObject obj) {
			mText = text;
			mParseObj = obj;
		}
		
		public ClipListItem(String text, RedubMediaStore.MediaItem mediaItem) {
			mText = text;
			mMediaItem = mediaItem;
		}
	}
	
	/**
	 * mData is the same list handed to ArrayAdapter, so changing it changes the rows shown;
	 * mOriginalData holds the full list while a filter is applied.
	 */
	public static class ClipListAdapter extends ArrayAdapter<ClipListItem> {
		
		static class ViewHolder {
			TextView mTitle;
			ClipThumb mThumb;
			ImageButton mRecBtn;
			ImageButton mPlayBtn;
			ProgressIndicator mProgress;
			boolean mIsDiv;
			TextureView mVideoSurface;
		}
		
		private LayoutInflater mInflater;
		private ArrayList<ClipListItem> mData;
		private OnClickListener mPlayBtnListener;
		private OnClickListener mRecBtnListener;
		private ArrayList<ClipListItem> mOriginalData;
		
		public ClipListAdapter(Context context, ArrayList<ClipListItem> data, OnClickListener playBtnListener, OnClickListener recBtnListener) {
			super(context, R.layout.clipview_row, data);
			mData = data;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRecBtnListener = recBtnListener;
			mPlayBtnListener = playBtnListener;
		}
		
		public ArrayList<ClipListItem> getData() {
			return mData;
		}
		
		/**
		 * The first non-empty filter snapshots the full list; each filter keeps items whose title
		 * contains the text ignoring case, e.g. "dog" keeps "Hot Dog". A null or empty filter
		 * restores the snapshot and drops it.
		 */
		public void setFilter(String txt) {
			if(txt == null || txt.length() == 0) {
				if(mOriginalData != null) {
					mData.clear();
					mData.addAll(mOriginalData);
					mOriginalData = null;
				}
				
			} else {
				if(mOriginalData == null) {
					mOriginalData = new ArrayList<ClipListItem>();
					mOriginalData.addAll(mData);
				}
				
				Locale loc = Locale.getDefault();
				String cmpTxt = txt.toLowerCase(loc);
				
				mData.clear();
				for(ClipListItem item : mOriginalData) {
					if(item.mText != null && item.mText.toLowerCase(loc).contains(cmpTxt))
						mData.add(item);
				}
			}
			
			notifyDataSetChanged();
		}
		
		public void setAllSelected(boolean set) {
			for(ClipListItem item : mData)
				item.mIsSelected = set;
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder = null;
			
			ClipListItem item = mData.get(position);

			if(rowView != null) {
				holder = (ViewHolder)rowView.getTag();
				if(holder.mIsDiv != item.mIsDivider)
					holder = null;
			}

			if(holder == null) {
				holder = new ViewHolder();
				rowView = mInflater.inflate(R.layout.clipview_row, parent, false);
				holder.mTitle = (TextView)rowView.findViewById(R.id.cvr_title);
				
				
				holder.mRecBtn = (ImageButton)rowView.findViewById(R.id.cvr_rec2);
				holder.mRecBtn.setOnClickListener(mRecBtnListener);

				holder.mPlayBtn = (ImageButton)rowView.findViewById(R.id.cvr_playPause);
				holder.mPlayBtn.setOnClickListener(mPlayBtnListener);
				holder.mProgress = (ProgressIndicator)rowView.findViewById(R.id.cvr_progress);
				
				holder.mIsDiv = item.mIsDivider;
				holder.mVideoSurface = (TextureView)rowView.findViewById(R.id.cvr_videoView);
				holder.mThumb = (ClipThumb)rowView.findViewById(R.id.cvr_thumb);
				rowView.setTag(holder);
			}
			
			holder.mTitle.setText(item.mText);
			holder.mRecBtn.setTag(item);
			holder.mPlayBtn.setTag(item);
			
			// A negative (idle) progress shows as 0 of 100.
			if(item.mDownloadProgress >= 0)
				holder.mProgress.setValues(item.mDownloadProgress, 100);
			else
				holder.mProgress.setValues(0, 100);
			
			// The thumbnail is hidden only after the first video frame has arrived; a row that is
			// not playing shows it again.
			if(item.mIsPlaying) {
				holder.mPlayBtn.setSelected(true);
				if(item.mHasVideo)
					holder.mThumb.setVisibility(View.GONE);
			} else {
				holder.mPlayBtn.setSelected(false);
				holder.mThumb.setVisibility(View.VISIBLE);
			}
			
			item.mVideoSurface = holder.mVideoSurface;
			
			if(item.mParseObj != null)
				holder.mThumb.setUrl(item.mParseObj.getString("thumbUrl"));
			if(item.mMediaItem != null)
				holder.mThumb.setMediaItem(item.mMediaItem);
			
			if(holder.mIsDiv)
				holder.mTitle.setBackgroundColor(item.mColor);
			
			return rowView;
		}
		
		/**
		 * Replaces the contents of mData in place, so the adapter keeps the same backing list.
		 */
		public void updateData(ArrayList<ClipListItem> data) {
			mData.clear();
			mData.addAll(data);
			notifyDataSetChanged();
		}
	}
}
