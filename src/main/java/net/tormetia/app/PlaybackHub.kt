package net.tormetia.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Couche unique entre l'UI (WebView) et le lecteur ExoPlayer.
 *
 * - Les commandes -> runnables sur le main thread ; mises en attente tant qu'aucun
 *   lecteur n'est attaché.
 * - L'état -> poussé vers la WebView via la callback [sink].
 * - Top-up : quand la file restante passe sous un seuil, on appelle fk_shuffle_queue
 *   (exclude = ids déjà présents dans la file) et on append.
 */
object PlaybackHub {
    private const val TAG = "TormetiaHub"
    /**
     * Commands posted through withPlayer, every sink call, the progress ticker and the top-up
     * result all run on this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())

    private var player: ExoPlayer? = null
    /**
     * Commands that arrived while no player was attached, in arrival order; withPlayer fills this
     * list and attach drains it.
     */
    private val pending = ArrayList<(ExoPlayer) -> Unit>()

    /** Évalue du JS dans la WebView. */
    var sink: ((String) -> Unit)? = null

    /** Dernier état sérialisé (JSON). */
    @Volatile var lastState: String = "{}"
        private set

    /** Branche le lecteur et exécute les commandes en attente. */
    fun attach(p: ExoPlayer) {
        // Queued commands replay in their original order, and pending is emptied before the replay
        // so each one runs once.
        player = p
        p.addListener(listener)
        val queued = ArrayList(pending)
        pending.clear()
        queued.forEach { run(p, it) }
    }

    fun detach() {
        // Stops the progress chain and the listener; commands issued after this queue up in
        // pending until the next attach.
        main.removeCallbacks(ticker)
        player?.removeListener(listener)
        player = null
    }

    private fun run(p: ExoPlayer, block: (ExoPlayer) -> Unit) {
        // A failing command, such as a JSON error in setQueue, is logged and swallowed, so the
        // remaining queued commands still replay and the looper keeps running.
        try { block(p) } catch (e: Exception) { Log.w(TAG, "command failed", e) }
    }

    /** File d'une commande. Toujours exécutée sur le main thread ; si aucun lecteur
     *  n'est encore attaché, la commande est mise en attente (exécutée au attach) plutôt
     *  que perdue. */
    fun withPlayer(block: (ExoPlayer) -> Unit) {
        // The player is checked when the runnable executes on the main thread, not when withPlayer
        // is called.
        main.post {
            val p = player
            if (p != null) run(p, block) else pending.add(block)
        }
    }

    // ── Etat ────────────────────────────────────────────────────────────────

    private fun snapshot(p: ExoPlayer): JSONObject {
        val item = p.currentMediaItem
        val ids = JSONArray()
        for (i in 0 until p.mediaItemCount) ids.put(p.getMediaItemAt(i).mediaId)
        return JSONObject().apply {
            // True while playWhenReady is set and the state is neither ENDED nor IDLE, so
            // buffering with playWhenReady still counts as playing.
            put("playing", p.playWhenReady && p.playbackState != Player.STATE_ENDED && p.playbackState != Player.STATE_IDLE)
            put("buffering", p.playbackState == Player.STATE_BUFFERING)
            put("id", item?.mediaId ?: "")
            put("index", p.currentMediaItemIndex)
            put("url", item?.localConfiguration?.uri?.toString() ?: "")
            put("positionMs", p.currentPosition)
            // An unknown duration (C.TIME_UNSET) is reported as 0.
            put("durationMs", if (p.duration == C.TIME_UNSET) 0L else p.duration)
            put("ids", ids)
        }.also { lastState = it.toString() }
    }

