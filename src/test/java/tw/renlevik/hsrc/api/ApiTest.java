/*
 * Checks the server contract the app relies on, through the real Api calls against the stub
 * server. Sign-in needs the code given at registration, and a bad session is reported in the
 * status. Lists leave out the body that a single view returns, and search returns only offers
 * matching every keyword.
 */
package tw.renlevik.hsrc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import tw.renlevik.hsrc.AppTest;
import tw.renlevik.hsrc.Pref;

public class ApiTest extends AppTest {

    @Test
    public void signInOnlyWithTheRegisteredCode() throws Exception {
        ResultEmbedReg reg = Api.embedReg("hsrc", "imei", "1.2.15", "zh_TW", "ad-2");
        assertEquals("SUCCESS", reg.status);

        // The same msisdn with a code other than the one given at registration is refused.
        ResultAuth refused = Api.auth("hsrc", reg.msisdn, "ad-other", "imei", "1.2.15", "zh_TW", null, "b", "m");
        assertEquals("AUTH_FAILED", refused.status);

        ResultAuth auth = Api.auth("hsrc", reg.msisdn, "ad-2", "imei", "1.2.15", "zh_TW", null, "b", "m");
        assertEquals("SUCCESS", auth.status);
        assertTrue(auth.inviteUrl.endsWith(reg.msisdn));

        ResultAdvList bad = Api.advPromo("no-such-session");
        assertEquals("INVALID_SESSION", bad.status);
        // An error reply still gives an empty list, so callers need no null check.
        assertTrue(bad.advList.isEmpty());
        assertEquals("INVALID_SESSION", Api.search("no-such-session", "", "0240663000").status);
    }

    @Test
    public void listsGiveOffersWithoutBodyAndViewGivesTheBody() throws Exception {
        signIn();
        String session = Pref.getSession();
        ResultAdvList promo = Api.advPromo(session);
        assertEquals(3, promo.advList.size());
        for (JSONObject adv : promo.advList) {
            assertTrue(adv.getInt("position") > 0);
            // Rows stored from these lists therefore have a NULL body.
            assertFalse(adv.has("body"));
        }
        ResultStoreCouponList coupons = Api.storeCouponList(session, STORE);
        assertEquals(12, coupons.advList.size());
        assertEquals("NOT_FOUND", Api.storeCouponList(session, "1").status);

        ResultAdvView view = Api.advView("1006", session);
        assertEquals("花蓮太魯閣二日遊", view.adv.getString("subject"));
        assertFalse(view.adv.getString("body").isEmpty());
        // An unknown offer id gives a status rather than an exception.
        assertEquals("NOT_FOUND", Api.advView("404", session).status);
    }

    @Test
    public void searchNeedsEveryKeyword() throws Exception {
        signIn();
        assertEquals(Arrays.asList("1003", "1009"), Api.search(Pref.getSession(), "早鳥", "0240663000").advIdList);
        assertEquals(Arrays.asList("1010"), Api.search(Pref.getSession(), "高鐵 來回", "0240663000").advIdList);
        // 早鳥 alone matches two offers, but adding a keyword that neither of them contains yields
        // none.
        assertTrue(Api.search(Pref.getSession(), "早鳥 溫泉", "0240663000").advIdList.isEmpty());
    }
}
