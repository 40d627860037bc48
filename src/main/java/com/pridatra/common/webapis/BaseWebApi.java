/*
 * Shared HTTP layer for the REST subclasses. The endpoint parts are read once from the app
 * properties into static fields, and buildUrl joins them with a resource path, adding format=json
 * and the device locale. doGet, doPost and doPut send through sendRequest, then trigger an
 * events-history sync, then call parseResponse to fill the instance fields objects and meta, which
 * callers read right after the call. The credentials are static, so setting them through any
 * instance changes them for all.
 */
package com.pridatra.common.webapis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pridatra.common.db.EventsHistory;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Meta;
import com.pridatra.common.storage.DeviceInfoManager;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction layer for Rest interfaces. Holds useful details for connecting
 * and communicating with the PridaTra platform. Only subclasses of this class
 * should be able to access the platform
 */
public abstract class BaseWebApi {

    /**
     * Default protocol to access the API
     */
    protected static String protocol;

    /**
     * Default (host) address to access the API
     */
    protected static String host;

    /**
     * Service path
     */
    protected static String servicePath;

    /**
     * Service version
     */
    protected static String serviceVersion;

    /**
     * Service vendor
     */
    protected static String vendor;

    /**
     * Default port to access the API
     */

    protected static int port = -1;

    /**
     * Authentication user
     */
    static String authUser;

    /**
     * Authentication password
     */
    static String authPassword;

    // Load the API endpoint settings
    static {

        // Runs once, when the class loads. A missing or non-numeric api_port makes parseInt throw
        // NumberFormatException, which fails class initialisation.
        Properties properties = AppUtils.loadProperties();

        protocol = properties.getProperty("api_protocol");
        host = properties.getProperty("api_address");
        servicePath = properties.getProperty("api_service_path");
        serviceVersion = properties.getProperty("api_service_version");
        vendor = properties.getProperty("api_service_vendor");
        port = Integer.parseInt(properties.getProperty("api_port"));
    }

    /**
     * Application context used to pick up casual information
     */
    protected Context context;

    /**
     * Http raw response body
     */
    public String responseBody;

    /**
     * Error code
     */
    public int errorCode;

    /**
     * Array of objects received in response
     */
    public JSONArray objects;

    /**
     * Meta data received in response
     */
    public Meta meta;

    /**
     * Sync pending events history entries
     */
    protected void flushEventsHistory () {
        // Called by doGet, doPost and doPut once the response body has arrived and before it is
        // parsed.
        EventsHistory.getInstance(context).syncPendingEvents();
    }


    /**
     * Method to perform HTTP GET
     *
     * @param url the string url request param
     *
     * @throws ApiException error parsing response
     */
    protected void doGet(String url) throws ApiException {

        // Logging
        Logger.debug("WebAPI", "GET: " + url);

        // Send request
        responseBody = sendRequest(url, null, "GET");

        // Logging
        Logger.debug("WebAPI", "GET Response: " + responseBody);

        // Try to sync pending entries
        flushEventsHistory ();

        // Parse response
        parseResponse(responseBody);
    }

    /**
     * Method to perform HTTP POST
     *
     * @param url    POST url
     * @param jparam POST params
     *
     * @throws ApiException
     */
    protected void doPost(String url, String jparam) throws ApiException {

        // Logging
        Logger.debug("WebAPI", "POST url: " + url);
        // The full request body is written to the debug log.
        Logger.debug("WebAPI", "POST params: " + jparam);

        // Send request
        responseBody = sendRequest(url, jparam, "POST");

        // Logging
        Logger.debug("WebAPI", "POST response: " + responseBody);

        // Try to sync pending entries
        flushEventsHistory ();

        // Parse response
        parseResponse(responseBody);
    }

    /**
     * Method to perform HTTP PUT
     *
     * @param url    PUT url
     * @param jparam PUT params
     *
     * @throws ApiException
     */
    protected void doPut(String url, String jparam) throws ApiException {

        // Logging
        Logger.debug("WebAPI", "PUT url: " + url);
        Logger.debug("WebAPI", "PUT params: " + jparam);

        // Send request
        responseBody = sendRequest(url, jparam, "PUT");

        // Logging
        Logger.debug("WebAPI", "PUT response: " + responseBody);

        // Try to sync pending entries
        flushEventsHistory ();

        // Parse response
        parseResponse(responseBody);
    }

