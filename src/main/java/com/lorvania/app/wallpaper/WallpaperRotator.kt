/*
 * Chooses bundled JPEG pictures from the app's wallpapers asset folder and sets them as
 * home-screen and lock-screen wallpapers through WallpaperManager. It also supplies display names,
 * thumbnails and gallery copies of the same files for a settings screen. The random path is
 * rotate, usually reached through rotateInBackground: it lists the assets, picks the home picture,
 * asks WallpaperLockRules.decide what to do with the lock screen using ids stored in
 * WallpaperStore, applies that lock step, then sets the home picture. Every wallpaper write goes
 * through applyAsset or applyPlainLock, which return the new wallpaper id or null so callers can
 * record it.
 */
package com.lorvania.app.wallpaper

import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import com.lorvania.app.util.QuietLog

/**
 * The wallpaper rotator: swaps the home-screen wallpaper — and optionally the lock screen — for one
 * of the pictures bundled in assets/wallpapers.
 *
 * Applying a wallpaper is a single ordinary [WallpaperManager] call.
 */
object WallpaperRotator {

    private const val TAG = "LorvaNia/Wallpaper"
    /**
     * Every asset path here is built as DIR/name, so the names returned by available never carry
     * the folder prefix.
     */
    private const val DIR = "wallpapers"

    /** The wallpapers bundled in assets/wallpapers, sorted for a stable UI order. */
    fun available(context: Context): List<String> = runCatching {
        // AssetManager.list may return null or throw, and both cases end as an empty list, which
        // callers treat as nothing to apply; only names ending in .jpg, in any letter case, are
        // kept.
        context.assets.list(DIR)
            ?.filter { it.endsWith(".jpg", ignoreCase = true) }
            ?.sorted()
            .orEmpty()
    }.getOrDefault(emptyList())

    /** Rotate on a background thread — decoding full-size JPEGs has no place on a UI or binder thread. */
    fun rotateInBackground(context: Context, onDone: ((Boolean) -> Unit)? = null) {
        // The application context is captured so the worker thread does not keep an Activity alive
        // during the decode.
        val appContext = context.applicationContext
        Thread(
            {
                // Any exception from rotate becomes false, so onDone fires exactly once with a
                // result; it runs on the worker thread, not the caller's thread.
                val ok = runCatching { rotate(appContext) }.getOrDefault(false)
                onDone?.invoke(ok)
            },
            "kg-wallpaper",
        ).start()
    }

    /**
     * Pick a random wallpaper for the home screen, then let [WallpaperLockRules.decide] say whether
     * the lock screen moves and by what rule (match with another shuffled picture or paint a plain
     * lock). Returns true if the picture was applied to the home screen.
     */
    fun rotate(context: Context): Boolean {
        val names = available(context)
        // Both guards return before anything is written; the empty check also keeps names.random()
        // below from throwing on an empty list.
        if (names.isEmpty()) {
            QuietLog.w(TAG, "no bundled wallpapers found in assets/wallpapers")
            return false
        }
        val wm = WallpaperManager.getInstance(context) ?: return false
        val homeName = names.random()

        // Decide where the lock screen goes BEFORE we touch it. The getWallpaperId read may throw;
        // Int.MIN_VALUE then stands for "unknown".
        val lockToo = WallpaperStore.lockToo(context)
        // The lock id is read before any setBitmap call, because setting either screen can change
        // it; decide compares it with the ids stored from earlier runs.
        val currentLockId =
            runCatching { wm.getWallpaperId(WallpaperManager.FLAG_LOCK) }.getOrDefault(Int.MIN_VALUE)
        // hasRotated is true once noteRotated has stored a timestamp, meaning at least one home
        // rotation has succeeded before.
        when (
            WallpaperLockRules.decide(
                lockTooOn = lockToo,
                currentLockId = currentLockId,
                lastShuffleLockId = WallpaperStore.shuffleLockId(context),
                lastNeutralLockId = WallpaperStore.neutralLockId(context),
                hasRotated = WallpaperStore.lastRotatedAt(context) > 0L,
            )
        ) {
            WallpaperLockRules.Step.SHUFFLE -> {
                // With two or more pictures the lock screen gets one that differs from home; with
                // exactly one, both screens share it. For names a, b and c with home b, the lock
                // gets a or c.
                val shuffleName = if (names.size > 1) (names - homeName).random() else homeName
                // The id is stored only when setBitmap succeeded; a null result leaves both stored
                // ids unchanged.
                applyAsset(context, wm, shuffleName, WallpaperManager.FLAG_LOCK)?.let { id ->
                    WallpaperStore.noteLockSet(context, id, neutral = false)
                }
            }

            // Recording the id as neutral also clears the stored shuffle id.
            WallpaperLockRules.Step.NEUTRAL -> applyPlainLock(wm)?.let { id ->
                WallpaperStore.noteLockSet(context, id, neutral = true)
            }

            WallpaperLockRules.Step.LEAVE -> Unit // leave the lock screen as it is
        }

        // Home is set last, and only this write decides the return value and whether the rotation
        // time is stored; the lock step's outcome does not affect either.
        val applied = applyAsset(context, wm, homeName, WallpaperManager.FLAG_SYSTEM) != null
        if (applied) {
            WallpaperStore.noteRotated(context)
        }
        return applied
    }

