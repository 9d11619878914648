/*
 * Drives PlaybackHub's queue commands on the player a real PlaybackService hands it, and its
 * top-up against ShuffleQueueStub on a free loopback port. Each test builds its own service and
 * stub, but the hub is shared, so teardown must undo whatever a test left in it.
 */
package net.tormetia.app

import net.tormetia.stubs.ShuffleQueueStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.nio.file.Path

// The hub's top-up waits 15 s after each ask, and it lives as long as the test JVM: the test that must
// not ask runs before the one that asks, by name.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class PlaybackHubTest {
    private val service = Robolectric.buildService(PlaybackService::class.java).create()
    private val stub = ShuffleQueueStub.start(0, Path.of("stubs/catalogue.jsonl"))
    private val topUpUrl = "http://127.0.0.1:${stub.address.port}/wp-admin/admin-ajax.php"
    private val sent = ArrayList<String>()

    /**
     * Top-up is turned off and the looper drained before the stub stops, and the sink is cleared
     * so later tests don't add to this list.
     */
    @After fun destroy() {
        PlaybackHub.setTopUp(false, "")
        idle()
        PlaybackHub.sink = null
        service.destroy()
        stub.stop(0)
    }

    /**
     * Of the four entries, "c" has no url and the last has no id, so two are kept; index 9 is then
     * clamped to the last one, 1.
     */
    @Test fun setQueueDropsEntriesWithoutIdOrUrlAndClampsTheStartIndex() {
        PlaybackHub.setQueue(JSONObject(queue("a", "b", index = 9)).apply {
            getJSONArray("items").put(JSONObject().put("id", "c")).put(JSONObject().put("url", "http://127.0.0.1:9/d.mp3"))
        }.toString())
        val player = hubPlayer()
        assertEquals(listOf("a", "b"), ids(player))
        assertEquals(1, player.currentMediaItemIndex)
    }

    @Test fun syncQueueKeepsTheCurrentItemOrReplacesTheQueue() {
        PlaybackHub.setQueue(queue("a", "b", "c", "d", index = 2))
        val player = hubPlayer()
        val current = player.currentMediaItem
        // "c" sits at index 2 in the new list, so the player keeps the very same MediaItem object,
        // now at index 2.
        PlaybackHub.syncQueue(queue("x", "y", "c", "z", currentId = "c"))
        idle()
        assertEquals(listOf("x", "y", "c", "z"), ids(player))
        assertEquals(2, player.currentMediaItemIndex)
        assertTrue(current === player.currentMediaItem)

        // "gone" is not in the list, so the queue is replaced and playback falls back to index 0.
        PlaybackHub.syncQueue(queue("p", "q", currentId = "gone"))
        idle()
        assertEquals(listOf("p", "q"), ids(player))
        assertEquals(0, player.currentMediaItemIndex)
    }

    @Test fun appendItemsLeavesOutIdsAlreadyQueued() {
        PlaybackHub.setQueue(queue("a", "b"))
        // "b" is already queued and "c" comes twice, so one "c" is appended.
        PlaybackHub.appendItems(queue("b", "c", "c"))
        assertEquals(listOf("a", "b", "c"), ids(hubPlayer()))
    }

    @Test fun aShortQueueIsToppedUpFromTheSite() {
        PlaybackHub.sink = { sent.add(it) }
        PlaybackHub.setQueue(queue("101", "102"))
        PlaybackHub.setTopUp(true, topUpUrl)
        val player = hubPlayer()
        idleUntil { player.mediaItemCount > 2 }
        // The catalogue's 12 tracks, less the 2 already queued.
        assertEquals(12, ids(player).toSet().size)
        val amber = (0 until 12).map { player.getMediaItemAt(it) }.single { it.mediaId == "103" }
        assertEquals("Amber Light", amber.mediaMetadata.title.toString())
        assertEquals("https://tormetia.example/covers/103.jpg", amber.mediaMetadata.artworkUri.toString())
        // The last FKNativeEmit( call's arguments, wrapped in brackets, parse as a JSON array: the
        // event name first, then the payload.
        val appended = JSONArray("[" + sent.single { "\"appended\"" in it }.substringAfterLast("FKNativeEmit(").removeSuffix(");") + "]")
        assertEquals(10, JSONObject(appended.getString(1)).getJSONArray("items").length())
    }

    @Test fun aQueueWithMoreThanFiveLeftAsksNothing() {
        PlaybackHub.setQueue(queue("101", "102", "103", "104", "105", "106", "107"))
        PlaybackHub.setTopUp(true, topUpUrl)
        val player = hubPlayer()
        // About a second of real time with idles gives any request time to land; seven from index
        // 0 leaves more than five, so none should.
        repeat(10) { Thread.sleep(100); idle() }
        assertEquals(7, player.mediaItemCount)
    }
}
