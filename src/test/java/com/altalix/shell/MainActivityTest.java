package com.altalix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void launchLoadsStartPageAndExposesAppInfo() {
        MainActivity activity = Launch.mainActivity().get();
        assertNotNull(activity.getBridge());
        WebView webView = activity.getBridge().getWebView();
        // The url is passed as the assertion message, so a failure shows what was loaded.
        assertTrue(webView.getUrl(), webView.getUrl().startsWith("https://localhost"));

        // The object the page's script sees as DojoAppInfo.
        MainActivity.AppInfo info =
                (MainActivity.AppInfo) shadowOf(webView).getJavascriptInterface("DojoAppInfo");
        assertEquals("1.0.0", info.getVersion());
        // The version code comes back as a string.
        assertEquals("1", info.getVersionCode());
        assertEquals("android", info.getPlatform());
    }

    @Test
    public void deepLinksNavigateTheLoadedPage() {
        ActivityController<MainActivity> controller = Launch.mainActivity();
        ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());

        open(controller, "dojo://audio/42");
        assertEquals("location.replace('/audio.php?id=42')", webView.getLastEvaluatedJavascript());

        // Rejected links evaluate nothing.
        for (String link : new String[] {"dojo://audio/abc", "dojo://audio/000", "dojo://video/5",
                "https://example.org/book/5"}) {
            open(controller, link);
        }
        assertEquals("location.replace('/audio.php?id=42')", webView.getLastEvaluatedJavascript());

        open(controller, "dojo://book/7");
        assertEquals("location.replace('/book.php?id=7')", webView.getLastEvaluatedJavascript());
    }

    @Test
    public void deepLinkWaitsForAnHttpPageAndSkipsThePageAlreadyShown() {
        ActivityController<MainActivity> controller = Launch.mainActivity();
        WebView webView = controller.get().getBridge().getWebView();

        // No script has run yet, so null means the link to the page already shown was skipped.
        webView.loadUrl("https://localhost/audio.php?id=42");
        open(controller, "dojo://audio/42");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        webView.loadUrl("about:blank");
        // about:blank is not an http page, so the book link is held rather than evaluated.
        open(controller, "dojo://book/7");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        webView.loadUrl("https://localhost/");
        // The held link only runs once the main looper's clock advances past the https load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("location.replace('/book.php?id=7')", shadowOf(webView).getLastEvaluatedJavascript());

        // Audio 4 is not the page already shown when audio 42 is.
        webView.loadUrl("https://localhost/audio.php?id=42");
        // Page ids are compared whole, so 4 is not taken as matching 42.
        open(controller, "dojo://audio/4");
        assertEquals("location.replace('/audio.php?id=4')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    private static void open(ActivityController<MainActivity> controller, String link) {
        // Delivers the link to the running activity, then runs the work it posted.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
