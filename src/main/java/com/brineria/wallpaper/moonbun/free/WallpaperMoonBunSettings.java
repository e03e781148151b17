/*
 * Shows the preferences from R.xml.settings, naming their file before loading them so the loaded
 * preferences read and write that file rather than the default one.
 */
package com.brineria.wallpaper.moonbun.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the wallpaper's meta-data names. It writes the preferences file that
 * the engine reads and listens to.
 */
public class WallpaperMoonBunSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("moonbunwallpapersettings");
		addPreferencesFromResource(R.xml.settings);
	}
}
