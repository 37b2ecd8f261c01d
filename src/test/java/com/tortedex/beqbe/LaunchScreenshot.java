/*
 * Starts the app's launcher screen against the server that StubServerRule runs and saves a picture
 * of it. The steps run in a fixed order. The launch intent is resolved, and the activity is driven
 * through its lifecycle. Then the services it started run, and the main looper gets time to
 * deliver their results. Last, the decor view is drawn into a bitmap and written out.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): starts the stand-in server (stubs/server) on a free loopback port,
 * points the app at it, launches the manifest's launcher activity under Robolectric, lets the
 * requests the screen starts run, and writes a PNG of its screen to target/screenshots/launcher.png.
 * Not a test: run it with mvn -B -Dtest=LaunchScreenshot test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreenshot {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    @SuppressWarnings("unchecked")
    public void launchAndCapture() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no activity in the manifest has the launcher
        // category, and the assertion reports that.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("the manifest has no launcher activity yet", launch);
        Class<? extends Activity> cls;
        try {
            // The activity class is loaded by the name in the manifest entry. A name that does not
            // load fails with a readable AssertionError rather than a bare ClassNotFoundException.
            cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("the launcher " + e.getMessage() + " has not joined the build yet", e);
        }
        // setup drives the activity through create, start, resume and becoming visible, so its
        // views have a size when drawn below.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Services started during setup run here and their broadcasts are delivered before the
        // waits below.
        server.runStartedServices();
        // Thirty rounds of a 100 ms sleep followed by a main-looper idle, about three seconds in
        // all, let work posted by those answers reach the screen.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the
        // w360dp-h640dp-xhdpi qualifiers in @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/launcher.png");
        // Creates target/screenshots when it does not exist; the result of mkdirs is not checked.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot written to " + out.getAbsolutePath());
    }
}
