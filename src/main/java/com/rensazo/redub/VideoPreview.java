/*
 * Shows an edit preview that plays clips through a VideoProcessor bound to a TextureView, lets the
 * user pick an effect from a horizontal list, and saves the result. Playback starts with
 * playVideo, which hands both clips to the processor, and resumes through the play button. Saving
 * records to a new file while a progress dialog is shown. The processor reports back through
 * MessageHandler on the main thread, which toggles the play button, advances the dialog, and on
 * completion stores the file and calls the listener. setActive, onPause and onResume forward
 * lifecycle changes to the processor.
 */
package com.rensazo.redub;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class VideoPreview extends LinearLayout {
	private static final String TAG = "VideoPreview";

	// view objects
	private TextureView mTextureView;
	private VideoProcessor mVideoProcessor;
	private VideoPreviewListener mListener;
	private HorizontalListView mFxListView;
	private FxListAdapter mFxListAdapter;
	private ImageButton mPlayBtn;
	private ProgressDialog mProgressDlg;
	
	// playback state
	private String mCurrentVideo, mOrigClip;
	private String mOutputClipName;
	private boolean mActive = false;
	
	
	public interface VideoPreviewListener {
		public void onVideoSaved(String filename);
	}
	
	public VideoPreview(Context context) {
		super(context);
		
		initComponent(context);
	}

	public VideoPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initComponent(context);
	}
	
	/**
	 * The TextureView must be found before the processor is built, since the processor is
	 * constructed around it; the layout is inflated straight into this view.
	 */
	protected void initComponent(Context context) {
		LayoutInflater.from(context).inflate(R.layout.editview, this, true);

		// TEXTUREVIEW
		mTextureView = (TextureView)findViewById(R.id.pv_videoView);
		// The handler is bound to the main looper, so every processor message is handled on the UI
		// thread and may touch views directly.
		mVideoProcessor = new VideoProcessor(mTextureView, new MessageHandler(Looper.getMainLooper()));

		// The context is cast to Activity, so this view can only be built with an Activity
		// context; any other context throws ClassCastException here.
		Point screenSize = UIHelpers.getScreenSize((Activity)context);
		
		// PLAY BUTTON
		mPlayBtn = (ImageButton)findViewById(R.id.pv_playBtn);
		mPlayBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPlayBtn.setVisibility(View.GONE);
				mVideoProcessor.videoPlay(false);
			}
		});

		// adjust size (HACK)
		FrameLayout fLayout = (FrameLayout)mPlayBtn.getParent();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fLayout.getLayoutParams();
		// The play button's parent frame gets a height equal to the screen width, e.g. 1080 on a
		// 1080-pixel-wide screen.
		params.height = screenSize.x;
		
		// LISTVIEW (FX)
		mFxListView = (HorizontalListView)findViewById(R.id.pv_fxListView);
		
		// List order fixes the index each effect sends to the processor: "None" is index 0 and
		// starts selected.
		ArrayList<FxListItem> defaultItems = new ArrayList<FxListItem>();
		FxListItem item = new FxListItem("None");
		item.mSelected = true;
		defaultItems.add(item);
		defaultItems.add(new FxListItem("B&W"));
		defaultItems.add(new FxListItem("1973"));
		defaultItems.add(new FxListItem("Bomba"));

		mFxListAdapter = new FxListAdapter(context, defaultItems);
		// Four items fill the screen width, e.g. 1080 / 4 = 270 pixels each.
		mFxListAdapter.setItemWidth(screenSize.x / 4);
		mFxListView.setAdapter(mFxListAdapter);
		mFxListAdapter.notifyDataSetChanged();
		mFxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				FxListItem item = mFxListAdapter.getItem(pos);
				if(item != null) {
					// Clears every flag first, so only the tapped item is highlighted after the
					// refresh.
					Iterator<FxListItem> i = mFxListAdapter.getData().iterator();
					while(i.hasNext()) {
						FxListItem f = i.next();
						f.mSelected = false;
					}
					item.mSelected = true;
					mFxListAdapter.notifyDataSetChanged();
					
					// The adapter position is passed as the effect index, so it depends on the
					// list order built above.
					mVideoProcessor.setActiveEffect(pos);
				}
			}
		});
	}
	
	/**
	 * Listen for messages coming from the VideoProcessor
	 */
	private class MessageHandler extends Handler {
		public MessageHandler(Looper l) {
			super(l);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the message type; arg2 carries the state or the value for that type.
			int msgType = msg.arg1;
			
			switch(msgType) {
			case VideoProcessor.MSG_VIDEO_PLAYBACK_STATE_UPDATE:
				// play state changed
				if(msg.arg2 == VideoProcessor.MSG_ARG_PLAYBACK_PAUSED ||
				   msg.arg2 == VideoProcessor.MSG_ARG_PLAYBACK_STOPPED) {
					mPlayBtn.setVisibility(View.VISIBLE);
				} else {
					mPlayBtn.setVisibility(View.GONE);
				}
				break;
			case VideoProcessor.MSG_VIDEO_PROGRESS_UPDATE:
				// progress update
				if(mProgressDlg != null) {
					// Progress is divided by 10, e.g. an arg2 of 550 shows 55 on the dialog's
					// default 0 to 100 scale.
					mProgressDlg.setProgress(msg.arg2 / 10);
				}
				break;
			case VideoProcessor.MSG_VIDEO_RECORDING_STATE_UPDATE:
				// stop processing and show
				if(msg.arg2 == VideoProcessor.MSG_ARG_RECORDING_STOPPED || msg.arg2 == VideoProcessor.MSG_ARG_RECORDING_COMPLETED) {
					// Both stopped and completed close the dialog, but only completed goes on to
					// save.
					if(mProgressDlg != null) {
						mProgressDlg.dismiss();
						mProgressDlg = null;
					}
				}
				// save it
				if(msg.arg2 == VideoProcessor.MSG_ARG_RECORDING_COMPLETED) {
					// save and show
					String localFilename = MediaHelpers.storeVideo(getContext(), mOutputClipName, false);
					// Called without a null check, so setListener must be called before any
					// recording can complete.
					mListener.onVideoSaved(localFilename);
					// Shows the play button again and clears the current clip name.
					stopVideo();
				}
				break;
			}
		}
	}
	
	/**
	 * The listener (see interface above)
	 * @param listener
	 */
	public void setListener(VideoPreviewListener listener) {
		mListener = listener;
	}
	
	/**
	 * Play a video
	 * @param filename
	 * @param origClip
	 */
	public void playVideo(String filename, String origClip) {
		// The processor receives both the edited clip and the original clip.
		mCurrentVideo = filename;
		mOrigClip = origClip;
		mPlayBtn.setVisibility(View.GONE);
		mVideoProcessor.setVideos(mCurrentVideo, mOrigClip);
	}
	
	/**
	 * Stop a playing a video 
	 */
	public void stopVideo() {
		mPlayBtn.setVisibility(View.VISIBLE);
		mCurrentVideo = null;
	}

	/**
	 * Called when tab is activated
	 */
	public void setActive(boolean active) {
		// Whether the tab is turned on or off, the play button is shown and the processor is
		// enabled or disabled to match.
		mVideoProcessor.setEnabled(active);
		mActive = active;
		mPlayBtn.setVisibility(View.VISIBLE);

		if(!active) {
			mVideoProcessor.onPause();
		} else {
			mVideoProcessor.onResume();
		}
	}

	/**
	 * When running in the real activity, these methods are called (onResume and onPause) - proxy them here
	 * so we know what's going on.
	 */
	public void onPause() {
		mVideoProcessor.onPause();
		
		// Dropping the dialog here means later progress messages are skipped by the handler's null
		// check.
		if(mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}

	public void onResume() {
		mVideoProcessor.onResume();
	}
	
	/**
	 * Set up the ActionBar with "save" and "reset cuts"
	 * @param ab
	 */
	public void setupActionBar(ActionBar ab) {
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
		
        // The custom action bar view wraps its content and sits on the right.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
        	    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        View v = LayoutInflater.from(getContext()).inflate(R.layout.editview_ab, null);
        ab.setCustomView(v, params);
		
        Button saveBtn = (Button)v.findViewById(R.id.ab_saveShare);
        saveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveAndShare();
			}
		});

        Button resetBtn = (Button)v.findViewById(R.id.ab_resetCuts);
        resetBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mVideoProcessor.resetCuts();				
			}
		});
		
        ab.show();
	}
	
	private void saveAndShare() {
		// If no unique file is available, nothing happens: no recording starts and no dialog is
		// shown.
		File f = MediaHelpers.getUniqueFile(true);
		if(f != null) {
			// The path is kept so the completion message can store this exact file.
			mOutputClipName = f.getAbsolutePath();

			mVideoProcessor.startRecording(mOutputClipName);
			mProgressDlg = new ProgressDialog(getContext());
			mProgressDlg.setMessage(getResources().getString(R.string.edit_processing));
			mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDlg.setCancelable(true);
			// Both the cancel button and a back or outside cancel stop the recording with the same
			// argument, and both close the dialog.
			mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.edit_processing_cancel), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            mVideoProcessor.stopRecording(true);
		            dialog.dismiss();
		        }
		    });
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mVideoProcessor.stopRecording(true);
		            dialog.dismiss();
				}
			});
			mProgressDlg.setIndeterminate(false);
			mProgressDlg.setProgress(0);
			mProgressDlg.show();
		}
	}
	/**
	 * ---------------- ADAPTER CLASS AND CO ----------------
	 */
	
	public static class FxListItem {
		public String mText;
		public boolean mSelected;
		
		public FxListItem(String text) {
			mText = text;
		}
	}
	
	/**
	 * Shows effect names as fixed-width buttons, coloring the selected one. The list given to the
	 * constructor is shared with the base ArrayAdapter, so filtering and updateData change it in
	 * place rather than replacing it.
	 */
	public static class FxListAdapter extends ArrayAdapter<FxListItem> {
		private LayoutInflater mInflater;
		private ArrayList<FxListItem> mData;
		/**
		 * Non-null only while a filter is active; it holds the full list to restore afterwards.
		 */
		private ArrayList<FxListItem> mOriginalData;
		private int mItemWidth;
		private int mNormalCol, mHilightCol;
		
		public FxListAdapter(Context context, ArrayList<FxListItem> data) {
			super(context, R.layout.fxlist_row, data);

			mData = data;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			mNormalCol = context.getResources().getColor(R.color.edit_fx_normal);
			mHilightCol = context.getResources().getColor(R.color.edit_fx_selected);
		}

		public void setItemWidth(int w) {
			mItemWidth = w;
		}
		
		public ArrayList<FxListItem> getData() {
			return mData;
		}
		
		/**
		 * Case-insensitive substring match using the default locale, e.g. "bo" keeps only "Bomba";
		 * a null or empty match restores the full list.
		 */
		public void setFilter(String match) {
            if(match == null || match.length() == 0) {
                // clear filter
                if(mOriginalData != null) {
                    mData.clear();
                    mData.addAll(mOriginalData);
                    mOriginalData = null;
                }
            } else {
                // The backup is taken only once, so "b" followed by "bo" filters the full list
                // each time instead of narrowing the previous result.
                if(mOriginalData == null) {
                    // backup data so we can show it when search is over
                    mOriginalData = new ArrayList<FxListItem>();
                    mOriginalData.addAll(mData);
                }
                
                Locale loc = Locale.getDefault();
                match = match.toLowerCase(loc);

                // filter data
                mData.clear();
                Iterator<FxListItem> i = mOriginalData.iterator();
                while(i.hasNext()) {
                    FxListItem item = i.next();
                    if(item.mText != null &&
                       item.mText.toLowerCase(loc).contains(match)) {
                        mData.add(item);
                    }
                }
            }
            notifyDataSetChanged();
		}
		
		/**
		 * Viewholder for speed
		 */
		static class ViewHolder {
			Button mFxBtn;
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			FxListItem item = mData.get(position);

			// A recycled row carries its holder in its tag; a missing row or tag leads to a fresh
			// inflate.
			if (row != null)
				holder = (ViewHolder) row.getTag();

			if (holder == null) {
				holder = new ViewHolder();
				row = mInflater.inflate(R.layout.fxlist_row, parent, false);

				// The width is set only when a row is inflated, and a recycled row keeps the width
				// it was given then.
				if(mItemWidth > 0)
					row.getLayoutParams().width = mItemWidth;
				
				holder.mFxBtn = (Button)row.findViewById(R.id.fxl_fx);

				row.setTag(holder);
			}
			
			holder.mFxBtn.setText(item.mText);
			// Color is reapplied on every bind, because a recycled row may come from an item with
			// a different selection.
			holder.mFxBtn.setBackgroundColor(item.mSelected ? mHilightCol : mNormalCol);
			
			return row;
		}	
		
		/**
		 * Notify the list of changes.
		 * @param data
		 */
		public void updateData(ArrayList<FxListItem> data) {
			// While a filter is active, this replaces only the shown list; clearing the filter
			// brings back the earlier backup.
			mData.clear();
			mData.addAll(data);
			notifyDataSetChanged();
		}
	}
}
