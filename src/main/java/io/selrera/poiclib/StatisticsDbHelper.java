/*
 * Opens the SQLite database "flic_poic_statistics" at schema version 1, with one events table that
 * stores each event as JSON text under an autoincrement id.
 */
package io.selrera.poiclib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class StatisticsDbHelper extends SQLiteOpenHelper {

    public StatisticsDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    private static final String DB_NAME = "flic_poic_statistics";
    private static final int DB_VERSION = 1;
}
