/*
 * Records a named milestone together with an optional uuid and the moment the object was created.
 */
package com.pridatra.agatha.models;

import com.pridatra.common.models.BaseModel;

public class ContactInfoMilestone extends BaseModel {
    private static final long serialVersionUID = 7410477848898755616L;
    public String milestone;
    /**
     * Stamped when the object is built, not when it is sent.
     */
    public long achievedOn = System.currentTimeMillis();
    public String uuid;

    public ContactInfoMilestone(String milestone, String uuid) {
        this.milestone = milestone;
        this.uuid = uuid;
    }

    /**
     * True only for a non-null, non-empty uuid; an empty string counts as absent.
     */
    public boolean hasUuid() {
        return (uuid!=null && uuid.length()>0);
    }
}
