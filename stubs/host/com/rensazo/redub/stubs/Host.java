/*
 * Stand-in for the Android host's part in a Robolectric run: what the device itself would do for
 * the app and Robolectric doesn't. It starts the Parse stand-in, registers the MediaStore
 * stand-in, hands a TextureView its SurfaceTexture, signals frames on the SurfaceTextures the app
 * created (as a decoder or camera would), adds cameras, and registers a video's preview frame for
 * MediaMetadataRetriever. The app's own code does everything else.
 */
package com.rensazo.redub.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {
	/** The port of the app's parse_server_url setting. */
	public static final int PARSE_PORT = 1337;

	public static ParseServer startParse() throws Exception {
		return ParseServer.start(PARSE_PORT, new File("stubs/parse-server/seed.json"));
	}

	public static void registerMediaStore() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** A camera as the device would report it. */
	public static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
		ShadowCamera.addCameraInfo(id, info);
	}

	/**
	 * The video's frame that MediaMetadataRetriever hands out for it: getFrameAtTime(-1, option),
	 * and getFrameAtTime(), which the shadow looks up at time 1.
	 */
	public static void registerFrame(Context ctx, File video, int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(40, 110, 210));
		for (long t : new long[] { -1, 1 }) {
			ShadowMediaMetadataRetriever.addFrame(ctx, Uri.parse("file://" + video.getAbsolutePath()), t, bmp);
			ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), t, bmp);
		}
	}

	/**
	 * Gives the TextureView its surface, as the window system does once it is laid out; the view
	 * holds it, so when it leaves its window (the activity destroyed) its listener gets
	 * onSurfaceTextureDestroyed.
	 */
	public static void giveSurface(TextureView tv) {
		SurfaceTexture st = new SurfaceTexture(0);
		tv.setSurfaceTexture(st);
		TextureView.SurfaceTextureListener l = tv.getSurfaceTextureListener();
		if (l != null)
			l.onSurfaceTextureAvailable(st, tv.getWidth() > 0 ? tv.getWidth() : 480, tv.getHeight() > 0 ? tv.getHeight() : 640);
	}

	/**
	 * One frame from each source: every SurfaceTexture field of an owner object gets a
	 * frame-available event; a TextureView gets its surface-updated call.
	 */
	public static void frame(Object... owners) throws Exception {
		Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
		post.setAccessible(true);
		for (Object owner : owners) {
			if (owner instanceof TextureView) {
				TextureView.SurfaceTextureListener l = ((TextureView)owner).getSurfaceTextureListener();
				if (l != null)
					l.onSurfaceTextureUpdated(null);
				continue;
			}
			for (Field f : owner.getClass().getDeclaredFields()) {
				if (f.getType() != SurfaceTexture.class)
					continue;
				f.setAccessible(true);
				Object st = f.get(owner);
				if (st != null)
					post.invoke(null, new WeakReference<Object>(st));
			}
		}
	}

	/**
	 * Runs the main looper, its clock going on 10 ms a step as on a device, and gives frames
	 * every step until the condition holds; false on timeout.
	 */
	public static boolean pump(BooleanSupplier until, long timeoutMs, Object... frameOwners) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (until.getAsBoolean())
				return true;
			frame(frameOwners);
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return until.getAsBoolean();
	}

	/** A private field of the app's object, as a test or run reads it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T)f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
