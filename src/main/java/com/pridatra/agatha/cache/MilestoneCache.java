/*
 * Keeps ContactInfoMilestone records in a file-backed Tape queue, stored as JSON by GsonConverter,
 * so they persist until a sync thread sends them. One instance is shared per process through
 * getInstance. Each enqueue adds an item and starts a MilestoneSyncThread. The syncing flag,
 * guarded by synchronizing on this instance, lets only one thread drain the queue at a time.
 */
package com.pridatra.agatha.cache;

import android.content.Context;

import com.pridatra.agatha.models.ContactInfoMilestone;
import com.pridatra.common.tracking.Logger;
import com.google.gson.Gson;
import com.squareup.tape.FileObjectQueue;

import java.io.File;
import java.io.IOException;

public class MilestoneCache
{

    /**
     * Static so MilestoneSyncThread can build its session and API clients from it.
     */
    static          Context                              appContext;
    FileObjectQueue<ContactInfoMilestone>                queue;
    Boolean                                              syncing       = false;
    private static  MilestoneCache                       instance      = null;
    private         Gson                                 gson          = null;
    private         GsonConverter<ContactInfoMilestone> converter     = null;

    private MilestoneCache(Context context)
    {

        try
        {
            appContext = context;
            gson = new Gson();
            converter = new GsonConverter<ContactInfoMilestone>(this,
                                                                gson,
                                                                ContactInfoMilestone.class);
            String queueFileName = appContext.getFilesDir() + "contact_info_milestones_queue";
            File queueFile = new File(queueFileName);
            queue = new FileObjectQueue<ContactInfoMilestone>(queueFile,
                                                              converter);
        }
        catch (IOException e)
        {
            Logger.logException("MilestonesCache",
                                e);
        }

    }

    public static MilestoneCache getInstance(Context context)
    {

        // Only the first caller's context is used; later arguments are ignored.
        if (instance == null)
        {
            instance = new MilestoneCache(context);
        }

        return instance;
    }

    public void enqueue(ContactInfoMilestone milestone)
    {

        queue.add(milestone);
        // Every enqueue starts a thread; one that finds syncing already set exits without sending
        // anything.
        startSync();

    }

    public void startSync()
    {

        MilestoneSyncThread sync = new MilestoneSyncThread(this);
        sync.start();

    }

}
