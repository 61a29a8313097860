/*
 * Keeps Msg rows, one summary entry per chat sessionId, up to date from incoming Chat records, and
 * answers badge-style queries over them for the current Globals.userId. updateByChatMsg is the
 * main path. It finds the Msg for a chat's sessionId, then either builds one and stores it through
 * create or updates the stored one. In both cases updateMsgNum raises the unread num unless that
 * session's chat screen is in front. deleteById and clearTopicMsg wrap their delete in a
 * BatchQueue passed to Utils.batchQueue and post MsgHasChangeEvent on Consts.BUS after it.
 * clearPPMsg deletes inline and posts nothing.
 */
package me.ixvera.masks.daos;

import android.content.ComponentName;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.BatchQueue;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.Utils;
import me.ixvera.masks.activity.ChatActivity;
import me.ixvera.masks.activity.ChatActivity_;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.event.MsgHasChangeEvent;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

import static me.ixvera.masks.provider.SqliteArguments.getDefaultArguments;

public class MsgDAO
{
    private static final String TAG = "MsgDAO";

    /**
     * Stores a Msg only if it has a sessionId that is not blank, stamping updateTime with the
     * current time first. Null messages and messages with a blank session are dropped without
     * notice.
     */
    public static void create(Msg msg)
    {
        if (msg != null && (msg.sessionId != null && msg.sessionId.trim().length() > 0))
        {
            msg.updateTime = System.currentTimeMillis();
            DAOBase.create(msg);
        }
    }

