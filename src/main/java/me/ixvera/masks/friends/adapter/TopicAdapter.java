/*
 * Shows a paged topic feed in which the newest topic by creator 1 is inserted at index 2. init
 * clears the list and calls loadData, which reads from the local database. If that leaves the list
 * empty, the latest topics are fetched over HTTP in the background; they are shown on the UI
 * thread if the list is still empty, and then saved to the database. Each later loadData call adds
 * the next page older than the last item held and reports whether any rows arrived.
 */
package me.ixvera.masks.friends.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;

import me.ixvera.masks.api.TopicAPI;
import me.ixvera.masks.data.Topic;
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
public class TopicAdapter extends BaseAdapter {
    public final static String TAG = "TopicAdapter";
    @RootContext
    Context context;

    public LinkedList<Topic> topics = new LinkedList<Topic>();
    Handler handler;
    public XListView topic_list;
    UMShare umShare;

    @Override
    public int getCount() {
        // topicCount becomes max(size, topicCount), and the return is min(topicCount, size), which
        // always equals topics.size(). With 5 topics, topicCount stays 20 and 5 is returned; with
        // 25, topicCount grows to 25. topicCount only ever grows.
        topicCount = topics.size() > topicCount ? topics.size() : topicCount;
        return topicCount > topics.size() ? topics.size() : topicCount;
    }

    @Override
    public Object getItem(int i) {
        return topics.get(i);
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
        topicView.setTag(topics.get(i).sysId);
        return topicView;
    }

    /**
     * Starts at 20 and sets the page limit in loadData. Because getCount raises it, later pages
     * grow once more than 20 topics have been held.
     */
    int topicCount = 20;

    public void init(XListView topic_list, UMShare umShare) {
        topics.clear();
        this.umShare = umShare;
        this.topic_list = topic_list;
        loadData();
        // The list is empty here only when there were no local rows and no system topic.
        if (topics == null || topics.size() == 0) {
            loadHttpLastTopics();
        }
    }

    @Background
    void loadHttpLastTopics() {
        LinkedList<Topic> list = TopicAPI.loadLastTwenty();
        // With more than 3 items, the last item is moved to index 2 and the others keep their
        // order. For example, [a,b,c,d,e] becomes [a,b,e,c,d].
        if (list != null && list.size() > 3) {
            Topic topic = list.getLast();
            list.remove(list.size() - 1);
            list.add(2, topic);
        }
        afterLoadHttpLastTopics(list);
        insetHtpTopics(list);
    }

    @UiThread
    void afterLoadHttpLastTopics(LinkedList<Topic> list) {
        // The list is replaced only while empty, so rows a local load has added in the meantime
        // are not overwritten.
        if (topics.size() == 0) {
            // The fetched list object itself becomes topics; it is not copied.
            topics = list;
            notifyDataSetChanged();
        }
    }

    @Background
    void insetHtpTopics(LinkedList<Topic> list) {
        for (Topic topic : list) {
            DAOBase.createOrUpdate(topic);
        }
    }

    private Topic systemTopic;

    public boolean loadData() {
        Log.i(TAG, "");
        // Removing the old system topic first keeps it from being counted twice, and keeps it from
        // being the last item, whose creatTime is the paging cursor.
        if (systemTopic != null) {
            topics.remove(systemTopic);
        }
        SqliteArguments arg = SqliteArguments.getDefaultArguments();
        arg.setSelection("creator=?");
        arg.setSelectionArgs("1");
        arg.setOrder("creatTime desc");
        // Picks the newest topic by creator 1 to insert into the feed.
        systemTopic = DAOBase.queryForFirst(Topic.class, arg);
        int oldSize = topics.size();
        SqliteArguments pageArgs = SqliteArguments.getDefaultArguments();
        if (topics.size() > 0) {
            // Pages strictly older than the last topic held. The row limit is written into the
            // order clause, giving "creatTime desc limit 0,20" at the default size.
            pageArgs.setSelection("creatTime<? and creator!=?");
            pageArgs.setSelectionArgs("" + topics.getLast().creatTime, "1");
            pageArgs.setOrder("creatTime desc limit 0," + topicCount);
        } else {
            // The first page also leaves out creator 1, so the system topic appears only where it
            // is inserted below.
            pageArgs.setSelection(" creator!=1");
            pageArgs.setOrder("creatTime desc limit 0," + topicCount);
        }
        DAOBase.listAddLast(Topic.class, topics, pageArgs);
        boolean hasNewRows = true;
        // Measured before the system topic is added back, so that topic never counts as a new row.
        if (oldSize == topics.size()) {
            hasNewRows = false;
        }
        if (systemTopic != null) {
            // With [a] the result is [a,s]; with [a,b] add(2) appends, giving [a,b,s]; with
            // [a,b,c] it gives [a,b,s,c].
            if (topics.size() >= 2) {
                topics.add(2, systemTopic);
            } else {
                topics.addLast(systemTopic);
            }
        } else {
            Log.e(TAG, "没有系统Topic");
        }
        notifyDataSetChanged();
        return hasNewRows;
    }
}
