/*
 * Robolectric tests drive TripPhotoActivity through taking a camera photo, picking from the
 * gallery, cancelling, going back and skipping. They check the preview bitmap's size, which
 * buttons show, the result code and what reached the vehicle's server record. MediaProvider,
 * registered under the "media" authority, ties the two photo paths together: its call() records
 * the file the camera will write and hands back one content URI, and its openFile() serves that
 * same file to whoever opens the URI. The session's current device and vehicle, set before each
 * test, decide which vehicle an upload goes to.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.TripPhotoActivity;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Vehicle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class TripPhotoTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Id of the vehicle added before each test; the tests read that vehicle's server record
     * through it to see what was uploaded.
     */
    private long vehicleId;

    /**
     * Registers MediaProvider before any screen opens, so both the camera's output URI and
     * MediaProvider.PHOTO resolve to MediaProvider.file; then puts the first seeded device and a
     * new vehicle without a photo into the session.
     */
    @Before
    public void signedInWithAVehicleWithoutPhoto() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The models are built from the store's JSON by turning it into a string and parsing that
        // as an org.json object.
        session().setCurrentDevice(new DeviceInfo(new JSONObject(store.devices().get(0).toString())));
        vehicleId = store.addVehicle(1001, "Unit 104");
        // The session's current vehicle is the one an accepted photo is uploaded for, and its
        // imageStatus is what the camera test polls.
        session().setCurrentVehicle(new Vehicle(new JSONObject(store.vehicle(vehicleId).toString())));
    }

    @Test
    public void cameraPhotoIsTurnedResizedAndUploaded() throws Exception {
        // Reports a camera on the device so the screen sees one; the gallery tests leave this
        // unset.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // as the dashboard's take-photo menu and the selector's row photo open it
        Intent intent = new Intent(app, TripPhotoActivity.class).putExtra("HIDE_SKIP_BUTTON", true);
        // setup() runs create, start and resume, so the buttons are in their initial state when
        // checked.
        TripPhotoActivity screen = Robolectric.buildActivity(TripPhotoActivity.class, intent).setup().get();
        // The extra hides the skip button; accept stays hidden until a photo has been taken or
        // picked.
        assertEquals(View.GONE, button(screen, R.id.btn_skip_photo).getVisibility());
        assertEquals(View.GONE, button(screen, R.id.btn_accept_photo).getVisibility());

        button(screen, R.id.btn_take_photo).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output URI comes from MediaProvider.call, so the bytes written here go through
        // openFile into the file that call recorded.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // as the media scanner gave it
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            writeImage(out, 900, 1200); // portrait, 1,080,000 pixels
        }
        // The result carries an empty intent, so the screen must read the captured image back from
        // the output URI, not from the result data.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_photo)).getDrawable()).getBitmap();
        // The 1,080,000-pixel portrait source comes back landscape at 894×670 = 598,980 pixels,
        // just under 600,000, keeping the 4:3 ratio of 1200×900 (894/670 ≈ 1.334).
        assertEquals(894, shown.getWidth()); // turned to landscape, about 600,000 pixels
        assertEquals(670, shown.getHeight());
        // After a capture the take-photo button reads as a retake and the gallery option is
        // hidden.
        assertEquals(screen.getString(R.string.trip_photo_retake_photo), button(screen, R.id.btn_take_photo).getText().toString());
        assertEquals(View.GONE, button(screen, R.id.btn_gallery_photo).getVisibility());

        button(screen, R.id.btn_accept_photo).performClick();
        // Accepting ends the screen with RESULT_OK before the upload is done, so the upload is
        // awaited separately.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // The upload runs in the background; the session vehicle's imageStatus reaching 2 marks it
        // done, while the server record is expected to hold 1.
        waitFor("uploaded", () -> session().getCurrentVehicle().imageStatus == 2);
        JsonObject onServer = store.vehicle(vehicleId);
        assertEquals(1, onServer.get("imageStatus").getAsInt());
        // The server keeps the photo as Base64 text; decoding it and comparing pixel counts shows
        // the resized image was sent, not the 900×1200 original.
        byte[] uploaded = Base64.decode(onServer.get("photo").getAsString(), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(894 * 670, photo.getWidth() * photo.getHeight());
    }

    @Test
    public void galleryPhotoSkipAndBack() throws Exception {
        // The field is static and set before the screen opens, so opening PHOTO reads this 400×300
        // PNG.
        MediaProvider.file = new File(app.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(MediaProvider.file)) {
            writeImage(out, 400, 300);
        }
        TripPhotoActivity screen = Robolectric.buildActivity(TripPhotoActivity.class).setup().get();

        button(screen, R.id.btn_gallery_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A cancelled pick with no data intent leaves the screen without a photo, so accept stays
        // hidden.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, button(screen, R.id.btn_accept_photo).getVisibility());
        Intent chosen = new Intent().setData(MediaProvider.PHOTO);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, chosen);
        // The picked image loads asynchronously; accept turning visible is the sign it finished.
        waitFor("photo loaded", () -> button(screen, R.id.btn_accept_photo).getVisibility() == View.VISIBLE);
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_photo)).getDrawable()).getBitmap();
        // 400×300 is 120,000 pixels, well under the roughly 600,000 the camera photo was reduced
        // to.
        assertEquals(400, shown.getWidth()); // small enough: kept as it is
        assertEquals(300, shown.getHeight());
        assertEquals(View.GONE, button(screen, R.id.btn_take_photo).getVisibility());
        assertEquals(screen.getString(R.string.trip_photo_another_gallery_photo), button(screen, R.id.btn_gallery_photo).getText().toString());
        // Back after a pick still ends with RESULT_CANCELED for the caller.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // A fresh screen for the skip path: skipping returns RESULT_OK yet leaves imageStatus at 0
        // and the server photo null.
        TripPhotoActivity skipped = Robolectric.buildActivity(TripPhotoActivity.class).setup().get();
        button(skipped, R.id.btn_skip_photo).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(skipped).getResultCode());
        assertTrue(skipped.isFinishing());
        assertEquals(0, session().getCurrentVehicle().imageStatus);
        assertTrue(store.vehicle(vehicleId).get("photo").isJsonNull());
    }

    @Test
    public void galleryFileIsTurnedAsItsExifSays() throws Exception {
        // One file is rewritten on each pass, so each orientation starts from a fresh JPEG.
        File picked = new File(app.getCacheDir(), "turned.jpg");
        // landscape, picked as a file URI; EXIF asks for a quarter turn right (90) or left (270)
        for (int orientation : new int[] {ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270}) {
            try (OutputStream out = new FileOutputStream(picked)) {
                // JPEG because the orientation is stored as an EXIF tag, which ExifInterface
                // writes into the file after the image is saved.
                assertTrue(Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out));
            }
            ExifInterface exif = new ExifInterface(picked.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();

            TripPhotoActivity screen = Robolectric.buildActivity(TripPhotoActivity.class).setup().get();
            button(screen, R.id.btn_gallery_photo).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            // A file URI does not go through MediaProvider, so the screen reads this file and its
            // tag directly.
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_photo)).getDrawable()).getBitmap();
            // Both quarter turns give the same upright size: the 1200×900 landscape becomes
            // portrait and is scaled to 670×894, the same 598,980 pixels as the camera case.
            assertEquals(670, shown.getWidth()); // upright
            assertEquals(894, shown.getHeight());
        }
    }

    /**
     * A solid-colour PNG of the given size; asserting compress() makes a failed encode fail the
     * test rather than leave an empty stream.
     */
    private static void writeImage(OutputStream out, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366aa);
        assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
    }

    /**
     * The view is cast to Button, so an id naming another widget type throws ClassCastException.
     */
    private static Button button(Activity screen, int id) {
        return (Button) screen.findViewById(id);
    }

    private SessionStore session() {
        return SessionStore.getInstance(app);
    }

    /** The device's media store: scans a file in as one photo, which the camera writes and the gallery picks. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The only URI the provider hands out; openFile ignores the URI, so any URI under this
         * authority opens the same file.
         */
        static final Uri PHOTO = Uri.parse("content://media/external/images/media/1");
        /**
         * Static so the test and the instance Robolectric creates share it; it keeps its value
         * between tests and is set either by call() or directly by a test.
         */
        static File file;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The argument is taken as the path of the file to scan; the camera output is then
            // written into it through openFile.
            file = new File(arg); // scan_file
            Bundle out = new Bundle();
            // The caller finds the output URI under EXTRA_STREAM in the returned bundle.
            out.putParcelable(Intent.EXTRA_STREAM, PHOTO);
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string is parsed as given, so the camera's write opens the file for writing
            // and the gallery's read opens it for reading.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        /**
         * query returns no cursor, so the photo's bytes are reachable only through openFile.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
