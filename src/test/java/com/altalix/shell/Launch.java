/*
 * Builds a fully set-up MainActivity after setting the package that ShadowWebView reports as the
 * current WebView. It also supplies the ServiceWorkerController shadow that the tests register
 * through @Config. The shadow's getInstance returns a controller whose settings getter returns
 * null and whose client setter ignores its argument.
 */
package com.altalix.shell;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the launcher would. Robolectric has no WebView provider, so the device's
 * WebView package and its ServiceWorkerController (which Capacitor calls) are stood in for here.
 */
public final class Launch {
    /**
     * Only static members are used, so no instance is made.
     */
    private Launch() {
    }

    public static ActivityController<MainActivity> mainActivity() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        // Set before the activity is built, so it is in place when setup runs.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
