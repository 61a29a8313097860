/*
 * Hosts a topic's reply list: the topic itself as list header, a ReplyListFooter as the load-more
 * control, and a TopicReplyAdapter that loads pages. init builds the header and footer, passes
 * them to the adapter with the list and swipe layout, and leaves swipe refresh disabled. Loading
 * more then comes from onRefresh or a footer tap, each posting adapter.loadMoreDate to the current
 * thread's message queue. A failed network check only adds a toast; the load is still posted.
 */
package me.ixvera.masks.friends.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import me.ixvera.masks.R;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.friends.activity.TopicCommentActivity;
import me.ixvera.masks.friends.adapter.TopicReplyAdapter;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.view.UMShare;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.topic_reply_listview)
public class TopicReplyListView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {
	@ViewById
	ListView listView;
	@ViewById
	public SwipeRefreshLayout refreshableView;
	@Bean
	public TopicReplyAdapter adapter;

	public ReplyListFooter footer;

	public TopicView topicView;
	/**
	 * 话题
	 */
	public Topic topic;

	public TopicReplyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TopicReplyListView(Context context) {
		super(context);
	}

	@Override
	public void onRefresh() {
		// When the check fails, the spinner is stopped and the toast shown, but the post below
		// still runs.
		if (!NetUtil.networkCheck()) {
			refreshableView.setRefreshing(false);
			refreshableView.setEnabled(false);
			Toast.makeText(this.getContext(), "亲！网络连接异常，列表更新失败", Toast.LENGTH_SHORT).show();
		}

		// The posted task stops and disables the swipe again, so every refresh just triggers one
		// load of more replies.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				refreshableView.setRefreshing(false);
				refreshableView.setEnabled(false);
				adapter.loadMoreDate();
			}
		});
	}

	/**
	 * init 设置回复ListView
	 * 
	 * @param _topic
	 * @param topicCommentActivity
	 * @param umShare
	 * @param isRemoveHeaderView
	 */
	public void init(Topic _topic, TopicCommentActivity topicCommentActivity, UMShare umShare, boolean isRemoveHeaderView) {
		// Drops the previous topic header whenever a header is present or removal is asked for. A
		// fresh TopicView is then built and added, so repeated init calls replace the header
		// rather than stacking another.
		if (isRemoveHeaderView || listView.getHeaderViewsCount() > 0) {
			listView.removeHeaderView(topicView);
		}
		topicView = TopicView_.build(this.getContext());
		topicView.buildView(_topic, umShare);
		listView.addHeaderView(topicView);

		// 当listView 没有加载footer,才加载
		if (listView.getFooterViewsCount() < 1) {
			footer = ReplyListFooter_.build(this.getContext());
			footer.buildView();
			footer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Acts only in the "load more" state, with the container and hint visible.
					// During loading the hint is gone, so repeated taps do not queue further
					// loads.
					if (footer.all.getVisibility() != View.GONE && footer.xlistview_footer_hint_textview.getVisibility() == View.VISIBLE) {
						if (!NetUtil.networkCheck()) {
							Toast.makeText(TopicReplyListView.this.getContext(), "亲！网络连接异常，列表更新失败", Toast.LENGTH_SHORT).show();
						}
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								footer.loadData();
								adapter.loadMoreDate();
							}
						});
					}
				}
			});
			listView.addFooterView(footer);
		}

		// The adapter gets the footer and list before it is attached, so it can switch the
		// footer's state as pages arrive.
		adapter.init(_topic, refreshableView, listView, topicCommentActivity, footer);
		listView.setAdapter(adapter);
		this.topic = _topic;

		refreshableView.setOnRefreshListener(this);
		refreshableView.setRefreshing(false);
		// Swipe refresh starts disabled.
		refreshableView.setEnabled(false);
		refreshableView.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
	}
}
