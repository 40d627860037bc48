// A small replacement of the app's web API server, for local runs and tests: not the real
// platform. This is its in-memory data, loaded from seed.json, and the rules answers come from.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** All state of the server; every public method is synchronized, so tests may call them from any thread. */
public final class Store {
    static final long DAY = 86_400_000L;
    /** Trial length on register/: 17 days, as the app's staging sample has it. */
    static final long TRIAL_LENGTH = 17 * DAY;
    /** accountType values the app knows (Vehicle.java): 1 heads-up, 2 analytics, 4 trial. */
    static final int HEADS_UP = 1, TRIAL = 4;
    /** This server's accountType for a paid subscriber: any value but 1, 2 and 4 reads as subscriber in the app. */
    static final int PAID = 3;
    static final int FENCE_DELETED = 2;

    static final class Account { long id, createdOn; String email, password, firstName, lastName; boolean paid; }
    static final class Device {
        long id, usrId, dwVehicleId;
        String idToken, supportToken, uuid, phoneNumber, imei, carrier, phoneType, appVersion, osVersion;
    }
    static final class Vehicle {
        long id, usrId, trialExpiration, photoOn, lastDrivenOn;
        int accountType, imageStatus, vehicleYear;
        String dotNumber, ownerName, unitName, licencePlate, jurisdiction, vin, vehicleMake, photo;
        boolean outOfService;
        List<Long> programs = new ArrayList<>();
    }
    static final class Site { String locCode, location; int status, permanent, pullInEvery; List<Long> programs = new ArrayList<>(); }
    static final class Fence {
        long id, laneId, modifiedOn; String name, fenceType, shape, location, locCode;
        double bearing; int status, permanent; boolean finalExit; List<Long> programs = new ArrayList<>();
    }

    private final Path seedPath;
    private List<String[]> apiUsers;
    private Map<Long, Account> accounts;
    private Map<Long, Device> devices;
    private Map<Long, Vehicle> vehicles;
    private Map<String, JsonObject> carriers;   // by DOT number
    private Map<Long, JsonObject> programs;
    private Map<String, Site> sites;            // by locCode
    private Map<Long, Fence> fences;
    private Map<String, int[]> versions;        // application type -> {latest, minimum}
    private String serviceVersion;
    private Map<String, JsonObject> contacts;   // by uuid
    private Map<String, Integer> clearanceCounts;
    private Map<String, List<JsonElement>> received;
    private long nextId, lastStamp, transactionNo;
    private int maxPageSize;

    Store(Path seedPath) throws IOException {
        this.seedPath = seedPath;
        reset();
    }

    // ---------------------------------------------------------------- seed

