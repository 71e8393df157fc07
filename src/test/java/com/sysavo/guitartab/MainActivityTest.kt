/*
 * Robolectric tests that drive MainActivity only through clicks on its buttons. They check the six
 * tab lines, the MediaPlayer and SoundPool, toasts, log lines and the public Pictures folder.
 * Before each test, launch builds a fresh activity and wires the shadow media player so that any
 * raw resource can be played and then compared. Every click idles the main looper, so work the
 * activity posts runs before the assertions. Ads are counted from the log lines that the stub
 * InterstitialAd writes when shown.
 */
package com.sysavo.guitartab

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var player: MediaPlayer

    /** Starts the app as Android does: the launcher intent of the manifest, resolved by the PackageManager. */
    @Before
    fun launch() {
        // The transform names each raw-resource data source by its offset, so the source helper
        // and the player's data source compare equal for the same resource.
        DataSource.setFileDescriptorTransform { _, offset -> "raw@$offset" }
        // Gives every data source media info, 100 ms long and ready without delay, so the shadow
        // player can prepare and play any note.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // The field always holds the most recently created MediaPlayer; tests read its shadow
        // after a click to see what it last played.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val app = RuntimeEnvironment.getApplication()
        // The double-bang fails the setup if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(Class.forName(name) as Class<MainActivity>, intent).setup()
        activity = controller.get()
    }

    @Test
    fun launcherIntentShowsSixEmptyLinesAndTwentyOneButtons() {
        assertEquals(List(6) { "" }, lines())
        val buttons = activity.window.decorView.touchables.filterIsInstance<Button>()
        assertEquals(21, buttons.size)
        // Each button must have text, be shown and have some part of it within the visible window.
        buttons.forEach { assertTrue(it.text.isNotEmpty() && it.isShown && it.getGlobalVisibleRect(android.graphics.Rect())) }
    }

    @Test
    fun tabButtonWritesItsFretPlaysItsNoteAndTheLinesFollowIt() {
        click(R.id.btn_22)
        // One tap on btn_22 puts "0" plus two spaces on the fifth line and pads every other line
        // with five spaces, so the columns stay aligned.
        assertEquals(listOf("     ", "     ", "     ", "     ", "0  ", "     "), lines())
        assertEquals(source(R.raw.note_3), shadowOf(player).dataSource)
        assertTrue(player.isPlaying)

        click(R.id.btn_91)
        // The first line keeps the five spaces of the earlier column and then shows "3" plus two
        // spaces.
        assertEquals("     3  ", lines()[0])
        assertEquals(source(R.raw.note_16), shadowOf(player).dataSource)

        // Seventy more taps make the lines wider than the screen, and every scroll view must end
        // at its right edge, or at 0 when its content fits.
        repeat(70) { click(R.id.btn_11) }
        val scrollViews = (1..6).map { activity.findViewById<HorizontalScrollView>(id("scrollView$it")) }
        assertTrue(scrollViews[0].scrollX > 0)
        scrollViews.forEach { assertEquals(maxOf(0, it.getChildAt(0).width - it.width), it.scrollX) }
    }

    @Test
    fun backRemovesOnlyTheNewestTabAndNote() {
        // Back with nothing entered leaves the lines unchanged.
        click(R.id.btn_back)
        assertEquals(List(6) { "" }, lines())

        click(R.id.btn_22)
        val afterFirst = lines()
        click(R.id.btn_11)
        click(R.id.btn_back)
        assertEquals(afterFirst, lines())

        // After Back, Play loads only note_3, which shows that the removed note was dropped from
        // the notes to play as well.
        val pool = playOnceLoaded(R.raw.note_3)
        assertTrue(pool.wasResourcePlayed(R.raw.note_3))
        assertFalse(pool.wasResourcePlayed(R.raw.note_0))
    }

    @Test
    fun clearEmptiesLinesAndNotesAndPlaysCleanSound() {
        click(R.id.btn_22)
        click(R.id.btn_trash)
        assertEquals(List(6) { "" }, lines())
        // Clearing plays clean_sound through the MediaPlayer, not through the sound pool.
        assertEquals(source(R.raw.clean_sound), shadowOf(player).dataSource)

        click(R.id.btn_11)
        val pool = playOnceLoaded(R.raw.note_0)
        assertTrue(pool.wasResourcePlayed(R.raw.note_0))
        assertFalse(pool.wasResourcePlayed(R.raw.note_3))
    }

    @Test
    fun playPlaysEveryEnteredNoteOnceLoaded() {
        click(R.id.btn_22)
        click(R.id.btn_11)
        click(R.id.btn_play)
        // The pool is read after Play, because each Play creates its own SoundPool.
        val pool = shadowOf(activity.soundPool)
        // No note plays before its sample is reported as loaded.
        assertFalse(pool.wasResourcePlayed(R.raw.note_3))
        pool.notifyResourceLoaded(R.raw.note_3, true)
        val first = pool.getResourcePlaybacks(R.raw.note_3).single().soundId
        assertFalse(pool.wasResourcePlayed(R.raw.note_0))
        // The second note waits for 500 ms of main-looper time, which idle() alone would not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val second = pool.getResourcePlaybacks(R.raw.note_0).single().soundId
        assertTrue(first < second)
    }

    @Test
    fun everyThirdBackClearAndPlayPressShowsAnAd() {
        var shown = 0
        for (button in listOf(R.id.btn_back, R.id.btn_trash, R.id.btn_play)) {
            click(button)
            // Two presses add no ad and the third adds exactly one; the tally carries across the
            // three buttons.
            click(button)
            assertEquals(shown, adsShown())
            click(button)
            assertEquals(++shown, adsShown())
        }
    }

    @Test
    fun closingTheScreenUnbindsAndReleasesThePlayer() {
        // Closing must remove the button listeners and release the player, whose shadow then
        // reports END.
        controller.pause().stop().destroy()
        assertFalse(activity.findViewById<View>(R.id.btn_save).hasOnClickListeners())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun saveWithPermissionWritesOnePicturePerSaveAndShowsOneAd() {
        // Granting both permissions lets Dexter pass without starting its own permission screen.
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(R.id.btn_save)
        click(R.id.btn_save)
        val pictures = pictures()
        // Two saves must write two separate non-empty files.
        assertEquals(2, pictures.size)
        assertTrue(pictures.all { it.length() > 0 })
        assertEquals("image saved to your gallery", ShadowToast.getTextOfLatestToast())
        assertEquals(1, adsShown())
    }

    @Test
    fun saveWithPermissionDeniedSavesNothing() {
        // No permission was granted, so Dexter starts DexterActivity; the test builds that
        // activity from the started intent and answers every request with a denial.
        click(R.id.btn_save)
        val dexter = Robolectric.buildActivity(
            DexterActivity::class.java, shadowOf(activity.application).nextStartedActivity).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Idling delivers the denial back to the app's listener before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("please accept permission", ShadowToast.getTextOfLatestToast())
        assertEquals(0, pictures().size)
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // idle() runs only tasks that are already due; delayed work needs idleFor.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses Play, then reports the [loaded] sample as loaded in the new sound pool. */
    private fun playOnceLoaded(loaded: Int): ShadowSoundPool {
        click(R.id.btn_play)
        // The new pool's load callback fires only when the test reports the sample as loaded.
        return shadowOf(activity.soundPool).also { it.notifyResourceLoaded(loaded, true) }
    }

    /**
     * Ids are looked up by name because the lines and scroll views are numbered 1 to 6.
     */
    private fun id(name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)

    private fun lines() = (1..6).map { activity.findViewById<TextView>(id("line$it")).text.toString() }

    private fun source(raw: Int) = activity.resources.openRawResourceFd(raw).use { DataSource.toDataSource(it.fileDescriptor, it.startOffset, it.declaredLength) }

    /**
     * Counts the log lines that the stub InterstitialAd.show writes.
     */
    private fun adsShown() = ShadowLog.getLogsForTag("InterstitialAd").size

    /**
     * listFiles returns null when the folder does not exist, which orEmpty turns into zero
     * pictures.
     */
    private fun pictures() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles().orEmpty().toList()
}
