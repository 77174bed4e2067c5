/*
 * Runs the search screen on the loaded offers, with the keywords passed as an extra. A search that
 * matches checks the row count and what opening a row sends. A search with no match checks the
 * message dialog and that closing the dialog finishes the screen.
 */
package tw.renlevik.hsrc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.renlevik.hsrc.AppTest;
import tw.renlevik.hsrc.R;

public class AdvSearchActivityTest extends AppTest {

    @Before
    public void initialized() throws Exception {
        loadOffers();
        BaseActivity.isInitialized = true;
    }

    /**
     * Starts the screen with only a keywords extra. Results arrive after setup returns, so callers
     * wait for the adapter or the dialog.
     */
    private AdvSearchActivity search(String keywords) {
        Intent i = new Intent(app, AdvSearchActivity.class);
        i.putExtra("keywords", keywords);
        return Robolectric.buildActivity(AdvSearchActivity.class, i).setup().get();
    }

    @Test
    public void resultsShowAsRowsThatOpenTheOffer() throws Exception {
        AdvSearchActivity a = search("早鳥");
        final ListView lv = (ListView) a.findViewById(R.id.lv_adv_list);
        waitFor(() -> lv.getAdapter() != null);
        // Two loaded offers match 早鳥.
        assertEquals(2, lv.getAdapter().getCount());
        // Row 1 is offer 1009, and prev_page is 搜尋： followed by the keywords.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("1009", i.getStringExtra("adv_id"));
        assertEquals("搜尋：早鳥", i.getStringExtra("prev_page"));
    }

    @Test
    public void noResultSaysSoAndCloses() throws Exception {
        final AdvSearchActivity a = search("沒有這個字");
        // The dialog shows up only after the search has run, hence the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("查無相關資訊", shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog and the screen finishes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> a.isFinishing());
    }
}
