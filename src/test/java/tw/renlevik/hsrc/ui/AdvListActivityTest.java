/*
 * Drives the offer list screen under Robolectric with the loaded offers and
 * BaseActivity.isInitialized set, so the screen runs instead of sending the user back to the main
 * screen. Each test starts the activity from an Intent whose extras set the category patterns, the
 * exclusions, the title and whether description links show. launch waits for the list adapter,
 * which is not set yet when setup returns. The controller field is shared with close, which ends
 * the activity after each test, so every test must assign it. The checks cover how promotions
 * merge into the list, area filtering, opening offers, the background refresh, and how pausing
 * early keeps a refresh from starting.
 */
package tw.renlevik.hsrc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import tw.renlevik.hsrc.AppTest;
import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.R;
import tw.renlevik.hsrc.api.Api;
import tw.renlevik.hsrc.api.db.DbTableAdv;

public class AdvListActivityTest extends AppTest {
    /**
     * Assigned by launch or directly by a test; close tears it down after each test.
     */
    private ActivityController<AdvListActivity> controller;

    @Before
    public void initialized() throws Exception {
        loadOffers();
        BaseActivity.isInitialized = true;
    }

    @After
    public void close() {
        // Ends the activity's lifecycle so no screen carries over into the next test; a test that
        // left controller unassigned would fail here.
        controller.pause().stop().destroy();
    }

    private AdvListActivity launch(Intent i) throws Exception {
        controller = Robolectric.buildActivity(AdvListActivity.class, i).setup();
        final AdvListActivity a = controller.get();
        // The adapter is still missing right after setup, so the wait keeps later lookups from
        // seeing an empty list.
        waitFor(() -> ((ListView) a.findViewById(R.id.lv_adv_list)).getAdapter() != null);
        return a;
    }

    /**
     * Reads an offer's subject straight from the table, so a test can watch a background refresh
     * rewrite it.
     */
    private static String subjectOf(String id) {
        Cursor c = DbTableAdv.read(id);
        c.moveToFirst();
        String subject = c.getString(c.getColumnIndex("subject"));
        c.close();
        return subject;
    }

    @Test
    public void holidayListMergesPromotionsFiltersByAreaAndRefreshes() throws Exception {
        // A stale copy that the refresh from the server replaces.
        JSONObject stale = Api.storeCouponList(Pref.getSession(), STORE).advList.get(5);
        stale.put("subject", "stale");
        DbTableAdv.update(stale);
        // A next-refresh time of zero makes a refresh due as soon as the screen loads.
        Pref.setAdvNextRefreshTime(0);

        Intent i = new Intent(app, AdvListActivity.class);
        // These are the same include and exclude patterns as in the table test, so the offers
        // shown should be 1006 to 1009.
        i.putExtra("cate", new ArrayList<String>(Arrays.asList("09%")));
        i.putExtra("cate_x", new ArrayList<String>(Arrays.asList("0909%", "0910%")));
        i.putExtra("title", "高鐵假期");
        final AdvListActivity a = launch(i);

        ListView lv = (ListView) a.findViewById(R.id.lv_adv_list);
        // Promotions at slots 1, 3 and 5 of the four holiday offers; header and footer around them.
        String[] ids = new String[lv.getCount() - 2];
        for (int p = 0; p < ids.length; p++) {
            // Position 0 is the header, so row p of the array is list item p + 1.
            Cursor c = (Cursor) lv.getItemAtPosition(p + 1);
            ids[p] = c.getString(c.getColumnIndex("_id"));
        }
        // With promotions at 1-based slots 1, 3 and 5, slot 1 is 2001, slot 2 is 1006, slot 3 is
        // 2002, slot 4 is 1007, slot 5 is 2003, and 1008 and 1009 follow.
        assertEquals(Arrays.asList("2001", "1006", "2002", "1007", "2003", "1008", "1009"), Arrays.asList(ids));

        // The header shows an offer and opens it.
        waitFor(() -> ((TextView) a.findViewById(R.id.fl_adv_item).findViewById(R.id.tv_subject)).length() > 0);
        a.findViewById(R.id.fl_adv_item).performClick();
        // Clicking the header starts the offer view screen.
        assertEquals(AdvViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A row opens its offer.
        lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 0);
        // Adapter position 2 comes after the header and promotion 2001, so it is offer 1006.
        // prev_page carries the list's title for the next screen's back label.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("1006", view.getStringExtra("adv_id"));
        assertEquals("高鐵假期", view.getStringExtra("prev_page"));

        // 宜花東: the holiday offers whose area code ends in 2000, promotions merged at their slots.
        ((Spinner) a.findViewById(R.id.sp)).setSelection(7);
        // After the area change the list holds the header, the footer and four rows.
        waitFor(() -> lv.getCount() == 2 + 4);

        // The refresh from the server eventually overwrites the stale subject written at the
        // start.
        waitFor(() -> subjectOf("1006").equals("花蓮太魯閣二日遊"));
        // A finished refresh pushes the next refresh time into the future.
        assertTrue(Pref.getAdvNextRefreshTime(0) > System.currentTimeMillis());
    }

    @Test
    public void pausedBeforeTheListLoadsStartsNoRefresh() throws Exception {
        // The table is emptied first. The test then pauses the screen while its loader may still
        // be running and checks that no refresh thread was created.
        DbTableAdv.delete();
        controller = Robolectric.buildActivity(AdvListActivity.class, new Intent(app, AdvListActivity.class)).setup();
        // Reads the private thread field by name, so renaming that field breaks this test.
        Thread loader = ReflectionHelpers.getField(controller.get(), "mLoadAdvThread");
        controller.pause();
        // Waits up to five seconds for the loader to end, which gives it the chance to start a
        // refresh if the pause did not stop it.
        loader.join(5000);
        assertNull(ReflectionHelpers.getField(controller.get(), "mRefreshAdvThread"));
        assertNull(ReflectionHelpers.getField(controller.get(), "mRefreshTopThread"));
        // Resumes so that close's pause, stop and destroy run from a resumed activity.
        controller.resume();
    }

    @Test
    public void discountListShowsTheDescriptionLinks() throws Exception {
        // Half of Long.MAX_VALUE puts the next refresh far in the future, so this test runs
        // without a refresh.
        Pref.setAdvNextRefreshTime(Long.MAX_VALUE / 2);
        Intent i = new Intent(app, AdvListActivity.class);
        i.putExtra("cate", new ArrayList<String>(Arrays.asList("02%")));
        i.putExtra("title", "高鐵優惠");
        // show_desc turns on the grid of description links under the title.
        i.putExtra("show_desc", true);
        AdvListActivity a = launch(i);

        assertEquals("高鐵優惠", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_gridview).getVisibility());
        GridView grid = (GridView) a.findViewById(R.id.gridView);
        String[] urls = a.getResources().getStringArray(R.array.desc_url);
        // The grid has one cell for each entry of desc_url, and clicking cell 1 opens urls[1] with
        // ACTION_VIEW.
        assertEquals(urls.length, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(urls[1], link.getDataString());
    }
}
