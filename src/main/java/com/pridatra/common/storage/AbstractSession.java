/*
 * Saves each session value as a Java-serialized object in its own private file, named by its key,
 * under the app's files directory. `saveObject` writes a file and `loadObject` reads one back,
 * throwing `FileNotFoundException` when the file is absent; each getter turns such failures into
 * its own fallback value. The device and vehicle are also held in static fields shared by every
 * instance, so their setters write the file first and then the cache, and `clearSession` both
 * deletes the files and nulls the caches. The subclass must set `context` before any call, since
 * every file path is built from it.
 */
package com.pridatra.common.storage;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.pridatra.common.db.PridaTraDatabase;
import com.pridatra.common.models.ClearanceTransaction;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Simple key value storage for session data
 */
public abstract class AbstractSession {

    /**
     * Used to resolve the files directory and to open every session file, so it must be non-null
     * before any getter, setter or delete runs.
     */
    protected Context context;

    // The current vehicle and device get cached in memory
    private static Vehicle currentVehicle;
    /**
     * Null means "not loaded yet", which makes the getter read the file again on its next call.
     */
    private static DeviceInfo currentDevice;

    /**
     * Deletes five keys; `session_fences_most_recent` is not among them, so the fence timestamp
     * survives a cleared session. A key with no file only logs an error.
     */
    protected void clearSession() {
        deleteSessionFile("session_current_user");
        deleteSessionFile("session_current_vehicle");
        currentVehicle = null;
        deleteSessionFile("session_current_device");
        currentDevice = null;
        deleteSessionFile("session_trip_token");
        deleteSessionFile("session_most_recent_instruction");
    }

    /**
     * Returns the cached device, or loads it once from its file. On `ClassNotFoundException` it
     * wipes the whole session and starts `UserMigrationTask` to fetch the device again. On any
     * other failure, such as a missing file or a bad cast, it stores null instead. Both failure
     * paths return null.
     */
    public DeviceInfo getCurrentDevice() {
        DeviceInfo device = null;
        try {
            if (currentDevice == null) {
                currentDevice = (DeviceInfo) loadObject("session_current_device");
            }
            device = currentDevice;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            clearSession();
            // The stored device could not be read, so retrieve the device data again
            new com.pridatra.common.tasks.UserMigrationTask(context.getApplicationContext()).execute();
        } catch (Exception e) {
            e.printStackTrace();

            // Serializing null makes the file exist, so later loads read back null without
            // throwing and simply return null.
            setCurrentDevice(null);
        }
        return device;
    }

    public void setCurrentDevice(com.pridatra.common.models.DeviceInfo deviceInfo) {
        saveObject(deviceInfo, "session_current_device");
        currentDevice = deviceInfo;
    }

    /**
     * Any failure yields null and leaves the cache null, so the next call tries the file again.
     */
    public Vehicle getCurrentVehicle() {
        Vehicle v = null;
        try {
            if (currentVehicle == null) {
                currentVehicle = (Vehicle) loadObject("session_current_vehicle");
            }
            v = currentVehicle;
        } catch (Exception e) {
        }
        return v;
    }

    public void setCurrentVehicle(Vehicle currentVehicle) {
        saveObject(currentVehicle, "session_current_vehicle");
        // The field is static, so this assignment updates the value seen by every instance, not
        // just this one.
        this.currentVehicle = currentVehicle;
    }

    /**
     * A load failure gives a new empty `ClearanceTransaction` rather than null. A null that was
     * stored on purpose still comes back as null.
     */
    public ClearanceTransaction getMostRecentInstruction() {
        ClearanceTransaction clearanceTransaction = null;
        try {
            clearanceTransaction = (ClearanceTransaction) loadObject("session_most_recent_instruction");
        } catch (Exception e) {
            clearanceTransaction = new ClearanceTransaction();
        }
        return clearanceTransaction;
    }

    public void setMostRecentInstruction(ClearanceTransaction instruction) {
        saveObject(instruction, "session_most_recent_instruction");
    }

