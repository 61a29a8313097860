/*
 * Robolectric tests for the main tabs screen. They cover the page chosen by the currIndex extra,
 * the embedded contacts page, the return to the secret letter page, the buttons that open other
 * screens, the unread badges driven by bus events, exit on a second Back, and the return to login
 * when the account signs in elsewhere. The class extends AppTest rather than AccountJobTest. Each
 * test builds the screen through tabs, and close disconnects LetterPeer and destroys the screen
 * afterwards.
 */
package me.ixvera.masks.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import me.ixvera.masks.AppTest;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.LetterPeer;
import me.ixvera.masks.R;
import me.ixvera.masks.charm.CharmActivity_;
import me.ixvera.masks.contact.PhoneContactListActivity_;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.event.MLUnreadChangeEvent;
import me.ixvera.masks.event.MsgHasChangeEvent;
import me.ixvera.masks.event.ReFreshBubbleUnreadNum;
import me.ixvera.masks.friends.activity.TopicListActivity_;
import me.ixvera.masks.paopao.MainActivity_;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TabsMainActivityTest extends AppTest {
    /**
     * Set by tabs and destroyed in close after each test, so every test must call tabs.
     */
    ActivityController<TabsMainActivity_> c;

    @After
    public void close() {
        LetterPeer.disconnectApp();
        c.destroy();
    }

    TabsMainActivity_ tabs(Intent i) {
        c = Robolectric.buildActivity(TabsMainActivity_.class, i).setup();
        // Idling the main looper runs the work the screen posted during setup before the test
        // looks at its views.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    static String started(TabsMainActivity_ a) {
        // Takes the next started activity from this activity's shadow, which removes it. Repeated
        // calls therefore see the started screens one after another.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Posts the event on Consts.BUS, then idles the main looper so any work it posted there
     * finishes before the assertions.
     */
    static void post(Object event) {
        Consts.BUS.post(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores a Msg owned by the signed-in user with the given type, session id and count. It reads
     * Globals.userId, so it must run after signIn.
     */
    static void tip(int type, String sessionId, int num) {
        Msg m = new Msg();
        m.type = type;
        m.sessionId = sessionId;
        m.num = num;
        m.msg = "提示";
        m.orwerId = Globals.userId;
        DAOBase.create(m);
    }

    @Test
    public void pagesFollowCurrIndexAndToSecretLetter() throws Exception {
        signIn("13910000201", "pw0201");
        // The connect flag is cleared so the screen has to start XMPP itself, which the end of the
        // test checks.
        XMPP.connectFlag = false;
        TabsMainActivity_ a = tabs(new Intent().putExtra("currIndex", 1));
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpage);
        // There are three pages, and currIndex 1 selects the middle one.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("通讯录", a.tab_text3.getText().toString());
        // the contacts page is the contacts screen itself, embedded
        assertTrue(a.localActivityManager.getActivity("contacts") instanceof PhoneContactListActivity_);
        assertSame(a.localActivityManager.getActivity("contacts").getWindow().getDecorView(), a.views.get(2));
        a.findViewById(R.id.tab_text3).performClick();
        assertEquals(2, pager.getCurrentItem());
        // back from a chat (ChatActivity.finish)
        TabsMainActivity.toSecretLetter = true;
        // A new intent with toSecretLetter set moves the pager to page 0 and clears the flag.
        c.newIntent(new Intent(a, TabsMainActivity_.class));
        assertEquals(0, pager.getCurrentItem());
        assertFalse(TabsMainActivity.toSecretLetter);
        // XMPP was not connected, so the screen started it
        LetterPeer.runService("");
        assertTrue(XMPP.connectFlag);
    }

    @Test
    public void foundPageAndMeOpenTheirScreens() throws Exception {
        signIn("13910000202", "pw0202");
        TabsMainActivity_ a = tabs(null);
        // Each click is followed by started, which removes that intent, so the four screens are
        // checked in turn.
        a.findViewById(R.id.friends_layout).performClick();
        assertEquals(TopicListActivity_.class.getName(), started(a));
        a.findViewById(R.id.bubble_rl).performClick();
        assertEquals(MainActivity_.class.getName(), started(a));
        a.findViewById(R.id.gifts).performClick();
        assertEquals(CharmActivity_.class.getName(), started(a));
        a.findViewById(R.id.me).performClick();
        assertEquals(SettingActivity_.class.getName(), started(a));
    }

    @Test
    public void badgesFollowTheEventsThatCarryThem() throws Exception {
        signIn("13910000203", "pw0203");
        TabsMainActivity_ a = tabs(null);
        // With no stored data all three badges start hidden.
        assertEquals(View.GONE, a.secret_num_total.getVisibility());
        assertEquals(View.GONE, a.found_new.getVisibility());
        assertEquals(View.GONE, a.contact_new.getVisibility());
        // a new comment on a topic (ReplyAPI makes the tip, then posts the change)
        tip(-1, "-1:31", 2);
        post(new MsgHasChangeEvent());
        assertEquals(View.VISIBLE, a.found_new.getVisibility());
        assertEquals(View.VISIBLE, a.friend_new.getVisibility());
        // more than 99 unread bubble messages show the "99+" image
        tip(100, "2031,甲;乙;PP,1", 120);
        post(new ReFreshBubbleUnreadNum());
        assertEquals(View.VISIBLE, a.bubble_notification.getVisibility());
        // With 120 unread, above 99, the badge is shown but its text is empty.
        assertEquals("", a.bubble_notification.getText().toString());
        // a charm message left for me
        Contact cnt = new Contact();
        cnt.phone = "13910000299";
        cnt.unreadMsgnum = 1;
        DAOBase.create(cnt);
        post(new MLUnreadChangeEvent());
        assertEquals(View.VISIBLE, a.gift_new.getVisibility());
        assertEquals(View.VISIBLE, a.contact_new.getVisibility());
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() throws Exception {
        signIn("13910000204", "pw0204");
        TabsMainActivity_ a = tabs(null);
        // As on the splash, the first Back only shows a toast, and the second, sent at once, opens
        // the home screen and finishes.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次返回键,可直接退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
    }

    @Test
    public void signedInOnAnotherPhoneGoesBackToLogin() throws Exception {
        signIn("13910000205", "pw0205");
        // Both flags are reset so the result depends only on this run.
        Consts.LoginFromOther = false;
        XMPP.connectFlag = false;
        TabsMainActivity_ a = tabs(null);
        // the same account logs in on another phone, so this phone's token stops working
        HttpUtil.post("user/login.jspx", "deviceId=another-phone&password=pw0205&mobile=13910000205", false);
        LetterPeer.runService("");
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        assertEquals("你的账号已在别处登录，请重新登录", login.getStringExtra("errorMsg"));
        assertTrue(a.isFinishing());
        assertFalse(Globals.isLogin());
    }
}
