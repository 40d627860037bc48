package com.pridatra.agatha.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pridatra.agatha.R;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.tasks.UploadVehiclePhotoTask;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.DeviceInfoUtils;
import com.pridatra.common.tracking.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Activity allows owner of the trip to place photo with the asset on the trip
 */
public class TripPhotoActivity extends ActionBarActivity {

    /**
     * Initializing actionbar buttons and other view elements
     * @param savedInstanceState saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a parent activity the result is set on this activity; when embedded in a parent,
        // it is set on the parent so the caller sees it.
        super.onCreate(savedInstanceState);

        Logger.init(getApplicationContext());

        setContentView(R.layout.trip_photo);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Bundle extras = getIntent().getExtras();
        boolean hideSkipButton = extras != null ? extras.getBoolean("HIDE_SKIP_BUTTON") : false;

        if (hideSkipButton) {
            Button skipButton = (Button) findViewById(R.id.btn_skip_photo);
            skipButton.setVisibility(View.GONE);

            Button acceptButton = (Button)findViewById(R.id.btn_accept_photo);
            acceptButton.setVisibility(View.GONE);
        }

        boolean hasCamera = DeviceInfoUtils.hasCamera(getApplicationContext());
        if (!hasCamera) {

            Button takePhotoButton = (Button)findViewById(R.id.btn_take_photo);
            takePhotoButton.setVisibility(View.GONE);
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        AppboyHelper.displayInAppMessage(this);
    }

    @Override
    protected void onStop() {
        AppboyHelper.startSession(this);
        super.onStop();
    }

    /**
     * Handling press of the home button
     * @param item info about pressed item
     * @return true if the event was processed successfully, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "tripPhoto_menu_home");
                // Up navigation reports RESULT_CANCELED, the same as the back button, so the
                // caller treats both as leaving without a photo.
                final Intent data = new Intent();
                if (getParent() == null) {
                    setResult(RESULT_CANCELED, data);
                } else {
                    getParent().setResult(RESULT_CANCELED, data);
                }
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Handling hardware back button press event
     */
    @Override
    public void onBackPressed(){
        final Intent data = new Intent();
        if (getParent() == null) {
            setResult(RESULT_CANCELED, data);
        } else {
            getParent().setResult(RESULT_CANCELED, data);
        }
        finish();
    }

