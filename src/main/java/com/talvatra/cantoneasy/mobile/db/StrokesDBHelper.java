/*
 * Opens the prepackaged strokes.db through SQLiteAssetHelper, which copies it from assets;
 * setForcedUpgrade replaces that copy when the version rises.
 */
package com.talvatra.cantoneasy.mobile.db;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class StrokesDBHelper extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "strokes.db";
    private static final int DATABASE_VERSION = 1;

    public StrokesDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        setForcedUpgrade();
    }

}
