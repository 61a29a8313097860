/*
 * Robolectric tests for the splash screen. They cover the intro pages and dots on a new install,
 * the jump to main tabs with a saved session, exit on a second Back, account creation through
 * qqlogin and its failure, and the update offer with download and install. The update tests zero
 * Updater's private lastCheckUpdateTime through reflection so that a check runs, and set the
 * server's latest version. They put version 1.0 back in finally.
 */
package me.ixvera.masks.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.utils.Updater;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.Servers;

public class SplashActivityTest extends AccountJobTest {

    @Test
    public void newInstallShowsIntroPagesThenLogin() {
        ActivityController<SplashActivity_> c = Robolectric.buildActivity(SplashActivity_.class).setup();
        SplashActivity_ a = c.get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        // three intro pictures and the login page, one dot each, the first lit
        assertEquals(4, pager.getAdapter().getCount());
        // The login page is the fourth view, at pager index 3, the last one.
        assertSame(a.pageStart, a.viewList.get(3));
        LinearLayout dots = (LinearLayout) a.findViewById(R.id.viewGroup);
        assertEquals(4, dots.getChildCount());
        // Moving to page 3 lights dot 3 with roll_right and leaves dot 0 with roll_left.
        pager.setCurrentItem(3);
        assertEquals(R.drawable.roll_right, shadowOf(dots.getChildAt(3).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.roll_left, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        a.pageStart.findViewById(R.id.loging).performClick();
        assertStarted(LoginActivity_.class, nextActivity());
        c.destroy();
    }

    @Test
    public void loggedInUserGoesToMainTabsAndXmppConnects() throws Exception {
        long id = signIn("13900000001", "pass01");
        ActivityController<SplashActivity_> c = Robolectric.buildActivity(SplashActivity_.class).setup();
        // With a saved session the splash finishes during setup and starts main tabs with no
        // click.
        assertTrue(c.get().isFinishing());
        assertStarted(TabsMainActivity_.class, nextActivity());
        // initXMPP: user/loginById.jspx, then TLS and SASL as the user id
        runChatService("");
        // Both the client's connect flag and the server's view must agree before the test passes.
        waitFor(() -> XMPP.connectFlag && Servers.xmpp.isOnline(id));
        c.destroy();
    }

    @Test
    public void secondBackWithinThreeSecondsExits() {
        ActivityController<SplashActivity_> c = Robolectric.buildActivity(SplashActivity_.class).setup();
        SplashActivity_ a = c.get();
        // The first Back only shows a toast. The second is sent straight after, inside the time
        // window, and starts the home-screen intent and finishes the splash.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次返回键,可直接退出程序", toast());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = nextActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
        c.destroy();
    }

    @Test
    public void qqLoginMakesAnAccountAndConnects() throws Exception {
        ActivityController<SplashActivity_> c = Robolectric.buildActivity(SplashActivity_.class).setup();
        SplashActivity_ a = c.get();
        // The click makes the server register a new account, and the session it returns is stored
        // in Globals.
        a.pageStart.findViewById(R.id.qqlogin).performClick();
        waitFor(() -> a.isFinishing());
        assertTrue(Globals.isLogin());
        assertStarted(TabsMainActivity_.class, nextActivity());
        // XMPP logs in with the password the server made for the QQ account
        runChatService("");
        // The id comes from Globals.userId because it is only known after the server creates the
        // account.
        waitFor(() -> Servers.xmpp.isOnline(Globals.userId));
        c.destroy();
    }

    @Test
    public void qqLoginTheServerCannotAnswerClosesTheDialog() throws Exception {
        // Marking this path down makes the qqlogin request fail. The progress dialog must then be
        // dismissed while the splash stays open.
        Servers.api.setDown("qq/register.jspx", true);
        try {
            ActivityController<SplashActivity_> c = Robolectric.buildActivity(SplashActivity_.class).setup();
            SplashActivity_ a = c.get();
            a.pageStart.findViewById(R.id.qqlogin).performClick();
            waitFor(() -> "登陆失败，请稍后再试".equals(toast()));
            assertFalse(a.progressDialog.isShowing());
            assertFalse(a.isFinishing());
            c.destroy();
        } finally {
            Servers.api.setDown("qq/register.jspx", false);
        }
    }

    @Test
    public void newerVersionOnServerIsOfferedDownloadedAndInstalled() throws Exception {
        Servers.api.setLatestVersion("9.9", "修复问题");
        Field last = Updater.class.getDeclaredField("lastCheckUpdateTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        // The file the update is expected to download to, named after version 9.9 in the cache's
        // apks folder. It is deleted in finally so the next run starts without it.
        File apk = new File(BaseApplication.getCacheFile(), "apks/huixinapk_masks9.9.apk");
        try {
            ActivityController<SplashActivity_> c = Robolectric.buildActivity(SplashActivity_.class).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("发现新版本 9.9", dialogText(R.id.title));
            assertEquals("修复问题", dialogText(R.id.content));
            ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
            // The download runs off the main thread. When it completes, an ACTION_VIEW intent for
            // that exact file is started.
            waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
            Intent install = nextActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(apk.getAbsolutePath(), install.getData().getPath());
            c.destroy();
            // the next start finds the downloaded package and offers it again
            c = Robolectric.buildActivity(SplashActivity_.class).setup();
            // At this start the already downloaded file is offered for install at once, with a
            // different dialog text.
            assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
            assertEquals("新版本已下载完成，是否现在安装？", dialogText(R.id.content));
            c.destroy();
        } finally {
            Servers.api.setLatestVersion("1.0", "");
            apk.delete();
        }
    }

    @Test
    public void loggedInUserIsOfferedTheUpdateOnTheMainTabs() throws Exception {
        signIn("13900000006", "pass06");
        Servers.api.setLatestVersion("9.8", "新功能");
        Field last = Updater.class.getDeclaredField("lastCheckUpdateTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        try {
            ActivityController<SplashActivity_> c = Robolectric.buildActivity(SplashActivity_.class).setup();
            Intent toTabs = nextActivity();
            assertStarted(TabsMainActivity_.class, toTabs);
            drainBackground(); // the local stand-in answers while the splash is closing
            // No update dialog appears on the splash while a session exists. The offer appears
            // only once TabsMainActivity_ is built from the captured intent.
            assertNull(ShadowDialog.getLatestDialog());
            c.destroy();
            ActivityController<TabsMainActivity_> tabs = Robolectric.buildActivity(TabsMainActivity_.class, toTabs).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("发现新版本 9.8", dialogText(R.id.title));
            assertEquals("新功能", dialogText(R.id.content));
            tabs.destroy();
        } finally {
            Servers.api.setLatestVersion("1.0", "");
        }
    }

    /**
     * Reads the text of the given view inside the latest dialog. A dialog must have been shown, or
     * the call fails with a NullPointerException.
     */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