    /**
     * Event handler for take photo event, fired from UI. Sets output filename for the captured photo
     * and start activity for result passing calculated filename
     * @param view Button view which fires this event
     */
    public void takePhoto(View view) {

        ((AgathaApp)getApplication()).sendButtonPressEvent(this, "tripPhoto_button_take_photo");

        // The camera app writes the capture to this fixed external-storage file. resizePhoto(null)
        // reads the same name back, so the two names must stay equal.
        Uri fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "iis_vehicle_photo.png"));
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Request code 1337 must match the capture case in onActivityResult.
        startActivityForResult(takePictureIntent, 1337);
    }

    /**
     * Event handler for photo pick event fired from UI. Used to obtain picture from the photo gallery
     * @param view Button view which fires this event
     */
    public void galleryPhoto(View view) {

        ((AgathaApp)getApplication()).sendButtonPressEvent(this, "tripPhoto_button_gallery_photo");

        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
        pickPhoto.setType("image/*");
        // Request code 1338 must match the gallery case in onActivityResult.
        startActivityForResult(pickPhoto, 1338);
    }

    /**
     * Event handler for photo accept event. In staging marks the current vehicle's image status,
     * otherwise starts the vehicle photo task, then goes to next screen
     * @param view Button view which fires event from UI
     */
    public void acceptPhoto(View view) {

        ((AgathaApp)getApplication()).sendButtonPressEvent(this, "tripPhoto_button_accept_photo");

        // In staging no upload runs. Only the session's current vehicle is updated with
        // imageStatus 2 and stored back.
        if (AppUtils.isStagingEnvironment()){
            SessionStore session = SessionStore.getInstance((getApplicationContext()));
            Vehicle vehicle = session.getCurrentVehicle();
            vehicle.imageStatus = 2;
            session.setCurrentVehicle(vehicle);

        } else {
            UploadVehiclePhotoTask uploadTask = new UploadVehiclePhotoTask(getApplicationContext());
            uploadTask.start();
        }

        final Intent data = new Intent();
        if (getParent() == null) {
            setResult(RESULT_OK, data);
        } else {
            getParent().setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Event handler for photo skip button. Cancels photo taking and goes to next screen
     * @param view Button view which fires event
     */
    public void skipPhoto(View view) {

        ((AgathaApp)getApplication()).sendButtonPressEvent(this, "tripPhoto_button_skip_photo");

        // Skip returns RESULT_OK just like accept, so the caller moves on either way. Only accept
        // stores or uploads a photo.
        final Intent data = new Intent();
        if (getParent() == null) {
            setResult(RESULT_OK, data);
        } else {
            getParent().setResult(RESULT_OK, data);
        }
        finish();
    }


    /**
     * Downscales the image if it is larger than the target pixel count, saves it into internal
     * application storage and shows it.
     * @param image image file to process; if null, the captured photo on external storage is used
     */
    final void resizePhoto(final File image) {
        // Requires the layout's img_photo view, because the result is shown there. Any failure,
        // including running out of memory while decoding, ends in an error dialog instead of an
        // exception.
        Logger.debug("TripPhotoActivity", "Resizing photo");
        FileInputStream fis = null;
        FileOutputStream fos = null;
        Bitmap bmp = null;

        try {

            final File photoFile = image != null ? image : new File(Environment.getExternalStorageDirectory(), "iis_vehicle_photo.png");
            fis = new FileInputStream(photoFile);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode reads just outWidth and outHeight and allocates no pixels. It
            // consumes the stream, so the file is closed and reopened before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            int scale = 1;
            // A pixel count (width times height), not a width.
            double targetPixelCount = 600000;

            // Finds the smallest integer scale that brings the area to 600000 pixels or fewer.
            // Example: 4000x3000 is 12,000,000 pixels. Scale 4 gives 750,000 and scale 5 gives
            // 480,000, so the loop stops at 5.
            while ((options.outWidth * options.outHeight) * (1.0/Math.pow(scale, 2)) > targetPixelCount) {
                scale++;
            }

            Logger.debug("TripPhotoActivity", "scale = " + scale + ", orig-width: "
                    + options.outWidth + ",orig-height: " + options.outHeight);

            fis = new FileInputStream(photoFile);

            Bitmap scaledBitmap = null;

            if (scale > 1) {

                // Stepping back one keeps the sampled bitmap above the target, so the exact resize
                // below only shrinks it. In the example, scale goes back to 4 and the image is
                // about 1000x750.
                scale--;

                // scale to max possible inSampleSize that still yields an image larger than target
                final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                sampleOptions.inSampleSize = scale;
                scaledBitmap = BitmapFactory.decodeStream(fis, null, sampleOptions);

                int rotationAngle = 0;
                try {

                    final ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
                    final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    // A portrait bitmap with undefined or normal orientation is turned 90 degrees.
                    // Orientation values not listed here leave the angle at 0.
                    switch (orientation) {

                        case ExifInterface.ORIENTATION_UNDEFINED:
                            if (scaledBitmap.getHeight() > scaledBitmap.getWidth()) {
                                rotationAngle = 90;
                            }
                            break;

                        case ExifInterface.ORIENTATION_NORMAL:
                            if (scaledBitmap.getHeight() > scaledBitmap.getWidth()) {
                                rotationAngle = 90;
                            } else {
                                rotationAngle = 0;
                            }
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotationAngle = 180;
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotationAngle = 90;
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotationAngle = 270;
                            break;
                    }

                } catch (final IOException ioe) {
                    // Unreadable EXIF data: do the orientation correction based on the
                    // width and height of the decoded Bitmap
                    if (scaledBitmap.getHeight() > scaledBitmap.getWidth()) {
                        rotationAngle = 90;
                    } else {
                        rotationAngle = 0;
                    }
                }

                final Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);


                int origHeight = scaledBitmap.getHeight();
                int origWidth = scaledBitmap.getWidth();

                Logger.debug("TripPhotoActivity", "1th scale operation dimenions - width: "
                        + origWidth + ", height: " + origHeight);

                // Solves width * height = 600000 with the aspect ratio kept. Example: 1000x750
                // gives an aspect of 1.333 and a height of sqrt(450000), about 670.8. The width is
                // about 894.4, so the result is 894x670, roughly 599,000 pixels.
                double aspectRatio = (double)origWidth / (double)origHeight;
                double newHeight = Math.sqrt(targetPixelCount / aspectRatio);
                double newWidth = newHeight / origHeight * origWidth;

                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap,(int)newWidth, (int)newHeight,true);
                // Rotation is applied while copying the whole scaled bitmap, so width and height
                // swap for 90 or 270 degrees.
                bmp = Bitmap.createBitmap(scaledBitmap, 0, 0, (int) newWidth, (int) newHeight, matrix, true);
                // Drops the intermediate bitmap before compression so its memory can be reclaimed.
                scaledBitmap = null;
                System.gc();
            } else {
                // Images already at or below the target are decoded at full size with no rotation
                // applied.
                bmp = BitmapFactory.decodeStream(fis);
            }

            fis.close();

            if (bmp != null) {
                // MODE_PRIVATE replaces any earlier photo of this name in app-private storage. The
                // content is JPEG at quality 70.
                fos = openFileOutput("iis_vehicle_photo.png", MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                final ImageView photoView = (ImageView) findViewById(R.id.img_photo);
                photoView.setImageBitmap(bmp);
                Logger.debug("TripPhotoActivity", "bitmap size - width: " + bmp.getWidth() + ", height: " + bmp.getHeight());
            }
        }
        catch (Throwable e) {
            // Catching Throwable also covers OutOfMemoryError from large decodes.
            Logger.logException("TripPhotoActivity", e);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.error)).setMessage(e.getMessage()).setNeutralButton(getString(R.string.ok), null).show();
        }
        finally {
            try {
                // Closing fis again is harmless: closing an already closed FileInputStream has no
                // effect.
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (final IOException ioe) {
                Logger.logException("TripPhotoActivity", ioe);
            }
        }
    }

    /**
     * Handling activity results. On photo taking result display appropriate buttons and take photo action
     * @param requestCode request code (capture photo or pick from gallery)
     * @param resultCode result code of the operation
     * @param data picture data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("TripPhotoActivity", "onActivityResult");

        // A cancelled capture or pick leaves the buttons and the preview unchanged.
        if (resultCode == RESULT_OK) {
            final Button takePhotoButton = (Button)findViewById(R.id.btn_take_photo);
            final Button galleryPhotoButton = (Button)findViewById(R.id.btn_gallery_photo);
            final Button acceptPhotoButton = (Button)findViewById(R.id.btn_accept_photo);
            final Button skipPhotoButton = (Button)findViewById(R.id.btn_skip_photo);

            switch (requestCode) {

                case 1337:
                    // null means the camera output file written by takePhoto.
                    resizePhoto(null);
                    takePhotoButton.setText(R.string.trip_photo_retake_photo);
                    takePhotoButton.setBackgroundResource(R.drawable.pridatra_dark_blue_button);
                    galleryPhotoButton.setVisibility(View.GONE);
                    acceptPhotoButton.setVisibility(View.VISIBLE);
                    skipPhotoButton.setVisibility(View.GONE);
                    break;

                case 1338:
                    // A gallery result without data is ignored.
                    if (data != null) {
                        final Uri selectedImage = data.getData();
                        final String path = selectedImage.toString();
                        if (path.startsWith("content://")) {
                            // Load data from another "file system" (content provider)
                            final LoadPhotoTask load = new LoadPhotoTask(this, selectedImage);
                            load.execute();
                        } else {
                            // Non-content URIs are resolved to a file path through the DATA
                            // column. The cursor is expected to hold at least one row. A file URI
                            // has no provider to ask, so no cursor comes back and its path is used.
                            final Cursor cursor = getContentResolver().query(selectedImage, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                            File image = new File(selectedImage.getPath());
                            if (cursor != null) {
                                cursor.moveToFirst();
                                image = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                                cursor.close();
                            }
                            resizePhoto(image);
                            showAnotherPhotoState();
                        }
                    }

                default:
                    break;

            }
        }
    }

    /**
     * Display view in another photo taking state (after photo is taken, added from gallery)
     */
    final void showAnotherPhotoState() {
        final Button takePhotoButton = (Button)findViewById(R.id.btn_take_photo);
        final Button galleryPhotoButton = (Button)findViewById(R.id.btn_gallery_photo);
        final Button acceptPhotoButton = (Button)findViewById(R.id.btn_accept_photo);
        final Button skipPhotoButton = (Button)findViewById(R.id.btn_skip_photo);

        takePhotoButton.setVisibility(View.GONE);
        galleryPhotoButton.setText(R.string.trip_photo_another_gallery_photo);
        galleryPhotoButton.setBackgroundResource(R.drawable.pridatra_dark_blue_button);
        acceptPhotoButton.setVisibility(View.VISIBLE);
        skipPhotoButton.setVisibility(View.GONE);
    }

}
