/*
 * Runs one fence sync pass on a background thread, then reschedules the next pass through its
 * controller's handler. run checks for a current device and calls fetchFences, which pages through
 * the web API starting from the stored most-recent mark. Each page is applied by storeFences in
 * its own database transaction. The highest modifiedOn seen is kept in lastModified and written
 * back only when every page succeeded. The outcome goes to the controller's listener, and pollTask
 * is posted again one hour later on success or five minutes later on failure.
 */
package com.pridatra.common.tracking;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pridatra.common.db.PridaTraDatabase;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Fence;
import com.pridatra.common.storage.DeviceInfoManager;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.FenceWebApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FenceSyncThread extends Thread {

   /**
    * Running high-water mark: it starts at sinceTime and grows as pages are stored, and is
    * persisted only after a successful run.
    */
   long lastModified;
   long sinceTime;
   final FenceSyncTimer controller;

   /**
    * Stays false when there is no current device, so that case also takes the failure path.
    */
   boolean success = false;

   FenceSyncThread(FenceSyncTimer controller) {

      this.controller = controller;
   }

   @Override
   public void run() {

      DeviceInfo device = DeviceInfoManager.getInstance(controller.context).getCurrentDevice();
      if (device != null) {
         success = fetchFences();

         if (success)
            DeviceInfoManager.getInstance(controller.context).setFenceMostRecent(lastModified);
      }

      if (success) {

         controller.syncListener.onSyncSuccess();

         Logger.debug("FenceSync", "Will update last update time and schedule next update to 60 minutes");

         // 60 * 60 * 1000 = 3,600,000 ms, one hour.
         controller.handler.postDelayed(controller.pollTask, 60 * 60 * 1000);
      } else {

         controller.syncListener.onSyncFailure();

         Logger.debug("FenceSync", "Will schedule next update to 5 minutes");

         // 5 * 60 * 1000 = 300,000 ms, five minutes.
         controller.handler.postDelayed(controller.pollTask, 5 * 60 * 1000);
      }
   }

   /**
    * Returns true when every page was fetched and stored, even if no fences arrived; returns false
    * on an API error or a rolled-back page.
    */
   private boolean fetchFences() {

      Logger.debug("FenceSync", "Syncing Fences...");

      FenceWebApi api = new FenceWebApi(controller.context);
      sinceTime = DeviceInfoManager.getInstance(controller.context).getFenceMostRecent();
      lastModified = sinceTime;

      int newFences = 0;
      // Loops while the response meta reports a next page; a page with no objects only logs.
      do {

         try {
            api.fetchFences(sinceTime);
         } catch (ApiException e) {
            Logger.error("FenceSync", "Failed to retrieve fences");
            // An API failure passes null as the stored mark before ending the run.
            DeviceInfoManager.getInstance(controller.context).setFenceMostRecent(null);
            newFences = -1;
            break;
         }

         if (api.objects != null && api.objects.length() > 0) {
            int stored = storeFences(api.objects);
            // A page that failed and was rolled back fails the whole run, so the mark is not saved.
            if (stored < 0) {
               newFences = -1;
               break;
            }
            newFences += stored;
         } else {
            Logger.debug("FenceSync", "no new fences found in remote server");
         }
         Logger.debug("FenceSync", newFences + " new fences stored in local DB");

      } while (api.meta != null && api.meta.next != null);

      if (newFences >= 0)
         return true;
      else
         return false;
   }

   /**
    * Applies one page of fence JSON inside a single transaction and returns how many fences were
    * inserted or updated, or -1 when a SQL or JSON error rolls the page back.
    */
   private int storeFences(JSONArray fences) {

      SQLiteDatabase db = null;
      int records = 0;

      PridaTraDatabase dbHelper = PridaTraDatabase.getInstance(controller.context);

      try {
         db = dbHelper.getWritableDatabase();

         // All existing ids are read before the transaction starts, so each incoming fence can be
         // routed to an update or an insert.
         Cursor cursor = db.query("fences", new String[] {"id"}, null, null, null, null, null);
         ArrayList<Long> fenceIds = new ArrayList<Long>();
         while (cursor.moveToNext()) {
            fenceIds.add(cursor.getLong(0));
         }
         cursor.close();
         Logger.trace("FenceSync", fenceIds.size() + " fence(s) already in the DB");
         Logger.trace("FenceSync", fences.length() + " new fence(s) found from API");

         db.beginTransaction();

         for (int i = 0; i < fences.length(); ++i) {
            JSONObject json = fences.getJSONObject(i);

            Fence fence = new Fence(json);
            // status 2 marks a fence removed on the server
            if (fence.status == 2) {
               Logger.warn("FenceSync", "Deleting fence id: " + fence.id);
               db.delete("fences", "id=" + fence.id, null);
            } else if (fenceIds.contains(fence.id)) {
               Logger.warn("FenceSync", "UPDATING fence id: " + fence.id);
               db.update("fences", fence.toContentValues(), "id=" + fence.id, null);
               ++records;
            } else {
               Logger.warn("FenceSync", "Adding new fence id: " + fence.id);
               db.insert("fences", null, fence.toContentValues());
               ++records;
            }
            // Every fence, deleted ones included, can raise lastModified; for example, mark 100
            // with modifiedOn values 90, 150 and 120 yields 150.
            lastModified = maxModified(fence, lastModified);
         }
         db.setTransactionSuccessful();
      } catch (SQLException exc) {
         // catch sqlite database-level exceptions
         Logger.logException("FenceSync", exc);
         return -1;
      } catch (JSONException e) {
         Logger.logException("FenceSync", e);
         return -1;
      } finally {
         // Without setTransactionSuccessful, ending the transaction rolls back every change made
         // to this page. A failure before beginTransaction leaves no transaction to end.
         if (db != null && db.inTransaction())
            db.endTransaction();
      }
      return records;
   }

   /**
    * Returns the larger of the fence's modifiedOn and the current mark; a tie keeps the current
    * mark.
    */
   private long maxModified(Fence fence, long lastModified) {
      if(fence.modifiedOn > lastModified) {
         return fence.modifiedOn;
      } else {
         return lastModified;
      }
   }
}
