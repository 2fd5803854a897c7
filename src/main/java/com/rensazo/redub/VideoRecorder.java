/*
 * Composites a live camera preview with a natively decoded video on a TextureView and, while
 * recording, hands each composited frame to the native recording calls. Public methods may be
 * called from any thread, but they only queue Runnables on mEventQueue or bump mStepCnt, both
 * under mStepLock. The Renderer thread owns the GL context, drains that queue, and wakes once per
 * step. The camera and video SurfaceTextures signal new frames through volatile flags plus
 * requestStep. The renderer draws each into its own framebuffer, copies the camera image into a
 * 640x640 result framebuffer, and draws the video and result onto the screen. Status goes back to
 * the caller as Handler messages whose arg1 is a MSG_ kind and whose arg2 is a MSG_ARG value or a
 * flag.
 */
package com.rensazo.redub;

import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;

public class VideoRecorder {
    /**
     * Values for Message.arg1, naming the kind of status update sent to mMsgHandler.
     */
    public static final int MSG_VIDEO_PLAYBACK_STATE_UPDATE = 0;
    public static final int MSG_VIDEO_RECORDING_STATE_UPDATE = 1;
    public static final int MSG_START_CAMERA = 2;
    public static final int MSG_VIDEO_PROGRESS_UPDATE = 3;
    /**
     * Values for Message.arg2 on MSG_VIDEO_RECORDING_STATE_UPDATE messages.
     */
    public static final int MSG_ARG_RECORDING_STARTED = 0;
    public static final int MSG_ARG_RECORDING_STOPPED = 1;
    public static final int MSG_ARG_RECORDING_COMPLETED = 2;
    public static final int MSG_ARG_RECORDING_PAUSED = 3;
    private static final String TAG = "VideoRecorder";
    /**
     * Returned from onSurfaceTextureDestroyed; while it is false the render thread releases the
     * TextureView's SurfaceTexture itself after rendering ends.
     */
    private static volatile boolean sReleaseInCallback = false;
    /**
     * Size of the camera and result framebuffers, and the size passed to recStart.
     */
    private static final int OUTPUT_VIDEO_WIDTH = 640;
    private static final int OUTPUT_VIDEO_HEIGHT = 640;
    private Handler mMsgHandler;
    private Renderer mRenderer;
    private SurfaceTexture mVideoSurfaceTexture;
    private Surface mVideoSurface;
    /**
     * Set by the video SurfaceTexture callback and cleared by the render thread once it latches
     * the frame.
     */
    private volatile boolean mVideoFrameAvailable;
    private SurfaceTexture mCameraSurfaceTex;
    /**
     * Zero until requestCameraStart's event has run on the render thread; processCameraFrame draws
     * nothing while it is zero.
     */
    private volatile int mCameraSurfaceTextureName;
    private volatile boolean mCameraFrameAvailable;

    /**
     * Texture of mVidFbo once a video frame has been drawn; 0 means there is no video image yet,
     * which blocks compositing.
     */
    private int mVideoTex;
    /**
     * The timestamp of the latest camera frame; 0 means that frame has already been recorded or
     * there is none.
     */
    private long mCameraFrameTs;
    private TextureView mTextureView;
    private float mScreenAspect;
    private GLHelpers.GLRect mCamRect;
    private GLHelpers.GLRect mVidRect;
    private volatile boolean mEnabled;
    private String mInputVideoName;
    private boolean mIsPlayingVideo;
    private volatile boolean mIsRecording = false;
    private volatile boolean mIsPaused = false;
    /**
     * Guards both mStepCnt and mEventQueue, and is the monitor the render thread waits on.
     */
    private Object mStepLock = new Object();
    /**
     * Counts wake-up requests not yet consumed by processEvents; each render-loop pass consumes at
     * most one.
     */
    private int mStepCnt = 0;
    private ArrayList<Runnable> mEventQueue = new ArrayList<>();
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private String mOutputVideoName;
    /**
     * Starts at -1 so the first progress value, even 0, is always sent.
     */
    private int mOldProgressPos = -1;

    VideoRecorder(final TextureView textureView, final Handler handler) {
        mTextureView = textureView;
        mMsgHandler = handler;
    }

