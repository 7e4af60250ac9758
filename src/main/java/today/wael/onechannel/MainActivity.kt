/*
 * Plays one network stream full screen, with the screen kept awake and the system bars hidden.
 * onStart builds a fresh player through start(), and onStop and onDestroy tear it down through
 * release(), so a player exists only between those calls. An ended stream or any player error
 * posts a delayed retry on the main-thread handler, and that retry just runs start() again. The
 * status text overlays the video and shows the connecting, buffering, error and retry states.
 */
package today.wael.onechannel

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

private const val STREAM_URL = "http://203.0.113.10:8989/tv.m3u8"

/**
 * Wait before a reconnect, so an error or an ended stream restarts playback 4 seconds later.
 */
private const val RETRY_MS = 4_000L

class MainActivity : Activity() {

    private lateinit var playerView: PlayerView
    private lateinit var status: TextView
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable, so removeCallbacks can find and cancel a pending retry; a new lambda
     * for each post could not be cancelled that way.
     */
    private val retry = Runnable { start() }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen awake and go immersive.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        goImmersive()

        playerView = PlayerView(this).apply {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT   // never crop
            useController = true
            controllerShowTimeoutMs = 3_000
            setShowNextButton(false)
            setShowPreviousButton(false)
        }
        setContentView(playerView)

        status = TextView(this).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 16f
            setPadding(40, 40, 40, 40)
        }
        // Added on top of the player view rather than replacing it, so the status text sits over
        // the video.
        addContentView(status, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun start() {
        // Releasing first lets onStart and the retry both call start() without leaving an old
        // player alive or a stale retry queued.
        release()
        status.text = "connecting…"

        // Present as VLC to the stream server.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("VLC/3.0.20 LibVLC/3.0.20")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .build().also {
                playerView.player = it
                // A "stream_url" intent extra overrides the built-in address; if the extra is
                // missing, STREAM_URL is used.
                it.setMediaItem(MediaItem.fromUri(intent.getStringExtra("stream_url") ?: STREAM_URL))
                it.playWhenReady = true
                it.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // Other states, such as idle after an error, keep the current text, so an
                        // error message stays visible until buffering or ready replaces it.
                        status.text = when (state) {
                            Player.STATE_BUFFERING -> "buffering…"
                            Player.STATE_ENDED -> "stream ended — reconnecting…"
                            Player.STATE_READY -> ""
                            else -> status.text
                        }
                        // An ended stream is retried the same way as an error.
                        if (state == Player.STATE_ENDED) scheduleRetry()
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        status.text = "error: ${error.errorCodeName} — retrying…"
                        scheduleRetry()
                    }
                })
                it.prepare()
            }
    }

    private fun scheduleRetry() {
        // Removing first keeps at most one retry pending, so repeated errors give a single restart
        // 4 seconds after the last one.
        handler.removeCallbacks(retry)
        handler.postDelayed(retry, RETRY_MS)
    }

    private fun release() {
        handler.removeCallbacks(retry)
        // The view is detached before the player is released.
        playerView.player = null
        player?.release(); player = null
    }

    // Re-apply immersive mode whenever the window regains focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can return with the bars showing again, so the immersive flags are set again each
        // time.
        if (hasFocus) goImmersive()
    }

    @Suppress("DEPRECATION")
    private fun goImmersive() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onStart() { super.onStart(); start() }
    override fun onStop() { super.onStop(); release() }
    /**
     * release() also handles a player that is already null, so running it after onStop does
     * nothing more.
     */
    override fun onDestroy() { super.onDestroy(); release() }
}
