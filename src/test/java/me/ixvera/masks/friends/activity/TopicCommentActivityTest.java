/*
 * Robolectric tests that drive the topic comment screen against stub servers. Each test seeds
 * users, topics and replies, then opens the screen by topic id and waits until the topic header is
 * built. It then finds comment rows by their content text, types into the chat editor and taps
 * send. The controller and activity fields are shared with the teardown, so a test that rebuilds
 * the screen must keep them pointing at the latest instance.
 */
package me.ixvera.masks.friends.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import me.ixvera.masks.R;
import me.ixvera.masks.activity.*;
import me.ixvera.masks.api.*;
import me.ixvera.masks.daos.*;
import me.ixvera.masks.data.*;
import me.ixvera.masks.utils.ormlite.*;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubs.Servers;

public class TopicCommentActivityTest extends TopicTest {
    ActivityController<TopicCommentActivity_> c;
    TopicCommentActivity t;

    @After
    public void close() {
        // The back-navigation test nulls the controller after destroying its own instances, so
        // this check skips a second destroy.
        if (c != null) c.destroy();
    }

    /**
     * The from argument is used as an extra key set to 1, marking where the screen was opened
     * from. The topic header is built asynchronously, so the method waits for it before callers
     * look at rows.
     */
    void open(long id, String from) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TopicCommentActivity_.class).putExtra("topicSysId", id);
        c = Robolectric.buildActivity(TopicCommentActivity_.class, i.putExtra(from, 1)).setup();
        t = c.get();
        await(() -> t.comment_list.topicView != null);
    }

    /**
     * Builds every adapter view fresh, with no convertView, and matches on the content text. It
     * returns null when no row matches, which both await and assertNull rely on.
     */
    View row(String msg) {
        for (int i = 0; i < t.comment_list.adapter.getCount(); i++) {
            View v = t.comment_list.adapter.getView(i, null, null);
            if (msg.equals(text(v, R.id.content))) return v;
        }
        return null;
    }

    void send(String s) {
        shadowOf(t).setCurrentFocus(t.chatEditor.chat_UserInput); // the finger is in the input
        // Append keeps any text already in the input, so a reply prefix set by tapping a row's
        // reply button stays in front of s.
        t.chatEditor.chat_UserInput.append(s);
        tap(t.chatEditor, R.id.sendButton);
    }

    @Test
    public void openShowsCommentsAndClearsTips() throws Exception { // J40
        twoUsers();
        long id = topicOfA("详情" + a, 0);
        replyOfA(id, "沙发", 0);
        // Seeds one tip per type from -3 to -1, each with count 2 and a session id such as "-2:"
        // plus the topic id.
        for (int type = -3; type <= -1; type++) {
            Msg m = new Msg();
            m.sessionId = type + ":" + id;
            m.type = type;
            m.num = 2;
            DAOBase.create(m);
        }
        open(id, "");
        await(() -> row("沙发") != null);
        assertEquals("详情" + a, t.comment_list.topicView.topic_descripte.getText().toString());
        assertEquals("蒙面人", text(row("沙发"), R.id.name));
        // Opening the topic deletes the -2 and -3 tips but keeps the -1 tip with its count set to
        // 0.
        await(() -> MsgDAO.findBySessionId("-2:" + id) == null && MsgDAO.findBySessionId("-3:" + id) == null);
        assertEquals(0, MsgDAO.findBySessionId("-1:" + id).num);
        await(() -> TopicAPI.loadMoreData(-1).stream().anyMatch(x -> x.sysId == id && x.isVisit == 1));
        long gone = topicOfA("删了" + a, 0);
        asA("topic/delete.json", "id=" + gone);
        c.destroy();
        // Reuses the old intent with a deleted topic's id, so loading it should finish the screen
        // with a toast.
        c = Robolectric.buildActivity(TopicCommentActivity_.class, t.getIntent().putExtra("topicSysId", gone)).setup();
        await(c.get()::isFinishing);
        assertEquals("亲，该话题已被删除！ ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshBringsNewLikesAndComments() throws Exception { // J41
        twoUsers();
        long id = topicOfA("刷新" + a, 0);
        open(id, "");
        asA("topic/upTopic.json", "id=" + id);
        replyOfA(id, "新评论", 0);
        tap(t.getWindow().getDecorView(), R.id.refresh);
        // After A likes the topic and posts one reply, the first refresh shows 1 like and 1 reply
        // in the header.
        await(() -> t.comment_list.topicView.up_count.getText().toString().equals("1"));
        assertEquals("1", t.comment_list.topicView.reply.getText().toString());
        tap(t.getWindow().getDecorView(), R.id.refresh);
        await(() -> row("新评论") != null);

        // opened with the topic itself, as a chat opens it: the refresh asks for that topic
        Topic shown = TopicAPI.getTopicById(id);
        c.destroy();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TopicCommentActivity_.class).putExtra("topic", shown);
        c = Robolectric.buildActivity(TopicCommentActivity_.class, i).setup();
        t = c.get();
        // The screen was built from a Topic object rather than an id, so this refresh must still
        // fetch that topic and raise the reply count to 2.
        replyOfA(id, "又一条", 0);
        tap(t.getWindow().getDecorView(), R.id.refresh);
        await(() -> t.comment_list.topicView.reply.getText().toString().equals("2"));
    }

    @Test
    public void footerLoadsOlderComments() throws Exception { // J42
        twoUsers();
        long id = topicOfA("楼" + a, 0);
        // With 25 replies the first page holds 20 of them, so 楼0 is not loaded yet and the footer
        // shows.
        for (int i = 0; i < 25; i++) replyOfA(id, "楼" + i, 0);
        open(id, "");
        await(() -> t.comment_list.adapter.getCount() == 20 && t.comment_list.footer.all.getVisibility() == View.VISIBLE);
        assertNull(row("楼0"));
        // The footer click loads the other 5 replies; with all 25 shown, the footer's all view
        // becomes GONE.
        t.comment_list.footer.performClick();
        await(() -> t.comment_list.adapter.getCount() == 25 && row("楼0") != null);
        assertEquals(View.GONE, t.comment_list.footer.all.getVisibility());
    }

    @Test
    public void postACommentOrLearnTheTopicIsGone() throws Exception { // J43
        twoUsers();
        long id = topicOfA("评论" + a, 0);
        open(id, "");
        // Whitespace-only input is rejected with the empty-input toast.
        send("  ");
        assertEquals(t.getString(R.string.tv_null_tips), ShadowToast.getTextOfLatestToast());
        send("说得好");
        await(() -> row("说得好") != null);
        assertTrue(text(row("说得好"), R.id.name).endsWith("(我)"));
        assertEquals("1", t.comment_list.topicView.reply.getText().toString());
        // Once the topic is deleted on the server, sending fails with a toast and the screen
        // finishes.
        asA("topic/delete.json", "id=" + id);
        send("还在吗");
        await(() -> "话题已不存在！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(t.isFinishing());
    }

    @Test
    public void aCommentOrAReplyKeepsItsColons() throws Exception { // J43, J44
        twoUsers();
        long id = topicOfA("几点" + a, 0);
        replyOfA(id, "几点见", 0);
        open(id, "");
        send("八点:半");
        await(() -> row("八点:半") != null);
        await(() -> row("几点见") != null);
        // Tapping reply fills the input with the prefix "回复 蒙面人 :". The reply sent after it must
        // keep its own colon and show 蒙面人 as its reply target.
        tap(row("几点见"), R.id.reply);
        await(() -> t.chatEditor.chat_UserInput.getText().toString().equals("回复 蒙面人 :"));
        send("九点:整");
        await(() -> row("九点:整") != null);
        assertEquals("蒙面人", text(row("九点:整"), R.id.reply_to));
    }

    @Test
    public void replyToACommentOnARevealedTopic() throws Exception { // J44, C5
        twoUsers();
        long id = topicOfA("解密了" + a, 1);
        // Moves the stub server's clock 25 hours (90,000,000 ms) ahead, after which A's name shows
        // as phoneA followed by (真).
        Servers.api.elapse(id, 25 * 3600_000L);
        replyOfA(id, "楼主在此", 0);
        open(id, "");
        await(() -> row("楼主在此") != null);
        assertEquals(phoneA + "(真)", text(row("楼主在此"), R.id.name));
        tap(row("楼主在此"), R.id.reply);
        await(() -> t.chatEditor.chat_UserInput.getText().toString().equals("回复 " + phoneA + "(真) :"));
        send("你好");
        await(() -> row("你好") != null);
        assertEquals(phoneA + "(真)", text(row("你好"), R.id.reply_to));
        assertEquals("我", text(row("你好"), R.id.name));
    }

    @Test
    public void namesOfACommentOpenAnAnonymousChat() throws Exception { // J45
        twoUsers();
        long id = topicOfA("私聊" + a, 0);
        replyOfA(id, "找我", 0);
        replyOfA(id, "自问自答", a);
        open(id, "");
        await(() -> row("自问自答") != null);
        assertEquals("蒙面人", text(row("自问自答"), R.id.reply_to));
        // Tapping a name opens a chat with A whose session id starts with A's id and the anonymous
        // name.
        tap(row("找我"), R.id.name);
        Intent i = next(t, ChatActivity_.class);
        assertEquals(a, i.getLongExtra("userId", 0));
        assertTrue(i.getStringExtra("sessionId").startsWith(a + ",蒙面人;"));
        tap(row("自问自答"), R.id.reply_to);
        assertEquals(a, next(t, ChatActivity_.class).getLongExtra("userId", 0));
    }

    @Test
    public void backGoesWhereTheTopicWasOpenedFrom() throws Exception { // J46
        twoUsers();
        long id = topicOfA("返回" + a, 0);
        // Parallel arrays: index 0 is the default entry and goes back to the topic list with the
        // topic id. The other two entries carry topicId 0.
        Class<?>[] to = {TopicListActivity_.class, TopicMsgActivity_.class, MyTopicListActivity_.class};
        String[] from = {"", "fromSecretLetter", "fromMyTopic"};
        for (int k = 0; k < 3; k++) {
            open(id, from[k]);
            tap(t.getWindow().getDecorView(), R.id.btn_back);
            assertEquals(k == 0 ? id : 0, next(t, to[k]).getLongExtra("topicId", 0));
            c.destroy();
        }
        assertEquals(id, MyTopicListActivity.currTopicId);
        // Each controller was already destroyed inside the loop, so clearing the field stops the
        // teardown from destroying one twice.
        c = null;
    }
}
