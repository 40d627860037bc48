/*
 * Builds a small JSON record holding the device id when one is known, plus the title and note, and
 * appends it to the event history as a device-log event.
 */
package com.pridatra.common.tracking;

import android.content.Context;

import com.pridatra.common.db.EventsHistory;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.GenericEvent;
import com.pridatra.common.storage.DeviceInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceEventLogger {

    public static void logDeviceEvent(Context context, String title, String note) {
        JSONObject eventObject = new JSONObject();
        try {
            DeviceInfo deviceInfo = DeviceInfoManager.getInstance(context).getCurrentDevice();
            // With no current device, the record simply lacks the pid key.
            if (deviceInfo != null) {
                eventObject.put("pid", deviceInfo.deviceId);
            }
            eventObject.put("title", title);
            eventObject.put("note", note);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventsHistory.getInstance(context).addEvent(eventObject.toString(), GenericEvent.EventType.DEVICE_LOG);
    }
}
