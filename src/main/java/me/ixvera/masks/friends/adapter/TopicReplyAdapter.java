/*
 * One shared adapter for a topic's replies. It holds the list view, refresh view, footer and
 * activity of whichever screen last called init. init registers it on Consts.BUS, loads the first
 * page from ReplyDAO and starts ReplyAPI.loadDateByTopicId in the background.
 * lastReplyLoadSuccess, when called, reloads that first page, and loadMoreDate pages on using the
 * createAt of the last reply as a cursor. Every change re-sorts replys with ReplyComparator, and
 * no row can be selected.
 */
package me.ixvera.masks.friends.adapter;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import me.ixvera.masks.Consts;
import me.ixvera.masks.api.ReplyAPI;
import me.ixvera.masks.dao.ReplyDAO;
import me.ixvera.masks.data.Reply;
import me.ixvera.masks.data.ReplyComparator;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.friends.activity.TopicCommentActivity;
import me.ixvera.masks.friends.view.CommentItemView;
import me.ixvera.masks.friends.view.CommentItemView_;
import me.ixvera.masks.friends.view.ReplyListFooter;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class TopicReplyAdapter extends BaseAdapter {
    /**
     * Set by init instead of being injected; used to build rows and passed into each row.
     */
    TopicCommentActivity context;

    public LinkedList<Reply> replys = null;
    public ListView listView;
    public SwipeRefreshLayout refreshableView;
    public ReplyListFooter footer;
    public Topic topic;

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        CommentItemView commentItem;
        if (convertView == null) {
            commentItem = CommentItemView_.build(context);
        } else {
            commentItem = (CommentItemView) convertView;
        }
        // With no topic set, the view is returned without buildView, so a recycled view keeps its
        // old content.
        if (topic != null) {
            commentItem.buildView(replys.get(i), topic, context);
        }
        return commentItem;
    }

    @Background
    public void loadHttpData(boolean isInit) {
        // isInit is not used here; the result is not handled in this method.
        ReplyAPI.loadDateByTopicId(topic);
    }

    public void init(Topic topic, SwipeRefreshLayout refreshableView, ListView listView,
                     TopicCommentActivity context, ReplyListFooter footerView) {
        // Reset on each init, so a new topic can page again after a previous one ran out.
        isHaveMoreDate = true;
        Consts.BUS.register(this);
        this.context = context;
        this.footer = footerView;
        this.refreshableView = refreshableView;
        this.listView = listView;
        this.topic = topic;
        replys = ReplyDAO.loadReply(topic.sysId, 0L);
        if (replys != null && replys.size() > 0) {
            // Passes true, so the list is scrolled to its last row after loading from the
            // database.
            myNotifyDataSetChanged(true);
            // Exactly 20 rows means a full page, so the footer offers more; with fewer, the footer
            // is left as it was.
            if (replys.size() == 20) {
                footerView.havemoreData();
            }
        }
        loadHttpData(false);
    }

    @UiThread
    public void lastReplyLoadSuccess(boolean isInit) {
        // Empties the old list object before it is replaced by a fresh query.
        replys.clear();
        replys = ReplyDAO.loadReply(topic.sysId, 0L);
        myNotifyDataSetChanged(isInit);
        // With replyCount 50 and 20 loaded, more is offered. With replyCount 20 and 20 loaded, or
        // with only 15 loaded, the footer shows no data.
        if (replys.size() < topic.replyCount && replys.size() >= 20) {
            footer.havemoreData();
        } else {
            footer.haveNoData();
        }
    }

    private boolean isHaveMoreDate = true;

    @UiThread
    public void loadMoreDate() {
        if (isHaveMoreDate) {
            if (replys != null && replys.size() > 0) {
                // Sorting first makes getLast the end of ReplyComparator order, whose createAt is
                // the paging cursor.
                Collections.sort(replys, new ReplyComparator());
                List<Reply> list = ReplyDAO.loadReply(topic.sysId, replys.getLast().createAt);

                // A page with fewer than 20 rows ends paging; later calls only stop the refresh
                // view.
                if (list == null || list.size() < 20) {
                    isHaveMoreDate = false;
                }
                append(list);
                myNotifyDataSetChanged();
                // The list is scrolled to the new size minus the fetched count. With 20 held and
                // 20 new ones, that is position 20.
                toPoint(replys.size() - list.size());
                if (list != null && list.size() >= 20) {
                    footer.havemoreData();
                } else {
                    footer.haveNoData();
                }
            }
            // Both branches disable the swipe view, because stopRefreshing and
            // stopRefreshingNoMore do the same thing.
            stopRefreshing();
        } else {
            stopRefreshingNoMore();
        }
    }

    @Override
    public int getCount() {
        return replys != null ? replys.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return replys != null ? replys.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Together with isEnabled, this makes every row unselectable and unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    void toBottom() {
        toPoint(replys.size() - 1);
    }

    void toPoint(int position) {
        listView.setSelection(position);
    }

    void myNotifyDataSetChanged() {
        Collections.sort(replys, new ReplyComparator());
        notifyDataSetChanged();
    }

    void myNotifyDataSetChanged(boolean isInit) {
        Collections.sort(replys, new ReplyComparator());
        notifyDataSetChanged();
        // The adapter is set on the ListView again before scrolling. With 20 replies, isInit true
        // scrolls to position 19, and false scrolls to the top.
        listView.setAdapter(this);
        if (isInit) {
            toPoint(replys.size() - 1);
        } else {
            toPoint(0);
        }
    }

    void stopRefreshing() {

        refreshableView.setRefreshing(false);
        refreshableView.setEnabled(false);
    }

    void stopRefreshingNoMore() {
        refreshableView.setRefreshing(false);
        refreshableView.setEnabled(false);
    }

    @UiThread
    void appendUiThread(boolean isBottom, List<Reply> list) {
        // append already sorts and notifies, so scrolling to the bottom sees the final order.
        append(list);
        if (isBottom) {
            toBottom();
        }
    }

    void append(List<Reply> list) {
        for (int i = 0; i < list.size(); i++) {
            append(list.get(i));
        }
        myNotifyDataSetChanged();
    }

    private void append(Reply data) {
        // Merges by sysId like MyTopicAdapter.append: a reply with a known id replaces the old one
        // in place, and a new id is added at the end.
        long id = data.sysId;
        if (replys == null) {
            replys = new LinkedList<Reply>();
        }
        for (int i = 0; i < replys.size(); i++) {
            if (id == replys.get(i).sysId) {
                replys.set(i, data);
                return;
            }
        }
        replys.add(data);
    }
}
