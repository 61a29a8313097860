/*
 * Robolectric tests for registration: the two-step phone-code flow, one-key register from the
 * SIM's subscriber id or line number, the refusals when there is no SIM, server failures, and the
 * invite guide shown after registering. sim sets what the phone reports before a screen reads it,
 * openRegister follows the splash path, and fill types the code and both passwords and submits.
 * Results are checked in Globals, in the server's records, in sent text messages, in toasts and in
 * the next started activity.
 */
package me.ixvera.masks.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.reflect.Field;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.api.UserAPI;
import me.ixvera.masks.contact.InviteContactListActivity_;
import me.ixvera.masks.daos.ChatDAO;
import me.ixvera.masks.service.ChatService_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.Servers;

public class RegistActivityTest extends AccountJobTest {

    static void sim(String imsi, String line1) {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId(imsi);
        shadowOf(tm).setLine1Number(line1);
    }

    /** The register screen as the splash's login page opens it on a phone with a SIM. */
    static ActivityController<RegistActivity_> openRegister() throws Exception {
        sim("460001234567801", null);
        ActivityController<SplashActivity_> splash = Robolectric.buildActivity(SplashActivity_.class).setup();
        // The splash learns after start whether a SIM is present, so the register click waits for
        // haveSim. Clicked too early, it would give the no-SIM toast checked in
        // oneKeyRegisterByLineNumberAndNoSimChecks.
        waitFor(() -> splash.get().haveSim);
        splash.get().pageStart.findViewById(R.id.register).performClick();
        // The register intent is taken before the splash is destroyed and is then handed to
        // RegistActivity_.
        Intent i = nextActivity();
        splash.destroy();
        return Robolectric.buildActivity(RegistActivity_.class, i).setup();
    }

    /**
     * On the second step the name field holds the verification code. One-key register passes an
     * empty code because it asks for none.
     */
    static void fill(RegistActivity_ a, String code, String pwd1, String pwd2) {
        a.name.setText(code);
        a.pwd1.setText(pwd1);
        a.pwd2.setText(pwd2);
        a.ok.performClick();
    }

    @Test
    public void registerWithPhoneCode() throws Exception {
        ActivityController<RegistActivity_> c = openRegister();
        RegistActivity_ a = c.get();
        assertEquals("手机验证", a.title_name.getText().toString());
        a.phone_number.setText("13900000201");
        a.ok.performClick();
        // Once a code is requested the title switches to the verification step. The code the
        // server recorded, read through lastCode, is then typed in.
        waitFor(() -> "验证登录".contentEquals(a.title_name.getText()));
        fill(a, Servers.api.lastCode("13900000201"), "secret201", "secret201");
        waitFor(() -> a.isFinishing());
        assertStarted(GuideInviteActivity_.class, nextActivity());
        assertEquals(Servers.api.registered("13900000201"), Globals.userId);
        assertEquals("13900000201", Globals.mobile);
        assertNotNull(ChatDAO.findByPid("1;疯狂的小秘书;" + Globals.userId)); // the welcome letter
        c.destroy();
    }

    @Test
    public void phoneCodeChecks() throws Exception {
        Servers.api.addUser("13900000202", "secret202");
        ActivityController<RegistActivity_> c = openRegister();
        RegistActivity_ a = c.get();
        // An empty number is refused before any request is made.
        a.ok.performClick();
        waitFor(() -> "请输入手机号码".equals(toast()));
        a.phone_number.setText("13900000202");
        a.ok.performClick();
        waitFor(() -> "用户已经存在，请用其他手机号注册".equals(toast()));
        a.phone_number.setText("13900000203");
        a.ok.performClick();
        waitFor(() -> "验证登录".contentEquals(a.title_name.getText()));
        fill(a, "", "secret203", "secret203");
        waitFor(() -> "请输入验证码".equals(toast()));
        // A password of five digits plus a trailing space is refused as too short.
        fill(a, "1", "12345 ", "12345 ");
        waitFor(() -> "密码长度应大于6位".equals(toast()));
        fill(a, "1", "secret203", "secret204");
        waitFor(() -> "两次密码输入不一致，请重新输入密码".equals(toast()));
        // Code "1" passes every local check but the server rejects it, and the number stays
        // unregistered.
        fill(a, "1", "secret203", "secret203");
        waitFor(() -> "验证码错误".equals(toast()));
        assertEquals(0, Servers.api.registered("13900000203"));
        assertTrue(shadowOf(app()).getAllStartedServices().stream()
                .noneMatch(i -> ChatService_.ACTION_INIT_XMPP.equals(i.getAction()))); // no XMPP login
        a.btn_back.performClick(); // back to the phone step
        assertEquals("手机验证", a.title_name.getText().toString());
        c.destroy();
    }

