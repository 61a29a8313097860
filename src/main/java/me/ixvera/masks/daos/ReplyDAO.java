/*
 * Stores and queries Reply rows keyed by topicId and sysId. loadReply pages through a topic's
 * replies twenty at a time. add inserts only replies whose sysId is not already stored.
 * deleteOrphan prunes replies whose topic row is gone once the table passes 5000 rows. add,
 * getByTopicId, getLastCreat, loadAfterReply and deleteOrphan are instance methods, so callers
 * need an instance for them. Only add(Reply) catches exceptions; the other queries let DAOBase
 * errors propagate.
 */
package me.ixvera.masks.daos;

import java.util.LinkedList;
import java.util.List;

import me.ixvera.masks.data.Reply;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

import static me.ixvera.masks.provider.SqliteArguments.getDefaultArguments;

/**
 * 回复
 */
public class ReplyDAO
{
    static StringBuffer lock = new StringBuffer();

    /**
     * @param topicId
     * @param createAt 0 表示从最新开始
     * @return 加载createAt之前的20条数据
     */
    public static LinkedList<Reply> loadReply(long topicId, long createAt)
    {
        // The limit rides inside the order string, so "limit 0,20" keeps the first 20 rows after
        // sorting by sysId descending. Example: createAt 0 returns the topic's 20 highest-sysId
        // replies. A later call with an older createAt returns up to 20 replies created before
        // that time. The filter is on createAt but the order is by sysId.
        if (createAt == 0)
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setSelection("topicId=?");
            arguments.setSelectionArgs(Long.toString(topicId));
            arguments.setOrder("sysId DESC limit 0,20");
            return DAOBase.list(Reply.class, arguments);
        }
        SqliteArguments arguments = getDefaultArguments();
        arguments.setSelection("topicId=? AND createAt<?");
        arguments.setSelectionArgs(Long.toString(topicId), Long.toString(createAt));
        arguments.setOrder("sysId DESC limit 0,20");
        return DAOBase.list(Reply.class, arguments);
    }


    /**
     * A null or empty list does nothing. Each element goes through add(Reply), so duplicates by
     * sysId are skipped one at a time.
     */
    public void add(List<Reply> list)
    {
        if (list == null || list.size() < 1)
            return;
        for (int i = 0; i < list.size(); i++)
        {
            add(list.get(i));
        }
    }

    /**
     * Inserts only when no row with the same sysId exists. A stored row is left unchanged rather
     * than updated. A null reply is ignored, and on error the stack trace is printed and the reply
     * is dropped.
     */
    public void add(Reply reply)
    {
        if (reply == null)
            return;
        try
        {
            Reply dbReply = getBySysId(reply.sysId);
            if (dbReply == null)
            {
                DAOBase.create(reply);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static Reply getBySysId(long replySysId)
    {
        SqliteArguments arguments = getDefaultArguments();
        arguments.setSelection("sysId=?");
        arguments.setSelectionArgs(Long.toString(replySysId));
        return DAOBase.queryForFirst(Reply.class, arguments);
    }


    /**
     * @param TopicId
     * @param creator 返回TopicId下用户回复的reply
     * @return
     */
    public static Reply getByTopicIdAndUserId(long TopicId, long creator)
    {
        // Returns the first reply in the topic written by this creator, or null if there is none.
        SqliteArguments arguments = getDefaultArguments();
        arguments.setSelection("topicId=? and creator=?");
        arguments.setSelectionArgs(Long.toString(TopicId), Long.toString(creator));
        return DAOBase.queryForFirst(Reply.class, arguments);
    }

    public List<Reply> getByTopicId(long TopicId)
    {
        SqliteArguments arguments = getDefaultArguments();
        arguments.setSelection("topicId=?");
        arguments.setSelectionArgs(Long.toString(TopicId));
        arguments.setOrder("createAt DESC");
        return DAOBase.list(Reply.class, arguments);
    }

    /**
     * Deletes every reply in the topic.
     */
    public static void deleteByTopicId(long topicId)
    {
        SqliteArguments arguments = getDefaultArguments();
        arguments.setSelection("topicId=?");
        arguments.setSelectionArgs(Long.toString(topicId));
        DAOBase.delete(Reply.class, arguments);
    }

    /**
     * Takes the head of getByTopicId's list, which is sorted by createAt descending, so this is
     * the newest reply. Returns null when the topic has none.
     */
    public Reply getLastCreat(long topicId)
    {
        List<Reply> replies = getByTopicId(topicId);
        if (replies == null || replies.size() == 0)
        {
            return null;
        }
        return replies.get(0);
    }

    /**
     * Returns replies strictly newer than createAt, newest first, with no row limit.
     */
    public List<Reply> loadAfterReply(long topicId, long createAt)
    {

        SqliteArguments arguments = getDefaultArguments();
        arguments.setSelection("topicId=? AND createAt>?");
        arguments.setSelectionArgs(Long.toString(topicId), Long.toString(createAt));
        arguments.setOrder("createAt DESC");
        return DAOBase.list(Reply.class, arguments);
    }

    /**
     * 删除孤儿reply
     */
    public void deleteOrphan()
    {
        // The count covers every reply. Only when it exceeds 5000 are replies deleted whose
        // topicId matches no sysId in the topic table.
        SqliteArguments arguments = getDefaultArguments();
        arguments.setProjections("count(*)");
        int count = DAOBase.queryInt(Reply.class, arguments);
        if(count > 5000){
            DAOBase.delete(Reply.class, SqliteArguments.getDefaultArguments().setSelection("topicId not in (select sysId from topic)"));
        }
    }

    /**
     * Deletes by the row id column, not by sysId.
     */
    public static void deleteById(int id)
    {
        SqliteArguments arguments = getDefaultArguments();
        arguments.setSelection("id=?");
        arguments.setSelectionArgs(Integer.toString(id));
        DAOBase.delete(Reply.class, arguments);
    }
}
