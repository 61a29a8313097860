/*
 * Shows one topic with its replies and a reply editor, opened with either a full Topic extra or a
 * topicSysId that is looked up locally and then online. The load paths report a visit if the topic
 * is unvisited, clear its tip messages and notifications in the background, and initialise the
 * reply list and editor; the first-load paths also mark it read. onResume can switch to a topic
 * handed over through NotificationUtil.topicSysId. Otto events close the page when its topic is
 * deleted or reload replies when new ones arrive. finish clears notifications again and starts the
 * page the user came from.
 */
package me.ixvera.masks.friends.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.umeng.socialize.sso.UMSsoHandler;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.Consts;
import me.ixvera.masks.R;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.api.TopicAPI;
import me.ixvera.masks.dao.TopicDAO;
import me.ixvera.masks.daos.MsgDAO;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.data.Reply;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.event.LastReplyLoadSuccess;
import me.ixvera.masks.event.MsgHasChangeEvent;
import me.ixvera.masks.event.TopicDeleteEvent;
import me.ixvera.masks.friends.view.TopicReplyEditor;
import me.ixvera.masks.friends.view.TopicReplyListView;
import me.ixvera.masks.service.NotificationUtil;
import me.ixvera.masks.utils.Constant;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.UMShare;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;

/**
 * 话题评论页面
 */
@EActivity(R.layout.topic_reply)
public class TopicCommentActivity extends BaseActivity {


    @Bean
    UMShare umShare;

    @ViewById
    TopicReplyListView comment_list;
    @ViewById
    public TopicReplyEditor chatEditor;
    @ViewById
    ImageView refresh;

    @ViewById
    ImageView btn_back;

    /**
     * Null until a load succeeds; getOnlineTopic replaces it from a background thread.
     */
    public Topic topic;
    InputMethodManager imm;
    private final Logger log = LogHelper.getLogger(TopicCommentActivity.class);

    @Override
    protected void onPause() {
        // Stops the rotation started by refresh() so it does not keep running while paused.
        refresh.clearAnimation();
        super.onPause();
    }

    @Override
    protected void onResume() {
        log.info("TopicCommentActivity onResume");
        // A positive NotificationUtil.topicSysId asks this page to show that topic, and it is
        // reset to 0 so the switch happens once. This path passes true to comment_list.init where
        // the other load paths pass false, and it does not mark the topic read.
        if (NotificationUtil.topicSysId > 0) {
            log.info("TopicCommentActivity onResume 不同话题切换");
            topicId = NotificationUtil.topicSysId;
            NotificationUtil.topicSysId = 0;
            topic = TopicDAO.getBySysId(topicId);
            if (topic == null) {
                // 联网加载话题
                getOnlineTopic(topicId);
            } else {
                if (topic.isVisit == 0) {
                    visit();
                }
                newReplyReset(topic.sysId);
                comment_list.init(topic, this, umShare, true);
                chatEditor.init(topic, imm, this);
            }
        }
        super.onResume();
    }