    /** Forgets everything and reloads seed.json (trial dates are relative to now). */
    public synchronized void reset() throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(seedPath, StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis();
        apiUsers = new ArrayList<>();
        accounts = new LinkedHashMap<>(); devices = new LinkedHashMap<>(); vehicles = new LinkedHashMap<>();
        carriers = new LinkedHashMap<>(); programs = new LinkedHashMap<>(); sites = new LinkedHashMap<>();
        fences = new TreeMap<>(); versions = new HashMap<>(); contacts = new LinkedHashMap<>();
        clearanceCounts = new HashMap<>(); received = new LinkedHashMap<>();
        nextId = 1; lastStamp = 0; transactionNo = 100000; maxPageSize = Integer.MAX_VALUE;
        serviceVersion = str(seed, "serviceVersion");

        for (JsonElement e : seed.getAsJsonArray("apiUsers")) {
            apiUsers.add(new String[] {str(e.getAsJsonObject(), "user"), str(e.getAsJsonObject(), "password")});
        }
        for (JsonElement e : seed.getAsJsonArray("carriers")) carriers.put(str(e.getAsJsonObject(), "dotNumber"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("programs")) programs.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("applicationVersions").entrySet()) {
            JsonObject v = e.getValue().getAsJsonObject();
            versions.put(e.getKey(), new int[] {(int) num(v, "latest"), (int) num(v, "minimum")});
        }
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account acc = new Account();
            acc.id = num(a, "id"); acc.email = str(a, "email"); acc.password = str(a, "password");
            acc.firstName = str(a, "firstName"); acc.lastName = str(a, "lastName"); acc.createdOn = now;
            accounts.put(acc.id, acc);
            for (JsonElement ve : a.getAsJsonArray("vehicles")) {
                JsonObject j = ve.getAsJsonObject();
                Vehicle v = new Vehicle();
                v.id = num(j, "id"); v.usrId = acc.id; v.accountType = (int) num(j, "accountType");
                v.trialExpiration = j.has("trialDays") ? now + num(j, "trialDays") * DAY : 0;
                v.unitName = str(j, "unitName"); v.licencePlate = str(j, "licencePlate"); v.jurisdiction = str(j, "jurisdiction");
                v.dotNumber = str(j, "dotNumber"); v.vin = str(j, "vin"); v.vehicleMake = str(j, "vehicleMake");
                v.vehicleYear = (int) num(j, "vehicleYear"); v.imageStatus = (int) num(j, "imageStatus");
                v.photoOn = v.imageStatus > 0 ? now : 0; v.outOfService = j.has("outOfService") && j.get("outOfService").getAsBoolean();
                v.programs = ids(j.getAsJsonArray("programs"));
                vehicles.put(v.id, v);
            }
            for (JsonElement de : a.getAsJsonArray("devices")) {
                JsonObject j = de.getAsJsonObject();
                Device d = new Device();
                d.id = num(j, "id"); d.usrId = acc.id; d.dwVehicleId = num(j, "dwVehicleId");
                d.idToken = str(j, "idToken"); d.supportToken = str(j, "supportToken"); d.uuid = str(j, "uuid");
                d.phoneNumber = str(j, "phoneNumber"); d.imei = str(j, "imei");
                devices.put(d.id, d);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("sites")) {
            JsonObject j = e.getAsJsonObject();
            Site s = new Site();
            s.locCode = str(j, "locCode"); s.location = str(j, "location"); s.status = (int) num(j, "status");
            s.permanent = (int) num(j, "permanent"); s.pullInEvery = (int) num(j, "pullInEvery"); s.programs = ids(j.getAsJsonArray("programs"));
            sites.put(s.locCode, s);
            for (JsonElement fe : j.getAsJsonArray("fences")) {
                Fence f = fenceFrom(fe.getAsJsonObject(), s);
                f.modifiedOn = num(j, "modifiedOn");
                fences.put(f.id, f);
                lastStamp = Math.max(lastStamp, f.modifiedOn);
            }
        }
        for (long id : accounts.keySet()) nextId = Math.max(nextId, id + 1);
        for (long id : devices.keySet()) nextId = Math.max(nextId, id + 1);
        for (long id : vehicles.keySet()) nextId = Math.max(nextId, id + 1);
    }

    /** A fence in seed format: id, fenceType, name, laneId, bearing, finalExit, and "box" [south, west, north, east]
     *  or a "shape" POLYGON; location, status, permanent and programs default to its site's. */
    private Fence fenceFrom(JsonObject j, Site s) {
        Fence f = new Fence();
        f.id = num(j, "id"); f.fenceType = str(j, "fenceType"); f.name = str(j, "name");
        f.laneId = num(j, "laneId"); f.bearing = j.has("bearing") ? j.get("bearing").getAsDouble() : 0;
        f.finalExit = j.has("finalExit") && j.get("finalExit").getAsBoolean();
        f.locCode = s.locCode;
        f.location = j.has("location") ? str(j, "location") : s.location;
        f.status = j.has("status") ? (int) num(j, "status") : s.status;
        f.permanent = j.has("permanent") ? (int) num(j, "permanent") : s.permanent;
        f.programs = j.has("programs") ? ids(j.getAsJsonArray("programs")) : new ArrayList<>(s.programs);
        if (j.has("shape")) {
            f.shape = str(j, "shape");
        } else {
            JsonArray b = j.getAsJsonArray("box");
            String south = plain(b.get(0)), west = plain(b.get(1)), north = plain(b.get(2)), east = plain(b.get(3));
            // "longitude latitude" pairs, no space after commas, first corner repeated: what Fence.parseShape expects.
            f.shape = "POLYGON ((" + west + " " + south + "," + east + " " + south + "," + east + " " + north
                    + "," + west + " " + north + "," + west + " " + south + "))";
        }
        return f;
    }

