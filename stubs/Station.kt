// Stand-in for the station's stream server (a Shoutcast-style server): /currentsong?sid=1 answers
// the song it holds, which its encoder's update call /admin.cgi?sid=1&mode=updinfo&song=... sets,
// and /stream/ serves endless live audio that it makes as it sends it (16-bit PCM WAV, a 400 Hz tone).
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.sin

class Station {
    @Volatile var song = ""
        private set
    val polls = AtomicInteger()
    val streamRequests = AtomicInteger()
    val streamBytes = AtomicLong()

    fun currentSong(ex: HttpExchange) {
        if (ex.query("sid") != "1") return ex.reply(404, "text/plain", "no such stream".toByteArray())
        polls.incrementAndGet()
        ex.reply(200, "text/plain; charset=utf-8", song.toByteArray())
    }

    fun admin(ex: HttpExchange) {
        val newSong = ex.query("song")
        // Needs no admin password, which a Shoutcast server asks for on this call.
        if (ex.query("sid") != "1" || ex.query("mode") != "updinfo" || newSong == null) {
            return ex.reply(400, "text/plain", "bad update".toByteArray())
        }
        song = newSong
        ex.reply(200, "text/plain", "OK".toByteArray())
    }

    fun stream(ex: HttpExchange) {
        streamRequests.incrementAndGet()
        val rate = 8000
        // The sizes are left at their maximum: a live stream has no end.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(-1).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(-1)
        ex.responseHeaders.add("Content-Type", "audio/wav")
        ex.sendResponseHeaders(200, 0)
        // A tenth of a second of the tone holds whole periods, so it repeats without a seam.
        val chunk = ByteBuffer.allocate(rate / 10 * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until rate / 10) chunk.putShort((sin(2 * PI * 400 * i / rate) * 8000).toInt().toShort())
        try {
            ex.responseBody.use { out ->
                out.write(header.array())
                // Sends as fast as the socket takes the data, while a live server sends at the
                // stream's rate, here 16000 bytes a second.
                while (true) {
                    out.write(chunk.array())
                    streamBytes.addAndGet(chunk.capacity().toLong())
                }
            }
        } catch (_: IOException) {
            // The listener went away.
        }
    }
}
