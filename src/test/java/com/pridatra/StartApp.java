/*
 * Starts the app from its launcher intent, then follows each activity that the app starts on its
 * own, up to eight screens. For each screen it lets background work settle, prints the visible
 * texts and the showing dialog's texts, and saves a PNG of any screen that is still open. At the
 * end it prints the server's request log.
 */
package com.pridatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridatra.agatha.activities.ApplicationEntryPointActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the web API replacement, then the app as its host does, from
 * the launcher intent, and follows the screens the app opens by itself. For each screen it prints
 * the visible texts and saves a screenshot in target/screens. -Dagatha.environment picks the build.
 * Not part of the test run (the pom leaves it out); ./start runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        // Without the property the production build runs.
        String env = System.getProperty("agatha.environment", "production");
        environment(env);
        System.out.println("API server on http://localhost:" + PORT + "/api/v1/pridatra/, environment " + env);
        File screens = new File("target/screens");
        screens.mkdirs();

        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pridatra.agatha");
        // Stops after eight screens, or as soon as a screen starts no further activity (the next
        // intent is null).
        for (int n = 1; intent != null && n <= 8; n++) {
            // asSubclass throws if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            long settle = System.currentTimeMillis() + 1500;
            // The condition is only elapsed time: for 1.5 s the main looper keeps running while
            // the app's threads finish their work.
            waitFor("the screen to settle", () -> System.currentTimeMillis() > settle);

            System.out.println("\n[" + n + "] " + type.getSimpleName() + (screen.isFinishing() ? " (closed itself)" : ""));
            List<String> texts = new ArrayList<>();
            visibleTexts(screen.getWindow().getDecorView(), texts);
            // The latest dialog may belong to an earlier screen, so only a dialog still showing is
            // printed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog:");
                visibleTexts(dialog.getWindow().getDecorView(), texts);
            }
            for (String text : texts) {
                System.out.println("  " + text);
            }
            if (!screen.isFinishing()) {
                View root = screen.getWindow().getDecorView();
                // createBitmap rejects a zero size, so an unlaid-out 0×0 view gives a 1×1 image.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File(screens, n + "-" + type.getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  screenshot: " + png.getPath());
            }
            // Each call takes one intent off the application's queue; null ends the loop.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        System.out.println("\nRequests the server answered:");
        for (String line : server.requestLog()) {
            System.out.println("  " + line);
        }
    }

    /**
     * Walks the tree depth first and skips a non-visible view together with its whole subtree.
     * Empty texts are left out, and newlines become spaces so each text prints on one line.
     */
    private static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
