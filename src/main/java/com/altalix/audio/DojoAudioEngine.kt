package com.altalix.audio

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.getcapacitor.JSObject

/**
 * Process-level handoff between the plugin layer (which issues JS
 * commands) and the [DojoAudioService] (which owns the ExoPlayer).
 *
 * The plugin may issue commands before the service has bound its
 * player. Stashing the most-recent [PendingLoad] until the player is
 * bound avoids dropped `load()` calls.
 *
 * All times on the wire are in **seconds**; we convert to ExoPlayer's
 * milliseconds at this boundary.
 */
object DojoAudioEngine {
  /** Context handed over by the service on bind. */
  private var appContext: Context? = null

  /** Service binds and unbinds itself here. */
  private var player: ExoPlayer? = null

  /** Plugin callback for service-emitted events. */
  private var callback: ((event: String, data: JSObject?) -> Unit)? = null

  /** Most-recent load that arrived before the player bound. Applied on bind. */
  private var pending: PendingLoad? = null

  private val mainHandler = Handler(Looper.getMainLooper())

  /** Periodic "timeupdate" emitter, every 300 ms while playing. */
  private val ticker = Handler(Looper.getMainLooper())
  private val tick: Runnable = object : Runnable {
    override fun run() {
      val p = player
      if (p != null && p.isPlaying) emitTime()
      // Reposts itself on every run, paused or not, until unbind() removes it. Only the emit is
      // gated on isPlaying.
      ticker.postDelayed(this, 300L)
    }
  }

