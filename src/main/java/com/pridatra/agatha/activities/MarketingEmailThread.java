package com.pridatra.agatha.activities;

import com.pridatra.agatha.webapi.ContactApiClient;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;

/** Sends the marketing email in the background and records whether it was synced */
class MarketingEmailThread extends Thread {
    final CaptureUserEmailActivity activity;

    MarketingEmailThread(final CaptureUserEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Logger.trace("CaptureUserEmail", "Sending marketing email");

        final SessionStore session = SessionStore.getInstance(activity.getApplicationContext());
        final ContactApiClient contactApiClient = new ContactApiClient(activity.getApplicationContext());

        try {
            // The flag is set true only when the contact info call returns without an
            // ApiException; any ApiException records false.
            contactApiClient.sendContactInfo();
            session.setTrialEmailSynced(true);
        } catch (ApiException e) {
            session.setTrialEmailSynced(false);
        }
    }
}
