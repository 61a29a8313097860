/*
 * Robolectric tests of the topic feed screen, run as user b while user a creates, deletes and
 * likes topics over HTTP. Most tests call twoUsers and let a post topics. They then call open,
 * which builds the activity into c and l and waits until a row with the given text is bound. row
 * binds a fresh row by topic text on each call, and refresh clears the sync rate limit before a
 * pull. close destroys c after every test, so each test has to assign c, either through open or
 * directly.
 */
package me.ixvera.masks.friends.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.activity.*;
import me.ixvera.masks.api.*;
import me.ixvera.masks.data.*;
import me.ixvera.masks.friends.adapter.TopicAdapter;
import me.ixvera.masks.friends.adapter.TopicAdapter_;
import me.ixvera.masks.friends.view.TopicView;
import me.ixvera.masks.daos.TopicDAO;
import me.maxwin.view.XListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubs.Servers;

public class TopicListActivityTest extends TopicTest {
    /**
     * Set by open or by a test directly; close dereferences it after every test, so a test that
     * never assigns it fails in teardown.
     */
    ActivityController<TopicListActivity_> c;
    TopicListActivity l;

    @After
    public void close() {
        c.destroy();
    }

    void open(String text) throws Exception {
        // setup runs create, start and resume, which starts the feed's first sync; the await below
        // then idles the main looper and runs queued service work until the row is bound.
        c = Robolectric.buildActivity(TopicListActivity_.class).setup();
        l = c.get();
        await(() -> row(text) != null);
    }

    TopicView row(String text) {
        for (int i = 0; i < l.adapter.getCount(); i++) {
            // getView with a null convertView binds a new TopicView on each call, so a caller
            // reads current data and never a recycled row. The first topic whose text matches
            // wins, and null means no topic has that text.
            if (text.equals(l.adapter.topics.get(i).descripte)) return (TopicView) l.adapter.getView(i, null, l.topic_list);
        }
        return null;
    }

    void refresh(String text) throws Exception {
        // Clears the sync rate limit, so a pull soon after the previous sync is not skipped and
        // the awaited row can arrive.
        freeTopicSync();
        pull(l.topic_list, 200);
        await(() -> row(text) != null);
    }

    @Test
    public void feedShowsMyContactsTopics() throws Exception { // J30
        twoUsers();
        topicOfA("天气" + a, 0);
        open("天气" + a);
        assertEquals("蒙面人(朋友)", row("天气" + a).nickname.getText().toString());
        assertTrue(text(l.getWindow().getDecorView(), R.id.floating_notification).endsWith("条新帖子"));
    }

    @Test
    public void loadMoreAndPullRefresh() throws Exception { // J31
        twoUsers();
        // 22 topics, 旧0 the oldest and 旧21 the newest; the first sync leaves 旧0 and 旧1 for the
        // load-more page.
        for (int i = 0; i < 22; i++) topicOfA("旧" + i + "-" + a, 0);
        open("旧21-" + a);
        assertNull(row("旧0-" + a)); // a first sync brings the newest 20
        // The list's adapter wraps the topics with a footer, so its last position is the footer
        // view; clicking the footer's first child asks for the next page.
        ViewGroup footer = (ViewGroup) l.topic_list.getAdapter().getView(l.topic_list.getCount() - 1, null, null);
        footer.getChildAt(0).performClick();
        await(() -> row("旧0-" + a) != null && row("旧1-" + a) != null);
        topicOfA("新" + a, 0);
        refresh("新" + a);
    }

    @Test
    public void rowNameIconAndMenusOpenTheirScreens() throws Exception { // J32, J33, J35, J38
        twoUsers();
        long id = topicOfA("点我" + a, 0);
        open("点我" + a);
        l.topic_list.performItemClick(row("点我" + a), 1, 0);
        assertEquals(id, next(l, TopicCommentActivity_.class).getLongExtra("topicSysId", 0));
        tap(row("点我" + a), R.id.reply_image);
        assertEquals(id, next(l, TopicCommentActivity_.class).getLongExtra("topicSysId", 0));
        row("点我" + a).nickname.performClick(); // a two-way anonymous chat with the author
        Intent i = next(l, ChatActivity_.class);
        assertEquals(a, i.getLongExtra("userId", 0));
        // The session is the author id, the nickname, a part without semicolons and the topic id
        // in hex; for example author 7 and topic 255 give 7,蒙面人;x;ff.
        assertTrue(i.getStringExtra("sessionId").matches(a + ",蒙面人;[^;]+;" + Long.toHexString(id)));
        tap(l.my_pop_ly, R.id.my_pop_ly);
        tap(l.pop.getContentView(), R.id.new_news);
        next(l, TopicMsgActivity_.class);
        tap(l.my_pop_ly, R.id.my_pop_ly);
        tap(l.pop.getContentView(), R.id.my_Topic);
        next(l, MyTopicListActivity_.class);
        tap(l.getWindow().getDecorView(), R.id.create_topic_btn);
        next(l, CreateTopicActivity_.class);
        l.btn_back_bg.performClick();
        assertEquals(1, next(l, TabsMainActivity_.class).getIntExtra("currIndex", 0));
    }

