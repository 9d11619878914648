package net.tormetia.app

import android.app.PendingIntent
import android.content.Intent
import android.widget.Toast
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Foreground playback service. The player is exposed through a MediaSession
 * and also handed to [PlaybackHub].
 *
 * All media requests carry a fixed User-Agent and Referer header.
 */
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()

        // Cross-protocol redirects let an https source redirect to http or the reverse. Every
        // request from this factory carries the fixed User-Agent and Referer.
        val http = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("TormetiaApp/1.0")
            .setDefaultRequestProperties(mapOf("Referer" to "https://tormetia.example/"))

        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(http))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Toast.makeText(
                    applicationContext,
                    "Tormetia: خطای پخش (${error.errorCodeName})",
                    Toast.LENGTH_LONG,
                ).show()
            }

            /**
             * Tells the user when playback was paused because another app
             * (e.g. a phone call) took the audio focus.
             */
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Only a pause caused by losing audio focus shows this message. A pause by the
                // user or by the session reaches here with a different reason and stays silent.
                if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
                    Toast.makeText(
                        applicationContext,
                        "پخش متوقف شد: برنامهٔ دیگری (مثلاً تماس) صدا را گرفته است",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        })

        // Tapping the notification brings the app back to the foreground
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        session = MediaSession.Builder(this, player)
            .setSessionActivity(openApp)
            .build()

        // Monochrome status-bar glyph instead of the default media icon
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build().also {
                it.setSmallIcon(R.drawable.ic_stat_tormetia)
            }
        )

        // The hub gets the same player the session wraps. onDestroy detaches it before the player
        // is released.
        PlaybackHub.attach(player)
    }

    /**
     * This is null before onCreate has run and after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    // Keep playing when Recents swipes the task away while playback is active
    override fun onTaskRemoved(rootIntent: Intent?) {
        // With no session, a paused player or an empty queue, the service stops. Otherwise it
        // keeps running after the task is swiped away.
        val p = session?.player
        if (p == null || !p.playWhenReady || p.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // Detaching first means the hub never holds a player that has already been released.
        PlaybackHub.detach()
        session?.run {
            player.release()
            release()
        }
        // Clearing the field makes later onGetSession calls return null rather than a released
        // session.
        session = null
        super.onDestroy()
    }
}