    /**
     * Creates and starts the render thread only once, then installs it as the TextureView listener
     * so it receives the surface; the step request wakes a loop that may be waiting.
     */
    public void onResume() {
        if (mRenderer == null) {
            mRenderer = new Renderer();
            mRenderer.start();
            mTextureView.setSurfaceTextureListener(mRenderer);
        }

        requestStep();
    }

    /**
     * The silent recording stop and the video stop are only queued, so they run on the render
     * thread if it processes events again. Dropping the renderer lets the next onResume start a
     * fresh one.
     */
    public void onPause() {
        stopRecording(true);
        stopVideo();
        mEnabled = false;

        if (mRenderer != null) {
            mRenderer.halt();
            mRenderer = null;
        }
    }

    private void createVideoSurface() {
        // Must run on the render thread because it creates a GL texture; every caller does so from
        // a queued event.
        int videoTex = GLHelpers.createTextureExternal();
        mVideoSurfaceTexture = new SurfaceTexture(videoTex);
        mVideoSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {

            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                mVideoFrameAvailable = true;
                // Wakes the render loop so the new frame is drawn even if no other step is
                // pending.
                requestStep();
            }
        });
        mVideoSurface = new Surface(mVideoSurfaceTexture);
    }

    /**
     * Clears the pending-frame flag first, so the loop never calls updateTexImage on a released or
     * null texture.
     */
    private void releaseVideoSurface() {
        mVideoFrameAvailable = false;

        if (mVideoSurfaceTexture != null) {
            mVideoSurfaceTexture.release();
            mVideoSurfaceTexture = null;
        }
        if (mVideoSurface != null) {
            mVideoSurface.release();
            mVideoSurface = null;
        }
    }

    public void playVideo(String fname) {
        // mIsPlayingVideo is set before the event runs, so repeated calls made before it runs are
        // ignored.
        if (!mIsPlayingVideo) {
            mInputVideoName = fname;
            mIsPlayingVideo = true;

            queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Stops any native playback and rebuilds the target surface, so every play
                    // starts on a fresh SurfaceTexture.
                    vidStop();
                    releaseVideoSurface();
                    createVideoSurface();
                    // Passing -1 for width and height leaves sizing to the native side;
                    // processVideoFrame later reads the real size with vidWidth and vidHeight.
                    boolean ret = vidPlay(mVideoSurface, -1, -1, mInputVideoName);

                    if (!ret) {
                        mIsPlayingVideo = false;
                        mInputVideoName = null;
                        releaseVideoSurface();
                    } else {
                        mIsPlayingVideo = true;
                    }

                    // Playback is left paused after loading, and mIsPaused reflects that;
                    // pauseVideo(false) resumes it.
                    vidPause(true);
                    mIsPaused = true;
                    mCameraFrameTs = 0;

                    Message msg = mMsgHandler.obtainMessage();
                    msg.arg1 = VideoRecorder.MSG_VIDEO_PLAYBACK_STATE_UPDATE;
                    // arg2 is 0 when playback started and 1 when vidPlay failed.
                    msg.arg2 = !mIsPlayingVideo ? 1 : 0;
                    mMsgHandler.sendMessage(msg);

                    requestStep();
                }
            });
        }
    }

    public void stopVideo() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                stopVideoPriv();
            }
        });
    }

    /**
     * Runs on the render thread; mIsPaused is shared with pauseRecording, so it holds whichever
     * pause was set last.
     */
    public void pauseVideo(final boolean set) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                vidPause(set);
                mIsPaused = set;
            }
        });
    }

    public void pauseRecording(final boolean set) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                recPause(set);
                mIsPaused = set;

                Message msg = mMsgHandler.obtainMessage();
                msg.arg1 = VideoRecorder.MSG_VIDEO_RECORDING_STATE_UPDATE;

                // Resuming reports MSG_ARG_RECORDING_STARTED, the same value a fresh start
                // reports.
                if (set) {
                    msg.arg2 = VideoRecorder.MSG_ARG_RECORDING_PAUSED;
                } else {
                    msg.arg2 = VideoRecorder.MSG_ARG_RECORDING_STARTED;
                }

                mMsgHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Runs only on the render thread. mInputVideoName is kept, so setEnabled(true) can replay the
     * same file.
     */
    private void stopVideoPriv() {
        if (mIsPlayingVideo) {
            mIsPlayingVideo = false;
            vidStop();
            releaseVideoSurface();

            Message msg = mMsgHandler.obtainMessage();
            msg.arg1 = VideoRecorder.MSG_VIDEO_PLAYBACK_STATE_UPDATE;
            msg.arg2 = !mIsPlayingVideo ? 1 : 0;
            mMsgHandler.sendMessage(msg);
        }
    }

    public void startRecording(String filename) {
        // The guard reads mIsRecording, which becomes true only when the event runs, so two quick
        // calls can both queue a start.
        if (!mIsRecording) {
            mOutputVideoName = filename;

            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mIsRecording = recStart(mOutputVideoName, OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT);

                    // Latches and drops any video frame already waiting, so the recording's first
                    // composite uses a frame decoded after the start.
                    if (mVideoFrameAvailable && mVideoSurfaceTexture != null) {
                        mVideoSurfaceTexture.updateTexImage();
                        mVideoFrameAvailable = false;
                    }

                    // Clearing mVideoTex blocks compositing until a new video frame arrives.
                    // Clearing the timestamp keeps a camera frame from before the start out of the
                    // recording.
                    mVideoTex = 0;
                    mCameraFrameTs = 0;

                    Message msg = mMsgHandler.obtainMessage();
                    msg.arg1 = VideoRecorder.MSG_VIDEO_RECORDING_STATE_UPDATE;
                    msg.arg2 = mIsRecording ? MSG_ARG_RECORDING_STARTED : MSG_ARG_RECORDING_STOPPED;
                    mMsgHandler.sendMessage(msg);
                }
            });
        }
    }

    public void stopRecording(final boolean silent) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                stopRecordingPriv(silent);
            }
        });
    }

    /**
     * Runs only on the render thread. Silent stops report MSG_ARG_RECORDING_STOPPED; a stop made
     * when the video finishes reports MSG_ARG_RECORDING_COMPLETED.
     */
    private void stopRecordingPriv(boolean silent) {
        if (mIsRecording) {
            recStop();
            mIsRecording = false;

            Message msg = mMsgHandler.obtainMessage();
            msg.arg1 = VideoRecorder.MSG_VIDEO_RECORDING_STATE_UPDATE;

            if (silent) {
                msg.arg2 = VideoRecorder.MSG_ARG_RECORDING_STOPPED;
            } else {
                msg.arg2 = VideoRecorder.MSG_ARG_RECORDING_COMPLETED;
            }

            mMsgHandler.sendMessage(msg);
        }
    }


    public boolean isRecording() {
        return mIsRecording;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * Disabling queues a silent recording stop and a video stop. Enabling replays the last input
     * file, unless playback is still flagged as active.
     */
    public void setEnabled(boolean set) {
        mEnabled = set;

        if (mEnabled) {
            if (mInputVideoName != null) {
                playVideo(mInputVideoName);
            }
        } else {
            stopRecording(true);
            stopVideo();
        }

        requestStep();
    }

    public boolean isEnabled() {
        return mEnabled;
    }


    /**
     * Increments rather than sets, so wake-ups requested while the renderer is busy are not lost;
     * each one buys a single pass of the render loop.
     */
    public void requestStep() {
        synchronized (mStepLock) {
            mStepCnt++;
            mStepLock.notifyAll();
        }
    }

    public void requestCameraStart(final int previewWidth, final int previewHeight, final int previewAngle, final boolean mirror) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The rectangle spans clip space with its corners reversed and is then rotated
                // about the z axis by the preview angle.
                mCamRect = new GLHelpers.GLRect(new RectF(1, 1, -1, -1));
                Matrix.rotateM(mCamRect.mMat, 0, previewAngle, 0, 0, 1);
                // Crops the preview to a centred square in texture space. For a 1280x720 preview,
                // aspect is 0.5625 and inset is 0.21875, so u runs from 0.21875 to 0.78125, a
                // width of 720 pixels.
                float aspect = (float) previewHeight / (float) previewWidth;
                float inset = (1.0f - aspect) / 2.0f;

                if (mirror) {
                    // The mirror case lists v in the opposite order to the plain case, which flips
                    // the image along that axis.
                    float camTexCrds[] = {
                            1.0f - inset, 0.0f,
                            1.0f - inset, 1.0f,
                            0.0f + inset, 1.0f,
                            0.0f + inset, 0.0f
                    };
                    mCamRect.mTexCoords = GLHelpers.toFloatBuffer(camTexCrds);
                } else {
                    float camTexCrds[] = {
                            1.0f - inset, 1.0f,
                            1.0f - inset, 0.0f,
                            0.0f + inset, 0.0f,
                            0.0f + inset, 1.0f
                    };
                    mCamRect.mTexCoords = GLHelpers.toFloatBuffer(camTexCrds);
                }

                // Created here, on the render thread, because it needs the current GL context.
                mCameraSurfaceTextureName = GLHelpers.createTextureExternal();
                mCameraSurfaceTex = new SurfaceTexture(mCameraSurfaceTextureName);
                mCameraSurfaceTex.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {

                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        mCameraFrameAvailable = true;
                        requestStep();
                    }
                });
                Message msg = mMsgHandler.obtainMessage();
                msg.arg1 = VideoRecorder.MSG_START_CAMERA;
                // The camera SurfaceTexture is handed to the Handler's thread, which is expected
                // to feed preview frames into it.
                msg.obj = mCameraSurfaceTex;
                mMsgHandler.sendMessage(msg);
            }
        });

    }

    /**
     * Wakes the render thread if it is waiting; the Runnable runs on the next processEvents pass,
     * in the order queued.
     */
    private void queueEvent(Runnable r) {
        synchronized (mStepLock) {
            mEventQueue.add(r);
            mStepLock.notifyAll();
        }
    }

    private void sendProgressUpdate(float position, float duration) {
        if (duration <= 0) {
            return;
        }

        // Progress is in thousandths of the duration; position 5 and duration 20 give 250. Equal
        // values are suppressed, so at most one message is sent per change.
        final int progress = (int) ((1000.0f * position) / duration);

        if (progress != mOldProgressPos) {
            Message msg = mMsgHandler.obtainMessage();
            msg.arg1 = VideoRecorder.MSG_VIDEO_PROGRESS_UPDATE;
            mOldProgressPos = progress;
            msg.arg2 = progress;
            mMsgHandler.sendMessage(msg);
        }
    }

    /**
     * Native playback and recording calls, made only from the render thread. processVideoFrame
     * treats a negative vidWidth or vidHeight as no frame to draw.
     */
    private static native int vidWidth();

    private static native int vidHeight();

    private static native int vidRotation();

    private static native float vidPosition();

    private static native float vidDuration();

    private static native void vidStop();

    private static native void vidSeekStart();

    private static native boolean vidPlay(Surface surface, int width, int height, String filename);

    private static native void vidPause(boolean set);

    private static native boolean vidRequestFrame();

    private static native boolean vidIsFinished();

    private static native boolean recStart(String filename, int width, int height);

    private static native void recStop();

    private static native void recTexFrame(long timestamp, int textureName);

    private static native void recPause(boolean set);

    private class Renderer extends Thread implements TextureView.SurfaceTextureListener {
        private EglCore mEglCore;
        private boolean mDone;
        private SurfaceTexture mSurfaceTexture;
        /**
         * Guards mSurfaceTexture and mDone, which are set from the UI thread.
         */
        private Object mLock = new Object();
        private GLHelpers.GLBlitProgram mBlitProgram;
        private GLHelpers.GLBlitProgram mBlitExtProgram;
        private GLHelpers.FrameBuffer mCamFbo;
        private GLHelpers.GLBlitProgram mBlitExtUYVYProgram;
        private GLHelpers.FrameBuffer mVidFbo;
        private GLHelpers.GLRect mVideoViewRect;
        private GLHelpers.FrameBuffer mResultFbo;
        private GLHelpers.GLRect mCamViewRect;
        private GLHelpers.GLRect mDisplayRect;
        /**
         * True while a vidRequestFrame call has succeeded and its frame has not yet been drawn, so
         * at most one request is outstanding.
         */
        private boolean mVideoFrameRequested;

        public Renderer() {
            super("GLTextureView Renderer");
        }

        @Override
        public void run() {
            for (; ; ) {
                // Each pass serves one TextureView surface; a new surface after the old one is
                // destroyed starts the next pass.
                SurfaceTexture surfaceTexture;

                // Latch the SurfaceTexture when it becomes available.  We have to wait for
                // the TextureView to create it.
                synchronized (mLock) {
                    while (!mDone && (mSurfaceTexture == null)) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException ie) {
                            // An interrupt while waiting for a surface ends the thread with an
                            // exception instead of exiting quietly.
                            throw new RuntimeException(ie);
                        }
                    }

                    if (mDone) {
                        break;
                    }
                    surfaceTexture = mSurfaceTexture;
                }

                // Create an EGL surface for our new SurfaceTexture.
                mEglCore = new EglCore(null, 0);
                // Each surface gets its own EglCore and window surface, and both are released
                // before the loop waits for the next surface.
                GLWindowSurface windowSurface = new GLWindowSurface(mEglCore, surfaceTexture);
                windowSurface.makeCurrent();

                doAnimation(windowSurface);

                windowSurface.release();
                mEglCore.release();
                // When onSurfaceTextureDestroyed returned false, TextureView leaves releasing the
                // texture to this thread.
                if (!sReleaseInCallback) {
                    surfaceTexture.release();
                }
            }

            // Events still queued when the thread ends are dropped without running.
            mEventQueue.clear();
        }


        /**
         * Returns the texture of mCamFbo holding the cropped, rotated camera image, or 0 before
         * the camera was started. It also records the frame's timestamp for recording.
         */
        private int processCameraFrame() {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            int camTex = 0;

            if (mCameraSurfaceTextureName != 0) {
                mCameraSurfaceTex.updateTexImage();
                mCameraFrameTs = mCameraSurfaceTex.getTimestamp();

                mCamFbo.bind();
                {
                    GLES20.glClearColor(0, 0, 0, 1);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    GLHelpers.drawRect(mCamRect, mBlitExtProgram);
                }
                mCamFbo.unbind();
                camTex = mCamFbo.mTexName;
            }

            return camTex;
        }

        private int processVideoFrame() {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            int videoTex = 0;
            int videoFrameWidth;
            int videoFrameHeight;

            // Latches the newest decoded frame before the size check, so the frame is consumed
            // even when it is not drawn.
            mVideoSurfaceTexture.updateTexImage();
            videoFrameWidth = vidWidth();
            videoFrameHeight = vidHeight();

            if ((videoFrameWidth < 0) || (videoFrameHeight < 0)) {
                return 0;
            }


            // The framebuffer and on-screen rectangle are rebuilt only when the video size
            // changes, so a stream of same-sized frames reuses them.
            if ((mVidFbo == null) || (videoFrameWidth != mVidFbo.mWidth) ||
                    (videoFrameHeight != mVidFbo.mHeight)) {
                if (mVidFbo != null) {
                    mVidFbo.free();
                }

                mVidFbo = new GLHelpers.FrameBuffer(videoFrameWidth, videoFrameHeight, true);
                int rotation = vidRotation();
                PointF szPt;
                // For 90 and 270 degree rotation the two fit bounds are swapped, because the
                // rectangle is rotated afterwards.
                if (rotation != 90 && rotation != 270) {
                    szPt = UIHelpers.calcAspectRatioFit(videoFrameWidth, videoFrameHeight, 5.0f / 2.0f, 0.5f * mScreenAspect);
                    mVideoViewRect = new GLHelpers.GLRect(szPt.x, szPt.y / mScreenAspect, 1.0f);
                } else {
                    szPt = UIHelpers.calcAspectRatioFit(videoFrameWidth, videoFrameHeight, 0.5f * mScreenAspect, 5.0f / 2.0f);
                    mVideoViewRect = new GLHelpers.GLRect(szPt.x / mScreenAspect, szPt.y, 1.0f);
                }

                // Moves the video to y=0.75, the centre of the band between mDisplayRect's top
                // edge at 0.5 and the top of the screen.
                mVideoViewRect.translate(0.0f, 3.0f / 4.0f);
                mVideoViewRect.rotate(rotation, 0.0f, 0.0f);
            }

            mVidFbo.bind();
            {
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                GLHelpers.drawRect(mVidRect, mBlitExtUYVYProgram);
            }
            mVidFbo.unbind();

            videoTex = mVidFbo.mTexName;
            return videoTex;
        }

        /**
         * Runs all queued events while holding mStepLock, so callers of queueEvent and requestStep
         * block until they finish. It then consumes one step: when disabled it polls every 200 ms;
         * when enabled it waits only if no step is pending. Returns true only when interrupted,
         * which ends rendering.
         */
        private boolean processEvents() {
            synchronized (mStepLock) {
                while (!mEventQueue.isEmpty()) {
                    Runnable r = mEventQueue.remove(0);

                    if (r != null) {
                        r.run();
                    }
                }
            }

            if (!mEnabled) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    return true;
                }

                synchronized (mStepLock) {
                    if (mStepCnt > 0) {
                        mStepCnt--;
                    }
                }
            } else {
                synchronized (mStepLock) {
                    if (mStepCnt > 0) {
                        mStepCnt--;
                    } else {
                        try {
                            // A wake from queueEvent leaves mStepCnt at zero, so the loop makes
                            // one pass without consuming a step.
                            mStepLock.wait();
                        } catch (InterruptedException ie) {
                            return true;
                        }

                        if (mStepCnt > 0) {
                            mStepCnt--;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Renders camera and video frames to the window surface, and to the recording
         * while recording, until the surface goes away or the thread is interrupted.
         */
        private void doAnimation(GLWindowSurface eglSurface) {
            // mScreenAspect is height over width; a 1080x1920 surface gives about 1.78, and
            // processVideoFrame uses it to fit the video rectangle.
            mSurfaceWidth = eglSurface.getWidth();
            mSurfaceHeight = eglSurface.getHeight();

            mScreenAspect = (float) mSurfaceHeight / (float) mSurfaceWidth;

            // Turn off dithering, culling, stencil/depth tests and blending.
            GLES20.glDisable(GLES20.GL_DITHER);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthMask(false);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            // In clip space, mDisplayRect covers y from -1 to 0.5, the lower three quarters of the
            // screen. The video rectangle sits above it.
            mCamRect = new GLHelpers.GLRect(new RectF(1, 1, -1, -1));
            mVidRect = new GLHelpers.GLRect(new RectF(-1, 1, 1, -1));
            mDisplayRect = new GLHelpers.GLRect(new RectF(-1, 0.5f, 1, -1));
            mVideoViewRect = new GLHelpers.GLRect(new RectF(-0.3333f, 0.5f, 0.3333f, 1.0f));
            mCamViewRect = new GLHelpers.GLRect(new RectF(-1.0f, 1.0f, 1.0f, -1.0f));


            mBlitExtProgram = new GLHelpers.GLBlitProgram(R.raw.blit_vs, R.raw.blit_ext_fs);
            mBlitExtUYVYProgram = new GLHelpers.GLBlitProgram(R.raw.blit_vs, R.raw.blit_ext_uyvy_fs);
            mBlitProgram = new GLHelpers.GLBlitProgram(R.raw.blit_vs, R.raw.blit_fs);
            // Only the camera framebuffer is created with the same flag as mVidFbo; mResultFbo,
            // which is recorded, passes false.
            mCamFbo = new GLHelpers.FrameBuffer(OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT, true);
            mResultFbo = new GLHelpers.FrameBuffer(OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT, false);

            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
            GLES20.glClearColor(1, 1, 1, 1);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
            // Shows a white frame at once, before any camera or video frame exists.
            eglSurface.swapBuffers();

            int camTex;
            // A value of 0 means no image yet; compositing waits until both textures are non-zero.
            camTex = mVideoTex = 0;

            long fpsTime = 0;
            long lastTs;
            long ts = 0;
            long dt;
            int fpsCnt = 0;
            boolean doUpdate = false;

            // Each pass handles pending events and at most one step. It then latches whichever
            // camera and video frames are ready and draws only when one of them changed.
            while (true) {
                synchronized (mLock) {
                    // onSurfaceTextureDestroyed clears this, which ends rendering for the current
                    // surface.
                    if (mSurfaceTexture == null) {
                        break;
                    }
                }

                if (processEvents()) {
                    break;
                }

                // While disabled, events still run, but no frames are latched or drawn.
                if (!mEnabled) {
                    continue;
                }

                // When the video ends during recording, both stop together and the caller receives
                // MSG_ARG_RECORDING_COMPLETED.
                if (mIsRecording && vidIsFinished()) {
                    stopVideoPriv();
                    stopRecordingPriv(false);
                    continue;
                }

                if (mCameraFrameAvailable) {
                    mCameraFrameAvailable = false;
                    camTex = processCameraFrame();
                    doUpdate = true;
                }

                if (mVideoFrameAvailable && (mVideoSurfaceTexture != null)) {
                    mVideoFrameAvailable = false;
                    mVideoFrameRequested = false;
                    mVideoTex = processVideoFrame();
                    doUpdate = true;

                    // Progress is reported only while recording, from the native position and
                    // duration.
                    if (mIsRecording) {
                        float position = vidPosition();
                        float duration = vidDuration();
                        sendProgressUpdate(position, duration);
                    }
                }

                // Asks the native player for the next frame only after the previous request's
                // frame has been drawn or the request failed.
                if (!mVideoFrameRequested) {
                    mVideoFrameRequested = vidRequestFrame();
                }

                // The camera image goes into mResultFbo, which is both drawn on screen in
                // mDisplayRect and, when recording, handed to recTexFrame.
                if ((camTex > 0) && (mVideoTex > 0) && doUpdate) {
                    mResultFbo.bind();
                    {
                        GLES20.glClearColor(0, 0, 0, 1);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, camTex);
                        GLHelpers.drawRect(mCamViewRect, mBlitProgram);
                    }
                    mResultFbo.unbind();

                    GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
                    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mVideoTex);
                    GLHelpers.drawRect(mVideoViewRect, mBlitProgram);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mResultFbo.mTexName);
                    GLHelpers.drawRect(mDisplayRect, mBlitProgram);

                    // Each camera frame is recorded at most once, stamped with the camera's
                    // timestamp. Video-only updates leave the timestamp at 0 and are not recorded.
                    if (mIsRecording && (mCameraFrameTs != 0)) {
                        // Makes sure the drawing into mResultFbo has completed before its texture
                        // is handed to recTexFrame.
                        GLES20.glFinish();
                        recTexFrame(mCameraFrameTs, mResultFbo.mTexName);
                        mCameraFrameTs = 0;
                    }

                    eglSurface.swapBuffers();
                    doUpdate = false;

                    lastTs = fpsTime;
                    ts = System.nanoTime();
                    dt = ts - lastTs;
                    fpsCnt++;

                    if (dt > 1000L * 1000L * 1000L) {
                        fpsTime = ts;
                        fpsCnt = 0;
                    }
                }
            }

            // Frees only the framebuffers; the blit programs and rectangles are rebuilt on the
            // next call.
            if (mCamFbo != null) {
                mCamFbo.free();
            }

            if (mVidFbo != null) {
                mVidFbo.free();
            }

            if (mResultFbo != null) {
                mResultFbo.free();
            }
        }

        /**
         * Tells the thread to stop running.
         */
        private void halt() {
            // Wakes run() if it is waiting for a surface. A loop already rendering keeps running
            // until its surface is destroyed.
            synchronized (mLock) {
                mDone = true;
                mLock.notify();
            }
        }

        @Override   // will be called on UI thread
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            synchronized (mLock) {
                // Publishes the surface to run(), which is waiting on mLock for it.
                mSurfaceTexture = st;
                mLock.notify();
            }
        }

        @Override   // will be called on UI thread
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        }

        @Override   // will be called on UI thread
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            synchronized (mLock) {
                // Makes doAnimation's loop exit on its next pass; run() then releases the EGL
                // objects and the texture.
                mSurfaceTexture = null;
            }

            return sReleaseInCallback;
        }

        @Override   // will be called on UI thread
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
        }
    }
}
