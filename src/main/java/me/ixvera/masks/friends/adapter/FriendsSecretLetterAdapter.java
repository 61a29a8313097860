/*
 * Lists the locally stored messages with type -1 or -3 that belong to the current user, and draws
 * each one in a recycled SecretLetterItemView. initData must run before the list is shown, because
 * it replaces datas with a database query sorted by orderNum and then updateTime, both descending.
 * When getView draws a row whose type is negative, it also takes the number out of sessionId and
 * starts a ChatService intent with it.
 */
package me.ixvera.masks.friends.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.LinkedList;

import me.ixvera.masks.Globals;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.ChatService_;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.SecretLetterItemView;
import me.ixvera.masks.view.SecretLetterItemView_;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class FriendsSecretLetterAdapter extends BaseAdapter {

    @RootContext
    Context context;

    public LinkedList<Msg> datas = new LinkedList<Msg>();
    ListView lv;

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell rows apart.
        return 0;
    }

    public void initData(ListView lv) {
        this.lv = lv;
        // Clearing before reassigning also empties the old list object for any code that still
        // holds it, since datas is public.
        datas.clear();
        datas = DAOBase.list(Msg.class, SqliteArguments.getDefaultArguments()
                .setProjections("sessionId", "msg", "type", "id", "toUserId", "updateTime", "num", "name")
                .setSelection("(type=-1 or type=-3) and orwerId=?")
                .setSelectionArgs(String.valueOf(Globals.userId))
                .setOrder("orderNum desc,updateTime desc"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SecretLetterItemView chatView;
        if (convertView == null) {
            chatView = SecretLetterItemView_.build(context);
        } else {
            chatView = (SecretLetterItemView) convertView;
        }
        Msg msg = datas.get(position);
        if (msg.type < 0) {
            // The type prefix is removed before parsing: sessionId "-1:42" with type -1 becomes
            // "42" and then 42. A remainder that is not numeric makes parseLong throw
            // NumberFormatException.
            Long id = Long.parseLong(msg.sessionId.replace(msg.type + ":", "").trim());
            // This runs on every getView call for such a row, so scrolling the row back into view
            // starts the intent again.
            ChatService_.intent().getTopicDeleteById(id).start();
        }
        chatView.buildView(datas.get(position));
        return chatView;
    }

}
