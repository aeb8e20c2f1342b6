package com.parse;

/** Test helper: Parse keeps static state that Robolectric's reused sandbox would carry over. */
public final class ParseReset {
    private ParseReset() {
    }

    public static void reset() {
        Parse.destroy();
    }
}
