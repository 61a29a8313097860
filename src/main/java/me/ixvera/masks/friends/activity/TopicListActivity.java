/*
 * Shows the topic feed in an XListView backed by TopicAdapter, with pull-to-refresh, load-more
 * paging, a badge counting unread reply and decipher messages, and a floating count of new topics
 * that hides itself after two seconds. On build, the activity starts the chat service if XMPP is
 * not connected, wires up the list and launches a background sync. The sync result comes back as a
 * HasTopicUpdate bus event, which reloads the adapter only when this activity started the sync and
 * is on top. Other bus events add, remove or redraw topics in place. mSelectedTopicId,
 * mItemClicked and mFromPaused together decide whether onResume scrolls back to a chosen topic.
 */
package me.ixvera.masks.friends.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.activity.TabsMainActivity_;
import me.ixvera.masks.api.TopicAPI;
import me.ixvera.masks.dao.MsgDAO;
import me.ixvera.masks.dao.TopicDAO;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.event.HasTopicUpdate;
import me.ixvera.masks.event.MsgHasChangeEvent;
import me.ixvera.masks.event.TopicCreateEvent;
import me.ixvera.masks.event.TopicDeleteEvent;
import me.ixvera.masks.event.TopicReplyEvent;
import me.ixvera.masks.event.TopicUpEvent;
import me.ixvera.masks.friends.adapter.TopicAdapter;
import me.ixvera.masks.friends.view.TopicView;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.UMShare;
import me.maxwin.view.XListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;

@SuppressLint("HandlerLeak")
@EActivity(R.layout.topic_list)
public class TopicListActivity extends BaseActivity implements XListView.IXListViewListener{
	/**
	 * Intent extra holding a topic sysId; when it is nonzero, buildView and onResume take it as
	 * the topic to scroll to.
	 */
	public static final String INTENT_KEY_TOPIC_ID = "topicId";

	/**
	 * Holds the last result of adapter.loadData(); false means the locally loaded topics have run
	 * out.
	 */
	boolean loadBefore = true;
	/**
	 * Turns false once a server page returns anything other than 40 topics; with loadBefore also
	 * false, load-more is disabled.
	 */
	boolean loadHttp = true;

	@ViewById
	public ImageView btn_back_bg; 
	@ViewById
	RelativeLayout my_pop_ly;
	@ViewById
	TextView new_notice;
	@ViewById(R.id.topic_lista)
	public XListView topic_list;
	@Bean
	public TopicAdapter adapter;
	
	TextView floating_notification;//顶部漂浮的通知栏
	@ViewById
	public ImageView my_pop;//"我"按钮的图片
	PopupWindow pop;//"我"按钮的弹窗
	
	int width;//屏幕宽度	
	@Bean
	UMShare umShare; //友盟分享
	Handler handler;
	
	private Logger log = LogHelper.getLogger(TopicListActivity.class);
	
