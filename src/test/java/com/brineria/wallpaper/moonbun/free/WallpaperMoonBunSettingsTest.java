/*
 * Shows that the settings screen and the running wallpaper share one preferences file, and that
 * taps on the wallpaper open that screen. JUnit builds a new instance for each test, so each test
 * starts with a fresh service and an engine already visible on a 480 by 800 BitmapSurface. Pixel
 * checks reuse WallpaperMoonBunTest's colours and helpers.
 */
package com.brineria.wallpaper.moonbun.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperMoonBunSettingsTest {
	final WallpaperMoonBun service = Robolectric.setupService(WallpaperMoonBun.class);
	final BitmapSurface surface = new BitmapSurface(480, 800);
	final WallpaperMoonBun.WallpaperEngine engine = surface.start(service);

	@Test
	public void settingsScreenChangesTheRunningWallpaper() {
		PreferenceActivity settings = Robolectric.buildActivity(WallpaperMoonBunSettings.class).setup().get();
		((CheckBoxPreference) settings.findPreference("showBackgroundClouds")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("showForegroundClouds")).setChecked(false);
		// The frame is drawn by hand, so the pixels checked come after both changes.
		engine.drawFrame();
		// Where the first frame shows each cloud layer, the background now shows.
		WallpaperMoonBunTest.assertClouds(engine, surface.bitmap, WallpaperMoonBunTest.BACKGROUND, WallpaperMoonBunTest.BACKGROUND);

		ListPreference starSpeed = (ListPreference) settings.findPreference("starSpeed");
		assertEquals("Slow", starSpeed.getValue());
		String[] speeds = {"Fast", "Medium", "Slow"};
		int[] millisPerDegree = {10, 17, 25};
		// Each choice reaches the engine at once as milliseconds per degree: Fast 10, Medium 17,
		// Slow 25.
		for (int i = 0; i < speeds.length; i++) {
			starSpeed.setValue(speeds[i]);
			assertEquals(millisPerDegree[i], engine.starSwingSpeed);
		}
		// An unknown value written straight to the file still gives 25. Because Slow was set last,
		// this cannot tell keeping the old speed apart from falling back to Slow.
		service.getSharedPreferences("moonbunwallpapersettings", Context.MODE_PRIVATE).edit()
				.putString("starSpeed", "Fastest").commit();
		assertEquals(25, engine.starSwingSpeed);
	}

	/**
	 * Both events carry time 0, so the gap between taps that the engine sees comes only from the
	 * clock that idle advances.
	 */
	void tap() {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	@Test
	public void doubleTapWithinThreeHundredMillisecondsOpensSettings() {
		shadowOf(service.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(service).setWallpaperComponent(new ComponentName(service, WallpaperMoonBun.class));
		WallpaperMoonBunTest.idle(1000);
		tap();
		assertNull(shadowOf(service).getNextStartedActivity());
		WallpaperMoonBunTest.idle(100);
		tap();
		Intent opened = shadowOf(service).getNextStartedActivity();
		assertEquals(new ComponentName(service, WallpaperMoonBunSettings.class), opened.getComponent());
		// Android needs this flag to start an activity from a context that is not an activity,
		// such as this service.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// 400 ms is past the 300 ms limit, so this tap opens nothing even though it follows a tap
		// that did.
		WallpaperMoonBunTest.idle(400);
		tap();
		assertNull(shadowOf(service).getNextStartedActivity());
		((CheckBoxPreference) Robolectric.buildActivity(WallpaperMoonBunSettings.class).setup().get()
				.findPreference("prefTap")).setChecked(false);
		// With prefTap cleared, a second tap 100 ms later, within the limit, still opens nothing.
		WallpaperMoonBunTest.idle(100);
		tap();
		assertNull(shadowOf(service).getNextStartedActivity());
	}
}
