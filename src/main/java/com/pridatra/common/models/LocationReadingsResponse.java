/*
 * Response to a readings upload; any of the four string fields still null after BaseModel parsing
 * becomes an empty string, so none is null after construction.
 */
package com.pridatra.common.models;

import org.json.JSONObject;

public class LocationReadingsResponse extends BaseModel {
    private static final long serialVersionUID = -2190097482654565872L;
    public String bypassToken;
    public String command;
    public String responseCode;
    public String sris_Trans;

    public LocationReadingsResponse(JSONObject json) {
        super(json);

        if (bypassToken == null)   {
            bypassToken = new String();
        }

        if (command == null)   {
            command = new String();
        }

        if (responseCode == null)   {
            responseCode = new String();
        }

        if (sris_Trans == null)   {
            sris_Trans = new String();
        }
    }
}
