/*
 * Two small string helpers: one capitalises the first letter of a name, the other replaces a null
 * or blank value with a fallback.
 */
package com.pridatra.common.tracking;

public class CaseConverter {

    /**
     * @return the JSON key of a nested model field: vehicleOwner becomes VehicleOwner
     */
    public static String convertName(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        // Only the first char changes and the rest is kept as is, so "vIN" gives "VIN" and "a"
        // gives "A".
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * @return fallback when value is null or blank, else value
     */
    public static String valueOrDefault(String value, String fallback) {
        // Trimming is only for the blank test, so "  x " is returned untrimmed and "   " gives the
        // fallback.
        return (value == null || value.trim().isEmpty()) ? fallback : value;
    }
}
