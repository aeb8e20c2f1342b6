package com.parse;

import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: Parse keeps static state that Robolectric's reused sandbox would carry over. */
public final class ParseReset {
    private ParseReset() {
    }

    /**
     * Lets the requests a test started finish and their callbacks run, then forgets Parse, so no
     * late callback reaches the next test after Parse is gone.
     */
    public static void reset() throws InterruptedException {
        ThreadPoolExecutor network = (ThreadPoolExecutor) ParseRequest.NETWORK_EXECUTOR;
        for (int i = 0, quiet = 0; i < 200 && quiet < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = (network.getActiveCount() == 0 && network.getQueue().isEmpty()) ? quiet + 1 : 0;
            Thread.sleep(50);
        }
        Parse.destroy();
    }
}