    // ---------------------------------------------------------------- credentials

    synchronized boolean isApiUser(String user, String password) {
        for (String[] u : apiUsers) if (u[0].equals(user) && u[1].equals(password)) return true;
        return false;
    }

    /** The device whose usrId and idToken these are, or null. */
    synchronized Device deviceFor(String usrId, String idToken) {
        for (Device d : devices.values()) {
            if (String.valueOf(d.usrId).equals(usrId) && d.idToken != null && d.idToken.equals(idToken)) return d;
        }
        return null;
    }

    synchronized boolean isUser(String usrId) {
        for (Account a : accounts.values()) if (String.valueOf(a.id).equals(usrId)) return true;
        return false;
    }

    // ---------------------------------------------------------------- contacts, accounts, devices

    /** contactInfo/: the uuid of the contact in the body, the one this install already got (same phone number,
     *  phone type and installation time), or a new one. */
    synchronized String contactInfo(JsonObject body) {
        record("contactInfo", body);
        String uuid = str(body, "uuid");
        if (uuid == null || uuid.isEmpty()) {
            for (JsonObject c : contacts.values()) {
                if (notEmpty(str(body, "phoneNumber")) && same(c, body, "phoneNumber") && same(c, body, "phoneType")
                        && same(c, body, "installationTime")) uuid = str(c, "uuid");
            }
        }
        if (uuid == null || uuid.isEmpty()) uuid = UUID.randomUUID().toString();
        JsonObject c = body.deepCopy();
        c.addProperty("uuid", uuid);
        contacts.put(uuid, c);
        return uuid;
    }

    synchronized boolean milestone(JsonObject body) {
        record("contactInfoMilestone", body);
        return notEmpty(str(body, "milestone")) && notEmpty(str(body, "uuid"));
    }

    /** login/: the DeviceInfo of the account's device with the body's uuid (made if new), or {"idToken": null}. */
    synchronized JsonObject login(JsonObject body) {
        String email = str(body, "email"), password = str(body, "password");
        for (Account a : accounts.values()) {
            if (a.email == null || !a.email.equalsIgnoreCase(email) || a.password == null || !a.password.equals(password)) continue;
            String uuid = str(body, "uuid");
            Device dev = null;
            for (Device d : devices.values()) if (d.usrId == a.id && uuid != null && uuid.equals(d.uuid)) dev = d;
            if (dev == null) {
                dev = newDevice(a.id, uuid);
            }
            Vehicle wanted = vehicles.get(num(body, "dwVehicleId"));
            List<Vehicle> own = vehiclesOf(a.id, "", "");
            if (wanted != null && wanted.usrId == a.id) dev.dwVehicleId = wanted.id;
            else if (vehicles.get(dev.dwVehicleId) == null && !own.isEmpty()) dev.dwVehicleId = own.get(0).id;
            return deviceInfo(dev);
        }
        JsonObject none = new JsonObject();
        none.add("idToken", JsonNull.INSTANCE);
        return none;
    }

