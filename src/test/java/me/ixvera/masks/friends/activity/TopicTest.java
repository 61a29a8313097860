package me.ixvera.masks.friends.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import me.ixvera.masks.AppTest;
import me.ixvera.masks.Globals;
import me.ixvera.masks.activity.*;
import me.ixvera.masks.api.*;
import me.ixvera.masks.service.*;
import me.ixvera.masks.utils.HttpUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import stubs.Servers;

/**
 * Two users with each other in their address books: the app runs as b, a acts over HTTP with his
 * own token. Drives the app's background work.
 */
public abstract class TopicTest extends AppTest {
    /**
     * Static, so each test's users get phone numbers not used before in this run.
     */
    static int n;
    long a, b;
    String tokenA, phoneA;

    /**
     * Also called inside tests before each step that needs a new sync.
     */
    @Before
    public void freeTopicSync() throws Exception {
        // TopicAPI.syncTopic runs at most once in 10 s
        for (String f : new String[] {"syncTopicTime", "syncTopicRun"}) {
            Field x = TopicAPI.class.getDeclaredField(f);
            x.setAccessible(true);
            // A cleared run flag and a zero time let the next syncTopic run at once.
            x.set(null, f.endsWith("Run") ? (Object) false : (Object) 0L);
        }
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as on a phone
    }

    void twoUsers() throws Exception {
        twoUsers("1393000");
    }

    /** Users a and b, in each other's address books, on numbers of the given range. */
    void twoUsers(String range) throws Exception {
        // The range plus a 4-digit counter. For example, "1393000" with n = 1 gives "13930000001".
        phoneA = String.format(range + "%04d", ++n);
        String phoneB = String.format(range + "%04d", ++n);
        a = Servers.api.addUser(phoneA, "pa");
        b = Servers.api.addUser(phoneB, "pb");
        Servers.api.addContacts(a, phoneB);
        Servers.api.addContacts(b, phoneA);
        // a signs in only to get his token. b signs in last, so the app runs as b.
        signIn(phoneA, "pa");
        tokenA = Globals.token;
        signIn(phoneB, "pb");
    }

    /** A request of a's (from his own phone) to the API stand-in. */
    JSONObject asA(String path, String body) throws Exception {
        // The body must already be form-encoded.
        return post(path, body + "&token=" + tokenA);
    }

    static JSONObject post(String path, String body) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(HttpUtil.getApiURL(path)).openConnection();
        h.setDoOutput(true);
        h.getOutputStream().write(body.getBytes());
        return new JSONObject(new String(h.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** A topic of the user with this token; type 1 reveals after 24 h. */
    static long topic(String token, String text, int type) throws Exception {
        // continueTime is in hours: 0 for type 0, 24 for type 1. "%23" is the form-encoded "#".
        return post("topic/create.json", "nickname=" + URLEncoder.encode("蒙面人", "UTF-8") + "&descripte=" + URLEncoder.encode(text, "UTF-8")
                + "&background=%23336699&topicType=" + type + "&continueTime=" + 24 * type + "&token=" + token)
                .getJSONObject("topic").getLong("id");
    }

    long topicOfA(String text, int type) throws Exception {
        return topic(tokenA, text, type);
    }

    void replyOfA(long topic, String msg, long replyTo) throws Exception {
        // Level 2 is a reply to the user replyTo, level 0 a reply to the topic.
        asA("reply/create.json", "msgType=0&topicId=" + topic + "&level=" + (replyTo > 0 ? 2 : 0) + "&msg="
                + URLEncoder.encode(msg, "UTF-8") + "&replyTo=" + replyTo);
    }

    /** Runs the UI thread and the queued ChatService work (not the XMPP start) until c holds. */
    static void await(Callable<Boolean> c) throws Exception {
        // 15 s before the wait fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Only these two actions are run. Any other started service is taken off the queue
                // and dropped.
                if ("batchQueue".equals(i.getAction()) || "getTopicDeleteById".equals(i.getAction())) {
                    Robolectric.buildService(ChatService_.class, i).create().get().onHandleIntent(i);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (c.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause lets background HTTP work move on between checks.
            SystemClock.sleep(30);
        }
    }

    /**
     * Takes the next started activity. It throws if none was started.
     */
    static Intent next(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    static void tap(View v, int id) { v.findViewById(id).performClick(); }

    static void connect() throws Exception {
        XMPP_.getInstance_(RuntimeEnvironment.getApplication()).authenticate();
        await(() -> XMPP.connectFlag);
    }

    /** Closes the XMPP session without the app logging in again (as on logout). */
    static void disconnect() {
        // exit is set only around the disconnect. Left true, it would hold back later logins.
        BaseActivity.exit = true;
        XMPP_.getInstance_(RuntimeEnvironment.getApplication()).disconnect();
        // Cleared here, so that a later connect() waits for a new login.
        XMPP.connectFlag = false;
        BaseActivity.exit = false;
    }

    /** A finger drag down (dy > 0) from the top of v. */
    static void pull(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        // Six events 10 ms apart: down, four moves, up. For example, dy = 200 gives y = 10, 60,
        // 110, 160, 210, 210.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 20, 10 + dy * Math.min(i, 4) / 4, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