    /**
     * The delete and the event are wrapped in a BatchQueue handed to Utils.batchQueue rather than
     * run inline. The event is posted only if the delete does not throw.
     */
    public static void deleteById(final int id)
    {
        Utils.batchQueue(new BatchQueue()
        {
            public void exec()
            {
                try
                {
                    SqliteArguments arguments = getDefaultArguments();
                    arguments.setSelection("id=?");
                    arguments.setSelectionArgs(String.valueOf(id));
                    DAOBase.delete(Msg.class, arguments);
                    Consts.BUS.post(new MsgHasChangeEvent());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Chats with a null sessionId or a msgType of 9 are skipped and null is returned. Any
     * exception, including one from a null chat, also resets the result to null. A caller
     * therefore cannot tell a failure from a skipped chat.
     */
    public static Msg updateByChatMsg(Chat chat)
    {
        Msg msg = null;
        try
        {
            if (chat.sessionId != null && chat.msgType != 9)
            {
                SqliteArguments arguments = getDefaultArguments();
                arguments.setSelection("sessionId=?");
                arguments.setSelectionArgs(chat.sessionId);
                msg = DAOBase.queryForFirst(Msg.class, arguments);

                if (msg == null)
                {
                    msg = new Msg();
                    msg.setMsg(chat);
                    msg.sessionId = chat.sessionId;
                    msg.updateTime = chat.createAt;
                    msg.toUserId = chat.toUserId;
                    if (msg.msgState != 7)
                    {
                        msg.msgState = chat.msgType;
                    }

                    // Runs before create so that the starting num is saved with the new row.
                    updateMsgNum(chat, msg);
                    // Ties the entry to the current user. The clear and count queries below all
                    // filter on orwerId.
                    msg.orwerId = Globals.userId;

                    System.out.println("接收到消息sessionId:" + chat.sessionId);
                   
                    // a third ';'-separated part starting with "PP," marks a PP chat
                    if (chat.sessionId.indexOf(";") > 0)
                    {
                        // Example: "a;b;PP,x" splits into three parts and the third starts with
                        // "PP,", so type becomes 100. "a;b" has only two parts and leaves type as
                        // it was.
                        String[] parts = chat.sessionId.split(";");
                        if (parts.length >= 3 && parts[2].startsWith("PP,"))
                        {
                            msg.type = 100;
                            System.out.println("接收到消息Msg--Type:" + msg.type);
                        }
                    }

                    create(msg);
                } else{
                    // For a stored entry, num grows and the latest chat's content, time and
                    // msgType replace the stored ones. The PP check is not repeated here, and
                    // msgState is overwritten without the 7 test used on the create path.
                    updateMsgNum(chat, msg);
                    msg.updateTime = chat.createAt;
                    msg.setMsg(chat);
                    msg.msgState = chat.msgType;
                    System.out.println("接收到消息Msg--Type:" + msg.type);
                    DAOBase.update(msg);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            msg = null;
        }
        return msg;
    }

    /**
     * Adds 1 to msg.num for each chat unless the top activity is ChatActivity_ and either
     * ChatActivity.currentSessionId is null or it equals this chat's session. Example: with
     * session "A" open, a chat for "B" raises num by 1, while a chat for "A" leaves it unchanged.
     * When no top activity is reported, num is always raised.
     */
    private static void updateMsgNum(Chat chat, Msg msg)
    {
        if (BaseApplication.isTopActivity())
        {
            ComponentName cn = BaseApplication.getTopActivity();
            if (ChatActivity_.class.getName().equals(cn.getClassName()))
            {
                if (ChatActivity.currentSessionId == null || ChatActivity.currentSessionId.equals(chat.sessionId))
                {
                    ; // nothiing to do;
                } else if (ChatActivity_.class.getName().equals(cn.getClassName()))
                {
                    msg.num++;
                }
            } else
            {
                msg.num++;
            }

        } else
        {
            msg.num++;
        }
    }

    /**
     * No try block, so whatever DAOBase throws reaches the caller.
     */
    public static Msg findBySessionId(String SessionId)
    {
        SqliteArguments arguments = getDefaultArguments();
        arguments.setSelection("sessionId=?");
        arguments.setSelectionArgs(SessionId);
        return DAOBase.queryForFirst(Msg.class, arguments);
    }

    /**
     * Removes every entry with a negative type for the current user, in a BatchQueue passed to
     * Utils.batchQueue, then posts MsgHasChangeEvent.
     */
    public static void clearTopicMsg()
    {
        Utils.batchQueue(new BatchQueue()
        {
            public void exec()
            {
                try
                {
                    SqliteArguments arguments = getDefaultArguments();
                    arguments.setSelection("type<0 and orwerId =?");
                    arguments.setSelectionArgs(Long.toString(Globals.userId));
                    DAOBase.delete(Msg.class, arguments);
                    Consts.BUS.post(new MsgHasChangeEvent());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes the current user's type 100 entries on the calling thread, and no change event is
     * posted.
     */
    public static void clearPPMsg()
    {
        SqliteArguments arguments = getDefaultArguments();
        arguments.setSelection("type=100 and orwerId =?");
        arguments.setSelectionArgs(Long.toString(Globals.userId));
        DAOBase.delete(Msg.class, arguments);
    }

    /**
     * 是否有新的动态
     */
    public static boolean isHaveNewFoundMsg()
    {
        return isHaveNewFriendsMsg();
    }

    /**
     * 是否有新的朋友消息
     */
    public static boolean isHaveNewFriendsMsg()
    {
        // Checks two sources in turn. First the summed num of type -1 entries; only if that is not
        // above 0, whether any type -3 entry exists, whatever its num. Example: two type -1 rows
        // with num 0 and one type -3 row give true.
        boolean isHaveNewFriends = false;
        SqliteArguments arguments = getDefaultArguments();
        arguments.setProjections("sum(num)");
        arguments.setSelection("type=-1 and orwerId =?");
        arguments.setSelectionArgs(Long.toString(Globals.userId));
        int cnt = DAOBase.queryInt(Msg.class, arguments);

        if (cnt > 0)
        {
            isHaveNewFriends = true;
        } else
        {
            SqliteArguments typeArguments = getDefaultArguments();
            typeArguments.setProjections("count(*)");
            typeArguments.setSelection("type=-3 and orwerId =?");
            typeArguments.setSelectionArgs(Long.toString(Globals.userId));
            int acceptCount = DAOBase.queryInt(Msg.class, typeArguments);
            if (acceptCount > 0)
            {
                isHaveNewFriends = true;
            }
        }
        return isHaveNewFriends;
    }

    /**
     * 聊聊气泡的合计
     */
    public static int isHaveBubbleMsg()
    {
        // Returns the summed num of the current user's type 100 entries whose msgState is not 6.
        SqliteArguments arguments = getDefaultArguments();
        arguments.setProjections("sum(num)");
        arguments.setSelection("type=100 and msgState!=6 and orwerId =?");
        arguments.setSelectionArgs(Long.toString(Globals.userId));
        return DAOBase.queryInt(Msg.class, arguments);
    }

    /**
     * 是否有密函
     */
    public static boolean isSecretMsg()
    {
        // Counts the current user's type 0 entries whose msg column is not null, and reports
        // whether any exist.
        SqliteArguments arguments = getDefaultArguments();
        arguments.setProjections("count(*)");
        arguments.setSelection("type=0 and orwerId =? and msg is not null");
        arguments.setSelectionArgs(Long.toString(Globals.userId));
        arguments.setOrder("orderNum desc,updateTime desc");
        int count = DAOBase.queryInt(Msg.class, arguments);
        return count > 0 ? true : false;
    }

}
