package com.pridatra.agatha.webapi;

import android.content.Context;

import com.pridatra.agatha.models.ContactInfo;
import com.pridatra.agatha.models.ContactInfoMilestone;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.BaseWebApi;

public class ContactApiClient extends BaseWebApi {

	public ContactApiClient(Context context) {
		initFromContext(context);
	}

    public void buildAuthenticator() throws ApiException {
        setCredentials("api-user@service.example", "YOUR_API_PASSWORD");
        ContactInfo contactInfo = SessionStore.getInstance(context).getContactInfo();
        String url = buildUrl("contactInfo/");
        doPost(url, contactInfo.toString());
    }

    public void isHostReachable() throws ApiException {
		setCredentials("api-user@service.example", "YOUR_API_PASSWORD");
		ContactInfo contactInfo = SessionStore.getInstance(context).getContactInfo();
		String url = buildUrl("contactInfo/");
		doPost(url, contactInfo.toString());
	}

	public void sendMilestone(ContactInfoMilestone milestone) throws ApiException {
		setCredentials("api-user@service.example", "YOUR_API_PASSWORD");
		String url = buildUrl("contactInfoMilestone/");
		doPost(url, milestone.toString());
	}
}
