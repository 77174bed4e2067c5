package tw.renlevik.hsrc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.asdfghjkl20203.android.utils.DevInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import tw.renlevik.hsrc.api.Api;
import tw.renlevik.hsrc.api.ResultEmbedReg;
import tw.renlevik.hsrc.api.db.DbHelper;
import tw.renlevik.hsrc.api.db.DbTableAdv;

/** Runs against the stub server from stubs/, as the app does at the address of R.string.server_url. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String STORE = "5073133882048512";
    protected AppCtx app;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(18950);
    }

    @Before
    public void initApp() {
        app = (AppCtx) RuntimeEnvironment.getApplication();
        DevInfo.init(app);
        Pref.init(app);
        DbHelper.init(app);
        // As InitActivity and MainActivity do before any other screen opens
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
    }

    /** Registers and signs in as start-up does, keeping msisdn, code and session. */
    public static void signIn() throws Exception {
        ResultEmbedReg reg = Api.embedReg("hsrc", "imei", "1.2.15", "zh_TW", "ad-1");
        Pref.setMsisdn(reg.msisdn);
        Pref.setCode("ad-1");
        Pref.setSession(Api.auth("hsrc", reg.msisdn, "ad-1", "imei", "1.2.15", "zh_TW", null, "b", "m").session);
    }

    /** Signs in and fills the offer table from the server as start-up does. */
    public static void loadOffers() throws Exception {
        signIn();
        DbTableAdv.update(Api.storeCouponList(Pref.getSession(), STORE).advList);
        DbTableAdv.update(Api.advPromo(Pref.getSession()).advList);
    }

    /** Runs the main looper, to which the app's threads post, until cond holds; at most 10 s. */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
