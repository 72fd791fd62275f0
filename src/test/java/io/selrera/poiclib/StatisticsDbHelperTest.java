/*
 * Writes the JSON of two serialized statistics events as rows in the events table of the database
 * that StatisticsDbHelper opens, with Robolectric supplying the Android context. It then reads the
 * rows back ordered by id and expects the same strings in insertion order.
 */
package io.selrera.poiclib;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsDbHelperTest {
    @Test
    public void eventsComeBackInInsertionOrder() {
        PoicEvent.EventSource source = new PoicEvent.EventSource("app", "1", "15", "Pixel");
        StatisticsEvent.LibInfo lib = new StatisticsEvent.LibInfo("3.0");
        String first = new PoicButtonReadyEvent(source, lib, new PoicButtonReadyEvent.ReadyPayload("b", 2)).toJson().toString();
        String second = new LibStartEvent(source, lib, new LibStartEvent.StartEventData()).toJson().toString();

        SQLiteDatabase db = new StatisticsDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String json : new String[] {first, second}) {
            ContentValues row = new ContentValues();
            row.put("json", json);
            db.insert("events", null, row);
        }
        // Ordering by id ties the check to the row ids assigned at insert instead of to whatever
        // order the query would return, and try-with-resources closes the cursor.
        try (Cursor cursor = db.query("events", new String[] {"json"}, null, null, null, null, "id")) {
            assertEquals(2, cursor.getCount());
            // A new cursor sits before the first row, so moveToNext must run before each read.
            cursor.moveToNext();
            assertEquals(first, cursor.getString(0));
            cursor.moveToNext();
            assertEquals(second, cursor.getString(0));
        }
    }
}
