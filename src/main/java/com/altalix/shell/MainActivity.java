package com.altalix.shell;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // How long to wait between checks for WebView readiness; polling gives up
    // after 50 attempts (~10s total).
    private static final long NAV_POLL_MS = 200;

    // Deep link held until the WebView has a loaded page we can navigate within.
    // Null when there is nothing to deliver.
    private String pendingPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expose the app's real version + versionCode to the PWA (see AppInfo).
        String[] ver = readVersion();
        if (bridge != null && bridge.getWebView() != null) {
            // Page scripts reach this object by the name "DojoAppInfo", so renaming it breaks
            // them.
            bridge.getWebView().addJavascriptInterface(new AppInfo(ver[0], ver[1]), "DojoAppInfo");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return this newest intent rather than the launch intent.
        setIntent(intent);
        // Deliver the deep link carried by the newly delivered intent.
        String path = deepLinkPath(intent);
        if (path != null) {
            navigateWhenReady(path);
        }
    }

    /**
     * Convert an incoming dojo:// deep link into the PWA path to load, or null if
     * the URL is not a recognised audio/book link. Only the dojo scheme is
     * accepted, so the WebView only ever receives numeric /audio.php?id=N or
     * /book.php?id=N paths.
     */
    private String deepLinkPath(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"dojo".equalsIgnoreCase(data.getScheme())) return null;
        String host = data.getHost();
        String raw = data.getLastPathSegment();
        // Strict numeric id from untrusted input: digits only, 1..9 places.
        // Validates shape before parsing, so parseInt cannot throw and no
        // arbitrary text ever reaches the rebuilt URL.
        if (host == null || raw == null || !raw.matches("\\d{1,9}")) return null;
        int id;
        try { id = Integer.parseInt(raw); } catch (NumberFormatException e) { return null; }
        // Rejects all-zero ids such as "000". Nine digits at most (999,999,999) always fit in an
        // int.
        if (id <= 0) return null;
        if ("audio".equalsIgnoreCase(host)) return "/audio.php?id=" + id;
        if ("book".equalsIgnoreCase(host)) return "/book.php?id=" + id;
        return null;
    }

    /**
     * Queue the deep link and poll until the WebView holds a loaded http(s) page,
     * then navigate via location.replace so no back-stack entry is added. If the
     * page is already on the target, do nothing.
     */
    private void navigateWhenReady(String path) {
        pendingPath = path;
        pollNavigate(0);
    }

    private void pollNavigate(int attempt) {
        // A newer link overwrites pendingPath and starts a fresh chain, so several chains may run
        // at once; the first to deliver clears the path and the rest stop here.
        if (pendingPath == null || attempt > 50) return; // delivered, or give up
        WebView wv = bridge == null ? null : bridge.getWebView();
        if (wv == null) {
            // No WebView exists to post on, so the retry goes through a main-looper Handler
            // instead.
            new Handler(Looper.getMainLooper()).postDelayed(() -> pollNavigate(attempt + 1), NAV_POLL_MS);
            return;
        }
        String url = wv.getUrl();
        // Only a loaded http or https page can take location.replace; a null or other-scheme URL
        // means the page is not ready yet.
        if (url != null && url.startsWith("http")) {
            String p = pendingPath;
            // Cleared before navigating so each link is delivered at most once.
            pendingPath = null;
            Uri current = Uri.parse(url);
            if (!p.equals(current.getPath() + "?id=" + current.getQueryParameter("id"))) {
                // p holds only a fixed prefix and digits, so it cannot close the quoted JavaScript
                // string.
                wv.evaluateJavascript("location.replace('" + p + "')", null);
            }
        } else {
            wv.postDelayed(() -> pollNavigate(attempt + 1), NAV_POLL_MS);
        }
    }

    /**
     * Reads this APK's versionName and versionCode so the PWA can show the real
     * installed version. Falls back to {"", "0"} on failure.
     */
    private String[] readVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases only offer the int
            // versionCode.
            long code = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ? pi.getLongVersionCode() : pi.versionCode;
            return new String[]{ pi.versionName == null ? "" : pi.versionName, String.valueOf(code) };
        } catch (Exception e) {
            return new String[]{ "", "0" };
        }
    }

    /** Exposes the real version + versionCode to page JavaScript as
     *  window.DojoAppInfo.getVersion() / getVersionCode() / getPlatform(). */
    public static class AppInfo {
        private final String version;
        private final String versionCode;
        AppInfo(String version, String versionCode) {
            this.version = version;
            this.versionCode = versionCode;
        }
        @JavascriptInterface
        public String getVersion() { return version; }
        @JavascriptInterface
        public String getVersionCode() { return versionCode; }
        @JavascriptInterface
        public String getPlatform() { return "android"; }
    }
}
