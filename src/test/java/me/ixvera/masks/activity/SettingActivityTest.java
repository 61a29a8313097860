/*
 * Robolectric tests for the settings screen and the feedback screen it opens. They cover the shown
 * number and version, the sound and vibration switches and their saving, sending feedback, logging
 * out, and the log upload offered to debug devices. Tests sign in through the AccountJobTest
 * helpers. Those that change shared statics or server flags restore them in finally.
 */
package me.ixvera.masks.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.ChatService_;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.utils.AppBaseUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.ApiServer;
import stubs.Servers;

public class SettingActivityTest extends AccountJobTest {

    static ActivityController<SettingActivity_> openSettings() {
        return Robolectric.buildActivity(SettingActivity_.class).setup();
    }

    @Test
    public void settingsShowMyNumberAndVersion() throws Exception {
        signIn("13900000301", "secret301");
        ActivityController<SettingActivity_> c = openSettings();
        SettingActivity_ a = c.get();
        assertEquals("13900000301", ((TextView) a.findViewById(R.id.mobileNum)).getText().toString());
        assertEquals("1.0", ((TextView) a.findViewById(R.id.ixvera_version)).getText().toString());
        a.findViewById(R.id.btn_back).performClick();
        assertStarted(TabsMainActivity_.class, nextActivity());
        assertTrue(a.isFinishing());
        c.destroy();
    }

    @Test
    public void soundAndVibrationSwitchesAreSaved() throws Exception {
        // Both notifications start on, so the voice switch first shows status 1.
        Globals.notifyVoice = 1;
        Globals.notifyShake = 1;
        ActivityController<SettingActivity_> c = openSettings();
        SettingActivity_ a = c.get();
        try {
            assertEquals(1, a.voice_switch.getStatus());
            a.voice_switch.performClick();
            assertEquals(0, Globals.notifyVoice);
            a.shake_switch.performClick();
            // Two clicks return the shake switch to its first value.
            a.shake_switch.performClick();
            // The values are changed only in memory, and load() then rereads the saved ones.
            // Getting voice 0 and shake 1 back shows the clicks were written to storage, not just
            // set in memory.
            Globals.notifyVoice = 1;
            Globals.notifyShake = 0;
            Globals.load();
            assertEquals(0, Globals.notifyVoice);
            assertEquals(1, Globals.notifyShake);
            // the Back key only closes the screen
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(a.isFinishing());
        } finally {
            // Sound is turned back on and saveAll writes it, so later tests start with the
            // default.
            Globals.notifyVoice = 1;
            Globals.saveAll();
            c.destroy();
        }
    }

    @Test
    public void feedbackIsSent() throws Exception {
        long id = signIn("13900000302", "secret302");
        ActivityController<SettingActivity_> c = openSettings();
        c.get().findViewById(R.id.rl_feedback).performClick();
        Intent i = nextActivity();
        assertStarted(SuggestionActivity_.class, i);
        ActivityController<SuggestionActivity_> s = Robolectric.buildActivity(SuggestionActivity_.class, i).setup();
        SuggestionActivity_ a = s.get();
        // An empty message is refused with a toast and is not sent.
        a.send_sug.performClick();
        assertEquals("说点什么吧", toast());
        a.et_content.setText("希望加个夜间模式 & 换肤");
        a.send_sug.performClick();
        // Right after a valid send the button is disabled, so it cannot be pressed again while the
        // request runs.
        assertFalse(a.send_sug.isEnabled());
        waitFor(() -> a.isFinishing());
        List<String> got = Servers.api.feedback();
        // The server records each feedback as the user id, a colon and the text, with the & kept
        // as typed.
        assertEquals(id + ":希望加个夜间模式 & 换肤", got.get(got.size() - 1));
        s.destroy();
        c.destroy();
    }

    @Test
    public void logOutDisconnectsAndShowsOnlyTheLoginPage() throws Exception {
        long id = signIn("13900000303", "secret303");
        ChatService.intent().initXMPP().start();
        runChatService("");
        waitFor(() -> Servers.xmpp.isOnline(id));
        ActivityController<SettingActivity_> c = openSettings();
        // Quitting clears the session at once. The XMPP disconnect is a separate service action,
        // run next.
        c.get().findViewById(R.id.btn_quit).performClick();
        assertFalse(Globals.isLogin());
        Intent i = nextActivity();
        assertStarted(SplashActivity_.class, i);
        runChatService(ChatService_.ACTION_DO_DISCONNECT);
        assertFalse(XMPP.connectFlag);
        waitFor(() -> !Servers.xmpp.isOnline(id));
        c.destroy();
        ActivityController<SplashActivity_> s = Robolectric.buildActivity(SplashActivity_.class, i).setup();
        // After logout the splash offers only the login page: the pager has one page, the dot row
        // is hidden and the splash does not finish.
        assertEquals(1, ((ViewPager) s.get().findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(View.GONE, s.get().findViewById(R.id.viewGroup).getVisibility());
        assertFalse(s.get().isFinishing());
        s.destroy();
    }

    @Test
    public void debugDeviceUploadsItsLog() throws Exception {
        signIn("13900000304", "secret304");
        Servers.api.setDebugDevice(AppBaseUtil.getDeviceId(), true);
        // The static flag is set to 0 before the screen opens and again afterwards, so a value
        // left by another test does not decide whether the button shows.
        SettingActivity.isDebugDevice = 0;
        try {
            ActivityController<SettingActivity_> c = openSettings();
            SettingActivity_ a = c.get();
            // The upload button shows only once the server has answered that this device is a
            // debug device.
            waitFor(() -> a.btn_log_upload.getVisibility() == View.VISIBLE);
            a.btn_log_upload.performClick();
            waitFor(() -> "上传日志OK.".equals(toast()));
            List<ApiServer.Upload> up = Servers.api.uploads();
            // The newest upload must carry this device's id and non-empty data.
            assertEquals(AppBaseUtil.getDeviceId(), up.get(up.size() - 1).deviceId());
            assertTrue(up.get(up.size() - 1).data().length > 0);
            c.destroy();
        } finally {
            Servers.api.setDebugDevice(AppBaseUtil.getDeviceId(), false);
            SettingActivity.isDebugDevice = 0;
        }
    }
}
