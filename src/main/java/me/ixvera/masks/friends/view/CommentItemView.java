/*
 * Renders one reply row in a topic's comment list and routes taps on it. buildView stores the
 * reply, topic and activity in fields, and the three click handlers read those fields later, so it
 * must run before any tap. The author name, short time text and message are always filled in. A
 * "reply to" line appears only for replies above level 1 with a positive replyTo, and its label
 * depends on whether the topic is unlocked and past its end time. Tapping a name opens a private
 * chat unless the name is the current user; the reply icon hands the topic and reply ids to the
 * activity's editor.
 */
package me.ixvera.masks.friends.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.Reply;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.friends.activity.TopicCommentActivity;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.TimeUtil;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;

@EViewGroup(R.layout.comment_item)
public class CommentItemView extends LinearLayout {
	@ViewById
	ImageView reply;
	@ViewById
	TextView name, num, content, reply_mark, reply_to;
	private final Logger log = LogHelper.getLogger(TopicCommentActivity.class);
	TopicCommentActivity activity;
	Topic topic;
	Reply replyObj;

	public CommentItemView(Context context) {
		super(context);
	}

	public void buildView(Reply reply, Topic topic, TopicCommentActivity activity) {
		this.activity = activity;
		this.topic = topic;
		this.replyObj = reply;
		// Only replies with sysId 0 get a tag, which is the creator and msg joined as text (42 and
		// "hi" give "42hi"). Other rows keep whatever tag the name view already had.
		if(reply.sysId == 0) {
			this.name.setTag(reply.creator + reply.msg);
		}
		this.name.setText(reply.getNameDisplay(topic));
		this.num.setText(TimeUtil.getShortTime(reply.createAt));
		if (replyObj.level > 1 && reply.replyTo > 0) {
			this.reply_mark.setVisibility(View.VISIBLE);
			this.reply_to.setVisibility(View.VISIBLE);
			String replyMaskName;
			// 对象实验已结束时，按好友关系显示被回复人
			if (topic.topicType == Topic.TYPE_UNLOCKED && (topic.endTime - System.currentTimeMillis() <= 0 )) {
				if (reply.replyTo == Globals.userId) {
					replyMaskName = "我";
				} else if (ContactDAO.isFriend(reply.replyTo)) {
					Contact c = ContactDAO.findByUserId(reply.replyTo);
					if (c.name != null && !c.name.equals("")) {
						replyMaskName = c.name + "(真)";
					} else {
						replyMaskName = "未备注姓名的朋友";
					}
				} else {
					replyMaskName = reply.replyMaskName + "(朋友的朋友)";
				}
			} else {
				// The "(我)" suffix is added only when a user id is set (positive) and it matches
				// the reply target.
				if (Globals.userId > 0 && Globals.userId == reply.replyTo) {
					replyMaskName = reply.replyMaskName + "(我)";
				} else {
					replyMaskName = reply.replyMaskName;
				}
			}
			this.reply_to.setText(replyMaskName);
		} else {
			this.reply_mark.setVisibility(View.GONE);
			this.reply_to.setVisibility(View.GONE);
		}
		this.content.setText(reply.msg);
	}

	@Click
	void name() {
		// No private chat is opened with oneself.
		if (Globals.userId != replyObj.creator) {
			log.info("话题页点击昵称私聊");
			Utils.chat(activity, topic, replyObj.creator);
		}
	}

	@Click
	void reply_to() {
		if (Globals.userId != replyObj.replyTo) {
			log.info("话题页点击被回复人昵称私聊");
			Utils.chat(activity, topic, replyObj.replyTo);
		}
	}

	@Click
	void reply() {
		log.info("话题页回复评论");
		// The topic id goes along so the editor's replyInit can ignore targets from a different
		// topic.
		activity.chatEditor.replyInit(topic.sysId, replyObj.sysId);
	}
}