    /**
     * 重置新回复提醒并关闭NOTIFY
     */
    @Background
    void newReplyReset(long topicId) {
        //清除新回复提示数据
        Msg createTip = MsgDAO.findBySessionId(Constant.TipMsgType.topicCreate.type + ":" + topicId);
        // Session ids here are the tip type and the topic id joined by a colon, as in the line
        // above.
        Msg decipherTip = MsgDAO.findBySessionId(Constant.TipMsgType.topicDecipher.type + ":" + topicId);
        // Creation and decipher tips are deleted outright, while the reply tip below is kept with
        // its count set to zero. Each notification is cancelled by the hash of its session id, so
        // it must have been posted under that id.
        if (createTip != null) {
            MsgDAO.deleteById(createTip.id);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(createTip.sessionId.hashCode());
        }
        if (decipherTip != null) {
            MsgDAO.deleteById(decipherTip.id);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(decipherTip.sessionId.hashCode());
        }

        Msg msg = MsgDAO.findBySessionId(Constant.TipMsgType.topicReply.type + ":" + topicId);
        //清除NOTIFY
        if (msg != null) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(msg.sessionId.hashCode());
            msg.num = 0;
            try {
                // A failed update is only printed, leaving the old count stored.
                DAOBase.update(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Posted even when no tip was found.
        Consts.BUS.post(new MsgHasChangeEvent());
    }

    /**
     * Set only when the page is opened by id or through a notification. It stays 0 when the intent
     * carried the whole Topic, which is why the matching code also checks topic.sysId.
     */
    private long topicId;

    /**
     * 读取传入的话题，本地不存在时联网查询
     */
    @AfterViews
    void afterViews() {
        log.info("TopicCommentActivity afterViews");
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Intent intent = getIntent();
        topic = (Topic) intent.getSerializableExtra("topic");
        if (topic == null) {
            topicId = intent.getLongExtra("topicSysId", 0);
            // With neither a Topic nor a nonzero id there is nothing to show, so the page closes
            // at once, and finish skips the notification reset.
            if (topicId == 0) {
                finish();
                return;
            }
            topic = TopicDAO.getBySysId(topicId);
        }
        if (topic != null) {
            if (topic.isVisit == 0) {
                visit();
            }
            newReplyReset(topic.sysId);
            comment_list.init(topic, this, umShare, false);
            chatEditor.init(topic, imm, this);
            setIsRead();
        } else {
            // 联网查询话题
            log.info("TopicCommentActivity afterViews 本地话题不存在，联网查询");
            // An id not in the local database goes to the network lookup, which closes the page if
            // nothing comes back.
            getOnlineTopic(topicId);
        }
    }

    @Background
    public void setIsRead() {
        // 设为已读话题
        if (topic.isRead == 0) {
            // Writes only on the change from unread to read, so later visits cost no database
            // write.
            topic.isRead = 1;
            DAOBase.createOrUpdate(topic);
        }
    }
    @Background
    void getOnlineTopic(long topicId) {
        if (NetUtil.networkCheck()) {
            // A null result from the API leads AfterGetOnlineTopic to show a toast and close the
            // page.
            topic = TopicAPI.getTopicById(topicId);
        }
        // This runs even when the network check fails, so topic stays null and the page closes,
        // saying the network failed.
        AfterGetOnlineTopic();
    }

    @UiThread
    void deleteTopicToast() {
        // The network is checked again to pick the message: if it is reachable, the topic is
        // treated as deleted; otherwise a connection error is shown.
        Toast.makeText(getBaseContext(), NetUtil.networkCheck() ? "亲，该话题已被删除！ " : "亲！网络连接异常，稍后再试吧", Toast.LENGTH_SHORT).show();
    }

    @UiThread
    void AfterGetOnlineTopic() {
        if (topic == null) {

            log.info("TopicCommentActivity afterViews 联网查询话题已删除！");
            deleteTopicToast();
            finish();
            return;
        } else {
            // Same steps as the local path in afterViews, run on the UI thread because they touch
            // views.
            if (topic.isVisit == 0) {
                visit();
            }
            newReplyReset(topic.sysId);
            comment_list.init(topic, this, umShare, false);
            chatEditor.init(topic, imm, this);
            setIsRead();
        }
    }

    @Background
    void visit() {
        // Called only when isVisit is 0, and kept off the UI thread because it is a network call.
        TopicAPI.visit(topic.sysId);
    }

    @Click
    void refresh() {
        log.info("TopicCommentActivity refresh 刷新话题评论页！");
        // Counts refresh in the background while replies reload and the icon spins; onPause clears
        // the spin.
        refreshTopicCount();
        comment_list.adapter.loadHttpData(false);
        refresh.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_imv));
    }


    @Background
    public void refreshTopicCount() {
        Topic httpTopic = TopicAPI.getTopicById(topic.sysId);
        // Stores and redraws only when the up count or reply count changed; a null response leaves
        // everything as it is.
        if (httpTopic != null && (httpTopic.upCount != topic.upCount || httpTopic.replyCount != topic.replyCount)) {
            topic.upCount = httpTopic.upCount;
            topic.replyCount = httpTopic.replyCount;
            DAOBase.createOrUpdate(topic);
            inittopicView();
        }
    }

