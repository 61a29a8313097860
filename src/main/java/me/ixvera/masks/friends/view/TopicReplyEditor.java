/*
 * An input bar for posting comments, and replies to comments, on a topic. init must be called
 * first; it supplies the topic, input manager and activity that the other methods read. replyInit,
 * on the UI thread, loads the target reply, stores its creator in replyTo and fills the input with
 * a coloured "回复 name :" prefix. sendButton strips that prefix and builds a Reply locally, then
 * saveReplyMessage posts it in the background. On success it updates the stored reply count; if
 * the topic was deleted it closes the page; on any other answer it saves the reply as failed.
 */
package me.ixvera.masks.friends.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.api.ReplyAPI;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.daos.ReplyDAO;
import me.ixvera.masks.daos.TopicDAO;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.Reply;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.event.TopicDeleteEvent;
import me.ixvera.masks.event.TopicReplyEvent;
import me.ixvera.masks.friends.activity.TopicCommentActivity;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;
import org.json.JSONObject;

@EViewGroup(R.layout.editor)
public class TopicReplyEditor extends RelativeLayout {

	@ViewById
	public EditText chat_UserInput;
	@ViewById
	ImageView sendButton;

	InputMethodManager imm;

	private Topic topic;

	private final Logger log = LogHelper.getLogger(TopicCommentActivity.class);
	TopicCommentActivity topicCommentActivity;

	// 被回复用户ID
	long replyTo;
	// 被回复的评论
	Reply replyTOReply;
	// 回复前缀，如 "回复 A :"
	String replyTip = "";
	
	public TopicReplyEditor(Context context) {
		super(context);
	}