    /**
     * Private method to send HTTP request
     *
     * @param url       HTTP REST url
     * @param jsonParam HTTP REST method params
     * @param method    HTTP REST method
     *
     * @return Response
     *
     * @throws ApiException
     */
    private String sendRequest(String url, String jsonParam, String method) throws ApiException {

        // This call blocks on a DNS lookup and on the HTTP exchange, so Android requires it to run
        // off the main thread.
        String result = null;

        // Check if the host is reachable
        if (!isHostReachable()) {
            // Logging
            Logger.error("WebAPI", "No network, interrupting request");
            // Thrown with code -1 before any client is created.
            throw new ApiException("No network", -1);
        }

        try {

            // A new client is built per request, so its authenticator reflects the static
            // credentials as they are at this moment.
            OkHttpClient httpClient = new OkHttpClient();

            // Set authenticator
            httpClient.setAuthenticator(buildAuthenticator());

            // GET passes a null jsonParam, so no body is built.
            RequestBody body = null;

            if (jsonParam != null)
                body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParam);

            // Any method other than PUT or POST, including GET, keeps the builder's default GET.
            Request.Builder request = new Request.Builder();

            // Set request specs
            request.url(url);
            request.header("Content-Type", "application/json");
            request.header("Accept", "application/json");

            // PUT request
            if ("PUT".equalsIgnoreCase(method))
                request.put(body);
            // POST request
            else if ("POST".equalsIgnoreCase(method))
                request.post(body);

            // Send request
            Response response = httpClient.newCall(request.build()).execute();

            // Logging
            Logger.debug("WebAPI", "Http Status: " + response.code());
            // The status code is only logged; an error response's body is returned and parsed like
            // any other.
            Logger.debug("WebAPI", "Http response message: " + response.message());

            // Read response body
            result = response.body().string();
        } catch (SocketException se) {
            // Logging
            Logger.error("WebAPI", se.getMessage());
            // Passes the instance's errorCode field, which starts at 0.
            throw new ApiException(se, errorCode);
        } catch (UnsupportedEncodingException uee) {
            // Logging
            Logger.logException("WebAPI", uee);
            throw new ApiException(uee, errorCode);
        } catch (MalformedURLException mue) {
            // Logging
            Logger.logException("WebAPI", mue);
            throw new ApiException(mue, errorCode);
        } catch (IOException ie) {
            // Logging
            Logger.logException("WebAPI", ie);
            // The narrower IOException subclasses have to be caught above this one, because Java
            // rejects a catch clause that can never be reached.
            throw new ApiException(ie, errorCode);
        } catch (OutOfMemoryError ome) {
            // Logging
            Logger.logException("WebAPI", ome);
            // Running out of memory, for example while reading a very large body, also surfaces as
            // an ApiException.
            throw new ApiException(ome, errorCode);
        }

