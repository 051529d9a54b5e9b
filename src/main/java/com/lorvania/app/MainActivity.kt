/*
 * Builds the wallpaper card from its view binding, seeds the stored default, schedules the
 * rotation worker when the feature is enabled, and then wires the card's controls. The two
 * switches write to WallpaperStore, and the enabled switch also schedules or cancels
 * WallpaperWorker. Shuffle and gallery taps run WallpaperRotator work off the UI thread and report
 * back through toasts posted on the UI thread. The gallery is a row of text views, one per picture
 * from WallpaperRotator.available, each with its thumbnail drawn above its name.
 */
package com.lorvania.app

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.lorvania.app.databinding.CardWallpaperBinding
import com.lorvania.app.wallpaper.WallpaperRotator
import com.lorvania.app.wallpaper.WallpaperStore
import com.lorvania.app.wallpaper.WallpaperWorker

/** The launcher activity: the wallpaper card. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val card = CardWallpaperBinding.inflate(layoutInflater)
        setContentView(card.root)
        // On by default at the first start.
        WallpaperStore.ensureDefault(this)
        // The flag is read after ensureDefault, so a first start already schedules the worker, and
        // every later launch schedules it again while the feature stays enabled.
        if (WallpaperStore.isEnabled(this)) WallpaperWorker.schedule(this)
        bind(card)
    }

    private fun bind(card: CardWallpaperBinding) {
        card.wallpaperCardHeader.setOnClickListener {
            // Content counts as closed whenever it is not VISIBLE, whether GONE or INVISIBLE, so a
            // click opens it from either state and shows the open chevron.
            val open = card.wallpaperCardContent.visibility != View.VISIBLE
            card.wallpaperCardContent.visibility = if (open) View.VISIBLE else View.GONE
            card.wallpaperCardChevron.setText(
                if (open) R.string.wallpaper_chevron_open else R.string.wallpaper_chevron_closed)
        }

        // The checked state is set before the listener is attached, so restoring it neither writes
        // back to the store nor schedules the worker.
        card.wallpaperEnabledSwitch.isChecked = WallpaperStore.isEnabled(this)
        card.wallpaperEnabledSwitch.setOnCheckedChangeListener { _, on ->
            WallpaperStore.setEnabled(this, on)
            if (on) WallpaperWorker.schedule(this) else WallpaperWorker.cancel(this)
        }

        // Only the stored setting changes here; a gallery tap reads it later, when its apply
        // thread runs.
        card.wallpaperLockSwitch.isChecked = WallpaperStore.lockToo(this)
        card.wallpaperLockSwitch.setOnCheckedChangeListener { _, on ->
            WallpaperStore.setLockToo(this, on)
        }

        card.wallpaperShuffleButton.setOnClickListener {
            // The callback gets whether the rotation succeeded, and toast posts to the UI thread
            // whichever thread makes the call.
            WallpaperRotator.rotateInBackground(this) { ok ->
                toast(getString(if (ok) R.string.wallpaper_shuffled else R.string.wallpaper_shuffle_failed))
            }
        }

        // Thumbnail width in pixels is 72 dp times density, truncated; at density 2.0 that is 144
        // px, and the padding below is an eighth of it, 18 px.
        val thumbWidth = (THUMB_DP * resources.displayMetrics.density).toInt()
        for (file in WallpaperRotator.available(this)) {
            val name = WallpaperRotator.displayName(file)
            card.wallpaperGallery.addView(TextView(this).apply {
                text = name
                gravity = Gravity.CENTER
                setPadding(thumbWidth / 8, thumbWidth / 8, thumbWidth / 8, 0)
                // A thumbnail that cannot be made comes back null, and the name is shown without
                // an image.
                WallpaperRotator.thumbnail(context, file, thumbWidth)?.let {
                    setCompoundDrawablesWithIntrinsicBounds(null, BitmapDrawable(resources, it), null, null)
                }
                setOnClickListener { apply(file, name) }
            })
        }
    }

    /** Applies one bundled picture off the UI thread: home, and lock when lock-too is on. */
    private fun apply(file: String, name: String) {
        // A new named thread is started for each tap, and lockToo is read on that thread, so the
        // switch's state at that moment decides the lock screen.
        Thread({
            val ok = WallpaperRotator.applyChosen(this, file, home = true, lock = WallpaperStore.lockToo(this))
            // Both the success string and the failure string take the display name as their format
            // argument.
            toast(getString(if (ok) R.string.wallpaper_applied else R.string.wallpaper_apply_failed, name))
        }, "kg-wallpaper-apply").start()
    }

    /**
     * Toasts are shown from the UI thread, so callers on background threads come through
     * runOnUiThread.
     */
    private fun toast(text: String) = runOnUiThread {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        const val THUMB_DP = 72
    }
}
