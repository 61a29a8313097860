/*
 * Drives the charm ranking and message-board screens against the local stub API server. User A is
 * signed in on the app, while user B acts through raw HTTP posts that carry B's token. Each setup
 * takes fresh numbers from the shared counter, registers A and B, links their contacts, logs B in
 * and signs A in. It then writes into the static throttle fields of CharmAPI and
 * CharmMessageParser by reflection, so the first download is not skipped. Async work is awaited by
 * until, which drains the main looper and runs queued ChatService intents in-process until a
 * condition holds. Server effects are read from B's charm/list.json, local ones through the DAOs.
 */
package me.ixvera.masks.charm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.ixvera.masks.AppTest;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.activity.ChatActivity_;
import me.ixvera.masks.api.CharmAPI;
import me.ixvera.masks.charm.view.TouchableSpan;
import me.ixvera.masks.daos.CharmMsgDAO;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.daos.UpUserDAO;
import me.ixvera.masks.data.CharmMsg;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.UpUser;
import me.ixvera.masks.service.CharmMessageParser;
import me.ixvera.masks.service.CharmMessageParser_;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.ChatService_;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.service.XMPP_;
import me.ixvera.masks.utils.ormlite.DAOBase;

import com.umeng.socialize.media.UMImage;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Servers;

/** The charm ranking and board (J49-J58, J90): the app is user A; user B, who holds A's number, acts from another phone. */
public class CharmTest extends AppTest {
    /**
     * Static, so it keeps counting across every test in the run; each setup takes three
     * consecutive values, keeping the numbers unique within a run.
     */
    static int seq = 1000;
    String a, b, c; // A, B (registered), C (A's contact, not registered)
    /**
     * Server ids that addUser returns for A and B, compared against userId, creator and replyId
     * fields in the server's answers.
     */
    long ia, ib;
    /**
     * Taken from B's login response and appended by asB to every request made as B.
     */
    String tokB;
    /**
     * Every controller built by ranking or board is kept here so close can destroy it after the
     * test.
     */
    final List<ActivityController<?>> opened = new LinkedList<>();

    @Before
    public void twoUsers() throws Exception {
        // Each number is the fixed prefix plus the counter; with seq at 1000, a is "13940001000",
        // b is "13940001001" and c is "13940001002", and seq is left at 1003.
        a = "1394000" + seq++; b = "1394000" + seq++; c = "1394000" + seq++;
        ia = Servers.api.addUser(a, "pw");
        ib = Servers.api.addUser(b, "pw");
        // A's list holds B and C. C is never registered, which the invite tests depend on.
        Servers.api.addContacts(ia, b, c);
        Servers.api.addContacts(ib, a);
        // Uses a device id of its own for B and keeps the "token" field of the JSON answer; a
        // failed login throws out of getString or post.
        tokB = post("user/login.jspx", "deviceId=devB&password=pw&mobile=" + b).getString("token");
        signIn(a, "pw");
        // Cleared after signing in, so the download that the screens start is not held back by a
        // timestamp from an earlier test.
        liftThrottles();
    }

    @After
    public void close() throws Exception {
        for (ActivityController<?> ac : opened) ac.destroy();
        // Cleared again so the static fields do not carry one test's state into the next.
        liftThrottles();
    }

