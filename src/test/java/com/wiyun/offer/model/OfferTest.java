/*
 * Checks Offer's two storage forms. JSON is parsed through OfferLoader.parseOffers and written
 * back with toJsonList; SQLite rows go through toContentValues, toUpdateValues and fromCursor. The
 * JSON test proves escapes and extra fields survive a round trip and bad records are dropped. The
 * table test proves an update keeps a row's progress columns, and that a row lacking columns can't
 * be read.
 */
package com.wiyun.offer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wiyun.offer.OfferLoader;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferTest {

    @Test
    public void jsonRoundTripsAndRejectsUnknownRecords() throws Exception {
        // The first record carries escaped quotes, a newline and a backslash, plus provider and
        // slogan fields; the second has the unknown type "teleport".
        final String server = "[{\"uuid\":\"a1\",\"name\":\"Farm \\\"Joe\\\"\",\"description\":\"Grow\\nC:\\\\farm\","
                + "\"url\":\"http://example.com/a1\",\"icon\":\"http://example.com/a1.png\","
                + "\"type\":\"web\",\"complete_event\":\"register\",\"bonus\":120,"
                + "\"package_name\":\"com.example.farm\",\"provider\":\"Acme\",\"slogan\":\"say \\\"hi\\\"\"},"
                + "{\"uuid\":\"b2\",\"name\":\"Bad\",\"url\":\"http://example.com/b2\","
                + "\"type\":\"teleport\",\"complete_event\":\"install\",\"package_name\":\"com.example.bad\"}]";
        final List<Offer> parsed = OfferLoader.parseOffers(server);
        // Only the first record survives, because the unknown type makes fromJson reject the
        // second.
        assertEquals(1, parsed.size());

        // Parsing the written JSON again checks that toJsonList and fromJson agree.
        final List<Offer> again = OfferLoader.parseOffers(Offer.toJsonList(parsed));
        assertEquals(1, again.size());
        final Offer o = again.get(0);
        assertEquals("a1", o.getId());
        assertEquals("Farm \"Joe\"", o.getName());
        assertEquals("Grow\nC:\\farm", o.getDescription());
        assertEquals("http://example.com/a1", o.getUrl());
        assertEquals("http://example.com/a1.png", o.getIconUrl());
        assertEquals(OfferTypes.parseType("web"), o.getType());
        assertEquals(OfferTypes.parseObjective("register"), o.getObjective());
        assertEquals(120, o.getBonus());
        assertEquals("com.example.farm", o.getPackageName());
        // toJson writes key : value with spaces around the colon, re-escapes quotes, and keeps the
        // provider and slogan fields.
        assertTrue(o.toJson().contains("provider : \"Acme\""));
        assertTrue(o.toJson().contains("slogan : \"say \\\"hi\\\"\""));
    }

    @Test
    public void tableRowsKeepTheirKeyAndProgress() {
        // A null path gives an in-memory database, which is gone when the test ends.
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE offers (oid TEXT PRIMARY KEY, name TEXT, url TEXT, pkg TEXT,"
                + " bonus INTEGER, type INTEGER, obj INTEGER, status INTEGER, pending INTEGER)");
        final Offer offer = new Offer();
        offer.setId("a1");
        offer.setName("Farm");
        offer.setUrl("http://example.com/a1");
        offer.setPackageName("com.example.farm");
        offer.setBonus(120);
        offer.setType(1);
        offer.setObjective(2);
        final ContentValues insert = new ContentValues();
        offer.toContentValues(insert);
        db.insert("offers", null, insert);

        final ContentValues progress = new ContentValues();
        // status and pending are set apart from the offer, as progress saved separately would be.
        progress.put("status", 3);
        progress.put("pending", 1);
        db.update("offers", progress, "oid = ?", new String[] { "a1" });
        offer.setBonus(200);
        final ContentValues update = new ContentValues();
        offer.toUpdateValues(update);
        // toUpdateValues must leave those two columns untouched while the bonus changes from 120
        // to 200.
        db.update("offers", update, "oid = ?", new String[] { "a1" });

        try (Cursor c = db.query("offers", null, null, null, null, null, null)) {
            c.moveToFirst();
            final Offer read = Offer.fromCursor(c);
            assertEquals("a1", read.getId());
            assertEquals("Farm", read.getName());
            assertEquals("http://example.com/a1", read.getUrl());
            assertEquals("com.example.farm", read.getPackageName());
            assertEquals(200, read.getBonus());
            assertEquals(1, read.getType());
            assertEquals(2, read.getObjective());
            assertEquals(3, read.getStatus());
            // Reading back shows that status 3 and pending 1 survived and that the bonus is the
            // new 200.
            assertTrue(read.isPending());
        }
        try (Cursor c = db.query("offers", new String[] { "oid", "name" }, null, null, null, null, null)) {
            c.moveToFirst();
            // A cursor with only oid and name lacks the other columns, so fromCursor gives null.
            assertNull(Offer.fromCursor(c));
        }
    }
}
