/*
 * Pages through fences modified after a timestamp. The first call builds the fence/ query; once a
 * response carries meta.next, later calls follow that link instead. The page position lives in the
 * inherited meta, so one instance has to be reused across calls.
 */
package com.pridatra.common.webapis;

import android.content.Context;
import android.text.TextUtils;

/**
 * Class to interact with the fence api
 */
public class FenceWebApi extends BaseWebApi {

    public FenceWebApi(Context context) {
        initFromContext (context);
    }

    /**
     * Fetch the available list of fences to date
     * @param fenceDate
     * @throws ApiException
     */
    public void fetchFences(long fenceDate) throws ApiException {

        // After the last page meta.next is null, so the next call starts over from fenceDate.
        if (meta == null || meta.next == null)
            // Do list
            doGet (buildUrl ("fence/?limit=1000&ModifiedOn__gt=" + fenceDate));
        else
            // Do list
            doGet (buildAbsoluteUrl (meta.next));
    }

    private String buildAbsoluteUrl (String resource) {

        // Search for initial slash
        if (resource.startsWith("/"))
            resource = resource.substring(1);

        // Remove white spaces
        resource = resource.replace(" ", "%20");

        // meta.next already holds the service path and query, so only protocol, host and port are
        // prefixed, and no format or languagecode is added.
        return TextUtils.join("/", new String[] {protocol + ":/", host + ":" + port, resource } );
    }
}
