/*
 * Shows one conversation, chosen by toUserId and sessionId, as SingleChatItemView rows, each built
 * with the row before it for context. initData must run first: it sets the conversation and loads
 * the newest page of up to 15 rows. loadMore then pages in older rows until a short page marks the
 * end. Bus events keep the list in step: onChat appends new chats or updates the send state of
 * known ones, and onChatSendOKEvent reloads a chat by pid and copies its sendok onto matching
 * rows.
 */
package me.ixvera.masks.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import java.util.Iterator;
import java.util.LinkedList;

import me.ixvera.masks.data.Chat;
import me.ixvera.masks.event.ChatSendOKEvent;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.SingleChatItemView;
import me.ixvera.masks.view.SingleChatItemView_;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.apache.log4j.Logger;

@EBean
public class SingleChatAdapter extends BaseAdapter {
    private static final String TAG = "SingleChatAdapter";
    private static final Logger log = LogHelper
            .getLogger(SingleChatAdapter.class);

    /**
     * Set to true once a page brings back fewer than 15 rows; loadMore does nothing while it is
     * set.
     */
    public boolean loadend;


    public LinkedList<Chat> datas = new LinkedList<Chat>();

    public void loadMore() {
        if (!loadend) {
            loadData();

        }
    }

    @Override
    public int getCount() {
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * Pages backwards by id. With rows present, it asks only for ids below the first row's id;
     * otherwise it asks for the newest rows of the conversation. Either way it fetches at most 15
     * rows, highest id first, and only those whose sendok and ppstate are not negative.
     */
    private void loadData() {
        try {
            int oldCount = datas.size();
            SqliteArguments arguments = SqliteArguments.getDefaultArguments();
            if (datas.size() > 0) {
                int id = datas.getFirst().id;
                arguments.setSelection("toUserId=? and sessionId=? and id<? and sendok>=0  and ppstate >=0");
                arguments.setSelectionArgs(String.valueOf(toUserId), sessionId,
                        String.valueOf(id));
                arguments.setOrder("id desc limit 0,15");
            } else {
                arguments.setSelection("toUserId=? and sessionId=? and sendok>=0  and ppstate >=0");
                arguments.setSelectionArgs(String.valueOf(toUserId), sessionId);
                arguments.setOrder("id desc limit 0,15");

            }
            // The list and the query go to DAOBase.listAddFirst, and loadend is then decided from
            // how much the list grew.
            DAOBase.listAddFirst(Chat.class, datas, arguments);

            log.info(datas);
            // Worked case: 30 rows before and 45 after is a growth of 15, so more may exist; 30
            // before and 38 after is a growth of 8, so loading stops. If the query throws, loadend
            // keeps its old value.
            if (datas.size() - oldCount == 15) {
                loadend = false;
            } else {
                loadend = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    long toUserId;
    String sessionId;

    @RootContext
    Context context;
    public ListView listView;

    public void initData(long toUserId, String sessionId, ListView listView) {
        this.toUserId = toUserId;
        this.sessionId = sessionId;
        this.listView = listView;
        // A fresh list rather than a cleared one, so nothing from a previous conversation is kept.
        datas = new LinkedList<Chat>();
        loadData();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SingleChatItemView singleChatItemView;
        if (convertView == null) {

            singleChatItemView = SingleChatItemView_.build(context);
        } else {
            singleChatItemView = (SingleChatItemView) convertView;
        }
        // The first row gets null as its predecessor.
        Chat preChat = null;
        if (position != 0) {
            preChat = datas.get(position - 1);
        }

        singleChatItemView.buildView(preChat, datas.get(position));


        return singleChatItemView;
    }

    @Subscribe
    @UiThread
    public void onChat(Chat chat) {
        // A chat without a sessionId (a block that names no session) belongs to no open list.
        if (!sessionId.equals(chat.sessionId) || chat.toUserId != toUserId) {
            return;
        }
        // Chats of type 7 never enter the list.
        if (chat != null && chat.msgType != 7) {
            // A chat with id 0 or less is never matched, so it is always appended, even when an
            // equal unsaved chat is already shown.
            boolean found = false;
            if (chat.id > 0) {// 已在列表中的消息只更新发送状态

                Iterator<Chat> iterator = datas.iterator();
                while (iterator.hasNext()) {
                    Chat d = iterator.next();
                    if (d.id == chat.id) {
                        d.sendok = chat.sendok;
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {// 其余消息追加到末尾

                datas.addLast(chat);
            }

            notifyDataSetChanged();
        }

    }

    @Subscribe
    @UiThread
    public void onChatSendOKEvent(ChatSendOKEvent chatSendOKEvent) {
        if (chatSendOKEvent != null && chatSendOKEvent.pid != null) {
            Chat chat = DAOBase.queryForFirst(
                    Chat.class,
                    SqliteArguments.getDefaultArguments()
                            .setSelection("pid=?")
                            .setSelectionArgs(chatSendOKEvent.pid));
            // Only a stored chat (id above 0) that is not type 7 is applied. Every row with the
            // same pid gets its sendok, with one list refresh per match.
            if (chat != null && chat.msgType != 7 && chat.id > 0) {
                Iterator<Chat> iterator = datas.iterator();
                while (iterator.hasNext()) {
                    Chat d = iterator.next();
                    if (d.pid.equals(chat.pid)) {
                        d.sendok = chat.sendok;
                        notifyDataSetChanged();
                    }

                }
            }

        } else {
            Log.e(TAG, "接收到发送成功时送状态消息为null,不应该出现的情况.");
        }
    }
}
