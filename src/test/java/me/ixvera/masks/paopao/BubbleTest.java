/*
 * Robolectric tests of the bubble sky screen, bubble catching and replying, bubble creation and
 * the bubble conversation list. Activities are built through start, which records them in open,
 * and closed through done, which also clears their animations. closeAll finishes whatever a test
 * left open and restores the time zone that at changed. The sky runs with Choreographer frames
 * paused, so idle and waitFor move the main looper by 20 ms steps. Replies from other users come
 * in through RecievePacketListener.doRecChatMsg with hand-built sessions, and runBatches carries
 * out queued database deletes.
 */
package me.ixvera.masks.paopao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import me.ixvera.masks.AppTest;
import me.ixvera.masks.BaseApplication_;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.activity.ChatActivity_;
import me.ixvera.masks.activity.TabsMainActivity_;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.event.ReFreshBubbleUnreadNum;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.ChatService_;
import me.ixvera.masks.service.RecievePacketListener;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.Servers;

/** Bubbles (J10-J16): the sky, catching and reading, replying, blowing away, creating, the conversations. */
public class BubbleTest extends AppTest {

    /**
     * Controllers still to close; start adds and done removes, so closeAll finishes any a test
     * leaves open.
     */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    /**
     * The default time zone before the test, put back by closeAll after at replaces it.
     */
    private TimeZone zone;

    @Before
    public void emptySky() {
        Servers.api.clearBubbles();
        // These flags are static on MainActivity, so a value set by one test would carry into the
        // next.
        MainActivity.isCreate = false;
        MainActivity.isRestartAni = false;
        zone = TimeZone.getDefault();
    }

    @After
    public void closeAll() {
        // Iterates over a copy because done removes the controller from open.
        for (ActivityController<? extends Activity> c : new ArrayList<>(open)) {
            done(c);
        }
        TimeZone.setDefault(zone);
    }

    // ------------------------------------------------------------------ J10

