/*
 * Lets a test run a wallpaper engine off-screen. start makes the engine's getSurfaceHolder return
 * this holder, then calls create, surface-changed with the bitmap's size and visible, in that
 * order. Every frame the engine then draws lands in bitmap and adds one to posted.
 */
package com.brineria.wallpaper.moonbun.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * The host's surface for the tests: no window holds an engine under Robolectric, so this holder
 * hands the engine a canvas over a bitmap and counts the frames posted to it.
 */
class BitmapSurface implements SurfaceHolder {
	final Bitmap bitmap;
	int posted = 0;

	BitmapSurface(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/** Starts an engine on this surface as Android does once the wallpaper is shown. */
	WallpaperMoonBun.WallpaperEngine start(WallpaperMoonBun service) {
		WallpaperMoonBun.WallpaperEngine engine = service.new WallpaperEngine() {
			@Override
			public SurfaceHolder getSurfaceHolder() {
				return BitmapSurface.this;
			}
		};
		engine.onCreate(this);
		engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, bitmap.getWidth(), bitmap.getHeight());
		engine.onVisibilityChanged(true);
		return engine;
	}

	/**
	 * Each lock returns a fresh canvas on the same bitmap, so frames paint over one another, and
	 * the dirty rectangle is ignored.
	 */
	public Canvas lockCanvas() { return new Canvas(bitmap); }
	public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
	public void unlockCanvasAndPost(Canvas canvas) { posted++; }
	public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
	/**
	 * There is no real Surface, so this gives null, and the callback and sizing methods below do
	 * nothing.
	 */
	public Surface getSurface() { return null; }
	public boolean isCreating() { return false; }
	public void addCallback(Callback callback) {}
	public void removeCallback(Callback callback) {}
	public void setType(int type) {}
	public void setFixedSize(int width, int height) {}
	public void setSizeFromLayout() {}
	public void setFormat(int format) {}
	public void setKeepScreenOn(boolean screenOn) {}
}