    /** register/ (trial) and freemium/ (heads-up): a new user, device and vehicle; {"DeviceInfo", "Vehicle"}. */
    synchronized JsonObject register(JsonObject body, boolean trial) {
        long now = System.currentTimeMillis();
        Account a = new Account();
        a.id = nextId++; a.createdOn = now; a.email = str(body, "trialEmail");
        a.firstName = str(body, "firstName"); a.lastName = str(body, "lastName");
        accounts.put(a.id, a);
        Device d = newDevice(a.id, str(body, "uuid"));
        d.phoneNumber = str(body, "phone"); d.imei = str(body, "deviceIdentifier");
        Vehicle v = new Vehicle();
        v.id = nextId++; v.usrId = a.id;
        v.accountType = trial ? TRIAL : HEADS_UP;
        v.trialExpiration = trial ? now + TRIAL_LENGTH : 0;
        v.dotNumber = orEmpty(str(body, "dotNumber")); v.jurisdiction = orEmpty(str(body, "jurisdiction"));
        v.licencePlate = orEmpty(str(body, "licensePlate")); v.vin = ""; v.vehicleMake = "";
        String who = (notEmpty(a.firstName) ? a.firstName.toLowerCase(Locale.ROOT) : "driver")
                + (v.jurisdiction.isEmpty() ? "" : "_" + v.jurisdiction);
        v.unitName = "VehicleId_" + who;
        v.ownerName = notEmpty(str(body, "carrierName")) ? str(body, "carrierName") : "CarrierId_" + who;
        JsonArray transponders = body.has("transponder") && body.get("transponder").isJsonArray() ? body.getAsJsonArray("transponder") : new JsonArray();
        for (JsonElement t : transponders) {
            for (JsonObject p : programs.values()) if (str(p, "name").equalsIgnoreCase(t.getAsString())) v.programs.add(num(p, "id"));
        }
        vehicles.put(v.id, v);
        d.dwVehicleId = v.id;
        JsonObject r = new JsonObject();
        r.add("DeviceInfo", deviceInfo(d));
        r.add("Vehicle", vehicleJson(v));
        return r;
    }

    /** deviceInfo/ (a Phone): the device registered with this IMEI, pid or phone number, or null. */
    synchronized JsonObject deviceForPhone(JsonObject phone) {
        Device found = null;
        for (Device d : devices.values()) {
            boolean byId = notEmpty(d.imei) && (d.imei.equals(str(phone, "imei")) || d.imei.equals(str(phone, "pid")));
            boolean byNumber = notEmpty(d.phoneNumber) && d.phoneNumber.equals(str(phone, "phoneNumber"));
            if (byId || byNumber) found = d;   // the latest registration wins
        }
        return found == null ? null : deviceInfo(found);
    }

    /** PUT device/<id>/ by the device's own user; keeps carrier, phone number and type, app and OS versions. */
    synchronized JsonObject updateDevice(Device caller, long id, JsonObject body) {
        Device d = devices.get(id);
        if (d == null || d.usrId != caller.usrId) return null;
        if (body.has("carrier")) d.carrier = str(body, "carrier");
        if (body.has("phoneNumber")) d.phoneNumber = str(body, "phoneNumber");
        if (body.has("phoneType")) d.phoneType = str(body, "phoneType");
        if (body.has("appVersion")) d.appVersion = str(body, "appVersion");
        if (body.has("osVersion")) d.osVersion = str(body, "osVersion");
        return deviceJson(d);
    }

    /** usrDeviceValidation/: valid when deviceId, usrId and idToken name one known device. */
    synchronized JsonObject validate(JsonObject body) {
        Device d = devices.get(num(body, "deviceId"));
        boolean valid = d != null && d.usrId == num(body, "usrId") && d.idToken.equals(str(body, "idToken"));
        long now = System.currentTimeMillis();
        Vehicle v = valid ? vehicles.get(d.dwVehicleId) : null;
        JsonObject r = new JsonObject();
        r.addProperty("valid", valid ? 1 : 0);
        r.addProperty("serviceActivationDate", valid ? serviceActivationDate(d.usrId, now) : 0);
        r.addProperty("userStatus", valid ? 1 : 0);
        r.addProperty("userType", v == null ? 0 : v.accountType);
        return r;
    }

