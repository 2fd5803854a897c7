/*
 * Plays a recorded clip and an original clip through native decoders into two SurfaceTextures, and
 * composites them into a square off-screen frame chosen by a timeline of cuts. It then draws that
 * frame, a cut-selection bar and a progress bar onto a TextureView. Public methods on the UI side
 * mostly queue Runnables or raise a step count under mStepLock. The Renderer thread drains that
 * queue in processEvents, waits for steps, copies new decoded frames into framebuffers and
 * redraws. Recording uses the same compositing, but pulls frames with processNext and hands each
 * finished result texture to recordTexFrame. Status goes back through the Handler as messages
 * whose arg1 names the kind (playback, recording, progress) and whose arg2 holds the value.
 */
package com.rensazo.redub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Holds the state shared by the UI thread and the render thread. The render thread exists only
 * between onResume and onPause.
 */
public class VideoProcessor
{
    private static final String TAG = "VideoProcessor";
    /**
     * Pixel size of the composited result framebuffer and of the frames requested from the native
     * player and processor. Both per-video framebuffers also start at this size.
     */
    private static final int OUTPUT_VIDEO_WIDTH = 640;
    private static final int OUTPUT_VIDEO_HEIGHT = 640;
    /**
     * Shrink factor applied to the thumbnail and color indicator of the active cut, so the
     * selected slot is drawn slightly smaller than the others.
     */
    private static final float THUMB_SCALE_DOWN = 0.95f;
    /**
     * Height in normalized device units of the progress bar and of the colored strip under each
     * cut thumbnail.
     */
    private static final float THUMB_COLOR_INDICATOR_HEIGHT = 0.05f;

    private TextureView mTextureView;
    private Handler mMsgHandler;
    /**
     * Volatile because the frame-available listeners read it as well as the render thread and the
     * queued Runnables that change it.
     */
    private volatile boolean mIsRecording = false;
    /**
     * Written by setEnabled and read on every render loop pass. While false, the loop polls every
     * 200 ms and does not render.
     */
    private volatile boolean mEnabled;
    private String mInputVideoName;
    private String mOrigVideoName;
    private String mOutputVideoName;
    private boolean mIsPlayingVideo;
    private boolean mPaused;
    /**
     * Forces the next loop pass to redraw the composited frame even without a new decoded frame.
     * It is cleared after each swap.
     */
    private boolean mDoUpdate;
    /**
     * Last playback position, in the same units as mVideoDuration; it drives the progress bar and
     * is the base for scroll seeks.
     */
    private float mVideoPosition;
    /**
     * Timestamp of the frame being composited; dividing by 1e9 gives the units used for cut times.
     * During recording, 0 means the frame has already been recorded or none is pending.
     */
    private long mVideoFrameTs;
    private float mVideoDuration;
    private GLHelpers.GLRect mVid1Rect;
    private GLHelpers.GLRect mVid2Rect;
    /**
     * Upper part of the view that shows the result frame. Touches inside it go to the gesture
     * detector instead of the cut bar.
     */
    private GLHelpers.GLRect mDisplayRect;
    private GLHelpers.GLRect mVideo1ThumbRect;
    private GLHelpers.GLRect mVideoSplitHThumbRect;
    private GLHelpers.GLRect mVideo2SplitHRect;
    private GLHelpers.GLRect mVideo1SplitHThumbRect;
    private GLHelpers.GLRect mVideo2SplitHThumbRect;
    private GLHelpers.GLRect mVideoSplitVThumbRect;
    private GLHelpers.GLRect mVideo1SplitVThumbRect;
    private GLHelpers.GLRect mVideo2SplitVThumbRect;
    private GLHelpers.GLRect mVideo2SplitVRect;
    private GLHelpers.GLRect mVideo2ThumbRect;
    private GLHelpers.GLRect mCut1ColorIndRect;
    private GLHelpers.GLRect mCut2ColorIndRect;
    private GLHelpers.GLRect mCut3ColorIndRect;
    private GLHelpers.GLRect mCut4ColorIndRect;
    /**
     * Anchor position for scroll seeking. It is set when playback is paused or resumed, and after
     * each seek, so successive scroll deltas add up.
     */
    private float mSeekVideoPosition;
    /**
     * Returned from onSurfaceTextureDestroyed. When it is false, the render thread releases the
     * view's SurfaceTexture itself after tearing down EGL.
     */
    private static volatile boolean sReleaseInCallback = false;
    private SurfaceTexture mVideo1SurfaceTexture;
    private SurfaceTexture mVideo2SurfaceTexture;
    private Surface mVideo1Surface, mVideo2Surface;
    /**
     * Set by the frame-available listeners and cleared by the render loop when it latches the
     * frame, so each flag stands for at least one unconsumed frame.
     */
    private volatile boolean mVideo1FrameAvailable;
    private volatile boolean mVideo2FrameAvailable;
    /**
     * Framebuffer texture ids holding the latest frame of each stream. A value of 0 means there is
     * no frame yet, which suppresses that stream's thumbnails and, for video 1, all result
     * drawing.
     */
    private int mVideo1Tex;
    private int mVideo2Tex;
    /**
     * Effect index for drawWithFilter: 0 plain, 1 black and white, 2 and 3 LUT looks; any other
     * value draws nothing.
     */
    private int mActiveEffect;
    /**
     * Guards mStepCnt and mEventQueue. Waiters in processEvents are woken by requestStep and
     * queueEvent.
     */
    private Object mStepLock = new Object();
    /**
     * Number of pending render-loop passes. Each requestStep adds one, and each processEvents call
     * consumes at most one.
     */
    private int mStepCnt = 0;
    private ArrayList<Runnable> mEventQueue = new ArrayList<>();
    private VideoCuts mCuts;
    /**
     * Cut id to insert at the timestamp of the next composited frame, or -1 when no change is
     * pending.
     */
    private int mClipChangedTo = -1;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * View height divided by width, computed on the render thread when drawing starts and used to
     * keep thumbnails square on screen.
     */
    private float mScreenAspect = 1.0f;
    private float mCutBarHeight;
    /**
     * Vertical centre of the cut bar in normalized device coordinates; thumbnails and split
     * thumbnails are placed relative to it.
     */
    private float mCutBarPosY;

    /**
     * Thread that handles all rendering and video frame processing.
     */
    private class Renderer extends Thread implements TextureView.SurfaceTextureListener
    {
        /**
         * GL programs built in doAnimation: plain blit, solid color, progress bar, black and
         * white, LUT, and the converter from external decoder textures.
         */
        private GLHelpers.GLBlitProgram mLutProgram;
        private GLHelpers.GLBlitProgram mBlitProgram;
        private GLHelpers.GLBlitProgram mBlitColorProgram;
        private ProgressBarProgram mProgressBarProgram;
        private GLHelpers.GLBlitProgram mBWProgram;
        private GLHelpers.GLBlitProgram mBlitExtUYVYProgram;
        /**
         * Result framebuffer at output size. It holds the composited frame that is shown on screen
         * and, while recording, is handed to recordTexFrame.
         */
        private GLHelpers.FrameBuffer mResultFbo;
        private GLHelpers.FrameBuffer mVid1Fbo;
        private GLHelpers.FrameBuffer mVid2Fbo;
        private GLHelpers.GLRect mWaterMarkRect;
        private GLHelpers.GLRect mVideo1ViewRect;
        private GLHelpers.GLRect mVideo2ViewRect;
        private GLHelpers.GLRect mVideoBarRect;
        /**
         * True after requestVideoFrame reported a pending request; cleared when the next video 1
         * frame is latched, so only one request is outstanding at a time.
         */
        private boolean mVideoFrameRequested;
        private int mWaterMarkTex;
        private int mLutTex1973;
        private int mLutTexBomba;
        /**
         * The TextureView's surface, set and cleared by the listener callbacks under mLock. When
         * it becomes null, doAnimation leaves its loop.
         */
        private SurfaceTexture mSurfaceTexture;
        /**
         * Set by halt so run stops instead of waiting for another surface.
         */
        private boolean mDone;

