/*
 * An immutable pair of doubles: both fields are public and final, and the class can be written
 * with Java serialization.
 */
package com.pridatra.common.models;

import java.io.Serializable;

/**
 * A point of a fence: x is the latitude and y the longitude.
 */
public class GeoPoint implements Serializable {

    public final double x;
    public final double y;

    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