    /**
     * Bypass eligibility of one vehicle, this server's rule: it is not heads-up (accountType 1), not a trial
     * past its trialExpiration, and has a photo on file (imageStatus 1 uploaded or 2 verified). Vehicles of a
     * paid account carry accountType 3 (see makePaid).
     */
    private boolean eligible(Vehicle v, long now) {
        boolean trialOver = v.accountType == TRIAL && v.trialExpiration <= now;
        return v.accountType != HEADS_UP && !trialOver && v.imageStatus >= 1;
    }

    /**
     * Service activation rule: an account's bypass service is active once one of its vehicles is eligible
     * (see eligible); its activation date is the earliest time a photo was received for an eligible vehicle
     * (seeded photos count from server start). 0 while none is eligible.
     */
    private long serviceActivationDate(long usrId, long now) {
        long date = 0;
        for (Vehicle v : vehicles.values()) {
            if (v.usrId == usrId && eligible(v, now)) date = date == 0 ? v.photoOn : Math.min(date, v.photoOn);
        }
        return date;
    }

    // ---------------------------------------------------------------- vehicles and carriers

    /** The user's vehicles whose unit name or plate contains filter (any case); order "driven": last driven first. */
    synchronized List<JsonObject> vehicles(long usrId, String filter, String order) {
        List<JsonObject> r = new ArrayList<>();
        for (Vehicle v : vehiclesOf(usrId, filter, order)) r.add(vehicleJson(v));
        return r;
    }

    private List<Vehicle> vehiclesOf(long usrId, String filter, String order) {
        String f = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        List<Vehicle> r = new ArrayList<>();
        for (Vehicle v : vehicles.values()) {
            if (v.usrId == usrId && (orEmpty(v.unitName).toLowerCase(Locale.ROOT).contains(f)
                    || orEmpty(v.licencePlate).toLowerCase(Locale.ROOT).contains(f))) r.add(v);
        }
        if ("driven".equals(order)) r.sort(Comparator.comparingLong((Vehicle v) -> -v.lastDrivenOn));
        return r;
    }

    /** updateVehicle/: keeps the photo of the caller's vehicle and marks it uploaded (imageStatus 1); its id, or 0. */
    synchronized long updateVehicle(Device caller, JsonObject vehicle) {
        Vehicle v = vehicles.get(num(vehicle, "id"));
        String photo = str(vehicle, "vehicleImage");
        if (v == null || v.usrId != caller.usrId || !notEmpty(photo)) return 0;
        v.photo = photo;
        v.photoOn = System.currentTimeMillis();
        v.imageStatus = Math.max(v.imageStatus, 1);
        return v.id;
    }

    synchronized String carrierName(String dotNumber) {
        JsonObject c = carriers.get(dotNumber);
        return c == null ? null : str(c, "name");
    }

    // ---------------------------------------------------------------- fences

    /** Fences modified after `since`, oldest first (ties by id), as the app's Fence(JSONObject) reads them. */
    synchronized List<JsonObject> fencesModifiedAfter(long since) {
        List<Fence> list = new ArrayList<>();
        for (Fence f : fences.values()) if (f.modifiedOn > since) list.add(f);
        list.sort(Comparator.comparingLong((Fence f) -> f.modifiedOn).thenComparingLong(f -> f.id));
        List<JsonObject> r = new ArrayList<>();
        for (Fence f : list) r.add(fenceJson(f));
        return r;
    }

    synchronized int pageSize(int asked) { return Math.max(1, Math.min(asked, maxPageSize)); }

    // ---------------------------------------------------------------- trip events

