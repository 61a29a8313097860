/*
 * Lists topic-related messages through FriendsSecretLetterAdapter and lets the user open a
 * message's topic, delete a conversation or pin it from a long-click dialog. A long click stores
 * the message in selectMsg, and the dialog buttons act on that value. Deletion runs in a batch
 * queue and posts MsgHasChangeEvent, which reloads the list on the UI thread. Deleting and pinning
 * also reload the list at once.
 */
package me.ixvera.masks.friends.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import me.ixvera.masks.BatchQueue;
import me.ixvera.masks.Consts;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.daos.MsgDAO;
import me.ixvera.masks.daos.TopicDAO;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.data.Reply;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.event.MsgHasChangeEvent;
import me.ixvera.masks.friends.adapter.FriendsSecretLetterAdapter;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;

@EActivity(R.layout.topic_msg)
public class TopicMsgActivity extends BaseActivity implements View.OnClickListener 
{
	@ViewById 
	public ListView secret_letter_list;
	@Bean
	public FriendsSecretLetterAdapter adapter;
	@ViewById
	ImageView btn_back_bg;
	@ViewById
	RelativeLayout clear_ly;
	Dialog dialog;
	View view;
	Msg selectMsg;
	
	private final Logger log = LogHelper.getLogger(TopicMsgActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
	@AfterViews	
	void AfterViews(){
		log.info("TopicMsgActivity AfterViews");
		adapter.initData(secret_letter_list);
		secret_letter_list.setAdapter(adapter);
		secret_letter_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Msg msg = (Msg) view.getTag();				
				// sessionId has the form "type:topicId", so removing "type:" leaves the id; e.g.
				// "-1:42" with type -1 gives 42.
				Long topicId = Long.parseLong(msg.sessionId.replace(msg.type+":", "").trim());
				Topic topic = TopicDAO.getBySysId(topicId);
				
				// Only negative-type messages open a topic; if the topic is no longer stored, the
				// message row is deleted and dropped from the list instead.
				if(msg.type < 0){ //跳转到信的详情
					if(topic != null){
						Intent intent = new Intent(TopicMsgActivity.this,TopicCommentActivity_.class);
						intent.putExtra("topicSysId", topicId);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("fromSecretLetter", 1);
						startActivity(intent);					
					}else{
						DAOBase.delete(Msg.class, SqliteArguments.getDefaultArguments().setSelection("id="+msg.id));
						adapter.datas.remove(msg);
						adapter.notifyDataSetChanged();
						Toast.makeText(getBaseContext(), "亲，此话题已删 ", Toast.LENGTH_SHORT).show();									
					}
				}				
			}
		});	
	
		// The dialog is built once and reused for every long click.
		createDialog(this);
	}
	
	public void createDialog(Activity context){
		dialog = new Dialog(context , R.style.Theme_CustomDialog);
		view = LayoutInflater.from(context).inflate(R.layout.dialog_long_click, null);
		dialog.setContentView(view);
		view.findViewById(R.id.to_top).setOnClickListener(this);
		view.findViewById(R.id.delete).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		dialog.setCanceledOnTouchOutside(true);
	}
	
	@ItemLongClick
	public void secret_letter_listItemLongClicked(final Msg msg){
		log.info("TopicMsgActivity 条目长按事件");
		if(dialog != null)dialog.show();
		// The message is reread by sessionId instead of using the row object passed in.
		selectMsg = MsgDAO.findBySessionId(msg.sessionId);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel://取消
			dialog.dismiss();
			break;
		case R.id.delete:// 删除事件
			log.info("TopicMsgActivity 条目删除事件");
			deleteItem(selectMsg);
			// Reloads at once; the batch delete may finish later, and its event then reloads the
			// list again.
			adapter.initData(secret_letter_list);
			adapter.notifyDataSetChanged();
			dialog.dismiss();
			break;
		case R.id.to_top:// 置顶事件		
			log.info("TopicMsgActivity 条目置顶事件");		
			// Pinning gives the message an orderNum one above the current maximum; e.g. a maximum
			// of 7 gives 8. The list is reloaded even if the update fails.
			selectMsg.orderNum = DAOBase.queryInt(Msg.class, SqliteArguments.getDefaultArguments().setProjections("max(orderNum)+1"));
			try {
				DAOBase.update(selectMsg);
			} catch (Exception e) {
				Toast.makeText(getBaseContext(), "亲，置顶失败了 ", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			adapter.initData(secret_letter_list);
			adapter.notifyDataSetChanged();
			dialog.dismiss();
			break;
		default:
			break;
		}
	}
	
	@Click
	void btn_back_bg(){
		finish();
	}
	
	@Click
	void clear_ly(){
		log.info("TopicMsgActivity clear_ly 清空列表");
		MsgDAO.clearTopicMsg();
	}
	
	/**
	 * Deletes every Msg row with the session's id and every Reply row whose topicId is the text
	 * after the first colon; e.g. "-1:42" removes the replies of topic 42. The change event is
	 * posted whether or not the deletes succeed.
	 */
	public static void deleteItem(final Msg selectMsg) {
		Utils.batchQueue(new BatchQueue() {
			public void exec() {
				try {
					SqliteArguments msgArgs = SqliteArguments.getDefaultArguments();
					msgArgs.setSelection("sessionId=?");
					msgArgs.setSelectionArgs(selectMsg.sessionId);
					DAOBase.delete(Msg.class, msgArgs);
					SqliteArguments replyArgs = SqliteArguments.getDefaultArguments();
					replyArgs.setSelection("topicId=?");
					replyArgs.setSelectionArgs(selectMsg.sessionId.split(":")[1]);
					DAOBase.delete(Reply.class, replyArgs);
					Consts.BUS.post(new MsgHasChangeEvent());
				} catch (Exception e) {
					// The list is reloaded to show what is left.
					Consts.BUS.post(new MsgHasChangeEvent());
					e.printStackTrace();
				}
			}
		});
	}
	
	@Subscribe
	@UiThread
	public void msgHasChange(MsgHasChangeEvent event) {
		log.info("TopicMsgActivity msgHasChange 新消息刷新列表");
		adapter.initData(secret_letter_list);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Always reopens the topic list before closing this screen.
	 */
	public void finish() {
		Intent intent = new Intent(this, TopicListActivity_.class);
		startActivity(intent);
		super.finish();
	}
}
