/*
 * Checks, through assertions, how the models read and write JSON and how assignModels fills
 * several models from one object keyed by class name. Also checks how TimeOffsetParser shifts an
 * epoch-millisecond value by a signed hhmm offset, and which address forms EmailValidator accepts
 * or rejects. Every input is built inline, so the tests share no state beyond AppTestCase.
 */
package com.pridatra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridatra.AppTestCase;
import com.pridatra.common.models.BaseModel;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Fence;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.EmailValidator;
import com.pridatra.common.tracking.TimeOffsetParser;

import org.json.JSONObject;
import org.junit.Test;

/** BaseModel's JSON mapping as the web API clients use it, TimeOffsetParser, EmailValidator. */
public class ModelTest extends AppTestCase {

    @Test
    public void modelsMapToAndFromJson() throws Exception {
        // The input holds an explicit null, a non-numeric showAlerts and an unknown key, and
        // parsing is expected to accept all three.
        DeviceInfo device = new DeviceInfo(new JSONObject(
                "{\"deviceId\":3001,\"usrId\":0,\"idToken\":\"t\",\"supportToken\":null,\"showAlerts\":\"x\",\"unknown\":1}"));
        assertEquals(3001, device.deviceId);
        assertNull(device.supportToken);
        // The string "x" for showAlerts reads as 0 instead of failing the whole parse.
        assertEquals(0, device.showAlerts);
        JSONObject json = device.toJson();
        // zero ids are left out, other zeros are kept
        assertFalse(json.has("usrId") || json.has("id"));
        assertEquals(3001, json.getLong("deviceId"));
        // allowAlertOverride never appeared in the input, yet toJson writes it as 0, while the
        // null supportToken is dropped from the output.
        assertEquals(0, json.getInt("allowAlertOverride"));
        assertFalse(json.has("supportToken"));

        // Both fences share this closed unit-square polygon, so finalExit is the only thing that
        // differs between them.
        String square = ",\"shape\":\"POLYGON ((0 0,0 1,1 1,1 0,0 0))\"}";
        Fence gantry = new Fence(new JSONObject("{\"finalExit\":1" + square));
        assertTrue(gantry.finalExit);
        assertEquals(1, gantry.toJson().getInt("finalExit"));
        // Only 1 counts as true: 2 reads as false and is written back as 0, so other integers do
        // not round-trip.
        gantry = new Fence(new JSONObject("{\"finalExit\":2" + square));
        assertFalse(gantry.finalExit);
        assertEquals(0, gantry.toJson().getInt("finalExit"));

        Vehicle vehicle = new Vehicle(new JSONObject(
                "{\"id\":2001,\"unitName\":\"Unit 101\",\"VehicleOwner\":{\"id\":501,\"name\":\"Example Freight Lines\",\"active\":1}}"));
        JSONObject out = vehicle.toJson();
        assertEquals("Example Freight Lines", out.getJSONObject("VehicleOwner").getString("name"));
        // The owner is written only under the capitalised key it was read from, which is what lets
        // new Vehicle(out) below read it back.
        assertFalse(out.has("vehicleOwner"));
        // An absent string such as licencePlate is written as an empty string, unlike the null
        // supportToken above, which is left out.
        assertEquals("", out.getString("licencePlate"));
        Vehicle again = new Vehicle(out);
        assertEquals(501, again.vehicleOwner.id);
        assertEquals("Unit 101", again.unitName);
    }

    @Test
    public void assignModelsFillsEachModelUnderItsClassName() throws Exception {
        Vehicle vehicle = new Vehicle();
        DeviceInfo device = new DeviceInfo();
        // Each key is a fully qualified class name, and each model takes only the entry under its
        // own name.
        new BaseModel().assignModels(new JSONObject("{\"" + Vehicle.class.getName() + "\":{\"unitName\":\"Unit 101\"},\""
                + DeviceInfo.class.getName() + "\":{\"deviceId\":3001}}"), vehicle, device);
        assertEquals("Unit 101", vehicle.unitName);
        assertEquals(3001, device.deviceId);
    }

    @Test
    public void timeOffsetShiftsByHoursAndMinutes() {
        // -0130 means minus 1 h 30 min = 5,400,000 ms, so 1,000,000,000 - 5,400,000 = 994,600,000.
        // +0200 adds 7,200,000 whether or not the /Date( )/ wrapper is present.
        assertEquals(994600000L, TimeOffsetParser.parseTimeOffsetMillis("(1000000000-0130)"));
        assertEquals(1007200000L, TimeOffsetParser.parseTimeOffsetMillis("/Date(1000000000+0200)/"));
        // The result is 0 rather than 1 + 3,600,000, so padding plus a two-digit offset is treated
        // as unparseable, not as a one-hour shift.
        assertEquals(0L, TimeOffsetParser.parseTimeOffsetMillis(" (1+01) "));
    }

    @Test
    public void emailFormsOfTheSignInAndSignUpScreens() {
        // Surrounding spaces, an apostrophe and a plus in the local part, and a multi-label domain
        // are all accepted.
        for (String valid : new String[] {"driver@example.com", " driver@example.com ", "dana.o'neil+fleet@mail.example.co"}) {
            assertTrue(valid, EmailValidator.isValid(valid));
        }
        // Rejected cases cover null and empty input, a missing local part or domain, a domain
        // without a dot, a one-letter top-level domain, an inner space, a doubled @ and a domain
        // starting with a dot.
        for (String invalid : new String[] {null, "", "driver", "driver@", "@example.com", "driver@example",
                "driver@example.c", "dri ver@example.com", "driver@@example.com", "driver@.example.com"}) {
            assertFalse(invalid, EmailValidator.isValid(invalid));
        }
    }
}
