package me.ixvera.masks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import me.ixvera.masks.api.UserAPI;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.service.XMPP_;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import stubs.Servers;

/**
 * Base of the tests that talk to the stand-in servers: starts them once, points the app at them
 * and starts each test logged out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The servers are started once per test class, not once per test.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Before
    public void pointApp() {
        // Globals are static, so they are reset before each test and mobile is cleared as well.
        Globals.resetGlobas();
        Globals.mobile = null;
        // an XMPP session left by an earlier test would bring its pushes into this one
        XMPP.connectFlag = false;
        // connectFlag is cleared first, then the session is dropped.
        XMPP_.getInstance_(RuntimeEnvironment.getApplication()).disconnect();
        Servers.pointApp();
    }

    /** Lets the test's background work (@Background) and its UI posts end inside the test. */
    @After
    public void drainBackground() throws Exception {
        // Waits up to 250 x 20 ms = 5 s for running background tasks to end, then runs what they
        // posted to the main looper.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        for (int i = 0; i < 250 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An account on the API stand-in, logged in through the app's own login call. */
    public static long signIn(String mobile, String password) throws Exception {
        // The account is added only if the mobile is unknown. An existing account keeps the
        // password it was added with.
        if (Servers.api.registered(mobile) == 0) {
            Servers.api.addUser(mobile, password);
        }
        JSONObject json = UserAPI.doLoginImpl(mobile, password);
        UserAPI.saveInfo(json, password, true, mobile);
        // This is the id the saved login left in Globals.userId.
        return Globals.userId;
    }
}
