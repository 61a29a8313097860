/*
 * Runs two repeating background checks on a HandlerThread that onCreate starts. Every five minutes
 * it scans stored topics. For each unlocked topic whose end time passed within the last six
 * minutes, it stores a tip Msg unless one already exists for that topic, posts MsgHasChangeEvent
 * and shows a topic notification. Every three hours it asks the XMPP bean to reconnect if it is
 * offline. It then trims the Topic table to its newest rows, unless an activity whose name
 * contains ".friends." is on top. Each task re-posts itself when it finishes, and quitting the
 * thread in onDestroy ends both loops.
 */
package me.ixvera.masks.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.daos.MsgDAO;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.event.MsgHasChangeEvent;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.AppBaseUtil;
import me.ixvera.masks.utils.Constant;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

/**
 * 话题解密检查与XMPP连接检查服务
 */
@EService
public class TopicService extends Service {
    private static final String TAG ="TopicService";
    
    @Bean
    XMPP xmpp;
    /**
     * Both tasks share this one thread and handler, so their runs never overlap.
     */
    private HandlerThread mTopicExpiredCheckThread;
    private Handler mTopicExpiredCheckHandler;

    private static final String HANDLER_THREAD_NAME = "handlerThread";
    /**
     * 6 × 60,000 = 360,000 ms: the window after a topic's endTime in which its tip is created. It
     * is wider than the 300,000 ms scan period, so each end time falls into at least one
     * on-schedule scan.
     */
    private static final int TH_TIME=60*1000*6;
    private static final long XMPP_CHECK_LOOP_TIME = 1000*60*60*3;
    private static final long TOPIC_EXPIRED_LOOP_TIME = 1000*60*5;

    @Override
    public void onCreate() {
        super.onCreate();

        mTopicExpiredCheckThread = new HandlerThread(HANDLER_THREAD_NAME, 5);
        mTopicExpiredCheckThread.start();
        mTopicExpiredCheckHandler = new Handler(
                mTopicExpiredCheckThread.getLooper());
        mTopicExpiredCheckHandler.post(new TopicExpireCheckRunnable());
        mTopicExpiredCheckHandler.post(new XmppCheckRunnale());
    }

    @Override
    public void onDestroy() {
        // onCreate starts a new thread with both checks when the service is created again.
        mTopicExpiredCheckThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    class TopicExpireCheckRunnable implements Runnable{

        @Override
        public void run() {
            // 检查话题解密
            LinkedList<Topic> tlist = new LinkedList<Topic>();
            DAOBase.listAddLast(Topic.class, tlist, SqliteArguments.getDefaultArguments()
                    .setSelection("creator!=1").setOrder("creatTime desc"));
            for (Topic t : tlist) {
                if (t.topicType == Topic.TYPE_UNLOCKED) {
                    long endTime = t.endTime;
                    long now = System.currentTimeMillis();
                    // Example: endTime 10:00:00 matches a scan at 10:03:00 (180,000 ms past) but
                    // not one at 10:06:01 (361,000 ms past).
                    if (now >= endTime && now <= (endTime + TH_TIME)) {
                        // The session id "type:sysId" keeps one tip per topic when two scans fall
                        // inside the window.
                        Msg tipMsg = MsgDAO.findBySessionId(Constant.TipMsgType.topicDecipher.type + ":" + t.sysId);
                        if (tipMsg == null) {
                            Msg m = new Msg();
                            m.orwerId = Globals.userId;
                            m.sessionId = Constant.TipMsgType.topicDecipher.type + ":" + t.sysId;
                            m.type = Constant.TipMsgType.topicDecipher.type;
                            m.updateTime = t.creatTime;
                            String n;
                            // Text longer than 12 characters is cut to its first 5 plus an
                            // ellipsis. A descripte of null is shown as empty text.
                            if (t.descripte != null && t.descripte.length() > 12) {
                                n = "”" + t.descripte.substring(0, 5) + "……”";
                            } else {
                                n = "”" + (t.descripte == null ? "" : t.descripte) + "“";
                            }
                            m.name = n;
                            m.msg = "此话题解密了！赶紧去围观";
                            saveMsg(m, false);
                            NotificationUtil.topic();
                        }
                    }
                }
            }
            // Re-posted only after the whole scan finishes, so the period is five minutes plus the
            // scan's own run time.
            mTopicExpiredCheckHandler.postDelayed(this, TOPIC_EXPIRED_LOOP_TIME);
        }
        
    }
    class XmppCheckRunnale implements Runnable{

        @Override
        public void run() {
            // Exceptions from the connection check are dropped, so the trimming and the re-post
            // below still run.
            try {
                if (!xmpp.isOnline()) {
                    Log.e(TAG, "XMPP不可用。重连。。。");
                    xmpp.authenticate(); //重连XMPP。
                }
            } catch (Exception e) {
            }
            if (!AppBaseUtil.isTopActivty(".friends.")){
                Log.i(TAG, "朋友圈数据清理");
                // Reads the 2001st highest id (offset 2000 in descending order). Example: ids 1 to
                // 2500 give 500, and deleting id<500 keeps 2001 rows. A result of 0 or below skips
                // the delete.
                long TopicIdByLimit =DAOBase.queryLong(Topic.class, SqliteArguments.getDefaultArguments().setProjections("id")
                        .setOrder("id DESC LIMIT 2000,1"), 0);
                if (TopicIdByLimit>0){
                    DAOBase.delete(Topic.class, SqliteArguments.getDefaultArguments().setSelection("id<"+TopicIdByLimit));    
                }
                
            }else{
                Log.w(TAG, "在朋友圈操作，不清除数据。");
            }
            
            mTopicExpiredCheckHandler.postDelayed(this, XMPP_CHECK_LOOP_TIME);
        }
        
    }

    /**
     * Sets the owner to the current user. With updateTime true it stamps the current time and
     * updates the row; otherwise it creates a new row. It posts MsgHasChangeEvent either way, and
     * null is ignored.
     */
    private void saveMsg(Msg msg, boolean updateTime) {
        if (msg != null) {
            msg.orwerId = Globals.userId;
            if (updateTime) {
                msg.updateTime = System.currentTimeMillis();
                DAOBase.update(msg);
            } else {
                DAOBase.create(msg);
            }
            Consts.BUS.post(new MsgHasChangeEvent());
        }
    }


}