    /**
     * location/ and travelEvent/: keeps the event; a ClearanceRequest gets a command by this rule,
     * BypassCommand when all of these hold, else PullinCommand:
     *  1. its fence is known, belongs to a site in the data, and is an in-service member-site fence (status 1);
     *  2. its vehicle (vehicleId, else the device's vehicle) is known and belongs to the calling user;
     *  3. the vehicle is eligible (see eligible) and not marked outOfService;
     *  4. it is not sampled: the site pulls in every Nth request that passed 1-3 from the same vehicle
     *     ("pullInEvery" of the site, 0 = never).
     * Other events answer with a responseCode and no command.
     */
    synchronized JsonObject tripEvent(String kind, Device caller, JsonObject body) {
        record(kind, body);
        long now = System.currentTimeMillis();
        Vehicle v = vehicles.get(body.has("vehicleId") && num(body, "vehicleId") != 0 ? num(body, "vehicleId") : caller.dwVehicleId);
        boolean own = v != null && v.usrId == caller.usrId;
        if (own) v.lastDrivenOn = now;
        JsonObject r = new JsonObject();
        if ("ClearanceRequest".equals(str(body, "eventTypeName"))) {
            Fence f = fences.get(num(body, "fenceId"));
            Site s = f == null ? null : sites.get(f.locCode);
            boolean bypass = s != null && f.status == 1 && own && eligible(v, now) && !v.outOfService;
            if (bypass && s.pullInEvery > 0) {
                int n = clearanceCounts.merge(s.locCode + "/" + v.id, 1, Integer::sum);
                bypass = n % s.pullInEvery != 0;
            }
            r.addProperty("command", bypass ? "BypassCommand" : "PullinCommand");
            r.addProperty("bypassToken", UUID.randomUUID().toString());
            r.addProperty("sris_Trans", String.valueOf(++transactionNo));
            record("clearance", r);
        }
        r.addProperty("responseCode", "SUCCESS");
        return r;
    }

    synchronized void deviceLog(Device caller, String body) {
        JsonElement e;
        try { e = JsonParser.parseString(body); } catch (RuntimeException ex) { e = null; }
        if (e == null || !e.isJsonObject()) {
            JsonObject o = new JsonObject();
            o.addProperty("text", body);
            e = o;
        }
        e.getAsJsonObject().addProperty("fromDeviceId", caller.id);
        record("deviceLog", e);
    }

    // ---------------------------------------------------------------- versions

    synchronized int[] applicationVersion(String type) { int[] v = versions.get(type); return v == null ? null : v.clone(); }

    synchronized String serviceVersion() { return serviceVersion; }

    // ---------------------------------------------------------------- methods for tests

    /** Bodies the server kept, oldest first: kind is "contactInfo", "contactInfoMilestone", "location",
     *  "travelEvent", "deviceLog" (each with fromDeviceId), or "clearance" (the commands answered). */
    public synchronized List<JsonElement> received(String kind) {
        List<JsonElement> r = new ArrayList<>();
        for (JsonElement e : received.getOrDefault(kind, List.of())) r.add(e.deepCopy());
        return r;
    }

    public synchronized void clearReceived() { received.clear(); }

    /** Makes the account paid: its vehicles become subscriber vehicles (accountType 3, no trial end). */
    public synchronized boolean makePaid(String email) {
        for (Account a : accounts.values()) {
            if (a.email == null || !a.email.equalsIgnoreCase(email)) continue;
            a.paid = true;
            for (Vehicle v : vehicles.values()) if (v.usrId == a.id) { v.accountType = PAID; v.trialExpiration = 0; }
            return true;
        }
        return false;
    }

    /** Sets a vehicle's trial end (epoch ms), e.g. to the past to expire it. */
    public synchronized boolean setTrialExpiration(long vehicleId, long millis) {
        Vehicle v = vehicles.get(vehicleId);
        if (v != null) v.trialExpiration = millis;
        return v != null;
    }

    /** Gives the device a new idToken, so the old one no longer authenticates or validates. */
    public synchronized String revokeDevice(long deviceId) {
        Device d = devices.get(deviceId);
        if (d == null) return null;
        d.idToken = token();
        return d.idToken;
    }

