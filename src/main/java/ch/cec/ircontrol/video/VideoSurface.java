package ch.cec.ircontrol.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.io.IOException;

/**
 * Shows the pictures of a VideoStream. A drawing thread reads one picture after another and draws
 * it onto the surface, placed by the display mode. When the stream ends, onReload is called so
 * the owner can open it again.
 */
public class VideoSurface extends SurfaceView implements SurfaceHolder.Callback {

	/** picture in its own size, centred */
	private static final int MODE_STANDARD = 1;
	/** picture as large as fits, keeping its aspect ratio, centred */
	private static final int MODE_BEST_FIT = 4;

	private VideoStream source;
	private DrawThread thread;
	private int displayMode = MODE_STANDARD;
	private boolean autoStart = true;
	private boolean surfaceReady = false;
	private int surfaceWidth;
	private int surfaceHeight;

	public VideoSurface(Context context) {
		super(context);
	}

	/**
	 * Called from the drawing thread when the stream has ended while playing.
	 */
	public void onReload() {
	}

	public void init(Context context) {
		getHolder().addCallback(this);
	}

	/**
	 * Replaces the stream (the replaced one is closed) and starts playing it.
	 */
	public synchronized void setSource(VideoStream stream) {
		// The old thread stops counting as current before its stream is closed. If its read then
		// fails or ends, it neither clears the new thread nor calls onReload.
		stop();
		// Passing the same stream again keeps it open, and a new thread goes on reading it.
		if (source != null && source != stream) {
			try {
				source.close();
			} catch (IOException e) {
			}
		}
		source = stream;
		start();
	}

	public synchronized void setDisplayMode(int mode) {
		displayMode = mode;
	}

	/**
	 * Whether playing starts again by itself when the surface is created anew.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public synchronized void start() {
		// At most one drawing thread runs; calling start while playing does nothing.
		if (source != null && thread == null) {
			thread = new DrawThread(source);
			thread.start();
		}
	}

	public synchronized void stop() {
		DrawThread t = thread;
		// The thread is cleared before the interrupt, so the old thread's next isCurrent check
		// ends its loop.
		thread = null;
		if (t != null) {
			t.interrupt();
		}
	}

	public synchronized boolean isPlaying() {
		return thread != null;
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (this) {
			surfaceReady = true;
		}
		if (autoStart) {
			start();
		}
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	/**
	 * Synchronized so that mode and surface size are read together, against setDisplayMode and
	 * surfaceChanged on the UI thread.
	 */
	private synchronized Rect getDestination(int width, int height) {
		int x;
		int y;
		if (displayMode == MODE_STANDARD) {
			// A picture larger than the surface gets a negative x or y, so it is cut equally on
			// both sides.
			x = (surfaceWidth - width) / 2;
			y = (surfaceHeight - height) / 2;
			return new Rect(x, y, x + width, y + height);
		}
		if (displayMode == MODE_BEST_FIT) {
			// e.g. 640x480 on a 400x400 surface gives 400x300 at y 50
			float ratio = (float) width / (float) height;
			width = surfaceWidth;
			height = (int) (surfaceWidth / ratio);
			// A 480x640 picture on 400x400 first gives height 533, so it is refitted to 300x400 at
			// x 50.
			if (height > surfaceHeight) {
				height = surfaceHeight;
				width = (int) (surfaceHeight * ratio);
			}
			x = (surfaceWidth - width) / 2;
			y = (surfaceHeight - height) / 2;
			return new Rect(x, y, x + width, y + height);
		}
		// any other mode (8) stretches the picture over the whole surface
		return new Rect(0, 0, surfaceWidth, surfaceHeight);
	}

	private class DrawThread extends Thread {
		private final VideoStream stream;

		DrawThread(VideoStream stream) {
			super("Video Surface");
			this.stream = stream;
		}

		private boolean isCurrent() {
			synchronized (VideoSurface.this) {
				return thread == this;
			}
		}

		@Override
		public void run() {
			while (isCurrent()) {
				Bitmap frame;
				try {
					frame = stream.readFrame();
				} catch (IOException e) {
					// also the way out when the stream is closed while reading
					Log.logDebug("Video stream stopped: " + e, LogCategory.UI);
					synchronized (VideoSurface.this) {
						if (thread == this) thread = null;
					}
					return;
				}
				if (frame == null) {
					boolean reload;
					synchronized (VideoSurface.this) {
						// onReload only runs if no stop or setSource came during the read. The
						// thread is cleared first, so an onReload that calls start can start a new
						// one.
						reload = thread == this;
						if (reload) thread = null;
					}
					if (reload) onReload();
					return;
				}
				drawFrame(frame);
				// Each frame is a new bitmap and is not used after drawing.
				frame.recycle();
			}
		}

		private void drawFrame(Bitmap frame) {
			synchronized (VideoSurface.this) {
				// Frames read while there is no surface are dropped, but reading goes on, so the
				// stream keeps being consumed.
				if (!surfaceReady) return;
			}
			SurfaceHolder holder = getHolder();
			Canvas canvas = holder.lockCanvas();
			// lockCanvas returns null when the surface cannot be drawn on; the frame is skipped.
			if (canvas == null) return;
			try {
				// The black fill clears the margins left around the picture by the standard and
				// best-fit modes.
				canvas.drawColor(Color.BLACK);
				canvas.drawBitmap(frame, null, getDestination(frame.getWidth(), frame.getHeight()), null);
			} finally {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
