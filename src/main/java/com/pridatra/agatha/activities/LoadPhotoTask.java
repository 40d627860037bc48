/*
 * Copies the content behind a Uri into a single image file on external storage, off the UI thread,
 * with a spinner shown meanwhile. onPreExecute creates the dialog and doInBackground does the
 * copy. onPostExecute hands the result to showResult, which closes the dialog. Only when the copy
 * finished does it ask the owning TripPhotoActivity to resize the photo and switch to its
 * next-photo state. The dialog and the descriptor are kept in fields so that later phases and the
 * finally block can reach them.
 */
package com.pridatra.agatha.activities;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.pridatra.common.tracking.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class LoadPhotoTask extends AsyncTask<Void, Void, Boolean> {

    final TripPhotoActivity tripActivity;
    InputStream inputStream;
    OutputStream outputStream;
    File outputFile;
    Uri uri;
    ProgressDialog progressDialog;
    /**
     * Stays null if openFileDescriptor throws, which the null check in the finally block relies
     * on.
     */
    ParcelFileDescriptor descriptor = null;

    public LoadPhotoTask(TripPhotoActivity tripActivity, Uri uri) {

        this.tripActivity = tripActivity;
        this.uri = uri;

    }

    @Override
    protected void onPreExecute() {

        progressDialog = new ProgressDialog(tripActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading picture...");
        progressDialog.setIndeterminate(true);
        progressDialog.show();

    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Becomes true only after every chunk is written and flushed, so any failure before that
        // makes the task return false.
        boolean copiedToFile = false;

        try {
            descriptor = tripActivity.getApplicationContext()
                                     .getContentResolver()
                                     .openFileDescriptor(uri, "r");

            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            inputStream = new FileInputStream(fileDescriptor);
            // Every run writes to the same path, and FileOutputStream truncates an existing file
            // there.
            outputFile = new File(Environment.getExternalStorageDirectory(), "iis_vehicle_photo.png");
            outputStream = new FileOutputStream(outputFile);

            try {

                try {

                    // The copy moves up to 1024 bytes per read and writes only count bytes, so a
                    // 2500-byte source goes as 1024, 1024 and 452.
                    final byte data[] = new byte[1024];
                    int count;

                    while ((count = inputStream.read(data)) != -1) {
                        outputStream.write(data, 0, count);
                    }

                    outputStream.flush();
                    copiedToFile = true;

                } finally {

                    // Closes the output even when a read or write fails; that failure is then
                    // printed by the inner catch and the result stays false.
                    outputStream.close();

                }

            } catch (Exception e) {

                e.printStackTrace();

            }


        } catch (Exception e) {

            // Catches failures before the copy starts, such as the Uri not opening or the output
            // file not being creatable.
            Logger.logException("TripPhotoActivity", e);

        } finally {

            try {

                if (descriptor != null) {
                    descriptor.close();
                }

            } catch (IOException e) {

                e.printStackTrace();
                Logger.error("TripPhotoActivity", "Error closing ParcelFile Descriptor");

            }
        }

        return copiedToFile;
    }

    @Override
    public void onPostExecute(Boolean copiedToFile) {

        showResult(copiedToFile);

    }

    public void showResult(Boolean copiedToFile) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Resizing runs before the state change, and neither happens when the copy failed.
        if (copiedToFile) {
            tripActivity.resizePhoto(null);
            tripActivity.showAnotherPhotoState();
        }
    }

}
