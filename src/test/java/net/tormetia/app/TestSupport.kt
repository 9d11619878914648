package net.tormetia.app

import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the main looper's clock run, and the player's and top-up's threads work, until [done] (10 s at most). */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }
    assertTrue(done())
}

/** The player the hub commands, asked of the hub the way its commands get it. */
fun hubPlayer(): ExoPlayer {
    var player: ExoPlayer? = null
    PlaybackHub.withPlayer { player = it }
    idle()
    return player!!
}

fun ids(p: ExoPlayer) = (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaId }

/** A queue the page would send; every url points at a closed loopback port. */
fun queue(vararg ids: String, index: Int = 0, currentId: String = "") = JSONObject()
    .put("items", JSONArray(ids.map { JSONObject().put("id", it).put("url", "http://127.0.0.1:9/$it.mp3") }))
    .put("index", index).put("currentId", currentId).toString()
