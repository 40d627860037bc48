package com.pridatra.common.fence;

import android.location.Location;

import com.pridatra.common.models.Fence;
import com.pridatra.common.tracking.GpxLogger;
import com.pridatra.common.tracking.Logger;

import java.util.ArrayList;

// This thread is queued up every time a new location is detected and calculates which
// fences contain it.
//
// Once the matching fences have been found, we compare them with the list of the last
// match found and look for any fence that is no longer present.  Such a fence counts as
// exited unless a matching fence of the same type (i.e, Start/End/Inspection/Target)
// is still present.
//
class FenceIntersectionTask extends Thread
{
    private Location location;
    final FenceService service;
    private ArrayList<Fence> matchingFences;
    private ArrayList<Fence> exitedFences;
    String logMessage;

    public FenceIntersectionTask(FenceService service, Location location) {
        super();
        this.service = service;
        this.location = location;
        this.matchingFences = new ArrayList<Fence>();
        this.exitedFences = new ArrayList<Fence>();
    }

    public void run() {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        float bearing = location.getBearing();
        float accuracy = location.getAccuracy();

        GpxLogger.logLocation(location);
        logMessage = String.format("New location time: %d lat: %.8f lon: %.8f acc: %f bearing: %f",
                location.getTime(), lat, lng,
                accuracy, bearing);

        // Until fences load, the fix is only written to the GPX log, and previousFences keeps its
        // old value.
        if (service.fences == null || service.fences.size() == 0) {
            return;
        }

        // determine what fences we're inside
        for (Fence f : service.fences) {
            // Without a bearing, getBearing returns 0, and that is what is tested.
            if (f.contains(lat, lng, bearing)) {
                matchingFences.add(f);
            }
        }

        Logger.trace( "CheckFenceIntersectionTask", logMessage + " with " + matchingFences.size() + " matching fences.");

        // paused records only some thing in the log, not actions are performed !
        if (!service.paused) {
            // now, figure out which regions we have just exited
            if (service.previousFences != null && service.previousFences.size() > 0) {

                // Iterates a copy, since another task may replace previousFences meanwhile.
                ArrayList<Fence> tmpFences = (ArrayList<Fence>) service.previousFences.clone();
                for (Fence f : tmpFences) {
                    if (!matchingFences.contains(f)) {
                        // For example, previous {A: Start} and now {B: Start}: A is not reported,
                        // since a Start fence is still matched.
                        if (!containsFenceType(matchingFences, f)) {
                            exitedFences.add(f);
                        }
                    }
                }
            }
            // The list is handed over whole. The next task compares against exactly what was
            // passed to onFencesChanged.
            service.previousFences = matchingFences;
            service.onFencesChanged(matchingFences, exitedFences, location);
        }
    }

    /**
     * True if any fence in list shares the type. An empty list gives false. Each entry needs a
     * non-null fenceType.
     */
    private boolean containsFenceType(ArrayList<Fence> list, Fence fence)
    {
        boolean result = false;

        for (Fence f : list) {
            if (f.fenceType.equals(fence.fenceType)) {
                result = true;
            }
        }

        return result;
    }
}
