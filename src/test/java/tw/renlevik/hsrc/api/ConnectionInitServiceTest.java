/*
 * Checks the start-up service's reports end to end through the main screen's receiver. A
 * successful refresh fills the offer table without a dialog. A rejected session shows the server's
 * status in an alert. A report without a message shows the new-version alert.
 */
package tw.renlevik.hsrc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.renlevik.hsrc.AppTest;
import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.api.db.DbTableAdv;
import tw.renlevik.hsrc.ui.MainActivity;

public class ConnectionInitServiceTest extends AppTest {

    @Test
    public void reportsRefreshAndErrorsToTheMainScreen() throws Exception {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Replaced before the service runs, then waited on below until it reaches zero.
        MainActivity.latchAdv = new CountDownLatch(1);

        // The service that MainActivity started, run as Android runs it
        Intent started = shadowOf(main.get()).getNextStartedService();
        Robolectric.buildService(ConnectionInitService.class, started).create().startCommand(0, 1);
        waitFor(() -> MainActivity.latchAdv.getCount() == 0);
        // Twelve list offers are counted; promotions are not, since this query keeps only position
        // <= 0.
        assertEquals(12, DbTableAdv.read(null, null, null, null).getCount());
        // 5 is the largest promotion slot the stub serves.
        assertEquals(5, DbTableAdv.getMaxPromoPosition());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // An unknown session makes the first server call answer INVALID_SESSION.
        Pref.setSession("expired");
        Robolectric.buildService(ConnectionInitService.class, started).create().startCommand(0, 2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("連線有問題 (INVALID_SESSION"));

        // A report without a message: the store lists a newer version.
        Intent update = new Intent(MainActivity.ResponseReceiver.ALERT_RESP).addCategory(Intent.CATEGORY_DEFAULT);
        main.get().sendBroadcast(update);
        // Waits for a different dialog, because the error dialog from before is still the latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("有新版本可用"));
        // Runs the rest of the screen's lifecycle before the next test.
        main.pause().stop().destroy();
    }
}
