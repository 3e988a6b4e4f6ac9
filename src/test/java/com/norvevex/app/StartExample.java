/*
 * Runs the app's launch as a device would: it starts StubServer, builds the activity named by the
 * package's launch intent, follows the first intent that activity starts, and prints the landing
 * screen. Nothing is asserted. The output is the screen's class, its title, and every visible
 * non-empty text.
 */
package com.norvevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the backend stand-in, then the manifest's launcher intent, then the screen it lands on. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StubServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher entry, so the test does not
        // name the first screen itself.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity main = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // Only the first started intent is followed, and the next screen is built with that intent
        // so its extras arrive.
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        print(screen.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first. A hidden view ends its whole branch, since isShown is false
     * for everything under it as well.
     */
    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
