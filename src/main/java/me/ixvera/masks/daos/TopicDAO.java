/*
 * Keeps a capped local store of Topic rows and answers naming and count queries over it.
 * add(Topic) inserts or merges one topic while holding the static lock. After each new insert,
 * deleteOldData trims the table back to DATABASE_SIZE in TopicComparator order, deleting each
 * dropped topic's replies through deleteByTopicId before the topic row. add(List) bulk-inserts a
 * sorted batch without trimming. getMaskNameByTopicIdAndUserId builds the name shown for a user in
 * a topic from the topic, its replies and the contact list.
 */
package me.ixvera.masks.daos;

import android.util.Log;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import me.ixvera.masks.Globals;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.Reply;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.data.TopicComparator;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.RandomUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import static me.ixvera.masks.provider.SqliteArguments.getDefaultArguments;

public class TopicDAO
{
    private static final String TAG = "_TopicDAO";
    /**
     * Cap on stored topics, enforced by deleteOldData. add(List) also uses it to decide whether
     * the table is already full.
     */
    private static final int DATABASE_SIZE = 50;
    /**
     * add(Topic) holds this monitor across its lookup and insert, so two threads cannot both find
     * a sysId missing and insert it twice. Only add(Topic) synchronizes on it here, so other
     * writers are not excluded.
     */
    static StringBuffer lock = new StringBuffer();

    // 获取所有的TOPIC
    public List<Topic> getAllTopics() throws SQLException
    {
        SqliteArguments arguments = getDefaultArguments();
        arguments.setOrder("creatTime desc");
        return DAOBase.list(Topic.class, arguments);
    }

    /**
     * With fewer than 50 stored topics the whole batch is inserted. Otherwise the batch is
     * inserted only if its first topic after the TopicComparator sort is at least as recent as the
     * oldest stored topic. Example: stored oldest creatTime 1000 with a first batch creatTime of
     * 900 drops the whole batch, while 1000 inserts it all. The batch bypasses the sysId check
     * done by add(Topic), and no trim follows, so the table can exceed 50 until the next single
     * add.
     */
    public void add(List<Topic> addTopics)
    {
        Log.i(TAG, "addTopics:" + (addTopics == null ? null : addTopics.size()));
        if (addTopics == null || addTopics.size() == 0)
            return;

        try
        {
            Collections.sort(addTopics, new TopicComparator());
            List<Topic> allTopics = getAllTopics();
            boolean skipBatch = true;
            if (allTopics.size() < DATABASE_SIZE)
            {
                skipBatch = false;
            } else
            {
                // getAllTopics sorts by creatTime descending, so the last element holds the
                // smallest stored creatTime.
                long oldestStoredTime = allTopics.get(allTopics.size() - 1).creatTime;
                long newestAddedTime = addTopics.get(0).creatTime;
                if (oldestStoredTime <= newestAddedTime)
                {
                    skipBatch = false;
                }
            }

            if (!skipBatch)
            {
                DAOBase.bulkInsert(addTopics);
            }
        } catch (SQLException e)
        {
            e.printStackTrace();
        }

    }

