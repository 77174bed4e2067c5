/*
 * Checks the two web-page screens: each shows its title, loads its page into the WebView and
 * finishes when back is tapped. Also checks that a screen started before start-up has run finishes
 * itself and starts the main screen instead.
 */
package tw.renlevik.hsrc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.renlevik.hsrc.AppTest;
import tw.renlevik.hsrc.R;

public class WebPagesTest extends AppTest {

    /**
     * Checks the title and the WebView's last loaded URL, then taps back and expects the screen to
     * finish.
     */
    private static void assertPage(Activity a, String title, String url) {
        assertEquals(title, ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) a.findViewById(R.id.wv)).getLastLoadedUrl());
        a.findViewById(R.id.tv_back_front).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void timetableAndWebPageShowTheirPageUnderTheirTitle() {
        // The flag must be set before the screen is created, or the screen restarts from the main
        // screen.
        BaseActivity.isInitialized = true;
        Intent i = new Intent(app, ThsrTimeTableActivity.class).putExtra("title", "時刻表及訂票");
        // The timetable screen loads time_table_url from resources; only its title comes from an
        // extra.
        assertPage(Robolectric.buildActivity(ThsrTimeTableActivity.class, i).setup().get(), "時刻表及訂票",
                app.getString(R.string.time_table_url));

        // WebPageActivity takes its URL from the url extra.
        i = new Intent(app, WebPageActivity.class).putExtra("title", "服務條款").putExtra("url", "http://127.0.0.1:18950/terms");
        assertPage(Robolectric.buildActivity(WebPageActivity.class, i).setup().get(), "服務條款", "http://127.0.0.1:18950/terms");
    }

    @Test
    public void screensOpenedBeforeStartUpStartOverFromTheMainScreen() {
        // A false flag stands for a process in which start-up has not yet run.
        BaseActivity.isInitialized = false;
        WebPageActivity a = Robolectric.setupActivity(WebPageActivity.class);
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
