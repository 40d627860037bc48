/*
 * Maps a model's public fields to and from org.json objects by reflection, so subclasses only
 * declare public fields. Reading walks getClass().getFields(), which includes inherited public
 * fields such as id and message. For each field whose name is a JSON key, it dispatches on the
 * declared type to a typed setter. Writing builds a JSONObject from the same field list,
 * optionally filtered by name, through type-specific put helpers. Per-field errors are swallowed,
 * so a bad value leaves that field unchanged or missing while the rest still convert.
 */
package com.pridatra.common.models;

import android.util.Log;

import com.pridatra.common.tracking.CaseConverter;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.tracking.TimeOffsetParser;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel implements Serializable {

    private static final long serialVersionUID = -6057700789176330908L;
    public long id;
    public String message;

    public BaseModel() { }

    public BaseModel(JSONObject json) {
        populateFields(json);
    }

    /**
     * Each model is filled from the nested object keyed by its fully qualified class name, for
     * example "com.pridatra.common.models.Device". A missing entry is logged and skipped, and the
     * remaining models are still filled.
     */
    public void assignModels(JSONObject json, BaseModel... models) {
        for (BaseModel model : models) {
            String modelName = model.getClass().getName();
            try {
                model.populateFields(json.getJSONObject(modelName));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("BaseModel", "Unable to convert " + modelName);
            }
        }

    }

    public boolean isNew() {
        try {
            // getField finds the public id inherited from this class, so the result is true
            // exactly when id is 0; the fallback true is reached only if reflection fails.
            Field f = getClass().getField("id");
            return f.getLong(this) == 0L;
        } catch (Exception e) {
            Logger.debug("BaseModel", "Can't get ID");
        }

        return true;
    }

    public void fill(String jsonData) {
        try {
            populateFields(new JSONObject(jsonData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void populateFields(JSONObject json) {
        Field[] fields = getClass().getFields();
        for (Field f : fields) {
            String fieldName = f.getName();
            // Fields without a matching key keep their current value, so filling an existing
            // object overwrites only the keys present.
            if (json.has(fieldName)) {
                setFieldValue(f, json, fieldName);
            }
        }
    }

    private void setFieldValue(Field field, JSONObject json, String fieldName) {
        // A conversion failure, such as text in an int field or an unparsable date, is swallowed
        // by the second catch and that field keeps its old value.
        try {
            Class<?> fieldType = field.getType();

            if (json.has(fieldName)) {
                // Only these seven exact types are read; enums, lists, maps and nested models fall
                // to the log branch and stay unchanged.
                if (fieldType == boolean.class)
                    setBooleanField(field, json, fieldName);
                else if (fieldType == int.class)
                    setIntField(field, json, fieldName);
                else if (fieldType == long.class)
                    setLongField(field, json, fieldName);
                else if (fieldType == double.class)
                    setDoubleField(field, json, fieldName);
                else if (fieldType == Date.class)
                    setDateField(field, json, fieldName);
                else if (fieldType == String.class)
                    setStringField(field, json, fieldName);
                else if (fieldType == float.class)
                    setFloatField(field, json, fieldName);
                else
                    Log.d("BaseModel", "Unhandled data type");
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException | JSONException | NullPointerException | ParseException e) {}
    }

    private void setStringField(Field field, JSONObject json, String fieldName) throws IllegalAccessException, JSONException {
        String val = json.getString(fieldName);
        // Text equal to "null" in any letter case leaves the field unchanged instead of being
        // stored.
        if (isNotNullValue(val)) {
            field.set(this, val);
        }
    }

    private void setFloatField(Field field, JSONObject json, String fieldName) throws IllegalAccessException, JSONException {
        // Read as a double and narrowed, so precision beyond float is lost.
        field.setFloat(this, (float)json.getDouble(fieldName));
    }

    private void setDoubleField(Field field, JSONObject json, String fieldName) throws IllegalAccessException, JSONException {
        field.setDouble(this, json.getDouble(fieldName));
    }

    private void setLongField(Field field, JSONObject json, String fieldName) throws IllegalAccessException, JSONException {
        field.setLong(this, json.getLong(fieldName));
    }

    private void setIntField(Field field, JSONObject json, String fieldName) throws IllegalAccessException, JSONException {
        field.setInt(this, json.getInt(fieldName));
    }

    // Booleans are stored as 1/0 in JSON
    private void setBooleanField(Field field, JSONObject json, String fieldName) throws IllegalAccessException, JSONException {
        // Only the integer 1 gives true; 0, 2 or -1 all give false.
        field.setBoolean(this, json.getInt(fieldName) == 1);
    }

    private void setDateField(Field field, JSONObject json, String fieldName) throws IllegalAccessException, JSONException, ParseException {
        // A ParseException from TimeOffsetParser is caught in setFieldValue, leaving the field as
        // it was.
        long time = TimeOffsetParser.parseTimeOffsetMillis(json.getString(fieldName));
        field.set(this, new Date(time));
    }

    public JSONObject toJson() {
        return buildJson(getFieldNames());
    }

    public JSONObject toJsonWithIgnoredFields(String... ignored) {
          // The array is sized assuming every ignored name is a distinct public field name, each
          // freeing one slot. For example, 5 fields while ignoring "id" and "message" gives 3
          // slots.
          int count = 0;
        String[] valid = getFieldNames();
        String[] fields = new String[valid.length - ignored.length];

        for (String name : valid) {
            if (!containsName(ignored, name)) {
                fields[count] = name;
                count++;
            }
        }

        return buildJson(fields);
    }

    public JSONObject toJsonWithFields(String...fields) {
        return buildJson(fields);
    }

    /**
     * Each requested name selects at most one public field, and names matching no field are
     * ignored. A null nested model fails the instanceof test and reaches putStringField, whose
     * NullPointerException drops the key.
     */
    private JSONObject buildJson(String...fields) {
        Field[] localFields = getClass().getFields();
        JSONObject json = new JSONObject();

        for (Field field : localFields) {
            if (! containsName(fields, field.getName())) continue;

            try {
                Class<?> type = field.getType();
                Object value = field.get(this);

                // Types not matched below, including enums, floats and maps, are written as
                // toString text, so ClearanceTransaction's enums appear as their constant names.
                if (value instanceof BaseModel) {
                    putModelField(json, field);
                } else if(type == boolean.class)
                    putBooleanField(json, field);
                else if (type == int.class)
                    putIntField(json, field);
                else if(type == long.class)
                    putLongField(json, field);
                else if (type == double.class)
                    putDoubleField(json, field);
                else if (type == Date.class)
                    putDateField(json, field);
                else if (type == ArrayList.class)
                    putArrayField(json, field);
                else
                    putStringField(json, field);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException | NullPointerException | JSONException e) {}
        }

        return json;
    }

    @SuppressWarnings("unchecked")
    private void putArrayField(JSONObject json, Field field) throws IllegalAccessException, JSONException {
        // Used only for fields declared exactly as ArrayList; the list's elements are copied into
        // a JSONArray in order.
        JSONArray value = new JSONArray((ArrayList<String>) field.get(this));
        json.put(field.getName(), value);
    }

    private void putDateField(JSONObject json, Field field) throws IllegalAccessException, JSONException {
        Date date = (Date)field.get(this);
        // Written as epoch milliseconds; a null Date throws NullPointerException, which buildJson
        // catches, and the key is omitted.
        json.put(field.getName(), date.getTime());
    }

    private void putStringField(JSONObject json, Field field) throws IllegalAccessException, JSONException {
        // A null value throws NullPointerException here, so null fields are left out rather than
        // written as null.
        json.put(field.getName(), field.get(this).toString());
    }

    private void putModelField(JSONObject json, Field field) throws IllegalAccessException, JSONException {
        // The key passes through CaseConverter, and the value is the nested model's full toJson,
        // not filtered by the outer field list.
        json.put(CaseConverter.convertName(field.getName()), ((BaseModel)field.get(this)).toJson());
    }

    private void putDoubleField(JSONObject json, Field field) throws IllegalAccessException, JSONException {
        json.put(field.getName(), field.get(this));
    }

    private void putLongField(JSONObject json, Field field) throws IllegalAccessException, JSONException {
        Long value = (Long)field.get(this);
        String key = field.getName();

        // With shouldIncludeField, usrId = 0 is omitted and usrId = 7 is written, while a long
        // named total is written even when 0.
        if (shouldIncludeField(key, value.longValue()))
            json.put(key, field.get(this));
    }

    private void putIntField(JSONObject json, Field field) throws IllegalAccessException, JSONException {
        Integer value = (Integer)field.get(this);
        String key = field.getName();

        if (shouldIncludeField(key, value.intValue()))
            json.put(key, value);
    }

    private void putBooleanField(JSONObject json, Field field) throws IllegalAccessException, JSONException {
        boolean value = ((Boolean)field.get(this)).booleanValue();
        // Written as 1 or 0, matching setBooleanField so a round trip keeps the value.
        json.put(field.getName(), value ? 1 : 0);
    }

    private String[] getFieldNames() {
        Field[] fields = getClass().getFields();
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    private boolean containsName(String[] fields, String name) {
        boolean found = false;
        for (String field : fields) {
            if(field.equals(name)) {
                found = true;
                break;
            }
        }

        return found;
    }

    // Id fields with a zero value are left out of the JSON
    private boolean shouldIncludeField(String name, long value) {
        return !(((name.equals("id")) || name.endsWith("Id")) && value == 0);
    }

    private boolean isNotNullValue(Object val) {
        return !val.toString().equalsIgnoreCase("null");
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
