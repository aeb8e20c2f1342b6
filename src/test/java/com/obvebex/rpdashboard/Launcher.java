/*
 * Uses the shared test base to fire the package's launch intent. It then loops: while the current
 * activity is finishing, the intent that activity started is launched next. The screen reached is
 * therefore the first one that does not finish itself. Native graphics mode lets the decor view
 * draw real pixels into the bitmap.
 */
package com.obvebex.rpdashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the app as Android's launcher would, follows the activities it starts until
 * one stays, prints that screen's title and texts and saves it as target/screen.png. Left out of
 * the default test run; see the README.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

    @Test
    public void launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName followed by asSubclass turns the component's class name into an activity
        // class. A class that is not an Activity fails here with a ClassCastException.
        Activity activity = launch(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent);
        while (activity.isFinishing()) {
            Intent next = started(activity);
            activity = launch(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + ", title: " + activity.getTitle());
        printTexts(root);
        // The bitmap takes the decor view's laid-out width and height. PNG is lossless, so the
        // quality argument of 100 has no effect on the pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    /**
     * Walks the view tree depth first and prints each shown, non-empty TextView. A hidden or empty
     * TextView falls to the ViewGroup branch, and since a TextView is not a ViewGroup, nothing is
     * printed for it.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
