/*
 * UI action kinds: distance and exit notifications, and driving commands.
 */
package com.pridatra.common.models;

public class UiActions {
    public enum ACTION {
        NOTIFICATION_2_MILES,
        NOTIFICATION_1_MILE,
        NOTIFICATION_EXITING,

        COMMAND_FOLLOW_TRANSPONDER,
        COMMAND_FOLLOW_ROAD_SIGNS,
        COMMAND_BYPASS_STATION,
    }
}
