/*
 * Keeps a local cache of Topic rows capped at DATABASE_SIZE and works out display names for users
 * in a topic. add(List) sorts the incoming topics with TopicComparator and skips the batch when
 * the cache is full and its first topic is older than the oldest cached one. Otherwise it passes
 * each topic to add(Topic), which, under a shared lock, merges fields into the stored row or
 * inserts the topic and trims. Trimming deletes topics beyond the cap together with their replies
 * through ReplyDAO. Static helpers count topics and find the latest or unread topics relative to
 * Globals.userId and Globals.lastTopicTime.
 */
package me.ixvera.masks.dao;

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

public class TopicDAO {

	private static final String TAG = "TopicDAO";

	/**
	 * The maximum number of topics kept; deleteOldData removes any beyond it after each insert.
	 */
	private static final int DATABASE_SIZE = 50;// 数据库size

	static StringBuffer lock = new StringBuffer();

	public static Topic getBySysId(long sysId) {
		try {
			List<Topic> tList = DAOBase.list(Topic.class, SqliteArguments.getDefaultArguments().setSelection(
					"sysId=" + sysId));
			if (tList != null && tList.size() > 0) {
				return tList.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void deleteBySysId(long sysId) {
		try {
			DAOBase.delete(Topic.class, SqliteArguments.getDefaultArguments().setSelection("sysId=" + sysId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getMaskNameByTopicIdAndUserId(Topic topic, long userId) {
		// A fresh random nickname is the fallback when the user neither created the topic nor
		// appears in any of its replies.
		return getMaskNameByTopicIdAndUserId(topic, userId, RandomUtil.randomNickName());
	}

	/**
	 * The topic's creator gets its nickname; otherwise the first reply naming the user as creator
	 * or replyTo decides the name. Secret topics show that reply's mask name, using replyMaskName
	 * (or "未知" when null) when the user is the replyTo, with "(我)" added for the current user.
	 * Other topics show "我" for the current user, contact.name + "(真)" for a saved contact, and
	 * otherwise the mask name + "(朋友的朋友)". For example, an unsaved user 42 who wrote reply "X"
	 * shows as "X(朋友的朋友)".
	 */
	public static String getMaskNameByTopicIdAndUserId(Topic topic, long userId, String randomName) {
		String maskName = randomName;
		if (topic.creator == userId) {
			maskName = topic.nickname;
		} else {
			Reply reply = DAOBase.queryForFirst(
					Reply.class,
					SqliteArguments.getDefaultArguments().setSelection(
							"topicId=" + topic.sysId + " and (creator=" + userId + " or replyTo=" + userId + ")"));
			if (reply != null) {
				if (topic.isSecret()) {
					if (Globals.userId == userId) {
						if (userId == reply.replyTo) {
							maskName = (reply.replyMaskName == null ? "未知" : reply.replyMaskName) + "(我)";
						} else {
							maskName = reply.maskName + "(我)";
						}
					} else {
						if (userId == reply.replyTo) {
							maskName = reply.replyMaskName == null ? "未知" : reply.replyMaskName;
						} else {
							maskName = reply.maskName;
						}
					}
				} else {
					if (Globals.userId == userId) {
						maskName = "我";
					} else {
						Contact contact = ContactDAO.findByUserId(userId);
						if (contact == null) {
							String replyName = userId == reply.replyTo ? reply.replyMaskName == null ? "未知"
									: reply.replyMaskName : reply.maskName;
							maskName = replyName + "(朋友的朋友)";
						} else {
							maskName = contact.name + "(真)";
						}
					}
				}
			}
		}
		return maskName;

	}

	/**
	 * topic数
	 */
	public static int topicCount() {
		try {
			return DAOBase.queryInt(Topic.class, SqliteArguments.getDefaultArguments().setProjections("count(*)"), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 获取最新话题时间
	 */
	public static long findLastTopicTime() {
		try {
			// Finds the latest creatTime among topics made by others, so the user's own posts do
			// not move this mark.
			return DAOBase.queryLong(Topic.class,
					SqliteArguments.getDefaultArguments().setProjections("max(creatTime)")
							.setSelection("creator!=" + Globals.userId), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 统计未读的新话题数
	 */
	public static int findNewTopicCount() {
		try {
			// Counts unread topics by others created after Globals.lastTopicTime; the ids and
			// times are written straight into the SQL text.
			return DAOBase.queryInt(Topic.class, SqliteArguments.getDefaultArguments().setProjections("count(*)")
					.setSelection("isRead=0 and  creator!=" + Globals.userId + " and creatTime>" + Globals.lastTopicTime),
					0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public List<Topic> getAllTopics() throws SQLException {
		return DAOBase.list(Topic.class, SqliteArguments.getDefaultArguments().setOrder("creatTime desc"));

	}

	public void add(List<Topic> addTopics) {
		Log.i(TAG, "addTopics:" + (addTopics == null ? 0 : addTopics.size()));
		if ((addTopics == null) || (addTopics.size() == 0)) {
			return;
		}
		try {
			// After sorting, addTopics.get(0) is the comparator's first topic, and it is checked
			// against the oldest cached topic, which is last in creatTime desc order.
			Collections.sort(addTopics, new TopicComparator());
			List<Topic> topics = getAllTopics();
			// When the cache is full, a batch whose first topic is older than the oldest cached
			// topic is dropped whole. For example, with 50 cached, the oldest at creatTime 1000
			// and an incoming first topic at 900, the method returns.
			if (topics.size() >= DATABASE_SIZE) {
				if (topics.get(topics.size() - 1).creatTime > addTopics.get(0).creatTime) {
					return;
				}
			}
			for (int i = 0; i < addTopics.size(); i++) {
				add(addTopics.get(i));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void add(Topic addTopic) {
		if (addTopic == null) {
			return;
		}
		try {
			// The lookup runs inside the lock, so two threads cannot both see null and create the
			// same sysId.
			synchronized (lock) {
				Topic topic = getBySysId(addTopic.sysId);
				if (topic != null) {
					// Existing topics are merged, not replaced. Trimming follows only an insert,
					// because an update does not change the count.
					update(topic, addTopic);
				} else {
					DAOBase.create(addTopic);
					deleteOldData();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 更新ｔｏｐｉｃ
	private void update(Topic topic, Topic addTopic) throws SQLException {
		// creatTime and isUp are copied only when the incoming value is non-zero or positive. The
		// other five fields always overwrite the stored ones, zeros included.
		if (addTopic.creatTime != 0) {
			topic.creatTime = addTopic.creatTime;
		}
		if (addTopic.isUp > 0) {
			topic.isUp = addTopic.isUp;
		}
		topic.isHaveNewReply = addTopic.isHaveNewReply;
		topic.endTime = addTopic.endTime;
		topic.replyCount = addTopic.replyCount;
		topic.topicType = addTopic.topicType;
		topic.upCount = addTopic.upCount;
		DAOBase.update(topic);
	}

	/**
	 * 删除老数据
	 */
	public void deleteOldData() {
		try {
			List<Topic> topics = getAllTopics();
			// Sorting again with TopicComparator means the cap keeps the comparator's first
			// DATABASE_SIZE topics.
			Collections.sort(topics, new TopicComparator());
			if (topics.size() > DATABASE_SIZE) {
				// 排序后超出DATABASE_SIZE的部分全部删除
				for (int i = topics.size() - 1; i >= DATABASE_SIZE; i--) {
					// Each topic's replies are removed before the topic itself. For example, with
					// 53 topics, indexes 52 down to 50 are deleted.
					ReplyDAO.deleteByTopicId(topics.get(i).sysId);
					deleteBySysId(topics.get(i).sysId);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
