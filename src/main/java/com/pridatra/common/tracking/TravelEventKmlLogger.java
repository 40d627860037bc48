/*
 * Records travel events and command responses as KML placemarks in one file per trip, only outside
 * production and demo environments. start creates a timestamped file under external storage and
 * writes the kml and Document openings, a set of icon styles and an open events Folder.
 * logReadings and logResponse append placemarks and start a file themselves if none is open.
 * finish closes Folder, Document and kml, clears the shared file and returns it. Each write
 * reopens the file in append mode and closes it, so the static file reference is the only state
 * kept between calls.
 */
package com.pridatra.common.tracking;

import android.location.Location;
import android.os.Environment;

import com.pridatra.common.models.LocationReading;
import com.pridatra.common.models.LocationReadings;
import com.pridatra.common.models.LocationReadingsResponse;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TravelEventKmlLogger {

    private static String tag = "TravelEventLogUtils";
    /**
     * Shared by every method; null until a file is started and again after finish.
     */
    private static File kmlFile;

    public static void start(String packageName) {

        // An existing open file is reused, so repeated start calls append to the same log.
        if (!AppUtils.isProductionEnvironment() && !AppUtils.isDemoEnvironment() && (kmlFile == null || !kmlFile.exists())) {
            Logger.debug(tag, "packageName: " + packageName);
            String folderPath = Environment.getExternalStorageDirectory() + "/examplefleet_" + packageName + "/";
            Date now = new Date();
            String filename = "te" + new SimpleDateFormat("yyyy.MM.dd-HHmmss.SSS").format(now);
            kmlFile = new File(folderPath + filename + ".kml");
            File baseFolder = new File(folderPath);
            baseFolder.mkdirs();

            if (!kmlFile.exists()) {
                try {
                    kmlFile.createNewFile();
                } catch (IOException e) {
                    Logger.error(tag, "Could not create the log file");
                    e.printStackTrace();
                }
            }
            // Runs even if createNewFile failed; FileWriter in append mode then creates the file
            // or throws, and writeHeader logs the failure.
            writeHeader(filename);
            Logger.info(tag, "Created travel event log file");
        }
    }

    private static void writeHeader(String title) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(kmlFile, true), 4096);
            bw.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"\n");
            bw.append(" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"\n");
            bw.append(" xmlns:kml=\"http://www.opengis.net/kml/2.2\"\n");
            bw.append(" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n");
            // The Document opens with fourteen Style ids, each tying a name to an icon image,
            // followed by the events Folder that placemarks go into.
            bw.append("<Document>\n");
            // Style Block
            bw.append("<Style id=\"ClearanceRequest\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/paddle/ylw-blank.png</href></Icon></IconStyle></Style><Style id=\"BypassCommand\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/paddle/grn-blank.png</href></Icon></IconStyle></Style><Style id=\"PullinCommand\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/paddle/blu-circle.png</href></Icon></IconStyle></Style><Style id=\"BypassEvent\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/paddle/go.png</href></Icon></IconStyle></Style><Style id=\"PullinEvent\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/paddle/red-square.png</href></Icon></IconStyle></Style><Style id=\"GpsWeightValidation\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/shapes/caution.png</href></Icon></IconStyle></Style><Style id=\"TransponderEntrance\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/shapes/flag.png</href></Icon></IconStyle></Style><Style id=\"StartTravel\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/paddle/wht-blank.png</href></Icon></IconStyle></Style><Style id=\"StopTravel\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/paddle/wht-square.png</href></Icon></IconStyle></Style><Style id=\"ExitSite\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/shapes/road_shield2.png</href></Icon></IconStyle></Style><Style id=\"LogTravel\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/shapes/post_office.png</href></Icon></IconStyle></Style><Style id=\"AckEvent\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/shapes/star.png</href></Icon></IconStyle></Style><Style id=\"Pending\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/shapes/triangle.png</href></Icon></IconStyle></Style><Style id=\"Acknowledge\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/shapes/open-diamond.png</href></Icon></IconStyle></Style>");
            // Folder and Document stay open here; finish writes their closing tags.
            bw.append("<Folder>\n");
            bw.append("<name>events</name>\n");
            bw.newLine();
            bw.flush();
            bw.close();
        } catch (IOException e) {
            Logger.error(tag, "Error writing file header");
            Logger.logException(tag, e);
        }
    }

    /**
     * Writes one placemark per entry in readings.locations, all sharing the event's name and
     * style; an empty list writes nothing.
     */
    public static void logReadings(LocationReadings readings) {
        if (!AppUtils.isProductionEnvironment() && !AppUtils.isDemoEnvironment()) {

            // With no open file, one is started under the package name "nameless", so readings
            // logged before start still land in a file.
            if (null == kmlFile) {
                start("nameless");
            }
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(kmlFile, true), 4096);

                // write kml area for each location.
                Gson gson = new Gson();
                for (LocationReading location : readings.locations) {
                    bw.newLine();
                    bw.append("<Placemark>");
                    // eventTypeName fills both the name and the styleUrl. The header's Style ids
                    // use names such as PullinEvent and StopTravel; a leading # refers to them.
                    bw.append("<name><![CDATA[ " + readings.eventTypeName + "]]></name>");
                    bw.append("<styleUrl>#" + readings.eventTypeName + "</styleUrl>");
                    // KML coordinates are longitude first, then latitude.
                    bw.append("<Point><coordinates>" + location.longitude + "," + location.latitude + "</coordinates></Point>");
                    // gson.toJson(readings) serializes the whole batch rather than this location,
                    // so a batch of n locations writes the same JSON n times.
                    bw.append("<description>" + gson.toJson(readings) + "</description>");
                    bw.append("</Placemark>");
                    bw.newLine();

                }

                bw.flush();
                bw.close();
            } catch (IOException e) {
                Logger.error(tag, "Error writing location to file");
                Logger.logException(tag, e);
            }
        }
    }

    /**
     * Writes a single placemark at the given location, named and styled by the response's command,
     * with the response serialized as JSON in the description.
     */
    public static void logResponse(LocationReadingsResponse response, Location location) {
        if (!AppUtils.isProductionEnvironment() && !AppUtils.isDemoEnvironment()) {

            if (null == kmlFile) {
                start("nameless");
            }
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(kmlFile, true), 4096);

                Gson gson = new Gson();
                bw.newLine();
                bw.append("<Placemark>");
                // The command serves as both the name and the # style reference, as eventTypeName
                // does in logReadings.
                bw.append("<name><![CDATA[ " + response.command + "]]></name>");
                bw.append("<styleUrl>#" + response.command + "</styleUrl>");
                bw.append("<Point><coordinates>" + location.getLongitude() + "," + location.getLatitude() + "</coordinates></Point>");
                bw.append("<description>" + gson.toJson(response) + "</description>");
                bw.append("</Placemark>");
                bw.newLine();

                bw.flush();
                bw.close();
            } catch (IOException e) {
                Logger.error(tag, "Error writing location to file");
                Logger.logException(tag, e);
            }
        }
    }

    /**
     * Unlike the log methods, finish does not start a file; with none open it returns null.
     */
    public static File finish() {
        if (!AppUtils.isProductionEnvironment() && !AppUtils.isDemoEnvironment() && kmlFile != null) {
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(kmlFile, true), 4096);
                bw.append("</Folder>\n");
                bw.append("</Document>\n");
                bw.append("</kml>\n");
                bw.newLine();
                bw.flush();
                bw.close();
                Logger.info(tag, "TravelEvents record for trip created: " + kmlFile);
                File track = kmlFile;
                // Clearing the field means the next start or log call creates a new file.
                kmlFile = null;
                return track;
            } catch (IOException e) {
                Logger.error(tag, "Error writing file header");
                Logger.logException(tag, e);
            }
        }
        // Also returned when writing the closing tags fails; the field then stays set, so later
        // placemarks append after whatever was written.
        return null;
    }
}
