/*
 * Checks how AdvListAdapter.setItemContent fills one row of the default item layout from a cursor
 * row, without any activity or list. The row is built from a one-row MatrixCursor with the columns
 * the binder reads. The checks cover when the price shows and which price it uses, how the time is
 * formatted, the category and view-count text, the label and promotion marks, and the row's tag.
 */
package tw.renlevik.hsrc.ui;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

import tw.renlevik.hsrc.AppTest;
import tw.renlevik.hsrc.R;

public class AdvListAdapterTest extends AppTest {

    /** A row bound from one offer: cate_code, display_price, list_price, time, label, position. */
    private View row(String cateCode, String displayPrice, String listPrice, long time, String label, int position) {
        MatrixCursor c = new MatrixCursor(new String[] { "_id", "category", "subject", "img_url", "view_count",
                "cate_code", "display_price", "list_price", "time", "label", "position" });
        c.addRow(new Object[] { "7", "假期", "subject", "", "12", cateCode, displayPrice, listPrice, String.valueOf(time), label, position });
        c.moveToFirst();
        View v = LayoutInflater.from(app).inflate(AdvListAdapter.DEFAULT_ITEM_LAYOUT, null);
        AdvListAdapter.setItemContent(v, c);
        return v;
    }

    /**
     * Returns the price text, or "hidden" when the view is anything but VISIBLE.
     */
    private static String price(View v) {
        TextView tv = (TextView) v.findViewById(R.id.tv_price_1);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "hidden";
    }

    @Test
    public void priceShowsOnlyForHolidaysFallingBackToTheListPrice() {
        long now = System.currentTimeMillis();
        // A holiday code (09xx) with a display price shows that price as given.
        assertEquals("NT$1,990", price(row("0903", "NT$1,990", "2500", now, "", 0)));
        // A display price of "null" or of empty text falls back to the list price, shown as
        // NT$5200起.
        assertEquals("NT$5200起", price(row("0902", "null", "5200", now, "", 0)));
        assertEquals("NT$5200起", price(row("0902", "", "5200", now, "", 0)));
        // A list price of 0 with no display price hides the price, even for a holiday code.
        assertEquals("hidden", price(row("0910", "null", "0", now, "", 0)));
        // A code outside 09 hides the price whatever the price columns hold.
        assertEquals("hidden", price(row("0201", "NT$1,990", "2500", now, "", 0)));
    }

    @Test
    public void timeLabelAndPromotionMarks() {
        long now = System.currentTimeMillis();
        View today = row("0101", "null", "0", now, "", 0);
        // A time from today shows as HH:mm in the Taiwan locale.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.TAIWAN).format(now), ((TextView) today.findViewById(R.id.tv_time)).getText().toString());
        // The category shows in brackets, and the view count is followed by " 人氣".
        assertEquals("[假期]", ((TextView) today.findViewById(R.id.tv_cate)).getText().toString());
        assertEquals("12 人氣", ((TextView) today.findViewById(R.id.tv_view_cnt)).getText().toString());
        // An empty label and position 0 leave both marks GONE.
        assertEquals(View.GONE, today.findViewById(R.id.adv_list_item_label).getVisibility());
        assertEquals(View.GONE, today.findViewById(R.id.adv_promo).getVisibility());
        // The row's tag is set to its _id.
        assertEquals("7", today.getTag());

        // A label with a nonzero position shows both marks, and a time from another day shows as a
        // month/day date, here 01/01.
        View promo = row("0101", "null", "0", 1577836800000L, "熱門", 3);
        assertEquals("01/01", ((TextView) promo.findViewById(R.id.tv_time)).getText().toString());
        assertEquals(View.VISIBLE, promo.findViewById(R.id.adv_list_item_label).getVisibility());
        assertEquals(View.VISIBLE, promo.findViewById(R.id.adv_promo).getVisibility());
    }
}
