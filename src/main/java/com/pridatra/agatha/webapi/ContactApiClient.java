/*
 * Posts contact details and milestones to the contact service, using the service account read from
 * app properties. Each call sets the credentials, builds the endpoint URL from a relative path and
 * sends the model's toString() text as the body. Contact info comes from the session store rather
 * than from the caller.
 */
package com.pridatra.agatha.webapi;

import android.content.Context;

import com.pridatra.agatha.models.ContactInfo;
import com.pridatra.agatha.models.ContactInfoMilestone;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.BaseWebApi;

import java.util.Properties;

public class ContactApiClient extends BaseWebApi {

	// The service account is a build setting (custom.properties), not part of the code
	private static final Properties settings = AppUtils.loadProperties();

	public ContactApiClient(Context context) {
		initFromContext(context);
	}

    public void registerContactInfo() throws ApiException {
        // Credentials are set on every call, so a missing property is passed as null rather than
        // failing here.
        setCredentials(settings.getProperty("contact_api_user"), settings.getProperty("contact_api_password"));
        ContactInfo contactInfo = SessionStore.getInstance(context).getContactInfo();
        String url = buildUrl("contactInfo/");
        doPost(url, contactInfo.toString());
    }

    /**
     * Makes the same request as registerContactInfo.
     */
    public void sendContactInfo() throws ApiException {
		setCredentials(settings.getProperty("contact_api_user"), settings.getProperty("contact_api_password"));
		ContactInfo contactInfo = SessionStore.getInstance(context).getContactInfo();
		String url = buildUrl("contactInfo/");
		doPost(url, contactInfo.toString());
	}

	/**
	 * The milestone is posted as given, so its achievedOn time is the one fixed when it was
	 * constructed.
	 */
	public void sendMilestone(ContactInfoMilestone milestone) throws ApiException {
		setCredentials(settings.getProperty("contact_api_user"), settings.getProperty("contact_api_password"));
		String url = buildUrl("contactInfoMilestone/");
		doPost(url, milestone.toString());
	}
}