    /**
     * Decode one bundled JPEG and set it on [which] (FLAG_SYSTEM home / FLAG_LOCK lock), returning
     * the system wallpaper id the manager assigned (or null on failure) so the caller can record it.
     */
    private fun applyAsset(context: Context, wm: WallpaperManager, name: String, which: Int): Int? =
        try {
            // use closes the stream even when decoding returns null; that early return exits
            // applyAsset with null without logging.
            context.assets.open("$DIR/$name").use { input ->
                val bitmap = BitmapFactory.decodeStream(input) ?: return null
                try {
                    // allowBackup = true: the wallpaper rides along in device backups.
                    wm.setBitmap(bitmap, null, true, which)
                } finally {
                    // The full-size bitmap is recycled whether setBitmap returns or throws.
                    bitmap.recycle()
                }
            }
        } catch (t: Throwable) {
            // Any failure, including running out of memory on a full-size decode, is logged and
            // reported as null.
            QuietLog.w(TAG, "setBitmap(which=$which) from $name failed", t)
            null
        }

    /**
     * A human name for a bundled wallpaper file, for the settings list and the toast.
     * "spy-vs-strategist-01.jpg" → "Spy Vs Strategist" — purely numeric parts and the word "wall"
     * are dropped wherever they appear. Non-numeric parts are kept ("spy-vs-strategist-glass" →
     * "Spy Vs Strategist Glass"). Falls back to the file name if nothing is left.
     */
    fun displayName(file: String): String =
        file.substringBeforeLast('.')
            .split('-')
            .filter { it.isNotEmpty() && it != "wall" && it.any { c -> !c.isDigit() } }
            .joinToString(" ") { part -> part.replaceFirstChar { it.uppercaseChar() } }
            .ifEmpty { file }

    /**
     * Apply one specific bundled wallpaper to the chosen screen(s); the random [rotate] path shares
     * the same platform calls. @param home set the home screen. @param lock set the lock screen.
     */
    fun applyChosen(context: Context, file: String, home: Boolean, lock: Boolean): Boolean {
        // Names not listed in the asset folder are rejected before anything is opened or decoded.
        if (file !in available(context)) return false
        val wm = WallpaperManager.getInstance(context) ?: return false
        var ok = true
        // Lock is set before home, as in rotate; a failure on one screen does not stop the other,
        // and any failure makes the result false. With both flags off nothing is written and the
        // result is true.
        if (lock && applyAsset(context, wm, file, WallpaperManager.FLAG_LOCK) == null) ok = false
        if (home) {
            if (applyAsset(context, wm, file, WallpaperManager.FLAG_SYSTEM) == null) ok = false
        }
        return ok
    }

    /**
     * A small preview bitmap of one bundled wallpaper — decoded with `inSampleSize` so the
     * full-resolution JPEG never lands on the heap. Returns null if the asset can't be decoded.
     */
    fun thumbnail(context: Context, file: String, widthPx: Int): Bitmap? = try {
        // This first pass reads only the image dimensions into bounds and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.assets.open("$DIR/$file").use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // The power-of-two sample doubles while the next halved width would still reach widthPx.
        // For example, with a 2400 px wide image and widthPx 300, the sample goes 1, 2, 4, 8
        // (2400/8 = 300); then 2400/16 = 150 stops the loop, giving a 300 px thumbnail. A
        // non-positive outWidth leaves the sample at 1, and a widthPx below 1 counts as 1.
        while (bounds.outWidth / (sample * 2) >= widthPx.coerceAtLeast(1)) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.RGB_565 // previews don't need ARGB_8888
        }
        // The asset is opened a second time because the first stream was consumed by the bounds
        // pass; a null result from decodeStream is returned as is.
        context.assets.open("$DIR/$file").use { BitmapFactory.decodeStream(it, null, opts) }
    } catch (_: Throwable) {
        null
    }

    /** Whether [saveToPhotos] can work on this device (API 29+). */
    fun canSaveToPhotos(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Save one bundled wallpaper into the device gallery via MediaStore, under
     * Pictures/Wallpapers, as a pending entry that is published once the copy is done.
     *
     * Returns false below API 29 or if the copy fails.
     */
    fun saveToPhotos(context: Context, file: String): Boolean {
        if (!canSaveToPhotos()) return false
        if (file !in available(context)) return false
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            // The gallery name is the asset name with a prefix added, so sunset.jpg is saved as
            // wallpaper-sunset.jpg.
            put(MediaStore.Images.Media.DISPLAY_NAME, "wallpaper-$file")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Wallpapers")
            // IS_PENDING 1 hides the entry from other apps while its bytes are written; the update
            // below clears it once the copy finishes.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // A thrown or null insert returns false before any bytes are written.
        val uri = runCatching {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }.getOrNull() ?: return false
        return try {
            // A null output stream throws here and takes the catch path, which deletes the
            // inserted entry.
            resolver.openOutputStream(uri)!!.use { out ->
                context.assets.open("$DIR/$file").use { input -> input.copyTo(out) }
            }
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                null,
                null,
            )
            true
        } catch (t: Throwable) {
            QuietLog.w(TAG, "saving $file to Photos failed", t)
            // Don't leave a half-written pending entry behind.
            runCatching { resolver.delete(uri, null, null) }
            false
        }
    }

    /**
     * Paint a plain dark lock-screen picture in place of shuffled art. @return the resulting
     * system wallpaper id, or null.
     */
    private fun applyPlainLock(wm: WallpaperManager): Int? = try {
        // A small flat color is plenty for a lock screen — no need for a full-res bitmap.
        val bitmap = Bitmap.createBitmap(270, 585, Bitmap.Config.ARGB_8888)
        try {
            bitmap.eraseColor(PLAIN_LOCK_COLOR)
            // This is the same write as in applyAsset, but only on FLAG_LOCK; its returned id goes
            // to noteLockSet as a neutral lock.
            wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK)
        } finally {
            bitmap.recycle()
        }
    } catch (t: Throwable) {
        QuietLog.w(TAG, "plain lock picture failed", t)
        null
    }

    /** A dark slate. */
    private const val PLAIN_LOCK_COLOR = 0xFF101216.toInt()
}
