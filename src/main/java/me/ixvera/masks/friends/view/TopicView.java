/*
 * Renders one topic as a card and reacts to its taps. buildView shows the secretary block when the
 * creator is 1, and otherwise the regular card with its decrypt label, colour, nickname, reply
 * count and up state. Taps open a chat, open the comment screen, do an optimistic up, or open a
 * share/delete/report menu. Server calls live in @Background methods and their UI follow-ups in
 * @UiThread ones. Local removal plus TopicDeleteEvent goes through the static deleteTopic.
 * buildView must run before any tap, since every handler reads the topic field.
 */
package me.ixvera.masks.friends.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.ixvera.masks.BatchQueue;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.api.TopicAPI;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.data.Reply;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.event.TopicDeleteEvent;
import me.ixvera.masks.event.TopicUpEvent;
import me.ixvera.masks.friends.activity.TopicCommentActivity_;
import me.ixvera.masks.friends.activity.TopicListActivity;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.ViewToBitmap;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.UMShare;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;
import org.json.JSONObject;

@EViewGroup(R.layout.topic_view)
@SuppressLint("ShowToast")
public class TopicView extends RelativeLayout{

	@ViewById
	RelativeLayout all;
	@ViewById
	ImageView more;
	@ViewById
	public TextView topic_descripte;
	@ViewById
	public TextView nickname;
	@ViewById
	ImageView reply_image;
	@ViewById
	public TextView reply;
	@ViewById
	ImageView up_image;
	@ViewById
	public TextView up_count;
	@ViewById
	public TextView imv_title;
	@ViewById
	RelativeLayout topicall;
	@ViewById
	RelativeLayout topic_from_secretary;
	String nicknameText;
	private Topic topic;
	Context context;
	View view;
	/**
	 * Holds the latest menu from more(). The share handlers null-check it because the secretary
	 * ask button can fire before any menu exists.
	 */
	private Dialog dialog;
	TextView systemSpeak;
	UMShare umShare;
	private final Logger log = LogHelper.getLogger(TopicListActivity.class);
	public TopicView(Context context){
		super(context);
	}