    // 添加一条记录
    public void add(Topic topic)
    {
        if (topic == null)
            return;

        try
        {
            synchronized (lock)
            {
                // A known sysId is merged into the stored row. Only a brand-new row triggers
                // deleteOldData, so merges never change the row count.
                Topic dbTopic = getBySysId(topic.sysId);
                if (dbTopic != null)
                {
                    update(dbTopic, topic);
                } else
                {
                    DAOBase.create(topic);
                    deleteOldData();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // 查找一条记录
    public static Topic getBySysId(long sysId)
    {
        // Fetches the matching list and returns its first element, or null when nothing matches or
        // any exception occurs.
        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setSelection("sysId=" + sysId);
            List<Topic> all = DAOBase.list(Topic.class, arguments);
            if (all != null && all.size() > 0)
            {
                return all.get(0);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    // 更新一条记录
    private void update(Topic dbTopic, Topic topic) throws SQLException
    {
        if (topic.creatTime != 0)
        {
            dbTopic.creatTime = topic.creatTime;
        }
        if (topic.isUp > 0)
        {
            dbTopic.isUp = topic.isUp;
        }
        dbTopic.isHaveNewReply = topic.isHaveNewReply;
        dbTopic.endTime = topic.endTime;
        dbTopic.replyCount = topic.replyCount;
        dbTopic.topicType = topic.topicType;
        dbTopic.upCount = topic.upCount;
        DAOBase.update(dbTopic);
    }
    public void deleteOldData()
    {
        try
        {
            // Which topics survive is decided by TopicComparator order, not by the creatTime order
            // of getAllTopics. Example: with 53 topics, indices 52, 51 and 50 are removed from the
            // end, keeping the first 50.
            List<Topic> all = getAllTopics();
            Collections.sort(all, new TopicComparator());
            if (all.size() <= DATABASE_SIZE)
            {
                return;
            } else
            {
                for (int i = all.size() - 1; i >= DATABASE_SIZE; i--)
                {
                    me.ixvera.masks.dao.ReplyDAO.deleteByTopicId(all.get(i).sysId);
                    deleteBySysId(all.get(i).sysId);
                }
            }
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the topic row; its replies are removed separately, as deleteOldData does.
     */
    public static void deleteBySysId(long sysId)
    {
        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setSelection("sysId=?");
            arguments.setSelectionArgs(String.valueOf(sysId));
            DAOBase.delete(Topic.class, arguments);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws a random nickname from RandomUtil as the fallback for users with no reply in the
     * topic. It is drawn even when it ends up unused.
     */
    public static String getMaskNameByTopicIdAndUserId(Topic topic, long userId)
    {
        return getMaskNameByTopicIdAndUserId(topic, userId, RandomUtil.randomNickName());
    }

    /**
     * The topic creator gets topic.nickname. Otherwise the first reply in the topic that the user
     * wrote or received decides the name. In secret topics it is replyMaskName when the user is
     * the replyTo side and maskName otherwise, with "(我)" appended for the current user. In other
     * topics the current user is "我", a known contact shows contact.name plus "(真)", and anyone
     * else gets the reply's mask name plus "(朋友的朋友)". A null replyMaskName becomes "未知". With no
     * such reply, randomName is returned.
     */
    public static String getMaskNameByTopicIdAndUserId(Topic topic, long userId, String randomName)
    {
        String maskName;
        if (topic.creator == userId)
        {
            maskName = topic.nickname;
        } else
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setSelection("topicId=? and (creator=? or replyTo=?)");
            arguments.setSelectionArgs(topic.sysId + "", userId + "", userId + "");
            Reply reply = DAOBase.queryForFirst(Reply.class, arguments);
            if (reply == null)
            {
                maskName = randomName;
            } else
            {
                if (topic.isSecret())
                {
                    if (userId == Globals.userId)
                    {
                        if (userId == reply.replyTo)
                        {
                            maskName = (reply.replyMaskName == null ? "未知" : reply.replyMaskName) + "(我)";
                        } else
                        {
                            maskName = reply.maskName + "(我)";
                        }
                    } else
                    {
                        if (userId == reply.replyTo)
                        {
                            maskName = reply.replyMaskName == null ? "未知" : reply.replyMaskName;
                        } else
                        {
                            maskName = reply.maskName;
                        }
                    }
                } else
                {
                    if (userId == Globals.userId)
                    {
                        maskName = "我";
                    } else
                    {
                        Contact contact = me.ixvera.masks.dao.ContactDAO.findByUserId(userId);
                        if (contact == null)
                        {
                            String maskTemp;
                            if (userId == reply.replyTo)
                            {
                                maskTemp = reply.replyMaskName == null ? "未知" : reply.replyMaskName;
                            } else
                            {
                                maskTemp = reply.maskName;
                            }
                            maskName = maskTemp + "(朋友的朋友)";
                        } else
                        {
                            maskName = contact.name + "(真)";
                        }
                    }
                }
            }
        }
        return maskName;
    }

    /**
     * Latest creatTime among topics not created by the current user. The result stays 0 if the
     * query throws.
     */
    public static long findLastTopicTime()
    {
        long creatTime = 0;
        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setProjections("max(creatTime)");
            arguments.setSelection("creator!=" + Globals.userId);
            creatTime = DAOBase.queryLong(Topic.class, arguments, 0L);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return creatTime;
    }

    /**
     * Counts unread topics by other users created strictly after Globals.lastTopicTime. Example: a
     * lastTopicTime of 5000 counts a topic at 5001 but not one at 5000. Returns 0 on failure.
     */
    public static int findNewTopicCount()
    {
        int cnt = 0;
        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setProjections("count(*)");
            arguments.setSelection("isRead=0 and creator!=" + Globals.userId + " and creatTime>" + Globals.lastTopicTime);
            cnt = DAOBase.queryInt(Topic.class, arguments);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return cnt;

    }

}
