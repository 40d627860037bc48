package com.pridatra.agatha.cache;

import com.pridatra.agatha.webapi.ContactApiClient;
import com.pridatra.agatha.models.ContactInfoMilestone;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;

import org.json.JSONException;

/**
 * Sends queued milestones from the head of the queue. An item is removed only after a SUCCESS
 * response.
 */
class MilestoneSyncThread extends Thread
{

    final MilestoneCache cache;

    MilestoneSyncThread(MilestoneCache cache)
    {

        this.cache = cache;

    }

    public void run()
    {

        try
        {
            // Waits 8 seconds before checking the queue, so several quick enqueues can be handled
            // by one pass.
            Thread.sleep(8000);
        }
        catch (InterruptedException e1)
        {

            e1.printStackTrace();
        }

        if (cache.queue.size() != 0)
        {

            // A thread that finds another pass running exits without sending. Its items wait for
            // the next startSync.
            if (acquireLock())
            {
                // Do the sync here for multiple.
                for (int i = 0; cache.queue.size() > 0; i++)
                {
                    Logger.info("MilestonesCache",
                                "Syncing milestone: " + i);

                    // Peek at the first element in the queue
                    ContactInfoMilestone contactInfoMilestone = cache.queue.peek();

                    // The device id is read each iteration and used to fill in a missing uuid.
                    String uuid = SessionStore.getInstance(cache.appContext)
                                              .getDeviceUniqueId();

                    // When hasUuid() is false and the device id is non-empty, the id is
                    // copied into the milestone before the check below.
                    if (contactInfoMilestone.hasUuid() == false && (uuid != null && uuid.length() > 0))
                    {

                        Logger.error("MilestonesCache",
                                     "Milestone does not have an UUID, updating it with " + uuid);

                        contactInfoMilestone.uuid = uuid;

                    }

                    // Items for which this is still false are neither sent nor removed, and end the pass.
                    if (contactInfoMilestone.hasUuid())
                    {

                        try
                        {
                            ContactApiClient client =
                                                              new ContactApiClient(cache.appContext);
                            client.sendMilestone(contactInfoMilestone);
                            // An item is removed from the queue only when the
                            // response reports success.
                            if ((client.objects != null) && (client.objects.length() > 0))
                            {
                                // Only the first returned object's responseCode is checked,
                                // ignoring case. Any other code, an empty response, or an API or
                                // JSON error leaves the item at the head and ends the pass.
                                if ("SUCCESS".equalsIgnoreCase(client.objects.getJSONObject(0)
                                                                             .getString("responseCode")))
                                {
                                    cache.queue.remove();
                                    continue;
                                }
                            }
                        }
                        catch (ApiException e)
                        {
                            // Do nothing
                        }
                        catch (JSONException e)
                        {
                            // Do nothing
                        }
                    }
                    break;
                }

                releaseLock();
            }
        }

    }

    /**
     * Returns true and sets syncing only when no other pass holds it.
     */
    private boolean acquireLock()
    {

        boolean acquiredLock = false;

        synchronized (cache)
        {
            if (cache.syncing)
            {
                acquiredLock = false;
            }
            else
            {
                acquiredLock = true;
                cache.syncing = true;
            }
        }

        return acquiredLock;

    }

    private void releaseLock()
    {

        synchronized (cache)
        {
            if (cache.syncing)
            {
                cache.syncing = false;
            }
        }

    }
}