        /**
         * RGBA colors of the four cut indicators, in the order CUT_MY_VIDEO, CUT_ORIGINAL,
         * CUT_SPLIT_H, CUT_SPLIT_V as drawn in drawCutBar.
         */
        private final float[] mVideoThumb1Color = new float[] {0.937f, 0.223f, 0.262f, 1};
        private final float[] mVideoThumb2Color = new float[] {0.054f, 0.654f, 0.858f, 1};
        private final float[] mVideoThumb3Color = new float[] {0.082f, 0.713f, 0.474f, 1};
        private final float[] mVideoThumb4Color = new float[] {0.462f, 0.364f, 0.658f, 1};
        /**
         * Passed as the color uniform of the progress bar program.
         */
        private final float[] mVideoBarColor = new float[] {1.0f, 0.0f, 0.0f, 0.6f};

        private EglCore mEglCore;
        /**
         * Guards mSurfaceTexture and mDone between the listener callbacks, halt and the render
         * thread.
         */
        private Object mLock = new Object();

        public Renderer()
        {
            super("GLTextureView Renderer");
        }

        /**
         * Loops for each surface the TextureView provides: it waits until a surface exists or halt
         * is called, builds an EGL context and window surface, and runs doAnimation until that
         * surface goes away or the loop quits. Then it releases EGL and waits again, so a
         * recreated surface restarts rendering on the same thread.
         */
        @Override
        public void run()
        {
            while (true)
            {
                SurfaceTexture surfaceTexture = null;
                synchronized (mLock)
                {
                    while (!mDone)
                    {
                        surfaceTexture = mSurfaceTexture;
                        if (surfaceTexture != null)
                            break;
                        try
                        {
                            // The wait releases mLock, so onSurfaceTextureAvailable or halt can
                            // change state and notify.
                            mLock.wait();
                        }
                        catch (InterruptedException ie)
                        {
                            throw new RuntimeException(ie);
                        }
                    }

                    // mDone wins even if a surface is present, ending the thread.
                    if (mDone)
                        break;
                }

                mEglCore = new EglCore(null, 0);
                GLWindowSurface windowSurface = new GLWindowSurface(mEglCore, surfaceTexture);
                windowSurface.makeCurrent();
                doAnimation(windowSurface);
                windowSurface.release();
                mEglCore.release();
                // When the destroy callback returned true, the TextureView owns the release;
                // otherwise the surface is released here, after EGL no longer uses it.
                if (!sReleaseInCallback)
                    surfaceTexture.release();
            }
            mEventQueue.clear();
        }

        /**
         * Reallocates video 1's framebuffer and rebuilds its thumbnail and split-thumbnail rects.
         * doAnimation calls it once with the output size.
         */
        private void video1SizeChanged(int videoWidth, int videoHeight)
        {
            if (mVid1Fbo != null)
                mVid1Fbo.free();
            mVid1Fbo = new GLHelpers.FrameBuffer(videoWidth, videoHeight, true);

            // Height over width of the frame. The thumbnail's texture coordinates keep a centred
            // horizontal band of that width. Example: 1280x720 gives 0.5625 and a crop of 0.21875
            // on each side, leaving 0.21875 to 0.78125. At 640x640 the crop is 0.
            float vidAspect = (float)mVid1Fbo.mHeight / mVid1Fbo.mWidth;
            float crop = (1.0f - vidAspect) / 2.0f;
            float[] texCoords = new float[]{1.0f - crop, 1.0f, 1.0f - crop, 0.0f, 0.0f + crop, 0.0f, 0.0f + crop, 1.0f};
            mVideo1ThumbRect.mTexCoords = GLHelpers.toFloatBuffer(texCoords);

            mVideo1ViewRect = recalcVideoRect(videoWidth, videoHeight);
            // Half-height thumbnail for the split-H slot at x = 0.25, moved down by a quarter of
            // the bar height so video 1 takes the lower half, matching the full-size split-H
            // layout.
            mVideo1SplitHThumbRect = new GLHelpers.GLRect(mCutBarHeight, mCutBarHeight / 2.0f, 1.0f - vidAspect, 0.5f, mScreenAspect);
            mVideo1SplitHThumbRect.translate(0.25f, mCutBarPosY - mCutBarHeight/4.0f/mScreenAspect);
            // Half-width thumbnail for the split-V slot at x = 0.75, moved left by a quarter of
            // the bar height so video 1 takes the left half.
            mVideo1SplitVThumbRect = new GLHelpers.GLRect(mCutBarHeight / 2.0f, mCutBarHeight, 1.0f - vidAspect / 2.0f, 0.0f, mScreenAspect);
            mVideo1SplitVThumbRect.translate(0.75f - mCutBarHeight/4.0f, mCutBarPosY);
        }

        /**
         * Reallocates video 2's framebuffer and rebuilds every rect that shows video 2: the full
         * view, the split halves, the cut-bar thumbnail and the split thumbnails. Each rect is
         * rotated by the stream rotation reported by native code, so portrait and landscape
         * sources keep a centred square crop.
         */
        private void video2SizeChanged(int videoWidth, int videoHeight)
        {
            if (mVid2Fbo != null)
                mVid2Fbo.free();
            mVid2Fbo = new GLHelpers.FrameBuffer(videoWidth, videoHeight, true);

            float thumbWidth;
            float thumbHeight;
            int rotation = getVideo2Rotation();

            // For 90 or 270 degrees the rect is rotated after it is built, so its width and height
            // are swapped here and come out the right way on screen.
            if (rotation == 90 || rotation == 270)
            {
                thumbWidth = mCutBarHeight / mScreenAspect;
                thumbHeight = mCutBarHeight;
            }
            else
            {
                thumbWidth = mCutBarHeight;
                thumbHeight = mCutBarHeight  / mScreenAspect;
            }

            // Each branch picks the longer side to crop. Example: 1280x720 with rotation 0 takes
            // the last branch, where vidAspect = 0.5625 and the texture offset is 1 - 0.5625 =
            // 0.4375 on the first axis. The split variants use half of that offset, since they
            // show half as much.
            if (rotation == 90 || rotation == 270)
            {
                if (videoHeight > videoWidth)
                {
                    float vidAspect = (float)videoWidth / videoHeight;
                    mVideo2ThumbRect = new GLHelpers.GLRect(thumbWidth, thumbHeight, 0.0f, 1.0f - vidAspect, 1.0f);
                    mVideo2SplitHThumbRect = new GLHelpers.GLRect(thumbWidth / 2.0f, thumbHeight, 0.5f, 1.0f - vidAspect, 1.0f);
                    mVideo2SplitVThumbRect = new GLHelpers.GLRect(thumbWidth, thumbHeight / 2.0f, 0.0f, 1.0f - vidAspect / 2.0f, 1.0f);
                    mVideo2SplitHRect = new GLHelpers.GLRect(1.0f, 2.0f, 0.5f, 1.0f - vidAspect, 1.0f);
                    mVideo2SplitVRect = new GLHelpers.GLRect(2.0f, 1.0f, 0.0f, 1.0f - vidAspect / 2.0f, 1.0f);
                }
                else
                {
                    float vidAspect = (float)videoHeight / videoWidth;
                    mVideo2ThumbRect = new GLHelpers.GLRect(thumbWidth, thumbHeight, 1.0f - vidAspect, 0.0f, 1.0f);
                    mVideo2SplitHThumbRect = new GLHelpers.GLRect(thumbWidth / 2.0f, thumbHeight, 1.0f - vidAspect / 2.0f, 0.0f, 1.0f);
                    mVideo2SplitVThumbRect = new GLHelpers.GLRect(thumbWidth, thumbHeight / 2.0f, 1.0f - vidAspect, 0.5f, 1.0f);
                    mVideo2SplitHRect = new GLHelpers.GLRect(1.0f, 2.0f, 1.0f - vidAspect / 2.0f, 0.0f, 1.0f);
                    mVideo2SplitVRect = new GLHelpers.GLRect(2.0f, 1.0f, 1.0f - vidAspect, 0.5f, 1.0f);
                }
            }
            else
            {
                if (videoHeight > videoWidth)
                {
                    float vidAspect = (float)videoWidth / videoHeight;
                    mVideo2ThumbRect = new GLHelpers.GLRect(thumbWidth, thumbHeight, 0.0f, 1.0f - vidAspect, 1.0f);
                    mVideo2SplitHThumbRect = new GLHelpers.GLRect(thumbWidth, thumbHeight / 2.0f, 0.0f, 1.0f - vidAspect / 2.0f, 1.0f);
                    mVideo2SplitVThumbRect = new GLHelpers.GLRect(thumbWidth / 2.0f, thumbHeight, 0.5f, 1.0f - vidAspect, 1.0f);
                    mVideo2SplitHRect = new GLHelpers.GLRect(2.0f, 1.0f, 0.0f, 1.0f - vidAspect / 2.0f, 1.0f);
                    mVideo2SplitVRect = new GLHelpers.GLRect(1.0f, 2.0f, 0.5f, 1.0f - vidAspect, 1.0f);
                }
                else
                {
                    float vidAspect = (float)videoHeight / videoWidth;
                    mVideo2ThumbRect = new GLHelpers.GLRect(thumbWidth, thumbHeight, 1.0f - vidAspect, 0.0f, 1.0f);
                    mVideo2SplitHThumbRect = new GLHelpers.GLRect(thumbWidth, thumbHeight / 2.0f, 1.0f - vidAspect, 0.5f, 1.0f);
                    mVideo2SplitVThumbRect = new GLHelpers.GLRect(thumbWidth / 2.0f, thumbHeight, 1.0f - vidAspect / 2.0f, 0.0f, 1.0f);
                    mVideo2SplitHRect = new GLHelpers.GLRect(2.0f, 1.0f, 1.0f - vidAspect, 0.5f, 1.0f);
                    mVideo2SplitVRect = new GLHelpers.GLRect(1.0f, 2.0f, 1.0f - vidAspect / 2.0f, 0.0f, 1.0f);
                }
            }
            // Full-size split halves sit in the right half (split V) or top half (split H) of the
            // result frame, opposite video 1's halves in drawWithEffect.
            mVideo2SplitVRect.translate(0.5f, 0);
            mVideo2SplitVRect.rotate(rotation, 0, 0);
            mVideo2SplitHRect.translate(0, 0.5f);
            mVideo2SplitHRect.rotate(rotation, 0, 0);
            // Places the thumbnail in the CUT_ORIGINAL slot at x = -0.25. The split thumbnails
            // take the upper and right halves of their slots.
            mVideo2ThumbRect.translate(-0.25f, mCutBarPosY);
            mVideo2ThumbRect.rotate(rotation, 0, 0);
            mVideo2SplitHThumbRect.translate(0.25f, mCutBarPosY + mCutBarHeight/4.0f/mScreenAspect);
            mVideo2SplitHThumbRect.rotate(rotation, 0, 0);
            mVideo2SplitVThumbRect.translate(0.75f + mCutBarHeight/4.0f, mCutBarPosY);
            mVideo2SplitVThumbRect.rotate(rotation, 0, 0);
            mVideo2ViewRect = recalcVideoRect(videoWidth, videoHeight);
            mVideo2ViewRect.rotate(rotation, 0, 0);
        }

