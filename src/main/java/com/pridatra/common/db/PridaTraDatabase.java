/*
 * Lazily creates one shared SQLiteAssetHelper over the bundled database that FenceLoader queries.
 */
package com.pridatra.common.db;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class PridaTraDatabase extends SQLiteAssetHelper
{
    protected static volatile PridaTraDatabase instance;
    private PridaTraDatabase(Context context) {
        // Opens pridatra.db through SQLiteAssetHelper at schema version 10.
        super(context, "pridatra.db", null, 10);
        // On a version mismatch the library overwrites the installed database with the asset copy
        // instead of running upgrade steps.
        setForcedUpgrade();
    }

    public static synchronized PridaTraDatabase getInstance(Context context)
    {
        if (instance == null) {
            instance = new PridaTraDatabase(context);
        }
        return instance;
    }
}
