/*
 * Runs the DojoAudio plugin end to end under Robolectric. Each test launches MainActivity and
 * talks to the plugin through a Page that posts bridge messages, then checks the answers and the
 * events its listeners receive. Playback needs the DojoAudioService that the plugin starts.
 * bindService builds that service by hand from the started intent and reads its private player, so
 * that Page can also drive the player's looper. The media is a generated one-second WAV in a
 * per-test temporary folder, so durations and positions can be asserted in seconds. Any test that
 * binds leaves service set, so that the After method destroys it.
 */
package com.altalix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.altalix.shell.Launch;
import com.altalix.shell.MainActivity;
import com.getcapacitor.JSObject;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.ShadowServiceWorkerController.class)
public class DojoAudioPluginTest {
    /**
     * A fresh folder for each test holds the WAV and is removed afterwards, so newFile never meets
     * an existing name.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shadowed to inspect started services and activities and to grant or deny permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private Page page;
    /**
     * Stays null in tests that never bind, which is why destroyService checks it.
     */
    private ServiceController<DojoAudioService> service;
    private String url;

    @Before
    public void launch() throws Exception {
        // setup() runs create, start and resume, so the bridge and its plugins exist before any
        // call is posted.
        activity = Launch.mainActivity().get();
        page = new Page(activity.getBridge());
        // Listeners are registered before any call, because Page only files messages as events for
        // callback ids it recorded at listen time.
        page.listen("statechange", "timeupdate", "ended", "remotePrev", "remoteNext");
        url = Uri.fromFile(oneSecondWav()).toString();
    }

    @After
    public void destroyService() {
        // Runs the service's destroy lifecycle only when this test built it.
        if (service != null) service.destroy();
    }

    @Test
    public void loadStartsTheServiceAndReportsTheFile() throws Exception {
        // A load without a url rejects at once, and the null from peekNextStartedService shows
        // that no service was started for it.
        JSObject missing = page.call("load", new JSObject().put("position", 0));
        assertTrue(missing.getBool("error"));
        assertEquals("missing url", missing.getString("message"));
        assertNull(shadowOf(app).peekNextStartedService());

        load(new JSObject());
        assertTrue(page.hasState("buffering"));
        // 1.0 s is the WAV's 8000 samples at 8 kHz, reported in seconds.
        assertEquals(1.0, page.lastEvent("timeupdate").getDouble("duration"), 0.01);

        // The same url again only re-syncs state.
        page.events.clear();
        // No bindService here, because the service from the first load is still running. Clearing
        // the events first makes hasState see only the states this call produced.
        page.call("load", new JSObject().put("url", url));
        page.until(() -> page.lastEvent("timeupdate") != null);
        assertTrue(page.hasState("paused"));
        assertFalse(page.hasState("buffering"));
    }

    @Test
    public void loadWaitingForTheServiceOutlivesANewActivity() throws Exception {
        // The load is answered before any service exists; the service is only built later, by
        // bindService.
        page.call("load", new JSObject().put("url", url));
        // Before the service binds, the activity is made anew and its plugin attaches.
        page = new Page(Launch.mainActivity().get().getBridge());
        page.listen("timeupdate");
        bindService();
        // The duration arrives on the new page, so the pending load reports to the plugin that
        // attached last.
        assertEquals(1.0, page.lastEvent("timeupdate").getDouble("duration"), 0.01);
    }

    @Test
    public void transportPlaysToTheEndRestartsSeeksPausesAndStops() throws Exception {
        load(new JSObject());
        page.call("play", new JSObject());
        // until() also idles the player's looper, which lets the one-second file play through to
        // its end.
        page.until(() -> page.lastEvent("ended") != null);
        assertTrue(page.hasState("playing"));
        assertTrue(page.hasState("ended"));

        // Play at the end restarts from 0.
        page.call("play", new JSObject());
        // Under 300 ms rather than near 1000 ms shows that play after the end seeks back to the
        // start.
        assertTrue(page.player.getCurrentPosition() < 300);

        // Seek takes seconds, and the timeupdate reports 0.5 s back in seconds.
        page.call("seek", new JSObject().put("position", 0.5));
        assertEquals(0.5, page.lastEvent("timeupdate").getDouble("position"), 0.01);
        page.call("pause", new JSObject());
        // Pause only clears playWhenReady; the media item stays loaded until stop.
        assertFalse(page.player.getPlayWhenReady());

        page.call("stop", new JSObject());
        page.until(() -> page.hasState("idle"));
        // Stop empties the playlist, and the idle state confirms it.
        assertEquals(0, page.player.getMediaItemCount());
    }

    @Test
    public void rateIsClampedAndMuteSetsTheVolume() {
        load(new JSObject());
        // Rates are clamped to the range 0.5 to 2: 3 becomes 2, 0.1 becomes 0.5, and a missing
        // rate falls back to 1.
        page.call("setRate", new JSObject().put("rate", 3));
        assertEquals(2f, page.player.getPlaybackParameters().speed, 0f);
        page.call("setRate", new JSObject().put("rate", 0.1));
        assertEquals(0.5f, page.player.getPlaybackParameters().speed, 0f);
        page.call("setRate", new JSObject());
        assertEquals(1f, page.player.getPlaybackParameters().speed, 0f);

        // Mute is a volume of 0, and unmute sets 1 rather than any earlier level.
        page.call("setMuted", new JSObject().put("on", true));
        assertEquals(0f, page.player.getVolume(), 0f);
        page.call("setMuted", new JSObject().put("on", false));
        assertEquals(1f, page.player.getVolume(), 0f);
    }