        /**
         * Latches the newest decoded frame into video 1's external texture and redraws it through
         * the conversion program into mVid1Fbo, so later passes can sample it as a plain 2D
         * texture. Returns that texture id. It must run on the render thread with the context
         * current.
         */
        private int processVideo1Frame()
        {
            int texId = 0;

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            mVideo1SurfaceTexture.updateTexImage();
            mVid1Fbo.bind();
            GLES20.glClearColor(0, 1, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLHelpers.drawRect(mVid1Rect, mBlitExtUYVYProgram);
            mVid1Fbo.unbind();
            texId = mVid1Fbo.mTexName;

            return texId;
        }

        /**
         * Same as processVideo1Frame for video 2. It also checks the size reported by native code
         * and rebuilds the framebuffer and layout when that size changes. A negative size returns
         * 0, which hides video 2 until a later frame has a size.
         */
        private int processVideo2Frame()
        {
            int texId = 0;

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            mVideo2SurfaceTexture.updateTexImage();
            int videoWidth = getVideo2Width();
            int videoHeight = getVideo2Height();
            if (videoWidth >= 0 && videoHeight >= 0)
            {
                // Example: the framebuffer starts at 640x640; the first 1280x720 frame differs, so
                // video2SizeChanged runs once, and later frames of that size reuse it.
                if (mVid2Fbo == null || videoWidth != mVid2Fbo.mWidth || videoHeight != mVid2Fbo.mHeight)
                    video2SizeChanged(videoWidth, videoHeight);

                mVid2Fbo.bind();
                GLES20.glClearColor(0, 1, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLHelpers.drawRect(mVid2Rect, mBlitExtUYVYProgram);
                mVid2Fbo.unbind();
                texId = mVid2Fbo.mTexName;
            }

            return texId;
        }

        /**
         * Runs every queued Runnable on the render thread, then consumes one pending step. When
         * disabled, it sleeps 200 ms instead of waiting, so the loop polls. When enabled, it
         * blocks until requestStep or queueEvent notifies. Returns true only when interrupted.
         */
        private boolean processEvents()
        {
            boolean mustQuit = false;

            synchronized (mStepLock)
            {
                while (!mEventQueue.isEmpty())
                {
                    // Runnables run while mStepLock is held; the requestStep calls inside them
                    // re-enter the same monitor, which Java allows.
                    Runnable rn = mEventQueue.remove(0);
                    if (rn != null)
                        rn.run();
                }
            }

            if (mEnabled == false)
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException le)
                {
                    mustQuit = true;
                    return mustQuit;
                }

                synchronized (mStepLock)
                {
                    if (mStepCnt > 0)
                        --mStepCnt;
                }
            }
            else
            {
                synchronized (mStepLock)
                {
                    if (mStepCnt > 0)
                        --mStepCnt;
                    else
                    {
                        try
                        {
                            // A wake-up from queueEvent adds no step, so the count can still be 0
                            // here. The loop then makes one pass, and the new Runnables run at the
                            // start of the next call.
                            mStepLock.wait();
                        }
                        catch (InterruptedException le)
                        {
                            mustQuit = true;
                            return mustQuit;
                        }
                        if (mStepCnt > 0)
                            --mStepCnt;
                    }
                }
            }

            return mustQuit;
        }

        /**
         * Draws a cut-bar thumbnail. When it is selected, the rect is scaled inside push/pop, so
         * the shrink lasts only for this draw.
         */
        private void drawThumb(
                GLHelpers.GLRect thumbRect,
                int thumbTex,
                boolean isSelected)
        {
            if (isSelected)
            {
                thumbRect.push();
                thumbRect.scale(THUMB_SCALE_DOWN);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, thumbTex);
            GLHelpers.drawRect(thumbRect, mBlitProgram);
            if (isSelected)
                thumbRect.pop();
        }

        /**
         * Draws the timeline texture across the progress bar. A zero or negative duration skips
         * drawing, and a NaN position counts as 0.
         */
        private void drawVideoBar(float pos, float dur, VideoCuts cuts)
        {
            if (dur <= 0)
                return;

            if (Float.isNaN(pos))
                pos = 0;

            mProgressBarProgram.use();

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cuts.mTimeLineTex);

            GLES20.glUniform1i(mProgressBarProgram.mSamplerLoc, 0);
            GLES20.glUniform4fv(mProgressBarProgram.mColorLoc, 1, mVideoBarColor, 0);
            GLES20.glVertexAttribPointer(mProgressBarProgram.mPositionLoc, 3, 		GLES20.GL_FLOAT, false, 0, mVideoBarRect.mVertices);
            GLES20.glEnableVertexAttribArray(mProgressBarProgram.mPositionLoc);
            GLES20.glUniformMatrix4fv(mProgressBarProgram.mTransformLoc, 1, false, mVideoBarRect.mMat, 0);
            // The shader gets the playhead in view pixels. Example: position 5 of 20 on a
            // 1080-pixel-wide view gives 270.
            GLES20.glUniform1f(mProgressBarProgram.mProgressPosLoc, pos / dur * mTextureView.getWidth());
            GLES20.glVertexAttribPointer(mProgressBarProgram.mTexcrdLoc, 	2, 		GLES20.GL_FLOAT, false, 0, mVideoBarRect.mTexCoords);
            GLES20.glEnableVertexAttribArray(mProgressBarProgram.mTexcrdLoc);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            GLES20.glDisableVertexAttribArray(mProgressBarProgram.mPositionLoc);
        }

