/*
 * Downloads topic replies from the server, stores them locally and posts new replies. syncReply
 * sends the last download time. It hands the parsing to a job queued with Utils.batchQueue. That
 * job stores the replies through saveReply, turns the first reply that qualifies into a topic tip
 * message, then saves the server's nowTime as the next cursor. loadDateByTopicId checks the local
 * reply count against topic.replyCount and, when they differ, asks for replies outside the local
 * createAt range; saveReply then posts LastReplyLoadSuccess. createReply sends the form fields and
 * returns the parsed response, or null on any failure.
 */
package me.ixvera.masks.api;

import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;

import me.ixvera.masks.BatchQueue;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.Utils;
import me.ixvera.masks.daos.MsgDAO;
import me.ixvera.masks.daos.TopicDAO;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.data.Reply;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.event.LastReplyLoadSuccess;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.NotificationUtil;
import me.ixvera.masks.service.TopicMessageParser;
import me.ixvera.masks.utils.Constant;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyAPI {
	
	private static final String TAG = "ReplyAPI";

	
	/** 只要返回的json数据中包含了最新一条就要更新本地数据 */
	public static void syncReply(final boolean notice){
		if(Globals.isLogin()){
			try {
				// If the post throws, the catch at the end logs it and nothing is queued, so the
				// cursor stays as it was.
				final String result=HttpUtil.post("reply/newReplys.json", "time="+Globals.lastDownReplyTime,true);
				Utils.batchQueue(new BatchQueue() {
					@Override
					public void exec() {
						try {
							JSONObject obj = new JSONObject(result);
							if (obj.has("state")&&obj.getInt("state")==0) {
								// The false and 0 arguments mean no LastReplyLoadSuccess is posted
								// for a background sync.
								LinkedList<Reply> list = saveReply(obj.getJSONArray("replys").toString(), false, 0);
								// saveReply returns null for a blank body, a parse or store error,
								// or a logout partway through the rows.
								if(list==null){ //没存下的回复，下次同步重新下载
									return;
								}
								if(notice) for(Reply reply : list){
									// Only the first reply in the batch that gives a tip drives the
									// notification.
									Topic topic = TopicDAO.getBySysId(reply.topicId);
									// A reply on a topic absent from the local table or written by
									// the current user gives no tip; the next reply is tried.
									if(topic==null || Globals.userId==reply.creator){ //未关注的话题或自己发表的，不通知自己
										continue;
									}
									// Each topic has one tip row keyed by type plus topic id, for
									// example topic 42 gives "<type>:42". num counts the replies
									// folded into it.
									Msg msg = MsgDAO.findBySessionId(Constant.TipMsgType.topicReply.type+":"+reply.topicId);
									if(msg==null){
										msg = new Msg();
										msg.sessionId = Constant.TipMsgType.topicReply.type+":"+reply.topicId;
										msg.type = Constant.TipMsgType.topicReply.type;
										msg.num = 1;
									}else{
										msg.num++;
									}
									msg.updateTime = reply.createAt;
									msg.msg = reply.maskName + ":" + reply.msg;
									// The replyTo!=0 test stops a reply with no target from
									// matching a userId of 0.
									if (reply.replyTo!=0 && reply.replyTo == Globals.userId) {
										msg.name = "”"+topic.getSubMsg(5)+"”有人回复了你的评论";
									} else {
										msg.name = "”"+topic.getSubMsg(5)+"”有新评论";
									}
									// The tip is saved before the notification is raised.
									TopicMessageParser.saveMsg(msg);
									NotificationUtil.topic();
									break;
								}
							}
							// The cursor advances even when state is not 0 or the reply list is
							// empty, but not when a reply was not stored; if nowTime is missing,
							// the exception skips saveAll and the next sync resends the old time.
							Globals.lastDownReplyTime = obj.getLong("nowTime");
							Globals.saveAll();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}



	/**
	 * @param isFromUi 是否是详情界面发起的网络请求，
	 */
	private static LinkedList<Reply> saveReply(String result,boolean isFromUi,long topicId){
		try{
			// A null or whitespace-only body falls through to return null.
			if(result!=null && result.trim().length()>=1){
				Log.i(TAG, "缓存reply:"+result.length());
				JSONArray replys=new JSONArray(result);
				JSONArray json;
				LinkedList<Reply> list = new LinkedList<Reply>();
				for(int i=0;i<replys.length();i++){
					// Login is checked before each row, so a logout midway returns null while the
					// rows already written stay stored.
					if(!Globals.isLogin()){
						return null;
					}
					json=replys.getJSONArray(i);
					Reply r=new Reply();
					r.sysId=json.getLong(0);
					r.msgType=json.getInt(1);
					r.createAt=json.getLong(2);
					r.topicId=json.getLong(3);
					r.msg=json.getString(4);
					r.creator=json.getLong(5);
					r.maskName=json.getString(6);
					r.level=json.getInt(7);
					r.replyTo=json.getLong(8);
					r.replyMaskName=json.getString(9);
					DAOBase.createOrUpdate(r);
					// A row is added only after it is stored, so the list holds stored replies
					// only.
					list.add(r);
				}
				if(isFromUi)Consts.BUS.post(new LastReplyLoadSuccess(topicId));
				return list;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * 本地没有商会请求网络数据
	 * @param topic
	 */
	public static void loadDateByTopicId(final Topic topic){
		try{
			// Rows with sendok -1 are left out of the count. For example, 3 counted locally
			// against replyCount 5 triggers a download.
			int count=DAOBase.queryInt(Reply.class, SqliteArguments.getDefaultArguments().setProjections("count(*)").setSelection("sendok!=-1 and topicId="+topic.sysId));
			if(count!=topic.replyCount){//缓存中的数量和服务器上的值不匹配，需重新下载
				//更新条件
				long before=DAOBase.queryLong(Reply.class, SqliteArguments.getDefaultArguments().setProjections("min(createAt)").setSelection("topicId="+topic.sysId),0);
				long after=DAOBase.queryLong(Reply.class, SqliteArguments.getDefaultArguments().setProjections("max(createAt)").setSelection("topicId="+topic.sysId),0);
				//下载
				final String result=HttpUtil.post("reply/loadDateByTopicId.json", "topicId="+topic.sysId+"&before="+before+"&after="+after);
				Utils.batchQueue(new BatchQueue() {
					@Override
					public void exec() {
						saveReply(result,true,topic.sysId);
					}
				});
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only msg goes through Utils.encode; the other fields are numbers and are appended as they
	 * are. A null return means the request or parse failed.
	 */
	public static JSONObject createReply(Reply r){
		try {
			StringBuffer params=new StringBuffer();
			params.append("msgType=").append(r.msgType);
			params.append("&topicId=").append(r.topicId);
			params.append("&level=").append(r.level);
			params.append("&msg=").append(Utils.encode(r.msg));
			params.append("&replyTo=").append(r.replyTo);
			String reslut=HttpUtil.post("reply/create.json", params.toString(),true);
			return new JSONObject(reslut);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
