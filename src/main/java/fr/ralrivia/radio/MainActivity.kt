/*
 * Plays a radio stream through a media session and shows a player screen with the live artist,
 * title and cover art. onCreate loads the font, lays out views on a 400×600 design grid scaled to
 * the real window once it has been measured, connects asynchronously to RadioPlaybackService
 * through a MediaController, and starts a coroutine that polls a current-song endpoint every five
 * seconds. Each new song updates the labels and the shared nowPlaying fields, republishes the
 * controller's media item, and launches a background search for cover art. That search applies its
 * image only if the same song is still current when it finishes. The metadata fields and
 * sessionArtworkBytes are the shared state that buildNowPlayingMediaItem reads whenever metadata
 * is republished.
 */
package fr.ralrivia.radio

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale

import kotlin.io.use
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class MainActivity : Activity() {

    /**
     * Loaded in onCreate before buildInterface, because text(), textButton() and
     * placeholderBitmap() all read it.
     */
    private lateinit var rajdhani: Typeface

    /**
     * These lateinit views are assigned only inside makeDesign, which runs after the first layout
     * pass, so reading them before then throws.
     */
    private lateinit var surface: FrameLayout
    private lateinit var art: ImageView
    private lateinit var artistView: TextView
    private lateinit var titleView: TextView
    private lateinit var buyButton: TextView
    private lateinit var volumeLabel: TextView
    /**
     * Nullable because the controller callback can run before makeDesign has created the button
     * and slider; every use goes through ?. for that reason.
     */
    private var playButton: ImageButton? = null
    private var volume: SeekBar? = null

    /**
     * Stays null until the async build succeeds, and stays null for good if it fails; every caller
     * checks for null first.
     */
    private var controller: MediaController? = null
    private var pollJob: Job? = null

    /**
     * One client shared by the polling loop and the artwork search.
     */
    private val http = OkHttpClient()
    /**
     * Main-thread scope; onDestroy cancels only pollJob, and the artwork jobs launched here are
     * not kept in any field.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Raw text of the last accepted response. Starts empty, and because blank responses are never
     * accepted, the first non-blank song always counts as new.
     */
    private var lastSong = ""
    /**
     * Defaults used for the media item before the first poll; isCurrentSong compares artwork
     * results against these fields.
     */
    private var nowPlayingArtist = "PULSE FM"
    private var nowPlayingTitle = "En direct"
    /**
     * JPEG bytes of the current cover for the session metadata; nulled on each new song so the
     * previous cover is not republished.
     */
    private var sessionArtworkBytes: ByteArray? = null

    /**
     * Empty until the first song arrives, and the buy button ignores clicks while it is blank.
     */
    private var beatportUrl = ""
    /**
     * Set to min(sx, 1) at the start of makeDesign, before any text view is built, so text shrinks
     * on small windows but never grows past its design size.
     */
    private var textScale = 1f

    /**
     * Order matters here: the font must exist before the views are built, and polling reads views
     * that exist only after the posted layout step.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        hideSystemBars()

        rajdhani = resources.getFont(R.font.rajdhani_regular)
        buildInterface()
        connectPlayback()
        startNowPlayingPolling()
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Regaining focus can bring the bars back, so the flags are reapplied each time focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    /**
     * The root has no size until layout, so the design is built in a posted runnable once width
     * and height are known.
     */
    private fun buildInterface() {
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        setContentView(root)

        surface = FrameLayout(this)
        surface.setBackgroundColor(Color.TRANSPARENT)
        root.addView(surface, FrameLayout.LayoutParams(-1, -1))

        root.post {
            // Ratios of the real size to the 400×600 design grid; on a 1080×1920 window, sx = 2.7
            // and sy = 3.2.
            val sx = root.width / 400f
            val sy = root.height / 600f
            surface.layoutParams = FrameLayout.LayoutParams(-1, -1)
            // Clears the surface so makeDesign always starts from no children.
            surface.removeAllViews()
            makeDesign(sx, sy)
        }
    }

    /**
     * Every coordinate below is in design units, and views are added back to front, so each later
     * view draws over the earlier ones.
     */
    private fun makeDesign(sx: Float, sy: Float) {
        // With sx = 2.7 the scale stays 1; with sx = 0.8 all text built afterwards is 80% of its
        // design size.
        textScale = minOf(sx, 1f)

        val skinImage = ImageView(this)
        skinImage.setImageResource(R.drawable.skin)
        skinImage.scaleType = ImageView.ScaleType.FIT_XY
        place(sx, sy, skinImage, 0, 0, 400, 600)

        // Draws the neon frame around the artwork square. It is placed over the whole surface, so
        // scaling by its own width and height matches sx and sy.
        val screenFrame = object : View(this) {
            private val p = Paint(Paint.ANTI_ALIAS_FLAG)
            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                val x = width / 400f
                val y = height / 600f

                // A square 260 design units wide centred at (200, 249), covering 70–330 across and
                // 119–379 down; the 236-unit artwork at left 82 sits 12 units inside each side.
                val cx = 200f * x
                val cy = 249f * y
                val half = 130f * x
                val l = cx - half
                val r = cx + half
                val t = cy - half
                val b = cy + half

                p.style = Paint.Style.STROKE
                p.strokeWidth = 3f * x
                p.color = Color.argb(245, 255, 12, 38)
                canvas.drawRoundRect(RectF(l, t, r, b), 18f * x, 18f * x, p)

                // Thinner inner outline inset by 5 units, with a smaller corner radius so the two
                // curves stay parallel.
                p.strokeWidth = 1f * x
                p.color = Color.argb(225, 255, 55, 75)
                canvas.drawRoundRect(RectF(l + 5f * x, t + 5f * x, r - 5f * x, b - 5f * x), 13f * x, 13f * x, p)

                p.strokeWidth = 3f * x
                p.color = Color.argb(245, 255, 20, 45)

                // Accent segments over the outline: on top from 89 to 147 and from 278 to 311 in
                // design units, and on the bottom from 89 to 122 and from 278 to 311.
                canvas.drawLine(l + 19f * x, t, r - 19f * x - 164f * x, t, p)
                canvas.drawLine(r - 52f * x, t, r - 19f * x, t, p)
                canvas.drawLine(l + 19f * x, b, l + 52f * x, b, p)
                canvas.drawLine(r - 52f * x, b, r - 19f * x, b, p)

                // Six short ticks on each side, from 18% to 55.5% of the square's height in steps
                // of 7.5%; the first sits about 47 units below the top edge.
                for (i in 0 until 6) {
                    val yy = t + half * 2f * (0.18f + i * 0.075f)
                    canvas.drawLine(l, yy, l + 7f * x, yy, p)
                    canvas.drawLine(r - 7f * x, yy, r, yy, p)
                }
            }
        }
        place(sx, sy, screenFrame, 0, 0, 400, 600)

        val logoImage = ImageView(this)
        logoImage.setImageResource(R.drawable.logo)
        logoImage.scaleType = ImageView.ScaleType.FIT_CENTER
        place(sx, sy, logoImage, 70, 32, 260, 105)

        // Width and height both use sx so the artwork stays square, and the top margin centres it
        // on design y 249 using sy; with sx 2.7 and sy 3.2 it is 637 px wide with top = 796.8 −
        // 318.5 ≈ 478.
        art = ImageView(this)
        art.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.rgb(5, 5, 5))
            cornerRadius = 12f * sx
        }
        // Clips the bitmap to the rounded background shape.
        art.clipToOutline = true
        art.scaleType = ImageView.ScaleType.FIT_CENTER
        art.setImageDrawable(null)
        art.contentDescription = "Pochette du titre en cours"
        val artSize = px(236, sx)
        val artLp = FrameLayout.LayoutParams(artSize, artSize)
        artLp.leftMargin = px(82, sx)
        artLp.topMargin = (249f * sy - artSize / 2f).toInt()
        surface.addView(art, artLp)
        showPlaceholder()

        // Disabled until polling gets a first song and builds the search link.
        buyButton = textButton("ACHETER CE TITRE", 13f, 14, Color.WHITE, 0xFFFF1737.toInt())
        buyButton.isEnabled = false
        place(sx, sy, buyButton, 110, 389, 180, 30)
        buyButton.setOnClickListener {
            if (beatportUrl.isNotBlank()) openUrl(beatportUrl)
        }

        artistView = text("PULSE FM", 20f, Color.WHITE, true)
        artistView.gravity = Gravity.CENTER
        // A marquee scrolls only while the view is selected; -1 repeats forever. text() already
        // makes the view single-line, which a marquee needs.
        artistView.ellipsize = TextUtils.TruncateAt.MARQUEE
        artistView.marqueeRepeatLimit = -1
        artistView.isSelected = true
        place(sx, sy, artistView, 15, 436, 370, 34)

        titleView = text("PRÊT À ÉCOUTER", 17f, 0xFFFF1737.toInt(), true)
        titleView.gravity = Gravity.CENTER
        titleView.ellipsize = TextUtils.TruncateAt.MARQUEE
        titleView.marqueeRepeatLimit = -1
        titleView.isSelected = true
        place(sx, sy, titleView, 8, 472, 384, 29)

        playButton = ImageButton(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setImageResource(R.drawable.play)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(0, 0, 0, 0)
            contentDescription = "Lecture / Pause"
            setOnClickListener { togglePlayback() }
        }
        place(sx, sy, playButton!!, 170, 503, 60, 60)

        // Built by hand rather than with text() because it needs two lines and no auto-sizing; its
        // stroke and radius scale with sx, unlike textButton's.
        val contributeButton = TextView(this).apply {
            text = "♥  CONTRIBUE À\nL'AVENTURE PULSE FM"
            textSize = 8f * textScale
            setTextColor(Color.WHITE)
            typeface = Typeface.create(rajdhani, Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 2
            isSingleLine = false
            setPadding(px(2, sx), py(1, sy), px(2, sx), py(1, sy))
            setShadowLayer(7f, 0f, 0f, 0xFFFF1737.toInt())

            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFF650015.toInt(), 0xFF160006.toInt(), 0xFF650015.toInt())
            ).apply {
                setStroke(px(2, sx), 0xFFFF1737.toInt())
                cornerRadius = px(13, sx).toFloat()
            }
            contentDescription = "Contribue à l'aventure Pulse FM"
        }
        place(sx, sy, contributeButton, 10, 503, 110, 38)
        contributeButton.setOnClickListener {
            // Opens the donation page in an external app.
            openUrl("https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID")
        }

        val shareButton = textButton("↗  PARTAGER", 10.5f, 14, Color.WHITE, 0xFFFF1737.toInt())
        place(sx, sy, shareButton, 280, 503, 110, 38)
        shareButton.setOnClickListener { shareRadioApp() }

        place(sx, sy, text("🔊", 16f, Color.WHITE, false).apply { gravity = Gravity.CENTER }, 14, 568, 30, 25)

        // The progress is set before the listener is attached, because volumeLabel is assigned
        // only further down and an early callback would throw. 70 matches the label's initial
        // "70%".
        volume = SeekBar(this).apply {
            max = 100
            progress = 70
            progressTintList = ColorStateList.valueOf(0xFFFF102F.toInt())
            thumbTintList = ColorStateList.valueOf(0xFFFF1838.toInt())
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    volumeLabel.text = "$progress%"
                    // Maps 0–100 to the player's 0–1 volume; before the controller connects, only
                    // the label changes.
                    controller?.volume = progress / 100f
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }
        place(sx, sy, volume!!, 48, 568, 180, 30)

        volumeLabel = text("70%", 10f, Color.WHITE, true)
        volumeLabel.gravity = Gravity.CENTER
        volumeLabel.includeFontPadding = false
        volumeLabel.maxLines = 1
        volumeLabel.isSingleLine = true
        place(sx, sy, volumeLabel, 226, 568, 48, 25)

        val websiteButton = textButton("◎  PULSE.EXAMPLE", 11f, 20, Color.WHITE, 0xFFFF1737.toInt())
        place(sx, sy, websiteButton, 280, 552, 110, 40)
        websiteButton.setOnClickListener { openUrl("https://pulse.example") }
    }

    /**
     * Truncates toward zero: 13 design units at scale 2.7 give 35.1, so 35 px.
     */
    private fun px(value: Int, scale: Float): Int {
        return (value * scale).toInt()
    }

    private fun py(value: Int, scale: Float): Int {
        return (value * scale).toInt()
    }

    /**
     * Turns a design-unit rectangle into margins and a size. x values use sx and y values use sy,
     * so the layout stretches unevenly when the window's shape differs from 2:3.
     */
    private fun place(sx: Float, sy: Float, view: View, left: Int, top: Int, width: Int, height: Int) {
        val lp = FrameLayout.LayoutParams(px(width, sx), py(height, sy))
        lp.leftMargin = px(left, sx)
        lp.topMargin = py(top, sy)
        surface.addView(view, lp)
    }

    /**
     * Builds a single-line centred label that auto-sizes between 62% of the scaled size (at least
     * 8 sp) and the scaled size, in 1 sp steps.
     */
    private fun text(value: String, size: Float, color: Int, bold: Boolean): TextView {
        return TextView(this).apply {
            text = value
            textSize = size * textScale
            setTextColor(color)
            typeface = if (bold) Typeface.create(rajdhani, Typeface.BOLD) else rajdhani
            includeFontPadding = false
            maxLines = 1
            isSingleLine = true
            gravity = Gravity.CENTER
            val maxAutoSize = (size * textScale).toInt()
            // For size 16 at scale 1, min = 9 and max = 16. The maximum is raised to at least min
            // + 1 because the auto-size call rejects a maximum that is not above the minimum; at
            // size 8 and scale 0.8, max becomes 9.
            val minAutoSize = (size * textScale * 0.62f).coerceAtLeast(8f).toInt()
            setAutoSizeTextTypeUniformWithConfiguration(
                minAutoSize,
                maxAutoSize.coerceAtLeast(minAutoSize + 1),
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        }
    }

    /**
     * Reuses text() and adds a near-opaque dark fill with a 1 px stroke. The radius is in raw
     * pixels and is not scaled.
     */
    private fun textButton(value: String, size: Float, radius: Int, color: Int, stroke: Int): TextView {
        return text(value, size, color, true).apply {
            background = GradientDrawable().apply {
                setColor(0xE6050505.toInt())
                setStroke(1, stroke)
                cornerRadius = radius.toFloat()
            }
            isClickable = true
        }
    }

    /**
     * Shares a text message with a download link through the system chooser.
     */
    private fun shareRadioApp() {
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(
                Intent.EXTRA_TEXT,
                "J'écoute Pulse FM avec leur appli, écoute aussi ! Télécharge-la\nhttps://pulse.example/pulse.apk"
            )
        }
        startActivity(Intent.createChooser(share, "Partager Pulse FM"))
    }

    /**
     * Binds to RadioPlaybackService's session; the controller arrives later through the future's
     * listener below.
     */
    private fun connectPlayback() {
        val token = SessionToken(this, ComponentName(this, RadioPlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        // Runs on the main executor, so the views can be touched here. If building the controller
        // fails, controller stays null and togglePlayback() does nothing. A controller built after
        // onDestroy is released at once.
        future.addListener({
            if (isDestroyed) {
                MediaController.releaseFuture(future)
                return@addListener
            }
            try {
                controller = future.get()
                controller?.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) = refreshPlayIcon()
                    override fun onPlaybackStateChanged(playbackState: Int) = refreshPlayIcon()
                })
                // Pushes the slider's current value, which may have changed before the controller
                // connected.
                volume?.let { controller?.volume = it.progress / 100f }

                // A fresh service has no item, so one is built from the current fields. If the
                // service kept an item from an earlier connection, only its metadata is refreshed.
                if (controller?.mediaItemCount == 0) {
                    controller?.setMediaItem(buildNowPlayingMediaItem())
                    controller?.prepare()
                } else {
                    publishNowPlayingMetadata()
                }

                // Starts playback as soon as the controller connects, preparing first only if the
                // player is idle.
                if (controller?.isPlaying != true) {
                    if (controller?.playbackState == Player.STATE_IDLE) controller?.prepare()
                    controller?.play()
                }
                refreshPlayIcon()
            } catch (_: Exception) {
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun togglePlayback() {
        val c = controller ?: return
        // Once play is asked for, buffering and ready both count as playing, so a tap while the
        // stream is still loading pauses it. A paused player stays ready, and a tap resumes it.
        if (c.isPlaying || c.playWhenReady && (c.playbackState == Player.STATE_BUFFERING || c.playbackState == Player.STATE_READY)) {
            c.pause()
        } else {
            // Rebuilds what the player needs to restart: an item if it has none, and a prepare if
            // it is idle or has ended.
            if (c.mediaItemCount == 0) c.setMediaItem(buildNowPlayingMediaItem())
            if (c.playbackState == Player.STATE_IDLE || c.playbackState == Player.STATE_ENDED) c.prepare()
            c.play()
        }
        // Gives immediate feedback; the listener added in connectPlayback updates the icon again
        // when the state actually changes.
        refreshPlayIcon()
    }

    private fun refreshPlayIcon() {
        // The pause icon shows only while the controller reports actual playback; buffering shows
        // the play icon.
        playButton?.setImageResource(if (controller?.isPlaying == true) R.drawable.pause else R.drawable.play)
    }

    private fun startNowPlayingPolling() {
        // Runs on the main thread and switches to IO only for the request. Any failure is
        // swallowed and the loop simply waits five seconds and tries again until cancelled.
        pollJob = scope.launch {
            while (isActive) {
                try {
                    val song = withContext(Dispatchers.IO) {
                        http.newCall(
                            Request.Builder()
                                .url("https://stream.pulse.example/currentsong?sid=1")
                                .header(
                                    "User-Agent",
                                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/130.0 Mobile Safari/537.36"
                                )
                                .build()
                        ).execute().use {
                            // A non-success status gives an empty string, which is treated the
                            // same as no change.
                            if (it.isSuccessful) it.body?.string().orEmpty().trim() else ""
                        }
                    }

                    // Splits at the first " - " only: "A - B - C" gives artist "A" and title "B -
                    // C". Without a separator, artist and title are both the whole string, because
                    // split always returns at least one part.
                    if (song.isNotBlank() && song != lastSong) {
                        lastSong = song
                        val parts = song.split(" - ", limit = 2)
                        val artist = parts.getOrElse(0) { "PULSE" }.trim()
                        val title = parts.getOrElse(1) { song }.trim()
                        nowPlayingArtist = artist
                        nowPlayingTitle = title
                        // Cleared before publishing so the new metadata does not carry the
                        // previous song's cover.
                        sessionArtworkBytes = null
                        artistView.text = artist.uppercase(Locale.ROOT)
                        titleView.text = title
                        beatportUrl = "https://www.beatport.com/search?q=" + Uri.encode("$artist $title")
                        buyButton.isEnabled = true
                        // The labels and metadata are updated before the artwork search starts, so
                        // isCurrentSong already matches this song when the search finishes.
                        publishNowPlayingMetadata()
                        loadBeatportArtwork(artist, title)
                    }
                } catch (_: Exception) {
                }
                delay(5_000)
            }
        }
    }

    /**
     * Fetches the Beatport search page on IO, reads the JSON embedded in its Next.js data script,
     * scores the listed tracks against the artist and title, and downloads the best cover. Every
     * exit goes back to the UI thread and acts only if the song is still current.
     */
    private fun loadBeatportArtwork(artist: String, title: String) {
        scope.launch(Dispatchers.IO) {
            try {
                val searchUrl = "https://www.beatport.com/search?q=" +
                    URLEncoder.encode("$artist $title", "UTF-8")
                val html = http.newCall(
                    Request.Builder()
                        .url(searchUrl)
                        .header(
                            "User-Agent",
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/130.0 Safari/537.36"
                        )
                        .header("Accept-Language", "en-US,en;q=0.9,fr;q=0.8")
                        .header("Referer", "https://www.beatport.com/")
                        .build()
                ).execute().use { it.body?.string().orEmpty() }

                val marker = "<script id=\"__NEXT_DATA__\" type=\"application/json\">"
                val start = html.indexOf(marker)
                if (start < 0) return@launch runOnUiThread { if (isCurrentSong(artist, title)) showPlaceholder() }

                // The first '>' after the marker's start is the marker tag's own closing bracket,
                // so the JSON begins right after it.
                val jsonStart = html.indexOf('>', start) + 1
                val jsonEnd = html.indexOf("</script>", jsonStart)
                if (jsonEnd <= jsonStart) return@launch runOnUiThread { if (isCurrentSong(artist, title)) showPlaceholder() }

                val next = JSONObject(html.substring(jsonStart, jsonEnd))
                val queries = next.optJSONObject("props")
                    ?.optJSONObject("pageProps")
                    ?.optJSONObject("dehydratedState")
                    ?.optJSONArray("queries")

                // Single-character tokens are dropped, so "Daft Punk - One More Time" wants artist
                // tokens [daft, punk] and title tokens [one, more, time].
                val wantedArtist = norm(artist).split(" ").filter { it.length > 1 }
                val wantedTitle = norm(title).split(" ").filter { it.length > 1 }
                var bestScore = 0.0
                var bestArtwork = ""

                if (queries != null) {
                    for (q in 0 until queries.length()) {
                        val tracks = queries.optJSONObject(q)
                            ?.optJSONObject("state")
                            ?.optJSONObject("data")
                            ?.optJSONObject("tracks")
                            ?.optJSONArray("data")
                            ?: continue

                        for (i in 0 until tracks.length()) {
                            val track = tracks.optJSONObject(i) ?: continue
                            // Found tokens are not filtered, so a wanted token can match any word
                            // in the result.
                            val foundTitle = norm(track.optString("track_name")).split(" ")
                            val artistArray = track.optJSONArray("artists")
                            val foundArtistParts = ArrayList<String>()

                            if (artistArray != null) {
                                for (a in 0 until artistArray.length()) {
                                    foundArtistParts.add(artistArray.optJSONObject(a)?.optString("artist_name").orEmpty())
                                }
                            }

                            val foundArtist = norm(foundArtistParts.joinToString(" ")).split(" ")
                            val titleScore = wantedTitle.count { foundTitle.contains(it) }
                            val artistScore = wantedArtist.count { foundArtist.contains(it) }
                            // At least 60% of the title tokens, rounded down, and never fewer than
                            // one: 3 tokens need 1 match, 5 need 3.
                            val required = maxOf(1, (wantedTitle.size * 0.6).toInt())

                            // Because an empty token list can never pass this check, the divisions
                            // below never divide by zero; such songs always end with the
                            // placeholder.
                            if (titleScore >= required && artistScore >= 1) {
                                // Title matches count twice. With 3 title tokens and 2 artist
                                // tokens, 2 title matches and 1 artist match give 1.33 + 0.5 =
                                // 1.83, which passes the 1.5 cutoff; 1 title match with 1 artist
                                // match gives 1.17 and fails.
                                val score = titleScore * 2.0 / wantedTitle.size + artistScore.toDouble() / wantedArtist.size
                                val artwork = track.optJSONObject("release")
                                    ?.optString("release_image_uri")
                                    .orEmpty()
                                // The comparison is strict, so among equal scores the first result
                                // found wins.
                                if (artwork.isNotBlank() && score > bestScore) {
                                    bestScore = score
                                    bestArtwork = artwork
                                }
                            }
                        }
                    }
                }

                if (bestScore < 1.5 || bestArtwork.isBlank()) {
                    runOnUiThread { if (isCurrentSong(artist, title)) showPlaceholder() }
                    return@launch
                }

                val bytes = http.newCall(
                    Request.Builder().url(bestArtwork).header("Referer", "https://www.beatport.com/").build()
                ).execute().use { it.body?.bytes() }
                // A missing body or bytes that do not decode both leave the bitmap null, which
                // leads to the placeholder.
                val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

                // The song may have changed during the downloads, so results for an old song are
                // dropped here.
                runOnUiThread {
                    if (isCurrentSong(artist, title)) {
                        if (bitmap != null) {
                            art.setImageBitmap(bitmap)
                            sessionArtworkBytes = encodeArtworkForSession(bitmap)
                            publishNowPlayingMetadata()
                        } else {
                            showPlaceholder()
                        }
                    }
                }
            } catch (_: Exception) {
                runOnUiThread { if (isCurrentSong(artist, title)) showPlaceholder() }
            }
        }
    }

    /**
     * Always uses the same stream URI; only the metadata changes, and artwork is attached only
     * once it has been fetched.
     */
    private fun buildNowPlayingMediaItem(): MediaItem {
        val metadataBuilder = MediaMetadata.Builder()
            .setTitle(nowPlayingTitle)
            .setArtist(nowPlayingArtist)
            .setDisplayTitle(nowPlayingTitle)
            .setAlbumTitle("Pulse FM")
            .setStation("Pulse FM")

        sessionArtworkBytes?.let { metadataBuilder.setArtworkData(it, MediaMetadata.PICTURE_TYPE_FRONT_COVER) }

        return MediaItem.Builder()
            .setUri("https://stream.pulse.example/stream/")
            .setMediaMetadata(metadataBuilder.build())
            .build()
    }

    /**
     * Swaps the item at index 0 for one with fresh metadata, or sets and prepares an item if the
     * player has none. Does nothing without a controller or when the needed command is not
     * available.
     */
    private fun publishNowPlayingMetadata() {
        val c = controller ?: return
        try {
            val item = buildNowPlayingMediaItem()
            when {
                c.mediaItemCount == 0 && c.isCommandAvailable(Player.COMMAND_SET_MEDIA_ITEM) -> {
                    c.setMediaItem(item)
                    c.prepare()
                }
                c.mediaItemCount > 0 && c.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS) ->
                    c.replaceMediaItem(0, item)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Case-insensitive check on both fields, used to drop artwork results that arrive after the
     * song has changed.
     */
    private fun isCurrentSong(artist: String, title: String): Boolean {
        return nowPlayingArtist.equals(artist, ignoreCase = true) && nowPlayingTitle.equals(title, ignoreCase = true)
    }

    /**
     * Scales the longest side down to at most 512 px and encodes the image as JPEG at quality 88.
     * A 1400×1400 cover becomes 512×512, while 300×200 is kept as is; returns null if anything
     * fails.
     */
    private fun encodeArtworkForSession(bitmap: Bitmap): ByteArray? {
        return try {
            val maxSide = 512
            val sourceMax = max(bitmap.width, bitmap.height)
            val scale = min(1f, maxSide / sourceMax.toFloat())
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else {
                bitmap
            }

            val output = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 88, output)
            // Only the scaled copy is recycled; the original is still shown in the artwork view.
            if (scaled !== bitmap) scaled.recycle()
            output.toByteArray()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * NFKD decomposition splits accented letters, the mark removal then drops the accents, and
     * every run of other characters becomes one space: "Beyoncé & Jay-Z" gives "beyonce jay z".
     */
    private fun norm(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFKD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace("[^a-z0-9]+".toRegex(), " ")
            .trim()
    }

    private fun showPlaceholder() {
        art.setImageDrawable(null)
        // A new bitmap is built on every call.
        art.setImageDrawable(BitmapDrawable(resources, placeholderBitmap()))
    }

    private fun placeholderBitmap(): Bitmap {
        // 472 px is twice the 236-unit design size of the artwork, and the text is centred at x
        // 236.
        val bitmap = Bitmap.createBitmap(472, 472, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(5, 5, 5))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 34f
            typeface = Typeface.create(rajdhani, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("PAS DE POCHETTE", 236f, 245f, paint)
        return bitmap
    }

    /**
     * When no app can open the link, the exception is swallowed and nothing happens.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
        }
    }

    override fun onDestroy() {
        // Stops polling before the controller is released, so the loop no longer publishes to it.
        pollJob?.cancel()
        controller?.release()
        super.onDestroy()
    }
}