    /**
     *
     * @return fences most recent modifiedOn, looks in database if the value has not been cached yet
     */
    public long getFenceMostRecent() {
        // A stored value takes precedence. When the file holds null, or loading fails (for example
        // because the file is missing), the fences table is queried instead. The queried value is
        // not written back, so the database is hit on every call until `setFenceMostRecent` stores
        // a value.
        long result = 0;
        PridaTraDatabase db = PridaTraDatabase.getInstance(context);
        try {
            Long fenceMostRecent = null;
            fenceMostRecent = (Long) loadObject("session_fences_most_recent");
            if (fenceMostRecent == null) {
                Cursor c = db.getReadableDatabase().rawQuery("select max(modifiedOn) from fences", null);
                c.moveToFirst();
                result = c.getLong(0);
                c.close();
                Logger.debug("AbstractSession", "Returning fence most recent data from DB");
            } else {
                result = fenceMostRecent;
            }
        } catch (Exception e) {
            // Same query as the null branch; an exception thrown here is not caught and reaches
            // the caller.
            Cursor c = db.getReadableDatabase().rawQuery("select max(modifiedOn) from fences", null);
            c.moveToFirst();
            result = c.getLong(0);
            c.close();
            Logger.debug("AbstractSession", "Returning fence most recent data from DB");
        }
        return result;
    }

    /**
     * @param fenceMostRecent - fence.modifiedOn
     */
    public void setFenceMostRecent(Long fenceMostRecent) {
        // Passing null stores null, which makes `getFenceMostRecent` fall back to the database
        // query.
        saveObject(fenceMostRecent, "session_fences_most_recent");
    }

    /**
     * Loads the trip token from the session
     * @return the trip token, or an empty string if it could not be loaded
     */
    public String getTripToken() {
        // A missing or unreadable file is deleted and "" is returned; a null that was stored on
        // purpose is returned as null.
        String tripToken = null;
        try {
            tripToken = (String) loadObject("session_trip_token");
        } catch (Exception e) {
            deleteSessionFile("session_trip_token");
            tripToken = "";
        }
        return tripToken;
    }

    public void setTripToken(String tripToken) {
        saveObject(tripToken, "session_trip_token");
    }

    /**
     * Builds the same path that `loadObject` checks. A missing file is logged as an error rather
     * than thrown.
     */
    protected void deleteSessionFile(String key) {
        java.io.File f;
        final String SESSION_DIR = context.getFilesDir().getAbsolutePath() + "/";
        f = new java.io.File(SESSION_DIR + key);
        if (f.exists()) {
            Logger.trace("AbstractSession", "Deleting " + SESSION_DIR + key);
            f.delete();
        }
        else {
            Logger.error("AbstractSession", "Not found: " + key);
        }
    }

    /**
     * Serializes an object to the session file named by the key
     * @param object
     * @param key
     */
    protected void saveObject(Object object, String key) {
        // `openFileOutput` in `MODE_PRIVATE` replaces any earlier content for the key. IO errors
        // are only printed, so callers cannot tell that a save failed.
        try {
            FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream (fos);
            oos.writeObject(object);
            oos.close();
            fos.close();
            Logger.trace("AbstractSession", "Saving " + key);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are left to the caller, and each getter picks its own fallback; the caller also
     * does the cast, so a wrong type surfaces there as `ClassCastException`.
     */
    protected Object loadObject(String key) throws IOException, ClassNotFoundException {
        final String SESSION_DIR = context.getFilesDir().getAbsolutePath() + "/";
        Logger.trace("AbstractSession", "Retrieving " + SESSION_DIR + key);

        // First check for the existence of the file so a missing entry throws FileNotFoundException
        java.io.File f;
        f = new java.io.File(SESSION_DIR + key);
        if (!f.exists()) {
            Logger.error("AbstractSession", "File not found");
            throw new FileNotFoundException();
        }

        FileInputStream fis = context.openFileInput(key);
        ObjectInputStream ois = new ObjectInputStream(fis);
        Object object = ois.readObject();
        ois.close();
        fis.close();
        return object;
    }

    /**
     * Decodes the stored PNG to a `Bitmap`, re-encodes it as PNG and returns it as Base64 text;
     * `Base64.DEFAULT` adds line breaks to the output. A missing file raises
     * `FileNotFoundException`, an `IOException`, which is caught, so the method returns null.
     */
    public String getVehiclePhotoBase64() {
        // Convert the vehicle photo to a base64 string
        File vehiclePhotoFile = context.getFileStreamPath("iis_vehicle_photo.png");

        String vehiclePhotoBase64 = null;
        try {
            FileInputStream photoStream = new FileInputStream(vehiclePhotoFile);
            Bitmap bm = BitmapFactory.decodeStream(photoStream);
            photoStream.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArrayImage = baos.toByteArray();
            vehiclePhotoBase64 = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        } catch (IOException e) {
        }
        return vehiclePhotoBase64;
    }
}
