// Stands in for a phone's audio output. Robolectric's AudioTrack takes any amount of audio at once and
// counts it as played; this one holds no more than its buffer and plays it at the track's sample rate,
// by the device clock, only while it plays. So the player streams in real time and keeps what it holds
// while paused. Registered in robolectric.properties.
package stubs

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var played = 0L
    private var playing = false
    private var clock = 0L

    private fun playedFrames(): Long {
        val now = SystemClock.elapsedRealtime()
        if (playing) played = minOf(written, played + (now - clock) * track.sampleRate / 1000)
        playing = track.playState == AudioTrack.PLAYSTATE_PLAYING
        clock = now
        return played
    }

    /** The bytes of whole frames, out of size, that the buffer has room for. */
    private fun room(size: Int): Int {
        val frame = track.format.frameSizeInBytes
        return minOf(size / frame, (track.bufferSizeInFrames - written + playedFrames()).toInt()) * frame
    }

    private fun wrote(bytes: Int) = bytes.also { if (it > 0) written += it / track.format.frameSizeInBytes }

    /**
     * room() has already cut size down to what fits, so even a blocking write returns a short
     * count at once. A real AudioTrack's blocking write waits until all of the data is written.
     */
    @Implementation
    override fun native_write_native_bytes(audioData: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean) =
        wrote(super.native_write_native_bytes(audioData, position, room(size), format, blocking))

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean) =
        wrote(super.native_write_byte(audioData, offset, room(size), format, blocking))

    @Implementation
    override fun getPlaybackHeadPosition() = playedFrames().toInt()

    @Implementation
    override fun flush() {
        super.flush()
        written = 0
        played = 0
    }
}
