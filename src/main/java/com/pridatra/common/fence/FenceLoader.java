/*
 * Reads, on its own thread, the fences whose stored average position lies within plus or minus 2
 * degrees of the service's last location. It parses each row's JSON into a Fence, then replaces
 * the service's fence list and reports it through onFencesLoaded.
 */
package com.pridatra.common.fence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridatra.common.db.PridaTraDatabase;
import com.pridatra.common.models.Fence;
import com.pridatra.common.tracking.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// loads the local database for fence regions near to where we are
class FenceLoader extends Thread
{
    final FenceService service;

    FenceLoader(FenceService service) {
        super();
        this.service = service;
    }

    public void run() {
        // Without a location there is nothing to centre the query on, and a paused service skips
        // loading.
        if (service.lastLocation == null || service.paused) {
            return;
        }

        ArrayList<Fence> fences = new ArrayList<Fence>();
        SQLiteDatabase db = PridaTraDatabase.getInstance(FenceService.appContext).getReadableDatabase();

        // find fences within 2 degrees of the current location ...
        double x1 = service.lastLocation.getLongitude() - 2;
        double x2 = service.lastLocation.getLongitude() + 2;
        double y1 = service.lastLocation.getLatitude() - 2;
        double y2 = service.lastLocation.getLatitude() + 2;

        // Locale.US keeps a dot as the decimal separator so the SQL stays valid on comma locales;
        // longitude 11.5 gives bounds 9.500000 and 13.500000, both exclusive.
        String selection = String.format(Locale.US, "averageLongitude > %f and averageLongitude < %f and averageLatitude > %f AND averageLatitude < %f", x1, x2, y1, y2);
        Logger.trace("AbstractFenceHandler", "SQL query: " + selection);

        Cursor c = db.query("fences", null, selection, null, null, null, null);

        Fence f;
        int count = 0;
        if (c.moveToFirst()) {
            do {
                try {
                    // Rows whose JSON fails to parse or whose column read throws are skipped and
                    // not counted.
                    String homeFenceString = c.getString(c.getColumnIndex("fence"));
                    f = new Fence(new JSONObject(homeFenceString));
                    fences.add(f);
                    count++;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }

        c.close();
        Logger.debug("AbstractFenceHandler", "Loaded " + count + " fences");

        // The new list replaces the old one as a whole, and the callback runs on this loader
        // thread.
        service.fences = fences;
        service.onFencesLoaded(service.fences);
    }
}