        /**
         * Fills a rect with one color. A selected indicator is raised by 0.01 and shrunk, restored
         * afterwards by pop.
         */
        private void drawColorBar(GLHelpers.GLRect rect, float[] color, boolean selected)
        {
            if (selected)
            {
                rect.push();
                rect.translate(0, 0.010000003f);
                rect.scale(THUMB_SCALE_DOWN);
            }
            mBlitColorProgram.use();
            GLES20.glUniform4fv(mBlitColorProgram.mColorLoc, 1, color, 0);
            GLES20.glVertexAttribPointer(mBlitColorProgram.mPositionLoc, 3, 		GLES20.GL_FLOAT, false, 0, rect.mVertices);
            GLES20.glEnableVertexAttribArray(mBlitColorProgram.mPositionLoc);
            GLES20.glUniformMatrix4fv(mBlitColorProgram.mTransformLoc, 1, false, rect.mMat, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            GLES20.glDisableVertexAttribArray(mBlitColorProgram.mPositionLoc);

            if (selected)
                rect.pop();
        }

        /**
         * Draws the four cut slots (video 1, video 2, split H, split V) and their indicators, with
         * the slot matching cutId drawn smaller. Split thumbnails always use the plain blit,
         * whatever effect is active.
         */
        private void drawCutBar(int cutId)
        {
            if (mVideo1Tex > 0)
                drawThumb(mVideo1ThumbRect, mVideo1Tex, cutId == VideoCuts.CUT_MY_VIDEO);

            if (mVideo2Tex > 0)
                drawThumb(mVideo2ThumbRect, mVideo2Tex, cutId == VideoCuts.CUT_ORIGINAL);

            // Both halves of a split thumbnail are pushed and scaled together, and popped after
            // drawing, so selection never changes their stored geometry.
            if (cutId == VideoCuts.CUT_SPLIT_H)
            {
                mVideo1SplitHThumbRect.push();
                mVideo2SplitHThumbRect.push();
                mVideo1SplitHThumbRect.scale(THUMB_SCALE_DOWN);
                mVideo2SplitHThumbRect.scale(THUMB_SCALE_DOWN);
            }
            if (cutId == VideoCuts.CUT_SPLIT_V)
            {
                mVideo1SplitVThumbRect.push();
                mVideo2SplitVThumbRect.push();
                mVideo1SplitVThumbRect.scale(THUMB_SCALE_DOWN);
                mVideo2SplitVThumbRect.scale(THUMB_SCALE_DOWN);
            }
            if (mVideo1Tex > 0)
            {
                drawWithFilter(0, mVideo1SplitHThumbRect, mVideo1Tex);
                drawWithFilter(0, mVideo1SplitVThumbRect, mVideo1Tex);
            }
            if (mVideo2Tex > 0)
            {
                drawWithFilter(0, mVideo2SplitHThumbRect, mVideo2Tex);
                drawWithFilter(0, mVideo2SplitVThumbRect, mVideo2Tex);
            }
            if (cutId == VideoCuts.CUT_SPLIT_H)
            {
                mVideo1SplitHThumbRect.pop();
                mVideo2SplitHThumbRect.pop();
            }
            if (cutId == VideoCuts.CUT_SPLIT_V)
            {
                mVideo1SplitVThumbRect.pop();
                mVideo2SplitVThumbRect.pop();
            }
            drawColorBar(mCut1ColorIndRect, mVideoThumb1Color, cutId == VideoCuts.CUT_MY_VIDEO);
            drawColorBar(mCut2ColorIndRect, mVideoThumb2Color, cutId == VideoCuts.CUT_ORIGINAL);
            drawColorBar(mCut3ColorIndRect, mVideoThumb3Color, cutId == VideoCuts.CUT_SPLIT_H);
            drawColorBar(mCut4ColorIndRect, mVideoThumb4Color, cutId == VideoCuts.CUT_SPLIT_V);
        }

        /**
         * Binds the source on unit 0 and draws it with the program for the effect. The LUT effects
         * also bind their lookup texture on unit 1. Any effect outside 0 to 3 draws nothing.
         */
        private void drawWithFilter(int effect, GLHelpers.GLRect rect, int texId)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);