    private fun emit(type: String, o: JSONObject) {
        // Both arguments are JSON-quoted, so the page receives the event type and the serialized
        // state as JS string literals and must parse the state itself; the && guard skips the call
        // when FKNativeEmit is not defined.
        val js = "window.FKNativeEmit&&window.FKNativeEmit(${JSONObject.quote(type)},${JSONObject.quote(o.toString())});"
        // The sink is read at run time, and the event is dropped if it is null.
        main.post { sink?.invoke(js) }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            val p = player ?: return
            emit("state", snapshot(p))
            // On ENDED the page gets two events, "state" then "ended", each built from a fresh
            // snapshot.
            if (state == Player.STATE_ENDED) emit("ended", snapshot(p))
        }
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val p = player ?: return; emit("state", snapshot(p))
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val p = player ?: return
            // Removing before posting keeps at most one ticker chain alive; when playback stops,
            // the chain is only removed.
            main.removeCallbacks(ticker); if (isPlaying) main.post(ticker)
            emit("state", snapshot(p))
        }
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val p = player ?: return
            // A null item (for example after the queue is cleared) sends no "item" event, but the
            // top-up check still runs.
            if (mediaItem != null) emit("item", snapshot(p))
            maybeTopUp(p)
        }
        override fun onPlayerError(error: PlaybackException) {
            val p = player ?: return
            emit("error", JSONObject().put("message", error.errorCodeName))
            emit("state", snapshot(p))
        }
    }

    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            // Progress events carry only the position and duration; snapshot also refreshes
            // lastState as a side effect.
            emit("progress", snapshot(p).let { JSONObject().put("positionMs", it.optLong("positionMs")).put("durationMs", it.optLong("durationMs")) })
            // Reschedules itself every 1000 ms while playing; otherwise the chain ends until
            // onIsPlayingChanged posts it again.
            if (p.isPlaying) main.postDelayed(this, 1000)
        }
    }

    // ── Commandes ───────────────────────────────────────────────────────────

    private fun itemFrom(o: JSONObject): MediaItem {
        // A missing title or artist becomes an empty string through optString.
        val md = MediaMetadata.Builder()
            .setTitle(o.optString("title"))
            .setArtist(o.optString("artist"))
            .setAlbumTitle("Tormetia")
        // Artwork is set only when the string is non-empty.
        o.optString("artwork").takeIf { it.isNotEmpty() }?.let { md.setArtworkUri(Uri.parse(it)) }
        return MediaItem.Builder()
            .setMediaId(o.getString("id"))
            .setUri(o.getString("url"))
            .setMediaMetadata(md.build())
            .build()
    }

    private fun parseItems(arr: JSONArray): List<MediaItem> =
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Non-object entries and entries lacking id or url are dropped, so [{id:"a",url:"u"},
            // 5, {id:"b"}] yields a single item.
            if (o.optString("id").isEmpty() || o.optString("url").isEmpty()) null else itemFrom(o)
        }

    private fun idsIn(p: ExoPlayer) = HashSet<String>().apply {
        for (i in 0 until p.mediaItemCount) add(p.getMediaItemAt(i).mediaId)
    }

    private fun repeatFrom(m: String) = when (m) {
        "one" -> Player.REPEAT_MODE_ONE; "all" -> Player.REPEAT_MODE_ALL; else -> Player.REPEAT_MODE_OFF
    }

    fun setQueue(json: String) = withPlayer { p ->
        val j = JSONObject(json)
        val items = parseItems(j.getJSONArray("items"))
        // An empty list leaves the current queue untouched.
        if (items.isEmpty()) return@withPlayer
        // Clamped to the list, so index 7 with 3 items becomes 2 and -1 becomes 0.
        val startIdx = j.optInt("index", 0).coerceIn(0, items.size - 1)
        p.setMediaItems(items, startIdx, j.optLong("positionMs", 0))
        p.repeatMode = repeatFrom(j.optString("repeat", "off"))
        p.prepare()
        // "play" defaults to false, so the queue is loaded and prepared but stays paused.
        p.playWhenReady = j.optBoolean("play", false)
        maybeTopUp(p)
    }

    fun syncQueue(json: String) = withPlayer { p ->
        val j = JSONObject(json)
        val items = parseItems(j.getJSONArray("items"))
        if (items.isEmpty()) return@withPlayer
        val curId = j.optString("currentId")
        val pos = items.indexOfFirst { it.mediaId == curId }
        // The in-place rebuild is used only when currentId is in the new list and is also the item
        // the player is on now.
        val playingNow = p.currentMediaItem?.mediaId == curId && p.mediaItemCount > 0
        if (pos >= 0 && playingNow) {
            // Garde l'élément en cours et reconstruit la file autour de lui.
            val idx = p.currentMediaItemIndex
            // Example: current item at index 2 of 5, with currentId at position 1 of 4 in the new
            // list. Dropping 3..5 and then 0..2 leaves only the current item at index 0. Inserting
            // new[0] before it and appending new[2..4) reproduces the new order without
            // interrupting playback. The tail is removed first so idx stays valid for the head
            // removal.
            if (idx < p.mediaItemCount - 1) p.removeMediaItems(idx + 1, p.mediaItemCount)
            if (idx > 0) p.removeMediaItems(0, idx)
            if (pos > 0) p.addMediaItems(0, items.subList(0, pos))
            if (pos < items.size - 1) p.addMediaItems(items.subList(pos + 1, items.size))
            maybeTopUp(p)
            return@withPlayer
        }
        val wasPlaying = p.playWhenReady
        // Otherwise the queue restarts at item 0, position 0, keeping the previous playWhenReady.
        p.setMediaItems(items, 0, 0L)
        p.prepare()
        p.playWhenReady = wasPlaying
    }

    fun appendItems(json: String) = withPlayer { p ->
        val existing = idsIn(p)
        val items = parseItems(JSONObject(json).getJSONArray("items"))
            .filter { existing.add(it.mediaId) }
        if (items.isNotEmpty()) p.addMediaItems(items)
    }

    fun skipToId(id: String, positionMs: Long, play: Boolean) = withPlayer { p ->
        for (i in 0 until p.mediaItemCount) {
            // The first matching id wins; an unknown id does nothing.
            if (p.getMediaItemAt(i).mediaId == id) {
                // An IDLE player (after stop or an error) must be prepared again before it can
                // play.
                p.seekTo(i, positionMs.coerceAtLeast(0)); if (p.playbackState == Player.STATE_IDLE) p.prepare()
                p.playWhenReady = play; maybeTopUp(p); return@withPlayer
            }
        }
    }

    /**
     * From ENDED, playback restarts at item 0, position 0.
     */
    fun play() = withPlayer { if (it.playbackState == Player.STATE_IDLE) it.prepare(); if (it.playbackState == Player.STATE_ENDED) it.seekTo(0, 0); it.play() }
    fun pause() = withPlayer { it.pause() }
    fun seekTo(ms: Long) = withPlayer { it.seekTo(ms.coerceAtLeast(0)) }
    fun next() = withPlayer { it.seekToNextMediaItem() }
    /**
     * Depending on the current position, Media3 may restart the current item instead of moving to
     * the previous one.
     */
    fun previous() = withPlayer { it.seekToPrevious() }
    fun stop() = withPlayer { it.stop(); it.clearMediaItems() }
    fun setRepeat(mode: String) = withPlayer { it.repeatMode = repeatFrom(mode) }

    // ── Top-up autonome ─────────────────────────────────────────────────────

    private var topUpUrl = ""
    /**
     * The busy flag blocks a second request while one is in flight, and the last-try time
     * throttles new attempts.
     */
    private var topUpBusy = false
    private var topUpLastTry = 0L
    private var topUpEnabled = false

    fun setTopUp(enabled: Boolean, url: String) = withPlayer { p ->
        topUpEnabled = enabled; topUpUrl = url
        if (enabled) maybeTopUp(p)
    }

    private fun maybeTopUp(p: ExoPlayer) {
        if (!topUpEnabled || topUpUrl.isEmpty() || topUpBusy) return
        // Items after the current one; with 10 items, index 4 leaves 5 and proceeds, while index 3
        // leaves 6 and returns.
        val remaining = p.mediaItemCount - p.currentMediaItemIndex - 1
        if (remaining > 5) return
        val now = System.currentTimeMillis()
        // The 15-second throttle runs from the start of each attempt, whatever its outcome.
        if (now - topUpLastTry < 15_000) return
        topUpBusy = true; topUpLastTry = now
        // The set is a HashSet, so its iteration order is not queue order, and which 300 ids are
        // kept is unspecified.
        val exclude = idsIn(p).toList().takeLast(300)
        val url = topUpUrl
        // The network call runs on a background thread; arr is written there and read back in the
        // runnable posted to main.
        Thread {
            var arr: JSONArray? = null
            var c: HttpURLConnection? = null
            try {
                // Paramètres multi-valeurs exclude[] (un par id).
                val body = StringBuilder().append("action=fk_shuffle_queue&limit=25")
                // exclude%5B%5D is the URL-encoded form of exclude[], and each id is encoded
                // separately.
                for (id in exclude) body.append("&exclude%5B%5D=").append(URLEncoder.encode(id, "UTF-8"))
                c = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 12000; readTimeout = 15000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("User-Agent", "TormetiaApp/1.0")
                }
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                // A non-200 response leaves arr null, so nothing is appended.
                if (c.responseCode == 200) arr = JSONArray(c.inputStream.bufferedReader().use { it.readText() })
            } catch (e: Exception) { Log.w(TAG, "top-up failed", e) } finally { c?.disconnect() }
            // Always posts back, so topUpBusy is cleared even after a failure.
            main.post {
                topUpBusy = false
                // If the player was detached in the meantime, the result is dropped.
                val pl = player ?: return@post
                val a = arr ?: return@post
                applyTopUp(pl, a)
            }
        }.start()
    }

    private fun applyTopUp(p: ExoPlayer, arr: JSONArray) {
        val existing = idsIn(p)
        val metas = JSONArray(); val items = ArrayList<MediaItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A numeric id is turned into its string form.
            val id = o.opt("id")?.toString() ?: continue
            // Entries without an mp3 URL, and ids already queued or repeated in this response, are
            // skipped.
            val mp3 = o.optString("mp3"); if (mp3.isEmpty() || !existing.add(id)) continue
            val meta = JSONObject().put("id", id).put("url", mp3)
                .put("title", o.optString("song")).put("artist", o.optString("art"))
                .put("artwork", o.optString("fullcover").ifEmpty { o.optString("cover") })
            // metas keeps the raw server objects so the page receives them unchanged in the
            // "appended" event.
            items.add(itemFrom(meta)); metas.put(o)
        }
        if (items.isEmpty()) return
        p.addMediaItems(items)
        emit("appended", JSONObject().put("items", metas))
    }
}
