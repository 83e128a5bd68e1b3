/*
 * Prints the URL that MainActivity shows and whether the bridge has a DojoAudio plugin. It asserts
 * nothing, so it passes whenever the launch does not throw.
 */
package com.altalix.shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric, the host here: launches MainActivity and reports what it
 * shows (README.md: mvn -q test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.ShadowServiceWorkerController.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Launch.mainActivity().get();
        System.out.println("MainActivity started, showing " + activity.getBridge().getWebView().getUrl()
                + ", plugin DojoAudio " + (activity.getBridge().getPlugin("DojoAudio") != null ? "registered" : "missing"));
    }
}