    @Test
    public void foundPageOpensTheSkyByNightThenByDay() throws Exception {
        signIn("13950000010", "secret10");
        ActivityController<TabsMainActivity_> tabs = start(TabsMainActivity_.class, null);
        tabs.get().findViewById(R.id.bubble_rl).performClick();
        Intent toSky = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), toSky.getComponent().getClassName());
        done(tabs);

        // Midnight local time, so the sky starts in its night look.
        at(0);
        ActivityController<MainActivity_> c = sky(toSky);
        MainActivity_ m = c.get();
        assertEquals(View.VISIBLE, m.findViewById(R.id.pp_night_view).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.imageView3).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.pp_bg_day).getVisibility());
        assertNotNull(m.findViewById(R.id.pp_star1).getAnimation());
        for (int i = 0; i < 5; i++) {
            // The first five bubble animators run on an idle sky.
            assertTrue(m.ppAnis[i].isStarted());
        }
        assertEquals(View.INVISIBLE, m.findViewById(R.id.msgUnreadNum).getVisibility());

        // a drag down shows the hint for 5 s, with one hide timer for the whole drag
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        long t = SystemClock.uptimeMillis();
        m.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        m.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        m.onTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_MOVE, 100, 420, 0));
        m.onTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_MOVE, 100, 440, 0));
        View hint = m.findViewById(R.id.hello_baby);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Counts threads named Timer- that were not alive before the drag; java.util.Timer names
        // its threads Timer-N by default, and the three moves must start only one.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(th -> th.getName().startsWith("Timer-") && !before.contains(th)).count());
        // waitFor sleeps real time, so this lasts about as long as the hint stays up.
        waitFor(() -> hint.getVisibility() == View.GONE);

        // back at noon: the day sky with its cloud
        c.pause();
        // The day or night look is chosen again on resume, so the zone is changed between pause
        // and resume.
        at(12);
        c.resume();
        assertEquals(View.VISIBLE, m.findViewById(R.id.imageView3).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.pp_bg_day).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.pp_night_view).getVisibility());
        assertTrue(m.ppAnis[0].isStarted());
    }

    @Test
    public void aReplyToMyBubbleCountsOnTheSkyAndBringsTheBubbleText() throws Exception {
        // signIn returns the user id; the last sign-in is the user the app runs as, here the
        // bubble's author.
        long b = signIn("13950000012", "secret12");
        signIn("13950000011", "secret11");
        assertTrue(PaopaoAPI.post("有人在吗", "蓝色的鲸"));
        ApiServer.Bubble mine = Servers.api.bubbles().get(0);
        MainActivity_ m = sky(null).get();
        TextView badge = (TextView) m.findViewById(R.id.msgUnreadNum);

        // b's reply is stamped 5 s after now, newer than the bubble.
        String session = reply(b, mine, "我在", 5000);
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // the first reply fetched the bubble (bubble/getBubbleById.json, the id in decimal) into the chat
        List<Chat> chats = DAOBase.list(Chat.class, SqliteArguments.getDefaultArguments()
                .setSelection("sessionId=?").setSelectionArgs(session).setOrder("createAt"));
        // The fetched bubble text plus the reply; ordering by createAt puts the bubble, created
        // earlier, first.
        assertEquals(2, chats.size());
        assertEquals("有人在吗", chats.get(0).msg);
        assertEquals(mine.time(), chats.get(0).createAt);
        assertEquals(1, chats.get(0).ppstate);
        assertEquals("我在", chats.get(1).msg);

        // 100 unread or more: the "many" picture instead of a number
        ContentValues v = new ContentValues();
        // The bus event makes the sky reread the unread count; at 120, past 100, the badge drops
        // its number and shows a bitmap background.
        v.put("num", 120);
        DAOBase.update(Msg.class, v, SqliteArguments.getDefaultArguments().setSelection("sessionId=?").setSelectionArgs(session));
        Consts.BUS.post(new ReFreshBubbleUnreadNum());
        idle();
        assertEquals("", badge.getText().toString());
        assertTrue(badge.getBackground() instanceof BitmapDrawable);
    }

    // ------------------------------------------------------------------ J11

    @Test
    public void catchAndReadAnotherUsersBubble() throws Exception {
        long a = signIn("13950000013", "secret13");
        PaopaoAPI.post("今天的云很好看", "白色的猫");
        signIn("13950000014", "secret14");
        MainActivity_ m = sky(null).get();
        // While the bubble loads, the loading view shows and that bubble's animator, ppAnis[2],
        // stops.
        m.findViewById(R.id.pp3).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.download_ry).getVisibility());
        assertFalse(m.ppAnis[2].isStarted());
        waitFor(() -> m.findViewById(R.id.pp_open_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, m.findViewById(R.id.download_ry).getVisibility());
        assertEquals("今天的云很好看", text(m, R.id.pp_open_message));
        assertEquals("-- 白色的猫的泡泡", text(m, R.id.pp_open_name));
        // toUserId is the author, so a reply goes back to a.
        assertEquals(a, m.bubble.toUserId);
        // further taps are blocked while the dialog shows
        m.findViewById(R.id.pp1).performClick();
        // With the open dialog up, another tap starts no new load.
        assertEquals(View.GONE, m.findViewById(R.id.download_ry).getVisibility());
    }

    @Test
    public void mySkyHoldsNothingButMyOwnBubble() throws Exception {
        signIn("13950000015", "secret15");
        PaopaoAPI.post("自己的泡泡", "红色的狐");
        MainActivity_ m = sky(null).get();
        m.findViewById(R.id.pp1).performClick();
        waitFor(() -> m.findViewById(R.id.pp_namessage_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, m.findViewById(R.id.pp_open_view).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.download_ry).getVisibility());

        // a server error (a token no longer valid) also comes out as "nothing caught"
        m.findViewById(R.id.pp_nomessage_close).performClick();
        signIn("13950000026", "secret26");
        // A token the server rejects; the error shows the same empty dialog as an empty sky.
        Globals.token = "stale";
        m.findViewById(R.id.pp2).performClick();
        waitFor(() -> m.findViewById(R.id.pp_namessage_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, m.findViewById(R.id.pp_open_view).getVisibility());
    }

    // ------------------------------------------------------------------ J12

    @Test
    public void replyOpensOneBubbleChatAndHonoursBlocks() throws Exception {
        long a = signIn("13950000016", "secret16");
        PaopaoAPI.post("想找人聊天", "黄色的鸭");
        long bubbleId = Servers.api.bubbles().get(0).id();
        long b = signIn("13950000017", "secret17");
        ActivityController<MainActivity_> c = sky(null);
        MainActivity_ m = c.get();
        catchOne(m);
        m.findViewById(R.id.pp_message_reply).performClick();
        Intent chat = shadowOf(m).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        String session = chat.getStringExtra("sessionId");
        // Session form: the replier's id, the replier's mask, the bubble's name, PP and the bubble
        // id in hex; id 26 gives PP,1a.
        assertTrue(session, session.matches(b + ",[^;]+;黄色的鸭;PP," + Long.toHexString(bubbleId)));
        assertEquals(a, chat.getLongExtra("userId", 0));
        assertSame(m.getIntent(), BaseApplication_.chatFromIntent);
        assertEquals(View.INVISIBLE, m.findViewById(R.id.pp_open_view).getVisibility());
        Chat first = DAOBase.queryForFirst(Chat.class, SqliteArguments.getDefaultArguments().setSelection("sessionId=?").setSelectionArgs(session));
        assertEquals("想找人聊天", first.msg);
        // The bubble text is stored as the chat's first row with sendok 2 and ppstate 1, and its
        // conversation as a type-100 Msg owned by b with nothing unread.
        assertEquals(2, first.sendok);
        assertEquals(1, first.ppstate);
        Msg msg = DAOBase.queryForFirst(Msg.class, SqliteArguments.getDefaultArguments().setSelection("sessionId=?").setSelectionArgs(session));
        assertEquals(100, msg.type);
        assertEquals(0, msg.num);
        assertEquals(b, msg.orwerId);

        // back from the chat; the same bubble again: the same session, no second copy
        c.pause().resume();
        // Returning from the chat restarts the sky's animations.
        assertTrue(m.ppAnis[0].isStarted());
        catchOne(m);
        m.findViewById(R.id.pp_message_reply).performClick();
        assertEquals(session, shadowOf(m).getNextStartedActivity().getStringExtra("sessionId"));
        // Still one chat row for this session, so catching the bubble again stores no second copy
        // of its text.
        assertEquals(1, DAOBase.queryInt(Chat.class, SqliteArguments.getDefaultArguments().setProjections("count(*)")
                .setSelection("sessionId=?").setSelectionArgs(session)));

        // Each pair is a msgState value and the toast it gives: 6 when b blocked the author, -6
        // when the author blocked b.
        String[][] blocks = {{"6", "你已阻止与此人聊天"}, {"-6", "对方已阻止与你聊天"}};
        for (String[] blk : blocks) {
            msg.msgState = Integer.parseInt(blk[0]);
            DAOBase.update(msg);
            c.pause().resume();
            catchOne(m);
            m.findViewById(R.id.pp_message_reply).performClick();
            assertEquals(blk[1], ShadowToast.getTextOfLatestToast());
            // A blocked reply opens no chat.
            assertNull(shadowOf(m).getNextStartedActivity());
        }
    }

    // ------------------------------------------------------------------ J13

    @Test
    public void closeBlowAwayOrBackHidesTheDialogAndFreesTheSky() throws Exception {
        signIn("13950000018", "secret18");
        MainActivity_ m = sky(null).get();
        // nothing in the sky: the "empty" dialog, closed
        m.findViewById(R.id.pp1).performClick();
        waitFor(() -> m.findViewById(R.id.pp_namessage_view).getVisibility() == View.VISIBLE);
        m.findViewById(R.id.pp_nomessage_close).performClick();
        assertEquals(View.GONE, m.findViewById(R.id.pp_namessage_view).getVisibility());
        // Closing frees the sky, so the animator stopped by the tap runs again.
        assertTrue(m.ppAnis[0].isStarted());

        // Posted as the current user, then another user signs in so that the bubble can be caught.
        PaopaoAPI.post("会飞走的话", "绿色的龟");
        signIn("13950000019", "secret19");
        catchOne(m);
        m.findViewById(R.id.pp_open_close).performClick();
        assertEquals(View.GONE, m.findViewById(R.id.pp_open_view).getVisibility());
        assertTrue(m.ppAnis[1].isStarted());

        catchOne(m);
        m.findViewById(R.id.open_pp_blow).performClick();
        // Blowing hides the dialog as INVISIBLE rather than GONE, and sends pp10 flying with an
        // animation.
        assertEquals(View.INVISIBLE, m.findViewById(R.id.pp_open_view).getVisibility());
        View flying = m.findViewById(R.id.pp10);
        assertEquals(View.VISIBLE, flying.getVisibility());
        assertNotNull(flying.getAnimation());
        assertTrue(m.ppAnis[2].isStarted());

        catchOne(m);
        // onKeyDown returns true, so the back key only closes the dialog and the screen stays
        // open.
        assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.INVISIBLE, m.findViewById(R.id.pp_open_view).getVisibility());
        assertFalse(m.isFinishing());
        catchOne(m); // taps work again
    }

    // ------------------------------------------------------------------ J14

    @Test
    public void createABubbleThatAnotherUserCatches() throws Exception {
        long a = signIn("13950000020", "secret20");
        ActivityController<MainActivity_> c = sky(null);
        MainActivity_ m = c.get();
        m.findViewById(R.id.pp_create_btn).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.pp20).getVisibility());
        Intent toCreate = null;
        // Frames are paused, so each idle moves 20 ms; up to 40 steps, 800 ms, for the animation
        // to reach the create screen.
        for (int i = 0; i < 40 && toCreate == null; i++) { // the send animation plays first
            idle();
            toCreate = shadowOf(m).getNextStartedActivity();
        }
        assertEquals(BubbleCreateActivity_.class.getName(), toCreate.getComponent().getClassName());

        BubbleCreateActivity_ cr = start(BubbleCreateActivity_.class, toCreate).get();
        String mask = text(cr, R.id.pp_create_nickname);
        assertFalse(mask.isEmpty());
        View blow = cr.findViewById(R.id.create_pp_blow);
        ((EditText) cr.findViewById(R.id.pp_create_message)).setText("   ");
        blow.performClick();
        idle();
        assertEquals("泡泡内容不能为空哟！", ShadowToast.getTextOfLatestToast());
        // An empty message keeps the blow button usable and the screen open.
        assertTrue(blow.isClickable());
        assertFalse(cr.isFinishing());

        ((EditText) cr.findViewById(R.id.pp_create_message)).setText("第一次吹泡泡");
        blow.performClick();
        assertTrue(cr.isFinishing());
        // The flag tells the next sky to play the blow-away of the new bubble.
        assertTrue(MainActivity.isCreate);
        Intent back = shadowOf(cr).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), back.getComponent().getClassName());
        // The screen finishes before the server holds the bubble, so waitFor polls for it.
        waitFor(() -> !Servers.api.bubbles().isEmpty());
        ApiServer.Bubble saved = Servers.api.bubbles().get(0);
        assertEquals(a, saved.userId());
        assertEquals(mask, saved.name());
        assertEquals("第一次吹泡泡", saved.msg());

        // the sky comes back and blows the new bubble away
        done(c);
        MainActivity_ again = sky(back).get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.pp10).getVisibility());
        assertNotNull(again.findViewById(R.id.pp10).getAnimation());
        // The new sky used the flag and cleared it.
        assertFalse(MainActivity.isCreate);

        signIn("13950000021", "secret21");
        // Caught straight through the API by a third user: the name is the mask and toUserId the
        // author.
        Bubble caught = PaopaoAPI.getPaopao();
        assertEquals(saved.id(), caught.id);
        assertEquals(mask, caught.name);
        assertEquals(a, caught.toUserId);
    }

    // ------------------------------------------------------------------ J15

    @Test
    public void conversationsOpenPinDeleteAndClear() throws Exception {
        long b = signIn("13950000023", "secret23");
        long d = signIn("13950000024", "secret24");
        signIn("13950000022", "secret22");
        PaopaoAPI.post("第一个", "紫色的鹿");
        PaopaoAPI.post("第二个", "紫色的鹿");
        List<ApiServer.Bubble> mine = Servers.api.bubbles();
        // Replies stamped at +1 s and +2 s, so sd is the newer conversation.
        String sb = reply(b, mine.get(0), "你好", 1000);
        String sd = reply(d, mine.get(1), "嗨", 2000);
        // Not a bubble session, so the bubble list must skip it and clearing must leave it and its
        // chat.
        Msg other = new Msg(); // a secret letter, not a bubble
        other.sessionId = "x;y;1";
        other.orwerId = Globals.userId;
        other.updateTime = System.currentTimeMillis();
        DAOBase.create(other);
        Chat letterChat = new Chat();
        letterChat.sessionId = other.sessionId;
        letterChat.msg = "信里的话";
        letterChat.pid = "letter1";
        DAOBase.create(letterChat);

        ActivityController<MainActivity_> c = sky(null);
        ((View) c.get().findViewById(R.id.pp_comment_text).getParent()).performClick(); // "泡泡消息"
        // The clickable area is the parent of pp_comment_text.
        Intent toList = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(BubbleMsgListActivity_.class.getName(), toList.getComponent().getClassName());
        done(c);

        ActivityController<BubbleMsgListActivity_> lc = start(BubbleMsgListActivity_.class, toList);
        BubbleMsgListActivity_ l = lc.get();
        ListView list = l.secret_letter_list;
        // Newest conversation first.
        assertEquals(List.of(sd, sb), sessions(list));

        // a new reply moves its conversation to the top
        reply(b, mine.get(0), "还在吗", 3000);
        idle();
        // The 3 s reply to sb is newer than sd's, so sb moves up.
        assertEquals(List.of(sb, sd), sessions(list));

        // pin the lower one
        longPress(list, 1);
        // Pinning keeps sd on top although sb is newer.
        ShadowDialog.getLatestDialog().findViewById(R.id.to_top).performClick();
        assertEquals(List.of(sd, sb), sessions(list));

        // The list's first child, the top row, opens its chat with the replier's id and
        // FLAG_ACTIVITY_NEW_TASK.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(l).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        assertEquals(sd, chat.getStringExtra("sessionId"));
        assertEquals(d, chat.getLongExtra("userId", 0));
        assertTrue((chat.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertSame(l.getIntent(), BaseApplication_.chatFromIntent);

        // delete: gone from the screen, then from the database with its chats
        longPress(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // The row leaves the adapter at once; the database delete waits in a batch-queue service
        // intent.
        assertEquals(List.of(sb), sessions(list));
        runBatches();
        assertNull(DAOBase.queryForFirst(Msg.class, SqliteArguments.getDefaultArguments().setSelection("sessionId=?").setSelectionArgs(sd)));
        assertEquals(0, DAOBase.queryInt(Chat.class, SqliteArguments.getDefaultArguments().setProjections("count(*)")
                .setSelection("sessionId=?").setSelectionArgs(sd)));
        // Reloaded on resume, the list still lacks sd, so the delete reached the database.
        lc.pause().resume();
        assertEquals(List.of(sb), sessions(list));

        // clear
        l.findViewById(R.id.clear_ly).performClick();
        assertEquals(0, list.getAdapter().getCount());
        runBatches();
        // Clearing removes every type-100 Msg but keeps the letter's Msg and chat; the bubble
        // session keeps only chats with ppstate -1.
        assertEquals(0, DAOBase.queryInt(Msg.class, SqliteArguments.getDefaultArguments().setProjections("count(*)")
                .setSelection("type=100")));
        assertNotNull(DAOBase.queryForFirst(Msg.class, SqliteArguments.getDefaultArguments().setSelection("sessionId='x;y;1'")));
        // only the bubble sessions lose their chats, not the secret letter
        assertEquals(0, DAOBase.queryInt(Chat.class, SqliteArguments.getDefaultArguments().setProjections("count(*)")
                .setSelection("sessionId=? and ppstate!=-1").setSelectionArgs(sb)));
        assertNotNull(DAOBase.queryForFirst(Chat.class, SqliteArguments.getDefaultArguments().setSelection("pid='letter1'")));
    }

    // ------------------------------------------------------------------ J16

    @Test
    public void backLeadsFromTheListToTheSkyAndFromTheSkyToTheTabs() throws Exception {
        signIn("13950000025", "secret25");
        BubbleMsgListActivity_ l = start(BubbleMsgListActivity_.class, null).get();
        l.findViewById(R.id.btn_back_bg).performClick();
        assertTrue(l.isFinishing());
        Intent toSky = shadowOf(l).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), toSky.getComponent().getClassName());

        MainActivity_ m = sky(toSky).get();
        // Both flags are set so the top-bar back can be seen to reset them.
        MainActivity.isCreate = MainActivity.isRestartAni = true;
        ((ViewGroup) m.findViewById(R.id.pp_top_bar)).getChildAt(0).performClick(); // "返回"
        assertTrue(m.isFinishing());
        assertFalse(MainActivity.isCreate || MainActivity.isRestartAni);
        assertEquals(TabsMainActivity_.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    /** The sky; its cloud and stars animate forever, so frames come only when the clock is moved. */
    private ActivityController<MainActivity_> sky(Intent i) {
        // Paused frames keep the endless cloud and star animations from flooding the looper; done
        // unpauses them.
        ShadowChoreographer.setPaused(true);
        return start(MainActivity_.class, i);
    }

    private <T extends Activity> ActivityController<T> start(Class<T> cls, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        open.add(c);
        return c;
    }

    private void done(ActivityController<? extends Activity> c) {
        open.remove(c);
        // Animations are cleared on the whole view tree after destroy; closing a sky also unpauses
        // frames and idles once to run work held back while they were paused.
        c.pause().stop().destroy();
        clearAnimations(c.get().getWindow().getDecorView());
        if (c.get() instanceof MainActivity_) {
            ShadowChoreographer.setPaused(false);
            idle();
        }
    }

    private static void clearAnimations(View v) {
        v.clearAnimation();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clearAnimations(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Local time of day at the given hour, by the default time zone. */
    private static void at(int hour) {
        long now = System.currentTimeMillis();
        long day = 24 * 3600_000L;
        // The offset that makes local time equal the hour: at 10:00 UTC and hour 0, (0 - 10h) mod
        // 24h is 14h, which is above 12h, so it becomes -10h and local time is 00:00.
        long offset = ((hour * 3600_000L - now % day) % day + day) % day; // 0..24h ahead
        // Keeps the offset within ±12 h.
        if (offset > 12 * 3600_000L) {
            offset -= day;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "bubble-test"));
    }

    /** Taps a bubble and waits for the caught one. */
    private static void catchOne(MainActivity_ m) throws Exception {
        // pp4 is the bubble tapped; the open dialog showing means the catch finished.
        m.findViewById(R.id.pp4).performClick();
        waitFor(() -> m.findViewById(R.id.pp_open_view).getVisibility() == View.VISIBLE);
    }

    /** A reply from user `from` to my bubble arriving as the XMPP listener hands it on; its session. */
    private static String reply(long from, ApiServer.Bubble to, String text, long at) {
        Chat c = new Chat();
        // The same form a reply's session takes, with a fixed mask for the replier.
        c.sessionId = from + ",路过的风;" + to.name() + ";PP," + Long.toHexString(to.id());
        c.msg = text;
        // Unique per arrival time and sender.
        c.pid = "r" + at + from;
        // at orders the replies: a larger at is newer.
        c.createAt = System.currentTimeMillis() + at;
        c.toUserId = from;
        c.sendok = 2;
        RecievePacketListener.doRecChatMsg(c);
        return c.sessionId;
    }

    private static List<String> sessions(ListView list) {
        // Idles first so pending list updates reach the adapter.
        idle();
        List<String> s = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.add(((Msg) list.getAdapter().getItem(i)).sessionId);
        }
        return s;
    }

    private static void longPress(ListView list, int pos) {
        idle();
        // The view comes from getChildAt, which needs the list laid out, so the list is idled
        // first.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, 0);
    }

    private static void runBatches() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only batch-queue work is run; other started services are dropped from the queue.
            if (ChatService_.ACTION_BATCH_QUEUE.equals(i.getAction())) {
                Robolectric.buildService(ChatService_.class, i).create().get().onHandleIntent(i);
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper a frame on (with frames paused, a pending layout holds back posted work). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(BooleanSupplier c) throws Exception {
        // Polls every 20 ms for up to 10 s, then asserts, so a timeout fails with the condition
        // still false.
        long end = System.currentTimeMillis() + 10_000;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(c.getAsBoolean());
    }
}
