/*
 * Robolectric tests of the dashboard's version checks, signed in through DashboardTest's shared
 * helpers. A newer app version sends the user to the store in production, an unsupported one
 * downloads and installs an APK in other environments, a server API version below the app's
 * requirement shows a dialog that cannot be cancelled, and shorter or newer API versions pass.
 * Each test sets the versions on the store before opening the dashboard, since the dialogs are
 * already showing once open() returns.
 */
package com.pridatra.agatha;

import static com.pridatra.agatha.DashboardTest.next;
import static com.pridatra.agatha.DashboardTest.open;
import static com.pridatra.agatha.DashboardTest.signIn;
import static com.pridatra.agatha.DashboardTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.DashboardActivity;
import com.pridatra.agatha.tasks.ApiVersionCheckTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class VersionTest extends AppTestCase {

    /**
     * String.valueOf turns a dialog without a message into the text "null" rather than a null
     * reference, so the equals() in the failure-dialog wait never sees null.
     */
    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void newVersionOpensTheStoreInProduction() throws Throwable {
        store.setApplicationVersion("CLEARANCE", 2, 1);
        signIn("pending");
        DashboardActivity d = open().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.new_version_instructions), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // In production the positive button opens the app's store page by package name, and the
        // dashboard stays open.
        assertEquals("market://details?id=com.pridatra.agatha", next().getDataString());
        assertFalse(d.isFinishing());
    }

    @Test
    public void unsupportedVersionDownloadsTheApkOutsideProduction() throws Throwable {
        // A non-production environment turns the version prompt into an APK download instead of a
        // store link.
        environment("dev");
        store.setApplicationVersion("CLEARANCE", 3, 2);
        signIn("pending");
        DashboardActivity d = open().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.unsupportedVersion), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // The one-slot array lets the lambda hand the intent it found back to the test.
        waitFor("the installer", () -> (install[0] = next()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer intent points at the downloaded file, which must not be empty.
        assertTrue(new File(install[0].getData().getPath()).length() > 0);

        // A failed download: the failure dialog.
        server.setDown(true);
        // The same dialog's positive button tries the download again, this time against a down
        // server.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the failure dialog", () -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(str(R.string.error_update_failure)));

        // Declining closes the dashboard; cancelling exits the app.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle() runs the queued work so that the finish has happened before the check.
        idle();
        assertTrue(d.isFinishing());
        DashboardTest.expectExit(dialog::cancel);
    }

    @Test
    public void apiVersionMismatchIsReported() throws Throwable {
        store.setServiceVersion("0.9");
        signIn("pending");
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.api_mismatch), message(dialog));
        // The mismatch dialog cannot be dismissed by back or outside taps; only its button closes
        // it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shorterOrNewerApiVersionIsCompatible() throws Throwable {
        signIn("pending");
        DashboardActivity d = open().get();
        store.setServiceVersion("1");    // the app requires 1.0
        // A server version with fewer parts than the required 1.0 is still accepted.
        new ApiVersionCheckTask(d).run();
        // Appending api_version=1.9 to the properties file on the test classpath raises the
        // requirement; the file stays changed on disk.
        Files.writeString(Path.of("target/test-classes/assets/custom.properties"), "api_version=1.9\n", StandardOpenOption.APPEND);
        store.setServiceVersion("1.10");
        // 1.10 must count as newer than 1.9, so parts compare as numbers (10 > 9), not as text,
        // where "1.10" sorts before "1.9".
        new ApiVersionCheckTask(d).run();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Passing means either no dialog or some other dialog, but never the API mismatch one.
        assertTrue(shown == null || !message(shown).equals(str(R.string.api_mismatch)));
    }
}
