/*
 * Writes a GPX track file for a trip, only outside production and demo environments, through one
 * static file shared by every call. start creates a timestamped file under external storage and
 * writes the opening gpx, trk and trkseg elements. logLocation appends one trkpt per fix, and
 * finish writes the closing tags, clears the shared file and returns it. Each write reopens the
 * file in append mode and closes it, so no stream stays open between calls. The calls must come in
 * the order start, logLocation, finish for the document to be well formed.
 */
package com.pridatra.common.tracking;

import android.location.Location;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GpxLogger {

    private static String tag = "GeoLogUtils";
    /**
     * Null before start and after finish; logLocation and finish do nothing while it is null.
     */
    private static File logFile;

    public static void start(String packageName) {

        // A file that already exists keeps being used, so a second start without finish does not
        // begin a new track.
        if (!AppUtils.isProductionEnvironment() && !AppUtils.isDemoEnvironment() && (logFile == null || !logFile.exists())) {
            Logger.debug(tag, "packageName: " + packageName);
            String folderPath = Environment.getExternalStorageDirectory() + "/examplefleet_" + packageName + "/";
            Date now = new Date();
            // Millisecond-resolution stamp that becomes both the file name and the track's name
            // element.
            String title = new SimpleDateFormat("yyyy.MM.dd-HHmmss.SSS").format(now);
            logFile = new File(folderPath + title + ".gpx");
            File baseFolder = new File(folderPath);
            baseFolder.mkdirs();

            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    Logger.error(tag, "Could not create the log file");
                    e.printStackTrace();
                }
            }
            // Runs even if createNewFile failed; FileWriter in append mode then creates the file
            // itself or throws, and writeHeader logs that.
            writeHeader(title);
        }
    }

    private static void writeHeader(String title) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true), 4096);
            bw.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
            bw.append("<?xml-stylesheet type=\"text/xsl\" href=\"details.xsl\"?>\n");
            bw.append("<gpx version=\"1.1\"\n");
            bw.append("\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
            bw.append("\txmlns=\"http://www.topografix.com/GPX/1/1\"\n");
            bw.append("\txmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"\n");
            bw.append("\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 \n");
            bw.append("\thttp://www.topografix.com/GPX/1/1/gpx.xsd \n");
            bw.append("\thttp://www.topografix.com/GPX/Private/TopoGrafix/0/1 \n");
            bw.append("\thttp://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">\n");
            bw.append("<trk>\n");
            bw.append("<name>" + title + "</name>\n");
            // trkseg is left open here; finish closes it along with trk and gpx.
            bw.append("<trkseg>");
            bw.newLine();
            bw.flush();
            bw.close();
        } catch (IOException e) {
            Logger.error(tag, "Error writing GPX file header");
            Logger.logException(tag, e);
        }
    }

    public static void logLocation(Location location) {
        if (!AppUtils.isProductionEnvironment() && !AppUtils.isDemoEnvironment() && logFile != null) {
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // The 'Z' suffix marks UTC, so the time is written in UTC whatever the device's zone.
            iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true), 4096);
                // Each point is one line: lat and lon attributes, then time, elevation, optional
                // course and speed, and the accuracy inside the name element.
                bw.append("\t<trkpt lat=\"" + location.getLatitude() + "\" lon=\"" + location.getLongitude() + "\">");
                bw.append("<time>" + iso8601Format.format(location.getTime()) + "</time>");
                bw.append("<ele>" + location.getAltitude() + "</ele>");

                // Course and speed are written only when the fix carries them, so points can
                // differ in which children they have.
                if (location.hasBearing()) {
                    bw.append("<course>" + location.getBearing() + "</course>");
                }
                
                if (location.hasSpeed()) {
                    bw.append("<speed>" + location.getSpeed() + "</speed>");
                }

                bw.append("<name>Accuracy:" + location.getAccuracy() + "</name>");
                bw.append("</trkpt>");
                bw.newLine();
                bw.flush();
                bw.close();
            } catch (IOException e) {
                Logger.error(tag, "Error writing location to GPX file");
                Logger.logException(tag, e);
            }
        }
    }

    public static File finish() {
        if (!AppUtils.isProductionEnvironment() && !AppUtils.isDemoEnvironment() && logFile != null) {
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true), 4096);
                bw.append("</trkseg>\n");
                bw.append("</trk>\n");
                bw.append("</gpx>\n");
                bw.newLine();
                bw.flush();
                bw.close();
                Logger.info(tag, "GPX for trip created: " + logFile);
                File track = logFile;
                // Clearing the field lets the next start create a fresh file and makes a second
                // finish return null.
                logFile = null;
                return track;
            } catch (IOException e) {
                Logger.error(tag, "Error writing GPX file header");
                Logger.logException(tag, e);
            }
        }
        // Reached in production or demo, when no file is open, or when writing the closing tags
        // failed, in which case the field stays set.
        return null;
    }
}
