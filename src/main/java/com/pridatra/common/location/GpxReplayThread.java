/*
 * Replays GPS tracks from .gpx files as a stream of mock location fixes. The thread reads the
 * context, flag and listener of the MockLocationProvider it was built with. It hands each trkpt
 * point to that provider's listener once per second, and pauses seven seconds after each file and
 * after each pass over the directory. Clearing the provider's continueExecution ends the replay at
 * its next check, and an interrupt ends it at the next sleep.
 */
package com.pridatra.common.location;

import android.location.Location;

import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class GpxReplayThread extends Thread{

    final MockLocationProvider provider;

    /**
     * Keeps the provider itself, so later changes to its listener or flag are seen during a
     * replay.
     */
    GpxReplayThread(MockLocationProvider provider){
        super();
        this.provider = provider;
    }


    // Replays every .gpx file in the simulation directory until stopped or interrupted
    @Override
    public void run() {
        // The directory path is read once per run, but its file list is read again on every pass,
        // so files added during a replay join the next pass.
        String loc = AppUtils.getSimlocFilesDir(provider.context);
        Logger.debug("MockLocationProvider", "Simloc file location: " + loc);
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // Matching ignores case, so "Trip.GPX" is accepted and "trip.gpx.bak" is not.
                return name.toLowerCase().endsWith(".gpx");
            }
        };

        try {
            // A do-while makes at least one pass even if the flag is already false, and the flag
            // is checked only after the trailing pause.
            do {

                // listFiles gives null when the directory is missing or is not a directory; that
                // case and an empty directory both take the else branch.
                File[] files = new File(loc).listFiles(filter);

                if(null != files && files.length > 0) {
                    for(File file:files) {
                        Logger.debug("MockLocationProvider", "Current file: "+file.getName());
                        // Errors inside a file are caught in replayFile, so the loop goes on with
                        // the next file.
                        replayFile(file);
                        Thread.sleep(7000);
                    }
                }
                else {
                    Logger.info("MockLocationProvider", "No simulation files");
                }
                // With two files, a pass takes one second per point plus 7 s after each file and 7
                // s more here, so 21 s of pauses.
                Thread.sleep(7000);

            } while(provider.continueExecution);
        } catch (InterruptedException e) {
            // An interrupt during any sleep ends run, and with it the thread.
            e.printStackTrace();
        }
    }

    // Sends each track point of the file to the listener, one per second
    private void replayFile(File file) {
        // Starts at latitude 0, longitude 0, so the first point's bearing is measured from there.
        Location prev = new Location("PridatraMock");
        FileReader reader = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = factory.newPullParser();
            reader = new FileReader(file);
            pullParser.setInput(reader);

            Location location;
            int eventType = pullParser.getEventType();
            // The flag is checked before every parse event, so a stop takes effect within about
            // one point.
            while (eventType != XmlPullParser.END_DOCUMENT && provider.continueExecution) {
                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Only trkpt start tags make a fix; every other element in the file is
                        // passed over.
                        if("trkpt".equalsIgnoreCase(pullParser.getName())) {
                            location = new Location("PridatraMock");
                            for(int i=0, l=pullParser.getAttributeCount(); i<l; i++) {
                                String key = pullParser.getAttributeName(i);
                                String val = pullParser.getAttributeValue(i);

                                if("lat".equalsIgnoreCase(key)) {
                                    // A trkpt without lat or lon keeps 0 for it. A non-numeric
                                    // value throws NumberFormatException, which ends this file.
                                    location.setLatitude(Double.parseDouble(val));
                                }
                                else if("lon".equalsIgnoreCase(key)) {
                                    location.setLongitude(Double.parseDouble(val));
                                }
                            }
                            // Each fix gets the current wall-clock time rather than any time from
                            // the file, so the stream looks live.
                            location.setTime(System.currentTimeMillis());
                            // Bearing is the direction from the previous point, e.g. a point due
                            // north of the last one gets about 0 degrees.
                            location.setBearing(prev.bearingTo(location));
                            prev = location;
                            provider.locationListener.onLocationUpdate(location);
                            // Points are sent one per second whatever their spacing in the file.
                            Thread.sleep(1000);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = pullParser.next();
            }
            Logger.info("MockLocationProvider", "Finished one file: "+ file.getName());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // An interrupt here ends this file. The interrupt is set again, so the outer loop's
            // next sleep ends the whole replay.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } finally {
            // The reader is closed on every path, including parse, number and interrupt errors.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