    /** Adds or replaces a fence given as JSON in seed.json's fence format plus "locCode" (a new locCode makes a
     *  site with the fence's "location" and status). Returns its new modifiedOn. */
    public synchronized long putFence(String fenceJson) {
        JsonObject j = JsonParser.parseString(fenceJson).getAsJsonObject();
        Site s = sites.get(str(j, "locCode"));
        if (s == null) {
            s = new Site();
            s.locCode = str(j, "locCode"); s.location = str(j, "location");
            s.status = j.has("status") ? (int) num(j, "status") : 1;
            sites.put(s.locCode, s);
        }
        Fence f = fenceFrom(j, s);
        f.modifiedOn = stamp();
        fences.put(f.id, f);
        return f.modifiedOn;
    }

    /** Changes a fence's status (1 member site, 4 non-member site, 2 deleted); returns its new modifiedOn or 0. */
    public synchronized long setFenceStatus(long fenceId, int status) {
        Fence f = fences.get(fenceId);
        if (f == null) return 0;
        f.status = status;
        f.modifiedOn = stamp();
        return f.modifiedOn;
    }

    /** Deletes a fence the way the app expects: it stays servable with status 2 and a new modifiedOn. */
    public synchronized long deleteFence(long fenceId) { return setFenceStatus(fenceId, FENCE_DELETED); }

    /** Caps the fence page size whatever limit the app asks (it asks 1000), to exercise paging. */
    public synchronized void setMaxPageSize(int max) { maxPageSize = Math.max(1, max); }

    public synchronized void setApplicationVersion(String type, int latest, int minimum) { versions.put(type, new int[] {latest, minimum}); }

    public synchronized void setServiceVersion(String version) { serviceVersion = version; }

    /** Gives the user one more trial vehicle (unit name and plate unitName, DOT 1234567 in AR, no photo yet); its id. */
    public synchronized long addVehicle(long usrId, String unitName) {
        Vehicle v = new Vehicle();
        v.id = nextId++; v.usrId = usrId; v.accountType = TRIAL; v.trialExpiration = System.currentTimeMillis() + TRIAL_LENGTH;
        v.unitName = unitName; v.licencePlate = unitName; v.jurisdiction = "AR"; v.dotNumber = "1234567"; v.vin = ""; v.vehicleMake = "";
        vehicles.put(v.id, v);
        return v.id;
    }

    /** Devices as JSON (DeviceInfo fields plus phone details and uuid), e.g. to find one the app registered. */
    public synchronized List<JsonObject> devices() {
        List<JsonObject> r = new ArrayList<>();
        for (Device d : devices.values()) r.add(deviceJson(d));
        return r;
    }

    /** A vehicle as the app gets it, plus "usrId" and "photo" (the uploaded image, or null). */
    public synchronized JsonObject vehicle(long id) {
        Vehicle v = vehicles.get(id);
        if (v == null) return null;
        JsonObject j = vehicleJson(v);
        j.addProperty("usrId", v.usrId);
        j.addProperty("photo", v.photo);
        return j;
    }

    // ---------------------------------------------------------------- JSON shapes the app reads

    private JsonObject deviceInfo(Device d) {
        JsonObject j = new JsonObject();
        j.addProperty("deviceId", d.id);
        j.addProperty("usrId", d.usrId);
        j.addProperty("idToken", d.idToken);
        j.addProperty("supportToken", d.supportToken);
        if (d.dwVehicleId != 0) j.addProperty("dwVehicleId", d.dwVehicleId);
        return j;
    }

    private JsonObject deviceJson(Device d) {
        JsonObject j = deviceInfo(d);
        j.addProperty("uuid", d.uuid);
        j.addProperty("phoneNumber", d.phoneNumber);
        j.addProperty("imei", d.imei);
        j.addProperty("carrier", d.carrier);
        j.addProperty("phoneType", d.phoneType);
        j.addProperty("appVersion", d.appVersion);
        j.addProperty("osVersion", d.osVersion);
        return j;
    }

