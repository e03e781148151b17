/*
 * Stand-in for the host class android.app.wallpaper.WallpaperDescription, for tests only.
 * It belongs to Android SDK 36. Robolectric 4.18.1's WallpaperManager shadow names it, and on
 * SDK 35 its first use throws NoClassDefFoundError without it. The wallpaper's code never uses it.
 */
package android.app.wallpaper;

/**
 * Has no members here, unlike the Android class, which has a Builder and getters describing a
 * wallpaper.
 */
public final class WallpaperDescription {
}