    @Test
    public void oneKeyRegisterTextsTheSimIdToTheServer() throws Exception {
        // The private static field is set to 0 through reflection before the flow starts, so a
        // value left by another test cannot change this one.
        Field resend = UserAPI.class.getDeclaredField("reGetSmsRegisterMobile");
        resend.setAccessible(true);
        resend.setLong(null, 0);
        sim("460001234567802", null);
        ActivityController<LoginActivity_> login = LoginActivityTest.openLogin();
        // gain_pwd opens a dialog offering to register again with the old number. Its sure button
        // starts the register screen in one-key mode, as the title shows.
        login.get().gain_pwd.performClick();
        TextView content = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content);
        assertEquals("忘记密码时，可用原手机号重新注册", content.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        ActivityController<RegistActivity_> c = Robolectric.buildActivity(RegistActivity_.class, nextActivity()).setup();
        RegistActivity_ a = c.get();
        assertEquals("一键注册", a.title_name.getText().toString());
        fill(a, "", "secret2", "secret3");
        waitFor(() -> "两次密码输入不一致，请重新输入密码".equals(toast()));
        // A password containing & and + checks that the form encoding keeps these characters,
        // which the login by id below confirms.
        fill(a, "", "se&cret+2", "se&cret+2");
        waitFor(() -> a.isFinishing());
        assertStarted(GuideInviteActivity_.class, nextActivity());
        assertTrue(Globals.isLogin());
        assertTrue(UserAPI.doLoginById()); // the server keeps the password as typed
        // the server has no number for this SIM yet: the phone texts "<imsi>" to the number it names
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(ApiServer.SMS_RECEIVER, sms.getDestinationAddress());
        // The text is the IMSI in angle brackets, and that same text is then given to receiveSms.
        assertEquals("<460001234567802>", sms.getText());
        login.destroy();
        c.destroy();
        // once the text reaches the server, the settings screen finds out the number (J69)
        assertTrue(Servers.api.receiveSms("13900000205", sms.getText()));
        ActivityController<SettingActivity_> s = Robolectric.buildActivity(SettingActivity_.class).setup();
        TextView mobile = (TextView) s.get().findViewById(R.id.mobileNum);
        // The settings screen first shows a placeholder while it asks the server, and the field
        // later changes to the number.
        assertEquals("正在获取您的手机号...", mobile.getText().toString());
        waitFor(() -> "13900000205".contentEquals(mobile.getText()));
        s.destroy();
    }

    @Test
    public void oneKeyRegisterByLineNumberAndNoSimChecks() throws Exception {
        // With no IMSI but a line number, one-key register uses the number itself. The screen is
        // built straight from an intent with isQuicLogin set to true, without the splash.
        sim(null, "13900000204");
        ActivityController<RegistActivity_> c = Robolectric.buildActivity(RegistActivity_.class,
                new Intent(app(), RegistActivity_.class).putExtra("isQuicLogin", true)).setup();
        fill(c.get(), "", "secret204", "secret204");
        waitFor(() -> c.get().isFinishing());
        assertStarted(GuideInviteActivity_.class, nextActivity());
        assertEquals(Servers.api.registered("13900000204"), Globals.userId);
        assertEquals("13900000204", Globals.mobile);
        c.destroy();

        // The session is cleared before the no-SIM half. With neither value present, register on
        // the splash and gain_pwd on the login screen both refuse, and nothing new is started.
        Globals.resetGlobas();
        sim(null, null);
        ActivityController<SplashActivity_> splash = Robolectric.buildActivity(SplashActivity_.class).setup();
        splash.get().pageStart.findViewById(R.id.register).performClick();
        assertEquals("未检测到手机卡，请确认您的手机是否有手机卡，否则您的朋友无法找到您！！", toast());
        splash.get().pageStart.findViewById(R.id.loging).performClick();
        ActivityController<LoginActivity_> login = Robolectric.buildActivity(LoginActivity_.class, nextActivity()).setup();
        login.get().gain_pwd.performClick();
        waitFor(() -> "未检测到手机卡，无法进行操作".equals(toast()));
        assertNull(nextActivity());
        login.destroy();
        splash.destroy();
    }

    @Test
    public void oneKeyRegisterTheServerCannotAnswerStaysOnTheScreen() throws Exception {
        String[][] byImsiOrLine1 = {{"460001234567806", null, "registBySimId.jspx"},
                                    {null, "13900000206", "registByMobile.jspx"}};
        for (String[] k : byImsiOrLine1) {
            sim(k[0], k[1]);
            Servers.api.setDown(k[2], true);
            try {
                ActivityController<RegistActivity_> c = Robolectric.buildActivity(RegistActivity_.class,
                        new Intent(app(), RegistActivity_.class).putExtra("isQuicLogin", true)).setup();
                fill(c.get(), "", "secret206", "secret206");
                waitFor(() -> "注册失败，请稍后再试".equals(toast()));
                // When registration fails the screen stays open and starts nothing.
                assertFalse(c.get().isFinishing());
                assertNull(nextActivity());
                c.destroy();
            } finally {
                Servers.api.setDown(k[2], false);
            }
            // The toast history is cleared between rows, so the second row's waitFor cannot match
            // the first row's toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void inviteGuideSharesToQqOrOpensContactsOrMainTabs() {
        ActivityController<GuideInviteActivity_> c = Robolectric.buildActivity(GuideInviteActivity_.class).setup();
        GuideInviteActivity_ a = c.get();
        // qq_invite sets the share platform and text on mc. contact_invite opens the invite
        // contact list. cancel opens main tabs, and only after cancel is the guide checked as
        // finishing.
        a.qq_invite.performClick();
        assertEquals(SHARE_MEDIA.QQ, a.mc.getSharePlatform());
        assertEquals("卸下面具，做真实的自己。", a.mc.getShareContent());
        a.contact_invite.performClick();
        assertStarted(InviteContactListActivity_.class, nextActivity());
        a.cancel.performClick();
        assertStarted(TabsMainActivity_.class, nextActivity());
        assertTrue(a.isFinishing());
        c.destroy();
    }
}
