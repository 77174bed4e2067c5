/*
 * Tests the offer table's reads and its update against the offers that loadOffers stores before
 * each test. The area and category arguments are patterns in which % matches any run of
 * characters, so "%" matches every row and "%0000" matches codes ending in 0000. The list read
 * takes area patterns, category include patterns and category exclude patterns. The other reads
 * fetch one promotion slot, a set of favourite ids or one id, and update writes back an offer
 * taken as JSON from the API.
 */
package tw.renlevik.hsrc.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import tw.renlevik.hsrc.AppTest;
import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.api.Api;

public class DbTableAdvTest extends AppTest {

    @Before
    public void load() throws Exception {
        loadOffers();
    }

    /**
     * Collects the _id of every row into a set, so a check compares which rows came back and not
     * their order; the cursor is closed and spent afterwards.
     */
    private static HashSet<String> ids(Cursor c) {
        HashSet<String> ids = new HashSet<String>();
        while (c.moveToNext()) ids.add(c.getString(c.getColumnIndex("_id")));
        c.close();
        return ids;
    }

    /**
     * Wraps the patterns in a mutable ArrayList, the type the list read takes for each filter.
     */
    private static ArrayList<String> list(String... patterns) {
        return new ArrayList<String>(Arrays.asList(patterns));
    }

    @Test
    public void listReadFiltersByAreaAndCategoriesAndLeavesPromotionsOut() {
        // With "%" for the area and null for the other three filters, twelve rows are expected
        // from the loaded offers.
        assertEquals(12, ids(DbTableAdv.read(list("%"), null, null, null)).size());
        // 台灣不分區: the area code ends in 0000, or the JSON gave null
        assertEquals(new HashSet<String>(Arrays.asList("1001", "1003", "1004")),
                ids(DbTableAdv.read(list("%0000", "%null"), null, null, null)));
        // "09%" keeps the holiday category codes and cate_x then drops those starting 0909 or
        // 0910, which leaves four offers.
        assertEquals(new HashSet<String>(Arrays.asList("1006", "1007", "1008", "1009")),
                ids(DbTableAdv.read(list("%"), null, list("09%"), list("0909%", "0910%"))));
        // Limiting the area to codes ending in 2000 keeps two of those four; a null exclusion list
        // drops nothing.
        assertEquals(new HashSet<String>(Arrays.asList("1006", "1008")),
                ids(DbTableAdv.read(list("%2000"), null, list("09%"), null)));
    }

    @Test
    public void promotionsByPositionAndFavouritesByIds() {
        // The highest promotion slot in the loaded data is five. Slot 3 holds offer 2002, and slot
        // 2 yields an empty cursor, not null.
        assertEquals(5, DbTableAdv.getMaxPromoPosition());
        Cursor promo = DbTableAdv.readPromo(3);
        assertTrue(promo.moveToFirst());
        assertEquals("2002", promo.getString(promo.getColumnIndex("_id")));
        assertEquals(0, DbTableAdv.readPromo(2).getCount());

        // Favourites are stored as ids that each end in a space. String.split drops the trailing
        // empty string, so the read gets exactly {"1006", "2001"}.
        Pref.setFav("1006 2001 ");
        assertEquals(new HashSet<String>(Arrays.asList("1006", "2001")), ids(DbTableAdv.read(Pref.getFav("").split(" "))));
    }

    @Test
    public void updateReplacesTheRowAndKeepsJsonNullAsText() throws Exception {
        // Fetches offer 1003 from the API, changes its subject and writes it back.
        JSONObject adv = Api.advView("1003", Pref.getSession()).adv;
        adv.put("subject", "changed");
        DbTableAdv.update(adv);
        Cursor c = DbTableAdv.read("1003");
        // A single row for 1003 shows that update replaced the row with that _id instead of adding
        // a second one.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("changed", c.getString(c.getColumnIndex("subject")));
        // A JSON null display_price is stored as the text "null", not as a database NULL.
        assertEquals("null", c.getString(c.getColumnIndex("display_price")));
        assertTrue(c.getString(c.getColumnIndex("body")).length() > 0);
        // The list count is still twelve, so the update added no row.
        assertEquals(12, ids(DbTableAdv.read(list("%"), null, null, null)).size());
    }
}
