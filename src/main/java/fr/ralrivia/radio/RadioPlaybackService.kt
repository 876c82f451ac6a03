/*
 * Runs the one media session that controllers reach: onCreate builds an ExoPlayer inside a
 * session, onGetSession gives that same session to every controller, and onDestroy releases it.
 */
package fr.ralrivia.radio

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** Owns the player and its session; MainActivity's MediaController puts the stream on it. */
class RadioPlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, ExoPlayer.Builder(this).build()).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.run {
            // The session does not release its player, so the player is released first, by hand.
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}
