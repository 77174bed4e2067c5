/*
 * Drives the real start-up path against the stub server. The init screen signs in and hands over
 * an intent, the main screen is built from that intent, and the offer table is then read back with
 * the app's own queries.
 */
package tw.renlevik.hsrc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.renlevik.hsrc.api.db.DbTableAdv;
import tw.renlevik.hsrc.ui.InitActivity;
import tw.renlevik.hsrc.ui.MainActivity;

/**
 * The README's start command, not a test: with the stub server running, launches InitActivity as
 * the launcher does, follows it to the main screen and prints what that screen shows.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        final InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // Neither condition alone is enough. Each round also runs the main looper, so results
        // posted by background work get delivered.
        waitFor(() -> init.isFinishing() && InitActivity.isInitialized());
        // Robolectric records started intents instead of launching them, so the next screen is
        // built by hand from this one.
        Intent next = shadowOf(init).getNextStartedActivity();
        System.out.println("Signed in as " + Pref.getMsisdn(null) + "; opening " + next.getComponent().getShortClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The first child of the tabs view holds one TextView per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            // For example, three tabs A, B and C with A selected print " [A]  B   C ".
            tabs.append(tab.isSelected() ? " [" + tab.getText() + "]" : "  " + tab.getText() + " ");
        }
        System.out.println("Main screen tabs:" + tabs);
        System.out.println("Offers loaded:");
        // "%" matches every non-null area_code; this query already leaves out promotions.
        print(DbTableAdv.read(new ArrayList<String>(Arrays.asList("%")), null, null, null));
        System.out.println("Promotions:");
        // Slots run from 1 to the largest position; a slot with no promotion prints nothing.
        for (int slot = 1; slot <= DbTableAdv.getMaxPromoPosition(); slot++) print(DbTableAdv.readPromo(slot));
    }

    private static void print(Cursor c) {
        while (c.moveToNext()) {
            System.out.println("  " + c.getString(c.getColumnIndex("_id")) + " [" + c.getString(c.getColumnIndex("category"))
                    + "] " + c.getString(c.getColumnIndex("subject")) + " (" + c.getString(c.getColumnIndex("area")) + ")");
        }
        c.close();
    }
}
