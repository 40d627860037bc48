/*
 * Unit tests of the Fence model and FenceHitLog. Fences are built straight from JSON, either from
 * a WKT polygon under "shape" or from four numbered corner keys, and the tests check the averaged
 * centre, distanceTo, point containment and the heading window around a fence's bearing. The
 * hit-log test ages recorded hits by editing their times through reflection, then checks when hits
 * expire and how pull-in and bypass hits at the same site relate.
 */
package com.pridatra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.pridatra.AppTestCase;
import com.pridatra.common.models.Fence;
import com.pridatra.common.models.FenceHit;
import com.pridatra.common.models.FenceHitLog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Fence matching (J15's rules): parsing, contains() and the hit log's expiry and same-site rules. */
public class FenceTest extends AppTestCase {

    /** A diamond around 34.780,-92.300: north, east, south, west corners, then the first again. */
    private static final String DIAMOND = "POLYGON ((-92.300 34.781,-92.299 34.780,-92.300 34.779,-92.301 34.780,-92.300 34.781))";

    private static Fence fence(String json) throws Exception {
        return new Fence(new JSONObject(json));
    }

    /**
     * Builds a fence of the given type and location code over DIAMOND, so these fences differ only
     * by type and site.
     */
    private static Fence site(String type, String locCode) throws Exception {
        return fence("{\"fenceType\":\"" + type + "\",\"locCode\":\"" + locCode + "\",\"shape\":\"" + DIAMOND + "\"}");
    }

    @Test
    public void shapeAndCornerKeysGiveThePolygon() throws Exception {
        Fence diamond = fence("{\"id\":7,\"bearing\":0,\"shape\":\"" + DIAMOND + "\"}");
        // The averages skip the closing point: the four corners give 34.780 exactly, while
        // counting the repeated north corner would give 34.7802.
        assertEquals(34.780, diamond.averageLatitude, 1e-9);
        assertEquals(-92.300, diamond.averageLongitude, 1e-9);
        // getCenter().x is the latitude, the second number of each WKT pair.
        assertEquals(34.780, diamond.getCenter().x, 1e-9);
        Location there = new Location("test");
        there.setLatitude(34.780);
        there.setLongitude(-92.300);
        assertEquals(0f, diamond.distanceTo(there), 0.01f);

        // The third argument is the heading; 0 matches this fence's bearing of 0.
        assertTrue(diamond.contains(34.7800, -92.3000, 0));
        // Inside: in thousandths of a degree, |Δlat|+|Δlon| is 0.5+0.3 = 0.8, under the diamond's
        // 1.
        assertTrue(diamond.contains(34.7805, -92.3003, 0));
        // inside the bounds, outside the diamond: only ray casting tells
        assertFalse(diamond.contains(34.7808, -92.2992, 0));
        // Both misses sit in the bounding box, at 0.8+0.8 = 1.6 and 1.0+0.9 = 1.9, while 34.7900
        // lies outside even the box.
        assertFalse(diamond.contains(34.7790, -92.3009, 0));
        assertFalse(diamond.contains(34.7900, -92.3000, 0));

        // Corner values are strings and are joined in order 1 to 4 as longitude-latitude pairs,
        // then closed on corner 1.
        String corners = "\"latitude1\":\"34.7975\",\"longitude1\":\"-92.3004\",\"latitude2\":\"34.7985\",\"longitude2\":\"-92.3004\","
                + "\"latitude3\":\"34.7985\",\"longitude3\":\"-92.2997\",\"latitude4\":\"34.7975\",\"longitude4\":\"-92.2997\"";
        // A sent averageLongitude is kept as given, not recomputed from the corners.
        Fence ramp = fence("{" + corners + ",\"averageLongitude\":-1.5}");
        assertEquals("POLYGON ((-92.3004 34.7975,-92.3004 34.7985,-92.2997 34.7985,-92.2997 34.7975,-92.3004 34.7975))", ramp.shape);
        assertEquals(-1.5, ramp.averageLongitude, 0);
        assertTrue(ramp.contains(34.7980, -92.3000, 0));
        // -92.2995 lies east of the corners' edge at -92.2997.
        assertFalse(ramp.contains(34.7980, -92.2995, 0));
        // a shape sent with the corners wins
        Fence both = fence("{" + corners + ",\"shape\":\"" + DIAMOND + "\"}");
        assertTrue(both.contains(34.7800, -92.3000, 0));
        // The corner rectangle is ignored, so a point inside it is outside this fence.
        assertFalse(both.contains(34.7980, -92.3000, 0));
    }

    @Test
    public void centreAveragesEveryCorner() throws Exception {
        // The triangle's corners (0,0),(0,3),(3,0) average to 1,1; counting the closing (0,0)
        // again would give 0.75.
        Fence triangle = fence("{\"shape\":\"POLYGON ((0 0,0 3,3 0,0 0))\"}");
        assertEquals(1, triangle.getCenter().x, 1e-9);
        assertEquals(1, triangle.getCenter().y, 1e-9);
        Fence pentagon = fence("{\"shape\":\"POLYGON ((0 0,0 2,2 2,2 0,1 -1,0 0))\"}");
        // x averages the second numbers, 0, 2, 2, 0, -1, to 0.6, and y the first numbers, 0, 0, 2,
        // 2, 1, to 1.
        assertEquals(0.6, pentagon.getCenter().x, 1e-9);
        assertEquals(1, pentagon.getCenter().y, 1e-9);
    }

    @Test
    public void headingMustBeWithin25DegreesAcrossNorth() throws Exception {
        // A heading fits within 25 degrees inclusive, measured the short way round: from 350,
        // heading 10 is 20 off and 325 exactly 25, while 16 is 26 and 320 is 30.
        Fence north = fence("{\"bearing\":350,\"shape\":\"" + DIAMOND + "\"}");
        assertTrue(north.contains(34.78, -92.30, 10));
        assertTrue(north.contains(34.78, -92.30, 325));
        assertFalse(north.contains(34.78, -92.30, 16));
        assertFalse(north.contains(34.78, -92.30, 320));
        // From 5, both 340 and 30 are 25 away across north; 335 is 30 away.
        Fence ramp = fence("{\"bearing\":5,\"shape\":\"" + DIAMOND + "\"}");
        assertTrue(ramp.contains(34.78, -92.30, 340));
        assertTrue(ramp.contains(34.78, -92.30, 30));
        assertFalse(ramp.contains(34.78, -92.30, 335));
        // From 180, 205 is 25 off and 0 is the opposite heading.
        Fence south = fence("{\"bearing\":180,\"shape\":\"" + DIAMOND + "\"}");
        assertTrue(south.contains(34.78, -92.30, 205));
        assertFalse(south.contains(34.78, -92.30, 0));
    }

    /** Moves every hit of the log the given minutes into the past. */
    private static void age(FenceHitLog log, int minutes) {
        // The hits are read from the log's private "list" field, so this depends on that field's
        // name; 60000L keeps the multiply in long arithmetic.
        for (FenceHit hit : ReflectionHelpers.<List<FenceHit>>getField(log, "list")) {
            hit.hitTime -= minutes * 60000L;
        }
    }

    @Test
    public void hitLogExpiresByTimeAndSite() throws Exception {
        FenceHitLog log = new FenceHitLog();
        // An empty log treats every fence as expired.
        assertTrue(log.isFenceExpired(site("B", "EX-NB-01")));

        log.updateFence(site("B", "EX-NB-01"));
        log.updateFence(site("C1", "EX-NB-01"));
        log.updateFence(site("B", "EX-NB-01"));
        // Repeating the same type at the same site updates one entry, so three updates leave two
        // hits.
        assertEquals(2, log.listSize());
        assertFalse(log.isFenceExpired(site("B", "EX-NB-01")));
        // A hit counts only for its own type and site: another site or another type is still
        // expired.
        assertTrue(log.isFenceExpired(site("B", "EX-SB-02")));
        assertTrue(log.isFenceExpired(site("A", "EX-NB-01")));

        age(log, 6);
        // Six minutes is past a B hit's lifetime.
        assertTrue(log.isFenceExpired(site("B", "EX-NB-01")));
        // a pull-in is kept for an hour
        assertFalse(log.isFenceExpired(site("C1", "EX-NB-01")));
        // Another 55 minutes, 61 in all, ends the pull-in hit too.
        age(log, 55);
        assertTrue(log.isFenceExpired(site("C1", "EX-NB-01")));

        // The pull-in check still finds the C1 hit at this site, even though it is 61 minutes old
        // and counts as expired.
        assertTrue(log.recentlyHitPullinFence(site("C2", "EX-NB-01")));
        assertFalse(log.recentlyHitPullinFence(site("C2", "EX-SB-02")));
        // The bypass check turns true only once a C2 hit is logged at that site.
        assertFalse(log.recentlyHitBypassFence(site("C1", "EX-NB-01")));
        log.updateFence(site("C2", "EX-NB-01"));
        assertTrue(log.recentlyHitBypassFence(site("C1", "EX-NB-01")));
        // Removing the C1 hit leaves nothing for the pull-in check to find.
        log.remove(site("C1", "EX-NB-01"));
        assertFalse(log.recentlyHitPullinFence(site("C2", "EX-NB-01")));
    }
}
