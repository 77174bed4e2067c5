package tw.renlevik.hsrc.api;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.jsoup.Jsoup;

import java.io.IOException;

import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.api.db.DbTableAdv;
import tw.renlevik.hsrc.ui.MainActivity;

/**
 * Started by MainActivity. It reports through ResponseReceiver.ALERT_RESP broadcasts: no message
 * when the store lists a newer version, "ADV_SUCCESS" once the offer table is refreshed, and any
 * other text for an error.
 */
public class ConnectionInitService extends IntentService {

    public ConnectionInitService() {
        super("ConnectionInitService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (chkUpdate()) {
            report(null);
        }
        try {
            ResultAdvList promo = Api.advPromo(Pref.getSession());
            ResultStoreCouponList r = Api.storeCouponList(Pref.getSession(), "5073133882048512");
            if (!promo.status.equals("SUCCESS")) {
                report("連線有問題 (" + promo.status + ", " + promo.debug + ")");
            } else if (!r.status.equals("SUCCESS")) {
                report("連線有問題 (" + r.status + ", " + r.debug + ")");
            } else {
                // As the list screen's refresh: the table is replaced only by a non-empty list.
                if (r.advList.size() > 0) {
                    DbTableAdv.delete();
                    DbTableAdv.update(r.advList);
                    DbTableAdv.update(promo.advList);
                }
                Pref.setAdvNextRefreshTime(System.currentTimeMillis() + 10 * 60 * 1000);
                report("ADV_SUCCESS");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            report("無法上網或連線品質不佳");
        }
    }

    /** True when the version on the store page ends in a number above the installed versionCode. */
    private boolean chkUpdate() {
        try {
            int curVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            String latestVer = Jsoup
                    .connect("https://play.google.com/store/apps/details?id=" + getPackageName())
                    .timeout(30000)
                    .get()
                    .select("div[itemprop=softwareVersion]").first().ownText();
            return curVerCode < Integer.parseInt(latestVer.substring(latestVer.lastIndexOf('.') + 1));
        } catch (Exception e) {
            return false;
        }
    }

    private void report(String message) {
        Intent i = new Intent(MainActivity.ResponseReceiver.ALERT_RESP);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(MainActivity.ResponseReceiver.RESP_MSG, message);
        sendBroadcast(i);
    }
}
