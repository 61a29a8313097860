/*
 * Shows the current user's own topics in an XListView. init reads them from the local database,
 * newest creatTime first, and then starts a background fetch through afterUpdate. baforeUpdate
 * fetches more, using the creatTime of the last topic held as its cursor. Fetched topics are
 * merged on the UI thread by sysId, then the list is re-sorted with TopicComparator and redrawn.
 * Every fetch path ends in onLoad, which stops the list's refresh and load-more indicators.
 */
package me.ixvera.masks.friends.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.ixvera.masks.Globals;
import me.ixvera.masks.api.TopicAPI;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.data.TopicComparator;
import me.ixvera.masks.friends.view.TopicView;
import me.ixvera.masks.friends.view.TopicView_;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.UMShare;
import me.maxwin.view.XListView;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean
public class MyTopicAdapter extends BaseAdapter {
    @RootContext
    Context context;
    public XListView topic_list;
    public List<Topic> topics;
    UMShare umShare;

    @Override
    public int getCount() {
        // topics stays null until init assigns it, and stays null if the query returns null; the
        // count is then 0.
        return topics != null ? topics.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // getItem returns null for every position, so callers must read topics directly.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        TopicView topicView;
        if (convertView == null) {
            topicView = TopicView_.build(context);
        } else {
            topicView = (TopicView) convertView;
        }
        topicView.buildView(topics.get(i), umShare);
        // Each row view carries its topic's sysId as its tag.
        topicView.setTag(topics.get(i).sysId);
        return topicView;
    }

    public void init(XListView topic_list, UMShare umShare) {
        this.umShare = umShare;
        this.topic_list = topic_list;
        // The user id is joined straight into the selection text instead of being passed as a
        // selection argument.
        topics = DAOBase.list(Topic.class, SqliteArguments.getDefaultArguments().setSelection("creator=" + Globals.userId).setOrder("creatTime desc"));
        afterUpdate();
    }

    @Background
    public void baforeUpdate() {
        long creatTime = 0;
        // Uses the creatTime of the last element in the current sort order. With a null or empty
        // list, 0 is sent instead.
        if (topics != null && topics.size() != 0) {
            creatTime = topics.get(topics.size() - 1).creatTime;
        }
        List<Topic> addTopics = TopicAPI.loadMyBeforeTopic(creatTime);
        // An empty or null result still calls onLoad, so the pull indicators stop even when
        // nothing new arrives.
        if (addTopics == null || addTopics.size() == 0) {
            onLoad();
            return;
        }
        afterafterUpdate(addTopics);
        onLoad();
    }

    @Background
    public void afterUpdate() {
        // The cursor is always 0, whatever topics are already held.
        long creatTime = 0;
        List<Topic> addTopics = TopicAPI.loadMyAfterTopic(creatTime);
        if (addTopics == null || addTopics.size() == 0) {
            onLoad();
            return;
        }
        afterafterUpdate(addTopics);
        onLoad();
    }

    @UiThread
    void afterafterUpdate(List<Topic> addTopics) {
        // All fetched topics are merged first, and then the list is sorted and redrawn once, not
        // once per topic.
        for (int i = 0; i < addTopics.size(); i++) {
            append(addTopics.get(i));
        }
        myNotifyDataSetChanged();
    }

    @UiThread
    void appendUIThread(Topic topic) {
        append(topic);
        myNotifyDataSetChanged();
    }

    @UiThread
    public void myNotifyDataSetChanged() {
        // Sorting in place before notifying keeps the displayed order set by TopicComparator,
        // whatever order append left.
        Collections.sort(topics, new TopicComparator());
        notifyDataSetChanged();
    }

    /**
     * Runs a linear search by sysId. A match is replaced where it stands, otherwise the topic is
     * added at the end, so merging k topics into n costs up to k·n comparisons.
     */
    private void append(Topic topic) {
        long id = topic.sysId;
        if (topics == null) {
            topics = new ArrayList<Topic>();
        }
        for (int i = 0; i < topics.size(); i++) {
            if (id == topics.get(i).sysId) {
                topics.set(i, topic);
                return;
            }
        }
        topics.add(topic);
    }

    @UiThread
    void onLoad() {
        // Stops both indicators whichever one was active, then sets the refresh-time label to a
        // fixed text.
        topic_list.stopRefresh();
        topic_list.stopLoadMore();
        topic_list.setRefreshTime("刚刚");
    }
}
