/*
 * Runs playback as a Media3 session service. onCreate builds an ExoPlayer tuned for spoken media
 * and wraps it in a session player that always advertises previous and next. It then hands the raw
 * player to DojoAudioEngine. External controllers such as the media notification reach the service
 * through onGetSession, and their previous/next requests become engine remote events in the
 * callback. onDestroy unbinds the engine before releasing the player it was given, then releases
 * the session and stops the artwork threads.
 */
package com.altalix.audio

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingSimpleBasePlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionResult
import androidx.media3.session.SimpleBitmapLoader

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Owns the [ExoPlayer] and the [MediaSession]; the media notification is
 * managed by Media3's [MediaSessionService].
 */
class DojoAudioService : MediaSessionService() {

    private var bitmapExecutor: ExecutorService? = null
    private var player: ExoPlayer? = null
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The true flag makes ExoPlayer handle audio focus itself. Noisy handling pauses playback
        // when audio output becomes noisy, for example when headphones are unplugged.
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        // 2-worker pool for notification artwork loading.
        val executor = Executors.newFixedThreadPool(2)
        bitmapExecutor = executor
        // With one item ExoPlayer offers controllers no previous/next; the session's player offers
        // both, so a controller's previous/next reach DojoSessionCallback.
        val sessionPlayer = object : ForwardingSimpleBasePlayer(player!!) {
            // Rebuilds the forwarded state on every query, adding both commands to whatever
            // ExoPlayer reports, so they stay available even with a single media item.
            override fun getState(): State = super.getState().let {
                it.buildUpon().setAvailableCommands(it.availableCommands.buildUpon()
                    .addAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_NEXT).build()).build()
            }
        }
        // Artwork loads on the two-thread executor, and CacheBitmapLoader reuses the last bitmap
        // when the same artwork is requested again.
        session = MediaSession.Builder(this, sessionPlayer)
            .setBitmapLoader(CacheBitmapLoader(SimpleBitmapLoader(executor)))
            .setCallback(DojoSessionCallback())
            .build()
        // The engine receives the ExoPlayer itself rather than the forwarding wrapper, so its
        // calls never see the added commands.
        DojoAudioEngine.bind(this, player!!)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        session

    override fun onDestroy() {
        DojoAudioEngine.unbind()
        player?.release()
        session?.release()
        // shutdownNow interrupts any artwork load that is still running.
        bitmapExecutor?.shutdownNow()
        bitmapExecutor = null
        super.onDestroy()
    }

    /** Forwards previous/next transport commands to JS as remote events. */
    private class DojoSessionCallback : MediaSession.Callback {
        @Deprecated("Deprecated in Java")
        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int,
        ): Int {
            // The item-level and generic variants of each direction map to the same event, so
            // either form from a controller reaches JS.
            when (playerCommand) {
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS -> DojoAudioEngine.emitRemote("remotePrev")
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_NEXT -> DojoAudioEngine.emitRemote("remoteNext")
                else -> {}
            }
            // Always allow the command to proceed.
            return SessionResult.RESULT_SUCCESS
        }
    }
}
