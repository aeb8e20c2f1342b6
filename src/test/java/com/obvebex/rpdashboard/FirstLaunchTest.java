package com.obvebex.rpdashboard;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
    @After
    public void tearDown() {
        ParseReset.reset();
    }

    @Test
    public void unauthorizedUserGoesToSplash() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("authorize", next.getStringExtra("display_category"));
    }
}
