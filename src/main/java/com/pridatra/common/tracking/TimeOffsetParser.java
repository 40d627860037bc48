package com.pridatra.common.tracking;

public class TimeOffsetParser {
    /**
     *
     * @param timezone text holding "(millis-HHMM)" or "(millis+HHMM)"
     * @return the millisecond value shifted by the signed HHMM offset, or 0 if the text is too short
     */
    public static long parseTimeOffsetMillis(String timezone) {
        // Example: "(1000000000-0130)" gives 1000000000 - (1*3600000 + 30*60000) = 994600000.
        long timeOffset = 0;

        // Text under 8 characters after trimming returns 0. Text with no parentheses or sign
        // throws instead.
        if (timezone.trim().length() < 8) {
            // Too short to hold a value
            return 0;
        }

        // Take the text between the parentheses
        String gmtOffset = timezone.substring(timezone.indexOf('(') + 1, timezone.indexOf(')'));
        int multiplier = 1;

        // See if the offset is negative or positive
        if (gmtOffset.indexOf('-') > 0) {
            multiplier = -1;
            // Hours
            String hours = gmtOffset.substring(gmtOffset.length() - 4, gmtOffset.length() - 2);
            String minutes = gmtOffset.substring(gmtOffset.length() - 2, gmtOffset.length());
            timeOffset = Long.parseLong(gmtOffset.substring(0, gmtOffset.indexOf('-')));
            // Uses int arithmetic. Even 99 hours is 356400000 ms, which stays within int range.
            timeOffset += (Integer.parseInt(hours) * multiplier) * 60 * 60 * 1000;
            timeOffset += (Integer.parseInt(minutes) * multiplier) * 60 * 1000;
        }
        else {
            String hours = gmtOffset.substring(gmtOffset.length() - 4, gmtOffset.length() - 2);
            String minutes = gmtOffset.substring(gmtOffset.length() - 2, gmtOffset.length());
            timeOffset = Long.parseLong(gmtOffset.substring(0, gmtOffset.indexOf('+')));
            // The multiplier stays 1 here, so the offset is added.
            timeOffset += (Integer.parseInt(hours) * multiplier) * 60 * 60 * 1000;
            timeOffset += (Integer.parseInt(minutes) * multiplier) * 60 * 1000;
        }
        return timeOffset;
    }

}
