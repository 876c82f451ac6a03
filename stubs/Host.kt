// Stands in for what Android does on a phone and Robolectric does not: it binds MediaControllers to
// RadioPlaybackService, offers the raw-audio decoder that a phone has, and keeps the main looper
// moving. Shared by the tests and the start (Start, below).
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import fr.ralrivia.radio.MainActivity
import fr.ralrivia.radio.RadioPlaybackService
import java.io.FileOutputStream
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object Host {
    lateinit var service: RadioPlaybackService

    /** Starts the stubs and the service, then launches the app through its launcher intent. */
    fun launch(): ActivityController<MainActivity> {
        Stubs.start()
        val raw = "c2.android.raw.decoder"
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(raw).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/raw") })
                .setProfileLevels(arrayOf<CodecProfileLevel>()).build()).build())
        ShadowMediaCodec.addDecoder(raw, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })

        val app = RuntimeEnvironment.getApplication()
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, RadioPlaybackService::class.java.name)
        service = Robolectric.buildService(RadioPlaybackService::class.java, bind).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, service.onBind(bind))
        return Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    }

    /** Runs the main looper, its clock 5 times as fast as the wall clock, until done() or the time is up. */
    fun runUntil(seconds: Long = 30, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return true
    }

    fun views(activity: Activity): List<View> {
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(activity.window.decorView)
    }

    fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().map { it.text.toString() }

    private fun image(activity: Activity, description: String) =
        views(activity).first { it.contentDescription == description } as ImageView

    fun playButton(activity: Activity) = image(activity, "Lecture / Pause")

    fun art(activity: Activity) = image(activity, "Pochette du titre en cours")

    /** The colour near the top middle of what an ImageView shows: green play, amber pause, a cover's own, or
     *  the placeholder's near-black. */
    fun colour(view: ImageView): Int {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 10) and 0xFFFFFF
    }

    /** What the screen shows, in a line. */
    fun screen(activity: Activity): String {
        val texts = texts(activity).filter { it.isNotBlank() }.map { it.replace('\n', ' ') }
        val button = if (colour(playButton(activity)) == PLAY) "LECTURE" else "PAUSE"
        val art = colour(art(activity))
        return texts.joinToString(" | ") + " | button " + button + " | " + if (art == PLACEHOLDER) "PAS DE POCHETTE" else "cover #%06x".format(art)
    }

    const val PLAY = 0x2E9E4F
    const val PAUSE = 0xF0A820
    const val PLACEHOLDER = 0x050505

    /** The station's encoder sends a new song. */
    fun setSong(song: String) {
        URL("https://stream.pulse.example/admin.cgi?sid=1&mode=updinfo&song=" + URLEncoder.encode(song, "UTF-8")).readText()
    }
}

/** The start: the app launched as its users launch it, at a phone's size, printing what its screen shows
 *  whenever that changes; the station gets a first song, then another. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun run() {
        val activity = Host.launch().get()
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val songs = listOf("Daft Punk - One More Time", "New Order - Blue Monday")
        val started = System.currentTimeMillis()
        var shown = ""
        var reported = 0L
        Host.runUntil(seconds) {
            val elapsed = (System.currentTimeMillis() - started) / 1000
            val song = when { elapsed >= 2 * seconds / 3 -> songs[1]; elapsed >= seconds / 3 -> songs[0]; else -> "" }
            if (song != Stubs.station.song) Host.setSong(song)
            val now = Host.screen(activity)
            if (now != shown) println("screen: $now")
            if (elapsed >= reported + 5) println("stream: ${Stubs.station.streamBytes} bytes read").also { reported = elapsed }
            shown = now
            false
        }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to target/screen.png")
    }
}