	public TopicView(Context context,AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Works in one queued batch. It deletes the Topic row, then posts TopicDeleteEvent, then
	 * deletes Msg rows whose sessionId ends in ':' plus sysId (sysId 42 gives the pattern "%:42"),
	 * then the topic's Reply rows. An exception skips the remaining steps and is only printed.
	 */
	public static void deleteTopic(final Topic topic){
		Utils.batchQueue(new BatchQueue() {
			@Override
			public void exec() {
				try {
					DAOBase.delete(Topic.class, SqliteArguments.getDefaultArguments()
							.setSelection("sysId=" + topic.sysId));
					Consts.BUS.post(new TopicDeleteEvent(topic.sysId));
					DAOBase.delete(Msg.class, SqliteArguments.getDefaultArguments()
							.setSelection("sessionId like ?").setSelectionArgs("%:" + topic.sysId));
					DAOBase.delete(Reply.class, SqliteArguments.getDefaultArguments()
							.setSelection("topicId=" + topic.sysId));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@SuppressLint("ResourceAsColor")
	public void buildView(Topic newTopic, UMShare share) {
		this.umShare = share;
		this.topic =newTopic ;
		if(topic.creator==1){
			topicall.setVisibility(View.GONE);
			topic_from_secretary.setVisibility(View.VISIBLE);
			// topic_descripte2, speaking and ask have no @ViewById field, so they are looked up
			// and wired here.
			TextView descripte=(TextView) findViewById(R.id.topic_descripte2);
			descripte.setText(topic.descripte);
			systemSpeak=(TextView)findViewById(R.id.speaking);
			systemSpeak.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getContext(),TopicCommentActivity_.class);
					intent.putExtra("topicSysId", topic.sysId);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
				}
			});
			findViewById(R.id.ask).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							umShare.mController = umShare.getController(topic,ViewToBitmap.convertViewToBitmap(topic_from_secretary));
							umShare.open();
							if(null!=dialog)
								dialog.dismiss();
						}
					});



		}else {
			topicall.setVisibility(View.VISIBLE);
			topic_from_secretary.setVisibility(View.GONE);
			// A positive topicType is timed. An endTime at or before now shows the decrypted
			// label, and a later one shows getLeftTime() plus the decrypt-after suffix; other
			// types show never-decrypt.
			if(topic.topicType > 0){
				if((topic.endTime-System.currentTimeMillis())<=0){
					imv_title.setText("已经解密");
				}else{
					imv_title.setText((topic.getLeftTime())+"后解密");
				}
			}else{
				imv_title.setText("永不解密");
			}
			// Color.parseColor throws IllegalArgumentException unless background is a form such as
			// "#FF8800" or a known colour name.
			topicall.setBackgroundColor(Color.parseColor(topic.background));
			topic_descripte.setText(topic.descripte);
			nicknameText = topic.getNickname();
			nickname.setText(nicknameText);
			// Through TopicView_ these @UiThread calls are posted to the main looper, so the count
			// and heart update only after buildView returns.
			setReplyCount(topic.replyCount);
			setUp(topic);
		}
	}

	/**
	 * isUp 1 shows the red filled heart and disables the icon so the topic cannot be upped again;
	 * any other value restores the white, clickable state.
	 */
	@UiThread
	public void setUp(Topic topic){
		up_count.setText(""+topic.upCount);
		if(topic.isUp == 1){
			up_image.setImageResource(R.drawable.heart_favour);
			up_count.setTextColor(getContext().getResources().getColor(R.color.bar_up_num_red));
			up_image.setClickable(false);
		}else {
			up_image.setImageResource(R.drawable.btn_up);
			up_count.setTextColor(getContext().getResources().getColor(R.color.white_bg));
			up_image.setClickable(true);
		}
	}

	/**
	 * String.valueOf matters here, because setText(int) would read the count as a string resource
	 * id.
	 */
	@UiThread
	public void setReplyCount(int replyCount){
		reply.setText(String.valueOf(replyCount));
	}

	/**
	 * Opens a chat with the author only when the viewer is not the creator.
	 */
	@Click
	void nickname(){
		if(topic.creator!=Globals.userId){
			topic.chat(getContext());
		}
	}

	/**
	 * Builds a fresh menu on every tap and relabels to_top as share and report as
	 * delete-and-report. The report entry is made visible only for other users' topics.
	 */
	@Click
	void more(){
		dialog = new Dialog(getContext(), R.style.Theme_CustomDialog);
		view =LayoutInflater.from(getContext()).inflate(R.layout.dialog_long_click, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		TextView share = (TextView) view.findViewById(R.id.to_top);
		TextView delete = (TextView) view.findViewById(R.id.delete);
		TextView report = (TextView) view.findViewById(R.id.report);
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		share.setText("分享");
		report.setText("删除并举报");
		if(topic.creator!=Globals.userId){
			report.setVisibility(VISIBLE);
		}
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(topic.creator == 1)
					umShare.mController = umShare.getController(topic,ViewToBitmap.convertViewToBitmap(topic_from_secretary));
				else{
					umShare.mController = umShare.getController(topic,ViewToBitmap.convertViewToBitmap(topicall));
				}
				umShare.open();
				if(null!=dialog)
					dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	
    	delete.setOnClickListener(new View.OnClickListener() {
    		// One-shot per dialog: repeated taps are ignored, though a new menu from more() starts
    		// unguarded.
    		private boolean havaClick = false;
			@Override
			public void onClick(View v) {
				if(!havaClick){
					havaClick = true;
					doDelete(topic);
					dialog.dismiss();
				}
			}
		});
    	
    	report.setOnClickListener(new View.OnClickListener() {
    		private boolean havaClick = false;
			@Override
			public void onClick(View v) {
				if(!havaClick){
					havaClick = true;
					doReportAndDelete(topic);
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Reports and then deletes, but only topics the viewer did not create. Through TopicView_, the
	 * doDelete call queues a second background task.
	 */
	@Background
	void doReportAndDelete(Topic topic){
		if(topic.creator!=Globals.userId){
			TopicAPI.report(topic);
			doDelete(topic);
		}
	}
	
	/**
	 * Local data is removed only for a non-blank JSON reply with state 0. {"state":0} deletes,
	 * while {"state":1}, an empty body or a missing state key changes nothing; errors are printed
	 * and swallowed.
	 */
	@Background
	void doDelete(Topic topic){
		try {
			String result = TopicAPI.deleteTopic(topic);
			if(result != null && result.trim().length() > 0){
				JSONObject jo = new JSONObject(result);
				if(jo != null && jo.has("state") && jo.getInt("state") == 0){
					deleteTopic(topic);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets startActivity work when the view's context is not an Activity.
	 */
	@Click
	void reply_image(){
		Intent intent = new Intent(getContext(),TopicCommentActivity_.class);
		intent.putExtra("topicSysId", topic.sysId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	/**
	 * Optimistic up for topics not yet upped. With network, isUp and upCount change at once (4
	 * becomes 5), the row is saved, and TopicUpEvent is posted before the background request.
	 * Without network, only the count turns white and a retry toast appears.
	 */
	@Click
	void up_image(){
	if(topic.isUp != 1){
		log.info("topicView  点赞");
		if(NetUtil.networkCheck()){
			topic.isUp = 1;
			topic.upCount++;
			//更新视图
			up_image.setImageResource(R.drawable.heart_favour);
			up_count.setText(""+topic.upCount);
			up_count.setTextColor(getContext().getResources().getColor(R.color.bar_up_num_red));
			DAOBase.createOrUpdate(topic);
			//更新多界面
			Consts.BUS.post(new TopicUpEvent(topic));
			//异步点赞
			upTopic(topic.sysId);
		}
		else{
			up_count.setTextColor(getContext().getResources().getColor(R.color.white_bg));
			Toast.makeText(getContext(), "亲！网络连接异常，稍后再试吧", Toast.LENGTH_SHORT).show();
		}
	}
	}
	/**
	 * Sends the up for topic.sysId. A true result from TopicAPI.upTopic calls deleteTopic(), which
	 * toasts that the topic was deleted and posts TopicDeleteEvent.
	 */
	@Background
	void upTopic(long sysId){
		boolean state = TopicAPI.upTopic(topic.sysId);
		if(state){
			deleteTopic();
		}
	}

	/**
	 * Unlike the static deleteTopic(Topic), this removes no rows; it only toasts and notifies the
	 * bus.
	 */
	@UiThread
	void deleteTopic(){
		Toast.makeText(getContext(), "亲，该话题已被删除！！", Toast.LENGTH_SHORT).show();
		Consts.BUS.post(new TopicDeleteEvent(topic.sysId));
	}

	/**
	 * INVISIBLE keeps the reply controls' space, and up_count takes the reply count's place by
	 * sharing its LayoutParams instance.
	 */
	@UiThread
	public void hideReplayButton(){
		reply_image.setVisibility(INVISIBLE);
		reply.setVisibility(INVISIBLE);
		LayoutParams laParams=(LayoutParams)reply.getLayoutParams();
		up_count.setLayoutParams(laParams);
		// systemSpeak only exists for topics from the secretary
		if(systemSpeak != null)
			systemSpeak.setClickable(false);
	}
}
