/*
 * Robolectric tests that drive the login screen end to end against the local API and XMPP servers
 * held in Servers. Each test reaches the screen the way a user does, types a phone number and
 * password and clicks ok. It then checks the session in Globals, the next started activity and the
 * toasts. Later tests take the network away, or have a second device log in with the same account,
 * and put back any shared state they change.
 */
package me.ixvera.masks.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.XMPP;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.Servers;

public class LoginActivityTest extends AccountJobTest {

    /** The login screen as the splash's login page opens it. */
    static ActivityController<LoginActivity_> openLogin() {
        // The splash is built and its loging button clicked, so the login screen gets the intent
        // the splash itself sends. That intent is read after the splash is destroyed and is used
        // to build LoginActivity_.
        ActivityController<SplashActivity_> splash = Robolectric.buildActivity(SplashActivity_.class).setup();
        splash.get().pageStart.findViewById(R.id.loging).performClick();
        splash.destroy();
        return Robolectric.buildActivity(LoginActivity_.class, nextActivity()).setup();
    }

    @Test
    public void loginWithPhoneAndPasswordOpensMainTabsAndConnects() throws Exception {
        // addUser returns the id the server assigns, and after login Globals.userId must equal it.
        long id = Servers.api.addUser("13900000101", "secret1");
        ActivityController<LoginActivity_> c = openLogin();
        LoginActivity_ a = c.get();
        a.phone_number.setText("13900000101");
        a.pwd.setText("secret1");
        a.ok.performClick();
        // The login reply comes later, so the test waits for the screen to finish instead of
        // asserting right after the click.
        waitFor(() -> a.isFinishing());
        assertEquals(id, Globals.userId);
        assertEquals("13900000101", Globals.mobile);
        assertStarted(TabsMainActivity_.class, nextActivity());
        // A successful login also finishes the splash that opened the login screen, reached here
        // through its static instance.
        assertTrue(SplashActivity_.instance.isFinishing());
        // Running the chat service with an empty action starts the XMPP login. The server then
        // seeing the id online shows that the login worked.
        runChatService("");
        waitFor(() -> Servers.xmpp.isOnline(id));
        c.destroy();
    }

    @Test
    public void loginChecksAndServerRefusals() throws Exception {
        Servers.api.addUser("13900000102", "secret2");
        ActivityController<LoginActivity_> c = openLogin();
        LoginActivity_ a = c.get();
        // A ten-digit number fails the local phone check, so its toast is asserted at once without
        // waitFor. The blank password below is refused the same way.
        a.phone_number.setText("1390000010");
        a.pwd.setText("secret2");
        a.ok.performClick();
        assertEquals("请确认手机号是否正确", toast());
        a.phone_number.setText("13900000102");
        a.pwd.setText(" ");
        a.ok.performClick();
        assertEquals("请重新输入密码", toast());
        // A wrong password, and then an unknown number with that same wrong password, are judged
        // by the server, so their toasts are waited for.
        a.pwd.setText("wrong22");
        a.ok.performClick();
        waitFor(() -> "密码错误".equals(toast()));
        a.phone_number.setText("13900000103");
        a.ok.performClick();
        waitFor(() -> "用户未注册".equals(toast()));
        // After all four refusals no session exists and the screen stays open.
        assertFalse(Globals.isLogin());
        assertFalse(a.isFinishing());
        c.destroy();
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        // The current network info is saved and the active network set to null, so the app sees no
        // connection. The finally block restores it so later tests have a network.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            ActivityController<SplashActivity_> splash = Robolectric.buildActivity(SplashActivity_.class).setup();
            // Each of the three screens checks connectivity and shows its own message: the
            // splash's qqlogin button, login ok and register ok.
            splash.get().pageStart.findViewById(R.id.qqlogin).performClick();
            assertEquals("无网络链接\u032c", toast());
            splash.destroy();
            ActivityController<LoginActivity_> c = Robolectric.buildActivity(LoginActivity_.class).setup();
            c.get().phone_number.setText("13900000104");
            c.get().pwd.setText("secret4");
            c.get().ok.performClick();
            assertEquals("亲，网络有问题哦 ", toast());
            c.destroy();
            ActivityController<RegistActivity_> r = Robolectric.buildActivity(RegistActivity_.class).setup();
            r.get().phone_number.setText("13900000104");
            r.get().ok.performClick();
            waitFor(() -> "亲，网络没有连接哟".equals(toast()));
            // registered returns 0 for a number the server never saw, which shows no register
            // request went out.
            assertEquals(0, Servers.api.registered("13900000104"));
            r.destroy();
        } finally {
            shadowOf(cm).setActiveNetworkInfo(net);
        }
    }

    @Test
    public void anotherDevicesLoginIsToldApart() throws Exception {
        long id = signIn("13900000105", "secret5");
        // The service intent is started and then run, so this device holds an XMPP session before
        // the other device logs in.
        ChatService.intent().initXMPP().start();
        runChatService("");
        waitFor(() -> XMPP.connectFlag && Servers.xmpp.isOnline(id));
        // the same account logs in on another phone: API login, then XMPP; this connection is dropped
        otherDeviceLogin("13900000105", "secret5");
        // A second XMPP client logs in as the user id with the same password, as the other phone's
        // app would.
        XMPPTCPConnection other = new XMPPTCPConnection(new ConnectionConfiguration("127.0.0.1", Servers.xmpp.getPort()));
        other.connect();
        other.login(String.valueOf(id), "secret5");
        // user/loginDeviceId.json names the other device: no automatic login any more
        waitFor(() -> Consts.LoginFromOther);
        // After the switch the saved token and password are both cleared.
        assertNull(Globals.token);
        assertNull(Globals.password);
        other.disconnect();

        // starting again with a session the other device replaced: user/loginById.jspx refuses it
        signIn("13900000105", "secret5");
        otherDeviceLogin("13900000105", "secret5");
        // Both flags are reset so the restart begins clean. The session replaced by the second
        // otherDeviceLogin is then refused, which leaves the app logged out with XMPP unconnected.
        Consts.LoginFromOther = false;
        XMPP.connectFlag = false;
        ChatService.intent().initXMPP().start();
        runChatService("");
        assertFalse(Globals.isLogin());
        assertFalse(XMPP.connectFlag);
    }

    /**
     * Posts the API login form directly over HTTPS with deviceId other-phone, the way a different
     * phone would log in with this account.
     */
    static void otherDeviceLogin(String mobile, String password) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL("https://127.0.0.1:" + Servers.api.getPort()
                + "/api/user/login.jspx").openConnection();
        h.setDoOutput(true);
        try (OutputStream o = h.getOutputStream()) {
            o.write(("deviceId=other-phone&mobile=" + mobile + "&password=" + password).getBytes("UTF-8"));
        }
        // Requires a 200 answer, then closes the response stream.
        assertEquals(200, h.getResponseCode());
        h.getInputStream().close();
    }
}
