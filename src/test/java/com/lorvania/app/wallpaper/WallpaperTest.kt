/*
 * Drives the wallpaper feature end to end under Robolectric with native graphics. It starts
 * MainActivity from the manifest's launch intent, clicks the card's controls, and reads back the
 * shadow WallpaperManager, toasts, WallpaperStore and MediaStore. Background work is awaited with
 * waitFor, which idles the main looper between checks. The worker is cancelled after every test,
 * so a scheduled rotation does not carry into the next one. The last tests call
 * WallpaperLockRules, WallpaperRotator's naming and thumbnail scaling, and WallpaperStore's
 * first-start seed directly.
 */
package com.lorvania.app.wallpaper

import android.app.Application
import android.app.WallpaperManager
import android.content.ContentUris
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorvania.app.MainActivity
import com.lorvania.app.R
import com.lorvania.app.databinding.CardWallpaperBinding
import com.lorvania.app.wallpaper.WallpaperLockRules.Step
import com.lorvania.app.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each access shadows the current WallpaperManager instance.
     */
    private val wallpapers get() = shadowOf(WallpaperManager.getInstance(app))

    @After
    fun stopWorker() = WallpaperWorker.cancel(app)

    /** Starts the manifest's launcher activity and returns its card. */
    private fun launch(): CardWallpaperBinding {
        // Checking the component proves the manifest's launcher entry is MainActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The binding is rebuilt from the content view's first child, which is the root onCreate
        // set.
        return CardWallpaperBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    @Test
    fun launcherOpensTheCardOnByDefaultWithTheGallery() {
        val card = launch()
        // The gallery's order and names come from WallpaperRotator.available and displayName.
        val names = (0 until card.wallpaperGallery.childCount)
            .map { (card.wallpaperGallery.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Desert Sand", "Ember", "Forest Moss", "Harbor Dusk"), names)
        assertTrue(card.wallpaperEnabledSwitch.isChecked)
        // First start: the feature is on and its worker rotates at once.
        waitFor("the first rotation") { WallpaperStore.lastRotatedAt(app) > 0L }

        // The content starts visible, so the first click closes it and the second reopens it.
        card.wallpaperCardHeader.performClick()
        assertEquals(View.GONE, card.wallpaperCardContent.visibility)
        assertEquals(app.getString(R.string.wallpaper_chevron_closed), card.wallpaperCardChevron.text)
        card.wallpaperCardHeader.performClick()
        assertEquals(View.VISIBLE, card.wallpaperCardContent.visibility)
        assertEquals(app.getString(R.string.wallpaper_chevron_open), card.wallpaperCardChevron.text)
    }

    @Test
    fun shuffleSetsHomeAndLockAndRecordsThem() {
        // Turning the feature off first keeps the worker from rotating at launch, so the shuffle
        // is the only rotation.
        WallpaperStore.setEnabled(app, false)
        val card = launch()
        // performClick toggles the switch, and its listener stores lock-too.
        card.wallpaperLockSwitch.performClick()
        assertTrue(WallpaperStore.lockToo(app))

        card.wallpaperShuffleButton.performClick()
        // The toast appears only once the background rotation has posted it to the main thread.
        waitFor("the shuffle toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.wallpaper_shuffled), ShadowToast.getTextOfLatestToast())
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK))
        assertTrue(WallpaperStore.lastRotatedAt(app) > 0L)
        // A stored lock id other than -1 is what WallpaperLockRules compares against to recognise
        // its own shuffled lock.
        assertTrue(WallpaperStore.shuffleLockId(app) != -1)
    }

    @Test
    fun galleryTapAppliesThatPicture() {
        WallpaperStore.setEnabled(app, false)
        val card = launch()
        // Child 3 is Harbor Dusk in gallery order.
        card.wallpaperGallery.getChildAt(3).performClick()
        waitFor("the apply toast") { ShadowToast.getTextOfLatestToast() != null }
        // The apply string is formatted with the display name.
        assertEquals("Harbor Dusk applied", ShadowToast.getTextOfLatestToast())
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM))
        // Lock-too is off: the lock screen is left alone.
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK))
        // A file that is not among the bundled assets makes the apply fail.
        assertFalse(WallpaperRotator.applyChosen(app, "not-bundled.jpg", home = true, lock = false))
    }

    @Test
    fun enabledSwitchSchedulesAndCancelsTheWorker() {
        WallpaperStore.setEnabled(app, false)
        val card = launch()
        assertFalse(card.wallpaperEnabledSwitch.isChecked)
        card.wallpaperEnabledSwitch.performClick()
        assertTrue(WallpaperStore.isEnabled(app))
        // Turning the switch on schedules the worker, which rotates at once.
        waitFor("the worker's rotation") { WallpaperStore.lastRotatedAt(app) > 0L }
        val first = WallpaperStore.lastRotatedAt(app)

        card.wallpaperEnabledSwitch.performClick()
        assertFalse(WallpaperStore.isEnabled(app))
        // The main looper runs one second ahead so the cancellation is processed before the switch
        // is turned on again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Cancelled, so turning it on again runs a new worker at once rather than keeping the old.
        card.wallpaperEnabledSwitch.performClick()
        // Only a later timestamp proves that a new run happened.
        waitFor("a new worker's rotation") { WallpaperStore.lastRotatedAt(app) > first }
    }

    @Test
    fun saveToPhotosCopiesTheAssetThroughMediaStore() {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // The copy is saved as wallpaper- plus the file name and must no longer be pending once
        // the call returns.
        assertTrue(WallpaperRotator.saveToPhotos(app, "ember-wall-04.jpg"))
        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.IS_PENDING)
        val (id, pending) = app.contentResolver.query(
            images, columns, "${MediaStore.Images.Media.DISPLAY_NAME} = ?", arrayOf("wallpaper-ember-wall-04.jpg"), null,
        )!!.use { assertTrue(it.moveToFirst()); it.getLong(0) to it.getInt(1) }
        assertEquals(0, pending)
        val saved = app.contentResolver.openInputStream(ContentUris.withAppendedId(images, id))!!.use { it.readBytes() }
        // The saved bytes must equal the asset under wallpapers/ exactly.
        assertArrayEquals(app.assets.open("wallpapers/ember-wall-04.jpg").use { it.readBytes() }, saved)

        // A name with no bundled asset fails and adds no row, so exactly one image exists.
        assertFalse(WallpaperRotator.saveToPhotos(app, "elsewhere.jpg"))
        assertEquals(1, app.contentResolver.query(images, columns, null, null, null)!!.use { it.count })
    }

    @Test
    fun lockRulesDecide() {
        // By default lock-too is off, no ids are stored and home has rotated.
        fun decide(lockToo: Boolean = false, current: Int, shuffle: Int = -1, neutral: Int = -1, rotated: Boolean = true) =
            WallpaperLockRules.decide(lockToo, current, shuffle, neutral, rotated)
        assertEquals(Step.SHUFFLE, decide(lockToo = true, current = Int.MIN_VALUE))
        // Int.MIN_VALUE marks an unreadable lock id; it leaves the lock alone even when the stored
        // shuffle id holds the same value, because that check comes first.
        assertEquals(Step.LEAVE, decide(current = Int.MIN_VALUE, shuffle = Int.MIN_VALUE))
        // 12 equals the last shuffle id, so the lock is painted plain; 13 equals the last neutral
        // id, so it is left as it is.
        assertEquals(Step.NEUTRAL, decide(current = 12, shuffle = 12))
        assertEquals(Step.LEAVE, decide(current = 13, neutral = 13))
        // No lock picture of its own: it shows home's art once home has rotated.
        assertEquals(Step.NEUTRAL, decide(current = -1))
        assertEquals(Step.LEAVE, decide(current = -1, rotated = false))
        // The user's own lock picture.
        assertEquals(Step.LEAVE, decide(current = 40, shuffle = 12))
    }

    @Test
    fun displayNameThumbnailAndFirstStartSeed() {
        // These cases show a trailing number and a wall part dropped before title-casing; a file
        // with no number is title-cased whole, and wall-01.jpg comes back unchanged.
        assertEquals("Harbor Dusk", WallpaperRotator.displayName("harbor-dusk-01.jpg"))
        assertEquals("Ember", WallpaperRotator.displayName("ember-wall-04.jpg"))
        assertEquals("Spy Vs Strategist Glass", WallpaperRotator.displayName("spy-vs-strategist-glass.jpg"))
        assertEquals("wall-01.jpg", WallpaperRotator.displayName("wall-01.jpg"))

        // 360 px wide: a sample of 4 is the largest that still reaches 90 px.
        assertEquals(90, WallpaperRotator.thumbnail(app, "ember-wall-04.jpg", 90)!!.width)
        // At 91 px, a sample of 4 would fall short at 90, so a sample of 2 is used and the width
        // is 360 / 2 = 180.
        assertEquals(180, WallpaperRotator.thumbnail(app, "ember-wall-04.jpg", 91)!!.width)
        // A missing asset gives no thumbnail.
        assertNull(WallpaperRotator.thumbnail(app, "missing.jpg", 90))

        // ensureDefault returns true only when it seeds the default, which is on; after an
        // explicit off it returns false and keeps the off.
        assertTrue(WallpaperStore.ensureDefault(app))
        assertTrue(WallpaperStore.isEnabled(app))
        WallpaperStore.setEnabled(app, false)
        assertFalse(WallpaperStore.ensureDefault(app))
        assertFalse(WallpaperStore.isEnabled(app))
    }
}