        return result;
    }


    /**
     * Get gateway authenticator
     *
     * @return Authenticator
     */
    private Authenticator buildAuthenticator() {

        // Set authenticator (user & password)
        if (authUser != null && authUser.length() > 0) {
            // OkHttp calls authenticate when a request gets a 401. The retry carries a Basic
            // Authorization header built from the static user and password. Returning null from
            // authenticateProxy gives up on proxy challenges.
            return new Authenticator() {

                @Override
                public Request authenticate(Proxy proxy, Response response) {
                    String credential = Credentials.basic(authUser, authPassword);
                    return response.request().newBuilder().header("Authorization", credential).build();
                }

                @Override
                public Request authenticateProxy(Proxy proxy, Response response) {
                    return null;
                }
            };
        }

        // With no user set there is no authenticator, so a 401 response is returned and its body
        // parsed.
        return null;
    }


    /**
     * Parse response into json objects
     *
     * @param response
     *
     * @throws ApiException
     */
    private void parseResponse(String response) throws ApiException {

        // The body must be a JSON object; a top-level array or plain text throws and becomes
        // ApiException -1. A null or empty body clears both fields. If parsing throws, objects and
        // meta keep the values from the previous call.
        try {
            // Parse only if response is valid
            if (response != null && !"".equalsIgnoreCase(response)) {
                JSONObject jsonExtract = new JSONObject(response);
                if (jsonExtract.has("objects"))
                    objects = jsonExtract.getJSONArray("objects");
                else
                    objects = null;

                if (jsonExtract.has("meta"))
                    meta = new Meta (jsonExtract.getJSONObject("meta"));
                else
                    meta = null;
            } else {
                objects = null;
                meta = null;
            }
        } catch (JSONException je) {
            Logger.logExceptionWithMessage("WebAPI", je, response);
            throw new ApiException(je, -1);
        }
    }

    /**
     * Check is the device has network connection
     *
     * @param context the context
     *
     * @return bool result
     */
    public static boolean isNetworkAvailable(Context context) {

        // A null context throws NullPointerException with the message "Undefined context".
        if (context == null)
            throw new NullPointerException("Undefined context");

        // On an EVDO rev. A mobile network without Wi‑Fi connected, availability is taken from the
        // telephony data state. In every other case, the active network must be both available and
        // connected.
        if (getNetworkType(context) == TelephonyManager.NETWORK_TYPE_EVDO_A &&
                !BaseWebApi.isWifiConnected(context)) {

            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int data = mTelephonyManager.getDataState();
            return data == TelephonyManager.DATA_CONNECTED;
        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // if no network is available networkInfo will be null, otherwise check if we are connected
            return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
        }
    }

    /**
     * Get network type
     *
     * @param context Context
     *
     * @return Status {@link TelephonyManager#getNetworkType()}
     */
    private static int getNetworkType(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyManager.getNetworkType();
    }

    /**
     * Check if the device has a wifi connection
     *
     * @param ctx
     *
     * @return True if connected
     */
    private static boolean isWifiConnected(Context ctx) {
        //returns the info
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi‑Fi network is checked here, not the active network.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // if no network is available networkInfo will be null, otherwise check if we are connected
        return (mWifi != null && mWifi.isAvailable() && mWifi.isConnected());
    }

    protected static String buildUrl (String part) {

        // Search for initial slash
        if (part.startsWith("/"))
            part = part.substring(1);

        // Remove white spaces
        part = part.replace (" ", "%20");

        // Add format json argument
        part = appendJsonFormat (part);

        return TextUtils.join("/", new String[] { protocol + ":/", host + ":" + port, servicePath, serviceVersion, vendor, part });
    }

    /**
     * Uses "&" when part already has a query string, and "?" otherwise; locale en_US is written as
     * en-US.
     */
    private static String appendJsonFormat (String part) {

        // Get current default locale
        String locale = Locale.getDefault().toString().replace("_", "-");

        // Check if there's already params passed in URL
        String separator = "?";
        if (part.contains("?"))
            separator = "&";

        return part + separator + "format=json&languagecode=" + locale;
    }

    /**
     * Has to run before any request, because isHostReachable and flushEventsHistory both use
     * context. The credentials are replaced only for an authenticated device; otherwise the
     * earlier static values stay in place.
     */
    protected void initFromContext (Context context) {

        this.context = context;

        // Pick device info
        DeviceInfo device = DeviceInfoManager.getInstance(this.context).getCurrentDevice();

        // Configure authentication credentials
        if (device != null && device.isAuthenticated()) {
            authUser = String.valueOf(device.usrId);
            authPassword = device.idToken;
        }
    }

    /**
     * Requires an active network that is connected or connecting, then resolves host through DNS;
     * any lookup failure counts as unreachable.
     */
    private boolean isHostReachable () {

        // Fetch network settings
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnectedOrConnecting()) {
            return false;
        } else {

            boolean reacheable = false;

            try {
                InetAddress ipAddr = InetAddress.getByName(host);
                reacheable = !ipAddr.equals("");
            } catch (Exception e) {
                reacheable = false;
            }

            return reacheable;
        }
    }

    /**
     * Static, so the new pair applies to later requests from every web api instance until it is
     * replaced.
     */
    protected void setCredentials (String username, String password) {
        authUser = username;
        authPassword = password;
    }
}