  private val listener = object : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
      when (state) {
        Player.STATE_BUFFERING -> emit("statechange", js("state", "buffering"))
        Player.STATE_READY -> {
          // Paint an accurate position+duration the moment the stream is
          // ready, instead of waiting up to 300 ms for the first ticker.
          emitTime()
        }
        Player.STATE_ENDED -> {
          // Hold at end so position == duration is visible and a subsequent
          // play() restarts from 0 (handled in play()).
          player?.pause()
          emit("statechange", js("state", "ended"))
          emit("ended", null)
        }
        Player.STATE_IDLE -> emit("statechange", js("state", "idle"))
      }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
      emit("statechange", js("state", if (playing) "playing" else "paused"))
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
      // A play request that bypasses play() (e.g. a media button) would
      // otherwise replay a finished track from its end. If playback is at
      // the end, seek back to 0 the same way play() does.
      if (!playWhenReady) return
      val p = player ?: return
      if (atEnd(p)) p.seekTo(0)
    }
  }

  /** ExoPlayer already at/past its end (or in the `ended` state)? */
  private fun atEnd(p: ExoPlayer): Boolean {
    // Treats the last 300 ms as the end, matching the ticker period. d > 0 skips an unknown or
    // zero duration. For example, with a duration of 180000 ms, a position of 179750 ms counts as
    // ended.
    val d = p.duration
    return p.playbackState == Player.STATE_ENDED ||
      (d > 0 && p.currentPosition >= d - 300L)
  }

  /**
   * Runs [block] directly on the main looper, or posts it there when
   * called from another thread. Keeps property writes serialised with
   * the ticker runnable, which also runs on the main looper.
   */
  private fun onMain(block: () -> Unit) {
    // A call from another thread runs later, so its effects are not visible when the call returns.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
  }

  fun attach(cb: (event: String, data: JSObject?) -> Unit) = onMain {
    callback = cb
    player?.addListener(listener)
    // A load that was stashed before any callback existed is applied here if a player is already
    // bound.
    if (player != null) pending?.let { applyLoad(it); pending = null }
  }

  fun bind(context: Context, p: ExoPlayer) = onMain {
    appContext = context
    player = p
    p.addListener(listener)
    pending?.let { applyLoad(it); pending = null }
    ticker.postDelayed(tick, 300L)
  }

  fun unbind() = onMain {
    // The callback and any pending load survive unbind. A pending load is applied on the next
    // bind.
    ticker.removeCallbacks(tick)
    player?.removeListener(listener)
    player = null
    appContext = null
  }

  // -----------------------------------------------------------------
  // Plugin -> service dispatch.
  // -----------------------------------------------------------------

  fun load(context: Context, url: String, position: Double, headers: JSObject?, metadata: JSObject) =
    onMain {
      val req = PendingLoad(url, position, headers, metadata)
      if (player == null) {
        // Only the latest request is kept. An earlier unbound load is overwritten.
        pending = req
        // Make sure the service is up so it can bind its player.
        try { context.startService(Intent(context, DojoAudioService::class.java)) } catch (_: Exception) {}
      } else {
        applyLoad(req)
      }
    }

  private fun applyLoad(req: PendingLoad) {
    val uri = Uri.parse(req.url)
    val current = player?.currentMediaItem
    // If the same source is already loaded, just sync state instead of
    // tearing the pipeline down.
    if (current?.localConfiguration?.uri == uri) {
      emit("statechange", js("state", if (player?.isPlaying == true) "playing" else "paused"))
      emitTime()
      return
    }
    val item = MediaItem.Builder()
      .setUri(req.url)
      .apply {
        media3Metadata(req.metadata)?.let { setMediaMetadata(it) }
      }
      .build()
    // Seconds become milliseconds and the fraction is truncated. For example, 12.3456 s becomes
    // 12345 ms.
    player?.setMediaItem(item, (req.position * 1000).toLong())
    player?.prepare()
  }

  fun play() = onMain {
    val p = player ?: return@onMain
    // Play after the track finished restarts from the beginning.
    if (atEnd(p)) p.seekTo(0)
    p.play()
  }

  fun pause() = onMain { player?.pause() }

  fun seek(pos: Double) = onMain {
    player?.seekTo((pos * 1000).toLong())
    emitTime()  // so the UI doesn't snap-back to the old position
  }

  fun setMetadata(metadata: JSObject) = onMain {
    // Does nothing when no player is bound, no item is loaded, or the payload has no usable
    // fields.
    val p = player ?: return@onMain
    val current = p.currentMediaItem ?: return@onMain
    val meta = media3Metadata(metadata) ?: return@onMain
    val updated = current.buildUpon().setMediaMetadata(meta).build()
    p.replaceMediaItem(p.currentMediaItemIndex, updated)
  }

  fun stop() = onMain {
    player?.stop()
    // Clearing the items leaves currentMediaItem null. A later load of the same URL therefore
    // rebuilds the item instead of taking the same-source shortcut.
    player?.clearMediaItems()
  }

  fun setRate(rate: Double) = onMain {
    // Clamp the speed to the 0.5x..2x range.
    val clamped = rate.coerceIn(0.5, 2.0).toFloat()
    player?.setPlaybackSpeed(clamped)
  }

  fun setMuted(on: Boolean) = onMain {
    // Silence the output but let the position keep ticking.
    player?.volume = if (on) 0f else 1f
  }

  /** Surfaces an out-of-process command to the plugin layer as an
   *  event named after the command. */
  fun emitRemote(cmd: String) = onMain {
    emit(cmd, null)
  }

  // -----------------------------------------------------------------
  // Internals.
  // -----------------------------------------------------------------

  /**
   * Converts a Dojo metadata JSObject into a Media3 [MediaMetadata].
   * Returns null when there's nothing to set so the caller can skip
   * `setMediaMetadata` / `replaceMediaItem` if the payload is empty.
   * Only the fields that are present and non-empty are filled.
   */
  private fun media3Metadata(m: JSObject): MediaMetadata? {
    val title = m.optString("title", "")
    val artist = m.optString("artist", "")
    val album = m.optString("album", "")
    val artwork = m.optString("artwork", "")
    if (title.isEmpty() && artist.isEmpty() && album.isEmpty() && artwork.isEmpty()) return null
    val builder = MediaMetadata.Builder()
    if (title.isNotEmpty()) builder.setTitle(title)
    if (artist.isNotEmpty()) builder.setArtist(artist)
    if (album.isNotEmpty()) builder.setAlbumTitle(album)
    if (artwork.isNotEmpty()) {
      // Only file, http(s) and content URIs are accepted as artwork.
      val parsed = Uri.parse(artwork)
      // A URI with no scheme yields null here and is dropped. Lowercasing accepts forms like
      // "HTTPS".
      when (parsed.scheme?.lowercase()) {
        "file", "http", "https", "content" -> builder.setArtworkUri(parsed)
        else -> { /* ignore: drop arbitrary schemes silently */ }
      }
    }
    return builder.build()
  }

  private fun emitTime() {
    val pos = (player?.currentPosition ?: 0L) / 1000.0
    val duration = player?.duration ?: C.TIME_UNSET
    // Reports an unknown duration as 0.0. A known 215000 ms becomes 215.0.
    val dur = if (duration == C.TIME_UNSET) 0.0 else duration / 1000.0
    emit("timeupdate", JSObject().apply {
      put("position", pos)
      put("duration", dur)
    })
  }

  private fun js(key: String, value: String): JSObject =
    JSObject().apply { put(key, value) }

  private fun emit(event: String, data: JSObject?) {
    // Events sent before attach() are dropped, not queued.
    callback?.invoke(event, data)
  }

  /** Captures everything needed to apply a `load()` call after bind. */
  data class PendingLoad(
    val url: String,
    val position: Double,
    val headers: JSObject?,
    val metadata: JSObject,
  )
}
