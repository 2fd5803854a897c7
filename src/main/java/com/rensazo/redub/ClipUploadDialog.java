/*
 * A dialog previews a local video clip, lets the user narrow it to a time range on a range bar,
 * and collects a title and a share flag before handing everything to a listener. setFileUri must
 * run first: it creates the VidPlayer and wires its callbacks, and most handlers do nothing until
 * that player exists. Dragging a thumb pauses playback, limits the play range and seeks to the
 * dragged end. While paused, position updates snap the last released thumb to the player position.
 * Cancelling or dismissing stops the player and tells the listener, and the host is expected to
 * forward onPause and onResume.
 */
package com.rensazo.redub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class ClipUploadDialog extends Dialog {
	/**
	 * Cap in seconds on the initial selection length passed to the range bar, so a 45 s clip gets
	 * 30 and a 12 s clip gets 12.
	 */
	private static final float MAX_CLIP_LENGTH = 30;
	private static final boolean EXACT_CLIP_END = true;
	private RangeBar mRangeBar;
	private TextureView mVideoView;
	private TextView mRangeMin;
	private TextView mRangeMax;
	private TextView mPlayPosText;
	private ImageButton mPlayBtn;
	private EditText mTitleEdit;
	private CheckBox mShareToOthers;

	private Uri mUri;
	private VidPlayer mVideoPlayer;
	private ClipUploadDialogListener mListener;
	/**
	 * 0 while a thumb is held or after playback is restarted by a tap, otherwise 1 for the min
	 * thumb or 2 for the max thumb after release; the position listener reads it to decide which
	 * end to move.
	 */
	private int mLastPressedThumb;

	public interface ClipUploadDialogListener {
		/**
		 * Called when the dialog should be closed
		 */
		void onCancel();

		/**
		 * Called when new recording posted
		 * 
		 * @param minRangeSeconds
		 *            :-1 - no exact range
		 */
		void onSend(Uri uri, String title, boolean shareToOthers, double minRangeSeconds,
				double maxRangeSeconds);
	}

	public ClipUploadDialog(Context context) {
		super(context);
		init(context);
	}

	public ClipUploadDialog(Context context, int themeResId) {
		super(context, themeResId);
		init(context);
	}

	private void init(Context ctx) {
		// Must come before setContentView, since Android refuses window features once content has
		// been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = LayoutInflater.from(ctx).inflate(R.layout.uploadview, null);
		setContentView(v);

		mRangeMin = (TextView) findViewById(R.id.uv_rangeMin);
		mRangeMax = (TextView) findViewById(R.id.uv_rangeMax);
		mPlayPosText = (TextView) findViewById(R.id.uv_playPos);

		mRangeBar = (RangeBar) findViewById(R.id.uv_rangeBar);
		mRangeBar.setNotifyWhileDragging(true);
		mRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
			@Override
			public void onValuesChanged(RangeBar bar, float minValue, float maxValue, int activeThumb) {
				mRangeMin.setText(rangeToString(minValue));
				mRangeMax.setText(rangeToString(maxValue));
				// A thumb value of 0 only refreshes the labels; only thumbs 1 and 2 drive the
				// player.
				if (activeThumb != 0 && mVideoPlayer != null) {
					mVideoPlayer.pause(true);
					mVideoPlayer.setPlayRange(minValue, maxValue);

					// Thumb 1 is the min end, so it seeks back to the preceding keyframe and
					// thumb 2 seeks to the exact frame.
					if (activeThumb == 1) {
						mVideoPlayer.setSeekMode(VidPlayer.SEEK_MODE_BACK);
					} else if (activeThumb == 2) {
						mVideoPlayer.setSeekMode(VidPlayer.SEEK_MODE_EXACT);
					}
					float seekTo = activeThumb == 1 ? minValue : maxValue;
					mVideoPlayer.seek(seekTo);
					updatePlayBtnState();
				}
			}

			@Override
			public void onThumbReleased(int activeThumb) {
				// Recording the thumb on release lets later paused position callbacks fine-tune
				// that end.
				mLastPressedThumb = activeThumb;
			}

			@Override
			public void onThumbPressed(int activeThumb) {
				// Cleared on press so position callbacks caused by the drag's own seeks don't
				// fight the finger.
				mLastPressedThumb = 0;
			}
		});

		findViewById(R.id.uv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		mTitleEdit = (EditText) findViewById(R.id.uv_editTitle);
		mTitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		mShareToOthers = (CheckBox) findViewById(R.id.uv_shareToOthers);
		mShareToOthers.setChecked(true);

		mVideoView = (TextureView) findViewById(R.id.uv_videoSurface);

		Button btn = (Button) findViewById(R.id.uv_send);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// With an empty title or no clip the tap is silently ignored.
					if (checkInputs()) {
						if (mRangeBar.getSelectedMinValue() == mRangeBar.getAbsoluteMinValue()
								&& mRangeBar.getSelectedMaxValue() == mRangeBar.getAbsoluteMaxValue()) {
							// user didn't change values -> don't pass range
							// thresholds
							mListener.onSend(mUri, mTitleEdit.getText().toString(), mShareToOthers.isChecked(), -1, -1);
						} else {
							mListener.onSend(mUri, mTitleEdit.getText().toString(), mShareToOthers.isChecked(),
									mRangeBar.getSelectedMinValue(), mRangeBar.getSelectedMaxValue());
						}
					}
				}
			}
		});

		mPlayBtn = (ImageButton) findViewById(R.id.uv_playBtn);

		// Every way the dialog closes, including the dismiss() calls in validateVideo, ends up in
		// closed().
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				closed();
			}
		});

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				closed();
			}
		});

		// resize the dialog when the soft keyboard is shown
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	private void closed() {
		if (mVideoPlayer != null) {
			mVideoPlayer.stop();
		}
		if (mListener != null) {
			mListener.onCancel();
		}
	}

	/**
	 * The cast binds before % and /, so 3725.9 gives secs 5, minutes 62, mins 2, hours 1, and
	 * "1:2:5"; fields are not zero-padded and the hour part is omitted when zero.
	 */
	private static String rangeToString(float seconds) {
		String res = "";
		int secs = (int) seconds % 60;
		int minutes = (int) seconds / 60;
		int mins = minutes % 60;
		int hours = minutes / 60;

		if (hours != 0) {
			res += hours + ":";
		}
		res += mins + ":";
		res += secs;

		return res;
	}

	/**
	 * The uri is only set by setFileUri when a thumbnail could be built, so a failed load also
	 * fails this check.
	 */
	private boolean checkInputs() {
		String title = mTitleEdit.getText().toString();
		if (title == null || title.length() < 1) {
			return false;
		}

		if (mUri == null || mUri.toString().length() < 1) {
			return false;
		}

		return true;
	}

	private void updatePlayBtnState() {
		if (mVideoPlayer != null && !mVideoPlayer.isPaused()) {
			mPlayBtn.setVisibility(View.GONE);
		} else {
			mPlayBtn.setVisibility(View.VISIBLE);
		}
	}

	public void setListener(ClipUploadDialogListener l) {
		mListener = l;
	}

	/**
	 * Rejects clips whose longer side exceeds 1280 pixels or that lack audio, with a toast and a
	 * dismiss that in turn stops the player and notifies the listener.
	 */
	private void validateVideo() {
		if (mVideoPlayer != null) {
			if (Math.max(mVideoPlayer.getVideoWidth(), mVideoPlayer.getVideoHeight()) > 1280) {
				Toast.makeText(getContext(), R.string.err_clip_too_big, Toast.LENGTH_SHORT).show();
				dismiss();
			} else if (!mVideoPlayer.hasAudio()) {
				Toast.makeText(getContext(), R.string.err_clip_has_no_audio, Toast.LENGTH_SHORT).show();
				dismiss();
			}
		}
	}

	public void setFileUri(Activity act, Uri uri) {
		if (uri != null) {
			// Preview width is 90% of screen width, e.g. 1080 px gives 972, and the view is sized
			// 16:9 from it below (972 * 9 / 16 = 546).
			int width = (int) (UIHelpers.getScreenSize(act).x * 0.9);
			Bitmap bmp = UIHelpers.createVideoThumbnail(RedubApp.getAppContext(), uri, width);
			// A null thumbnail leaves the dialog without a uri or player.
			if (bmp != null) {
				mUri = uri;

				mVideoPlayer = new VidPlayer(new VidPlayer.VidPlayerListener() {
					@Override
					public void onPrepared() {
						// The bar spans the whole duration, while the capped length is passed to
						// setRange as the initial selection.
						float len = mVideoPlayer.getDuration();
						float maxLen = len > MAX_CLIP_LENGTH ? MAX_CLIP_LENGTH : len;
						mRangeBar.setRange(0, len, maxLen);
						mVideoPlayer.setPlayRange(mRangeBar.getSelectedMinValue(), mRangeBar.getSelectedMaxValue());
					}

					@Override
					public void onFirstFrame() {
						validateVideo();
					}

					@Override
					public void onStopped() {
						// After a stop the clip is reopened paused at the selection start so it
						// can be previewed again.
						mVideoPlayer.play(mVideoView, mUri.getPath());
						mVideoPlayer.pause(true);
						mVideoPlayer.setSeekMode(VidPlayer.SEEK_MODE_BACK);
						mVideoPlayer.seek(mRangeBar.getSelectedMinValue());
						updatePlayBtnState();
					}
				});

				mVideoPlayer.setPositionListener(new VidPlayer.VidPlayerPositionListener() {
					@Override
					public void onPositionChanged(float posSeconds) {
						mRangeBar.setMarker(posSeconds);
						mPlayPosText.setText(rangeToString(posSeconds));
						if (mVideoPlayer.isPaused()) {
							if (mLastPressedThumb == 1) {
								// so the user don't have to seek precisely
								mRangeBar.setNormalizedMinValue(posSeconds / mRangeBar.getRangeLength());
								mRangeMin.setText(rangeToString(mRangeBar.getSelectedMinValue()));
							} else if (mLastPressedThumb == 2) {
								mRangeBar.setNormalizedMaxValue(posSeconds / mRangeBar.getRangeLength());
								mRangeMax.setText(rangeToString(mRangeBar.getSelectedMaxValue()));
							}
							// Keeps the player's range in step with a thumb that may just have
							// been snapped.
							mVideoPlayer.setPlayRange(mRangeBar.getSelectedMinValue(), mRangeBar.getSelectedMaxValue());
						}
					}
				});

				mVideoView.getLayoutParams().width = width;
				mVideoView.getLayoutParams().height = width * 9 / 16;
				mVideoPlayer.setScaleMode(VidPlayer.SCALE_MODE_FIT_CENTER);
				// Playing and immediately pausing shows the first frame instead of an empty
				// surface.
				mVideoPlayer.play(mVideoView, mUri.getPath());
				// to get the first frame
				mVideoPlayer.pause(true);

				mVideoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mVideoPlayer != null) {
							// Starting playback clears the released thumb so position updates no
							// longer move it, and restarts from the selection start.
							mVideoPlayer.pause(!mVideoPlayer.isPaused());

							if (!mVideoPlayer.isPaused()) {
								mLastPressedThumb = 0;
								mVideoPlayer.setSeekMode(VidPlayer.SEEK_MODE_BACK);
								mVideoPlayer.seek(mRangeBar.getSelectedMinValue());
							}
						}
						updatePlayBtnState();
					}
				});
				// The title defaults to the file name without its extension.
				mTitleEdit.setText(MediaHelpers.removeExtension(uri.getLastPathSegment()));
			}
		}
	}

	/**
	 * Stopping in onPause frees playback while the host is hidden; onResume reopens the clip
	 * paused.
	 */
	public void onPause() {
		if (mVideoPlayer != null) {
			mVideoPlayer.stop();
			mLastPressedThumb = 0;
		}
	}

	public void onResume() {
		if (mVideoPlayer != null && mUri != null) {
			mVideoPlayer.play(mVideoView, mUri.getPath());
			mVideoPlayer.pause(true);
			updatePlayBtnState();
		}
	}
}
