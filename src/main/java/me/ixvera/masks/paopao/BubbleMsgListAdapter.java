/*
 * Supplies the rows of the bubble list. initData replaces datas with the current user's type 100
 * messages in four msgState values, ordered by orderNum and then updateTime, both descending.
 * getView renders each message into a new or reused SecretLetterItemView. BubbleMsgChange events
 * from the bus put the changed message at the top of the list.
 */
package me.ixvera.masks.paopao;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import java.util.LinkedList;

import me.ixvera.masks.Globals;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.event.BubbleMsgChange;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.SecretLetterItemView;
import me.ixvera.masks.view.SecretLetterItemView_;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean
public class BubbleMsgListAdapter extends BaseAdapter {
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
        // Every row reports id 0, so item ids carry no meaning for this list.
        return 0;
    }

    public void initData(ListView lv) {
        this.lv = lv;
        datas.clear();
        // datas is replaced by the query's new list rather than refilled, so the clear above only
        // empties the old list object.
        datas = DAOBase.list(Msg.class, SqliteArguments.getDefaultArguments()
                .setSelection("type=100 and   orwerId=?  and (msgState=0 or msgState=8 or msgState=-7 or msgState=-6)")
                .setSelectionArgs(String.valueOf(Globals.userId))
                .setOrder("orderNum desc,updateTime desc"));

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SecretLetterItemView chatView;
        // A recycled row is reused and rebuilt from the current message; otherwise a new item view
        // is built from the root Context.
        if (convertView == null) {
            chatView = SecretLetterItemView_.build(context);
        } else {
            chatView = (SecretLetterItemView) convertView;
        }
        Msg msg = datas.get(position);
        chatView.buildView(msg);
        return chatView;
    }

    @Subscribe
    @UiThread
    public void recMsg(BubbleMsgChange event) {
        System.out.println("接收到泡泡消息");
        Msg msg = event.msg;
        if (msg == null || msg.type == -1)
            return;
        // Drops any row with the same id before adding the message at the head, so a conversation
        // that was updated moves to the top instead of appearing twice.
        for (int i = 0; i < datas.size(); i++) {
            Msg m = datas.get(i);
            if (m.id == msg.id) {
                datas.remove(i);
            }
        }
        datas.addFirst(msg);
        notifyDataSetChanged();

    }
}
