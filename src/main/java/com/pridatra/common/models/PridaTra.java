/*
 * Declares the application types as the nested AppType enum.
 */
package com.pridatra.common.models;

public class PridaTra {

    public enum AppType {
        CLEARANCE,
        TOLL,
        DP
    }
}
