package me.ixvera.masks.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import java.util.LinkedList;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.activity.ChatActivity_;
import me.ixvera.masks.activity.TabsMainActivity_;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.friends.activity.TopicCommentActivity_;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

public class NotificationUtil
{
    public static long userId;
    public static String sessionId;
    public static long topicSysId;
    private static long lastPlaySound = 0;
    private static final String TAG = "NotificationUtil";

    // 两次提示音之间至少间隔20秒
    private static boolean needSound()
    {
        // Shared by chat(), topic() and topicCreate(): any notice posted within 20000 ms of the
        // last audible one is silent, and only an audible notice moves the timestamp forward.
        if ((System.currentTimeMillis() - lastPlaySound) < 20000)
        {
            return false;
        } else
        {
            lastPlaySound = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * 清除所有的通知
     */
    public static void clearAllNotice()
    {
        // 处理聊天
        LinkedList<Msg> list = DAOBase.list(Msg.class, SqliteArguments.getDefaultArguments().setSelection("num>0 and (type=0 or type=100)and orwerId=?  and sessionId is not null").setSelectionArgs(Long.toString(Globals.userId)));
        NotificationManager mNotificationManager = (NotificationManager) BaseApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Msg m : list)
            mNotificationManager.cancel(m.sessionId.hashCode());
        // 处理评论
        LinkedList<Msg> topicList = DAOBase.list(Msg.class, SqliteArguments.getDefaultArguments().setSelection("type<0 and sessionId is not null"));
        if (topicList != null)
            for (Msg m : topicList)
                mNotificationManager.cancel(m.sessionId.hashCode());
        // These are the summary ids used by chat() and topic().
        mNotificationManager.cancel("me.ixvera.mask".hashCode());
        mNotificationManager.cancel("me.ixvera.mask_topic".hashCode());
    }

    /**
     * 聊天消息通知
     */
    public static void chat()
    {
        // Nothing is posted while isTopActivity() returns true.
        if (BaseApplication.isTopActivity())
            return;
        LinkedList<Msg> list = DAOBase.list(Msg.class, SqliteArguments.getDefaultArguments().setSelection("num>0 and type>=0 and orwerId=? and sessionId is not null").setSelectionArgs(Long.toString(Globals.userId)));
        if (list.size() == 0)
            return;

        int nid = 0;// 通知的id
        int num = 0;// 本次有多少条消息
        String tit = "";
        String cont = "";
        Intent ent = null;
        if (list.size() == 1) // 只有一个会话时，直接打开该聊天
        {
            Msg chat = list.getFirst();
            num = chat.num;
            tit = "您的朋友发来" + num + "条消息";
            cont = chat.msg;
            // The id is the session's hash, so the same conversation replaces its own notice, and
            // cancel() in the other methods can find it by sessionId.
            nid = chat.sessionId.hashCode();
            ent = new Intent(BaseApplication.context, ChatActivity_.class);
            // Saved in static fields, so every single-chat notice overwrites the last target.
            userId = chat.toUserId;
            sessionId = chat.sessionId;
            ent.putExtra("userId", userId);
            ent.putExtra("sessionId", sessionId);
        } else
        // 如果有大于1条
        {
            try
            {
                NotificationManager mNotificationManager = (NotificationManager) BaseApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                for (Msg m : list)
                {
                    // The badge counts unread messages across all sessions, not the number of
                    // sessions.
                    num += m.num;
                    // Per-session notices are removed so that only the single summary notice
                    // remains.
                    mNotificationManager.cancel(m.sessionId.hashCode());
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            tit = "面具";
            cont = "有" + list.size() + "个朋友发来" + num + "条消息";
            // A fixed summary id that clearAllNotice() also cancels.
            nid = "me.ixvera.mask".hashCode();
            ent = new Intent(BaseApplication.context, TabsMainActivity_.class);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BaseApplication.context).setContentTitle(tit).setContentText(cont);
        mBuilder.setSmallIcon(R.drawable.logo);
        mBuilder.setTicker(tit);
        mBuilder.setNumber(num);
        mBuilder.setAutoCancel(false);
        // The request code is the notification id, so each conversation or summary gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same
        // id.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(BaseApplication.context, nid, ent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) BaseApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification nof = mBuilder.getNotification();
        if (needSound())
        {// 是否需要声音警告
            // Later checks overwrite defaults, so both settings on ends with DEFAULT_ALL. Neither
            // on keeps the builder defaults.
            if (Globals.notifyVoice == 1)
                nof.defaults = Notification.DEFAULT_SOUND;
            if (Globals.notifyShake == 1)
                nof.defaults = Notification.DEFAULT_VIBRATE;
            if (Globals.notifyVoice == 1 && Globals.notifyShake == 1)
                nof.defaults = Notification.DEFAULT_ALL;
        }
        nof.ledARGB = Color.BLUE;
        // With ledOnMS 1 and ledOffMS 0, the LED stays lit rather than blinking.
        nof.ledOffMS = 0;
        nof.ledOnMS = 1;
        // FLAG_AUTO_CANCEL is added after the notification is built, so a tap dismisses it even
        // though the builder was given setAutoCancel(false).
        nof.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(nid, nof);
    }

    /**
     * 评论和点赞通知
     */
    public static void topic()
    {
        if (BaseApplication.isTopActivity())
            return;

        // 只有在type=-3和-1 的情况下才进行事件通知
        LinkedList<Msg> list = DAOBase.list(Msg.class, SqliteArguments.getDefaultArguments().setSelection("num>0 and orwerId=? and type=-1 and sessionId is not null").setSelectionArgs(Long.toString(Globals.userId)).setOrder("updateTime desc"));
        LinkedList<Msg> decipherList = DAOBase.list(Msg.class, SqliteArguments.getDefaultArguments().setSelection("type=-3 and orwerId=? and sessionId is not null").setSelectionArgs(Long.toString(Globals.userId)).setOrder("updateTime desc"));
        // Each query is ordered newest first, but the combined list is not. Type -3 rows are
        // included even when num is 0.
        list.addAll(decipherList);
        if (list.size() == 0)
            return;

        int nid = 0;// 通知的id
        int num = 0;// 本次有多少条消息
        String tit = "";
        String cont = "";
        Intent ent = null;
        if (list.size() == 1) // 只有一条时，直接打开该话题
        {
            Msg msg = list.getFirst();
            num = msg.num;
            tit = msg.name;
            cont = msg.msg;
            nid = msg.sessionId.hashCode();
            ent = new Intent(BaseApplication.context, TopicCommentActivity_.class);
            // FLAG_ACTIVITY_NEW_TASK makes the activity start in a new task when the notice is
            // tapped.
            ent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // sessionId is "type:id". For example, type -1 and sessionId "-1:42" leave "42" after
            // the prefix is removed, which parses to 42. A remainder that is not numeric throws
            // NumberFormatException.
            topicSysId = Long.parseLong(msg.sessionId.replace(msg.type + ":", "").trim());
            ent.putExtra("topicSysId", topicSysId);
        } else
        {
            try
            {
                NotificationManager mNotificationManager = (NotificationManager) BaseApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                for (Msg m : list)
                {
                    // Here the badge counts topics, one per row, not their num values.
                    num++;
                    mNotificationManager.cancel(m.sessionId.hashCode());
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            tit = "面具(话题)";
            cont = "有" + list.size() + "个话题有新动态";
            // A fixed summary id, kept separate from the chat summary, and cancelled by
            // clearAllNotice().
            nid = "me.ixvera.mask_topic".hashCode();
            ent = new Intent(BaseApplication.context, TabsMainActivity_.class);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BaseApplication.context).setContentTitle(tit).setContentText(cont);
        mBuilder.setSmallIcon(R.drawable.logo);
        mBuilder.setTicker(tit);
        mBuilder.setNumber(num);
        mBuilder.setAutoCancel(false);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(BaseApplication.context, nid, ent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) BaseApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification nof = mBuilder.getNotification();
        if (needSound())
        { // 是否需要声音警告
            if (Globals.notifyVoice == 1)
                nof.defaults = Notification.DEFAULT_SOUND;
            if (Globals.notifyShake == 1)
                nof.defaults = Notification.DEFAULT_VIBRATE;
            if (Globals.notifyVoice == 1 && Globals.notifyShake == 1)
                nof.defaults = Notification.DEFAULT_ALL;
        }
        nof.ledARGB = Color.BLUE;
        nof.ledOffMS = 0;
        nof.ledOnMS = 1;
        nof.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(nid, nof);
    }

    /**
     * 新发布话题提醒
     */
    public static void topicCreate()
    {
        if (BaseApplication.isTopActivity())
            return;
        LinkedList<Msg> list = DAOBase.list(Msg.class, SqliteArguments.getDefaultArguments().setSelection("type=-2 and orwerId=? and sessionId is not null").setSelectionArgs(Long.toString(Globals.userId)).setOrder("updateTime desc"));
        if (list == null || list.size() <= 0)
            return;
        NotificationManager mNotificationManager = (NotificationManager) BaseApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // All new-topic notices are cleared before one is reposted, so at most one of these shows.
        for (Msg m : list)
            mNotificationManager.cancel(m.sessionId.hashCode());

        // 只通知最新的一条
        Msg msg = list.getFirst();
        int num = msg.num;
        String tit = msg.name;
        // A null msg becomes the text "null" here rather than staying null.
        String cont = msg.msg + "";
        int nid = msg.sessionId.hashCode();
        Intent ent = new Intent(BaseApplication.context, TopicCommentActivity_.class);
        // Same "type:id" split as in topic(). For example, "-2:7" gives 7.
        topicSysId = Long.parseLong(msg.sessionId.replace(msg.type + ":", "").trim());
        ent.putExtra("topicSysId", topicSysId);
        ent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BaseApplication.context).setContentTitle(tit).setContentText(cont);
        mBuilder.setSmallIcon(R.drawable.logo);
        mBuilder.setTicker(tit);
        mBuilder.setNumber(num);
        mBuilder.setAutoCancel(false);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(BaseApplication.context, nid, ent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        Notification nof = mBuilder.getNotification();
        if (needSound())
        { // 是否需要声音警告
            if (Globals.notifyVoice == 1)
                nof.defaults = Notification.DEFAULT_SOUND;
            if (Globals.notifyShake == 1)
                nof.defaults = Notification.DEFAULT_VIBRATE;
            if (Globals.notifyVoice == 1 && Globals.notifyShake == 1)
                nof.defaults = Notification.DEFAULT_ALL;
        }
        nof.ledARGB = Color.BLUE;
        nof.ledOffMS = 0;
        nof.ledOnMS = 1;
        nof.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(nid, nof);
    }
}