    /** As Vehicle(JSONObject) reads it; VehicleOwner is always there (ClearanceTransaction reads its name). */
    private JsonObject vehicleJson(Vehicle v) {
        JsonObject j = new JsonObject();
        j.addProperty("id", v.id);
        j.addProperty("accountType", v.accountType);
        j.addProperty("dotNumber", v.dotNumber);
        j.addProperty("imageStatus", v.imageStatus);
        j.addProperty("licencePlate", v.licencePlate);
        j.addProperty("jurisdiction", v.jurisdiction);
        j.addProperty("trialExpiration", v.trialExpiration);
        j.addProperty("unitName", v.unitName);
        j.addProperty("vehicleMake", v.vehicleMake);
        j.addProperty("vehicleYear", v.vehicleYear);
        j.addProperty("vin", v.vin);
        j.addProperty("status", 1);
        JsonObject carrier = carriers.get(v.dotNumber);
        JsonObject owner = new JsonObject();
        if (carrier != null) {
            for (String k : new String[] {"id", "name", "address", "city", "province", "postalCode", "country", "phone"}) {
                if (carrier.has(k)) owner.add(k, carrier.get(k));
            }
        } else {
            owner.addProperty("name", v.ownerName);
        }
        owner.addProperty("active", 1);
        j.add("VehicleOwner", owner);
        JsonArray progs = new JsonArray();
        for (long id : v.programs) {
            JsonObject p = new JsonObject();
            p.add("ThirdPartyProgram", programs.get(id).deepCopy());
            progs.add(p);
        }
        j.add("VehiclePrograms", progs);
        return j;
    }

    private JsonObject fenceJson(Fence f) {
        JsonObject j = new JsonObject();
        j.addProperty("id", f.id);
        j.addProperty("name", f.name);
        j.addProperty("fenceType", f.fenceType);
        j.addProperty("shape", f.shape);
        j.addProperty("location", f.location);
        j.addProperty("locCode", f.locCode);
        j.addProperty("laneId", f.laneId);
        j.addProperty("bearing", f.bearing);
        j.addProperty("finalExit", f.finalExit ? 1 : 0);
        j.addProperty("permanent", f.permanent);
        j.addProperty("status", f.status);
        j.addProperty("modifiedOn", f.modifiedOn);
        JsonArray progs = new JsonArray();
        for (long id : f.programs) if (programs.containsKey(id)) progs.add(programs.get(id).deepCopy());
        j.add("ThirdPartyPrograms", progs);
        return j;
    }

    // ---------------------------------------------------------------- helpers

    private Device newDevice(long usrId, String uuid) {
        Device d = new Device();
        d.id = nextId++; d.usrId = usrId; d.uuid = uuid; d.idToken = token(); d.supportToken = token();
        devices.put(d.id, d);
        return d;
    }

    /** A modifiedOn later than any before it, so a sync from the last one seen always picks the change up. */
    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private void record(String kind, JsonElement e) { received.computeIfAbsent(kind, k -> new ArrayList<>()).add(e.deepCopy()); }

    private static String token() { return UUID.randomUUID().toString().replace("-", ""); }

    private static List<Long> ids(JsonArray a) {
        List<Long> r = new ArrayList<>();
        if (a != null) for (JsonElement e : a) r.add(e.getAsLong());
        return r;
    }

    /** A string member, or null when absent or JSON null (numbers come back as their text). */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** A number member (also from a numeric string), or 0. */
    static long num(JsonObject o, String key) {
        try {
            String s = str(o, key);
            return s == null || s.isEmpty() ? 0 : (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean same(JsonObject a, JsonObject b, String key) {
        return String.valueOf(str(a, key)).equals(String.valueOf(str(b, key)));
    }

    private static String plain(JsonElement e) { return e.getAsBigDecimal().toPlainString(); }

    private static boolean notEmpty(String s) { return s != null && !s.isEmpty(); }

    private static String orEmpty(String s) { return s == null ? "" : s; }
}
