/*
 * Tests the engine's drawing and timing under Robolectric with native graphics, where idle
 * advances the main looper's clock and runs the frames the engine has posted. assertLayers and
 * assertClouds work out from the engine's own offsets, sprite sizes and rotation where each layer
 * should show, and compare the colour there. The settings test reuses them. Most other tests hide
 * the engine so no frame runs by itself, set its state by hand, call drawFrame once and check the
 * numbers it leaves.
 */
package com.brineria.wallpaper.moonbun.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperMoonBunTest {
	// The placeholders' colours, as in src/main/res/drawable
	static final int BACKGROUND = 0xFF182452, CLOUDS_UPPER = 0xFF8090B0, CLOUDS_LOWER = 0xFFE8E8F0,
			MOON = 0xFFF2D95C, STAR = 0xFFFF8C1A, EYES_CLOSED = 0xFFE07AA8, MOUTH_OPEN = 0xFFC0282D;

	final WallpaperMoonBun service = Robolectric.setupService(WallpaperMoonBun.class);

	static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Asserts the pixel at (x, y) within 8 per channel, since the background is drawn in RGB_565. */
	static void assertColour(String layer, int expected, Bitmap frame, float x, float y) {
		int actual = frame.getPixel((int) x, (int) y);
		// Checks blue, green and red at shifts 0, 8 and 16, but not alpha. For example, 0xFF182452
		// read back as 0xFF18204A passes, since its channels are off by 0, 4 and 8.
		for (int shift = 0; shift <= 16; shift += 8) {
			assertTrue(layer + " at " + (int) x + "," + (int) y + ": " + Integer.toHexString(actual),
					Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 8);
		}
	}

	/**
	 * Checks each layer of the first frame at a point of its placeholder's shape (the middle half of
	 * the sprite) that no later layer covers, at the place where drawBackground puts the sprite.
	 */
	static void assertLayers(WallpaperMoonBun.WallpaperEngine e, Bitmap frame) {
		// This is the background sprite's top-left: centred on the frame, then moved by the
		// engine's offsets. A 600-wide sprite on a 480-wide frame with offsetX 0 gives 240 - 300 =
		// -60.
		float left = e.offsetX + frame.getWidth() / 2.0f - e.background.getWidth() / 2;
		float top = e.offsetY + frame.getHeight() / 2.0f - e.background.getHeight() / 2;
		assertColour("background", BACKGROUND, frame, 20, 50);
		assertColour("moon", MOON, frame, left + .64f * e.moon.getWidth(), top + .48f * e.moon.getHeight());
		assertColour("bun", EYES_CLOSED, frame, left + e.eyesClosed.getWidth() / 2, top + e.eyesClosed.getHeight() / 2);
		// This is the mouth sprite's centre when its bottom-right corner meets the bun's.
		assertColour("mouth", MOUTH_OPEN, frame, left + e.eyesClosed.getWidth() - e.mouthOpen.getWidth() / 2,
				top + e.eyesClosed.getHeight() - e.mouthOpen.getHeight() / 2);
		// The star swings about its own centre; this point lies on its long axis.
		double angle = Math.toRadians(e.currentRotation), along = .2 * e.star.getHeight();
		// The swing centre is (width/2 + 1.1 star widths, height/2 - 0.61 star heights). At
		// rotation 0 the point lies 0.2 star heights below it; at 90 degrees, 0.2 heights to its
		// left.
		assertColour("star", STAR, frame,
				(float) (frame.getWidth() / 2 + 1.1f * e.star.getWidth() - along * Math.sin(angle)),
				(float) (frame.getHeight() / 2 - .61f * e.star.getHeight() + along * Math.cos(angle)));
		assertClouds(e, frame, CLOUDS_UPPER, CLOUDS_LOWER);
	}

	/** Checks the first frame where each cloud layer shows and no later layer covers it. */
	static void assertClouds(WallpaperMoonBun.WallpaperEngine e, Bitmap frame, int upper, int lower) {
		// The upper clouds' bottom sits at the background's height plus offsetY, measured from the
		// frame's top rather than from the centred sprite, and cloudOffset moves them sideways.
		float cloudsTop = e.background.getHeight() - e.upperClouds.getHeight() + e.offsetY;
		assertColour("upper clouds", upper, frame, e.offsetX + e.cloudOffset + .38f * e.upperClouds.getWidth(),
				cloudsTop + .35f * e.upperClouds.getHeight());
		// In landscape the lower clouds lie below the screen.
		float lowerY = e.background.getHeight() - e.lowerClouds.getHeight() / 2 + e.offsetY;
		if (lowerY < frame.getHeight()) {
			assertColour("lower clouds", lower, frame, e.offsetX - 15 + e.lowerClouds.getWidth() / 2, lowerY);
		}
	}

	@Test
	public void startsAndDrawsEveryLayerUntilHiddenOrSurfaceLost() {
		assertTrue(service.onCreateEngine() instanceof WallpaperMoonBun.WallpaperEngine);
		for (int[] size : new int[][] {{480, 800}, {800, 480}}) {
			BitmapSurface surface = new BitmapSurface(size[0], size[1]);
			WallpaperMoonBun.WallpaperEngine engine = surface.start(service);
			assertEquals(size[0] > size[1], engine.isLandscape);
			assertLayers(engine, surface.bitmap);

			int posted = surface.posted;
			idle(200);
			assertEquals(posted + 10, surface.posted);
			if (engine.isLandscape) {
				engine.onSurfaceDestroyed(surface);
			} else {
				engine.onVisibilityChanged(false);
			}
			posted = surface.posted;
			idle(200);
			assertEquals(posted, surface.posted);
			engine.onDestroy();
		}
	}

	@Test
	public void animationStepsAfterEachFramesTimeAndRandomizesWithinBounds() {
		WallpaperMoonBun.WallpaperEngine e = (WallpaperMoonBun.WallpaperEngine) service.onCreateEngine();
		WallpaperMoonBun.WallpaperEngine.Animation blink = e.new Animation();
		WallpaperMoonBun.WallpaperEngine.AnimationFrame open = e.new AnimationFrame();
		open.setRandomizeTimeToNextFrame(true);
		open.setBoundsForTimeToNextFrame(2000, 5000);
		WallpaperMoonBun.WallpaperEngine.AnimationFrame closed = e.new AnimationFrame();
		blink.addFrame(open);
		blink.addFrame(closed);

		// The first call switches to closed and starts its time, 100 ms by default. So closed
		// shows at 1000 and 1099, and open returns at 1100.
		long now = 1000;
		assertSame(closed, blink.getNextFrame(now));
		assertSame(closed, blink.getNextFrame(now + 99));
		assertSame(open, blink.getNextFrame(now + 100));
		now += 100;
		for (int i = 0; i < 50; i++) {
			// This is read each round because open draws a new time in [2000, 5000) each time it
			// is shown. For example, 3000 from 1100 keeps open through 4099, closed at 4100, and
			// open again at 4200.
			int shown = open.getTimeToNextFrame();
			assertTrue(shown >= 2000 && shown < 5000);
			assertSame(open, blink.getNextFrame(now + shown - 1));
			assertSame(closed, blink.getNextFrame(now + shown));
			now += shown + 100;
			assertSame(open, blink.getNextFrame(now));
		}
	}

	@Test
	public void starSlowsNearTheEndsAndTurnsPastTwentyFiveDegrees() {
		WallpaperMoonBun.WallpaperEngine e = new BitmapSurface(480, 800).start(service);
		e.onVisibilityChanged(false);
		// Robolectric's clock starts at 100 ms, where a lastTime 100 ms back would be 0, a first frame.
		idle(1000);
		// {angle before, direction before, angle after, direction after}, each after a 100 ms gap
		// at the default speed of 25 ms per degree
		float[][] swings = {{0, 1, 4, 1}, {16, 1, 18, 1}, {21, 1, 22, 1}, {26, 1, 24, 0}, {-26, 0, -24, 1}, {-21, 0, -22, 0}};
		// At 25 ms per degree, a 100 ms gap turns 4 degrees at 0, but only 2 at 16 and 1 at 21.
		// Past 25 either way the star turns back: 26 going forward ends at 24 going backward.
		for (float[] swing : swings) {
			e.currentRotation = swing[0];
			e.rotateForward = swing[1] == 1;
			e.lastTime = SystemClock.elapsedRealtime() - 100;
			e.drawFrame();
			assertEquals(swing[2], e.currentRotation, 0);
			assertEquals(swing[3] == 1, e.rotateForward);
		}
		// A gap shorter than the speed still moves the star by its fraction of a degree.
		e.currentRotation = 0;
		e.lastTime = SystemClock.elapsedRealtime() - 20;
		e.drawFrame();
		assertEquals(-0.8f, e.currentRotation, 1e-4);
	}

	@Test
	public void cloudCopiesWrapOnceScrolledOffScreen() {
		WallpaperMoonBun.WallpaperEngine e = new BitmapSurface(480, 800).start(service);
		e.onVisibilityChanged(false);
		int upper = e.upperClouds.getWidth(), lower = e.lowerClouds.getWidth();
		assertEquals(upper, e.cloudNextOffset, 0);
		assertEquals(-lower, e.cloudNextLowerOffset, 0);
		// After (upper + 2) * 80 ms, the first copy of each layer has left the screen.
		idle((upper + 2) * 80);
		// One drawFrame made while hidden takes in the whole idle at once. Afterwards each layer's
		// two copies sit one layer width apart: upper at twice upper and upper, lower at minus
		// twice lower and minus lower.
		e.drawFrame();
		assertEquals(2 * upper, e.cloudOffset, 0);
		assertEquals(upper, e.cloudNextOffset, 0);
		assertEquals(-2 * lower, e.cloudLowerOffset, 0);
		assertEquals(-lower, e.cloudNextLowerOffset, 0);
	}

	@Test
	public void frameDelayFollowsFramesPerSecondWithinOneToFifty() {
		WallpaperMoonBun.WallpaperEngine e = new BitmapSurface(480, 800).start(service);
		idle(1000);
		// A second of visible frames settles the delay at 22 ms.
		assertEquals(22, e.frameDelay);
		e.frameDelay = 49;
		idle(1000);
		// Starting from 49, the delay climbs to 50, the top of its range.
		assertEquals(50, e.frameDelay);
		e.onVisibilityChanged(false);
		e.frameDelay = 2;
		// While hidden, only these drawFrame calls run frames, 100 ms apart, and the delay falls
		// from 2 to 1, the bottom of its range.
		for (int i = 0; i < 11; i++) {
			idle(100);
			e.drawFrame();
		}
		assertEquals(1, e.frameDelay);
	}
}
