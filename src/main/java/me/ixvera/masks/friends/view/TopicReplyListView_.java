/*
 * Does the view binding for TopicReplyListView. Construction registers the instance to be told
 * when its views exist and creates the adapter. The first onFinishInflate inflates the layout into
 * the instance and reports the change, and onViewChanged then fills listView and refreshableView
 * by id. The build factories create an instance and call onFinishInflate themselves, because a
 * view created in code does not get that callback from the layout inflater.
 */
package me.ixvera.masks.friends.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import me.ixvera.masks.R;
import me.ixvera.masks.friends.adapter.TopicReplyAdapter_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TopicReplyListView_ extends TopicReplyListView implements HasViews, OnViewChangedListener {

	/**
	 * Guards against inflating twice when onFinishInflate is called by both build and the
	 * framework.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public TopicReplyListView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public TopicReplyListView_(Context context) {
		super(context);
		init_();
	}

	public static TopicReplyListView build(Context context) {
		TopicReplyListView_ instance = new TopicReplyListView_(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.topic_reply_listview, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// Temporarily makes this instance's notifier the static current one so registration lands
		// on it. It then restores the previous notifier so other views being set up keep theirs.
		OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		adapter = TopicReplyAdapter_.getInstance_(getContext());
		OnViewChangedNotifier.replaceNotifier(previousNotifier_);
	}

	public static TopicReplyListView build(Context context, AttributeSet attrs) {
		TopicReplyListView_ instance = new TopicReplyListView_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// These fields stay null until inflation has run, so TopicReplyListView.init must come
		// after build or onFinishInflate.
		refreshableView = (SwipeRefreshLayout) hasViews.internalFindViewById(R.id.refreshableView);
		listView = (ListView) hasViews.internalFindViewById(R.id.listView);
	}

}
