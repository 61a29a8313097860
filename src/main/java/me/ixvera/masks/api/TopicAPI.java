package me.ixvera.masks.api;

import android.content.ContentValues;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import me.ixvera.masks.BatchQueue;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.Utils;
import me.ixvera.masks.daos.MsgDAO;
import me.ixvera.masks.daos.TopicDAO;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.data.Reply;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.event.HasTopicUpdate;
import me.ixvera.masks.event.TopicDeleteEvent;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.NotificationUtil;
import me.ixvera.masks.service.TopicMessageParser;
import me.ixvera.masks.utils.Constant;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicAPI {
	private static boolean syncTopicRun;

	public static JSONObject createTopic(Topic t) throws Exception {
		StringBuffer param = new StringBuffer();
		// The background is sent only when non-blank. Without it, the query string starts with
		// "&creator=".
		if (t.background != null && t.background.trim().length() > 0) {
			param.append("background=").append(
					Utils.encode(t.background));
		}

		param.append("&creator=").append(t.creator);
		// nickname and descripte must be non-null, because URLEncoder.encode throws on null.
		param.append("&nickname=").append(
				URLEncoder.encode(t.nickname, "utf-8"));
		param.append("&descripte=").append(
				URLEncoder.encode(t.descripte, "utf-8"));
		param.append("&topicType=").append(t.topicType);
		param.append("&continueTime=").append(t.continueTime);
		String str = HttpUtil.post("topic/create.json", param.toString(),
				true);

		return new JSONObject(str);
	}

	private static long syncTopicTime;

	public static synchronized void syncTopic(final boolean notice) {
		// Calls within 10 s of the last stamped one post an empty update so listeners still get an
		// event. The stamp is set before the running check, so a call refused because a sync is
		// running also restarts the 10 s window.
		if (System.currentTimeMillis() - syncTopicTime < 10000) {
			Consts.BUS.post(new HasTopicUpdate(new LinkedList<Topic>()));
			return;
		}
		syncTopicTime = System.currentTimeMillis();
		// syncTopicRun is set only once a non-blank response has been queued. The batch job clears
		// it on every exit path: normal end, caught exception, or logout mid-loop.
		if (syncTopicRun) {
			Consts.BUS.post(new HasTopicUpdate(new LinkedList<Topic>()));
		} else {
			if (Globals.isLogin() && NetUtil.networkCheck()) {
				try {
					final String str = HttpUtil.post(
							"topic/newTopics.json", "time="
									+ Globals.lastDownTopicTime);

					if (str != null && str.trim().length() > 0) {
						syncTopicRun = true;
						Utils.batchQueue(new BatchQueue() {
							@Override
							public void exec() {
								try {
									JSONObject jsonObject = new JSONObject(str);
									if (jsonObject.has("state")
											&& jsonObject.getInt("state") == 0) {
										JSONArray array = jsonObject
												.getJSONArray("topics");

										LinkedList<Topic> topics = new LinkedList<Topic>();

										for (int i = 0; i < array.length(); i++) {
											// On logout the loop returns before posting an update
											// or advancing lastDownTopicTime. Topics already
											// parsed by then have still been saved.
											if (!Globals.isLogin()) {
												syncTopicRun = false;
												return;
											}
											topics.add(jsonArrayToTopic(array
													.getJSONArray(i)));
										}
										Consts.BUS.post(new HasTopicUpdate(
												topics));
										ReplyAPI.syncReply(false);
										if (notice && topics.size() > 0) {
											Topic topic = topics.getFirst();
											
											// The session id "type:sysId" makes the tip message
											// unique per topic, so a repeated sync does not notify
											// twice. Only the first topic of a batch is checked.
											String sessionId = Constant.TipMsgType.topicCreate.type + ":" + topic.sysId;
											Msg tipMsg = MsgDAO.findBySessionId(sessionId);
											if(tipMsg == null) {
												tipMsg = new Msg();
												tipMsg.sessionId = sessionId;
												tipMsg.type = Constant.TipMsgType.topicCreate.type;
												tipMsg.updateTime = topic.creatTime;
												tipMsg.name = "(" + topic.nickname + ")创建了话题：";
												tipMsg.msg = topic.descripte;
												TopicMessageParser.saveMsg(tipMsg, false);
												NotificationUtil.topicCreate();
											}
										}
										// The download time moves forward only after every topic
										// parsed with state 0. Any failure before this leaves it
										// alone, so the next sync asks again from the same time.
										Globals.lastDownTopicTime = jsonObject
												.getLong("nowTime");
										System.err.println("更新话题下载时间："
												+ System.currentTimeMillis());
										Globals.saveAll();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								syncTopicRun = false;

							}
						});
					} else {
						Consts.BUS.post(new HasTopicUpdate(
								new LinkedList<Topic>()));
						Log.i("TopicAPI", "无新贴！");
					}
				} catch (Exception e) {
					Consts.BUS.post(new HasTopicUpdate(
							new LinkedList<Topic>()));
					e.printStackTrace();
				}
			} else {
				Consts.BUS.post(new HasTopicUpdate(new LinkedList<Topic>()));
			}

		}
	}
	
	/**
	 * The response must be a bare JSON array. Each entry is also saved or deleted locally while it
	 * is parsed.
	 */
	public static LinkedList<Topic> loadMoreData(long time) throws Exception {

		LinkedList<Topic> history = new LinkedList<Topic>();
		String str = HttpUtil.post("topic/prev.json", "time="
				+ time);
		if (str != null && str.trim().length() > 0) {
			JSONArray array = new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				history.addLast(jsonArrayToTopic(array.getJSONArray(i)));
			}
		}
		return history;
	}

	/**
	 * Returns the raw response. Returns null when t is null or the request throws.
	 */
	public static String deleteTopic(Topic t) {
		if (t != null) {
			try {
				return HttpUtil.post("topic/delete.json", "id="
						+ t.sysId, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void report(Topic t) {
		try {
			HttpUtil.post("topic/report.json", "id="
					+ t.sysId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean upTopic(long topicId) {
		try {
			String upString = HttpUtil.post("topic/upTopic.json", "id="
					+ topicId, true);
			if (upString != null) {
				JSONObject jo = new JSONObject(upString);
				// Only state 1 counts as success, and it also removes the local copy of the topic.
				if (upString != null && jo.has("state")
						&& jo.getInt("state") == 1) {
					SqliteArguments arguments = SqliteArguments
							.getDefaultArguments();
					arguments.setSelection("sysId =" + topicId);
					DAOBase.delete(Topic.class, arguments);
					return true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	
	/**
	 * Returns an empty list on any failure. Parsed topics are saved or deleted locally as a side
	 * effect.
	 */
	public static List<Topic> loadMyBeforeTopic(long time) {
		LinkedList<Topic> topics = new LinkedList<Topic>();

		try {
			String reslut = HttpUtil.post("topic/loadMyBeforeTopic.json",
					"creatTime=" + time, true);
			Log.i("TopicAPI", "loadBeforeTopic：" + time+";"+reslut);
			if (reslut != null && reslut.trim().length() > 0) {
				JSONArray array = new JSONArray(reslut);
				for (int i = 0; i < array.length(); i++) {
					topics.add(jsonArrayToTopic(array.getJSONArray(i)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return topics;
	}

	public static List<Topic> loadMyAfterTopic(long time) {
		LinkedList<Topic> topics = new LinkedList<Topic>();

		try {
			String reslut = HttpUtil.post("topic/loadMyAfterTopic.json",
					"creatTime=" + time, true);
			Log.i("TopicAPI", "loadBeforeTopic：" + time+";"+reslut);
			if (reslut != null && reslut.trim().length() > 0) {
				JSONArray array = new JSONArray(reslut);
				for (int i = 0; i < array.length(); i++) {
					topics.add(jsonArrayToTopic(array.getJSONArray(i)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return topics;
	}
	
	
	
	
	private static StringBuffer lock = new StringBuffer();

	private static Topic jsonArrayToTopic(JSONArray topic) throws JSONException {
		Topic t = new Topic();
		t.nickname = topic.getString(0);
		t.descripte = topic.getString(1);
		t.sysId = topic.getLong(2);
		// Index 3 is taken as milliseconds remaining and stored as an absolute local time, so a
		// value of 3600000 read at time T gives an endTime of T + 3600000.
		t.endTime = System.currentTimeMillis() + topic.getLong(3);
		t.replyCount = topic.getInt(4);
		t.topicType = topic.getInt(5);
		t.upCount = topic.getInt(6);
		t.lastModifyTime = topic.getLong(8);
		t.background = topic.getString(9);
		t.creator = topic.getLong(10);
		t.creatTime = topic.getLong(11);
		t.isUp = topic.getInt(13);
		t.isVisit = topic.getInt(12);
		// A nonzero index 7 marks the topic as removed, and its local row, messages and replies
		// are then deleted asynchronously. The topic is still returned, so callers get removed
		// topics in their lists too.
		if (topic.getInt(7) == 0) {
			// Saves from the batch-queue sync and from the paging loaders can run at once; the
			// shared lock keeps them from writing to the database together.
			synchronized (lock) {
				DAOBase.createOrUpdate(t);
			}
		} else {
			deleteLocalTopic(t);
		}

		return t;
	}

	public static void deleteLocalTopic(final Topic topic) {
		Utils.batchQueue(new BatchQueue() {
			@Override
			public void exec() {
				try {
					DAOBase.delete(Topic.class,
							SqliteArguments.getDefaultArguments().setSelection(
									"sysId=" + topic.sysId));
					// The delete event is posted only for topics created by someone else.
					if (topic.creator != Globals.userId) {
						Consts.BUS
								.post(new TopicDeleteEvent(topic.sysId));
					}
					// The pattern matches sessionIds ending in ":" plus the id. For id 42 it
					// matches "t:42" but not "t:142".
					DAOBase.delete(Msg.class,
							SqliteArguments.getDefaultArguments()
									.setSelection("sessionId like ?")
									.setSelectionArgs("%:" + topic.sysId));
					DAOBase.delete(Reply.class,
							SqliteArguments.getDefaultArguments().setSelection(
									"topicId=" + topic.sysId));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public static Topic getTopicById(long id) {
		Topic topic = null;
		try {
			String reslut = HttpUtil.post("topic/getTopicById.json",
					"id=" + id, true);
			JSONObject jsonObject = new JSONObject(reslut);
			topic = jsonObjectToTopic(jsonObject.getJSONObject("topic"));

			// Returns null when the server flags the topic as deleted, after the local row is
			// dropped and the event is posted. Also returns null on any request or parse failure.
			int isDelete = jsonObject.getInt("isDelete");
			if (isDelete == 1) {
				TopicDAO.deleteBySysId(id);
				Consts.BUS.post(new TopicDeleteEvent(id));
				topic = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return topic;
	}

	public static Topic jsonObjectToTopic(JSONObject jsonObject)
			throws JSONException {
		Topic topic = new Topic();
		topic.background = jsonObject.getString("background") == null ? ""
				: jsonObject.getString("background");
		topic.creator = jsonObject.getLong("creator");
		topic.creatTime = jsonObject.getLong("creatTime");
		topic.descripte = jsonObject.getString("descripte") == null ? ""
				: jsonObject.getString("descripte");
		topic.endTime = System.currentTimeMillis()
				+ jsonObject.getLong("endTime");
		topic.nickname = jsonObject.getString("nickname") == null ? ""
				: jsonObject.getString("nickname");
		topic.replyCount = jsonObject.getInt("replyCount");
		topic.topicType = jsonObject.getInt("topicType");
		topic.upCount = jsonObject.getInt("upCount");
		topic.sysId = jsonObject.getLong("id");
		topic.lastModifyTime = jsonObject.getLong("lastModifyTime");
		return topic;
	}
	
	private static final String TAG = "TopicAPI";
	
	public static void visit(long topicId) {
		if (NetUtil.networkCheck()) {
			try {
				String result = HttpUtil.post("topic/visit.json", "id="+topicId, true);
				if (result != null && result.trim().length() >= 1) {
					JSONObject obj = new JSONObject(result);
					// isVisit is set locally only after the server answers state 0. Without a
					// network nothing is sent or changed.
					if (obj.getInt("state") == 0) {
						ContentValues values = new ContentValues();
						values.put("isVisit", 1);
						DAOBase.update(Topic.class, values,
								SqliteArguments.getDefaultArguments().setSelection("sysId=" + topicId));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "网络不可用.visit:" + topicId);
		}
    }
	
	/**
	 * This uses the non-saving parser and then bulk-inserts everything. The index-7 removed flag
	 * is never checked on this path.
	 */
	public static LinkedList<Topic> loadLastTwenty() {
		LinkedList<Topic> topics = new LinkedList<Topic>();

		try {
			String str = HttpUtil.post("topic/lastTwenty.json",
					"", true);

			if (str != null && str.trim().length() > 0) {
					JSONArray array = new JSONArray(str);
					for (int i = 0; i < array.length(); i++) {
						topics.add(jsonArrayToTopicWithOutSave(array.getJSONArray(i)));
					}
					if (topics.size() > 0) {
						DAOBase.bulkInsert(topics);
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return topics;
	}
	
	/**
	 * Same column mapping as jsonArrayToTopic, without the save or delete step.
	 */
	private static Topic jsonArrayToTopicWithOutSave(JSONArray topic) throws JSONException {
		Topic t = new Topic();
		t.nickname = topic.getString(0);
		t.descripte = topic.getString(1);
		t.sysId = topic.getLong(2);
		t.endTime = System.currentTimeMillis() + topic.getLong(3);
		t.replyCount = topic.getInt(4);
		t.topicType = topic.getInt(5);
		t.upCount = topic.getInt(6);
		t.lastModifyTime = topic.getLong(8);
		t.background = topic.getString(9);
		t.creator = topic.getLong(10);
		t.creatTime = topic.getLong(11);
		t.isUp = topic.getInt(13);
		t.isVisit = topic.getInt(12);
		return t;
	}

	/**
	 * 从服务器获取最新的判断话题是否刷新的时间点
	 */
	public static void getLastTopicTime() {
		try {
			String str = HttpUtil.post("topic/getLastTopicTime.json", null);
			JSONObject jsonObject = new JSONObject(str);
			// The stored time changes only when state is 0 and the field is present.
			if (jsonObject.getInt("state") == 0 && jsonObject.has("lastTopicTime")) {
				Globals.lastTopicTime = jsonObject.getLong("lastTopicTime");
				Globals.saveAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
