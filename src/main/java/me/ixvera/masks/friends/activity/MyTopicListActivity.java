/*
 * Lists topics through MyTopicAdapter in a pull-to-refresh XListView and opens the comment page
 * for a tapped row. Once views are built, it starts the XMPP service if not connected, hides the
 * create button and popup trigger, and wires the list. Pull-down and pull-up go to the adapter
 * only when the network is up. Otto events patch the adapter's topic list or its visible rows in
 * place. The static currTopicId, set by the comment page before it returns here, lets onResume
 * scroll back to that topic, and finish always reopens the main topic list.
 */
package me.ixvera.masks.friends.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.R;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.event.HasTopicUpdate;
import me.ixvera.masks.event.TopicDeleteEvent;
import me.ixvera.masks.event.TopicReplyEvent;
import me.ixvera.masks.event.TopicUpEvent;
import me.ixvera.masks.friends.adapter.MyTopicAdapter;
import me.ixvera.masks.friends.view.TopicView;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.view.UMShare;
import me.maxwin.view.XListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;

/**
 * 我的话题列表页面
 */

@EActivity(R.layout.topic_list)
public class MyTopicListActivity extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * The adapter owns the topics list that the event handlers below edit directly; it is bound to
	 * the list view in buildView and bound again on every onResume.
	 */
	@Bean
	public MyTopicAdapter adapter;
	
	/**
	 * Looked up by hand in buildView rather than injected, so it is null until buildView has run.
	 */
	public XListView topic_list;
	
	
	@Bean
    UMShare umShare;


	@ViewById
	public ImageView btn_back_bg, create_topic_btn, my_pop;

	@ViewById
	RelativeLayout my_pop_ly;
	
	@ViewById
	TextView title;

	private Dialog dialog;

	private Logger log = LogHelper.getLogger(MyTopicListActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	protected void buildView() {
		log.info("MyTopicListActivity buildView");
		// 未连接时启动XMPP
		if (!XMPP.connectFlag)
			ChatService.intent().initXMPP().start();
		measureWidth();
		topic_list = (XListView) findViewById(R.id.topic_lista);
		title.setText("我的发布");
		my_pop_ly.setVisibility(View.GONE);
		adapter.init(topic_list, umShare);
		topic_list.setPullLoadEnable(true);
		topic_list.setXListViewListener(this);
		topic_list.setAdapter(adapter);
		create_topic_btn.setVisibility(View.GONE);
		// 绑定事件
		topic_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row's tag is expected to hold its topic sysId; the tag is parsed through
				// its string form, so a non-numeric tag would throw NumberFormatException.
				long topicId = Long.valueOf(String.valueOf(view.getTag()));
				Intent intent = new Intent(MyTopicListActivity.this, TopicCommentActivity_.class);
				intent.putExtra("topicSysId", topicId);
				// fromMyTopic set to 1 makes the comment page set currTopicId and restart this
				// activity when it finishes.
				intent.putExtra("fromMyTopic", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MyTopicListActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		log.info("MyTopicListActivity onResume");
		super.onResume();
		getIntent();
		adapter.init(topic_list, umShare);
		
		// A currTopicId of 0 means there is no topic to return to. On a match the row after it is
		// selected unless the match is the last one: with five topics and a match at index 2,
		// setSelection(3) is used; at index 4, setSelection(4). The return then skips the reset to
		// the top.
		if (currTopicId != 0 && adapter != null && adapter.topics != null) {
			for (int i = 0; i < adapter.topics.size(); i++) {
				if (currTopicId == adapter.topics.get(i).sysId) {
					if (i < (adapter.topics.size() - 1)) {
						topic_list.setSelection(i + 1);
					} else {
						topic_list.setSelection(i);
					}
					return;

				}
			}

		}
		topic_list.setSelection(0);
	}

	int width;

	public void measureWidth() {
		WindowManager wm = (WindowManager) this.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
	}

	@Click
	void btn_back_bg() {
		finish();
	}

	PopupWindow pop;

	@Click
	void my_pop_ly() {
		log.info("MyTopicListActivity my_pop_ly ");
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.my_pop_windown, null);
		view.findViewById(R.id.new_news).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyTopicListActivity.this, TopicMsgActivity_.class);
				MyTopicListActivity.this.startActivity(intent);
				pop.dismiss();

			}
		});
		view.findViewById(R.id.my_Topic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "uh", Toast.LENGTH_SHORT).show();
				pop.dismiss();

			}
		});
		// The popup is a third of the screen wide and a quarter tall, shifted right by a third: on
		// a 1080-pixel-wide screen it is 360 by 270, offset 360 from the anchor.
		pop = new PopupWindow(view, width / 3, width / 4);
		pop.setFocusable(true);
		// A background drawable together with outside-touchable lets a touch outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.popwin_anim_style);
		pop.showAsDropDown(my_pop, width / 3, 0);
	}

	/**
	 * 下拉刷新
	 * 
	 */
	@Override
	public void onRefresh() {
		log.info("MyTopicListActivity 下拉刷新 ");
		// Without a network the header and footer are stopped at once through onLoad, so the
		// spinner does not keep running.
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！网络连接异常，列表更新失败", Toast.LENGTH_SHORT).show();
			onLoad();
		} else
			afterUpdate();
	}

	/**
	 * 上拉刷新
	 * 
	 */
	@Override
	public void onLoadMore() {
		log.info("MyTopicListActivity 上拉刷新 ");
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！网络连接异常，列表更新失败", Toast.LENGTH_SHORT).show();
			onLoad();
		} else
			baforeUpdate();
	}

	void baforeUpdate() {
		adapter.baforeUpdate();
	}

	void afterUpdate() {
		adapter.afterUpdate();
	}

	/**
	 * Runs on the UI thread, so any caller can use it to end both the refresh header and the
	 * load-more footer.
	 */
	@UiThread
	void onLoad() {
		topic_list.stopRefresh();
		topic_list.stopLoadMore();
		topic_list.setRefreshTime("刚刚");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes the result to the Umeng SSO handler registered for this request code so a share
		// login can complete; when no handler matches, nothing more is done.
		UMSsoHandler ssoHandler = umShare.mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	@Subscribe
	@UiThread
	public void hasTopicUpdate(HasTopicUpdate event) {
		// Each incoming topic replaces every adapter entry with the same sysId, and ids not
		// already shown are not added. An empty adapter list returns early.
		LinkedList<Topic> newtopics = event.topics;
		// 如果当前页面有这个Topic就更新
		if (adapter.topics == null || adapter.topics.size() < 1) {
			return;
		}
		for (int i = 0; i < newtopics.size(); i++) {
			for (int j = 0; j < adapter.topics.size(); j++) {
				if (newtopics.get(i).sysId == adapter.topics.get(j).sysId) {
					adapter.topics.set(j, newtopics.get(i));
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Subscribe
	@UiThread
	public void topicUpEvent(TopicUpEvent event) {
		// Only a row currently attached with this sysId as its tag is changed; rows off screen are
		// left as they are.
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

	@Subscribe
	@UiThread
	public void topicDeleteEvent(TopicDeleteEvent event) {
		long topicId = event.topicId;
		// Removes only the first topic with a matching id, and only while this activity is on top
		// of the stack.
		if (adapter.topics == null || adapter.topics.size() < 1)
			return;
		// 仅当本页面位于栈顶时处理
		if (!BaseApplication.getTopActivity().getClassName().equals(getClass().getName())) {
			return;
		}
		for (int j = 0; j < adapter.topics.size(); j++) {
			if (topicId == adapter.topics.get(j).sysId) {
				adapter.topics.remove(adapter.topics.get(j));
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Static so the comment page can set it before starting this activity; onResume reads it.
	 */
	public static long currTopicId;

	@Override
	public void finish() {
		// Starting TopicListActivity_ before finishing makes every exit from this page, including
		// the back button, land on the topic list.
		Intent intent = new Intent(MyTopicListActivity.this, TopicListActivity_.class);
		MyTopicListActivity.this.startActivity(intent);
		super.finish();
	}

}
