/*
 * Tests the offer detail screen, started with adv_id and prev_page. The subject and the back label
 * show at once, while the body comes later from the server and is also stored in the table's body
 * column. Toggling the favourite rewrites the space-separated id list in Pref and changes the
 * button label. Share starts a chooser, a horizontal swipe on the content finishes the screen, and
 * an id the server lacks ends in an error toast.
 */
package tw.renlevik.hsrc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tw.renlevik.hsrc.AppTest;
import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.R;
import tw.renlevik.hsrc.api.db.DbTableAdv;

public class AdvViewActivityTest extends AppTest {

    @Before
    public void initialized() throws Exception {
        loadOffers();
        BaseActivity.isInitialized = true;
    }

    /**
     * prev_page becomes the text of the back label.
     */
    private AdvViewActivity launch(String id) {
        Intent i = new Intent(app, AdvViewActivity.class);
        i.putExtra("adv_id", id);
        i.putExtra("prev_page", "高鐵假期");
        return Robolectric.buildActivity(AdvViewActivity.class, i).setup().get();
    }

    private static String text(AdvViewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fetchesTheBodyTogglesFavouriteSharesAndSwipesBack() throws Exception {
        // With 1001 already a favourite, the toggle shows that 1006 is appended and removed
        // without touching other ids.
        Pref.setFav("1001 ");
        final AdvViewActivity a = launch("1006");
        assertEquals("花蓮太魯閣二日遊", text(a, R.id.tv_subject));
        assertEquals("高鐵假期", text(a, R.id.tv_back));
        // The body arrives asynchronously, and once shown it matches the stored body column.
        waitFor(() -> text(a, R.id.tv_body).length() > 0);
        Cursor c = DbTableAdv.read("1006");
        c.moveToFirst();
        assertEquals(text(a, R.id.tv_body), c.getString(c.getColumnIndex("body")));

        a.findViewById(R.id.tv_fav_front).performClick();
        // Adding a favourite appends "1006 " in the same trailing-space format and turns the label
        // to 移除收藏; a second tap restores both.
        assertEquals("1001 1006 ", Pref.getFav(""));
        assertEquals("移除收藏", text(a, R.id.tv_fav));
        a.findViewById(R.id.tv_fav_front).performClick();
        assertEquals("1001 ", Pref.getFav(""));
        assertEquals("加入收藏", text(a, R.id.tv_fav));

        a.findViewById(R.id.tv_share_front).performClick();
        // Share starts a chooser whose EXTRA_INTENT carries the text: the subject, then …, and a
        // link containing /adv/1006.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith("花蓮太魯閣二日遊…"));
        assertTrue(shared.contains("/adv/1006"));

        View content = a.findViewById(R.id.sv);
        long t = SystemClock.uptimeMillis();
        View.OnTouchListener swipe = shadowOf(content).getOnTouchListener();
        // Down at x 50, a move to 250 and up at 450 is a 400-pixel drag to the right with only 10
        // pixels of vertical drift, and this finishes the screen.
        swipe.onTouch(content, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        swipe.onTouch(content, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 305, 0));
        swipe.onTouch(content, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 450, 310, 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void anOfferTheServerLacksShowsTheErrorAndCloses() throws Exception {
        // For an id the server does not have, the screen shows 連線有問題 and finishes.
        final AdvViewActivity a = launch("404");
        waitFor(() -> a.isFinishing());
        assertEquals("連線有問題", ShadowToast.getTextOfLatestToast());
    }
}
