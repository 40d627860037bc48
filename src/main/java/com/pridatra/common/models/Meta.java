/*
 * Paging metadata for a list response (next, previous, limit, offset, total count), built through
 * the BaseModel JSON constructor.
 */
package com.pridatra.common.models;

import org.json.JSONObject;

public class Meta extends BaseModel {
    private static final long serialVersionUID = 1374750539997650385L;
	public String next;
	public int limit;
	public int offset;
	public String previous;
	public int total_count;

    public Meta(JSONObject json) {
        super(json);
    }
}