    /**
     * Writes zero or false into four static fields by name through set. A name that stops matching
     * a declared field makes getDeclaredField throw NoSuchFieldException.
     */
    static void liftThrottles() throws Exception {
        set(CharmAPI.class, "getCharmInfoTime", 0L);
        set(CharmAPI.class, "ishaveme", false);
        set(CharmMessageParser.class, "charmDownTime", 0L);
        set(CharmMessageParser.class, "isStart", false);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void rankingListsContactsByLikesOpensBoardAndShares() throws Exception { // CharmActivity
        // B likes A before the ranking opens, so A's own row, which is row 0 and labelled "我",
        // already counts one like.
        asB("charm/upUser.json", "mobile=" + a);
        CharmActivity_ r = ranking();
        CharmView top = row(r, 0);
        assertEquals("我", top.name.getText().toString());
        assertEquals("1", top.up_count.getText().toString());
        assertEquals(View.INVISIBLE, top.notification.getVisibility());
        assertEquals(View.GONE, r.newmsg.getVisibility());
        // The share URL must end in type=1 and name set to A's server id.
        r.findViewById(R.id.layout_share).performClick();
        assertEquals("我的魅力集结号！", r.umShare.mController.getShareContent());
        assertTrue(r.umShare.url.endsWith("type=1&name=" + ia));
        assertNotNull(((UMImage) r.umShare.mController.getShareMedia()).getBitmap()); // the shot of the list
        // Opens the board of the contact at adapter index 1. The intent carries position 2, one
        // more than that index, which the board shows as the rank.
        r.attraction_list.performItemClick(row(r, 1), 1, 1);
        Intent next = shadowOf(r).getNextStartedActivity();
        assertEquals(CharmMsgActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(((Contact) r.adapter.getItem(1)).phone, next.getStringExtra("phone"));
        assertEquals(2, next.getIntExtra("position", 0));
    }

    @Test
    public void likeFromRanking() throws Exception { // J49
        CharmActivity_ r = ranking();
        // The row order follows the like counts, so B's row is searched for. B is one of the three
        // rows ranking waits for.
        int i = 0;
        while (!((Contact) r.adapter.getItem(i)).phone.equals(b)) i++;
        CharmView row = row(r, i);
        row.up_image.performClick();
        // The like button is disabled at once on click, before any server answer, so a second tap
        // cannot send another like.
        assertFalse(row.up_image.isClickable());
        // Waits until the newest local UpUser for B has sendOk 0 and a non-empty mask name (see
        // sent).
        until(() -> sent(UpUserDAO.findTopByMobile(b)));
        assertEquals("1", row.up_count.getText().toString());
        assertEquals(1, ContactDAO.findByPhone(b).upnum);
        // B's list shows A's like under "upuser", and the mask name there must equal the one
        // stored locally.
        JSONObject up = asB("charm/list.json", "time=0").getJSONArray("upuser").getJSONObject(0);
        assertEquals(ia, up.getLong("userId"));
        assertEquals(UpUserDAO.findTopByMobile(b).getFirst().userMaskName, up.getString("userMaskName"));
    }

    @Test
    public void boardShowsContactAndLikeFromBoard() throws Exception { // J50, J51
        // B writes on B's own board, encoded with Utils.encode; sync then stores it in A's
        // database before the board opens.
        asB("charm/saveCharmMsg.json", "mobile=" + b + "&msg=" + Utils.encode("大家好"));
        sync();
        CharmMsgActivity_ m = board(b, 5);
        assertEquals(b, m.name.getText().toString());
        // The rank text is the position extra passed by board, here 5.
        assertEquals("5", m.ranking.getText().toString());
        assertEquals("1", m.count_num.getText().toString());
        // The who-may-write option stays hidden on another user's board; chooseWhoMayWrite shows
        // it on A's own.
        assertEquals(View.GONE, m.my_pop_ly.getVisibility());
        assertEquals("大家好", content(m, 0));
        m.up_image.performClick();
        // The likers line must end with "(我)给TA点了1个赞", with at least one character before it.
        until(() -> m.upuserlist.getText().toString().matches(".+\\(我\\)给TA点了1个赞"));
        assertEquals("1", m.up_count.getText().toString());
        assertEquals(View.VISIBLE, m.link_view.getVisibility());
        assertEquals(ia, asB("charm/list.json", "time=0").getJSONArray("upuser").getJSONObject(0).getLong("userId"));
    }

    @Test
    public void leaveMessage() throws Exception { // J52
        CharmMsgActivity_ m = board(b, 2);
        m.charmMsgEditor.chat_UserInput.setText("你真好");
        m.charmMsgEditor.sendButton.performClick();
        // The input is cleared on send, before the request finishes.
        assertEquals("", m.charmMsgEditor.chat_UserInput.getText().toString());
        // Waits for both the list row and the stored message with sendOk 0, so the server has
        // taken it before B's list is read.
        until(() -> m.adapter.getCount() == 1 && sentMsg(b));
        assertEquals("你真好", content(m, 0));
        assertEquals("1", m.count_num.getText().toString());
        JSONObject got = asB("charm/list.json", "time=0").getJSONArray("liuyan").getJSONObject(0);
        assertEquals("你真好", got.getString("msg"));
        assertEquals(ia, got.getLong("creator"));
        // The mask name the server records for A must be the same one kept locally as
        // createMaskName.
        assertEquals(CharmMsgDAO.findByPhone(b).getFirst().createMaskName, got.getString("createMaskName"));
    }

    @Test
    public void replyToMessage() throws Exception { // J53, with the reply mask name sent as replyMaskName
        // The mask name the server gave B is kept to check the reply prefix and the replyMaskName
        // sent back.
        String maskB = asB("charm/saveCharmMsg.json", "mobile=" + a + "&msg=hi").getJSONObject("result").getString("createMaskName");
        sync();
        CharmMsgActivity_ m = board(a, 1);
        // A null convertView makes the adapter build a new item view, whose reply control is then
        // clicked.
        CharmMsgItemView item = (CharmMsgItemView) m.adapter.getView(0, null, m.listView);
        assertEquals(View.VISIBLE, item.reply.getVisibility());
        item.reply.performClick();
        // The reply click posts its work to the main looper; idle runs it before the prefix is
        // read.
        idle();
        assertEquals("回复 " + maskB + " :", m.charmMsgEditor.chat_UserInput.getText().toString());
        m.charmMsgEditor.chat_UserInput.append("谢谢");
        m.charmMsgEditor.sendButton.performClick();
        until(() -> m.adapter.getCount() == 2 && sentMsg(a));
        JSONArray got = asB("charm/list.json", "time=0").getJSONArray("liuyan");
        // Index 1 is A's reply; index 0 is B's original "hi".
        JSONObject reply = got.getJSONObject(1);
        assertEquals("谢谢", reply.getString("msg"));
        assertEquals(1, reply.getInt("type"));
        assertEquals(ib, reply.getLong("replyId"));
        assertEquals(maskB, reply.getString("replyMaskName"));
    }

    @Test
    public void colonInTextIsNoReplyPrefix() throws Exception { // J52, J53: only the "回复 <mask> :" prefix makes a reply
        asB("charm/saveCharmMsg.json", "mobile=" + a + "&msg=hi");
        sync();
        CharmMsgActivity_ m = board(a, 1);
        // Typed text with a colon but no reply prefix must go out whole with type 0.
        m.charmMsgEditor.chat_UserInput.setText("时间:明天");
        m.charmMsgEditor.sendButton.performClick();
        until(() -> m.adapter.getCount() == 2 && sentMsg(a));
        ((CharmMsgItemView) m.adapter.getView(1, null, m.listView)).reply.performClick();
        idle();
        m.charmMsgEditor.chat_UserInput.append("好:几点");
        m.charmMsgEditor.sendButton.performClick();
        until(() -> m.adapter.getCount() == 3 && sentMsg(a));
        JSONArray got = asB("charm/list.json", "time=0").getJSONArray("liuyan");
        assertEquals("时间:明天", got.getJSONObject(1).getString("msg"));
        assertEquals(0, got.getJSONObject(1).getInt("type"));
        assertEquals("好:几点", got.getJSONObject(2).getString("msg"));
        assertEquals(1, got.getJSONObject(2).getInt("type"));
    }

    @Test
    public void chatWithWriterOrLiker() throws Exception { // J54
        String maskB = asB("charm/saveCharmMsg.json", "mobile=" + a + "&msg=hi").getJSONObject("result").getString("createMaskName");
        asB("charm/upUser.json", "mobile=" + a);
        sync();
        CharmMsgActivity_ m = board(a, 1);
        // The expected session id is A's userId, a comma, A's mask, B's mask, "ML," and A's number
        // as a long in hex. For example, 13940001000 becomes 33ee388e8.
        String session = Globals.userId + ",[^;]+;" + maskB + ";ML," + Long.toHexString(Long.parseLong(a));
        ((CharmMsgItemView) m.adapter.getView(0, null, m.listView)).name.performClick();
        Intent chat = shadowOf(m).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        assertEquals(ib, chat.getLongExtra("userId", 0));
        assertTrue(chat.getStringExtra("sessionId").matches(session));
        Spannable likers = (Spannable) m.upuserlist.getText();
        // The likers line is a Spannable of TouchableSpans. B is the only liker, so the first span
        // is B's, and clicking it must open the same session as the writer's name.
        likers.getSpans(0, likers.length(), TouchableSpan.class)[0].onClick(m.upuserlist);
        chat = shadowOf(m).getNextStartedActivity();
        assertEquals(ib, chat.getLongExtra("userId", 0));
        assertTrue(chat.getStringExtra("sessionId").matches(session));
    }

    @Test
    public void chatSessionTakesTheNumberAsFormatted() { // L3: the ML session carries the plain number
        CharmMsgActivity_ m = board(b, 2);
        Utils.chat(m, "蓝狐狸", "+86 139-4000-0001", ib);
        String s = shadowOf(m).getNextStartedActivity().getStringExtra("sessionId");
        // The number handed over is "+86 139-4000-0001", yet the suffix is the hex of 13940000001,
        // 33ee38501. The country code and separators are dropped before the number is parsed.
        assertTrue(s.endsWith(";蓝狐狸;ML," + Long.toHexString(13940000001L)));
    }

    @Test
    public void deleteMessageAndBarWriter() throws Exception { // J55
        asB("charm/saveCharmMsg.json", "mobile=" + a + "&msg=" + Utils.encode("坏话"));
        sync();
        CharmMsgActivity_ m = board(a, 1);
        View row = m.adapter.getView(0, null, m.listView);
        // The long-click listener is called directly with the freshly built row, without any touch
        // handling.
        m.listView.getOnItemLongClickListener().onItemLongClick(m.listView, row, 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        View bar = d.findViewById(R.id.delete_black);
        // The option that also bars the writer is shown because A owns this board.
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        until(() -> m.adapter.getCount() == 0);
        JSONObject forB = asB("charm/list.json", "time=0");
        // After barring, B's list names A under "block", and the third field of A's result entry
        // is back to 0.
        assertEquals(a, forB.getJSONArray("block").getString(0));
        assertEquals(0, entry(forB, a).getInt(2));
        // B's next message to A's board is refused with state 10.
        assertEquals(10, asB("charm/saveCharmMsg.json", "mobile=" + a + "&msg=again").getInt("state"));
    }

    @Test
    public void deleteOwnMessageOnAnotherBoard() throws Exception { // J55: a writer deletes only, without barring
        // A writes on B's board with A's own token from Globals, keeping the server id to find the
        // local row later.
        long id = post("charm/saveCharmMsg.json", "mobile=" + b + "&msg=oops&token=" + Globals.token).getJSONObject("result").getLong("id");
        sync();
        CharmMsgActivity_ m = board(b, 2);
        m.listView.getOnItemLongClickListener().onItemLongClick(m.listView, m.adapter.getView(0, null, m.listView), 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        // On another user's board, A may delete A's own message but gets no bar option.
        assertEquals(View.GONE, d.findViewById(R.id.delete_black).getVisibility());
        d.findViewById(R.id.delete).performClick();
        until(() -> m.adapter.getCount() == 0);
        assertEquals(0, entry(asB("charm/list.json", "time=0"), b).getInt(2));
        // The local row is flagged isDelete 1 rather than removed, since findByMsgId still finds
        // it.
        assertEquals(1, CharmMsgDAO.findByMsgId(id).isDelete);
    }

    @Test
    public void chooseWhoMayWrite() throws Exception { // J56
        sync(); // my own row comes with the first download
        CharmMsgActivity_ m = board(a, 1);
        assertEquals(View.VISIBLE, m.my_pop_ly.getVisibility());
        // The popup is shown with the all-may-write choice marked; choosing layout_me closes it
        // and, once the request returns, sets Globals.msgVisibile to 1.
        m.my_pop_ly.performClick();
        assertTrue(m.pop.isShowing());
        assertEquals(View.VISIBLE, m.pop.getContentView().findViewById(R.id.img_all).getVisibility());
        m.pop.getContentView().findViewById(R.id.layout_me).performClick();
        assertFalse(m.pop.isShowing());
        until(() -> Globals.msgVisibile == 1);
        // B's write is then refused with state 10, and the first entry of B's "visibile" array
        // starts with A's number.
        assertEquals(10, asB("charm/saveCharmMsg.json", "mobile=" + a + "&msg=hi").getInt("state"));
        assertEquals(a, asB("charm/list.json", "time=0").getJSONArray("visibile").getJSONArray(0).getString(0));
    }

    @Test
    public void inviteContactWhoHasNotJoined() throws Exception { // J57
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // A subscriber ID and the READ_PHONE_STATE grant make the invite go by SMS rather than by
        // share.
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // C is not registered, so liking C's board opens the invite dialog instead of sending a
        // like.
        CharmMsgActivity_ m = board(c, 3);
        m.up_image.performClick();
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Ta还未加入面具\n赶紧邀请吧", ((TextView) d.findViewById(R.id.content)).getText().toString());
        d.findViewById(R.id.sure).performClick();
        Intent sms = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + c, sms.getData().toString());
        // The toast appears once the SMS intent has been started.
        assertEquals("邀请已发出，等待回应！", ShadowToast.getTextOfLatestToast());
        // not again soon, nor for a member or myself
        DialogUtils.ShowInviteDialog(ContactDAO.findByPhone(c), m);
        DialogUtils.ShowInviteDialog(ContactDAO.findByPhone(b), m);
        Contact me = new Contact();
        me.phone = a;
        // A contact row holding A's own number is stored so the invite check has a record for A.
        DAOBase.create(me);
        DialogUtils.ShowInviteDialog(me, m);
        // Since none of the three calls opened a dialog, the latest one is still the first invite
        // dialog.
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void inviteContactWithAPlusInTheNumber() throws Exception { // J57: a number kept with its "+" country code
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Contact hk = new Contact();
        // fmtMobile keeps the "+" and drops the spaces, as the smsto URI "+85261234567" shows.
        hk.phone = Utils.fmtMobile("+852 6123 4567");
        hk.setName("阿May");
        DAOBase.create(hk);
        CharmMsgActivity_ m = board(hk.phone, 3);
        m.up_image.performClick();
        until(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        assertEquals("smsto:+85261234567", shadowOf(m).getNextStartedActivity().getData().toString());
        assertEquals("邀请已发出，等待回应！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leaveBoard() { // J58
        CharmMsgActivity_ m = board(b, 2);
        // Back starts the ranking screen and finishes the board, rather than relying on the back
        // stack.
        m.btn_back.performClick();
        assertEquals(CharmActivity_.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    @Test
    public void charmSyncAfterLoginAndOnPush() throws Exception { // J90
        XMPP_ xmpp = XMPP_.getInstance_(RuntimeEnvironment.getApplication());
        try {
            // Both flags are reset before authenticate so that connectFlag turning true proves
            // this login succeeded.
            Consts.LoginFromOther = false;
            XMPP.connectFlag = false;
            xmpp.authenticate();
            until(() -> XMPP.connectFlag);
            // Starts the charm download the way it runs after login. A's own contact row then
            // carries the name "我".
            ChatService.intent().getCharmInfoService().start(); // as after login
            until(() -> Globals.lastDownCharmTime > 0);
            assertEquals("我", ContactDAO.findByPhone(a).name);
            set(CharmAPI.class, "getCharmInfoTime", 0L);
            long before = Globals.lastDownCharmTime;
            // B's write on A's board is pushed to A over XMPP, which starts a download.
            asB("charm/saveCharmMsg.json", "mobile=" + a + "&msg=one"); // pushed to A
            until(() -> Globals.lastDownCharmTime != before); // the download it starts, parsed
            assertEquals(1, CharmMsgDAO.findByPhone(a).size());
            Contact me = ContactDAO.findByPhone(a);
            // The new message counts both in msgnum and in unreadMsgnum.
            assertEquals(1, me.msgnum);
            assertEquals(1, me.unreadMsgnum);
            assertEquals(ib, CharmMsgDAO.findByPhone(a).getFirst().creator);
        } finally {
            // Runs even after a failed assertion, so later tests start disconnected.
            xmpp.disconnect();
            XMPP.connectFlag = false;
        }
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void downloadThrottles() throws Exception { // J90: 50 s between downloads, pushes 30 s apart
        // sync sets the download timestamp, so getCharmInfo right after it returns false and sends
        // nothing.
        sync();
        asB("charm/saveCharmMsg.json", "mobile=" + a + "&msg=one");
        assertFalse(CharmAPI.getCharmInfo()); // within 50 s: no request
        idle();
        assertNull(CharmMsgDAO.findByPhone(a).peek());
        List<Long> delays = new CopyOnWriteArrayList<>();
        // A pool that records every positive delay in milliseconds; zero-delay scheduling is not
        // recorded.
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(2) {
            @Override
            public ScheduledFuture<?> schedule(Runnable r, long delay, TimeUnit unit) {
                if (delay > 0) delays.add(unit.toMillis(delay));
                return super.schedule(r, delay, unit);
            }
        };
        // BackgroundExecutor runs the parser's background tasks, so pointing it at the pool
        // exposes their delays.
        BackgroundExecutor.setExecutor(pool);
        try {
            set(CharmAPI.class, "getCharmInfoTime", 0L);
            CharmMessageParser p = CharmMessageParser_.getInstance_(RuntimeEnvironment.getApplication());
            // The throttle was just cleared, so the first parse downloads at once, storing B's
            // message.
            p.parse(null); // downloads now
            until(() -> CharmMsgDAO.findByPhone(a).size() == 1);
            p.parse(null); // within 30 s: one download 30 s later
            until(() -> pool.getCompletedTaskCount() == 2);
            // A parse while a delayed download is already waiting schedules no second one.
            p.parse(null); // one is already waiting
            until(() -> pool.getCompletedTaskCount() == 3);
            // Only the second parse scheduled with a delay, and that delay was 30000 ms.
            assertEquals(List.of(30000L), delays);
        } finally {
            // Restores the default executor and stops the pool even if an assertion failed.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
            pool.shutdownNow();
        }
    }

    @Test
    public void downloadAnswersWhetherARowGainedLikes() throws Exception { // J90: getCharmInfo's answer
        sync();
        asB("charm/upUser.json", "mobile=" + a);
        set(CharmAPI.class, "getCharmInfoTime", 0L);
        // true means the download found a row with new likes; here it is A's own row, now at upnum
        // 1.
        assertTrue(CharmAPI.getCharmInfo());
        assertEquals(1, ContactDAO.findByPhone(a).upnum);
    }

    @Test
    public void likeMadeTodayFromAnotherPhoneIsTakenOver() throws Exception { // J51: upUser state 1
        // A likes B with A's token outside the app, standing in for a like made earlier that day
        // on another phone.
        JSONObject earlier = post("charm/upUser.json", "mobile=" + b + "&token=" + Globals.token);
        CharmMsgActivity_ m = board(b, 5);
        m.up_image.performClick();
        until(() -> sent(UpUserDAO.findTopByMobile(b)));
        UpUser up = UpUserDAO.findTopByMobile(b).getFirst();
        // The app keeps a single UpUser carrying the earlier upId and mask name. B's entry counts
        // one like, not two.
        assertEquals(1, UpUserDAO.findTopByMobile(b).size());
        assertEquals(earlier.getLong("upId"), up.msgId);
        assertEquals(earlier.getString("maskname"), up.userMaskName);
        assertEquals(1, entry(asB("charm/list.json", "time=0"), b).getInt(1));
    }

    @Test
    public void closedOrBarredBoardOfAnother() throws Exception { // J50, J52 on B's board; U10
        // A writes on B's board and keeps the message id so that B can delete it with isBlock.
        long mine = post("charm/saveCharmMsg.json", "mobile=" + b + "&msg=hi&token=" + Globals.token).getJSONObject("result").getLong("id");
        // B sets state 1, which closes B's board.
        asB("charm/setVisible.json", "state=1");
        asB("charm/deleteMsg.json", "msgId=" + mine + "&isBlock=true");
        asB("charm/saveCharmMsg.json", "mobile=" + b + "&msg=" + Utils.encode("只有我"));
        sync();
        Contact cb = ContactDAO.findByPhone(b);
        assertEquals(1, cb.visibile);
        // The modify time stored locally must equal the third field of the first entry in B's
        // "visibile" array.
        assertEquals(asB("charm/list.json", "time=0").getJSONArray("visibile").getJSONArray(0).getLong(2), cb.visibileModifyTime);
        assertEquals(1, cb.isBlock);
        CharmMsgActivity_ m = board(b, 2);
        assertEquals(0, m.adapter.getCount()); // closed: the messages stay hidden
        m.charmMsgEditor.chat_UserInput.setText("hello");
        m.charmMsgEditor.sendButton.performClick();
        idle();
        // Sending on a board that bars A gives only a toast.
        assertEquals("你已被对方禁止留言！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, CharmMsgDAO.findByPhone(b).size()); // nothing new stored
    }

    // ------------------------------------------------------------------ helpers

    CharmActivity_ ranking() {
        ActivityController<CharmActivity_> ac = Robolectric.buildActivity(CharmActivity_.class);
        opened.add(ac);
        // setup runs the lifecycle to resume; the wait covers the three contact rows (A, B, C) and
        // one finished download.
        ac.setup();
        CharmActivity_ r = ac.get();
        until(() -> r.adapter.getCount() == 3 && Globals.lastDownCharmTime > 0);
        return r;
    }

    CharmMsgActivity_ board(String phone, int position) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CharmMsgActivity_.class)
                .putExtra("phone", phone).putExtra("position", position);
        ActivityController<CharmMsgActivity_> ac = Robolectric.buildActivity(CharmMsgActivity_.class, i);
        opened.add(ac);
        ac.setup();
        // Runs posted work and queued service intents once, without waiting for any download.
        idle();
        return ac.get();
    }

    static CharmView row(CharmActivity_ r, int i) {
        // Builds a new item view with a null convertView instead of finding the one on screen.
        return (CharmView) r.adapter.getView(i, null, r.attraction_list);
    }

    static String content(CharmMsgActivity_ m, int i) {
        return ((CharmMsgItemView) m.adapter.getView(i, null, m.listView)).content.getText().toString();
    }

    static JSONArray entry(JSONObject list, String mobile) throws Exception {
        JSONArray r = list.getJSONArray("result");
        // Finds the result entry whose first field is the mobile. The loop has no bound, so a
        // missing mobile ends in a JSONException once the index passes the end.
        for (int i = 0; ; i++) if (r.getJSONArray(i).getString(0).equals(mobile)) return r.getJSONArray(i);
    }

    static boolean sent(LinkedList<UpUser> l) {
        // A like counts as sent only when the newest UpUser has sendOk 0 and a non-empty mask
        // name. A null or empty list gives false.
        return l != null && !l.isEmpty() && l.getFirst().sendOk == 0 && !l.getFirst().userMaskName.isEmpty();
    }

    static boolean sentMsg(String phone) {
        LinkedList<CharmMsg> l = CharmMsgDAO.findByPhone(phone);
        // Same check as sent, for the newest stored message on that board.
        return l != null && !l.isEmpty() && l.getFirst().sendOk == 0;
    }

    /** A's charm download (throttle lifted), with its parse run. */
    static void sync() throws Exception {
        set(CharmAPI.class, "getCharmInfoTime", 0L);
        // The timestamp is taken before the call, and the wait is for it to change, so only this
        // download's completed parse ends the wait.
        long before = Globals.lastDownCharmTime;
        CharmAPI.getCharmInfo();
        until(() -> Globals.lastDownCharmTime != before);
    }

    JSONObject asB(String path, String params) throws Exception {
        // params must already hold at least one field, since the token is appended with a leading
        // "&".
        return post(path, params + "&token=" + tokB);
    }

    static JSONObject post(String path, String body) throws Exception {
        // Targets the stub server on the loopback address at the port it reports, under /api/.
        HttpURLConnection h = (HttpURLConnection) new URL("https://127.0.0.1:" + Servers.api.getPort() + "/api/" + path).openConnection();
        // setDoOutput makes HttpURLConnection send the body as a POST.
        h.setDoOutput(true);
        try (OutputStream o = h.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an error status, so a failing request fails the
        // test here.
        return new JSONObject(new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Runs the main looper and the ChatService intents (the batch queue) until cond holds. */
    static void until(BooleanSupplier cond) {
        // Up to 500 rounds of idle, check and 20 ms sleep; the condition is checked after each
        // idle, so one that is already true returns after a single idle.
        for (int i = 0; i < 500; i++) {
            idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError so the test fails instead of going on.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    static void idle() {
        // The first idle lets UI code start its services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        // getNextStartedService removes each intent as it returns it. Intents for services other
        // than ChatService_ are dropped without running.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ChatService_.class.getName().equals(i.getComponent().getClassName())) {
                // Each intent runs synchronously on a new service instance, in place of a worker
                // thread.
                Robolectric.buildService(ChatService_.class, i).create().get().onHandleIntent(i);
            }
        }
        // Runs the main-looper work that the service calls posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void set(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        // setAccessible allows writing private fields; the null target means only static fields
        // can be set.
        f.setAccessible(true);
        f.set(null, value);
    }
}
