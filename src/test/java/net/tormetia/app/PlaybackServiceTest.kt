/*
 * Checks PlaybackService's side of the hub: commands sent before the service exists run once it
 * hands over its player, a player error shows a toast, and a media button start posts the
 * foreground notification with the status icon.
 */
package net.tormetia.app

import android.content.Intent
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val service = Robolectric.buildService(PlaybackService::class.java)

    @After fun destroy() { service.destroy() }

    @Test fun commandsSentBeforeTheServiceRunOnItsPlayer() {
        // With no player yet, idling cannot apply this; it runs only after create() and the next
        // idle.
        PlaybackHub.setQueue(queue("a", "b", index = 1))
        idle()
        service.create()
        idle()
        val player = hubPlayer()
        assertEquals(listOf("a", "b"), ids(player))
        assertEquals(1, player.currentMediaItemIndex)
    }

    @Test fun aPlayerErrorShowsAToast() {
        service.create()
        PlaybackHub.setQueue(queue("a"))
        // The url points at a closed loopback port, so playback fails and the player reports an
        // error.
        PlaybackHub.play()
        idleUntil { ShadowToast.getLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tormetia: "))
    }

    @Test fun theMediaNotificationUsesTheStatusIcon() {
        service.create()
        PlaybackHub.setQueue(queue("a"))
        idle()
        // A media button is how the system first reaches the session: the service then takes it up.
        service.get().onStartCommand(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)), 0, 1)
        // The notification is posted asynchronously, so the test waits for it.
        idleUntil { shadowOf(service.get()).lastForegroundNotification != null }
        assertEquals(R.drawable.ic_stat_tormetia, shadowOf(service.get()).lastForegroundNotification.smallIcon.resId)
    }
}
