/*
 * Drives a cold start step by step. It resets the statics, launches StartActivity with overlay
 * drawing refused, and grants any permissions it requested. If a dialog shows, it confirms it and
 * allows overlays. It then opens the MainActivity that StartActivity starts and draws its window
 * into a PNG, printing STEP and SCREEN lines as it goes.
 */
package com.dravitix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.dravitix.newmain.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The README's start command: runs the app in its host from the launcher, accepts the permission and
 * settings steps as a user would, and leaves a screenshot of the main screen in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        TestSupport.freshProcess();
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = c.get();
        // The request is null when StartActivity asked for nothing. Otherwise the grant goes both
        // to the shadow application, so later permission checks pass, and to
        // onRequestPermissionsResult with every result granted.
        if (shadowOf(start).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
            System.out.println("STEP permissions asked: " + Arrays.toString(asked));
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            start.onRequestPermissionsResult(shadowOf(start).getLastRequestedPermission().requestCode, asked, granted);
        }
        Dialog overlay = ShadowDialog.getLatestDialog();
        // The positive button starts a settings Intent, which is taken off the list so it is not
        // mistaken for the next screen. Overlays are then allowed, and pause then resume runs
        // onResume again with the new setting.
        if (overlay != null && overlay.isShowing()) {
            System.out.println("STEP " + ((TextView) overlay.findViewById(R.id.mydlog_title)).getText() + ": "
                    + ((TextView) overlay.findViewById(R.id.mydlog_message)).getText());
            overlay.findViewById(R.id.mydlog_positiveButton).performClick();
            shadowOf(start).getNextStartedActivity();
            ShadowSettings.setCanDrawOverlays(true);
            c.pause().resume();
        }
        // Peeking leaves the Intent on the list, so the next line can take it.
        TestSupport.idleUntil(() -> TestSupport.nextStarted(start) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // A condition that already holds still idles the looper once at the end, which lets posted
        // work finish before drawing.
        TestSupport.idleUntil(() -> true);
        View v = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size from the configured qualifiers.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start-screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("SCREEN " + main.getClass().getName() + " tabs "
                + ((TextView) main.findViewById(R.id.main_tab_title0)).getText() + "|"
                + ((TextView) main.findViewById(R.id.main_tab_title1)).getText() + " -> target/start-screen.png");
    }
}