	public TopicReplyEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Once views are bound, every layout change of the input box, such as a resize when the
	 * keyboard opens, calls setListViewToEnd.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@AfterViews
	public void initEvent() {
		chat_UserInput.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				setListViewToEnd();
			}
		});
	}

	@Click
	public void sendButton() {
		log.info("TopicReplyEditor sendButton 发表评论");
			try {
				String text = this.chat_UserInput.getText().toString().trim();
				// The box is cleared before validation, so an empty send also leaves it blank.
				this.chat_UserInput.setText("");
				// Without the reply prefix it is a plain comment, so any pending reply target is
				// cleared. Otherwise only the prefix is dropped, e.g. "回复 A : hi" becomes "hi".
				if(!text.startsWith(replyTip)) {
					replyTo = 0;
				} else {
					// Until replyInit runs, replyTip is empty. Every text then lands here,
					// substring(0) leaves it unchanged, and replyTo keeps its initial 0.
					text = text.substring(replyTip.length()).trim();
				}
				if (text != null && text.length() > 0) {
					final Reply reply = new Reply();
					reply.topicId = this.topic.sysId;
					reply.creator = Globals.userId;
					reply.msgType = 0;
					reply.msg = text;
					// 以当前时间作为本地回复标识
					reply.sysId = System.currentTimeMillis();
					// Only the "(我)" suffix, or a name that is just "我", is removed.
					reply.maskName = TopicDAO.getMaskNameByTopicIdAndUserId(topic, Globals.userId, "").replaceAll("\\(我\\)$", "")
							.replaceAll("^我$", "");
					reply.createAt = System.currentTimeMillis();
					// Level 2 marks a reply to another comment. CommentItemView shows the reply-to
					// line only for levels above 1. The target's mask name is copied only when
					// replyInit found the reply.
					if(replyTo > 0) {
						reply.level = 2;
						reply.replyTo = replyTo;
						if(replyTOReply != null) {
							reply.replyMaskName = replyTOReply.maskName;
						}
					}
					// saveReplyMessage runs in the background, so this returns before the server
					// answers and setListViewToEnd runs at once.
					saveReplyMessage(reply);

					setListViewToEnd();
				} else {
					toastStr(getContext().getString(R.string.tv_null_tips));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private void toastStr(String string) {
		Toast.makeText(getContext(), string, Toast.LENGTH_LONG).show();
	}

	@Background
	public void saveReplyMessage(Reply reply) {
		JSONObject jo = ReplyAPI.createReply(reply);
		try {
			// State 0 means success and state 2 means the topic was deleted. A null response, a
			// missing state or any other value falls through to the failure branch.
			if (jo != null && jo.has("state") && jo.getInt("state") == 0) {
				log.info("TopicReplyEditor saveReplyMessage 发表评论成功");
				int replyCount = jo.getInt("replyCount");
				ContentValues values = new ContentValues();
				values.put("replyCount", replyCount);
				// The stored topic's replyCount is overwritten with the server's count, matched by
				// sysId.
				DAOBase.update(Topic.class, values, "sysId =" + topic.sysId, null);
				// 刷新话题页
				topicCommentActivity.refreshAndToTopic(replyCount);
				// 通知话题回复数变化
				Consts.BUS.post(new TopicReplyEvent(topic.sysId, replyCount));
			} else if (jo!= null && jo.has("state") && jo.getInt("state") == 2) {
				log.info("TopicReplyEditor saveReplyMessage 发表评论时话题已删除");
				// 更新列表
				Consts.BUS.post(new TopicDeleteEvent(topic.sysId));
				// Called from the background thread; paserTopicDelete is a UI-thread method
				// because it shows a toast and finishes the activity.
				paserTopicDelete();
			}else{
				log.info("TopicReplyEditor saveReplyMessage 发表评论失败");
				// The reply is stored locally with sendok -1 to mark it unsent, and the activity
				// then shows it in the list.
				reply.sendok = -1;
				DAOBase.create(reply);
				// 刷新话题页
				topicCommentActivity.refreshAndToTopic(reply);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@UiThread 
	void paserTopicDelete() {
		Toast.makeText(getContext(), "话题已不存在！", Toast.LENGTH_SHORT).show();
		topicCommentActivity.finish();
	}
	
	public void setListViewToEnd() {
	}

	/**
	 * Must be called before sendButton, saveReplyMessage or replyInit, all of which use topic or
	 * topicCommentActivity.
	 */
	public void init(Topic topic, InputMethodManager imm, TopicCommentActivity topicCommentActivity) {
		this.imm = imm;
		this.topic = topic;
		this.topicCommentActivity = topicCommentActivity;
	}
	
	/**
	 * Labels the target as "我" for one's own reply. For an unlocked topic past its end time, it
	 * uses the friend rules shown in CommentItemView. Otherwise it uses the mask name, or keeps
	 * "未知" when that name is blank.
	 */
	@UiThread
	public void replyInit(long currTopicId, long replyId) {
		if(currTopicId != this.topic.sysId) {
			return;
		}
		this.replyTOReply = ReplyDAO.getBySysId(replyId);
		this.replyTo = replyTOReply.creator;
		String showName = "未知";
		if(replyTOReply.creator == Globals.userId) {
			showName = "我";
		// 对象实验中按好友关系显示被回复人
		} else if (topic.topicType == Topic.TYPE_UNLOCKED && (topic.endTime - System.currentTimeMillis() <= 0)) {
			if (ContactDAO.isFriend(replyTOReply.creator)){
				Contact c = ContactDAO.findByUserId(replyTOReply.creator);
				if(c.name != null && !c.name.equals("")) {
					showName = c.name+"(真)";
				} else {
					showName = "未备注姓名的朋友";
				}
			} else {
				showName = replyTOReply.maskName+"(朋友的朋友)";
			}
		} else {
			if(replyTOReply.maskName != null && replyTOReply.maskName.trim().length() > 0) {
				showName = replyTOReply.maskName;
			}
		}
		replyTip = "回复 "+showName+" :";
		SpannableStringBuilder style=new SpannableStringBuilder(replyTip);
		ForegroundColorSpan helpColor = new ForegroundColorSpan(Color.BLUE);
	    // Only the name inside the prefix is coloured blue. With showName "A", replyTip "回复 A :"
	    // has length 6 and lastIndexOf gives 3, so the span covers 3 to 4.
	    style.setSpan(helpColor, replyTip.lastIndexOf(showName), replyTip.lastIndexOf(showName)+showName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		chat_UserInput.setText(style);
		chat_UserInput.requestFocus();
        // The cursor goes after the prefix so typed text follows the prefix that sendButton()
        // drops.
        chat_UserInput.setSelection(style.length());
		// Opens the soft keyboard on the focused input so the user can type after the prefix.
		imm.showSoftInput(chat_UserInput, InputMethodManager.SHOW_IMPLICIT);
	}

}
