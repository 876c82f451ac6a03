/*
 * Runs MainActivity under Robolectric against the HTTPS servers that Stubs runs, and checks both
 * the screen and the service's player. Each test calls launch(), which starts the servers, resets
 * the station's song and builds the activity bound to a new RadioPlaybackService. The test then
 * pushes songs to the station and polls the views and the session's player through Host.runUntil
 * until the expected state shows or time runs out. stop() ends the activity if it is still alive,
 * then releases the service, so the next test gets a new player.
 */
package fr.ralrivia.radio

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Host
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var launched: ActivityController<MainActivity>
    private val activity get() = launched.get()
    /**
     * single() fails the test unless the service holds exactly one session.
     */
    private val player: Player get() = Host.service.sessions.single().player
    private val playButton get() = Host.playButton(activity)
    private val art get() = Host.art(activity)

    private fun launch() {
        // The servers must be up before setSong, which goes through the station's update call. The
        // song is reset because the station object lives for the whole JVM, so a song from an
        // earlier test would otherwise reach the new screen.
        Stubs.start()
        Host.setSong("")
        launched = Host.launch()
    }

    private fun texts() = Host.texts(activity)
    /**
     * Matches the whole text, line breaks included, and throws NoSuchElementException when no
     * TextView shows exactly that text.
     */
    private fun view(text: String) = Host.views(activity).first { it is TextView && it.text == text } as TextView

    /**
     * The artist is passed as the screen shows it, upper-cased ("Daft Punk" shows as "DAFT PUNK"),
     * and the title as sent.
     */
    private fun showSong(song: String, artist: String, title: String) {
        Host.setSong(song)
        assertTrue(song, Host.runUntil { texts().containsAll(listOf(artist, title)) })
    }

    /**
     * Waits until the colour sampled from the art becomes colour. Host.PLACEHOLDER stands for no
     * cover.
     */
    private fun showCover(song: String, colour: Int) {
        Host.setSong(song)
        assertTrue(song, Host.runUntil { Host.colour(art) == colour })
    }

    @After
    fun stop() {
        // fullScreenAndDestroy destroys the activity itself, so it is not destroyed a second time
        // here.
        if (!activity.isDestroyed) launched.destroy()
        // Releases the player and session. launch() replaces Host.service, so each test reads a
        // player of its own.
        Host.service.onDestroy()
    }

    @Test
    fun launchBuildsTheScreen() {
        launch()
        assertTrue(texts().containsAll(listOf("PULSE FM", "PRÊT À ÉCOUTER", "70%", "ACHETER CE TITRE")))
        assertFalse(view("ACHETER CE TITRE").isEnabled)
        assertEquals(Host.PLACEHOLDER, Host.colour(art))
        // Samples the app's own play and pause drawables, so a later colour check on the button
        // tells which icon it shows.
        fun colour(id: Int) = Host.colour(ImageView(activity).apply { setImageResource(id) })
        assertEquals(Host.PLAY, colour(R.drawable.play))
        assertEquals(Host.PAUSE, colour(R.drawable.pause))
        // Either icon passes here, since playback may already have started.
        assertTrue(Host.colour(playButton) in setOf(Host.PLAY, Host.PAUSE))
        assertNotNull(activity.getDrawable(R.drawable.skin))
        assertNotNull(activity.getDrawable(R.drawable.logo))
        // The 🔊 label must carry the very Typeface instance that the resources give for
        // rajdhani_regular.
        assertSame(activity.resources.getFont(R.font.rajdhani_regular), view("🔊").typeface)
    }

    @Test
    fun launchPlaysTheStream() {
        // The count is read before launch because the station counts requests across all tests, so
        // only a rise proves that this launch asked for the stream.
        val requests = Stubs.station.streamRequests.get()
        launch()
        // Waits for both the player and the button icon, which follows the player through the
        // controller.
        assertTrue(Host.runUntil { player.isPlaying && Host.colour(playButton) == Host.PAUSE })
        assertEquals("https://stream.pulse.example/stream/", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(Stubs.station.streamRequests.get() > requests)
    }

    @Test
    fun theButtonPausesAndResumes() {
        launch()
        assertTrue(Host.runUntil { player.isPlaying })
        playButton.performClick()
        assertTrue(Host.runUntil { !player.isPlaying && Host.colour(playButton) == Host.PLAY })
        playButton.performClick()
        assertTrue(Host.runUntil { player.isPlaying && Host.colour(playButton) == Host.PAUSE })
    }

    @Test
    fun theSliderSetsTheVolume() {
        launch()
        Host.views(activity).filterIsInstance<SeekBar>().single().progress = 35
        // The label is checked at once, with no looper run, while the volume reaches the player
        // through the controller and must be awaited. Progress 35 is expected to give 0.35, so 0
        // to 100 on the slider maps onto 0 to 1.
        assertTrue(texts().contains("35%"))
        assertTrue(Host.runUntil { player.volume == 0.35f })
    }

    @Test
    fun theStationsSongIsShownAndPublished() {
        launch()
        showSong("Daft Punk - One More Time", "DAFT PUNK", "One More Time")
        assertTrue(view("ACHETER CE TITRE").isEnabled)
        // The session's metadata keeps the artist's own case, while the screen upper-cases it, and
        // it names the station in its station field.
        assertTrue(Host.runUntil {
            player.mediaMetadata.run { title == "One More Time" && artist == "Daft Punk" && station == "Pulse FM" }
        })

        // A blank answer keeps the song.
        val polls = Stubs.station.polls.get()
        Host.setSong("")
        // Waits for two more polls, not one. A poll counted before setSong ran could still have
        // answered the old song, so only the second poll surely saw the new answer.
        assertTrue(Host.runUntil { Stubs.station.polls.get() > polls + 1 })
        assertTrue(texts().containsAll(listOf("DAFT PUNK", "One More Time")))

        // Only the first " - " splits artist from title.
        showSong("New Order - Blue Monday - 1988 Mix", "NEW ORDER", "Blue Monday - 1988 Mix")
    }

    @Test
    fun theCoverIsShownAndPublished() {
        launch()
        // Two releases score alike: the first one's cover, 1400 px, is shown.
        showCover("Daft Punk - One More Time", 0x2050d0)
        // The cover reaches the session as artwork bytes, and the checks below expect JPEG at 512
        // by 512.
        assertTrue(Host.runUntil { player.mediaMetadata.artworkData != null })
        val jpeg = player.mediaMetadata.artworkData!!
        // Reads the first two bytes as one big-endian number. "and 0xFF" undoes the sign of
        // Kotlin's bytes, so bytes FF and D8 give 0xFFD8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0].toInt() and 0xFF shl 8) or (jpeg[1].toInt() and 0xFF))
        val artwork = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(512, artwork.width)
        assertEquals(512, artwork.height)

        // A song with no match must bring the placeholder back, not leave the last cover up.
        showCover("Unknown Band - Nowhere Song", Host.PLACEHOLDER)
    }

    @Test
    fun coverRules() {
        // Each step shows a colour different from the one before it, cover then placeholder and
        // back, so a check can never pass on the screen as the previous step left it.
        launch()
        // The best score wins over a track found before it.
        showCover("Daft Punk - Around the World (Radio Edit)", 0xe0c030)
        // One title word of two and one artist word of three score 1.33.
        showCover("Punk Tribute Band - Time Machine", Host.PLACEHOLDER)
        // Accents, letter case and punctuation don't count.
        showCover("BEYONCE & JAY Z - Deja-Vu!", 0xc06020)
        // The whole title, but no artist word.
        showCover("New Order - One More Time", Host.PLACEHOLDER)
        showCover("Daft Punk - Around the World", 0x20a060)
        // The release's image is missing: the store's answer is no image.
        showCover("Nobody Known - Lost Cover", Host.PLACEHOLDER)
        // The same song as before, asked again after a missing image, must bring its cover back.
        showCover("Daft Punk - Around the World (Radio Edit)", 0xe0c030)
        // Nothing to search for: the store's page has no __NEXT_DATA__.
        showCover("-", Host.PLACEHOLDER)
    }

    @Test
    fun buyOpensTheSongsSearchPage() {
        launch()
        showSong("Daft Punk - One More Time", "DAFT PUNK", "One More Time")
        view("ACHETER CE TITRE").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The query joins the artist and the title with a space, and encodes spaces as %20, not +.
        assertEquals("https://www.beatport.com/search?q=Daft%20Punk%20One%20More%20Time", opened.dataString)
    }

    @Test
    fun contributeShareAndWebsiteOpenTheirPages() {
        launch()
        fun click(text: String): Intent {
            view(text).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals("https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID", click("♥  CONTRIBUE À\nL'AVENTURE PULSE FM").dataString)
        assertEquals("https://pulse.example", click("◎  PULSE.EXAMPLE").dataString)
        val chooser = click("↗  PARTAGER")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share is wrapped in a chooser, and the SEND intent travels as the chooser's
        // EXTRA_INTENT.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://pulse.example/pulse.apk"))
    }

    @Test
    fun fullScreenAndDestroy() {
        launch()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        @Suppress("DEPRECATION")
        activity.window.decorView.run {
            // Clears the flags first, so the assertion sees what onWindowFocusChanged(true) sets
            // and not what launch left behind.
            systemUiVisibility = 0
            activity.onWindowFocusChanged(true)
            // Masks the two flags, so other bits that the activity sets do not matter.
            assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                systemUiVisibility and (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))
        }

        // The session is taken while the player is still running, to look at its controllers after
        // the activity is gone.
        val session = Host.service.sessions.single()
        assertTrue(Host.runUntil { player.isPlaying })
        launched.destroy()
        // Once the activity is destroyed, its controller must disconnect. Only the media
        // notification's controller may stay connected, for up to 5 seconds.
        assertTrue(Host.runUntil(5) { session.connectedControllers.all { session.isMediaNotificationController(it) } })
        val polls = Stubs.station.polls.get()
        // A condition that is never true just lets about 4 seconds of wall time pass. An unchanged
        // poll count then shows that polling stopped with the activity.
        Host.runUntil(4) { false }
        assertEquals(polls, Stubs.station.polls.get())
    }
}
