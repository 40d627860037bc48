/*
 * Base Android service that receives location fixes from one of three providers, keeps the last
 * fix and runs the fence work on background threads. On the first usable fix, and after each
 * successful fence sync, a FenceLoader reloads nearby fences into the fences field. Each fix other
 * than 0,0 starts a FenceIntersectionTask, which matches it against that list and uses
 * previousFences to find exited fences. Subclasses get the results through three abstract
 * callbacks, two of which run on those worker threads. onCreate picks the provider, onStartCommand
 * registers and starts it, and onDestroy stops updates and fence sync.
 */
package com.pridatra.common.fence;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.pridatra.common.CommonResources;
import com.pridatra.common.listeners.TripEventListener;
import com.pridatra.common.location.GmsLocationService;
import com.pridatra.common.location.MockLocationProvider;
import com.pridatra.common.location.NativeLocationProvider;
import com.pridatra.common.models.Fence;
import com.pridatra.common.tasks.NotifyTravelEventTask;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.FenceSyncListener;
import com.pridatra.common.tracking.FenceSyncTimer;
import com.pridatra.common.tracking.GpxLogger;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.tracking.TravelEventKmlLogger;

import java.util.ArrayList;

public abstract class FenceService extends Service implements TripEventListener {
    public static Context appContext;
    private FenceSyncTimer fenceMonitor;
    private GmsLocationService googleProvider;
    private NativeLocationProvider nativeProvider;
    private MockLocationProvider mockProvider;
    private boolean usingGooglePlay;
    /**
     * Both lists are replaced by FenceLoader and FenceIntersectionTask threads and read by later
     * tasks; fences is null until the first load finishes.
     */
    ArrayList<Fence> previousFences;
    ArrayList<Fence> fences;

    /**
     * Volatile because it is written on the location callback thread and read by FenceLoader
     * threads.
     */
    public volatile Location lastLocation;
    /**
     * When true, FenceLoader returns at once and intersection tasks only log, without updating
     * previousFences or calling onFencesChanged.
     */
    public boolean paused;

    @Override
    public IBinder onBind(Intent intent) {
        // not used;
        Logger.debug("AbstractFenceHandler", "Service: onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        Logger.init(appContext);
        Logger.debug("AbstractFenceHandler", "Creating service");

        if (AppUtils.isSimlocEnvironment()) {
            Logger.trace("AbstractFenceHandler", "Using Mock location provider");
            mockProvider = MockLocationProvider.getInstance(getApplicationContext());
        } else if (usesGooglePlayServices()) {
            Logger.trace("AbstractFenceHandler", "Using Google Play services");
            googleProvider = GmsLocationService.getInstance(getApplicationContext());
            usingGooglePlay = true;
        } else {
            Logger.trace("AbstractFenceHandler", "Using native location updates");
            nativeProvider = NativeLocationProvider.getInstance(getApplicationContext());
            usingGooglePlay = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.debug("AbstractFenceHandler", "onStartCommand");
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            Logger.debug("AbstractFenceHandler", "Apparently service was restarted");
        }
        // The service is registered as listener before the provider starts so that it receives the
        // fixes; START_STICKY asks Android to recreate the service if it is killed.
        registerListener(this);
        startLocationUpdates();
        return START_STICKY;
    }

    @Override
    public void log(String tag, String message) {
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Subclasses see every fix, including the 0,0 ones filtered out just below.
        onFenceLocation(location);

        if (location.getLatitude() == 0f && location.getLongitude() == 0f) {
            // ignore locations at 0,0
            return;
        }
        // If the location has no bearing, derive it from the previous location,
        // but only while moving faster than 10 m/s or when running on an emulator.
        if (!(location.hasBearing())) {
            // A fix at 12 m/s without a bearing gets lastLocation.bearingTo(fix); at 5 m/s on a
            // real device it keeps no bearing, so getBearing reads 0.
            if ( (lastLocation != null)  &&
                    ( location.getSpeed() > 10. ||
                            AppUtils.isEmulator()) ) {
                location.setBearing(lastLocation.bearingTo(location));
            }
        }

        // First valid location: load the fences around it.
        if (lastLocation == null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            // Set before the loader starts because FenceLoader reads lastLocation and returns if
            // it is null.
            lastLocation = location;
            FenceLoader loader = new FenceLoader(this);
            loader.start();
        }

        // Now, queue up a intersection calc.
        lastLocation = location;
        // Each fix gets its own thread; until the first load finishes, the task finds no fences
        // and returns early.
        FenceIntersectionTask task = new FenceIntersectionTask(this, location);
        task.start();
    }

    @Override
    public void onDestroy() {
        Logger.debug("AbstractFenceHandler", "onDestroy");
        // Reports the stop with the last fix, which is still null if no fix ever arrived.
        new NotifyTravelEventTask(appContext, "StopTravel", lastLocation).start();
        GpxLogger.finish();
        TravelEventKmlLogger.finish();
        stopLocationUpdates();
        stopMonitoring();
        super.onDestroy();
    }

    private boolean usesGooglePlayServices() {
        return false;
    }

    private void startLocationUpdates() {
        if (AppUtils.isSimlocEnvironment()) {
            Logger.trace("AbstractFenceHandler", "Starting mock location updates");
            mockProvider.start();
        } else if (usingGooglePlay) {
            Logger.trace("AbstractFenceHandler", "Starting google location updates");
            googleProvider.start();
        } else {
            Logger.trace("AbstractFenceHandler", "Starting native location updates");
            nativeProvider.start();
        }
    }

    private void stopLocationUpdates() {
        if (AppUtils.isSimlocEnvironment()) {
            Logger.trace("AbstractFenceHandler", "Stopping mock location updates");
            mockProvider.stop();
        } else if (usingGooglePlay) {
            Logger.trace("AbstractFenceHandler", "Stopping google location updates");
            googleProvider.stop();
        } else {
            Logger.trace("AbstractFenceHandler", "Stopping native location updates");
            nativeProvider.stop();
        }
    }

    private void registerListener(TripEventListener listener) {
        if (AppUtils.isSimlocEnvironment()) {
            mockProvider.setLocationListener(listener);
        } else if (usingGooglePlay) {
            googleProvider.setLocationListener(listener);
        } else {
            nativeProvider.setLocationListener(listener);
        }
    }

    protected void initEnvironment() {
        Logger.info("AbstractFenceHandler", "Set environment");

        String appCodeName = getString(CommonResources.app_code_name);
        GpxLogger.start(appCodeName);
        TravelEventKmlLogger.start(appCodeName);

        paused = false;
        // Stopping first keeps repeated initEnvironment calls from leaving an older timer running.
        stopMonitoring();
        startMonitoring();
    }

    private void stopMonitoring() {
        if (fenceMonitor != null) {
            fenceMonitor.stop();
        }
    }

    private void startMonitoring() {
        fenceMonitor = new FenceSyncTimer(appContext, new FenceSyncListener() {
            @Override
            public void onSyncFailure() {
            }

            @Override
            public void onSyncSuccess() {
                // Each successful fence sync reloads the fences around lastLocation on a new
                // thread.
                FenceLoader loader = new FenceLoader(FenceService.this);
                loader.start();
            }
        });
        fenceMonitor.start();
    }

    protected abstract void onFenceLocation(Location location);
    protected abstract void onFencesLoaded(ArrayList<Fence> fences);
    protected abstract void onFencesChanged(ArrayList<Fence> matchingFences, ArrayList<Fence> exitedFences, Location location);

}
