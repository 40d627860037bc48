/*
 * Fetches version data for the app and the web service, and downloads a file into app storage. The
 * version calls go through BaseWebApi.doGet, which leaves the parsed response in the inherited
 * objects array; each method then reads its first element. In staging, getApplicationVersion
 * parses a fixed JSON array without any request. downloadFile uses its own Apache HttpClient
 * instead of the shared request path.
 */
package com.pridatra.common.webapis;

import android.content.Context;

import com.pridatra.common.models.PridaTra.AppType;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumes the application version web apis
 */
public class ApplicationWebApi extends BaseWebApi {

    /**
     * Public constructor
     *
     * @param context Calling context
     */
    public ApplicationWebApi(Context context) {
        // Stores the context and, when the saved device is authenticated, sets the static
        // credentials shared by every web api instance.
        initFromContext(context);
    }

    /**
     * Fetch the app version
     *
     * @param type App type {@link com.pridatra.common.models.PridaTra.AppType}
     *
     * @return json object returned by the service, or null
     *
     * @throws ApiException
     */
    public JSONObject getApplicationVersion (AppType type) throws ApiException {

        JSONObject json = null;

        // Staging skips the network entirely; a parse failure only prints the trace, and the
        // method returns null.
        if (AppUtils.isStagingEnvironment()) {
            String jsonStr = "[{\"id\": 1, \"location\": \"http://login.fleetapps.example/PhoneApps/test/bypass_android.apk\", \"minimumVersion\": \"95\", \"name\": \"0\", \"note\": \"\"}]";

            try {
                objects = new JSONArray(jsonStr);
                json = objects.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            // Get application version
            doGet (buildUrl ("applicationVersion/?DeviceOs__Name=android%202&ApplicationType__Name=" + type));

            // doGet throws ApiException on its own for network and parse failures; only JSON
            // errors while reading the first element are wrapped here, with code 0.
            try {
                // Retrieve items
                if (objects != null && objects.length() > 0) {
                    // Read first Item
                    json = objects.getJSONObject(0);
                }

            } catch (JSONException e) {
                throw new ApiException(e,0);
            }
        }

        // Null when the response carried no objects.
        return json;
    }

    /**
     * Fetch the service version
     * @return Service version, or null
     */
    public String getServiceVersion()
    {
        // Expects objects[0].WebService.version. Any JSON or API failure, including having no
        // network, is swallowed and null is returned.
        try {
            // Get service version
            doGet (buildUrl ("serviceVersion/"));

            // Retrieve items
            if (objects != null && objects.length() > 0)
                return objects.getJSONObject(0).getJSONObject("WebService").getString("version");

        } catch (JSONException | ApiException e) {
        }

        return null;
    }

    /**
     * Download app
     * @param url File url
     * @param fileName Local file name
     * @return False if the download failed with an error
     */

    public boolean downloadFile(String url, String fileName)
    {
        // Becomes false only on a non-2xx status or an exception.
        boolean success = true;

        try {

            HttpGet request = new HttpGet(url);
            // The request asks for gzip. The body is unwrapped only when the response's
            // Content-Encoding says gzip; otherwise the raw stream is copied.
            request.setHeader("Accept-Encoding", "gzip");

            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);

            StatusLine status = response.getStatusLine();
            // Only a 2xx response is written out; any other status, or a missing status line,
            // returns false without opening the file.
            if (status != null && status.getStatusCode() >= 200 && status.getStatusCode() < 300) {

                InputStream inStream = response.getEntity().getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inStream = new GZIPInputStream(inStream);
                }

                // openFileOutput writes fileName in the app's files directory, replacing any
                // content already there.
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // Copies the body in 1024-byte chunks until read reports end of stream.
                while ((bytesRead = inStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, bytesRead);
                }

                inStream.close();
                fos.close();
            } else {
                success = false;
            }

        } catch (Throwable e) {
            // Log catched exception
            Logger.logException("WebAPI", e);
            // Every failure, including Errors, is logged and reported as false.
            success = false;
        }

        return success;
    }
}
