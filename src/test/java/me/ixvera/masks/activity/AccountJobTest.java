package me.ixvera.masks.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import me.ixvera.masks.AppTest;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.service.ChatService_;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.service.XMPP_;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Helpers for the account jobs: waiting on background work, the started screens and services. */
public abstract class AccountJobTest extends AppTest {

    static Application app() { return RuntimeEnvironment.getApplication(); }

    @Before
    public void clean() {
        // These are static and would otherwise carry over from the previous test.
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(app()).clearStartedServices();
        ShadowToast.reset();
        BaseActivity.exit = false;
        Consts.LoginFromOther = false;
        RegistActivity.time = 0;
    }

    @After
    public void logOut() {
        Globals.resetGlobas(); // not logged in: the disconnect below does not reconnect
        XMPP_.getInstance_(app()).disconnect();
        // The flag is cleared only after the disconnect.
        XMPP.connectFlag = false;
    }

    /** Runs the main looper and waits (up to 10 s) for background work to make c true. */
    static void waitFor(BooleanSupplier c) throws InterruptedException {
        // 400 rounds of 25 ms give 10 s. The looper is idled each round so posted results land.
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", c.getAsBoolean());
    }

    /** The next screen started (by any activity), or null. */
    static Intent nextActivity() { return shadowOf(app()).getNextStartedActivity(); }

    static void assertStarted(Class<?> screen, Intent i) {
        assertNotNull("no screen started", i);
        assertEquals(screen.getName(), i.getComponent().getClassName());
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Runs, by hand, the ChatService action last started with this name. */
    static void runChatService(String action) {
        // The last started intent with the action wins, and it stays in the started list.
        Intent found = null;
        for (Intent i : shadowOf(app()).getAllStartedServices()) {
            if (action.equals(i.getAction())) found = i;
        }
        assertNotNull("ChatService " + action + " not started", found);
        Robolectric.buildService(ChatService_.class, found).create().get().onHandleIntent(found);
    }
}
