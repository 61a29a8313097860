/*
 * Reads and writes stored Reply rows per topic through DAOBase. Static queries page and look up
 * replies, while instance methods add, list by topic and trim. add checks sysId under a shared
 * lock so each reply is stored once. TopicDAO calls deleteByTopicId when it trims old topics.
 */
package me.ixvera.masks.dao;

import java.util.LinkedList;
import java.util.List;

import me.ixvera.masks.data.Reply;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

public class ReplyDAO {

	/**
	 * createAt时间前20条数据
	 */
	public static LinkedList<Reply> loadReply(long topicId, long createAt) {
		// A createAt of 0 loads the topic's 20 highest-sysId replies. Any other value loads 20
		// replies created before that time, paging backwards. The limit is carried inside the
		// order text.
		if (createAt == 0) {
			return DAOBase.list(Reply.class, SqliteArguments.getDefaultArguments().setSelection("topicId=?")
					.setSelectionArgs(Long.toString(topicId)).setOrder("sysId DESC limit 0,20"));
		} else {
			return DAOBase.list(Reply.class,
					SqliteArguments.getDefaultArguments().setSelection("topicId=? AND createAt<?")
							.setSelectionArgs(Long.toString(topicId), Long.toString(createAt))
							.setOrder("sysId DESC limit 0,20"));
		}

	}

	/**
	 * Static, so every ReplyDAO instance shares this one monitor for the check-then-create in
	 * add(Reply).
	 */
	static StringBuffer lock = new StringBuffer();

	/**
	 * 往數據表里新增對象，已存在的跳過
	 */
	public void add(List<Reply> replys) {
		// A null or empty list does nothing. Each element goes through add(Reply), so sysIds
		// already stored are skipped one by one.
		if (replys == null || replys.size() < 1) {
			return;
		}
		for (int i = 0; i < replys.size(); i++) {
			add(replys.get(i));
		}
	}

	public void add(Reply reply) {
		if (reply == null) {
			return;
		}
		try {
			// The lookup and the create share one synchronized block, so two threads adding the
			// same sysId cannot both see null and insert it twice. Exceptions are printed and the
			// reply is skipped.
			synchronized (lock) {
				Reply r = getBySysId(reply.sysId);
				if (r == null) {
					DAOBase.create(reply);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Reply getBySysId(long sysId) {
		return DAOBase.queryForFirst(Reply.class, SqliteArguments.getDefaultArguments().setSelection("sysId=" + sysId));
	}

	public static Reply getByTopicIdAndUserId(long topicId, long userId) {
		return DAOBase.queryForFirst(Reply.class,
				SqliteArguments.getDefaultArguments().setSelection("topicId=? and creator=?")
						.setSelectionArgs(Long.toString(topicId), Long.toString(userId)));
	}

	public List<Reply> getByTopicId(long topicId) {
		return DAOBase.list(Reply.class, SqliteArguments.getDefaultArguments().setSelection("topicId=?")
				.setSelectionArgs(Long.toString(topicId)).setOrder("createAt DESC"));
	}

	public static void deleteByTopicId(long topicId) {
		DAOBase.delete(Reply.class, SqliteArguments.getDefaultArguments().setSelection("topicId=" + topicId));
	}

	public Reply getLastCreat(long topicId) {
		// Returns the newest reply by createAt, since getByTopicId sorts descending. It returns
		// null when the topic has no replies.
		List<Reply> replies = getByTopicId(topicId);
		if (replies != null && replies.size() != 0) {
			return replies.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns replies created strictly after createAt, newest first, with no row limit.
	 */
	public List<Reply> loadAfterReply(long topicId, long createAt) {
		return DAOBase.list(Reply.class,
				SqliteArguments.getDefaultArguments().setSelection("topicId=? AND createAt>?")
						.setSelectionArgs(Long.toString(topicId), Long.toString(createAt)).setOrder("createAt DESC"));
	}

	/**
	 * 删除没有主题的回复
	 */
	public void deleteOrphan() {
		// Orphans are purged only once the table holds more than 5000 replies. A reply is an
		// orphan when its topicId matches no sysId in the topic table.
		int replyCount = DAOBase.queryInt(Reply.class, SqliteArguments.getDefaultArguments().setProjections("count(*)"));
		if (replyCount > 5000) {
			DAOBase.delete(Reply.class,
					SqliteArguments.getDefaultArguments().setSelection("topicId not in (select sysId from topic)"));
		}
	}

	public static void deleteById(int id) {
		DAOBase.delete(Reply.class, SqliteArguments.getDefaultArguments().setSelection("id=" + id));

	}
}
