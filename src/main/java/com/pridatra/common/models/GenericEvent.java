/*
 * Wraps an event payload, held as a string in object, tagged with one of the EventType kinds.
 */
package com.pridatra.common.models;

import java.io.Serializable;

public class GenericEvent implements Serializable {
    public enum EventType {
        BYPASS,
        LEG,
        GANTRY,
        MULTIPOINT_LOCATION_READING,
        POI,
        DEVICE_LOG,
    }

    private static final long serialVersionUID = -4935720571947385293L;
    public EventType type;
    public String object;
}