            if (effect == 0)
                GLHelpers.drawRect(rect, mBlitProgram);
            else if (effect == 1)
                GLHelpers.drawRect(rect, mBWProgram);
            else if (effect == 2)
            {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLutTex1973);
                GLHelpers.drawRect(rect, mLutProgram);
            }
            else if (effect == 3)
            {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLutTexBomba);
                GLHelpers.drawRect(rect, mLutProgram);
            }
        }

        /**
         * Chooses the layout for a cut id: one full view of either stream, or the two streams side
         * by side (split V) or stacked (split H). An unknown id leaves the result frame at its
         * clear color.
         */
        private void drawWithEffect(GLHelpers.GLRect rect1, GLHelpers.GLRect rect2, int video1Tex, int video2Tex, int effect, int cutId)
        {
            if (cutId == VideoCuts.CUT_MY_VIDEO)
            {
                drawWithFilter(effect, rect1, video1Tex);
            }
            else if (cutId == VideoCuts.CUT_ORIGINAL)
            {
                drawWithFilter(effect, rect2, video2Tex);
            }
            else if (cutId == VideoCuts.CUT_SPLIT_V)
            {
                // Video 1's half needs no rotation, so it is built fresh for each frame. Video 2's
                // half comes precomputed from video2SizeChanged.
                GLHelpers.GLRect rectSrc = new GLHelpers.GLRect(1.0f, 2.0f, 0.5f, 0.0f, 1.0f);
                rectSrc.translate(-0.5f, 0);
                drawWithFilter(effect, rectSrc, video1Tex);
                drawWithFilter(effect, mVideo2SplitVRect, video2Tex);
            }
            else if (cutId == VideoCuts.CUT_SPLIT_H)
            {
                GLHelpers.GLRect rectSrc = new GLHelpers.GLRect(2.0f, 1.0f, 0.0f, 0.5f, 1.0f);
                rectSrc.translate(0, -0.5f);
                drawWithFilter(effect, rectSrc, video1Tex);
                drawWithFilter(effect, mVideo2SplitHRect, video2Tex);
            }
        }

        /**
         * Builds a rect that covers the 2x2 clip square along its shorter side and overflows along
         * the longer one, so the frame fills the square and the overflow is cut off. Example:
         * 1280x720 gives aspect 1.778, a rect 3.556 wide and 2 tall.
         */
        private GLHelpers.GLRect recalcVideoRect(int frameWidth, int frameHeight)
        {
            GLHelpers.GLRect rect;

            if (frameWidth >= frameHeight)
            {
                float aspect = (float)frameWidth / frameHeight;
                rect = new GLHelpers.GLRect(2.0f * aspect, 2.0f, 1.0f);
            }
            else
            {
                float aspect = (float)frameHeight / frameWidth;
                rect = new GLHelpers.GLRect(2.0f, 2.0f * aspect, 1.0f);
            }

            return rect;
        }

        /**
         * Renders to one window surface until that surface disappears or processEvents reports an
         * interrupt. It first sets GL state, loads the watermark and LUT textures, builds programs
         * and lays out the screen. Each loop pass then handles queued events, restarts finished
         * playback, latches new frames, composites into mResultFbo and draws the screen. When
         * recording, it also passes each composited frame to recordTexFrame.
         */
        private void doAnimation(GLWindowSurface eglSurface)
        {
            boolean mustQuit = false;
            long ts;
            long prevFpsTs;
            int frameCnt;

            mSurfaceWidth = eglSurface.getWidth();
            mSurfaceHeight = eglSurface.getHeight();
            GLES20.glDisable(GLES20.GL_DITHER);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthMask(false);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Loads the bitmap unscaled and undithered in ARGB_8888, so the texture keeps the
            // resource's exact pixels.
            opt.inScaled = false;
            opt.inDither = false;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeResource(RedubApp.getAppContext().getResources(), R.drawable.watermark, opt);
            mWaterMarkTex = GLHelpers.createTexture();
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, 0);
            float aspect = (float)bitmap.getHeight()/bitmap.getWidth();
            // The watermark is 0.5 wide, with its height scaled by the bitmap's own
            // height-to-width ratio. Its right and bottom edges sit at 0.9, inside the result
            // frame.
            mWaterMarkRect = new GLHelpers.GLRect(new RectF(0.9f - 0.5f, 0.9f - 0.5f * aspect, 0.9f, 0.9f));
            mScreenAspect = (float)mTextureView.getHeight()/mTextureView.getWidth();

            mVid1Rect = new GLHelpers.GLRect(new RectF(-1, 1, 1, -1));
            mVid2Rect = new GLHelpers.GLRect(new RectF(-1, 1, 1, -1));
            // Screen layout from top to bottom: the display rect, the progress bar of height
            // THUMB_COLOR_INDICATOR_HEIGHT, then the cut bar.
            PointF rectSize = UIHelpers.calcAspectRatioFit(mTextureView.getWidth(), mTextureView.getHeight(), 1, 1);
            float previewRectBottom = -1.0f + rectSize.y/2;
            mDisplayRect = new GLHelpers.GLRect(new RectF(-1, 1, 1, previewRectBottom));
            mVideoBarRect = new GLHelpers.GLRect(new RectF(-1, previewRectBottom, 1, previewRectBottom - THUMB_COLOR_INDICATOR_HEIGHT));
            mCutBarHeight = 0.9f/2;
            // With a bar height of 0.45, this puts the centre 0.25 below the display's bottom
            // edge. Example: bottom 0 gives -0.05 - 0.225 + 0.025 = -0.25.
            mCutBarPosY = previewRectBottom - THUMB_COLOR_INDICATOR_HEIGHT - mCutBarHeight/2 + THUMB_COLOR_INDICATOR_HEIGHT/2;

            // Indicator strips sit along the bottom edge of the thumbnails. With the centre at
            // -0.25, this gives -0.25 - 0.225 + 0.025 = -0.45.
            float colorIndRectPosY = mCutBarPosY - mCutBarHeight/2 + THUMB_COLOR_INDICATOR_HEIGHT/2;
            mCut1ColorIndRect = new GLHelpers.GLRect(mCutBarHeight, THUMB_COLOR_INDICATOR_HEIGHT, mScreenAspect);
            mCut1ColorIndRect.translate(-0.75f, colorIndRectPosY);
            mCut2ColorIndRect = new GLHelpers.GLRect(mCutBarHeight, THUMB_COLOR_INDICATOR_HEIGHT, mScreenAspect);
            mCut2ColorIndRect.translate(-0.25f, colorIndRectPosY);
            mCut3ColorIndRect = new GLHelpers.GLRect(mCutBarHeight, THUMB_COLOR_INDICATOR_HEIGHT, mScreenAspect);
            mCut3ColorIndRect.translate(0.25f, colorIndRectPosY);
            mCut4ColorIndRect = new GLHelpers.GLRect(mCutBarHeight, THUMB_COLOR_INDICATOR_HEIGHT, mScreenAspect);
            mCut4ColorIndRect.translate(0.75f, colorIndRectPosY);

            // The four slots are centred at x = -0.75, -0.25, 0.25 and 0.75. The split-slot rects
            // here are used only for hit-testing touches.
            mVideo1ThumbRect = new GLHelpers.GLRect(mCutBarHeight, mCutBarHeight, mScreenAspect);
            mVideo1ThumbRect.translate(-0.75f, mCutBarPosY);
            mVideoSplitHThumbRect = new GLHelpers.GLRect(mCutBarHeight, mCutBarHeight, mScreenAspect);
            mVideoSplitHThumbRect.translate(0.25f, mCutBarPosY);
            mVideoSplitVThumbRect = new GLHelpers.GLRect(mCutBarHeight, mCutBarHeight, mScreenAspect);
            mVideoSplitVThumbRect.translate(0.75f, mCutBarPosY);

            // Initialize GL state.
            mBlitExtUYVYProgram = new GLHelpers.GLBlitProgram(R.raw.blit_vs, R.raw.blit_ext_uyvy_fs);
            mBlitProgram = new GLHelpers.GLBlitProgram(R.raw.blit_vs, R.raw.blit_fs);
            mBlitColorProgram = new GLHelpers.GLBlitProgram(R.raw.blit_color_vs, R.raw.blit_color_fs);
            mProgressBarProgram = new ProgressBarProgram(R.raw.progress_bar_vs, R.raw.progress_bar_fs);
            mBWProgram = new GLHelpers.GLBlitProgram(R.raw.blit_vs, R.raw.blit_bw_fs);
            mLutProgram = new GLHelpers.GLBlitProgram(R.raw.blit_vs, R.raw.lut3d_fs);

            Bitmap lutBitmap = GLHelpers.rawToBmp(R.raw.lut5b_1973);
            mLutTex1973 = GLHelpers.createTexture();
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, lutBitmap, 0);

            lutBitmap = GLHelpers.rawToBmp(R.raw.lut5b_bomba);
            mLutTexBomba = GLHelpers.createTexture();
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, lutBitmap, 0);

            // Lays out both streams at output size, so every rect exists before the first decoded
            // frame arrives. video2SizeChanged runs again when video 2's real size differs.
            video1SizeChanged(OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT);
            video2SizeChanged(OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT);

            mResultFbo = new GLHelpers.FrameBuffer(OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT, false);

            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
            GLES20.glClearColor(1, 1, 1, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // Shows a white screen before any frame is ready.
            eglSurface.swapBuffers();

            // Zero marks both streams as not yet decoded, which skips result drawing until video 1
            // delivers a frame.
            mVideo1Tex = 0;
            mVideo2Tex = 0;

            ts = 0;
            prevFpsTs = 0;
            frameCnt = 0;

            while (true) {
                synchronized (mLock) {
                    // A destroyed TextureView surface ends this method, and run then releases EGL
                    // for it.
                    if (mSurfaceTexture == null)
                        break;
                }

                mustQuit = processEvents();
                if (mustQuit)
                    break;

                // processEvents has already slept 200 ms, so a disabled loop only polls.
                if (mEnabled == false)
                    continue;

                // When preview playback reaches the end, playback restarts paused from the
                // beginning. stopRecordingPriv does nothing unless recording. mDoUpdate blocks
                // this branch until the restarted clip has redrawn.
                if (!mDoUpdate && mIsPlayingVideo && isVideoFinished())
                {
                    stopVideoPriv();
                    stopRecordingPriv(false);
                    playVideoPriv(true);
                    mDoUpdate = true;
                    requestStep();
                    continue;
                }

                ts = System.nanoTime();

                if (mIsRecording)
                {
                    // processNext gives the next frame's timestamp while recording: below -1 ends
                    // recording with a completed message, -1 means no new frame this pass, and 0
                    // or more means video 1 has a new frame to latch.
                    mVideoFrameTs = processNext();

                    if (mVideoFrameTs < -1)
                    {
                        stopVideoPriv();
                        stopRecordingPriv(false);
                        continue;
                    }
                    else if (mVideoFrameTs >= 0) {
                        mVideo1Tex = processVideo1Frame();
                        mVideo1FrameAvailable = true;
                        mDoUpdate = true;
                    }
                    // Video 2 frames are latched whenever its listener flagged one. The video 1
                    // listener ignores frames while recording, because processNext supplies them.
                    if (mVideo2FrameAvailable)
                    {
                        mVideo2FrameAvailable = false;
                        mVideo2Tex = processVideo2Frame();
                        mDoUpdate = true;
                    }

                    float vidPos = getProcessingPosition();
                    float vidDur = getProcessingDuration();
                    // requestStep keeps the loop running on its own while recording, rather than
                    // waiting for frame callbacks.
                    sendProgressUpdate(vidPos, vidDur);
                    requestStep();
                }
                else
                {
                    // In preview, each latched video 1 frame refreshes the position and duration.
                    // The first one also builds mCuts with a timeline one texel per view pixel
                    // wide.
                    if (mVideo1FrameAvailable && mVideo1SurfaceTexture != null)
                    {
                        mVideo1FrameAvailable = false;
                        mVideoFrameRequested = false;
                        mVideo1Tex = processVideo1Frame();
                        mDoUpdate = true;

                        float pos = getVideoPosition();
                        if (!Float.isNaN(pos))
                            mVideoPosition = pos;
                        mVideoDuration = getVideoDuration();
                        if (mCuts == null)
                            mCuts = new VideoCuts(mVideoDuration, mTextureView.getWidth());
                    }
                    if (mVideo2FrameAvailable && mVideo2SurfaceTexture != null)
                    {
                        mVideo2FrameAvailable = false;
                        mVideo2Tex = processVideo2Frame();
                        mDoUpdate = true;
                    }
                    // Asks native code for the next frame only when none is outstanding; its
                    // timestamp is read right away for cut lookup.
                    if (!mVideoFrameRequested)
                    {
                        mVideoFrameRequested = requestVideoFrame();
                        mVideoFrameTs = getVideoTs();
                        requestStep();
                    }
                }

                // Compositing needs a video 1 frame and a reason to redraw: a new frame, a seek,
                // an effect change, a cut change or a pause toggle.
                if (mVideo1Tex > 0 && mDoUpdate)
                {
                    mResultFbo.bind();
                    GLES20.glClearColor(1, 1, 1, 1);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    int cutId = VideoCuts.CUT_MY_VIDEO;
                    if (mCuts != null)
                    {
                        // A pending cut change is inserted at the current frame time first, so the
                        // frame just drawn already uses the new cut.
                        if (mClipChangedTo != -1)
                        {
                            mCuts.addCut(new VideoCut(mClipChangedTo, mVideoFrameTs / 1e9f));
                            mClipChangedTo = -1;
                        }
                        cutId = mCuts.getIdFromTs(mVideoFrameTs / 1e9f);
                    }
                    drawWithEffect(mVideo1ViewRect, mVideo2ViewRect, mVideo1Tex, mVideo2Tex, mActiveEffect, cutId);
                    GLES20.glEnable(GLES20.GL_BLEND);
                    // Blends the watermark with premultiplied alpha: its color is added, and the
                    // frame beneath is darkened by the watermark's alpha.
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWaterMarkTex);
                    GLHelpers.drawRect(mWaterMarkRect, mBlitProgram);
                    GLES20.glDisable(GLES20.GL_BLEND);
                    mResultFbo.unbind();

                    // The window viewport is set again here before drawing to the screen, after
                    // the result framebuffer pass.
                    GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mResultFbo.mTexName);
                    GLHelpers.drawRect(mDisplayRect, mBlitProgram);
                    drawCutBar(cutId);
                    if (mCuts != null)
                        drawVideoBar(mVideoPosition, mVideoDuration, mCuts);

                    // glFinish makes sure the result texture is fully rendered before native code
                    // reads it. Clearing the timestamp and video 1 texture afterwards stops the
                    // same frame from being recorded twice.
                    if (mIsRecording && mVideoFrameTs != 0) {
                        GLES20.glFinish();
                        recordTexFrame(mVideoFrameTs, mResultFbo.mTexName);
                        mVideoFrameTs = 0;
                        mVideo1Tex = 0;
                    }

                    eglSurface.swapBuffers();
                    mDoUpdate = false;

                    // count frames per second
                    long dt = ts - prevFpsTs;
                    ++frameCnt;
                    if (dt > 1000000000L) {
                        prevFpsTs = ts;
                        frameCnt = 0;
                    }
                }
            }

            // Frees the framebuffers when the surface goes away; the next surface reallocates them
            // in doAnimation.
            if (mVid1Fbo != null)
                mVid1Fbo.free();
            if (mVid2Fbo != null)
                mVid2Fbo.free();
            if (mResultFbo != null)
                mResultFbo.free();
        }

        /**
         * Ends run: it sets mDone and wakes run if it is waiting for a surface.
         */
        private void halt()
        {
            synchronized (mLock)
            {
                mDone = true;
                mLock.notify();
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height)
        {
            synchronized (mLock)
            {
                mSurfaceTexture = st;
                // Wakes run, which then builds EGL for this surface.
                mLock.notify();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height)
        {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st)
        {
            synchronized (mLock)
            {
                // doAnimation sees the null surface at its next loop check and returns.
                mSurfaceTexture = null;
            }
            // True hands the release of st to the TextureView; false leaves it to run.
            return sReleaseInCallback;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st)
        {
        }
    }

    private Renderer mRenderer;

    /**
     * Stores the view and the status handler. No render thread starts until onResume.
     */
    VideoProcessor(TextureView tv, Handler h)
    {
        mTextureView = tv;
        mMsgHandler = h;
        mGestDet = new GestureDetector(mGestureListener);
    }

    public void onResume()
    {
        if (mRenderer == null)
        {
            mRenderer = new Renderer();
            mRenderer.start();
            // Registered after start, so the listener callbacks only change fields under mLock and
            // notify the thread that is already waiting.
            mTextureView.setSurfaceTextureListener(mRenderer);
            mTextureView.setOnTouchListener(mOnTouchListener);
        }
        // Wakes the render loop even when the renderer already exists.
        requestStep();
    }

    public void onPause()
    {
        // Both stop calls run directly on the calling thread, not through the event queue. The
        // renderer is then dropped, so the next onResume starts a new one.
        stopRecordingPriv(true);
        stopVideoPriv();
        mEnabled = false;
        if (mRenderer != null)
        {
            mRenderer.halt();
            mRenderer = null;
        }
    }

    /**
     * Creates two external textures, each wrapped in a SurfaceTexture and a Surface for native
     * decoding. It creates GL textures, so callers run it on the render thread.
     */
    private void createVideoSurface()
    {
        int texId = GLHelpers.createTextureExternal();
        mVideo1SurfaceTexture = new SurfaceTexture(texId);
        mVideo1SurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
        {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture)
            {
                // While recording, video 1 frames are pulled by processNext, so the callback
                // ignores them.
                if (!mIsRecording) {
                    mVideo1FrameAvailable = true;
                    requestStep();
                }
            }
        });

        texId = GLHelpers.createTextureExternal();
        mVideo2SurfaceTexture = new SurfaceTexture(texId);
        mVideo2SurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
        {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture)
            {
                // Video 2 frames are flagged in both modes, but the loop is woken only in preview,
                // because recording steps itself.
                if (mIsRecording) {
                    mVideo2FrameAvailable = true;
                } else {
                    mVideo2FrameAvailable = true;
                    requestStep();
                }
            }
        });
        mVideo1Surface = new Surface(mVideo1SurfaceTexture);
        mVideo2Surface = new Surface(mVideo2SurfaceTexture);
    }

    private void releaseVideoSurface()
    {
        // Flags are cleared before the textures go, so the render loop does not latch a released
        // SurfaceTexture.
        mVideo1FrameAvailable = false;
        if (mVideo1SurfaceTexture != null)
        {
            mVideo1SurfaceTexture.release();
            mVideo1SurfaceTexture = null;
        }
        mVideo2FrameAvailable = false;
        if (mVideo2SurfaceTexture != null)
        {
            mVideo2SurfaceTexture.release();
            mVideo2SurfaceTexture = null;
        }
        // The two Surfaces are created together, so the check on mVideo1Surface covers both.
        if (mVideo1Surface != null)
        {
            mVideo1Surface.release();
            mVideo2Surface.release();
            mVideo1Surface = mVideo2Surface = null;
        }
    }

    public void setVideos(String recordedClip, String origClip)
    {
        // Dropping the cuts makes the render loop build a new timeline from the next clip's
        // duration.
        mCuts = null;
        mInputVideoName = recordedClip;
        mOrigVideoName = origClip;
        videoPlay(true);
    }

    /**
     * Starts playback of the current clips on the render thread. With startPaused false and
     * playback paused, it only resumes playback, directly on the calling thread. It does nothing
     * when no clip is set or playback is already running.
     */
    public void videoPlay(final boolean startPaused)
    {
        if (mInputVideoName == null)
            return;

        if (startPaused == false && mIsPlayingVideo && mPaused)
        {
            pauseVideoPriv(!mPaused);

            return;
        }

        if (mIsPlayingVideo)
            return;

        // Set before queuing, so repeated calls before the Runnable runs do not queue a second
        // start.
        mIsPlayingVideo = true;
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                playVideoPriv(startPaused);
            }
        });
    }

    public void videoStop()
    {
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                stopVideoPriv();
            }
        });
    }

    /**
     * Restarts native playback on fresh surfaces. On failure it clears the clip name, so videoPlay
     * ignores calls until setVideos supplies clips again.
     */
    private void playVideoPriv(boolean startPaused)
    {
        stopVideo();
        releaseVideoSurface();
        createVideoSurface();
        if (!playVideo(mVideo1Surface, mVideo2Surface, OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT, mInputVideoName, mOrigVideoName))
        {
            mIsPlayingVideo = false;
            mInputVideoName = null;
            releaseVideoSurface();
        }
        else
            mIsPlayingVideo = true;

        // Clears the frame time and any pending cut change, so a new playback does not add a cut
        // left over from the last one.
        mVideoFrameTs = 0;
        mClipChangedTo = -1;

        sendPlaybackStateMsg(mIsPlayingVideo ? MSG_ARG_PLAYBACK_STARTED : MSG_ARG_PLAYBACK_STOPPED);

        // Applies the requested paused state. pauseVideoPriv returns at once when playback failed
        // to start.
        pauseVideoPriv(startPaused);
    }

    private void stopVideoPriv()
    {
        if (!mIsPlayingVideo)
            return;

        mIsPlayingVideo = false;
        mPaused = false;
        stopVideo();
        releaseVideoSurface();
        // Position goes back to 0 because the stopped player has no current frame.
        mVideoPosition = 0;

        sendPlaybackStateMsg(MSG_ARG_PLAYBACK_STOPPED);
    }

    /**
     * arg1 tells the message kind, and arg2 carries one of the MSG_ARG_PLAYBACK values.
     */
    private void sendPlaybackStateMsg(int state)
    {
        Message m = mMsgHandler.obtainMessage();
        m.arg1 = MSG_VIDEO_PLAYBACK_STATE_UPDATE;
        m.arg2 = state;
        mMsgHandler.sendMessage(m);
    }

    /**
     * Message kinds go in arg1. The arg2 values of different kinds overlap (for example 0 is both
     * started values), so receivers must check arg1 first.
     */
    public static final int MSG_VIDEO_PLAYBACK_STATE_UPDATE = 0;
    public static final int MSG_ARG_PLAYBACK_STARTED = 0;
    public static final int MSG_ARG_PLAYBACK_PAUSED = 1;
    public static final int MSG_ARG_PLAYBACK_STOPPED = 2;

    public static final int MSG_VIDEO_RECORDING_STATE_UPDATE = 1;
    public static final int MSG_ARG_RECORDING_STARTED = 0;
    public static final int MSG_ARG_RECORDING_STOPPED = 1;
    public static final int MSG_ARG_RECORDING_COMPLETED = 2;

    /**
     * arg2 carries progress in thousandths of the duration.
     */
    public static final int MSG_VIDEO_PROGRESS_UPDATE = 3;

    /**
     * Pauses or resumes native playback. The seek anchor is taken from the current position, so a
     * scroll after this starts from the frame shown. The message reports the requested state,
     * while mPaused keeps what pauseVideo returned.
     */
    private void pauseVideoPriv(boolean isPaused)
    {
        if (!mIsPlayingVideo)
            return;

        mSeekVideoPosition = mVideoPosition;
        sendPlaybackStateMsg(isPaused ? MSG_ARG_PLAYBACK_PAUSED : MSG_ARG_PLAYBACK_STARTED);
        mPaused = pauseVideo(isPaused);
        mDoUpdate = true;
        requestStep();
    }

    /**
     * Native entry points. Playback, seeking and frame requests drive the preview path;
     * startProcessing, processNext, recordTexFrame and stopProcessing drive recording.
     */
    private static native boolean playVideo(Surface videoSurface1, Surface videoSurface2, int width, int height, String videoName1, String videoName2);
    private static native boolean pauseVideo(boolean set);
    private static native void stopVideo();
    private static native float getVideoPosition();
    private static native float getVideoDuration();
    private static native int getVideo2Width();
    private static native int getVideo2Height();
    private static native int getVideo2Rotation();
    private static native float seekVideo(float position);
    private static native boolean requestVideoFrame();
    private static native long getVideoTs();
    private static native boolean startProcessing(String videoName1, String videoName2, String recordFileName, Surface videoSurface1, Surface videoSurface2, int width, int height);
    private static native void stopProcessing();
    private static native long processNext();
    private static native float getProcessingPosition();
    private static native float getProcessingDuration();
    private static native void recordTexFrame(long ts, int texId);
    private static native boolean isVideoFinished();

    /**
     * Starts recording into fileName on the render thread. The check uses mIsRecording, which only
     * becomes true inside the queued Runnable.
     */
    public void startRecording(String fileName)
    {
        if (mIsRecording)
            return;

        mOutputVideoName = fileName;
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                // Playback is stopped and its surfaces are released first, so the processor gets
                // its own fresh surfaces.
                stopVideoPriv();
                createVideoSurface();
                mIsRecording = startProcessing(mInputVideoName, mOrigVideoName, mOutputVideoName, mVideo1Surface, mVideo2Surface, OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT);
                requestStep();
                // A frame that arrived before mIsRecording turned true would have set the flag; it
                // is latched and dropped, so recording starts from frames given by processNext.
                if (mVideo1FrameAvailable)
                {
                    mVideo1SurfaceTexture.updateTexImage();
                    mVideo1FrameAvailable = false;
                }
                // Zeroed ids stop any drawing until the first processed frame arrives.
                mVideo1Tex = 0;
                mVideo2Tex = 0;
                mVideoFrameTs = 0;
                mClipChangedTo = -1;

                Message m = mMsgHandler.obtainMessage();
                m.arg1 = MSG_VIDEO_RECORDING_STATE_UPDATE;
                // A failed startProcessing is reported as stopped, not started.
                m.arg2 = mIsRecording ? MSG_ARG_RECORDING_STARTED : MSG_ARG_RECORDING_STOPPED;
                mMsgHandler.sendMessage(m);
            }
        });
    }

    /**
     * Queues a recording stop on the render thread. silent chooses a stopped message over a
     * completed one.
     */
    public void stopRecording(final boolean silent)
    {
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                stopRecordingPriv(silent);
            }
        });
    }

    /**
     * Does nothing unless recording. Otherwise it stops native processing, releases the recording
     * surfaces and reports stopped or completed.
     */
    private void stopRecordingPriv(boolean silent)
    {
        if (mIsRecording == false)
            return;

        stopProcessing();
        mIsRecording = false;

        releaseVideoSurface();
        Message m = mMsgHandler.obtainMessage();
        m.arg1 = MSG_VIDEO_RECORDING_STATE_UPDATE;
        if (silent)
            m.arg2 = MSG_ARG_RECORDING_STOPPED;
        else
            m.arg2 = MSG_ARG_RECORDING_COMPLETED;
        mMsgHandler.sendMessage(m);
    }

    public boolean isRecording()
    {
        return mIsRecording;
    }

    /**
     * Enabling starts playback paused; disabling queues a silent recording stop and a playback
     * stop. The step wakes the loop in both cases.
     */
    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
        if (mEnabled)
            videoPlay(true);
        else
        {
            stopRecording(true);
            videoStop();
        }
        requestStep();
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    /**
     * Each call adds one loop pass, so several requests made while the loop is busy yield that
     * many passes, not one.
     */
    public void requestStep()
    {
        synchronized (mStepLock)
        {
            ++mStepCnt;
            mStepLock.notifyAll();
        }
    }

    /**
     * Updated under mStepLock. mDoUpdate makes the current frame redraw with the new effect even
     * while paused.
     */
    public void setActiveEffect(int idx)
    {
        synchronized (mStepLock)
        {
            mActiveEffect = idx;
            mDoUpdate = true;
        }
        requestStep();
    }

    /**
     * Keeps cuts sorted by start time, each choosing a layout from there on, and mirrors them into
     * a one-row luminance texture shown in the progress bar. Its constructor and rebuild make GL
     * calls, so they run on the render thread.
     */
    public static class VideoCuts
    {
        public static final int CUT_MY_VIDEO = 0;
        public static final int CUT_ORIGINAL = 1;
        public static final int CUT_SPLIT_V = 2;
        public static final int CUT_SPLIT_H = 3;

        private ArrayList<VideoCut> mCutList = new ArrayList<>(100);
        public double mDuration;
        public int mTimeLineTex;
        private ByteBuffer mTimeLine;
        private int mTimeLineLen;

        public VideoCuts(double duration, int timeLineLen)
        {
            mDuration = duration;
            mTimeLineLen = timeLineLen;
            // One byte per texel; a direct buffer is used so GL can read it in glTexSubImage2D.
            mTimeLine = ByteBuffer.allocateDirect(timeLineLen);
            mTimeLine.order(ByteOrder.nativeOrder());
            mTimeLineTex = GLHelpers.createTexture();
            // Allocates the texture without data; rebuildTimeLine fills it right after.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, timeLineLen, 1, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
            rebuildTimeLine();
        }

        public void resetAll()
        {
            mCutList.clear();
            rebuildTimeLine();
        }

        /**
         * Inserts a cut and drops every existing cut at or after its time, so a new choice
         * replaces the rest of the timeline. Example: with cuts at 1, 3 and 5, adding one at 3
         * leaves cuts at 1 and at the new 3. The list stays sorted, since the appended cut is
         * later than all kept ones.
         */
        public void addCut(VideoCut cut)
        {
            int idx = mCutList.size();
            for (VideoCut c : mCutList)
                if (c.mTs >= cut.mTs)
                {
                    idx = mCutList.indexOf(c);
                    break;
                }

            // Removing at the same index repeatedly shifts later items down, taking off the whole
            // tail.
            int remCnt = mCutList.size() - idx;
            for (int i = 0; i < remCnt; ++i)
                mCutList.remove(idx);

            mCutList.add(cut);
            rebuildTimeLine();
        }

        /**
         * Returns the id of the last cut starting at or before ts, or CUT_MY_VIDEO before any cut.
         * Example: cuts (split V at 1.0) and (original at 3.0) give split V for 2.0 and my video
         * for 0.5.
         */
        public int getIdFromTs(double ts)
        {
            int id = CUT_MY_VIDEO;

            for (VideoCut c : mCutList)
            {
                if (c.mTs <= ts)
                    id = c.mId;
            }

            return id;
        }

        /**
         * Samples time duration / length * i at each texel, moving to the next cut once that time
         * reaches its start, and writes id * 64 (0, 64, 128 or 192). Example: duration 10, 100
         * texels, a cut of id 1 at 2.5 fills texels 25 to 99 with 64. Texels before the first cut
         * are 0.
         */
        public void rebuildTimeLine()
        {
            int cutCnt = mCutList.size();
            int curItemIdx = 0;
            VideoCut curItem = null;
            mTimeLine.clear();
            for (int i = 0; i < mTimeLineLen; ++i)
            {
                if (curItemIdx < cutCnt)
                {
                    double curTs = mDuration/mTimeLineLen*i;
                    VideoCut nextItem = mCutList.get(curItemIdx);
                    // At most one cut is taken per texel, so cuts closer together than one texel
                    // show up a texel or more late.
                    if (curTs >= nextItem.mTs)
                        curItem = mCutList.get(curItemIdx++);
                }
                if (curItem != null)
                    mTimeLine.put((byte)(curItem.mId * 64));
                else
                    mTimeLine.put((byte)0);
            }
            // Rewinds so the upload reads from the first byte.
            mTimeLine.rewind();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTimeLineTex);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mTimeLineLen, 1, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mTimeLine);
        }
    }

    /**
     * One cut: a CUT_ id and its start time, in the units of the timeline duration.
     */
    public static class VideoCut
    {
        public int mId;
        public double mTs;

        public VideoCut(int id, double pts)
        {
            mId = id;
            mTs = pts;
        }
    }

    private GestureDetector mGestDet;

    /**
     * Handles gestures inside the display rect: a tap toggles pause and a horizontal drag scrubs.
     * These run on the UI thread and call native pause and seek directly.
     */
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener()
    {
        // Returning true on down lets the detector go on to report scrolls and taps.
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Scrubbing pauses playback first, which also sets the seek anchor to the current
            // position.
            if (mPaused == false)
                pauseVideoPriv(!mPaused);
            if (!Float.isNaN(mVideoPosition))
            {
                // Drag distance over view width, scaled to the duration. distanceX is the previous
                // x minus the current x, so dragging right seeks forward. Example: width 1080,
                // duration 30, distanceX -36 gives +1.0.
                float seekPos = mSeekVideoPosition - distanceX/mTextureView.getWidth() * mVideoDuration;
                if (seekPos < 0)
                    seekPos = 0;
                if (seekPos > mVideoDuration)
                    seekPos = mVideoDuration;
                // The position returned by the seek becomes both the shown position and the new
                // anchor, so the next scroll event builds on it.
                mVideoPosition = mSeekVideoPosition = seekVideo(seekPos);
                mDoUpdate = true;
                requestStep();
            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            pauseVideoPriv(!mPaused);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
        }
    };

    /**
     * Runs on the render thread because rebuilding the timeline uploads a texture. It does nothing
     * before the first frame has created the cuts.
     */
    public void resetCuts()
    {
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                if (mCuts != null)
                {
                    mCuts.resetAll();
                    mDoUpdate = true;
                    requestStep();
                }
            }
        });
    }

    /**
     * Marks a cut change that the render loop applies at the timestamp of the next composited
     * frame.
     */
    public void addCut(int id)
    {
        mClipChangedTo = id;
        mDoUpdate = true;
        requestStep();
    }

    /**
     * Notifies without adding a step, so a waiting loop makes one pass and runs the Runnable at
     * its next processEvents call.
     */
    private void queueEvent(Runnable r)
    {
        synchronized (mStepLock)
        {
            mEventQueue.add(r);
            mStepLock.notifyAll();
        }
    }

    /**
     * Sends touches in the display rect to the gesture detector. Outside it, only ACTION_DOWN
     * counts, hit-testing the four cut slots and marking the touched one as a pending cut change.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent ev)
        {
            float x = ev.getX();
            float y = ev.getY();
            boolean ret = false;

            if (mDisplayRect != null && mDisplayRect.isPointInside(mTextureView, x, y))
                ret = mGestDet.onTouchEvent(ev);
            else if (ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                int cutId = -1;

                if (mVideo1ThumbRect != null && mVideo1ThumbRect.isPointInside(mTextureView, x, y))
                    cutId = VideoCuts.CUT_MY_VIDEO;
                else if (mVideo2ThumbRect != null && mVideo2ThumbRect.isPointInside(mTextureView, x, y))
                    cutId = VideoCuts.CUT_ORIGINAL;
                else if (mVideoSplitHThumbRect != null && mVideoSplitHThumbRect.isPointInside(mTextureView, x, y))
                    cutId = VideoCuts.CUT_SPLIT_H;
                else if (mVideoSplitVThumbRect != null && mVideoSplitVThumbRect.isPointInside(mTextureView, x, y))
                    cutId = VideoCuts.CUT_SPLIT_V;
                if (cutId != -1)
                {
                    mClipChangedTo = cutId;
                    mDoUpdate = true;
                    requestStep();
                }
            }
            // Touches outside the display rect return false, so only display touches are reported
            // as consumed.
            return ret;
        }
    };

    /**
     * Blit program with one more uniform, the playhead position in view pixels, set in
     * drawVideoBar.
     */
    private class ProgressBarProgram extends GLHelpers.GLBlitProgram
    {
        public int mProgressPosLoc;

        ProgressBarProgram(int vsId, int fsId)
        {
            super(vsId, fsId);

            mProgressPosLoc = GLES20.glGetUniformLocation(mProgram, "u_progressPos");
        }
    }

    /**
     * Last progress sent, in thousandths; -1 makes sure the first update is sent.
     */
    private int mOldProgressPos = -1;

    /**
     * Sends recording progress in thousandths of the duration, only when the value changes, which
     * limits messages to the UI. Example: position 7.5 of 30 gives 250. A zero or negative
     * duration sends nothing.
     */
    private void sendProgressUpdate(float vidPos, float vidDur)
    {
        if (vidDur <= 0)
            return;

        int newProgressPos = (int) (1000 * vidPos / vidDur);
        if (newProgressPos != mOldProgressPos)
        {
            Message m = mMsgHandler.obtainMessage();
            m.arg1 = MSG_VIDEO_PROGRESS_UPDATE;
            mOldProgressPos = newProgressPos;
            m.arg2 = newProgressPos;
            mMsgHandler.sendMessage(m);
        }
    }
}
