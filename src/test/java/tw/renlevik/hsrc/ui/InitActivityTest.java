/*
 * Exercises the start-up screen. It registers or signs in, loads offers on a static setup thread,
 * then opens the main screen or the screen recorded as most recent. The static fields sInitThread,
 * sIsInitialized and BaseActivity.sMostRecentlyActivity outlive a test the way they would outlive
 * a screen in one process. newProcess therefore waits for the previous setup thread and resets
 * those flags before each test. The cases are a first launch, a recreate during setup, a launch
 * with stored credentials, a refused sign-in and no network.
 */
package tw.renlevik.hsrc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tw.renlevik.hsrc.AppTest;
import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.api.db.DbTableAdv;

public class InitActivityTest extends AppTest {

    @Before
    public void newProcess() throws Exception {
        // The last test's setup thread ends first, as it would with its process.
        Thread last = ReflectionHelpers.getStaticField(InitActivity.class, "sInitThread");
        // Joining before the reset keeps a thread from the previous test from setting the flag
        // after it has been cleared.
        if (last != null) last.join();
        ReflectionHelpers.setStaticField(InitActivity.class, "sIsInitialized", false);
        BaseActivity.sMostRecentlyActivity = null;
    }

    /**
     * The start-up screen finishes in both success and failure, so waiting for that covers every
     * case.
     */
    private InitActivity launch() throws Exception {
        final InitActivity a = Robolectric.setupActivity(InitActivity.class);
        waitFor(() -> a.isFinishing());
        return a;
    }

    @Test
    public void firstLaunchRegistersSignsInAndLoadsOffers() throws Exception {
        InitActivity a = launch();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Registration stores the msisdn and a session.
        assertNotNull(Pref.getMsisdn(null));
        assertNotNull(Pref.getSession());
        waitFor(() -> InitActivity.isInitialized());
        // With every filter null the read returns twelve rows, and promotions reach slot five.
        Cursor c = DbTableAdv.read(null, null, null, null);
        assertEquals(12, c.getCount());
        assertEquals(5, DbTableAdv.getMaxPromoPosition());

        // A later launch in the same process reopens the most recent screen.
        BaseActivity.sMostRecentlyActivity = AdvSearchActivity.class;
        // Now that sIsInitialized is true, a second launch skips setup and goes straight to the
        // screen in sMostRecentlyActivity.
        InitActivity again = Robolectric.setupActivity(InitActivity.class);
        assertEquals(AdvSearchActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recreatedWhileSettingUpRunsOneSetup() throws Exception {
        ActivityController<InitActivity> c = Robolectric.buildActivity(InitActivity.class).setup();
        // Recreating while setup runs gives a new instance, and that instance must not start a
        // second setup.
        c.recreate();
        waitFor(() -> InitActivity.isInitialized());
        assertEquals(MainActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        // The recreated screen started no second setup, so no second main screen opens.
        Thread.sleep(500);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void secondLaunchSkipsRegistration() throws Exception {
        // Stores credentials as if the device had already registered.
        signIn();
        String msisdn = Pref.getMsisdn(null);
        String oldSession = Pref.getSession();
        launch();
        assertEquals(msisdn, Pref.getMsisdn(null));
        // Sign-in replaces the session but keeps the msisdn.
        assertFalse(oldSession.equals(Pref.getSession()));
        // The advertising ID, asked for only by registration, was never made.
        assertFalse(app.getSharedPreferences("ad_id", Context.MODE_PRIVATE).contains("id"));
    }

    @Test
    public void refusedSignInShowsItsErrorAndCloses() throws Exception {
        signIn();
        // A wrong code makes the server refuse sign-in, which ends in a toast starting 未知錯誤
        // (AUTH_FAILED and no next screen.
        Pref.setCode("not-the-code");
        InitActivity a = launch();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未知錯誤 (AUTH_FAILED"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void noNetworkShowsItsErrorAndCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, start-up shows the network message and finishes without opening
        // a screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        InitActivity a = launch();
        assertEquals("無法使用網路，請確定您有連線上網", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
