/*
 * Stand-in for a platform class of Android 16 (API 36), which the SDK 35 platform jar lacks.
 * Robolectric 4.18.1's WallpaperManager shadow names it in its method signatures, so without it
 * the shadow cannot load and every WallpaperManager call fails on SDK 35. The shadow only uses it
 * through API 36 calls, so it needs no members here. On the test class path only.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
