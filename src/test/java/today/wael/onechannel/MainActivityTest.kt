/*
 * Runs MainActivity under Robolectric against either a local stub stream process or a closed port,
 * and checks its screen setup, status text, playback and recovery. launch builds the activity with
 * a stream_url extra and records each distinct status line. idle moves only the fake main-looper
 * clock, while advance keeps that clock in step with real time so the player's background loading
 * can keep up. Tests that need a stream start the stub with serve first, and stopStub ends it
 * after every test.
 */
package today.wael.onechannel

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.media3.common.*
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.*
import java.net.URL
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

const val STUB = "http://127.0.0.1:8989/tv.m3u8"
/**
 * Port 1 on loopback refuses connections, so playback fails with
 * ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, as errorThenRetry expects.
 */
private const val CLOSED = "http://127.0.0.1:1/tv.m3u8"

/** Launches MainActivity on [url]; prints each new status line and adds it to [seen]. */
fun launch(url: String, seen: MutableList<String> = mutableListOf()) = Robolectric.buildActivity(
    MainActivity::class.java, Intent().putExtra("stream_url", url)).create().also {
    ValueAnimator.setDurationScale(0f) // under Robolectric, animation frames move the clock past real time
    // A change that equals the last recorded line is skipped, so seen holds transitions only:
    // "buffering…" set twice in a row is recorded once.
    it.get().statusView.doAfterTextChanged { s -> if ("$s" != seen.lastOrNull()) seen += "$s".also { println("status: $it") } }
}.start().postCreate(null).resume().visible()

/**
 * The views are found by child position, PlayerView at 0 and the status TextView at 1, so
 * reordering the activity's content breaks these getters.
 */
private val MainActivity.content get() = findViewById<ViewGroup>(android.R.id.content)!!
private val MainActivity.videoView get() = content.getChildAt(0) as PlayerView
private val MainActivity.statusView get() = content.getChildAt(1) as TextView

/**
 * Advances Robolectric's clock by ms and runs the tasks due by then, with no real waiting.
 */
private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper in step with real time, as on a device, for [seconds] or until [done]. */
fun advance(seconds: Int, done: () -> Boolean = { false }) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    // Each round sleeps 50 ms, then idles 50 ms, so 20 seconds gives at most about 400 rounds.
    // done is checked first, so a condition that already holds returns at once.
    while (!done() && System.nanoTime() < end) { Thread.sleep(50); idle(50) }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var stub: Process? = null

    private fun serve(vararg seconds: String, ready: String) {
        stub = ProcessBuilder("stubs/stream-server", *seconds).start()
        // This polls up to 100 times, 200 ms apart, about 20 s in all, and a failed read counts as
        // empty text. If ready never appears, it returns anyway.
        repeat(100) { if (ready in runCatching { URL(STUB).readText() }.getOrDefault("")) return; Thread.sleep(200) }
    }

    /**
     * waitFor blocks until the process has exited, so one test's stub does not overlap the next
     * one's.
     */
    @After fun stopStub() { stub?.run { destroy(); waitFor() } }

    private fun MainActivity.status(prefix: String): String {
        // After 20 s it returns whatever text is shown, so a caller's assertEquals reports the
        // actual status.
        advance(20) { "${statusView.text}".startsWith(prefix) }
        return "${statusView.text}"
    }

    private fun assertRebuiltAfter4s(activity: MainActivity) {
        val old = activity.videoView.player as ExoPlayer
        // The rebuild must land between 3.9 s and 4.1 s: at 3.9 s the same player is still
        // attached.
        idle(3_900)
        assertSame(old, activity.videoView.player)
        idle(200)
        assertTrue(old.isReleased)
        assertNotNull(activity.videoView.player)
    }

    @Test fun screen() {
        val activity = launch(CLOSED).get()
        with(activity.videoView) {
            assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, resizeMode)
            assertTrue(useController)
            assertEquals(3_000, controllerShowTimeoutMs)
            assertEquals(View.GONE, findViewById<View>(R.id.exo_next)!!.visibility)
            assertEquals(View.GONE, findViewById<View>(R.id.exo_prev)!!.visibility)
        }
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        @Suppress("DEPRECATION") with(activity.window.decorView) {
            val immersive = systemUiVisibility
            assertTrue(immersive and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
            systemUiVisibility = 0
            // Regaining focus must restore exactly the flags that were cleared.
            activity.onWindowFocusChanged(true)
            assertEquals(immersive, systemUiVisibility)
        }
    }

    @Test fun play() {
        serve(ready = "#EXTINF")
        val seen = mutableListOf<String>()
        with(launch(STUB, seen).get().videoView.player!!) {
            advance(10)
            // The empty string is the status being cleared once playback is ready.
            assertEquals(listOf("connecting…", "buffering…", ""), seen)
            assertEquals(Player.STATE_READY, playbackState)
            assertTrue(currentTracks.containsType(C.TRACK_TYPE_VIDEO) && currentTracks.containsType(C.TRACK_TYPE_AUDIO))
        }
    }

    @Test fun errorThenRetry() {
        val activity = launch(CLOSED).get()
        assertEquals("error: ERROR_CODE_IO_NETWORK_CONNECTION_FAILED — retrying…", activity.status("error"))
        assertRebuiltAfter4s(activity)
    }

    @Test fun endThenReconnect() {
        serve("3", ready = "#EXT-X-ENDLIST")
        val activity = launch(STUB).get()
        assertEquals("stream ended — reconnecting…", activity.status("stream"))
        assertRebuiltAfter4s(activity)
    }

    @Test fun lifecycle() {
        val controller = launch(CLOSED)
        val activity = controller.get()
        activity.status("error") // a retry is now pending
        val old = activity.videoView.player as ExoPlayer
        // Stopping must detach and release the player. The 5 s idle then shows that the pending
        // retry does not rebuild it while stopped.
        controller.stop()
        assertNull(activity.videoView.player)
        assertTrue(old.isReleased)
        idle(5_000)
        assertNull(activity.videoView.player)
        controller.start()
        assertNotNull(activity.videoView.player)
    }
}

/** The start, run by name only (see README). */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        // With no properties set, this plays STUB for 20 seconds.
        launch(System.getProperty("url", STUB))
        advance(System.getProperty("seconds", "20").toInt())
    }
}