    @Test
    public void controllersSeeTheMetadataAndSendPreviousAndNext() throws Exception {
        // Metadata passed with load reaches connected controllers.
        load(new JSObject().put("title", "Lesson").put("artwork", "file:///art.png"));
        MediaController controller = connectController();
        assertEquals("Lesson", controller.getMediaMetadata().title.toString());
        assertEquals(Uri.parse("file:///art.png"), controller.getMediaMetadata().artworkUri);

        page.call("setMetadata", new JSObject().put("metadata",
                new JSObject().put("title", "Kata").put("artist", "Sensei").put("artwork", "javascript:x")));
        // Metadata reaches the controller asynchronously, so the test waits for the new title.
        page.until(() -> "Kata".equals(String.valueOf(controller.getMediaMetadata().title)));
        assertEquals("Sensei", controller.getMediaMetadata().artist.toString());
        // The javascript: artwork is dropped, while the file: artwork earlier was kept.
        assertNull(controller.getMediaMetadata().artworkUri);

        // Previous and next from a controller surface to the page as remotePrev and remoteNext
        // events.
        controller.seekToPrevious();
        page.until(() -> page.lastEvent("remotePrev") != null);
        controller.seekToNext();
        page.until(() -> page.lastEvent("remoteNext") != null);
        controller.release();
    }

    @Test
    public void micPermissionIsGrantedAtOnceOrAskedFor() {
        // When the permission is already held, the call resolves at once with no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("granted", page.call("requestMicPermission", new JSObject()).getString("status"));

        // The permission is denied before each prompt, so the plugin has to ask.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("granted", answerMicPrompt(PackageManager.PERMISSION_GRANTED));
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("denied", answerMicPrompt(PackageManager.PERMISSION_DENIED));
    }

    @Test
    public void recordModeEchoesTheFlag() {
        // Without "on", the flag is reported as false.
        assertTrue(page.call("setRecordMode", new JSObject().put("on", true)).getBool("on"));
        assertFalse(page.call("setRecordMode", new JSObject()).getBool("on"));
    }

    @Test
    public void openAppSettingsStartsTheAppDetailsOrRejects() {
        assertFalse(page.call("openAppSettings", new JSObject()).has("error"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is a package: URI naming the app's own package.
        assertEquals(Uri.parse("package:com.altalix.shell"), settings.getData());
        // NEW_TASK is needed because the settings screen is started from the application context.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // No settings app to open: the call rejects with the plugin's message.
        shadowOf(app).checkActivities(true);
        assertEquals("无法打开系统设置", page.call("openAppSettings", new JSObject()).getString("message"));
    }

    /** Asks for the microphone as the page does; the test plays the system and answers the prompt. */
    private String answerMicPrompt(int result) {
        // post rather than call, because the answer only comes after the prompt's result is
        // delivered.
        String id = page.post("requestMicPermission", new JSObject());
        page.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // The grant is applied before the result, so the app's permission state agrees with the
        // result delivered.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The names and results arrays line up by index, as the system's permission result does.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        return page.answer(id).getString("status");
    }

    /** Loads the file as the page does. */
    private void load(JSObject metadata) {
        // position 0 and the metadata object go along, as the page sends them.
        page.call("load", new JSObject().put("url", url).put("position", 0).put("metadata", metadata));
        bindService();
    }

    /** Builds the service that the engine starts, as the system would, and waits for the file. */
    private void bindService() {
        // getNextStartedService consumes the intent, so each start intent is used once.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DojoAudioService.class.getName(), started.getComponent().getClassName());
        // Only onCreate runs; the service receives no onStartCommand.
        service = Robolectric.buildService(DojoAudioService.class, started).create();
        try {
            Field player = DojoAudioService.class.getDeclaredField("player");
            player.setAccessible(true);
            // Once player is set, Page.until also idles the playback looper, which playback events
            // need.
            page.player = (ExoPlayer) player.get(service.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The first timeupdate carries the duration that the tests assert.
        page.until(() -> page.lastEvent("timeupdate") != null);
    }

    private MediaController connectController() throws Exception {
        ComponentName name = new ComponentName(app, DojoAudioService.class);
        // Registers the service's binder for its component, so a bindService to DojoAudioService
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name)));
        ListenableFuture<MediaController> future =
                new MediaController.Builder(app, new SessionToken(app, name)).buildAsync();
        // buildAsync completes on the main looper, so until has to drive it.
        page.until(future::isDone);
        return future.get();
    }

    /** One second of 16-bit mono silence at 8 kHz. */
    private File oneSecondWav() throws Exception {
        int rate = 8000;
        // Mono 16-bit samples take 2 bytes each: 8000 × 2 = 16000 bytes, one second.
        int bytes = rate * 2;
        // WAV fields are little-endian; 44 bytes is the header before the data, and the
        // zero-filled data is silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 36 + 16000 is the file length minus 8. After the fmt chunk size 16 come
        // PCM format 1, 1 channel, 8000 Hz, a byte rate of 16000, a block align of 2 and 16 bits,
        // then the data size.
        wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        File file = folder.newFile("second.wav");
        Files.write(file.toPath(), wav.array());
        return file;
    }
}
