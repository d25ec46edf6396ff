/*
 * Opens the app with AppHost.openApp and prints the action bar title, the latest toast and each
 * visible button and text under the content view. It then draws the window's decor view into a
 * bitmap and writes it as a PNG. Native graphics mode lets the drawing produce real pixels.
 */
package com.belletec.steven.myaudio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start: opens the app from its launcher intent on the host, taps Allow, prints what the main
 * screen shows and saves a picture of it as target/main-screen.png. Run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.openApp();
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        printVisible((ViewGroup) activity.findViewById(android.R.id.content));

        View screen = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, so the target folder must
        // already exist there or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");
    }

    /**
     * Walks the view tree depth first; a hidden child is skipped together with everything inside
     * it.
     */
    private static void printVisible(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Button is tested before TextView because a Button is also a TextView and would
            // otherwise print as "Text".
            if (child instanceof Button) {
                System.out.println("Button: " + ((Button) child).getText());
            } else if (child instanceof android.widget.TextView) {
                System.out.println("Text: " + ((android.widget.TextView) child).getText());
            } else if (child instanceof ViewGroup) {
                printVisible((ViewGroup) child);
            }
        }
    }
}
