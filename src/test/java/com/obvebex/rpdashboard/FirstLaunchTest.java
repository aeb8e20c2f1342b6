/*
 * Checks where the app sends a user on launch. Each case seeds the stored init flag and init
 * version, launches the main activity, and reads the intent it started to learn which splash
 * category was chosen. It then checks what the splash screen shows for that category. splashFor
 * has to run first in each case, because the splash under test is launched from the intent the
 * main activity produced.
 */
package com.obvebex.rpdashboard;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FirstLaunchTest extends AppTest {

    /**
     * Marks the app as initialised at the given version, launches the main activity, asserts that
     * the intent it started targets the splash screen, and returns that intent. The write uses
     * commit rather than apply, so the values are in place before the launch reads them.
     */
    private Intent splashFor(int initVersion) {
        prefs.edit().putBoolean("app_init", true).putInt("app_init_version", initVersion).commit();
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        Intent splash = started(main);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        return splash;
    }

    @Test
    public void splashByInitVersionThenPreviewShowsThePreviewPage() {
        // A version before 200 resets the app and welcomes the user.
        prefs.edit().putString("stale", "x").commit();
        // 150 is below 200, which takes the reset path. The key planted just above must be gone
        // afterwards, showing that the reset cleared preferences.
        assertEquals("welcome", splashFor(150).getStringExtra("display_category"));
        assertTrue(!prefs.contains("stale"));
        // Not authorized: the authorize splash, with its texts and buttons.
        Intent intent = splashFor(210);
        assertEquals("authorize", intent.getStringExtra("display_category"));
        // The splash is launched from the very intent the main activity produced, so its views
        // reflect that intent's category extra.
        SplashActivity splash = launch(SplashActivity.class, intent);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashTextAuthorize).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.splashTextWelcome).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.splashButtonsContinue).getVisibility());

        // Preview finishes the splash and starts the main activity again. Feeding that relaunch
        // intent back in gives a pager with a single page, titled Preview Mode, with its login
        // button showing.
        splash.findViewById(R.id.previewButton).performClick();
        Intent relaunch = started(splash);
        assertTrue(splash.isFinishing());
        MainActivity main = launch(MainActivity.class, relaunch);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Preview Mode",
                ((TextView) main.findViewById(R.id.pageAccountName)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pageLoginButton).getVisibility());
    }

    @Test
    public void authorizedUserFromAnOlderVersionSeesTheUpdateSplash() {
        // With the authorized flag set, version 205 yields the update category. Version 210
        // without the flag got authorize above.
        prefs.edit().putBoolean("app_authorized", true).commit();
        Intent intent = splashFor(205);
        assertEquals("update", intent.getStringExtra("display_category"));
        SplashActivity splash = launch(SplashActivity.class, intent);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashTextUpdate).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.splashButtonsAuthorize).getVisibility());
    }
}