    @Test
    public void likeCountsOnceAndDropsADeletedTopic() throws Exception { // J34
        twoUsers();
        long id = topicOfA("赞" + a, 0);
        long gone = topicOfA("删" + a, 0);
        open("删" + a);
        TopicView v = row("赞" + a);
        tap(v, R.id.up_image);
        // A second tap must not add a second like: the shown count and the server's upCount both
        // stay at 1.
        tap(v, R.id.up_image);
        assertEquals("1", v.up_count.getText().toString());
        await(() -> TopicAPI.getTopicById(id).upCount == 1);
        // a deletes the topic on the server only; the row stays on screen until the like on it
        // learns of the deletion.
        asA("topic/delete.json", "id=" + gone);
        tap(row("删" + a), R.id.up_image);
        await(() -> row("删" + a) == null);
        assertEquals("亲，该话题已被删除！！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesDeletesOrDeletesAndReports() throws Exception { // J36
        twoUsers();
        long other = topicOfA("举报" + a, 0);
        open("举报" + a);
        tap(row("举报" + a), R.id.more);
        Dialog d = ShadowDialog.getLatestDialog();
        // to_top in this dialog shares the topic, so the share content is its text.
        tap(d.getWindow().getDecorView(), R.id.to_top);
        assertEquals("举报" + a, l.umShare.mController.getShareContent());
        tap(row("举报" + a), R.id.more);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.report);
        await(() -> row("举报" + a) == null);
        assertEquals(java.util.Set.of(b), Servers.api.reports(other));
        // Globals.token is b's after twoUsers, so this topic is b's own and its menu differs.
        long mine = topic(Globals.token, "我的" + b, 0);
        refresh("我的" + b);
        tap(row("我的" + b), R.id.more);
        d = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.report).getVisibility());
        tap(d.getWindow().getDecorView(), R.id.delete);
        await(() -> row("我的" + b) == null);
        // Read back as a, so the deletion is on the server and not only in b's list.
        assertEquals(1, asA("topic/getTopicById.json", "id=" + mine).getInt("isDelete")); // for everybody
    }

    @Test
    public void secretaryTopicIsPinnedThird() throws Exception { // J37
        twoUsers();
        long id = Servers.api.secretaryTopic("小秘书" + a, b);
        topicOfA("一" + a, 0);
        topicOfA("二" + a, 0);
        open("小秘书" + a);
        // The feed must hold exactly three topics, with the secretary topic at index 2.
        await(() -> l.adapter.getCount() == 3 && l.adapter.topics.get(2).sysId == id);
        TopicView v = row("小秘书" + a);
        assertEquals(View.VISIBLE, v.findViewById(R.id.topic_from_secretary).getVisibility());
        tap(v, R.id.speaking);
        assertEquals(id, next(l, TopicCommentActivity_.class).getLongExtra("topicSysId", 0));
        tap(v, R.id.ask);
        assertEquals("小秘书" + a, l.umShare.mController.getShareContent());
    }

    @Test
    public void firstServerPageKeepsEveryTopic() throws Exception { // J30, J37
        twoUsers();
        long id = Servers.api.secretaryTopic("小秘书" + a, b);
        for (int i = 1; i <= 4; i++) topicOfA(i + "-" + a, 0);
        // the feed's adapter on an empty DB loads topic/lastTwenty.json (the feed's sync soon
        // rebuilds it from the DB)
        TopicAdapter t = TopicAdapter_.getInstance_(RuntimeEnvironment.getApplication());
        // An adapter built straight from the application, without the feed screen, on an empty
        // topic table; init with a new list view starts its first load.
        t.init(new XListView(RuntimeEnvironment.getApplication()), null);
        await(() -> t.getCount() > 0);
        int count = t.getCount();
        long third = t.topics.get(2).sysId;
        // open comes before the asserts so that c is set for close; count and third were read
        // before the feed's sync could rebuild the adapter.
        open("2-" + a);
        // Five is the secretary topic plus a's four, none dropped from the first server page.
        assertEquals(5, count);
        assertEquals(id, third);
    }

    @Test
    public void timedTopicsSayWhenTheyReveal() throws Exception { // J38
        twoUsers();
        topicOfA("永不" + a, 0);
        // Moved 25 hours on, past its 24-hour reveal; 将解 keeps its full 24 hours, shown as
        // 23小时59分钟 once any time has passed.
        Servers.api.elapse(topicOfA("已解" + a, 1), 25 * 3600_000L);
        topicOfA("将解" + a, 1);
        open("将解" + a);
        assertEquals("永不解密", row("永不" + a).imv_title.getText().toString());
        assertEquals("23小时59分钟后解密", row("将解" + a).imv_title.getText().toString());
        assertEquals("已经解密", row("已解" + a).imv_title.getText().toString());
        assertEquals(phoneA + "(真)", row("已解" + a).nickname.getText().toString());
    }

    @Test
    public void createATimedTopicThatTheFeedShows() throws Exception { // J39
        twoUsers();
        // Built so that close has a controller and the feed is up to receive the topic made below.
        c = Robolectric.buildActivity(TopicListActivity_.class).setup();
        ActivityController<CreateTopicActivity_> cc = Robolectric.buildActivity(CreateTopicActivity_.class).setup();
        CreateTopicActivity a = cc.get();
        assertFalse(a.nickname.getText().toString().isEmpty());
        EditText text = a.edit_descripte;
        text.setText("  ");
        a.btn_create.performClick();
        assertEquals("说点什么吧 ", ShadowToast.getTextOfLatestToast());
        // Eight characters repeated 16 times gives 128, the longest text the field accepts.
        String s = "一二三四五六七八".repeat(16); // 128
        text.setText(s);
        text.setSelection(128);
        text.getText().insert(128, "多"); // a 129th character typed
        // The inserted 129th character is dropped, so the text is unchanged.
        assertEquals(s, text.getText().toString());
        a.btn_create.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Choosing the 24-hour option in the confirm dialog sends the topic and finishes the
        // create screen.
        tap(d.getWindow().getDecorView(), R.id.deblock_24);
        await(a::isFinishing);
        // The feed is started with topicId 0; the -1 default tells a missing extra apart.
        assertEquals(0, next(a, TopicListActivity_.class).getLongExtra("topicId", -1));
        Topic t = c.get().adapter.topics.getFirst(); // the feed shows it
        assertEquals(s, t.descripte);
        assertEquals("23小时59分钟", t.getLeftTime());
        assertEquals(t.sysId, TopicDAO.getBySysId(t.sysId).sysId);
        assertEquals("创建成功 ", ShadowToast.getTextOfLatestToast());
        cc.destroy();
    }

    @Test
    public void aCancelledCreateKeepsTheDraft() throws Exception { // J39
        twoUsers();
        c = Robolectric.buildActivity(TopicListActivity_.class).setup();
        ActivityController<CreateTopicActivity_> cc = Robolectric.buildActivity(CreateTopicActivity_.class).setup();
        cc.get().edit_descripte.setText("草稿");
        cc.get().btn_create.performClick();
        // Cancelling the dialog sends nothing; leaving and building a new create screen then shows
        // the saved draft.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_cancel_btn);
        cc.get().btn_back.performClick();
        cc.destroy();
        cc = Robolectric.buildActivity(CreateTopicActivity_.class).setup();
        assertEquals("草稿", cc.get().edit_descripte.getText().toString());
        cc.destroy();
    }

    @Test
    public void withoutANetworkTheySaySo() throws Exception { // J31, J34, J39
        twoUsers();
        long id = topicOfA("断网" + a, 0);
        open("断网" + a);
        // A null active network makes the app's connectivity checks report no connection.
        shadowOf((ConnectivityManager) l.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull(l.topic_list, 200);
        assertEquals("亲！网络连接异常，列表更新失败", ShadowToast.getTextOfLatestToast());
        tap(row("断网" + a), R.id.up_image);
        assertEquals("亲！网络连接异常，稍后再试吧", ShadowToast.getTextOfLatestToast());
        // The failed like leaves the local isUp flag at 0.
        assertEquals(0, TopicDAO.getBySysId(id).isUp);
        ActivityController<CreateTopicActivity_> cc = Robolectric.buildActivity(CreateTopicActivity_.class).setup();
        cc.get().btn_create.performClick();
        assertEquals("亲！网络连接异常喲 ", ShadowToast.getTextOfLatestToast());
        cc.destroy();
    }
}