	/**
	 * Topic sysId that onResume scrolls back to; 0 means none.
	 */
	private long mSelectedTopicId = 0L;
	private boolean mItemClicked = false;
	/**
	 * Set in onPause and cleared in buildView, so a return from the background repositions the
	 * list only if a row was clicked.
	 */
	private boolean mFromPaused = false;

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
	}

	@AfterViews
	protected void buildView() {
		log.info("buildView");
		
		mFromPaused = false;
		
		// 初始化屏幕宽度
		measureWidth();
				
		// 刷新私信通知情况
		freflush();
		
		// 绑定浮动通知布局
		floating_notification = (TextView) findViewById(R.id.floating_notification);
		
		//若未连接上协议，则连接
		if(!XMPP.connectFlag){
			ChatService.intent().initXMPP().start();
		}
		
		long topicId = getIntent().getLongExtra(INTENT_KEY_TOPIC_ID, 0L);
		if (topicId != 0L)  {
			mSelectedTopicId = topicId;
		}
		
		adapter.init(topic_list, umShare);
		topic_list.setPullLoadEnable(true);
		topic_list.setXListViewListener(this);
		topic_list.setAdapter(adapter);	
		topic_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row view's tag holds the topic sysId; it is turned into a string and parsed
				// back to a long.
				long topicId = Long.valueOf(view.getTag() + "");
				mItemClicked = true;
				mSelectedTopicId = topicId;
				Intent intent = new Intent(TopicListActivity.this, TopicCommentActivity_.class);
				intent.putExtra("topicSysId", topicId);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
				
		// 异步更新列表
		notificationUithread();
		updateTopicsState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		freflush();
		long topicId = getIntent().getLongExtra(INTENT_KEY_TOPIC_ID, 0L);		
		if (topicId != 0L)  {
			mSelectedTopicId = topicId;
		}
		adapter.init(topic_list, umShare);
		// Selects one past the matching index, except for the last topic; e.g. a match at index 3
		// of 10 selects position 4, and a match at index 9 selects 9.
		if (shouldPositionTopicItem() && adapter != null && adapter.topics != null) {
			for (int i = 0; i < adapter.topics.size(); i++) {
				if (mSelectedTopicId == adapter.topics.get(i).sysId) {
					if (i < (adapter.topics.size()-1)) {
						topic_list.setSelection(i + 1);
					} else {
						topic_list.setSelection(i);
					}
					break;
				}
			}
		}
		// Reset so the next resume repositions only after another click.
		mItemClicked = false;
	}
	
	private boolean shouldPositionTopicItem() {
		log.info("topicId=" + mSelectedTopicId + " itemClicked=" + mItemClicked + " fromPaused=" + mFromPaused);
		// Positions only when a topic is chosen and either a row was just clicked or the activity
		// has not been paused since it was built.
		return mSelectedTopicId != 0L && (mItemClicked || !mFromPaused);
	}

	/**
	 * UI刷新
	 */
	@SuppressWarnings("deprecation")
	private void freflush() {
		// The badge total is the sum of num over type -1 messages plus the number of type -3
		// messages, both for the current user.
		if (MsgDAO.isHaveNewFriendsMsg()) {
			new_notice.setVisibility(View.VISIBLE);
			SqliteArguments sumArgs = SqliteArguments.getDefaultArguments();
			sumArgs.setProjections("sum(num)");
			sumArgs.setSelection("type=-1 and orwerId=?");
			sumArgs.setSelectionArgs(Long.toString(Globals.userId));
			int replyTipNum = DAOBase.queryInt(Msg.class, sumArgs);
			
			SqliteArguments countArgs = SqliteArguments.getDefaultArguments();
			countArgs.setProjections("count(*)");
			countArgs.setSelection("type=-3 and orwerId=?");
			countArgs.setSelectionArgs(Long.toString(Globals.userId));
			int decipherTipCount = DAOBase.queryInt(Msg.class, countArgs);
			
			// At 100 or more the number is replaced by a drawable; e.g. 60 replies and 45 decipher
			// tips give 105 and show the drawable, while 3 and 2 show "5". A total of 0 leaves the
			// text and background as they were.
			if(replyTipNum+decipherTipCount >= 100) {
				new_notice.setText(null);
				new_notice.setBackgroundResource(R.drawable.new_more);
			} else if(replyTipNum+decipherTipCount > 0) {
				new_notice.setText(Integer.toString(replyTipNum + decipherTipCount));
				new_notice.setBackgroundColor(Color.parseColor("#FF4A5A"));
			}	
		}else{
			new_notice.setVisibility(View.GONE);
		}
	}
			
	//消息变化时刷新UI
	@Subscribe
	@UiThread
	public void msgHasChange(MsgHasChangeEvent event) {
		freflush();
	}

	public void measureWidth() {
		WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		// Used to make the "me" popup one third of the screen wide and to shift it right by the
		// same amount.
		width = wm.getDefaultDisplay().getWidth();
	}

	@Click
	void btn_back_bg() {
		finish();
	}
	
	@Override
	public void finish() {
		Intent intent = new Intent(this, TabsMainActivity_.class);
		intent.putExtra("currIndex", 1);
		startActivity(intent);
		super.finish();
	}

	@Click
	void create_topic_btn(){
		Intent intent = new Intent(this,CreateTopicActivity_.class);
		startActivity(intent);
	}

	@Click
	void my_pop_ly() {
		// The popup copies the badge's text and visibility into its own counter.
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.my_pop_windown, null);
		TextView news_num = (TextView) view.findViewById(R.id.news_num);
		news_num.setText(new_notice.getText());
		news_num.setVisibility(new_notice.getVisibility());
		
		view.findViewById(R.id.new_news).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TopicListActivity.this, TopicMsgActivity_.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				pop.dismiss();
			}
		});
		
		view.findViewById(R.id.my_Topic).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TopicListActivity.this,MyTopicListActivity_.class);
				startActivity(intent);
				pop.dismiss();
			}
		});
		pop = new PopupWindow(view, width / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		// Focusable, a background drawable and outside touch together let a tap outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.popwin_anim_style);
		pop.showAsDropDown(my_pop_ly, width / 3, 0);
	}

	@Override
	public void onRefresh() {
		// Without a network, only the header and footer spinners are stopped.
		if (!NetUtil.networkCheck()) {
			Toast.makeText(this.getBaseContext(), "亲！网络连接异常，列表更新失败", Toast.LENGTH_SHORT).show();
			onLoad();
		}else{
			updateTopicsState();
		}
	}

	@Override
	public void onLoadMore() {
		if (!NetUtil.networkCheck()) {
			Toast.makeText(this.getBaseContext(), "亲！网络连接异常，列表更新失败", Toast.LENGTH_SHORT).show();
			onLoad();
		}else{
			// Pages from local data first; once that runs out and the server may still have more,
			// the next page is fetched in the background.
			loadBefore = adapter.loadData();
			if(loadBefore==false && loadHttp==true)baforeUpdate();
			if(loadBefore==false && loadHttp==false) topic_list.setPullLoadEnable(false);
			onLoad();
		}
	}
	
	@Background
	void baforeUpdate() {
		// Server paging needs a nonempty list. qTime starts as the oldest lastModifyTime in the
		// local Topic table, or -1 if there is none, and append then moves it to the last topic
		// returned.
		if(adapter.topics != null && adapter.topics.size()>0){
			try {
				if(qTime == 0l) qTime = DAOBase.queryLong(Topic.class, SqliteArguments.getDefaultArguments().setProjections("min(lastModifyTime)"), -1l);
				LinkedList<Topic> list = TopicAPI.loadMoreData(qTime);
				// A full page of 40 means the server may have more.
				loadHttp = list.size() != 40?false:true;
				append(list);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private long qTime = 0L;
	@UiThread
	public void append(LinkedList<Topic> list) {
		// A null or empty page leaves qTime and the list unchanged.
		if(list != null && list.size()>0){
			qTime = list.getLast().lastModifyTime;
			adapter.topics.addAll(list);			
			adapter.notifyDataSetChanged();		
		}
	}

	@UiThread
	void onLoad() {
		topic_list.stopRefresh();
		topic_list.stopLoadMore();
		topic_list.setRefreshTime("刚刚");
	}
	
	private boolean syncTopicFromThis = false;
	
	@Background
	void updateTopicsState() {
		try {
			// Set before the sync so that the HasTopicUpdate event that follows is accepted; a
			// failure clears it and stops the spinners.
			syncTopicFromThis = true;
			TopicAPI.syncTopic(false);
		} catch (Exception e) {
			syncTopicFromThis = false;
			onLoad();
			e.printStackTrace();
		}
	}
	
	@UiThread	
	void adapterInitUithread() {
		adapter.init(topic_list,umShare);
	}
	
	@UiThread
	void notificationUithread(){
		// The text is capped at 50; e.g. 73 new topics show "50条新帖子".
		int newtopnum = TopicDAO.findNewTopicCount();
		if(newtopnum == 0) {
			floating_notification.setVisibility(View.GONE);
		} else {
			floating_notification.setVisibility(View.VISIBLE);
			floating_notification.setText(new StringBuilder().append(newtopnum > 50 ? 50:newtopnum).append("条新帖子").toString());	
			Globals.setLastTopicTime();
			disapear();
			
			// Message 1, sent by the timer in disapear, hides the floating notification.
			handler = new Handler(){
				public void handleMessage(Message msg) { 
			         switch (msg.what) { 
			            case 1: 
			            	floating_notification.setVisibility(View.GONE);
			        	 }
				};
			};
		}
	}
	
	@Background
	void disapear() {
		Timer timer = new Timer();
		// Posts through handler after 2000 ms, so the view change runs on the thread that created
		// the handler rather than on the timer thread.
		timer.schedule(new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(1);
			}
		},2000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes results for the share login's request code to the Umeng SSO handler registered
		// for it.
		UMSsoHandler ssoHandler = umShare.mController.getConfig().getSsoHandler(requestCode);
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.info("onCreate()");
		super.onCreate(savedInstanceState);
	}
		
	@Subscribe
	@UiThread
	public void hasTopicUpdate(HasTopicUpdate event) {		
		// Reloads only when this activity is on top and started the sync; clearing the flag makes
		// one sync cause one reload.
		if(BaseApplication.getTopActivity().getClassName().equals(getClass().getName()) && syncTopicFromThis == true){
			syncTopicFromThis = false;
			adapter.init(topic_list, umShare);
			notificationUithread();
			freflush();
			onLoad();
		}
	}
	
	@Subscribe
	@UiThread
	public void topicCreate(TopicCreateEvent event){
		Topic topic = event.topic;
		// Duplicates are matched by sysId. The adapter is set again in both branches, and a new
		// topic goes to the front.
		for(int j=0;j<adapter.topics.size();j++){
			if(topic.sysId == adapter.topics.get(j).sysId){
				topic_list.setAdapter(adapter);
				Toast.makeText(this.getBaseContext(), "亲！亲不要创建重复的话题！", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		adapter.topics.addFirst(topic);	
		topic_list.setAdapter(adapter);			 
		Toast.makeText(this.getBaseContext(), "创建成功 ", Toast.LENGTH_SHORT).show();
	}
	
	@Subscribe
	@UiThread
	public void topicUpEvent(TopicUpEvent event) {
		// Rows are found by a tag equal to the topic sysId, so rows that are not currently shown
		// are not redrawn.
		TopicView topicView = (TopicView) topic_list.findViewWithTag(event.topic.sysId);
		if (topicView != null) {
			topicView.setUp(event.topic);
		}
	}
	
	@Subscribe
	@UiThread
	public void topicReplyEvent(TopicReplyEvent event) {
		TopicView topicView = (TopicView) topic_list.findViewWithTag(event.topicId);
		if (topicView != null) {
			topicView.setReplyCount(event.replyCount);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mFromPaused = true;
	}
	
	@Subscribe
	@UiThread
	public void topicDeleteEvent(TopicDeleteEvent event) {		
		long topicId = event.topicId;
		// Ignored when the list is null or empty, or when another activity is on top; otherwise
		// the first topic with that sysId is removed.
		if(adapter.topics == null || !(adapter.topics.size()>=1) || !BaseApplication.getTopActivity().getClassName().equals(getClass().getName())){
			return;
		}else{
			for(int j=0;j<adapter.topics.size();j++){
				if(topicId == adapter.topics.get(j).sysId){
					adapter.topics.remove(adapter.topics.get(j));
					adapter.notifyDataSetChanged();
					freflush();
					break;
				}
			}
		}
	}
}
