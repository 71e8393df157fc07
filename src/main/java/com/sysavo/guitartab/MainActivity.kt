/*
 * Builds a guitar-tab editor screen where each of 17 fret buttons adds a fret number to one of six
 * text lines, pads the other lines and plays that note. Each tap pushes the line index and the
 * note index onto two matching lists. Back pops both lists to undo the last tap, clear empties
 * everything, and play loads every recorded note into a new SoundPool and plays them 500 ms apart.
 * Save asks for storage permissions and then stores a screenshot of the lines. Interstitial ads
 * appear on the first save and on every third press of clear, back or play.
 */
package com.sysavo.guitartab

import android.Manifest
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.Unbinder

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import github.nisrulz.screenshott.ScreenShott

import java.util.HashSet

class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Press counters that are never reset while the activity lives, so the modulo checks fire on
     * the 3rd, 6th, 9th press and so on.
     */
    private var backBtnClickCount = 0
    private var playBtnClickCount = 0
    private var trashBtnClickCount = 0
    /**
     * Stack of line indexes (0 to 5), one per tap, kept in step with selectedNotes: both grow in
     * processTabClick, shrink together on back and empty together on clear.
     */
    private var lastIndexArr = mutableListOf<Int>()
    private var lines = mutableListOf<TextView>()
    private var tabs = mutableListOf<Button>()
    private var scrollViews = mutableListOf<HorizontalScrollView>()
    /**
     * Tab indexes (0 to 16) in tap order; each one names a raw resource note_N used by both
     * single-note and sequential playback.
     */
    private var selectedNotes = mutableListOf<Int>()
    /**
     * One player shared by every tap and by the clear sound; because it is reset for each sound, a
     * new tap cuts off the note still playing.
     */
    private var mediaPlayer: MediaPlayer? = null
    lateinit var unbinder: Unbinder

    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Set on the first save press so that only that save shows an interstitial.
     */
    private var saveAds = false

    var soundPool: SoundPool? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before bind and initViews, because both look up views in it.
        setContentView(R.layout.activity_main)
        mediaPlayer = MediaPlayer()
        unbinder = ButterKnife.bind(this)
        initViews()
        MobileAds.initialize(this) {}
        findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder()
                .build()
        )
    }

    private fun showInterstitialAd() {
        // A fresh interstitial is built and loaded on each call, and the listener shows it as soon
        // as loading finishes.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.ads_interstitial)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                if (mInterstitialAd.isLoaded)
                    mInterstitialAd.show()
            }
        }
    }

    private fun initViews() {
        // The lists line up by position: lines[i] sits inside scrollViews[i], and line index 0 is
        // line1.
        scrollViews.add(findViewById(R.id.scrollView1))
        scrollViews.add(findViewById(R.id.scrollView2))
        scrollViews.add(findViewById(R.id.scrollView3))
        scrollViews.add(findViewById(R.id.scrollView4))
        scrollViews.add(findViewById(R.id.scrollView5))
        scrollViews.add(findViewById(R.id.scrollView6))

        lines.add(findViewById(R.id.line1))
        lines.add(findViewById(R.id.line2))
        lines.add(findViewById(R.id.line3))
        lines.add(findViewById(R.id.line4))
        lines.add(findViewById(R.id.line5))
        lines.add(findViewById(R.id.line6))

        tabs.add(findViewById(R.id.btn_11))
        tabs.add(findViewById(R.id.btn_12))
        tabs.add(findViewById(R.id.btn_21))
        tabs.add(findViewById(R.id.btn_22))
        tabs.add(findViewById(R.id.btn_31))
        tabs.add(findViewById(R.id.btn_32))
        tabs.add(findViewById(R.id.btn_41))
        tabs.add(findViewById(R.id.btn_42))
        tabs.add(findViewById(R.id.btn_51))
        tabs.add(findViewById(R.id.btn_52))
        tabs.add(findViewById(R.id.btn_61))
        tabs.add(findViewById(R.id.btn_62))
        tabs.add(findViewById(R.id.btn_71))
        tabs.add(findViewById(R.id.btn_72))
        tabs.add(findViewById(R.id.btn_81))
        tabs.add(findViewById(R.id.btn_82))
        tabs.add(findViewById(R.id.btn_91))

        tabs.forEachIndexed { index, item ->
            item.setOnClickListener(this)
            // The list position is stored as the tag, and onClick reads it back to choose the
            // string line and the fret.
            item.setTag(R.string.tab_tag, index)
        }
    }

    private fun playSoundsSequentially() {
        val soundIds = HashSet<Int>()
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

        // A new SoundPool is built on every play press, once the previous one is released.
        soundPool?.release()
        soundPool = SoundPool.Builder()
            .setMaxStreams(1000)
            .setAudioAttributes(audioAttributes)
            .build()

        if (selectedNotes.isNotEmpty()) {
            selectedNotes.forEach {
                // Loading is asynchronous, so the set keeps the sample ids returned here for the
                // load listener to play.
                val resId = resources.getIdentifier("note_$it", "raw", packageName)
                val soundId = soundPool!!.load(this, resId, 1)
                soundIds.add(soundId)
            }
            // The listener runs once for each finished load. It clears the set after its first
            // run, so later callbacks find nothing to play. With three notes, the first plays at
            // once, the second after 500 ms and the third after 1000 ms.
            soundPool?.setOnLoadCompleteListener { soundPool, sampleId, status ->
                soundIds.forEachIndexed { index, soundId ->
                    if (index == 0) {
                        soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
                        return@forEachIndexed
                    } else {
                        // Plays each later note 500 ms after the one before it, without blocking
                        // the main thread.
                        window.decorView.postDelayed(
                            { soundPool.play(soundId, 1f, 1f, 1, 0, 1f) }, 500L * index
                        )
                    }
                }
                soundIds.clear()
            }
        }
    }

    override fun onClick(v: View) {
        if (v.getTag(R.string.tab_tag) != null) {
            // Maps each tab button to its string line, shown fret and note index
            when (v.getTag(R.string.tab_tag) as Int) {
                // Example: tag 2 puts fret "3" on line index 5 (line6) and plays note_2. As tags
                // rise, lines fill from index 5 down to 0, with three frets per line except line
                // index 2, which has two.
                0 -> processTabClick(5, "0", 0)
                1 -> processTabClick(5, "1", 1)
                2 -> processTabClick(5, "3", 2)
                3 -> processTabClick(4, "0", 3)
                4 -> processTabClick(4, "2", 4)
                5 -> processTabClick(4, "3", 5)
                6 -> processTabClick(3, "0", 6)
                7 -> processTabClick(3, "2", 7)
                8 -> processTabClick(3, "3", 8)
                9 -> processTabClick(2, "0", 9)
                10 -> processTabClick(2, "2", 10)
                11 -> processTabClick(1, "0", 11)
                12 -> processTabClick(1, "1", 12)
                13 -> processTabClick(1, "3", 13)
                14 -> processTabClick(0, "0", 14)
                15 -> processTabClick(0, "1", 15)
                16 -> processTabClick(0, "3", 16)
            }
        }
    }

    private fun processTabClick(
        lineIndex: Int,
        value: String,
        tabIndex: Int
    ) {
        // Both stacks are pushed together, so back can undo this tap later.
        lastIndexArr.add(lineIndex)
        selectedNotes.add(tabIndex)

        lines[lineIndex].text = lines[lineIndex].text.toString() + value

        // Starting from empty lines, tapping tag 2 gives line index 5 "3  " and every other line "
        // ". Each tap widens the other lines by exactly five characters, which back relies on when
        // it removes them.
        lines.forEachIndexed { index, item ->
            if (index == lineIndex) {
                item.text = item.text.toString() + "  "
            } else {
                item.text = item.text.toString() + "     "
            }
        }

        // Each line follows the newest tab, once the new text is laid out.
        scrollViews.forEach {
            // Posting waits until the new text has been laid out, so the child width includes it;
            // scrolling to that width lands at the right end.
            it.post { it.scrollTo(it.getChildAt(0).width, 0) }
        }

        playSingleSound(resources.getIdentifier("note_$tabIndex", "raw", packageName))
    }

    private fun playSingleSound(resId: Int) {
        val afd = resources.openRawResourceFd(resId)
        with(mediaPlayer) {
            // Resetting returns the player to idle, so a new data source can be set whether the
            // last sound is still playing or has finished.
            this?.reset()
            this?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
            // The synchronous prepare blocks until the clip is ready.
            this?.prepare()
            this?.setOnPreparedListener { it.start() }
            this?.setOnCompletionListener {
                it?.stop()
            }
        }
        // The descriptor is closed only after the player has been given its data.
        afd.close()
    }

    @OnClick(R.id.btn_save)
    fun onSaveButtonClicked() {
        if (!saveAds) {
            saveAds = true
            showInterstitialAd()
        }

        // Read and write storage permissions are requested together, and the screenshot is taken
        // only when both are granted.
        Dexter.withContext(this)
            .withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    report?.let {
                        if (it.areAllPermissionsGranted()) {
                            // Only the linesLayout view is captured, so the saved image holds the
                            // tab lines and not the buttons or ads.
                            val bitmap: Bitmap = ScreenShott.getInstance()
                                .takeScreenShotOfRootView(findViewById<LinearLayout>(R.id.linesLayout))
                            ScreenShott.getInstance().saveScreenshotToPicturesFolder(
                                this@MainActivity,
                                bitmap,
                                "guitar_app"
                            )
                            Toast.makeText(
                                this@MainActivity,
                                "image saved to your gallery",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                this@MainActivity,
                                "please accept permission",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // The request goes ahead without showing the user any rationale.
                    token?.continuePermissionRequest()
                }
            })
            .withErrorListener {
                // The toast shows the name of the Dexter error.
                Toast.makeText(this@MainActivity, it.name, Toast.LENGTH_SHORT)
                    .show()
            }
            .check()
    }

    @OnClick(R.id.btn_trash)
    fun onClearButtonClicked() {
        // Every third clear press shows an interstitial.
        trashBtnClickCount++
        if (trashBtnClickCount % 3 == 0) {
            showInterstitialAd()
        }
        // The clear sound goes through the same MediaPlayer, so it stops any note still playing.
        playSingleSound(resources.getIdentifier("clean_sound", "raw", packageName))
        lines.forEach {
            it.text = null
        }
        // Both stacks are emptied, so a later back press has nothing to undo.
        selectedNotes.clear()
        lastIndexArr.clear()
    }

    @OnClick(R.id.btn_back)
    fun onBackButtonClicked() {
        backBtnClickCount++
        if (backBtnClickCount % 3 == 0) {
            showInterstitialAd()
        }
        // With no taps recorded the undo is skipped, but the press still counts toward the ad
        // counter above.
        if (lastIndexArr.isNotEmpty()) {
            // The line of the most recent click is trimmed and loses its fret. For example,
            // "     3  " is trimmed to "     3" and the last character dropped, giving "     ".
            val item = lines[lastIndexArr[lastIndexArr.lastIndex]]
            item.text =
                item.text.toString().trimEnd().substring(0, item.text.toString().trimEnd().lastIndex)
            // Each other line loses the five spaces that the click added to it.
            lines.filter { it != item }.forEach { it.text = it.text.toString().dropLast(5) }
            // Both stacks are popped together, which keeps their lengths equal.
            lastIndexArr.removeAt(lastIndexArr.lastIndex)
            selectedNotes.removeAt(selectedNotes.lastIndex)
        }
    }

    @OnClick(R.id.btn_play)
    fun onPlayButtonClicked() {
        // Every third play press shows an interstitial.
        playBtnClickCount++
        if (playBtnClickCount % 3 == 0) {
            showInterstitialAd()
        }
        // Each press rebuilds the pool and reloads every recorded note before playback starts.
        playSoundsSequentially()
    }

    override fun onDestroy() {
        super.onDestroy()
        unbinder.unbind()
        // The SoundPool is null here if play was never pressed, which the safe call allows for.
        mediaPlayer?.release()
        soundPool?.release()
    }

}
