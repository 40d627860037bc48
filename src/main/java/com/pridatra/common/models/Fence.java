/*
 * Models a geofence built from server JSON. The constructor builds a vertex polygon from either
 * four corner pairs or a POLYGON string, then derives the mean latitude/longitude and a center
 * Location, and collects any third-party programs. contains() tests a position and heading by
 * checking the bearing window first, then the bounding box, then ray casting over the vertices.
 * The fenceType predicates classify the fence by its code string, and toContentValues stores it as
 * Gson JSON plus indexed columns. vertices and centerLocation are private and transient, and only
 * the JSON constructor assigns them.
 */
package com.pridatra.common.models;

import android.content.ContentValues;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fence extends BaseModel implements Serializable {
    private static final long serialVersionUID = -3703590700256454500L;
    /**
     * Filled only when the JSON holds a non-empty program array; otherwise it stays null.
     */
    @SerializedName("ThirdPartyPrograms") public ArrayList<ThirdPartyPrograms> thirdPartyPrograms;
    public String fenceType;
	public String shape;
	public String name;
	public double averageLongitude;
	public double averageLatitude;
	public long modifiedOn;
	public String locCode;
	public long laneId;
	public double bearing;
	public boolean finalExit;
    public String location;
    public int permanent;
    public int status;
	/**
	 * Set last in the JSON constructor from getCenter(); distanceTo() reads it.
	 */
	private transient Location centerLocation;
	/**
	 * Latitude is in x and longitude in y; the ring is stored open, without repeating its first
	 * point.
	 */
	private transient GeoPoint[] vertices;

    public Fence(JSONObject json) throws JSONException {
        super(json);

        // Four corner pairs give a quadrilateral; the shape string built below repeats corner 1 at
        // the end to close the ring, the same form parseShape reads.
        if (json.has("latitude1"))   {
            vertices = new GeoPoint[] {
                    new GeoPoint(Double.parseDouble(json.getString("latitude1")), Double.parseDouble(json.getString("longitude1"))),
                    new GeoPoint(Double.parseDouble(json.getString("latitude2")), Double.parseDouble(json.getString("longitude2"))),
                    new GeoPoint(Double.parseDouble(json.getString("latitude3")), Double.parseDouble(json.getString("longitude3"))),
                    new GeoPoint(Double.parseDouble(json.getString("latitude4")), Double.parseDouble(json.getString("longitude4")))
            };

            shape = "POLYGON ((" + json.getString("longitude1")
                    + " " + json.getString("latitude1")
                    + "," + json.getString("longitude2")
                    + " " + json.getString("latitude2")
                    + "," + json.getString("longitude3")
                    + " " + json.getString("latitude3")
                    + "," + json.getString("longitude4")
                    + " " + json.getString("latitude4")
                    + "," + json.getString("longitude1")
                    + " " + json.getString("latitude1") + "))";
        }

		// When both forms are present, vertices from shape replace the corners; at least one form
		// must be present because getCenter, called at the end, iterates vertices.
		if(json.has("shape")) 	{
			vertices = parseShape(json.getString("shape"));
		}

        // Must run after vertices are final.
        calculateAverages();

        // The capitalized key wins, and the lower-case key is read only when it is absent; an
        // empty or non-array value leaves thirdPartyPrograms null.
        if (json.has("ThirdPartyPrograms"))   {
            JSONArray jsonProgramArray = json.optJSONArray("ThirdPartyPrograms");
            if (jsonProgramArray != null && jsonProgramArray.length() > 0) {
                thirdPartyPrograms = new ArrayList<>();
                for (int i = 0; i < jsonProgramArray.length(); i++) {
                    JSONObject jsonProgram = jsonProgramArray.optJSONObject(i);
                    ThirdPartyPrograms program = new ThirdPartyPrograms(jsonProgram);

                    thirdPartyPrograms.add(program);
                }
            }
        }   else if (json.has("thirdPartyPrograms"))  {
            JSONArray jsonProgramArray = json.optJSONArray("thirdPartyPrograms");
            if (jsonProgramArray != null && jsonProgramArray.length() > 0) {
                thirdPartyPrograms = new ArrayList<>();
                for (int i = 0; i < jsonProgramArray.length(); i++) {
                    JSONObject jsonProgram = jsonProgramArray.optJSONObject(i);
                    ThirdPartyPrograms program = new ThirdPartyPrograms(jsonProgram);

                    thirdPartyPrograms.add(program);
                }
            }
        }

        // Computed last so it reflects the final vertices.
        centerLocation = createCenterLocation();
    }

    /**
     * Keeps a non-zero averageLongitude already present; otherwise it sums latitude from x and
     * longitude from y and divides by the count, so corner latitudes 10, 10, 12 and 12 give 11.
     */
    private void calculateAverages()   {
        if (averageLongitude == 0)   {
            for(GeoPoint vertex : vertices) {
                averageLongitude += vertex.y;
                averageLatitude += vertex.x;
            }

            averageLongitude /= vertices.length;
            averageLatitude /= vertices.length;
        }
    }

	/**
	 * Strips the POLYGON wrapper, splits points on commas, and splits each point on one space into
	 * longitude then latitude, swapped into GeoPoint(lat, lon); it expects no space after commas.
	 * The closing point is dropped, so five points give four vertices.
	 */
	private GeoPoint[] parseShape(String fenceShape) {
		GeoPoint[] shape;
		String[] coordinates;
		coordinates = fenceShape.replace("POLYGON ((", "").replace("))", "").split(",");
		shape = new GeoPoint[coordinates.length - 1];
		for (int i = 0; i < shape.length; i++) {
			String[] coordinate = coordinates[i].split(" ");
			shape[i] = new GeoPoint(Double.parseDouble(coordinate[1]), Double.parseDouble(coordinate[0]));
		}
		return shape;
	}

	public Fence() {
    }

	/**
	 * The Gson JSON leaves out the transient vertices and centerLocation; the averages also get
	 * their own columns.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("fence", new Gson().toJson(this));
		values.put("modifiedOn", modifiedOn);
		values.put("averageLongitude", averageLongitude);
		values.put("averageLatitude", averageLatitude);
		return values;
	}

	/**
	 * Averages all the vertices. x is latitude and y is longitude.
	 */
	public GeoPoint getCenter() {
		// Unlike calculateAverages, this ignores any stored averages.
		double centerX = 0, centerY = 0;
		for (GeoPoint vertex : vertices) {
			centerX += vertex.x;
			centerY += vertex.y;
		}

		return new GeoPoint(centerX / vertices.length, centerY / vertices.length);
	}

	private Location createCenterLocation() {
		GeoPoint center = getCenter();
		Location location = new Location("Fence");
		location.setLatitude(center.x);
		location.setLongitude(center.y);
		return location;
	}

	/**
	 * Status 4 counts as active here, although isPridatraFence excludes it.
	 */
	public boolean isActive()   {
		return status == 1 || status == 4;
	}

    /**
     * Every fenceType predicate calls equalsIgnoreCase on fenceType, so it must be non-null.
     */
    public boolean isKnownType()   {
        return isAgathaFence() || isBettyFence() || isPoi();
    }

    public boolean isAgathaFence()   {
        return isWakeUp() || isPreClearance() || isPullin() || isBypass() || isWeightReader() || isFailsafe() || isServiceSiteExit();
    }

	public boolean isWakeUp() {
		return fenceType.equalsIgnoreCase("A");
	}

	public boolean isPreClearance() {
		return fenceType.equalsIgnoreCase("B");
	}

	public boolean isPullin() {
		return fenceType.equalsIgnoreCase("C1");
	}

	public boolean isBypass() {
		return fenceType.equalsIgnoreCase("C2");
	}

    public boolean isWeightReader() {
        return fenceType.equalsIgnoreCase("W2");
    }

	public boolean isFailsafe() {
		return fenceType.equalsIgnoreCase("F1");
	}

    public boolean isServiceSiteExit() {
        return fenceType.equalsIgnoreCase("D");
    }

	public boolean isPridatraFence() {
		return !(status == 4);
	}

	public boolean isPermanentSite() {
		return 1 == permanent;
	}

    public boolean isBettyFence() {
        return isTollRoadEntry() || isTollRoadExit() || isServiceZoneType() || isGantryEntry() || isGantryExit() || isLegEntrance() || isLegExit();
    }

    public boolean isBoundaryFence()   {
        return isTollRoadEntry() || isTollRoadExit() || isServiceZoneType();
    }

    public boolean isTollRoadEntry()   {
        return fenceType.equalsIgnoreCase("T1");
    }

    public boolean isTollRoadExit()   {
        return fenceType.equalsIgnoreCase("T2");
    }

    /**
     * After this call, isServiceZoneType, isBoundaryFence and isBettyFence return true.
     */
    public void defineServiceZoneType() {
        fenceType= "SZ";
    }

    public boolean isServiceZoneType()   {
        return fenceType.equalsIgnoreCase("SZ");
    }

    public boolean isGantry()   {
        return isGantryEntry() || isGantryExit();
    }

    public boolean isGantryEntry()   {
        return fenceType.equalsIgnoreCase("G1");
    }

    public boolean isGantryExit()   {
        return fenceType.equalsIgnoreCase("G2");
    }

    /**
     * Reads the finalExit flag, regardless of fenceType.
     */
    public boolean isGantryFinal()   {
        return finalExit;
    }

    public boolean isLeg()   {
        return isLegEntrance() || isLegExit();
    }

    public boolean isLegEntrance()   {
        return fenceType.equalsIgnoreCase("L1");
    }

    public boolean isLegExit()   {
        return fenceType.equalsIgnoreCase("L2");
    }

    public boolean isPoi()   {
        return fenceType.equalsIgnoreCase("P1");
    }

    /**
     * Pull-in fences get 3600000 ms (one hour), service-zone fences the current clock time in
     * milliseconds, and the rest 300000 ms (five minutes), the same as getDefaultExpiryTime.
     */
    public long getExpiryTime()   {
        return isPullin() ? 3600000L :
                isServiceZoneType() ? System.currentTimeMillis() : 300000L;
    }

    public long getDefaultExpiryTime()   {
        return 300000L;
    }

    /**
     * x is latitude and y longitude, as in vertices; a heading outside the bearing window or a
     * point outside the bounding box returns false before the edge loop.
     */
    public boolean contains(double x, double y, float heading) {
        int intersectCount = 0;
        boolean result = false;

        if (!isWithinBearing(heading))   {
            return false;
        }

        if (!isWithinBounds(x, y))   {
            return false;
        }

        // ray casting: odd number of edge crossings means the point is inside
        for(int i = 0; i < vertices.length; i++)	{
            GeoPoint v1 = vertices[i];
            // v2 is the previous vertex, wrapping to the last for i = 0, so each edge is visited
            // once, including the closing one.
            GeoPoint v2 = vertices[(i + vertices.length - 1) % vertices.length];

            // The half-open test counts a shared vertex once and skips horizontal edges, so v2.y -
            // v1.y is never zero in the division below.
            if (((v1.y <= y && y < v2.y) || ((v2.y <= y) && (y < v1.y))))	{
                // A crossing counts when the edge meets the line through y at an x beyond the
                // point; for edge (0,0)-(2,2) and point (0.5,1), the edge sits at x 1 and 0.5 < 1
                // counts.
                boolean isXValid = x < (v2.x - v1.x) * (y - v1.y) / (v2.y - v1.y) + v1.x;

                if(isXValid) {
                    intersectCount++;
                    result = intersectCount % 2 != 0;
                }
            }
        }

        return result;
    }

    /**
     * Inclusive axis-aligned bounding box; the extremes start at the int limits so the first
     * vertex replaces them.
     */
    private boolean isWithinBounds(double x, double y)   {
        final int MIN = Integer.MAX_VALUE;
        final int MAX = Integer.MIN_VALUE;

        double maxX = MAX;
        double maxY = MAX;
        double minX = MIN;
        double minY = MIN;

        for(GeoPoint vertex : vertices) {
            if (vertex.x > maxX) {
                maxX = vertex.x;
            }

            if (vertex.y > maxY) {
                maxY = vertex.y;
            }

            if (vertex.x < minX) {
                minX = vertex.x;
            }

            if (vertex.y < minY) {
                minY = vertex.y;
            }
        }

        return (x >= minX && x <= maxX) && (y >= minY && y <= maxY);
    }

    /**
     * Accepts headings within 25 degrees of the fence bearing, and retries with the window moved
     * by 360 for the wrap at north. Fence 350 with heading 10 gives 325..375, which fails, then
     * -35..15, which passes; fence 5 with heading 355 gives -20..30, then 340..390.
     */
    private boolean isWithinBearing(float bearing)   {
        final float BEARING_SINGLE_RANGE = 25.0f;

        double min = this.bearing - BEARING_SINGLE_RANGE;
        double max = this.bearing + BEARING_SINGLE_RANGE;

        if (bearing >= min && bearing <= max)    {
            return true;
        }   else    {
            min = (bearing > 180.0f) ? min + 360.0 : min - 360.0;
            max = (bearing > 180.0f) ? max + 360.0 : max - 360.0;

            return bearing >= min && bearing <= max;
        }
    }

    /**
     * Metres to the fence center; needs centerLocation, which only the JSON constructor sets.
     */
    public float distanceTo(Location location)   {
        return location.distanceTo(centerLocation);
    }

    /**
     * True when any fence program id equals any vehicle transponder id; a null or empty fence list
     * returns false without reading vehicleTransponders.
     */
    public boolean hasTransponders(ThirdPartyPrograms[] vehicleTransponders)   {
        if (thirdPartyPrograms != null && thirdPartyPrograms.size() > 0)  {
            for (int i = 0; i < thirdPartyPrograms.size(); i++) {
                for (int j = 0; j < vehicleTransponders.length; j++)    {
                    if (thirdPartyPrograms.get(i).id == vehicleTransponders[j].id)    {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