    @UiThread
    public void inittopicView() {
        // Runs on the UI thread because refreshTopicCount calls it from its background thread.
        comment_list.topicView.setReplyCount(topic.replyCount);
        comment_list.topicView.setUp(topic);
    }

    @Subscribe
    @UiThread
    public void topicDeleteEvent(TopicDeleteEvent event) {
        log.info("TopicCommentActivity topicDeleteEvent 话题被删除！");
        long topicId = event.topicId;
        // Ignored unless this page is on top. It matches either the id it was opened with or the
        // loaded topic's sysId, then closes through finish so the calling page is restarted.
        if (!BaseApplication.getTopActivity().getClassName().equals(getClass().getName())) {
            return;
        }
        if (this.topicId == topicId || (topic != null && topicId == topic.sysId)) {
            if (BaseApplication.getTopActivity().getClassName().equals(getClass().getName())) {
                Toast.makeText(getBaseContext(), "亲，该话题已被删除！ ", Toast.LENGTH_SHORT).show();

            }
            finish();
        }
    }

    @UiThread
    public void refreshAndToTopic(int replyCount) {
        // Stores the new reply count on the topic, shows it in the header, reloads replies and
        // hides the keyboard using the focused view's window token.
        topic.replyCount = replyCount;
        comment_list.topicView.setReplyCount(replyCount);
        comment_list.adapter.topic = topic;
        comment_list.adapter.loadHttpData(false);
        hideSoftInput(getCurrentFocus().getWindowToken());
    }

    @UiThread
    public void refreshAndToTopic(Reply reply) {
        // Rebuilds the whole header view from the current topic instead of setting only the count,
        // then reloads replies like the other overload.
        comment_list.topicView.buildView(topic, umShare);
        comment_list.adapter.topic = topic;
        comment_list.adapter.loadHttpData(false);
        hideSoftInput(getCurrentFocus().getWindowToken());
    }

    @Subscribe
    @UiThread
    public void lastReplyLoadSuccess(LastReplyLoadSuccess event) {
        // Only events for this page's topic reload the replies.
        if (event.topicId == topicId || (topic != null && topic.sysId == event.topicId)) {
            System.out.println(event.topicId + "有新评论，" + System.currentTimeMillis());
            comment_list.adapter.lastReplyLoadSuccess(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the Umeng SSO handler for this request code; when none matches,
        // nothing more is done.
        UMSsoHandler ssoHandler = umShare.mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Click
    void btn_back() {
        finish();
    }

    @Override
    public void finish() {
        // Clears tips and notifications for whichever id is known; if neither is known, nothing is
        // reset.
        log.info("TopicCommentActivity finish ");
        // 关闭所有NOTIFY
        if (topic != null)
            newReplyReset(topic.sysId);
        else if (topicId != 0)
            newReplyReset(topicId);
        Intent thisIntent = getIntent();
        int fromSecretLetter = thisIntent.getIntExtra("fromSecretLetter", 0);
        int fromMyTopic = thisIntent.getIntExtra("fromMyTopic", 0);
        // fromSecretLetter is checked first, so an intent with both flags set to 1 returns to
        // TopicMsgActivity_. The fromMyTopic branch sets MyTopicListActivity.currTopicId so that
        // page scrolls to this topic on resume. Any other caller gets TopicListActivity_ with the
        // id in its topicId extra.
        if (fromSecretLetter == 1) {
            Intent intent = new Intent(this, TopicMsgActivity_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (fromMyTopic == 1) {
            // 返回后定位到当前话题
            Intent intent = new Intent(this, MyTopicListActivity_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyTopicListActivity.currTopicId = topic != null ? topic.sysId : topicId;
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, TopicListActivity_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("topicId", topic != null ? topic.sysId : topicId);
            startActivity(intent);
        }
        super.finish();
    }
}
